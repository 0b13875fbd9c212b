/*
 * Reads the topics array from the enclosing object and converts each element through the context.
 * In the TelmerelApiAdapter Gson that means TopicDeserializer, which expects each element to wrap
 * its fields in a data object. In the Gson that EntryDeserializer builds, elements are read
 * reflectively instead.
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

import org.telmerel.eh.model.Topic;

/**
 * Deserializes a list of {@link org.telmerel.eh.model.Topic}.
 */
public class TopicListDeserializer implements JsonDeserializer<List<Topic>> {

  @Override
  public List<Topic> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    List<Topic> list = new ArrayList<>();
    JsonObject object = json.getAsJsonObject();
    JsonArray topicsArray = object.get("topics").getAsJsonArray();
    for (int i = 0; i < topicsArray.size(); i++) {
      JsonElement jsonElement = topicsArray.get(i);
      JsonObject jsonObject = jsonElement.getAsJsonObject();
      Topic topic = context.deserialize(jsonObject, Topic.class);
      list.add(topic);
    }
    return list;
  }
}
