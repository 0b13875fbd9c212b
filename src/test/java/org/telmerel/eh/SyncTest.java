/*
 * Checks MainActivity's synchronisation against the local server: the update check, a full sync
 * and what it stores, cancelling, optional file downloads, the start-up prompt, the storage
 * permission gate, backpack upload and failure cases. launch loads the bundled topics,
 * translations and static pages, can reset the synchronizer singleton to act as a fresh process,
 * and builds MainActivity with an optional action extra. syncScreen launches with action sync and
 * waits for the check's count. Service work runs through runStartedSyncService on the intent the
 * activity started. Results are read from views, default SharedPreferences, DatabaseHelper and the
 * server store.
 */
package org.telmerel.eh;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.ui.fragment.MenuFragment;
import org.telmerel.eh.ui.fragment.SyncFragment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {
    /**
     * The storage permission that gates the start-up check.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void checkShowsHowManyEntriesNeedAnUpdate() throws Exception {
        MainActivity main = syncScreen();
        // The server offers three entries whose versions differ from the bundled content.
        assertEquals("3 entries to update", text(main, R.id.updates_found));
        assertEquals("Synchronise", text(main, R.id.button_synchronise));
    }

    @Test
    public void synchroniseStoresContentThenChecksFindOnlyChanges() throws Exception {
        MainActivity main = syncScreen();
        // Setting SEARCH to old lets the test see the sync replace it with the server's Search.
        DatabaseHelper.getHelper(app).getTranslationDao().setTranslation("SEARCH", "old");
        click(main, R.id.button_synchronise);
        runStartedSyncService(shadowOf(main).getNextStartedService());
        waitFor(() -> text(main, R.id.updates_found).equals("Synchronisation finished."));
        ProgressBar bar = main.findViewById(R.id.progress_bar);
        // The bar's maximum of 7 equals its progress, so every step was counted as done.
        assertEquals(7, bar.getMax());
        assertEquals(7, bar.getProgress());
        assertEquals("OK", text(main, R.id.button_skip_sync));
        assertTrue(prefs().getBoolean(app.getString(R.string.initial_sync_done), false));

        DatabaseHelper db = DatabaseHelper.getHelper(app);
        assertEquals("On the Road", db.getTopicDao().getTopic(121).getName());
        Entry entry = db.getEntryDao().getEntry(1001);
        // Entry 1001 arrives with six fields and its tags, and the first image of its second field
        // is written to a local file; entry 1004 is never stored.
        assertEquals(6, entry.getFields().size());
        assertEquals("Documents", entry.getTags().get(0).getName());
        assertTrue(new File(entry.getFields().get(1).getImages().get(0).getLocalPath()).exists());
        assertNull(db.getEntryDao().getEntry(1004));
        assertEquals("Search", db.getTranslationDao().getTranslation("SEARCH"));
        assertTrue(db.getStaticPageDao().getStaticPage(1).getHtml().contains("gathers advice"));

        // A second check finds nothing; moving entry 1002 to version 2 on the server makes the
        // next check count just that one.
        main.onSync();
        waitFor(() -> text(main, R.id.updates_found).equals("0 entries to update"));
        server.store().setVersion(1002, "2");
        main.onSync();
        waitFor(() -> text(main, R.id.updates_found).equals("1 entries to update"));
    }

    @Test
    public void cancelStopsTheRemainingSteps() throws Exception {
        MainActivity main = syncScreen();
        click(main, R.id.button_synchronise);
        // While the sync runs the button reads Cancel; the second click cancels before the service
        // runs, so no topic or entry request is sent and no entry is stored.
        assertEquals("Cancel", text(main, R.id.button_synchronise));
        click(main, R.id.button_synchronise);
        runStartedSyncService(shadowOf(main).getNextStartedService());
        assertEquals("Synchronisation cancelled.", text(main, R.id.updates_found));
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(DatabaseHelper.getHelper(app).getEntryDao().getAllEntries().isEmpty());
        assertTrue(server.store().requests().stream().noneMatch(r -> r.contains("/topic/") || r.contains("/entry/")));
    }

    @Test
    public void syncOptionsDownloadFilesAndSwitchingOffDeletesThem() throws Exception {
        MainActivity main = syncScreen();
        // All three switches on makes the sync save attachments by title, and PDFs and EPUBs by
        // entry id, under the root folder on external storage.
        click(main, R.id.switch_sync_attachments);
        click(main, R.id.switch_sync_pdf);
        click(main, R.id.switch_sync_epub);
        click(main, R.id.button_synchronise);
        runStartedSyncService(shadowOf(main).getNextStartedService());

        File root = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.root_folder));
        File attachments = new File(root, app.getString(R.string.attachment_folder));
        assertEquals("Visa form\n", new String(Files.readAllBytes(new File(attachments, "Visa form.txt").toPath()), UTF_8));
        assertTrue(new File(attachments, "Document checklist.pdf").exists());
        assertTrue(new File(root, "pdf/1002.pdf").exists());
        assertTrue(new File(root, "epub/1003.epub").exists());
        Attachment notFetched = new Attachment();
        notFetched.setUrl("https://localhost:18443/documents/none.txt");
        server.stop();
        // With the server stopped, getAttachment on an unknown URL yields a pair whose first value
        // is false; the server restarts before the next check.
        assertFalse(DataSynchronizer.getInstance(app).getAttachment(notFetched).first);
        server.start();

        main.onSync();
        waitFor(() -> text(main, R.id.updates_found).equals("0 entries to update"));
        // Switching PDFs off asks first; confirming empties the pdf folder and stores false under
        // the sync_pdf key, while EPUBs stay.
        click(main, R.id.switch_sync_pdf);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This deletes all downloaded PDF files. Continue?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new File(root, "pdf").list().length);
        assertFalse(prefs().getBoolean(app.getString(R.string.sync_pdf_key), true));
        assertTrue(new File(root, "epub/1003.epub").exists());
    }

    @Test
    public void startUpCheckPromptsOverMainMenuAndYesOpensSync() throws Exception {
        // A plain launch runs the start-up check, which prompts over MenuFragment; Yes replaces it
        // with SyncFragment.
        MainActivity main = launch(null, false);
        AlertDialog prompt = waitForDialog();
        assertEquals("There are 3 new updates. Synchronise now?", shadowOf(prompt).getMessage().toString());
        assertTrue(current(main) instanceof MenuFragment);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof SyncFragment);
    }

    @Test
    public void startUpCheckRunsOnceThePermissionIsGranted() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity main = launch(null, false);
        // With storage denied, the activity requests the permission and sends no request at all.
        assertEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.store().requests().isEmpty());
        shadowOf(app).grantPermissions(STORAGE);
        // The check starts only after a grant arrives through onRequestPermissionsResult, here
        // with request code 1.
        main.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(waitForDialog()).getMessage().toString().startsWith("There are 3"));
    }

    @Test
    public void backpackChangesReachTheServerAndOfflineOnesAreSentOnTheNextCheck() throws Exception {
        MainActivity main = syncedMain();
        String email = "user@example.org";
        User user = DataSynchronizer.getInstance(main).getUserDetails(email, "secret1");
        User.setUser(user);
        User.setUserLoggedIn(main, true);
        Entry water = DatabaseHelper.getHelper(app).getEntryDao().getEntry(1002);

        // Adding and removing while online each reach the user's backpack on the server.
        Backpack.addEntries(main, water);
        waitFor(() -> backpack(email).contains(1002L));
        Backpack.removeEntries(main, water);
        waitFor(() -> !backpack(email).contains(1002L));

        server.stop();
        // With the server down, the add is kept locally and flagged BackpackNeedsSync; the next
        // check uploads it and clears the flag.
        Backpack.addEntries(main, water);
        waitFor(() -> prefs().getBoolean("BackpackNeedsSync", false));
        server.start();
        main.onSync();
        waitFor(() -> !prefs().getBoolean("BackpackNeedsSync", true));
        assertTrue(backpack(email).contains(1002L));
        // Entry 1001 was never added here, so finding it locally shows the check also merged the
        // server's backpack.
        assertTrue(Backpack.containsEntry(app, 1001));

        // the upload refused (the server no longer holds the entry) while the download is served
        server.stop();
        Backpack.addEntries(main, DatabaseHelper.getHelper(app).getEntryDao().getEntry(1003));
        waitFor(() -> prefs().getBoolean("BackpackNeedsSync", false));
        server.start();
        // Removing 1003 on the server makes its upload fail, while the check still reports one
        // entry and 1003 stays in the local backpack.
        server.store().removeEntry(1003);
        main.onSync();
        waitFor(() -> text(main, R.id.updates_found).equals("1 entries to update"));
        assertTrue(Backpack.containsEntry(app, 1003));
    }

    @Test
    public void syncWithTheStandInDownEndsInSyncFailed() throws Exception {
        MainActivity main = syncScreen();
        List<String> shown = new ArrayList<>();
        ((TextView) main.findViewById(R.id.updates_found)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        server.stop();
        click(main, R.id.button_synchronise);
        runStartedSyncService(shadowOf(main).getNextStartedService());
        waitFor(() -> shown.contains("Synchronisation failed.") && text(main, R.id.updates_found).equals("Unable to connect to the server."));
        // A failed first sync leaves initial_sync_done false.
        assertFalse(prefs().getBoolean(app.getString(R.string.initial_sync_done), false));
    }

    @Test
    public void requestFailingForWantOfANetworkShowsTheOfflineToast() throws Exception {
        // the start-up check fails at once, before onCreate has ended
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.stop();
        MainActivity main = launch(null, true);
        waitFor(() -> "You are offline.".equals(ShadowToast.getTextOfLatestToast()));
        // the sync screen's check fails while the toast is shown, then again once it is gone
        main.onSync();
        waitFor(() -> text(main, R.id.updates_found).equals("Unable to connect to the server."));
        // While the first toast is showing, the second failure adds no toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // Idling three seconds lets the toast expire, so the next failure shows a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onSync();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    /**
     * MainActivity over the bundled content that a first start loads; in a new process the
     * activity, not that first start, makes the synchronizer (and its request adapter).
     */
    private MainActivity launch(String action, boolean newProcess) throws Exception {
        // The bundled content is loaded first, before any reset, so the database matches a first
        // start.
        DataSynchronizer sync = DataSynchronizer.getInstance(app);
        sync.loadInitialTopics();
        sync.loadInitialTranslations();
        sync.loadInitialStaticPages();
        if (newProcess) {
            // Clearing the singleton and the offline toast through reflection makes the activity
            // build a new synchronizer, as in a new process.
            Field instance = DataSynchronizer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            ConnectionDetector.offlineToast = null;
        }
        Intent intent = new Intent(app, MainActivity.class);
        // An action such as sync opens that screen directly.
        if (action != null) {
            intent.putExtra("action", action);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity syncScreen() throws Exception {
        MainActivity main = launch("sync", false);
        // Waits until the check replaces the label with a count ending in to update.
        waitFor(() -> text(main, R.id.updates_found).endsWith("to update"));
        return main;
    }

    private static AlertDialog waitForDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Fragment current(MainActivity main) {
        // Pending transactions run first, so the fragment found is the latest one.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void click(MainActivity main, int id) {
        // Idling after the click runs work the handler posted to the main looper.
        ShadowView.clickOn(main.findViewById(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private List<Long> backpack(String email) {
        List<Long> ids = new ArrayList<>();
        // Collects the entry ids in the user's backpack array held by the server; an unknown
        // e-mail or a missing array fails here.
        for (JsonElement item : server.store().user(email).getAsJsonArray("backpack")) {
            ids.add(item.getAsJsonObject().get("entryId").getAsLong());
        }
        return ids;
    }
}
