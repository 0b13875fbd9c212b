/*
 * Plain data holder for one attached file. It keeps an id, a name, a type, a remote url, a hash, a
 * path on the device and a position among sibling attachments, each with a getter and setter that
 * store values without checks.
 */
package org.telmerel.eh.model;

/**
 * File attached to an entry or an entry field.
 */
public class Attachment {
    private long id;
    private String name;
    private String type;
    private String url;
    private String hash;
    /**
     * Kept next to url so one object can describe both the remote file and a copy on the device;
     * null until set.
     */
    private String localPath;
    /**
     * Position used for ordering; 0 when never set.
     */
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }
}
