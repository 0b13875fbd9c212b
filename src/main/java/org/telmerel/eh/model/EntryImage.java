/*
 * Holds an image's path, caption, local path, id and order number. The id can be set directly or,
 * when it is unset, is taken from the img_id parameter in the image path on first request.
 */
package org.telmerel.eh.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Image of an entry field.
 */
public class EntryImage {
    private String imagePath;

    private String imageCaption;

    private String localPath;

    private String imageId;

    private int orderNumber;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageCaption() {
        return imageCaption;
    }

    public void setImageCaption(String imageCaption) {
        this.imageCaption = imageCaption;
    }

    public String getImageId() {
        // Parsing happens only while the id is null. If the path has no match, the id stays null
        // and the path is parsed again on the next call.
        if (imageId == null) {
            parseImageId();
        }

        return imageId;
    }

    private void parseImageId() {
        // Group 2 is the run of digits right after the first "img_id=". For example,
        // "photo?img_id=42&w=100" gives "42".
        Pattern pattern = Pattern.compile("(.*?)img_id=(\\d+)(.*)");
        // imagePath must be non-null here, because Pattern.matcher throws on null input.
        Matcher matcher = pattern.matcher(imagePath);

        if (matcher.find()) {
            imageId = matcher.group(2);
        }
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getOrderNumber() {
        return orderNumber;
    }
}
