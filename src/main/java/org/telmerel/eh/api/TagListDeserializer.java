/*
 * Reads the tags array from the object that contains it, which is why EntryDeserializer passes the
 * whole entry object, and converts each element through the context into a Tag in array order. A
 * missing tags key fails, and an empty array gives an empty list.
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

import org.telmerel.eh.model.Tag;

/**
 * Deserializes a list of {@link org.telmerel.eh.model.Tag}.
 */
public class TagListDeserializer implements JsonDeserializer<List<Tag>> {

  @Override
  public List<Tag> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    List<Tag> list = new ArrayList<>();
    JsonObject object = json.getAsJsonObject();
    JsonArray tagsArray = object.get("tags").getAsJsonArray();
    for (int i = 0; i < tagsArray.size(); i++) {
      JsonElement jsonElement = tagsArray.get(i);
      JsonObject jsonObject = jsonElement.getAsJsonObject();
      Tag tag = context.deserialize(jsonObject, Tag.class);
      list.add(tag);
    }
    return list;
  }
}
