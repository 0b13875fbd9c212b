/*
 * Declares the Retrofit HTTP calls the app makes to its server: account actions, fetching entries,
 * topics, static pages, tags and translations, syncing the backpack, file downloads and feedback.
 * Each method only describes a request. Retrofit builds an implementation that returns a Call, and
 * nothing is sent until that Call is executed or enqueued. Every path starts with "/", so it
 * resolves against the host root of the base URL rather than being appended to a path inside it.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Feedback;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.ToolShareResult;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface TelmerelApiEndpointInterface {

    /**
     * The token is passed per call as the raw Authorization header value, so the caller must
     * supply it in whatever form the server expects.
     */
    @GET("/REST-portlet/user")
    public Call<User> getUserDetails(@Header("Authorization") String authorization) throws Exception;

    @PUT("/REST-portlet/user")
    @FormUrlEncoded
    public Call<Void> setUserDetails(@Field("firstName") String firstName, @Field("lastName") String lastName, @Field("defaultLanguage") String defaultLanguage) throws Exception;

    @Streaming
    @GET("/documents/{path}")
    public Call<ResponseBody> downloadAttachment(@Path(value = "path", encoded = false) String path) throws Exception;

    @GET("/image/journal/article")
    @Headers("Accept: image/*")
    public Call<ResponseBody> downloadImage(@Query("img_id") String img_id) throws Exception;

    @GET("/REST-portlet/entry/{entryId}")
    public Call<Entry> getEntry(@Path("entryId") String entryId, @Query("lang") String lang) throws Exception;

    @GET("/REST-portlet/staticPage/{staticPageId}")
    public Call<StaticPage> getStaticPage(@Path("staticPageId") String staticPageId, @Query("lang") String lang) throws Exception;

    @GET("/REST-portlet/topic/{topicId}")
    public Call<Topic> getTopic(@Path("topicId") String topicId, @Query("lang") String lang) throws Exception;

    @GET("/REST-portlet/backpack")
    public Call<Backpack> getUserBackpack() throws Exception;

    /**
     * Takes a raw Gson JsonElement as the body, so the caller decides the JSON shape of the id
     * list; removeFromBackpack works the same way.
     */
    @POST("/REST-portlet/backpack/addEntries")
    public Call<ResponseBody> addToBackpack(@Body JsonElement entryIds);

    @GET("/REST-portlet/allEntries")
    public Call<List<Entry>> getAllEntries(@Query("lang") String lang) throws Exception;

    @GET("/REST-portlet/tag")
    public Call<List<Tag>> getAllTags() throws Exception;

    @GET("/REST-portlet/downloadEntries/format/pdf")
    @Headers("Accept: application/pdf")
    public Call<ResponseBody> downloadPdf(@Query("id") String id, @Query("lang") String lang) throws Exception;

    @GET("/REST-portlet/downloadEntries/format/epub")
    @Headers("Accept: application/epub")
    public Call<ResponseBody> downloadEpub(@Query("id") String id, @Query("lang") String lang) throws Exception;

    @GET("/REST-portlet/language")
    public Call<List<String>> getAvailableLanguages() throws Exception;

    @GET("/REST-portlet/language/{languageId}")
    public Call<Map<String, String>> getTranslations(@Path("languageId") String languageId) throws Exception;

    @POST("/REST-portlet/backpack/removeEntries")
    public Call<ResponseBody> removeFromBackpack(@Body JsonElement entryIds);

    @POST("/REST-portlet/feedback")
    public Call<ResponseBody> postFeedback(@Body Feedback feedback) throws Exception;

    @FormUrlEncoded
    @POST("/REST-portlet/user/changePassword")
    public Call<ResponseBody> changePassword(@Field("oldPassword") String oldPassword, @Field("password") String password, @Field("confirmPassword") String confirmPassword) throws Exception;

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/REST-portlet/user/forgotPassword")
    public Call<ResponseBody> forgotPassword(@Query("email") String email, @Body String body);

    /**
     * Every profile field travels as a query parameter, while the password alone is sent as the
     * request body.
     */
    @POST("/REST-portlet/addUser")
    public Call<ResponseBody> addUser(@Query("email") String email, @Query("firstName") String firstName, @Query("lastName") String lastName, @Query("lang") String lang, @Body String password) throws Exception;


    @POST("/REST-portlet/add-tool-share")
    public Call<ToolShareResult> addToolShare(@Body JsonElement entry);
}
