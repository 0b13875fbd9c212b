/*
 * Builds a StaticPage from the data object of a response, mapping name to the page name and
 * content to its HTML. Either key may be missing and then stays null; without a data object the
 * page is returned with neither setter called.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.StaticPage;

/**
 * Deserializes a {@link org.telmerel.eh.model.StaticPage}
 */
public class StaticPageDeserializer implements JsonDeserializer<StaticPage> {

  @Override
  public StaticPage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    JsonObject object = json.getAsJsonObject();
    StaticPage page = new StaticPage();

    JsonObject data = object.getAsJsonObject("data");
    if (data != null) {
      JsonElement jsonName = data.get("name");
      page.setName(jsonName != null ? jsonName.getAsString() : null);
      JsonElement jsonHtml = data.get("content");
      page.setHtml(jsonHtml != null ? jsonHtml.getAsString() : null);
    }

    return page;
  }
}
