/*
 * Data holder for one field of an entry: its id, name, type, text value and position, plus lists
 * of images and attachments.
 */
package org.telmerel.eh.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Field of an entry: a named, typed value with its images and attachments.
 */
public class EntryField {
    private long id;
    private String name;
    private String type;
    private String value;
    /**
     * Both lists start empty rather than null, so callers can iterate or add without a check until
     * a setter stores null.
     */
    private List<EntryImage> images = new ArrayList<>();
    private List<Attachment> attachments = new ArrayList<>();
    private int orderNumber;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<EntryImage> getImages() {
        return images;
    }

    /**
     * The setters replace the list reference and the getters return the live list, so changes made
     * through a getter alter this field directly.
     */
    public void setImages(List<EntryImage> images) {
        this.images = images;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }
}
