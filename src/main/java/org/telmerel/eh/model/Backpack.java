/*
 * Holds an in-memory list of entries, plus static helpers that act on the app's stored backpack.
 * The static add and remove helpers pass their entries to the DataSynchronizer singleton. The
 * static containsEntry helpers ask the backpack entry DAO from DatabaseHelper. The instance
 * methods change only the local list and are not used by the static helpers.
 */
package org.telmerel.eh.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.sync.DataSynchronizer;

public class Backpack {
    public static final String BACKPACK_NEEDS_SYNC_KEY = "BackpackNeedsSync";

    private List<Entry> entries = new ArrayList<>();

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        // Keeps the caller's list by reference, so later addEntry and removeEntry calls change
        // that same list.
        this.entries = entries;
    }

    public void addEntry(Entry entry) {
        this.entries.add(entry);
    }

    public void removeEntry(Entry entry) {
        // List.remove uses Entry.equals, which compares ids only, so this removes the first entry
        // with the same id even if its other data differs.
        this.entries.remove(entry);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Backpack{");
             sb.append("entries=[");
                for (Entry entry : entries) {
                    sb.append("entry{");
                    sb.append("id=").append(entry.getId());
                    sb.append(", title=").append(entry.getTitle());
                    sb.append("}");
                }
            sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list view before the list overload is
     * called.
     */
    public static void removeEntries(Context context, Entry... entries) {
        removeEntries(context, Arrays.asList(entries));
    }

    public static void removeEntries(Context context, List<Entry> entries) {
        DataSynchronizer.getInstance(context).removeEntriesFromBackpack(entries);
    }

    public static void addEntries(Context context, Entry... entries) {
        addEntries(context, Arrays.asList(entries));
    }

    public static void addEntries(Context context, List<Entry> entries) {
        DataSynchronizer.getInstance(context).addEntriesToBackpack(entries);
    }

    public static boolean containsEntry(Context context, long entryId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        // Checks by entry id alone, without regard to the backpack entry name.
        return helper.getBackpackEntryDao().isEntryInBackpack(entryId);
    }

    public static boolean containsEntry(Context context, long entryId, String backpackEntryName) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        // Adds the backpack entry name to the match, for an id that can appear under more than one
        // name.
        return helper.getBackpackEntryDao().isEntryInBackpack(entryId, backpackEntryName);
    }


}
