/*
 * Data holder for a page with an id, a name and its content as an HTML string. Getters and setters
 * store and return values without checks.
 */
package org.telmerel.eh.model;

/**
 * Static page such as About or Contact, shown as HTML.
 */
public class StaticPage {
    private long id;
    private String name;
    private String html;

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

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
