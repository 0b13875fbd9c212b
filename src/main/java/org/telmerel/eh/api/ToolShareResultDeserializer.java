/*
 * Wraps the toolShareId of a response into a ToolShareResult; the key is required, and getAsString
 * also accepts a number, so 42 becomes "42".
 */
package org.telmerel.eh.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.ToolShareResult;

public class ToolShareResultDeserializer implements JsonDeserializer<ToolShareResult> {

  @Override
  public ToolShareResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    JsonObject object = json.getAsJsonObject();
    return new ToolShareResult(object.get("toolShareId").getAsString());
  }
}
