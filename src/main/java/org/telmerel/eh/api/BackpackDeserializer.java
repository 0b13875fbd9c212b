/*
 * Builds a Backpack from a response whose data object holds two arrays. Ordinary entries are each
 * passed through the context, so the registered Entry adapter reads them. Tool entries are each
 * turned into a bare Entry carrying only its id, plus a BackpackEntryData of tool name and tool
 * data. Both kinds go into the same backpack, ordinary entries first, and with no data object the
 * backpack is returned empty.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.BackpackEntryData;
import org.telmerel.eh.model.Entry;

/**
 * Deserializes a {@link org.telmerel.eh.model.Backpack}.
 */
public class BackpackDeserializer implements JsonDeserializer<Backpack> {

  @Override
  public Backpack deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    Backpack backpack = new Backpack();
    JsonObject object = json.getAsJsonObject();
    JsonObject data = object.getAsJsonObject("data");
    // When data is present, entries and toolsEntries must both be present arrays, because get is
    // dereferenced directly.
    if (data != null) {
      JsonArray entries = data.get("entries").getAsJsonArray();
      for (JsonElement jsonElement : entries) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        Entry entry = context.deserialize(jsonObject, Entry.class);
        backpack.addEntry(entry);
      }
      JsonArray toolsEntries = data.get("toolsEntries").getAsJsonArray();
      for (JsonElement jsonElement : toolsEntries) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        long toolEntryId = jsonObject.get("toolEntryId").getAsLong();
        String toolName = jsonObject.get("toolName").getAsString();
        String toolData = jsonObject.get("toolData").getAsString();
        // A tool entry has no full entry body, so the Entry is built from its id alone and the
        // tool payload is attached as extra backpack data.
        Entry entry = new Entry(toolEntryId);
        BackpackEntryData entryData = new BackpackEntryData(toolName, toolData);
        entry.setExtraBackpackEntryData(entryData);
        backpack.addEntry(entry);
      }
    }
    return backpack;
  }
}
