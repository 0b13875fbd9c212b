/*
 * Converts a bare JSON array, not a wrapping object, into a list of strings by handing each
 * element to the context as String. Because it is registered for List<String>, every List<String>
 * read by the TelmerelApiAdapter Gson takes this path.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializes a list of language codes.
 */
public class LanguageListDeserializer implements JsonDeserializer<List<String>> {

  @Override
  public List<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    List<String> list = new ArrayList<>();
    JsonArray jsonArray = json.getAsJsonArray();
    for (int i = 0; i < jsonArray.size(); i++) {
      JsonElement jsonElement = jsonArray.get(i);
      String lang = context.deserialize(jsonElement, String.class);
      list.add(lang);
    }
    return list;
  }
}
