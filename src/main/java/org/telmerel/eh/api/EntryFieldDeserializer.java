/*
 * Reads one field of an entry, where the field's type string decides how its value is stored. Tool
 * fields keep the raw value array as JSON text, specification fields turn that array into
 * attachments and leave value null, and all other types read value as a plain string. Images are
 * always set, as an empty list when the key is missing.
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

import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.EntryImage;
import org.telmerel.eh.model.FieldType;

/**
 * Deserializes an {@link org.telmerel.eh.model.EntryField}
 */
public class EntryFieldDeserializer implements JsonDeserializer<EntryField> {

  @Override
  public EntryField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    JsonObject jsonObject = json.getAsJsonObject();
    EntryField entryField = new EntryField();
    JsonElement jsonName = jsonObject.get("name");
    entryField.setName(jsonName != null ? jsonName.getAsString() : null);
    String type = jsonObject.get("type") != null ? jsonObject.get("type").getAsString() : null;
    entryField.setType(type);
    String value = null;
    // The constant is the receiver of equals, so a null or missing type matches neither branch and
    // falls through to the string case.
    if (FieldType.TOOL.equals(type)) {
      // Example: a value of [{"a":1}] is stored as the text [{"a":1}] for later parsing.
      value = jsonObject.get("value") != null ? jsonObject.get("value").getAsJsonArray().toString() : null;
    } else if (FieldType.SPECIFICATION.equals(type)) {
      // A specification field requires value to be an array of attachment objects; the field's
      // value slot itself stays null.
      JsonArray jsonArray = jsonObject.get("value").getAsJsonArray();
      if (jsonArray != null) {
        List<Attachment> attachments = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
          JsonElement jsonElement = jsonArray.get(i);
          JsonObject o = jsonElement.getAsJsonObject();
          Attachment attachment = context.deserialize(o, Attachment.class);
          attachments.add(attachment);
        }
        entryField.setAttachments(attachments);
      }
    } else {
      value = jsonObject.get("value") != null ? jsonObject.get("value").getAsString() : null;
    }
    entryField.setValue(value);
    List<EntryImage> images = new ArrayList<>();
    JsonElement jsonImages = jsonObject.get("images");
    if(jsonImages != null) {
      JsonArray jsonArray = jsonImages.getAsJsonArray();
      if (jsonArray != null) {
        for (int i = 0; i < jsonArray.size(); i++) {
          JsonElement jsonElement = jsonArray.get(i);
          JsonObject o = jsonElement.getAsJsonObject();
          EntryImage image = context.deserialize(o, EntryImage.class);
          images.add(image);
        }
      }
    }
    entryField.setImages(images);
    return entryField;
  }
}
