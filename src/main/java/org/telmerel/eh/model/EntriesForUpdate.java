package org.telmerel.eh.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of bookmarked entries which changed since last sync.
 */
public class EntriesForUpdate {
    /**
     * Lazily created shared instance; getInstance has no synchronization, so it should be called
     * from one thread.
     */
    private static EntriesForUpdate instance;
    private List<Entry> updatedEntries = new ArrayList<>();
    private List<Entry> deletedEntries = new ArrayList<>();
    /**
     * Set once a check for changes has finished.
     */
    private boolean checked = false;
    /**
     * Set while a check is running, so callers can avoid starting a second one.
     */
    private boolean isChecking = false;

    protected EntriesForUpdate() {

    }

    /**
     * Create singleton instance.
     * @return The only instance of entries for update.
     */
    public static EntriesForUpdate getInstance() {
        if (instance == null) {
            instance = new EntriesForUpdate();
        }

        return instance;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Chang checked status to true if checking is completed.
     * @param checked The checked status.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecking() {
        return isChecking;
    }

    /**
     * Chang checking status to true if checking is in progress.
     * @param isChecking The checking status.
     */
    public void setIsChecking(boolean isChecking) {
        this.isChecking = isChecking;
    }

    public List<Entry> getUpdatedEntries() {
        return updatedEntries;
    }

    public void setUpdatedEntries(List<Entry> updatedEntries) {
        this.updatedEntries = updatedEntries;
    }

    public List<Entry> getDeletedEntries() {
        return deletedEntries;
    }

    public void setDeletedEntries(List<Entry> deletedEntries) {
        this.deletedEntries = deletedEntries;
    }

    /**
     * Add entry to collection of entries deleted on the server.
     * @param entry Entry deleted on the server.
     */
    public void addDeletedEnty(Entry entry) {
        // Duplicates are found by Entry.equals, which compares ids only, so a later version of the
        // same id is not added.
        if (! deletedEntries.contains(entry)) {
            deletedEntries.add(entry);
        }
    }

    /**
     * Add entry to collection of entries updated on the server.
     * @param entry Entry updated on the server.
     */
    public void addUpdatedEnty(Entry entry) {
        if (! updatedEntries.contains(entry)) {
            updatedEntries.add(entry);
        }
    }

    /**
     * Remove all updated entries.
     */
    public void truncateUpdatedEntries() {
        // Clears the list in place, so anyone holding the list from getUpdatedEntries sees it
        // emptied too.
        updatedEntries.clear();
    }

    /**
     * Remove all deleted entries.
     */
    public void truncateDeletedEntries() {
        deletedEntries.clear();
    }
}
