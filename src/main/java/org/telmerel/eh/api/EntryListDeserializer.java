/*
 * Reads the entries array from an enclosing object and converts each element through the context,
 * so in the TelmerelApiAdapter Gson every element goes through EntryDeserializer. The result keeps
 * the array's order and is empty for an empty array, while a missing entries key fails.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Entry;

/**
 * Deserializes a list of {@link org.telmerel.eh.model.Entry}.
 */
public class EntryListDeserializer implements JsonDeserializer<List<Entry>> {

  @Override
  public List<Entry> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    List<Entry> list = new ArrayList<>();
    JsonObject object = json.getAsJsonObject();
    JsonArray entriesArray = object.get("entries").getAsJsonArray();
    for (int i = 0; i < entriesArray.size(); i++) {
      JsonElement jsonElement = entriesArray.get(i);
      JsonObject jsonObject = jsonElement.getAsJsonObject();
      Entry entry = context.deserialize(jsonObject, Entry.class);
      list.add(entry);
    }
    return list;
  }
}
