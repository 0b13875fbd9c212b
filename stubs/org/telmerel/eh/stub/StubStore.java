// The store of the stand-in for the app's REST server (tests and the start example): content read
// from stubs/stub-data.json, plus the users, tokens, backpacks, feedback and tool shares that
// requests create. Every answer is computed from this store and the request.
package org.telmerel.eh.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class StubStore {
  private static final Pattern LANG = Pattern.compile("[a-z]{2}_[A-Z]{2}");
  private static final String[] USER_KEYS = {"firstName", "lastName", "token", "defaultLanguage"};
  private final JsonObject data;
  private final Map<Long, JsonObject> entries = new LinkedHashMap<>();
  private final Map<String, JsonObject> users = new LinkedHashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final JsonArray feedback = new JsonArray();
  private final JsonArray toolShares = new JsonArray();
  private final List<String> requests = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private String refused;

  StubStore(Path file) throws IOException {
    data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    // The English set is the app's bundled translation table.
    Path english = file.toAbsolutePath().getParent().resolveSibling("src/main/assets/en_US.json");
    data.getAsJsonObject("languages").add("en_US", JsonParser.parseString(new String(Files.readAllBytes(english), StandardCharsets.UTF_8)));
    for (JsonElement e : data.getAsJsonArray("entries")) {
      entries.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject().deepCopy());
    }
    for (JsonElement u : data.getAsJsonArray("users")) {
      users.put(u.getAsJsonObject().get("email").getAsString(), u.getAsJsonObject().deepCopy());
    }
  }

  // ---- for tests: look at and change the store

  public synchronized void setVersion(long entryId, String version) {
    entries.get(entryId).addProperty("version", version);
  }

  public synchronized void removeEntry(long entryId) {
    entries.remove(entryId);
  }

  /** The user's token stops working; the next GET /REST-portlet/user issues a new one. */
  public synchronized void expireToken(String email) {
    JsonElement token = users.get(email).remove("token");
    if (token != null) {
      tokens.remove(token.getAsString());
    }
  }

  /** Requests whose path starts with the prefix get 503, as from a server in trouble; null ends it. */
  public synchronized void refuse(String pathPrefix) {
    refused = pathPrefix;
  }

  /** A copy of the user: email, password, firstName, lastName, defaultLanguage, token, backpack. */
  public synchronized JsonObject user(String email) {
    return users.containsKey(email) ? users.get(email).deepCopy() : null;
  }

  public synchronized JsonArray feedback() {
    return feedback.deepCopy();
  }

  /** Each share: toolShareId, entryId, data. */
  public synchronized JsonArray toolShares() {
    return toolShares.deepCopy();
  }

  /** Every request received, as "METHOD /path?query". */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  // ---- answers

  static final class Reply {
    final int code;
    final String type;
    final byte[] body;

    Reply(int code, String type, byte[] body) {
      this.code = code;
      this.type = type;
      this.body = body;
    }
  }

  static final class Fail extends RuntimeException {
    final int code;

    Fail(int code) {
      super("HTTP " + code, null, false, false);
      this.code = code;
    }
  }

  synchronized Reply answer(String method, URI uri, String auth, String body) throws IOException {
    requests.add(method + " " + uri);
    String path = uri.getRawPath();
    if (refused != null && path.startsWith(refused)) {
      throw new Fail(503);
    }
    Map<String, String> q = form(uri.getRawQuery());
    String lang = q.containsKey("lang") && data.getAsJsonObject("languages").has(q.get("lang")) ? q.get("lang") : "en_US";
    String r = path.startsWith("/REST-portlet/") ? path.substring(14) : path;
    String call = method + " " + r;
    if (call.equals("GET user")) {
      return login(auth);
    }
    String user = tokenUser(auth);
    if (call.equals("PUT user")) {
      JsonObject u = need(user);
      form(body).forEach((k, v) -> {
        if (Arrays.asList(USER_KEYS).contains(k) && !k.equals("token") && !v.isEmpty()) {
          u.addProperty(k, v);
        }
      });
      return ok();
    } else if (call.startsWith("GET /documents/")) {
      return document(uri.getPath().substring(11));
    } else if (call.equals("GET /image/journal/article")) {
      for (JsonObject f : fields()) {
        for (JsonElement i : arr(f, "images")) {
          if (i.getAsJsonObject().get("imageId").getAsString().equals(q.get("img_id"))) {
            return new Reply(200, "image/png", StubFiles.png(Integer.parseInt(q.get("img_id"))));
          }
        }
      }
    } else if (call.startsWith("GET entry/")) {
      return json(entryJson(entry(r.substring(6), user), lang));
    } else if (call.startsWith("GET staticPage/")) {
      JsonArray pages = data.getAsJsonArray("staticPages");
      int i = Integer.parseInt(r.substring(11));
      if (i >= 0 && i < pages.size()) {
        return json(wrap(local(pages.get(i), lang)));
      }
    } else if (call.startsWith("GET topic/")) {
      for (JsonObject t : all(local(data.get("topic"), lang).getAsJsonObject(), new ArrayList<>())) {
        if (t.get("id").getAsString().equals(r.substring(6))) {
          for (JsonObject child : all(t, new ArrayList<>())) {
            JsonArray ids = new JsonArray();
            for (JsonElement id : arr(child, "entries")) {
              if (visible(entries.get(id.getAsLong()), user)) {
                ids.add(id);
              }
            }
            child.add("entries", ids);
          }
          return json(wrap(t));
        }
      }
    } else if (call.equals("GET backpack")) {
      return backpack(need(user));
    } else if (call.equals("POST backpack/addEntries") || call.equals("POST backpack/removeEntries")) {
      return changeBackpack(need(user).getAsJsonArray("backpack"), JsonParser.parseString(body).getAsJsonArray(),
          call.endsWith("addEntries"));
    } else if (call.equals("GET allEntries")) {
      JsonArray list = new JsonArray();
      for (JsonObject e : entries.values()) {
        if (visible(e, user)) {
          list.add(entryJson(e, lang));
        }
      }
      JsonObject o = new JsonObject();
      o.add("entries", list);
      return json(o);
    } else if (call.equals("GET tag")) {
      JsonObject o = new JsonObject();
      o.add("tags", data.get("tags"));
      return json(o);
    } else if (call.startsWith("GET downloadEntries/format/")) {
      return export(r.substring(23), entryJson(entry(q.get("id"), user), lang));
    } else if (call.equals("GET language")) {
      JsonArray codes = new JsonArray();
      data.getAsJsonObject("languages").keySet().forEach(codes::add);
      return json(codes);
    } else if (call.startsWith("GET language/")) {
      JsonElement translations = data.getAsJsonObject("languages").get(r.substring(9));
      if (translations != null) {
        return json(translations);
      }
    } else if (call.equals("POST feedback")) {
      JsonObject f = JsonParser.parseString(body).getAsJsonObject();
      if (str(f, "message") == null || str(f, "message").trim().isEmpty()) {
        throw new Fail(400);
      }
      feedback.add(f);
      return ok();
    } else if (call.equals("POST user/changePassword")) {
      JsonObject u = need(user);
      Map<String, String> f = form(body);
      if (!u.get("password").getAsString().equals(f.get("oldPassword"))) {
        throw new Fail(403);
      }
      if (f.get("password") == null || f.get("password").isEmpty() || !f.get("password").equals(f.get("confirmPassword"))) {
        throw new Fail(400);
      }
      u.addProperty("password", f.get("password"));
      return ok();
    } else if (call.equals("POST user/forgotPassword")) {
      JsonObject u = users.get(q.get("email"));
      if (u == null) {
        throw new Fail(404);
      }
      u.addProperty("password", secret(8));
      return ok();
    } else if (call.equals("POST addUser")) {
      String email = q.get("email");
      if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
        throw new Fail(400);
      }
      if (users.containsKey(email)) {
        throw new Fail(409);
      }
      JsonObject u = new JsonObject();
      u.addProperty("email", email);
      u.addProperty("password", secret(8));
      u.addProperty("firstName", q.getOrDefault("firstName", ""));
      u.addProperty("lastName", q.getOrDefault("lastName", ""));
      u.addProperty("defaultLanguage", lang);
      u.add("backpack", new JsonArray());
      users.put(email, u);
      return ok();
    } else if (call.equals("POST add-tool-share")) {
      JsonObject s = JsonParser.parseString(body).getAsJsonObject();
      JsonObject e = entries.get(s.get("entryId").getAsLong());
      if (e == null || !"Tools".equals(str(e, "structure")) || str(s, "data") == null) {
        throw new Fail(400);
      }
      JsonObject share = new JsonObject();
      share.addProperty("toolShareId", String.valueOf(toolShares.size() + 1));
      share.add("entryId", s.get("entryId"));
      share.add("data", s.get("data"));
      toolShares.add(share);
      JsonObject o = new JsonObject();
      o.add("toolShareId", share.get("toolShareId"));
      return json(o);
    }
    throw new Fail(404);
  }

  private Reply login(String auth) {
    if (auth == null || !auth.startsWith("Basic ")) {
      throw new Fail(401);
    }
    String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1).split(":", 2);
    JsonObject u = users.get(up[0]);
    if (u == null || up.length < 2 || !up[1].equals(u.get("password").getAsString())) {
      throw new Fail(401);
    }
    if (!u.has("token")) {
      u.addProperty("token", secret(24));
      tokens.put(u.get("token").getAsString(), up[0]);
    }
    JsonObject d = new JsonObject();
    for (String k : USER_KEYS) {
      if (u.has(k)) {
        d.add(k, u.get(k));
      }
    }
    return json(wrap(d));
  }

  /** The user a "Token" header names, null without a header; any other header is refused. */
  private String tokenUser(String auth) {
    if (auth == null) {
      return null;
    }
    String email = auth.startsWith("Token ") ? tokens.get(auth.substring(6).trim()) : null;
    if (email == null) {
      throw new Fail(401);
    }
    return email;
  }

  private JsonObject need(String user) {
    if (user == null) {
      throw new Fail(401);
    }
    return users.get(user);
  }

  private boolean visible(JsonObject e, String user) {
    return e != null && (user != null || e.get("passwordProtected") == null || !e.get("passwordProtected").getAsBoolean());
  }

  private JsonObject entry(String id, String user) {
    JsonObject e = entries.get(Long.parseLong(id));
    if (e == null) {
      throw new Fail(404);
    }
    if (!visible(e, user)) {
      throw new Fail(401);
    }
    return e;
  }

  /** The entry as the app reads it, in the language asked for when it has that language. */
  private JsonObject entryJson(JsonObject raw, String lang) {
    String l = raw.has(lang) ? lang : "en_US";
    JsonObject o = local(raw, l).getAsJsonObject();
    o.addProperty("lang", l);
    if (!o.has("passwordProtected")) {
      o.addProperty("passwordProtected", false);
    }
    if (!o.has("attachments")) {
      o.add("attachments", new JsonArray());
    }
    JsonArray tags = new JsonArray();
    for (JsonElement t : data.getAsJsonArray("tags")) {
      if (arr(o, "tags").contains(t.getAsJsonObject().get("id"))) {
        tags.add(t);
      }
    }
    o.add("tags", tags);
    JsonArray topics = new JsonArray();
    for (JsonObject t : all(local(data.get("topic"), l).getAsJsonObject(), new ArrayList<>())) {
      if (arr(t, "entries").contains(o.get("id"))) {
        JsonObject topic = new JsonObject();
        topic.add("id", t.get("id"));
        topic.add("name", t.get("name"));
        topics.add(topic);
      }
    }
    o.add("topics", topics);
    for (JsonElement f : arr(o, "fields")) {
      for (JsonElement i : arr(f.getAsJsonObject(), "images")) {
        JsonObject image = i.getAsJsonObject();
        image.addProperty("imagePath", "/image/journal/article?img_id=" + image.get("imageId").getAsString());
      }
    }
    return o;
  }

  private Reply backpack(JsonObject u) {
    String lang = u.has("defaultLanguage") ? u.get("defaultLanguage").getAsString() : "en_US";
    JsonArray list = new JsonArray();
    JsonArray tools = new JsonArray();
    for (JsonElement i : u.getAsJsonArray("backpack")) {
      JsonObject item = i.getAsJsonObject();
      JsonObject e = entries.get(item.get("entryId").getAsLong());
      if (e != null && item.has("data")) {
        JsonObject t = new JsonObject();
        t.add("toolEntryId", item.get("entryId"));
        t.addProperty("toolName", item.has("name") ? item.get("name").getAsString() : "");
        t.add("toolData", item.get("data"));
        tools.add(t);
      } else if (e != null) {
        list.add(entryJson(e, lang));
      }
    }
    JsonObject o = new JsonObject();
    o.add("entries", list);
    o.add("toolsEntries", tools);
    return json(wrap(o));
  }

  /** Adds or removes items {entryId, name?, data?}; an item is known by its entry id and name. */
  private Reply changeBackpack(JsonArray backpack, JsonArray items, boolean add) {
    for (JsonElement i : items) {
      if (!entries.containsKey(i.getAsJsonObject().get("entryId").getAsLong())) {
        throw new Fail(400);
      }
    }
    for (JsonElement i : items) {
      JsonObject item = i.getAsJsonObject();
      for (int k = backpack.size() - 1; k >= 0; k--) {
        JsonObject old = backpack.get(k).getAsJsonObject();
        if (old.get("entryId").getAsLong() == item.get("entryId").getAsLong()
            && Objects.equals(str(old, "name"), str(item, "name"))) {
          backpack.remove(k);
        }
      }
      if (add) {
        backpack.add(item.deepCopy());
      }
    }
    return ok();
  }

  private Reply export(String format, JsonObject e) throws IOException {
    List<String> lines = new ArrayList<>();
    lines.add(e.get("title").getAsString());
    for (JsonElement el : arr(e, "fields")) {
      JsonObject f = el.getAsJsonObject();
      StringBuilder line = new StringBuilder(f.get("name").getAsString()).append(": ");
      if ("spec".equals(str(f, "type"))) {
        for (JsonElement a : arr(f, "value")) {
          line.append(a.getAsJsonObject().get("name").getAsString()).append(". ");
        }
      } else if (!"tool".equals(str(f, "type"))) {
        line.append(f.get("value").getAsString().replaceAll("\\[[^\\]]*\\]", " ").replaceAll("\\s+", " ").trim());
      }
      lines.add(line.toString().trim());
    }
    if (format.equals("pdf")) {
      return new Reply(200, "application/pdf", StubFiles.pdf(lines));
    } else if (format.equals("epub")) {
      return new Reply(200, "application/epub+zip", StubFiles.epub(e.get("id").getAsString(), lines.get(0),
          e.get("lang").getAsString(), lines.subList(1, lines.size())));
    }
    throw new Fail(404);
  }

  /** The attachment whose URL's part after "/documents/" is exactly the path asked for. */
  private Reply document(String path) {
    List<JsonElement> attachments = new ArrayList<>();
    for (JsonObject e : entries.values()) {
      arr(e, "attachments").forEach(attachments::add);
    }
    for (JsonObject f : fields()) {
      if ("spec".equals(str(f, "type"))) {
        arr(f, "value").forEach(attachments::add);
      }
    }
    for (JsonElement el : attachments) {
      JsonObject a = el.getAsJsonObject();
      String url = a.get("url").getAsString();
      if (url.substring(url.indexOf("/documents/") + 11).equals(path)) {
        String name = a.get("name").getAsString();
        return "pdf".equals(str(a, "type"))
            ? new Reply(200, "application/pdf", StubFiles.pdf(Arrays.asList(name, a.get("url").getAsString())))
            : new Reply(200, "text/plain; charset=utf-8", (name + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    throw new Fail(404);
  }

  private List<JsonObject> fields() {
    List<JsonObject> list = new ArrayList<>();
    for (JsonObject e : entries.values()) {
      arr(e, "fields").forEach(f -> list.add(f.getAsJsonObject()));
    }
    return list;
  }

  /** The topic and all topics below it. */
  private static List<JsonObject> all(JsonObject topic, List<JsonObject> list) {
    list.add(topic);
    for (JsonElement t : arr(topic, "topics")) {
      all(t.getAsJsonObject(), list);
    }
    return list;
  }

  /** A copy in one language: members named like "ar_SA" replace the members they hold. */
  private static JsonElement local(JsonElement el, String lang) {
    if (el.isJsonArray()) {
      JsonArray a = new JsonArray();
      el.getAsJsonArray().forEach(x -> a.add(local(x, lang)));
      return a;
    }
    if (!el.isJsonObject()) {
      return el;
    }
    JsonObject o = new JsonObject();
    el.getAsJsonObject().entrySet().forEach(m -> {
      if (!LANG.matcher(m.getKey()).matches()) {
        o.add(m.getKey(), local(m.getValue(), lang));
      }
    });
    JsonElement over = el.getAsJsonObject().get(lang);
    if (over != null) {
      over.getAsJsonObject().entrySet().forEach(m -> o.add(m.getKey(), local(m.getValue(), lang)));
    }
    return o;
  }

  private static JsonArray arr(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
  }

  private static Map<String, String> form(String raw) {
    Map<String, String> map = new LinkedHashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return map;
  }

  private String secret(int length) {
    String chars = "abcdefghijkmnpqrstuvwxyz23456789";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      sb.append(chars.charAt(random.nextInt(chars.length())));
    }
    return sb.toString();
  }

  private static JsonObject wrap(JsonElement e) {
    JsonObject o = new JsonObject();
    o.add("data", e);
    return o;
  }

  private static Reply json(JsonElement e) {
    return new Reply(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static Reply ok() {
    return new Reply(200, "text/plain", new byte[0]);
  }
}
