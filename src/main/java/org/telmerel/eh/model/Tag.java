/*
 * Named tag usable as a filter value. Two tags are equal when their ids match, whatever their
 * names, and the hash code follows the id so equal tags hash alike.
 */
package org.telmerel.eh.model;

/**
 * Tag of an entry; a filter value in search results.
 */
public class Tag implements FilterObject {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && ((Tag) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
