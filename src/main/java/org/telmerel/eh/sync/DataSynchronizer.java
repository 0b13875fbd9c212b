/*
 * Pulls content from the server through a Retrofit service and stores it in the local database and
 * in folders on external storage, and sends user and backpack changes back. One shared instance,
 * created by the first getInstance call, holds the database helper, the API service and a
 * didSyncStepFail flag. Most sync steps set that flag when they catch an error, and callers read
 * it afterwards. Entry sync has two phases: checkEntries fills the EntriesForUpdate lists with
 * entries to delete or fetch, then updateSingleEntry downloads one entry with its images and,
 * depending on preferences, its attachments and PDF or EPUB exports. Backpack changes are written
 * to the local database first and sent in a background task, and a shared-preferences flag marks
 * them for a later syncBackpack when sending is not possible.
 */
package org.telmerel.eh.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.telmerel.eh.R;
import org.telmerel.eh.api.TopicListDeserializer;
import org.telmerel.eh.api.TranslationDeserializer;
import org.telmerel.eh.api.TelmerelApiAdapter;
import org.telmerel.eh.api.TelmerelApiEndpointInterface;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.BackpackEntryData;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.EntryImage;
import org.telmerel.eh.model.Feedback;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.util.Downloader;
import org.telmerel.eh.util.HtmlCreator;
import org.telmerel.eh.util.LanguageUtil;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Singleton class to handle all data loading and saving.
 */
public class DataSynchronizer {
    /**
     * Log tag for most messages here; a few messages log under "sync" instead.
     */
    public static String TAG = "datasyncronizer";
    /**
     * Set on the first getInstance call and never replaced afterwards.
     */
    private static DataSynchronizer instance = null;
    /**
     * Context from the first getInstance call, used for string resources, shared preferences and
     * language lookups.
     */
    private Context context;
    private DatabaseHelper db;
    /**
     * Built once in the constructor; every server call in this class goes through it with a
     * blocking execute.
     */
    TelmerelApiEndpointInterface service;
    /**
     * Refers to the most recently started backpack task; a new add or remove replaces it, and
     * onPostExecute sets it back to null.
     */
    BackpackSyncTask backpackSyncTask;
    /**
     * Stays true once set, because the methods here only ever set it to true; only a caller can
     * reset it through setDidSyncStepFail.
     */
    private boolean didSyncStepFail = false;

    public boolean getDidSyncStepFail() {
        return this.didSyncStepFail;
    }

    public void setDidSyncStepFail(boolean didSyncStepFail) {
        this.didSyncStepFail = didSyncStepFail;
    }

    private DataSynchronizer(Context context) {
        Log.d("sync", "initialized");
        this.context = context;
        db = DatabaseHelper.getHelper(context);
        service = new TelmerelApiAdapter(context).getService();
    }

    /**
     * Creates the instance from the given context on the first call only; later calls ignore their
     * argument.
     */
    public static DataSynchronizer getInstance(Context context) {
        if (null == instance) {
            instance = new DataSynchronizer(context);
        }
        return instance;
    }

    /**
     * syncs the tags
     */
    public void updateTags() {
        try {
            // Each fetched tag is merged into the tag table. Any failure, including a null body,
            // is only logged and does not set the failure flag.
            List<Tag> tags = service.getAllTags().execute().body();

            for (Tag tag : tags) {
                db.getTagDao().merge(tag);
                db.closeDB();
            }
        } catch (Exception e) {
           Log.e(TAG, "exception", e);
        }
    }

    /**
     * Authenticates with HTTP Basic credentials and stores the returned user together with the
     * given username and password. Returns null when the request fails or its body is empty. If
     * only the database write fails, the user is still returned. Both failure cases set the
     * failure flag.
     */
    public User getUserDetails(String username, String password) {
        User user = null;
        try {
            String authorization = Credentials.basic(username, password);
            user = service.getUserDetails(authorization).execute().body();

            user.setUserName(username);
            user.setPassword(password);
            db.getUserDao().createUser(user);
        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }

        return user;
    }

    /**
     * Re-authenticates with the stored credentials and writes the new token to both the database
     * and the cached User object. If any step throws, it returns null and sets the failure flag.
     */
    public String refreshToken() {
        Log.d(TAG, "refreshing token");

        String token = null;

        try {
            String authorization =  Credentials.basic(User.getUser(context).getUserName(), User.getUser(context).getPassword());
            User user = service.getUserDetails(authorization).execute().body();

            db.getUserDao().updateToken(user.getToken());
            User.getUser(context).setToken(user.getToken());
            token = user.getToken();
        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }
        return token;
    }

    /**
     * Maps display text to language id for each id the server offers, dropping ids for which
     * LanguageUtil has no text. Two ids with the same text keep only the later one. Errors
     * propagate to the caller.
     */
    public Map<String, String> getAvailableLanguages() throws Exception {

        Map<String, String> languages = new HashMap<String, String>();

        List<String> availableLanguageIds = service.getAvailableLanguages().execute().body();

        for (String languageId : availableLanguageIds) {
            Log.d(TAG, languageId);
            String languageText = LanguageUtil.getText(context, languageId);
            if (!TextUtils.isEmpty(languageText)) {
                languages.put(languageText, languageId);
            }
        }

        return languages;
    }

    /**
     * check if there is changes in entries
     */
    public void checkEntries(Context context) throws Exception{

        // if an update process is already in progress, don't try to run another one
        if (EntriesForUpdate.getInstance().isChecking()) {
            // The guard comes before the truncation below, so a running check keeps its lists
            // intact.
            return;
        }

        // empty these collections as they will be repopulated
        EntriesForUpdate.getInstance().truncateUpdatedEntries();
        EntriesForUpdate.getInstance().truncateDeletedEntries();

        // retrieve entries from server
        List<Entry> entries = null;
        // After this method, EntriesForUpdate holds the entries to delete and the entries to
        // download. A network failure sets the flag and is rethrown, leaving both lists empty
        // because they were just truncated.
        try {
            entries = service.getAllEntries(LanguageUtil.getApplicationLanguage(context)).execute().body();
        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
            throw e;
        }

        // A null body skips the whole comparison: the lists stay empty and checked is not set.
        if (entries != null) {
            // entries tracked by library
            List<Entry> currentEntryIds = db.getEntryDao().getAllEntryIds();


            // These three preferences default to off. They decide which missing local files count
            // below and match what updateSingleEntry downloads.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean attachments = sharedPref.getBoolean(context.getString(R.string.sync_attachments_key), false);
            boolean pdf = sharedPref.getBoolean(context.getString(R.string.sync_pdf_key), false);
            boolean epub = sharedPref.getBoolean(context.getString(R.string.sync_epub_key), false);

            Log.d("sync", entries.size() + " entries successfully retrieved");

            // isChecking is true while the comparison runs, so a second call returns at the guard
            // above.
            EntriesForUpdate.getInstance().setIsChecking(true);

            // After a language switch, every server entry goes into both lists, without any
            // version or file checks.
            if (!LanguageUtil.getApplicationLanguage(context).equals(LanguageUtil.getEntriesPreviousLanguage(context))){
                EntriesForUpdate.getInstance().setDeletedEntries(entries);
                EntriesForUpdate.getInstance().setUpdatedEntries(entries);
                EntriesForUpdate.getInstance().setChecked(true);
                EntriesForUpdate.getInstance().setIsChecking(false);
            } else {


                // iterate through updated entries
                for (Entry updatedEntry : entries) {

                    // retrieve current entry from DB
                    Entry currentEntry = db.getEntryDao().getEntry(updatedEntry.getId());

                    // if local is missing updated entry, update it
                    if (!currentEntryIds.contains(updatedEntry)) {

                        // contains depends on Entry.equals, because currentEntryIds holds entries
                        // loaded from the database. A new entry is only queued for download, with
                        // nothing to delete.
                        EntriesForUpdate.getInstance().addUpdatedEnty(updatedEntry);

                    } else {
                        // do manual check of each item


                        // if version has changed, needs update regardless of other checks
                        if (currentEntry.isVersionDifferent(updatedEntry.getVersion())) {
                            // A version change puts the entry in both lists, so the stored copy is
                            // removed and the entry is fetched again.
                            EntriesForUpdate.getInstance().addDeletedEnty(currentEntry);
                            EntriesForUpdate.getInstance().addUpdatedEnty(updatedEntry);

                        } else if (!updatedEntry.getLanguageId().equals(currentEntry.getLanguageId())) {
                            // A language mismatch on one entry is handled like a version change.
                            EntriesForUpdate.getInstance().addDeletedEnty(currentEntry);
                            EntriesForUpdate.getInstance().addUpdatedEnty(updatedEntry);

                            Log.d(TAG, "Current entry language:" + currentEntry.getLanguageId());
                            Log.d(TAG, "New entry language:" + updatedEntry.getLanguageId());
                            // check if any local image or attachment files are missing
                        } else {
                            // Same version and language: the entry is queued only if a file it
                            // needs is missing locally, and nothing is deleted.
                            List<Attachment> attachmentsToCheck = new ArrayList<>();

                            // check if any images used in fields are missing
                            List<EntryField> fields = db.getEntryFieldDao().getEntryFields(updatedEntry.getId());
                            for (EntryField field : fields) {
                                for (EntryImage image : field.getImages()) {
                                    // An image with no path, or whose file is gone, queues the
                                    // entry. The add runs once for each missing image.
                                    if (image.getLocalPath() == null || !new File(image.getLocalPath()).exists()) {
                                        EntriesForUpdate.getInstance().addUpdatedEnty(updatedEntry);

                                    }
                                }
                                // Field attachments are gathered only when attachment sync is on,
                                // so with it off a missing attachment never triggers an update.
                                if (attachments && field.getAttachments() != null) {
                                    attachmentsToCheck.addAll(field.getAttachments());
                                }
                            }

                            if (attachments) {
                                // Entry-level attachments from the database join the field
                                // attachments, and each is checked like an image.
                                attachmentsToCheck.addAll(db.getEntryAttachmentDao().getAttachmentsForEntry(updatedEntry.getId()));
                                for (Attachment a : attachmentsToCheck) {
                                    if (a.getLocalPath() == null || !new File(a.getLocalPath()).exists()) {
                                        EntriesForUpdate.getInstance().addUpdatedEnty(updatedEntry);

                                    }
                                }
                            }


                            String entryId = String.valueOf(updatedEntry.getId());

                            if (pdf) {
                                String folder = context.getString(R.string.pdf_folder);
                                // The expected file is root/pdfFolder/<id>.<pdfFolder>.
                                // getEntryExport writes to root/pdf/<id>.pdf, so the two paths
                                // match only when the pdf folder resource is the text pdf.
                                String title = entryId + "." + folder;
                                File root = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.root_folder));
                                File file = new File(root, context.getString(R.string.pdf_folder));
                                File local = new File(file, title);

                                if (!local.exists()) {
                                    EntriesForUpdate.getInstance().addUpdatedEnty(updatedEntry);
                                }
                            }
                            if (epub) {
                                String folder = context.getString(R.string.epub_folder);
                                // The EPUB check follows the same path rule, with the epub folder
                                // resource in place of the pdf one.
                                String title = entryId + "." + folder;
                                File root = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.root_folder));
                                File file = new File(root, context.getString(R.string.epub_folder));
                                File local = new File(file, title);

                                if (!local.exists()) {
                                    EntriesForUpdate.getInstance().addUpdatedEnty(updatedEntry);
                                }
                            }
                        }
                    }
                }


                //compare the two lists: first check if any entries need to be removed
                for (Entry entry : currentEntryIds) {
                    // Every local entry absent from the server list is queued for deletion, again
                    // by Entry.equals.
                    if (!entries.contains(entry)) {
                        EntriesForUpdate.getInstance().addDeletedEnty(entry);
                    }
                }

                // Marks the check as done so that its result can be read from EntriesForUpdate.
                EntriesForUpdate.getInstance().setChecked(true);
                EntriesForUpdate.getInstance().setIsChecking(false);

            }

            // Runs after both branches, so the storage folders exist before any downloads.
            createDataFolders();
            Log.d("sync", "check finished");

        }
    }

    /**
     * Creates the root folder on external storage, then its image, attachment, pdf and epub
     * subfolders, each only if absent. mkdir makes a single level, so the root has to come first.
     * The results of mkdir are ignored.
     */
    private void createDataFolders() {
        File root = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.root_folder));
        if (!root.exists() && root.mkdir()) {}

        File images = new File(root, context.getString(R.string.image_folder));
        if (!images.exists() && images.mkdir()) {}

        File attachments = new File(root, context.getString(R.string.attachment_folder));
        if (!attachments.exists() && attachments.mkdir()) {}

        File pdfs = new File(root, context.getString(R.string.pdf_folder));
        if (!pdfs.exists() && pdfs.mkdir()) { }

        File epubs = new File(root, context.getString(R.string.epub_folder));
        if (!epubs.exists() && epubs.mkdir()) { }
    }
    public void loadInitialTopics () {
        // Seeds topics from the bundled asset through the custom list deserializer, copying each
        // name into englishName before merging.
        String response = HtmlCreator.getStringFromAssets(context, "initialTopics.json");

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<List<Topic>>() {}.getType(), new TopicListDeserializer())
                .create();
        List<Topic> entities = gson.fromJson(response, new TypeToken<List<Topic>>() {}.getType());

        for (Topic topic:entities) {
            topic.setEnglishName(topic.getName());
            db.getTopicDao().merge(topic);
        }

        createDataFolders();
    }

    public void loadInitialTranslations () {
        // Seeds translations from the bundled English asset, writing every key and value pair
        // through setTranslation.
        String response = HtmlCreator.getStringFromAssets(context, "en_US.json");

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<Map<String, String>>() {}.getType(), new TranslationDeserializer())
                .create();
        Map<String, String> translations = gson.fromJson(response, new TypeToken<Map<String, String>>() {}.getType());

        for(String key : translations.keySet()) {
            String value = translations.get(key);
            db.getTranslationDao().setTranslation(key, value);
        }
    }

    /**
     * Page ids are list position plus one, so About is 1 and Privacy policy is 4. syncStaticPages
     * later fetches ids 1 to 4.
     */
    public void loadInitialStaticPages () {
        List<String> staticPagesList = new ArrayList<>(Arrays.asList("About.html", "Contact us.html",
                "Copyright and terms of use.html", "Privacy policy.html"));
        for (int i = 0; i < staticPagesList.size(); i++) {
            StaticPage staticPage = new StaticPage();
            try {
                String loaderHtml = HtmlCreator.getStringFromAssets(context, staticPagesList.get(i));
                staticPage.setId(i+1);
                staticPage.setHtml(loaderHtml);
                // Strips the five-character .html suffix, so "Contact us.html" becomes "Contact
                // us".
                String name = staticPagesList.get(i).substring(0, staticPagesList.get(i).length() -5);
                Log.d(TAG, name);
                staticPage.setName(name);
                db.getStaticPageDao().createStaticPage(staticPage);
            } catch (Exception e) {
                // A failing page is flagged and skipped, and the remaining pages still load.
                setDidSyncStepFail(true);
                Log.e(TAG, "exception", e);
            }
        }
    }

    /**
     * Stores the server translations for the app language. Failures only print a stack trace and
     * do not set the failure flag.
     */
    public void updateTranslations() {

        try{
            Map<String, String> translations = service.getTranslations(LanguageUtil.getApplicationLanguage(context)).execute().body();

            for(String key : translations.keySet()) {
                String value = translations.get(key);
                db.getTranslationDao().setTranslation(key, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second phase of entry sync: downloads the full entry in the app language, fetches its files,
     * then merges it. Because the files come first, the local paths set on the entry's image and
     * attachment objects are part of what gets merged.
     */
    public void updateSingleEntry(Entry entry){
        Log.d("updating entry", "id: " + entry.getId());

        Entry fullEntry = null;

        try {
            fullEntry = service.getEntry(String.valueOf(entry.getId()), LanguageUtil.getApplicationLanguage(context)).execute().body();

        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }

        // If the download failed, nothing is written and the stored entry stays as it was.
        if (fullEntry != null) {
            // get images first
            getEntryImages(fullEntry);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean attachments = sharedPref.getBoolean(context.getString(R.string.sync_attachments_key), false);
            boolean pdf = sharedPref.getBoolean(context.getString(R.string.sync_pdf_key), false);
            boolean epub = sharedPref.getBoolean(context.getString(R.string.sync_epub_key), false);
            // then attachments
            if (attachments) getAttachments(fullEntry);

            // Each export is skipped when its file already exists.
            if (pdf) getEntryExport(fullEntry, "pdf");
            if (epub) getEntryExport(fullEntry, "epub");

            // The merge runs even if a file step failed. The missing file is then found by the
            // next checkEntries.
            db.getEntryDao().mergeEntry(fullEntry);
        }

    }

    /**
     * Downloads each field image that is not already on disk into the image folder and records its
     * absolute path on the image object. A failing image is flagged and skipped.
     */
    private void getEntryImages(Entry entry){
        Response<ResponseBody> response = null;
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.root_folder));
        File imageFolder = new File(root, context.getString(R.string.image_folder));

        for (EntryField field : entry.getFields()) {
            for (EntryImage entryImage : field.getImages()) {
                // When offline, the loop does not stop: each remaining image is skipped in turn.
                if (!checkConnectivityAndFailSyncIfNeeded()) {
                    continue;
                }
                if (entryImage.getLocalPath() != null && new File(entryImage.getLocalPath()).exists()) {
                    continue;
                }

                try {
                    response = service.downloadImage(entryImage.getImageId()).execute();
                } catch (Exception e) {
                    setDidSyncStepFail(true);
                    Log.e(TAG, "exception", e);
                    continue;
                }

                if (response == null) {
                    continue;
                }
                // The extension is the Content-Type header minus its first six characters, so
                // image/png gives .png. With no header, the file name is the image id alone.
                String fileType = response.headers().get("Content-Type");

                String extension = "";
                if (fileType != null) {
                    extension = "." + fileType.substring(6, fileType.length());
                }


                try {
                    InputStream inputStream = response.body().byteStream();
                    String title = entryImage.getImageId() + extension;

                    File localEntry = new File(imageFolder, title);
                    // The write is refused and flagged when the title resolves outside the image
                    // folder, for example through ../.
                    if (!isInsideFolder(imageFolder, localEntry)) {
                        setDidSyncStepFail(true);
                        continue;
                    }

                    Downloader.copyInputStreamToFile(inputStream, localEntry);

                    Log.d("file written: ", localEntry.getAbsolutePath());
                    // The path is set only on the in-memory image. It reaches the database when
                    // updateSingleEntry merges the entry.
                    entryImage.setLocalPath(localEntry.getAbsolutePath());

                } catch (Exception e) {
                    setDidSyncStepFail(true);
                    Log.e(TAG, "exception", e);
                    continue;
                }
            }
        }
    }

    /**
     * Fetches every entry-level and field attachment, ignoring each per-file result.
     */
    private void getAttachments (Entry entry) {

        for (Attachment attachment : entry.getEntryAndFieldAttachments()) {

            getAttachment(attachment);

        }
    }

    /**
     * Returns (true, -1) if the file is already on disk, (true, 200) after a new download, (false,
     * status) for a non-200 reply and (false, -1) for any other failure. The download goes to a
     * temp file, which is hashed and then either dropped in favour of an existing file with the
     * same hash or renamed to a free name.
     */
    public Pair<Boolean, Integer> getAttachment (Attachment attachment) {

        if (attachment.getLocalPath() != null && new File(attachment.getLocalPath()).exists()) {
            return new Pair<>(true, -1);
        }

        // The server path is everything after /documents/, so .../documents/a/b.pdf gives a/b.pdf.
        // Without that part, indexOf returns -1, and -1 + 11 makes the substring start at index
        // 10.
        String documentPath = attachment.getUrl().substring(attachment.getUrl().indexOf("/documents/") + "/documents/".length());

        Response<ResponseBody> response = null;

        try {
            response = service.downloadAttachment(documentPath).execute();
        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
            return new Pair<>(false, -1);
        }

        if (response == null) {
            return new Pair<>(false, -1);
        }

        // Any status other than 200, including other 2xx codes, counts as failure here.
        if (response.code() != 200) {
         // return the status code so the caller can handle it
            return new Pair<>(false, response.code());
        }


        // download into a temp file first; if the program closes before completion, only the temp file is partial
        String filePath = attachment.getName() + "_TEMP" + "." + attachment.getType();

        File root = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.root_folder));

        File attachmentFolder =  new File(root, context.getString(R.string.attachment_folder));

        File localEntry = new File(attachmentFolder, filePath);
        if (!isInsideFolder(attachmentFolder, localEntry)) {
            setDidSyncStepFail(true);
            return new Pair<>(false, -1);
        }

        try {
            // calculateMD5 receives both the stream and the temp file; a null result is treated as
            // failure.
            String md5 = Downloader.calculateMD5(response.body().byteStream(), localEntry);

            if (md5 != null) {
                attachment.setHash(md5);

                DatabaseHelper db = DatabaseHelper.getHelper(context);

                Attachment existingAttachment = db.getAttachmentDao().getAttachmentByHash(attachment.getHash());

                // reuse existing file with same hash. delete temp and update local path
                if (existingAttachment != null && new File(existingAttachment.getLocalPath()).exists()) {
                    Log.d(TAG, "duplicate found " + attachment.getHash());
                    // Reuses the existing file's path, so two attachment records can point at one
                    // file.
                    attachment.setLocalPath(existingAttachment.getLocalPath());
                    localEntry.delete();
                    Log.d(TAG, "existing local path: " + attachment.getLocalPath());

                } else {
                    // increment file suffix to avoid duplicate file names
                    filePath = attachment.getName() + "." + attachment.getType();
                    File localEntry2 = new File(attachmentFolder, filePath);
                    int i = 0;
                    // Tries name.type, then name_0.type, name_1.type and so on. With report.pdf
                    // and report_0.pdf present, the file becomes report_1.pdf.
                    while (localEntry2.exists()) {
                        filePath = attachment.getName() + "_" + i + "." + attachment.getType();
                        localEntry2 = new File(attachmentFolder, filePath);
                        i++;
                    }
                    // Checked after the name is chosen. A rejected name also deletes the temp
                    // file.
                    if (!isInsideFolder(attachmentFolder, localEntry2)) {
                        localEntry.delete();
                        setDidSyncStepFail(true);
                        return new Pair<>(false, -1);
                    }
                    localEntry.renameTo(localEntry2);

                    attachment.setLocalPath(localEntry2.getAbsolutePath());
                    Log.d(TAG, "hash" + attachment.getHash());
                    Log.d(TAG, "file written: " + attachment.getLocalPath());
                }

                return new Pair<>(true, response.code());
            } else {
                setDidSyncStepFail(true);
                return new Pair<>(false, -1);
            }

        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
            // error reading downloaded file

        }

        return new Pair<>(false, -1);
    }

    /**
     * Downloads the PDF or EPUB export in the app language to root/<type>/<id>.<type>, and fetches
     * nothing if that file exists. Any type other than pdf uses the EPUB endpoint.
     */
    private void getEntryExport(Entry entry, String type) {
        String entryId = String.valueOf(entry.getId());

        File root;

        Response<ResponseBody> response = null;

            String title = entryId + "." + type;
            root = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.root_folder) + File.separator + type);
            File filefolder = new File(root, title);

            if (!filefolder.exists()) {
                try {
                    if (type.equals("pdf")) {
                        response = service.downloadPdf(entryId, LanguageUtil.getApplicationLanguage(context)).execute();
                    } else {
                        response = service.downloadEpub(entryId, LanguageUtil.getApplicationLanguage(context)).execute();
                    }
                } catch (Exception e){
                    setDidSyncStepFail(true);
                    Log.e(TAG, "exception", e);
                    return;
                }

            if (response == null) {
                return;
            }

            try {
                // Retrofit gives a null body for a non-2xx reply, so byteStream throws and the
                // step is flagged.
                InputStream inputStream = response.body().byteStream();

                File localEntry = new File(root, title);

                Downloader.copyInputStreamToFile(inputStream, localEntry);

                Log.d("file written: ", localEntry.getAbsolutePath());

            } catch (Exception e) {
                setDidSyncStepFail(true);
                Log.e(TAG, "exception", e);
            }
        }

    }

    /**
     * Fetches static pages 1 to 4 in the app language and stores each under the same id the
     * initial asset load used. A failing page is flagged and skipped.
     */
    public void syncStaticPages() {
        for (int i=1; i<5; i++) {
            try {
                StaticPage staticPage = service.getStaticPage(String.valueOf(i),
                        LanguageUtil.getApplicationLanguage(context))
                        .execute().body();
                staticPage.setId(i);
                db.getStaticPageDao().createStaticPage(staticPage);
            } catch (Exception e) {
              setDidSyncStepFail(true);
              Log.e(TAG, "exception", e);
            }
        }
    }

    /**
     * Deletes only the direct children of the folder. File.delete removes a directory only when it
     * is empty, and listFiles returns null for a missing path.
     */
    public void deleteFilesInFolder(String file) {
        for (File child : new File(file).listFiles()) {

            child.delete();

        }
    }

    public void deleteEntry(Entry entry){
        db.getEntryDao().deleteEntry(entry, context);
    }
    
    /**
     * Deletes the stored user, then removes each protected entry from the local backpack and the
     * entry store. The backpack removal is local only, so the server backpack is not changed.
     */
    public void logout(){
        db.getUserDao().deleteUser();
        List<Entry> protectedEntries = db.getEntryDao().getProtectedEntries();
        for(Entry e : protectedEntries){
            removeEntryFromLocalBackpack(e.getId());
            Log.d(TAG, "deleting protected entry: " + e.getId());
            deleteEntry(e);
        }
    }

    /**
     * Errors are logged and rethrown so the caller can report them.
     */
    public void createUser(String email, String firstName, String lastName, String language) throws Exception {
        try {
            // A refused request is passed on to the caller, as an HttpException for an error status.
            Response<ResponseBody> response = service.addUser(email, firstName, lastName, language, "").execute();
            if (!response.isSuccessful()) throw new HttpException(response);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            throw e;
        }
    }

    /**
     * Requests a password reset for the email. A refused request becomes an HttpException, as in
     * createUser.
     */
    public void forgotPassword(String email) throws Exception {
        try {
            Response<ResponseBody> response = service.forgotPassword(email, "").execute();
            if (!response.isSuccessful()) throw new HttpException(response);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            throw e;
        }
    }

    /**
     * The stored password changes only after the server accepts the change, so the credentials
     * that refreshToken reads stay valid.
     */
    public void changePassword(String oldPassword, String newPassword, String verifyPassword) throws Exception {
        try {
            // Retrofit reports a refused change in the response, not as an exception; it is passed
            // on as an HttpException and the stored password stays.
            Response<ResponseBody> response = service.changePassword(oldPassword, newPassword, verifyPassword).execute();
            if (!response.isSuccessful()) throw new HttpException(response);
            db.getUserDao().updatePassword(newPassword);
            User.getUser(context).setPassword(newPassword);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            throw e;
        }
    }

    /**
     * Posts the feedback. A refused post is rethrown as an HttpException.
     */
    public void sendFeedback(Feedback feedback) throws Exception {
        try {
            Response<ResponseBody> response = service.postFeedback(feedback).execute();
            if (!response.isSuccessful()) throw new HttpException(response);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            throw e;
        }
    }

    /**
     * Fetches topic 0 as the tree root. The root itself is not stored; each child gets its list
     * position as order and is saved recursively.
     */
    public void updateTopics() {

        Topic topic = null;
        try {
            topic = service.getTopic("0", LanguageUtil.getApplicationLanguage(context)).execute().body();

        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }

        if (topic != null) {
            for (int i = 0; i < topic.getChildTopics().size(); i++) {

                Topic tempTopic = topic.getChildTopics().get(i);
                tempTopic.setOrder(i);
                updateTopic(tempTopic);
            }


        }
    }

    /**
     * Merges the topic, links each of its entry ids to it, then recurses into the children. Order
     * values restart at 0 under each parent.
     */
    public void updateTopic(Topic topic){
        db.getTopicDao().merge(topic);

        for (long id : topic.getEntries()) {
            db.getEntryTopicDao().createEntryTopic(id, topic);
        }


        for (int i = 0; i < topic.getChildTopics().size(); i++) {
            Topic tempTopic = topic.getChildTopics().get(i);
            tempTopic.setOrder(i);
            updateTopic(tempTopic);
        }
    }

    /**
     * Adds entries to local backpack and attempts to send them to server.
     * Marks "needs sync" if send fails.
     */
    public void addEntriesToBackpack(List<Entry> entries) {
        // The local database is written first, so the entries appear in the backpack even if the
        // send fails.
        for (Entry entry : entries) {
            db.getBackpackEntryDao().createBackpackEntry(entry.getId(), entry.getExtraBackpackEntryData());
        }
        // Without a user, the change stays local and no sync flag is set.
        if (null != User.getUser(context)) {
            if(ConnectionDetector.isConnectedToInternet(context)) {
                backpackSyncTask = new BackpackSyncTask(entries, BackpackAction.ADD);
                backpackSyncTask.execute();
            } else {
                // When offline, the flag lets sendAddedEntriesIfNeededAndSyncBackpack upload the
                // local backpack later.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, true)
                        .apply();
            }
        }
    }

    /**
     * Removes entries from local backpack and attempts to remove them from server too.
     * Marks "needs sync" if remove fails.
     */
    public void removeEntriesFromBackpack(List<Entry> entries){
        for(Entry entry : entries){
            // Removal matches on both id and backpack entry name.
            db.getBackpackEntryDao().removeBackpackEntry(entry.getId(), entry.getBackpackEntryName());
        }
        if (null != User.getUser(context)) {
            if(ConnectionDetector.isConnectedToInternet(context)) {
                backpackSyncTask = new BackpackSyncTask(entries, BackpackAction.REMOVE);
                backpackSyncTask.execute();
            } else {
                // Offline removal sets the same flag as an offline add.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, true)
                        .apply();
            }
        }
    }

    /**
     * Removes all entries from local backpack db.
     */
    public void emptyBackpack(){
        db.getBackpackEntryDao().truncate();
    }

    /**
     * Removes entry from local backpack only.
     */
    public void removeEntryFromLocalBackpack(long id){
        db.getBackpackEntryDao().removeBackpackEntry(id);
    }

    /**
     * Some backpack modifications are made without internet access, so they need to be pushed to server
     * when it is available instead. This method pushes any local backpack entries to the server before
     * returning the entire server backpack.
     */
    public void sendAddedEntriesIfNeededAndSyncBackpack(){
        // True after an add or remove could not reach the server.
        boolean needToSendAddedEntries = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false);
        // Needs both a user and connectivity; otherwise nothing runs and the flag stays as it is.
        if (null != User.getUser(context) && ConnectionDetector.isConnectedToInternet(context)){
            syncBackpack(!needToSendAddedEntries); // skip uploading when nothing is pending
        }
    }

    /**
     * Synchronizes server backpack with local backpack db,
     * uploading local backpack entries in this process unless skipped.
     */
    public void syncBackpack(boolean skipUploadAddedEntries){
        // Returns at once for logged-out users.
        if(!User.getUserLoggedIn(context)) {
            return;
        }
        Backpack backpack = null;

        if (!skipUploadAddedEntries) {
            // upload local entries if database has entries to upload
            List<Entry> backpackEntries = db.getBackpackEntryDao().getBackpack().getEntries();
            // With no local entries, the upload is skipped and the server backpack is fetched
            // directly.
            if (backpackEntries.size()>0) {
                try {
                    // only a success status means the server stored them, so only then delete local db
                    if (service.addToBackpack(backpackEntriesToJson(backpackEntries)).execute().isSuccessful()) {
                        // After a successful upload the local table is emptied. sync below then
                        // refills it from the server copy.
                        db.getBackpackEntryDao().truncate();
                    } else {
                        // the server's backpack would replace the entries it did not store
                        return;
                    }
                } catch (Exception e) {
                    setDidSyncStepFail(true);
                    Log.e(TAG, "exception", e);
                    return;
                }
            }
        }

        // download server backpack
        try {
            // If this fails, the flag is set, and the needs-sync preference and the local table
            // are left as they are.
            backpack = service.getUserBackpack().execute().body();
        } catch (Exception e) {
            setDidSyncStepFail(true);
            Log.e(TAG, "exception", e);
        }

        if (null != backpack) {
            // update local db
            db.getBackpackEntryDao().sync(backpack);
            // mark backpack in sync after sending entries to server
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference is cleared only after a server backpack was applied.
            if (sharedPreferences.getBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false))
                sharedPreferences.edit().putBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false).apply();
        }
    }

    /**
     * Builds one JSON object per entry. entryId is always included; name and data only when the
     * extra data has them. For example: [{"entryId":7,"name":"n"}].
     */
    private static JsonElement backpackEntriesToJson(List<Entry> backpackEntries) {
        JsonArray jsonArray = new JsonArray();
        for (Entry entry : backpackEntries) {
            JsonObject entryObject = new JsonObject();
            entryObject.add("entryId", new JsonPrimitive(entry.getId()));
            BackpackEntryData extraBackpackEntryData = entry.getExtraBackpackEntryData();
            if (extraBackpackEntryData != null) {
                String name = extraBackpackEntryData.getName();
                if (name != null)
                    entryObject.add("name", new JsonPrimitive(name));
                String data = extraBackpackEntryData.getDataBase64();
                if (data != null)
                    entryObject.add("data", new JsonPrimitive(data));
            }
            jsonArray.add(entryObject);
        }
        return jsonArray;
    }

    /**
     * String values that choose the server call in BackpackSyncTask.
     */
    public class BackpackAction {
        public static final String ADD = "add";
        public static final String REMOVE = "remove";
    }

    /**
     * Sends one add or remove batch in the background, and sets the needs-sync preference when the
     * reply is not 200.
     */
    public class BackpackSyncTask extends AsyncTask<Void, Void, Boolean> {

        private List<Entry> backpackEntries;
        private String action = "";

        BackpackSyncTask(List<Entry> backpackEntries, String action ){
            this.backpackEntries = backpackEntries;
            this.action = action;
        }
        public BackpackSyncTask(Entry[] backpackArray, String action) {
            this(Arrays.asList(backpackArray), action);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            JsonElement json = backpackEntriesToJson(backpackEntries);
            try {
                // Any action other than ADD is sent as a remove.
                if (action.equals(BackpackAction.ADD)) {
                    Response response = service.addToBackpack(json).execute();
                    return response.code() == 200;
                } else {
                    Response response = service.removeFromBackpack(json).execute();
                    return response.code() == 200;
                }
          } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
            // Reached after a caught exception, which counts as failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, true)
                        .apply();
            }
            // Drops the outer reference once the task has finished.
            backpackSyncTask = null;
        }

    }

    /**
     * Deletes every stored entry through the entry DAO, one by one.
     */
    public void deleteEntries() {
        List<Entry> entries = db.getEntryDao().getAllEntries();
        for (Entry entry: entries) {
            deleteEntry(entry);
        }
    }

    /**
     * Sends new profile details. Failures are only logged, and the local user record is not
     * changed here.
     */
    public void updateUser(String firstName, String lastName, String defaultLanguage) {
        try {
            service.setUserDetails(firstName, lastName, defaultLanguage).execute();
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, so folder/../x is outside.
     * The separator appended to the base keeps a sibling such as images2 from counting as inside
     * images. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns current connectivity and sets the failure flag when offline. It never clears the
     * flag.
     */
    private boolean checkConnectivityAndFailSyncIfNeeded() {
        boolean isConnected = ConnectionDetector.isConnectedToInternet(context);

        if (!isConnected && !getDidSyncStepFail()) {
            setDidSyncStepFail(true);
        }

        return isConnected;
    }
}
