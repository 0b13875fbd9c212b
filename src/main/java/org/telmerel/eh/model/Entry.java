/*
 * Models an entry: its id, version, tags, topics, fields and attachments. It also derives values
 * from its fields: overview text, an image count and a combined attachment list. equals and
 * hashCode use only the id, so list operations such as contains and remove treat entries with the
 * same id as equal. Backpack data is created only when first requested, and copyFrom does not
 * carry it over.
 */
package org.telmerel.eh.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Entry {
    private long id;
    private String title;
    private String version;
    private boolean passwordProtected;
    private List<Tag> tags = new ArrayList<>();
    private List<Topic> topics = new ArrayList<>();
    private List<EntryField> fields = new ArrayList<>();
    private String headerCssClass;
    private List<Attachment> attachments = new ArrayList<>();
    private String overview;
    private String languageId;

    /**
     * Static and non-final, and generateOverview checks it for null; with the value 200, overviews
     * are cut to at most 200 characters.
     */
    private static Integer OVERVIEW_LENGTH = 200;

    private String structure;
    @Nullable
    private BackpackEntryData extraBackpackEntryData;

    public Entry() {
    }

    public Entry(long id) {
        this.id = id;
    }

    public Entry(long id, String version) {
        this.id = id;
        this.version = version;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    /**
     * Exact, case-sensitive match, so a null or differently cased structure gives false.
     */
    public boolean isToolsEntry() {
        return "Tools".equals(structure);
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public List<EntryField> getFields() {
        return fields;
    }

    public void setFields(List<EntryField> fields) {
        this.fields = fields;
    }

    public void addTopic(Topic topic) {
        topics.add(topic);
    }

    public void removeTopic(Topic topic) {
        topics.remove(topic);
    }

    public void addTag(Tag tag) {
        this.tags.add(tag);
    }

    public void removeTag(Tag tag) {
        this.tags.remove(tag);
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Entry entry = (Entry) o;

        // Only the id takes part in equality, so two entries with different titles or versions but
        // the same id are equal.
        return id == entry.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32 bits, as Long.hashCode does, which
        // keeps hashing consistent with the id-only equals; for example, id 5 hashes to 5.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Entry{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", version='" + version + '\'' +
                ", passwordProtected=" + passwordProtected +
                ", tags=" + tags +
                ", topics=" + topics +
                ", fields=" + fields +
                ", headerCssClass='" + headerCssClass + '\'' +
                ", attachments=" + attachments +
                ", structure= " + structure +
                '}';
    }

    public void setHeaderCssClass(String headerCssClass) {
        this.headerCssClass = headerCssClass;
    }

    public String getHeaderCssClass() {
        return headerCssClass;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Builds a new list with the entry's own attachments first, then each field's attachments in
     * field order. Null lists are skipped, and changing the returned list does not change the
     * entry.
     */
    public List<Attachment> getEntryAndFieldAttachments() {
        List<Attachment> attachments = new ArrayList<>();

        if (this.attachments != null) {
            attachments.addAll(this.attachments);
        }

        if (fields != null) {
            for (EntryField f : fields) {
                if (f.getAttachments() != null) {
                    attachments.addAll(f.getAttachments());
                }
            }
        }

        return attachments;
    }


    /**
     * Find number of images in entry.
     * @return Number of images in entry.
     */
    public int getTotalImagesNumber() {
        // Unlike getEntryAndFieldAttachments, this does not skip nulls, so fields and each field's
        // image list must be non-null.
        int total = 0;

        for (EntryField f : fields) {
            for (EntryImage e : f.getImages()) {
                total++;
            }
        }

        return total;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    /**
     * Generate entry overview text.
     * @return Overview text.
     */
    public String generateOverview() {
        // fetch Entry Overview field
        String unstrippedOverview = null;

        // The loop does not break, so if several fields are named Overview, the last one wins;
        // every field name must be non-null.
        for (EntryField f : fields) {
            if (f.getName().equals("Overview")) {
                unstrippedOverview = f.getValue();
            }
        }

        if (unstrippedOverview == null) {
            // No Overview field, or one with a null value, gives an empty string rather than null.
            return "";
        }

        // strip tags from the overview
        unstrippedOverview = unstrippedOverview.replaceAll("\\[/?[a-zA-Z_0-9=*/\" ]*\\]", "");

        // cut text to limit length
        if (OVERVIEW_LENGTH == null) {
            // Reached only when OVERVIEW_LENGTH is null, in which case the whole stripped text is
            // returned.
            return unstrippedOverview;
        } else {
            // Bracketed tags made of letters, digits, underscore, =, *, /, quotes and spaces have
            // been removed. For example, "[b]Hello[/b] world" becomes "Hello world", which at 11
            // characters is under the limit and is returned whole. A 350-character text returns
            // its first 200 characters.
            int clampedMaxLength = Math.min(unstrippedOverview.length(), OVERVIEW_LENGTH);
            return unstrippedOverview.substring(0, clampedMaxLength);
        }
    }

    public boolean isVersionDifferent(String version) {
        // A null stored version always counts as different, even from a null argument. A non-null
        // stored version differs from a null argument.
        if (this.version != null) {
            return !this.version.equals(version);
        } else {
            return true;
        }
    }

    public void addField(EntryField entryField) {
        fields.add(entryField);
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    @Nullable
    public BackpackEntryData getExtraBackpackEntryData() {
        return extraBackpackEntryData;
    }

    @NonNull
    public BackpackEntryData createIfMissingAndGetBackpackEntryData() {
        // Created on the first call; later calls return the same object, so changes made through
        // it persist on the entry.
        if (extraBackpackEntryData == null) {
            extraBackpackEntryData = new BackpackEntryData();
        }
        return extraBackpackEntryData;
    }

    public void setExtraBackpackEntryData(@Nullable BackpackEntryData extraBackpackEntryData) {
        this.extraBackpackEntryData = extraBackpackEntryData;
    }

    public String getBackpackEntryName() {
        BackpackEntryData backpackEntryData = getExtraBackpackEntryData();
        // Null when there is no backpack data or when that data has no name.
        return backpackEntryData != null ? backpackEntryData.getName() : null;
    }

    public void copyFrom(Entry source) {
        // Lists are assigned by reference, so this entry and the source share the same tag, topic,
        // field and attachment lists. extraBackpackEntryData is left unchanged.
        id = source.id;
        title = source.title;
        version = source.version;
        passwordProtected = source.passwordProtected;
        tags = source.tags;
        topics = source.topics;
        fields = source.fields;
        headerCssClass = source.headerCssClass;
        attachments = source.attachments;
        overview = source.overview;
        languageId = source.languageId;
        structure = source.structure;
    }
}
