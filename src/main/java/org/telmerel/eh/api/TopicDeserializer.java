/*
 * Builds a topic tree from the data object of a response. The root and every nested child are read
 * by the same recursive step, which copies scalar fields, collects the listed entry ids and
 * descends into child topics. Each child receives its parent's id as its parent category id, while
 * the root's parent category id is set to its own id.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.Topic;

/**
 * Deserializes a {@link Topic}.
 */
public class TopicDeserializer implements JsonDeserializer<Topic> {

  @Override
  public Topic deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    JsonObject object = json.getAsJsonObject();
    // The data object is required; its id is read here only to tag the root.
    JsonObject data = object.getAsJsonObject("data");
    JsonElement parentId = data.get("id");
    long id = parentId != null ? parentId.getAsLong() : 0;
    Topic topic = deserializeChild(data, typeOfT, context);
    // Example: {"data":{"id":3,"topics":[{"id":5,"topics":[{"id":9}]}]}} gives root 3 with parent
    // 3, child 5 with parent 3 and grandchild 9 with parent 5.
    topic.setParentCategoryId(id);
    return topic;
  }

  private Topic deserializeChild(JsonObject jsonObject, Type typeOfT, JsonDeserializationContext context) {
    JsonElement jsonId = jsonObject.get("id");
    long id = jsonId != null ? jsonId.getAsLong() : 0;
    JsonElement jsonName = jsonObject.get("name");
    String name = jsonName != null ? jsonName.getAsString() : null;
    JsonElement jsonDescription = jsonObject.get("description");
    String description = jsonDescription != null ? jsonDescription.getAsString() : null;
    JsonElement jsonHasSeeAllEntries = jsonObject.get("hasSeeAllEntries");
    String hasSeeAllEntriesString = jsonHasSeeAllEntries != null ? jsonHasSeeAllEntries.getAsString() : null;
    JsonElement jsonType = jsonObject.get("type");
    String type = jsonType !=null ? jsonType.getAsString() : null;
    JsonElement jsonCssclassname = jsonObject.get("cssClassName");
    String cssclassname = jsonCssclassname != null ? jsonCssclassname.getAsString() : null;
    Topic topic = new Topic();
    topic.setName(name);
    topic.setId(id);
    topic.setDescription(description);
    topic.setType(type);
    topic.setCssClassName(cssclassname);
    // Boolean.parseBoolean is true only for "true" in any letter case; null, absent or other text
    // gives false.
    topic.setHasSeeAllEntries(Boolean.parseBoolean(hasSeeAllEntriesString));
    JsonArray entriesArray = jsonObject.getAsJsonArray("entries");
    if (entriesArray != null) {
      for (int j = 0; j < entriesArray.size(); j++) {
        JsonElement jsonElement = entriesArray.get(j);
        // Entries here are plain ids, each element read as a long, not entry objects.
        topic.addEntry(jsonElement.getAsLong());
      }
    }
    JsonArray topicsArray = jsonObject.getAsJsonArray("topics");
    if (topicsArray != null) {
      for (int j = 0; j < topicsArray.size(); j++) {
        JsonElement jsonElement = topicsArray.get(j);
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        Topic childTopic = deserializeChild(jsonObj, typeOfT, context);
        childTopic.setParentCategoryId(id);
        topic.addChildTopic(childTopic);
      }
    }
    return topic;
  }
}
