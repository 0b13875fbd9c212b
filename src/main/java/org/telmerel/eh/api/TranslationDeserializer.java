/*
 * Turns a JSON object into a HashMap from each member name to its value read as a string, for use
 * as a Gson deserializer of translation tables.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserializes translations: a flat JSON object of translation keys and texts.
 */
public class TranslationDeserializer implements JsonDeserializer<Map<String, String>> {

  @Override
  public Map<String, String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    Map<String, String> translations = new HashMap<>();
    // Each value must be a JSON primitive; a null or object value makes getAsString throw, and a
    // non-object input makes getAsJsonObject throw.
    for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
      translations.put(member.getKey(), member.getValue().getAsString());
    }
    return translations;
  }
}
