/*
 * Turns one entry object into an Entry, reading its fields from a nested data object or, when
 * there is none, from the object itself, so both wrapped single-entry responses and plain array
 * elements work. Scalars fall back to 0, null or false when absent. Tags, topics and fields are
 * each read through a short-lived Gson holding just one list or field adapter, while attachments
 * go through the outer context.
 */
package org.telmerel.eh.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;

/**
 * Deserializes an {@link org.telmerel.eh.model.Entry}.
 */
public class EntryDeserializer implements JsonDeserializer<Entry> {

  @Override
  public Entry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    JsonObject object = json.getAsJsonObject();
    JsonObject data = object.getAsJsonObject("data");
    if (data != null) {
      object = data;
    }
    Entry entry = new Entry();
    // The whole entry object is handed over because TagListDeserializer pulls the tags array out
    // of it; each Tag inside is then read by this new Gson's reflective defaults.
    if (object.get("tags") != null) {
      Gson tagListGson = new GsonBuilder()
          .registerTypeAdapter(new TypeToken<List<Tag>>(){}.getType(), new TagListDeserializer())
          .create();
      List<Tag> tags = tagListGson.fromJson(object, new TypeToken<List<Tag>>(){}.getType());
      entry.setTags(tags);
    }
    // Example: {"data":{"id":7,"lang":"en"}} unwraps to id 7 and languageId "en", while title,
    // version and structure stay null and passwordProtected is false.
    JsonElement jsonId = object.get("id");
    entry.setId(jsonId != null ? jsonId.getAsLong() : 0);
    JsonElement jsonLang = object.get("lang");
    entry.setLanguageId(jsonLang != null ? jsonLang.getAsString() : null);
    // Same pattern as tags: TopicListDeserializer pulls the topics array from the object, and
    // since this Gson has no TopicDeserializer registered, every Topic is filled reflectively
    // without the data unwrapping that TopicDeserializer does.
    if (object.get("topics") != null) {
      Gson topicsListGson = new GsonBuilder()
          .registerTypeAdapter(new TypeToken<List<Topic>>(){}.getType(), new TopicListDeserializer())
          .create();
      List<Topic> topics = topicsListGson.fromJson(object, new TypeToken<List<Topic>>(){}.getType());
      entry.setTopics(topics);
    }
    JsonElement jsonTitle= object.get("title");
    entry.setTitle(jsonTitle != null ? jsonTitle.getAsString() : null);
    // Attachments, like fields below, are set only when their key exists; an empty JSON array
    // still sets an empty list, while a missing key leaves the entry's own default untouched.
    List<Attachment> attachments = new ArrayList<>();
    JsonElement jsonAttachments = object.get("attachments");
    if (jsonAttachments != null) {
      JsonArray attachmentsArray = jsonAttachments.getAsJsonArray();
      if (attachmentsArray != null) {
        for (int i = 0; i < attachmentsArray.size(); i++) {
          JsonElement jsonAttachment = attachmentsArray.get(i);
          JsonObject jsonObject = jsonAttachment.getAsJsonObject();
          Attachment attachment = context.deserialize(jsonObject, Attachment.class);
          attachments.add(attachment);
        }
        entry.setAttachments(attachments);
      }
    }
    JsonElement jsonHeaderCssClass = object.get("headerCssClass");
    entry.setHeaderCssClass(jsonHeaderCssClass != null ? jsonHeaderCssClass.getAsString() : null);
    List<EntryField> fields = new ArrayList<>();
    JsonElement jsonFields = object.get("fields");
    if (jsonFields != null) {
      JsonArray fieldsArray = jsonFields.getAsJsonArray();
      Type entryFieldType = new TypeToken<EntryField>() {}.getType();
      // Fields use a dedicated Gson with EntryFieldDeserializer, so Attachment and EntryImage
      // inside fields are read by that Gson's defaults, not by the adapters registered in
      // TelmerelApiAdapter.
      Gson gson = new GsonBuilder()
          .registerTypeAdapter(entryFieldType, new EntryFieldDeserializer())
          .create();
      if (fieldsArray != null) {
        for (int i = 0; i < fieldsArray.size(); i++) {
          JsonElement jsonField = fieldsArray.get(i);
          JsonObject jsonObject = jsonField.getAsJsonObject();
          EntryField field = gson.fromJson(jsonObject, entryFieldType);
          fields.add(field);
        }
        entry.setFields(fields);
      }
    }
    JsonElement jsonVersion = object.get("version");
    entry.setVersion(jsonVersion != null ? jsonVersion.getAsString() : null);
    JsonElement jsonPasswordProtected = object.get("passwordProtected");
    // getAsBoolean accepts a JSON boolean or a string such as "true"; a missing key means false.
    entry.setPasswordProtected(jsonPasswordProtected != null ? jsonPasswordProtected.getAsBoolean() : false);
    JsonElement jsonStructure = object.get("structure");
    entry.setStructure(jsonStructure != null ? jsonStructure.getAsString() : null);
    return entry;
  }

}
