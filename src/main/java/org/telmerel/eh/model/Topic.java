/*
 * Node of a topic tree. Each topic carries display fields, the id of its parent, an ordering
 * number, a list of child topics and a list of entry ids. Children and entries are appended only
 * through addChildTopic and addEntry, and the getters return the live lists. Equality and hash
 * code depend on the id alone, so two topics with the same id count as one in sets and maps even
 * when their other fields differ.
 */
package org.telmerel.eh.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic of the handbook: holds child topics and the ids of its entries.
 */
public class Topic implements FilterObject {
    private long id;
    private String name;
    private String englishName;
    /**
     * Starts as an empty string, not null, so callers can compare the type without a null check
     * until setType stores null.
     */
    private String type = "";
    /**
     * 0 when never set.
     */
    private long parentCategoryId;
    private boolean hasSeeAllEntries;
    private String description;
    private String cssClassName;
    private int order;
    private List<Topic> childTopics = new ArrayList<>();
    /**
     * Holds entry ids, not entry objects; addEntry makes no duplicate check, so the same id can
     * appear twice.
     */
    private List<Long> entries = new ArrayList<>();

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

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(long parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public boolean isHasSeeAllEntries() {
        return hasSeeAllEntries;
    }

    public void setHasSeeAllEntries(boolean hasSeeAllEntries) {
        this.hasSeeAllEntries = hasSeeAllEntries;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCssClassName() {
        return cssClassName;
    }

    public void setCssClassName(String cssClassName) {
        this.cssClassName = cssClassName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<Topic> getChildTopics() {
        return childTopics;
    }

    public void addChildTopic(Topic topic) {
        childTopics.add(topic);
    }

    public List<Long> getEntries() {
        return entries;
    }

    public void addEntry(long entryId) {
        entries.add(entryId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Topic && ((Topic) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
