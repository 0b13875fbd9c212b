/*
 * Holds an optional name and an optional dataBase64 string for a backpack entry. Either field may
 * be null, and the three constructors set neither field, only the data, or both.
 */
package org.telmerel.eh.model;

import androidx.annotation.Nullable;

public class BackpackEntryData {
    @Nullable
    private String name;
    @Nullable
    private String dataBase64;

    public BackpackEntryData() {
    }

    public BackpackEntryData(@Nullable String dataBase64) {
        this.dataBase64 = dataBase64;
    }

    public BackpackEntryData(@Nullable String name, @Nullable String dataBase64) {
        this.name = name;
        this.dataBase64 = dataBase64;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getDataBase64() {
        return dataBase64;
    }

    public void setDataBase64(@Nullable String dataBase64) {
        this.dataBase64 = dataBase64;
    }
}
