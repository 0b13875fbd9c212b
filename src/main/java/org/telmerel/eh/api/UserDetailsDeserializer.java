/*
 * Builds a User from a JSON object whose user fields sit under a nested "data" object, copying
 * firstName, lastName, token and defaultLanguage.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.User;

public class UserDetailsDeserializer implements JsonDeserializer<User> {
    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Gson throws IllegalStateException here if the top-level JSON is not an object.
        JsonObject jsonObject = json.getAsJsonObject();

        User user = new User();

        JsonObject userEl = jsonObject.getAsJsonObject("data");

        // If "data" is absent, an empty User is returned rather than null, and each missing field
        // is set to null on its own.
        if (userEl != null) {
            JsonElement el;

            el = userEl.get("firstName");
            user.setFirstName(el != null ?  el.getAsString() : null);
            el = userEl.get("lastName");
            user.setLastName(el != null ? el.getAsString() : null);
            el = userEl.get("token");
            user.setToken(el != null ? el.getAsString() : null);
            el = userEl.get("defaultLanguage");
            user.setDefaultLanguage(el != null ? el.getAsString() : null);
        }

        return user;
    }
}
