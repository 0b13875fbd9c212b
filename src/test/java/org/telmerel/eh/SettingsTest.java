/*
 * Drives MainActivity under Robolectric against the local server to check the feedback form, the
 * language switch and the database upgrade. Screens are reached through clickFooter, which opens
 * the drawer and clicks a footer link. Labels are read through the two text helpers. Effects on
 * the server are read from server.store(), and they arrive asynchronously, so those assertions sit
 * behind waitFor. The language test depends on its order: the offline error, then a screen left
 * before its list arrives, then the list, a sync to Arabic that is refused twice, the restarted
 * activity, and the switch back to English.
 */
package org.telmerel.eh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.util.LanguageUtil;

/** Feedback, the app language and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {
    /**
     * Account the server knows, with password secret1; the feedback test expects its details to
     * fill the form's name and e-mail fields.
     */
    private static final String USER = "user@example.org";

    @Test
    public void feedbackOfLoggedInUserReachesServer() {
        MainActivity main = syncedMain();
        // The user is logged in before the form opens because the form fills name and e-mail from
        // User, which the asserts below check.
        User.setUser(DataSynchronizer.getInstance(app).getUserDetails(USER, "secret1"));
        User.setUserLoggedIn(app, true);
        clickFooter(main, R.id.feedbackLink);
        assertEquals("Feedback", text(main, R.id.feedback_title));
        assertEquals("Sam Field", text(main, R.id.full_name));
        assertEquals(USER, text(main, R.id.email));

        ((TextView) main.findViewById(R.id.message)).setText("The water tool helps.");
        main.findViewById(R.id.send_button).performClick();
        // Sending is asynchronous, so the test waits until the server holds exactly one feedback
        // before reading fullName, emailFrom and message from it.
        waitFor(() -> server.store().feedback().size() == 1);
        JsonObject sent = server.store().feedback().get(0).getAsJsonObject();
        assertEquals("Sam Field", sent.get("fullName").getAsString());
        assertEquals(USER, sent.get("emailFrom").getAsString());
        assertEquals("The water tool helps.", sent.get("message").getAsString());
    }

    @Test
    public void feedbackWithAMissingOrInvalidFieldShowsItsErrorAndSendsNothing() {
        MainActivity main = syncedMain();
        main.onFeedbackSelected();
        main.getSupportFragmentManager().executePendingTransactions();
        // Each row is name, e-mail, message and the expected error, with exactly one field wrong
        // per row; the third e-mail has no @, so it is rejected as invalid rather than missing.
        String[][] cases = {
                {"", "ann@example.org", "Hello", "Please enter a name"},
                {"Ann", "", "Hello", "Please enter your e-mail address"},
                {"Ann", "ann.example.org", "Hello", "Please enter a valid e-mail address"},
                {"Ann", "ann@example.org", "", "Please enter a message"}};
        // Each row sets all three fields, so nothing carries over between rows; after every
        // rejected send both the error and the send button stay visible so the user can correct
        // and retry.
        for (String[] c : cases) {
            ((TextView) main.findViewById(R.id.full_name)).setText(c[0]);
            ((TextView) main.findViewById(R.id.email)).setText(c[1]);
            ((TextView) main.findViewById(R.id.message)).setText(c[2]);
            main.findViewById(R.id.send_button).performClick();
            assertEquals(c[3], text(main, R.id.feedback_error));
            assertEquals(View.VISIBLE, main.findViewById(R.id.feedback_error).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.send_button_container).getVisibility());
        }
        // a valid send, queued behind any that the errors let through
        ((TextView) main.findViewById(R.id.message)).setText("Last");
        main.findViewById(R.id.send_button).performClick();
        waitFor(() -> server.store().feedback().toString().contains("\"Last\""));
        // Exactly one feedback POST shows that none of the four rejected rows reached the server.
        assertEquals(1, server.store().requests().stream().filter(r -> r.startsWith("POST /REST-portlet/feedback")).count());
    }

    @Test
    public void languageOfflineErrorThenArabicShownRightToLeftAfterRestartAndSync() {
        MainActivity main = syncedMain();
        // SyncService's own restart of MainActivity at the end of the first sync
        waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
        NetworkInfo network = main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With the active network marked disconnected, the language screen shows the connection
        // error instead of a list.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        clickFooter(main, R.id.languageLink);
        assertEquals("Could not connect to the server.", text(main, R.id.language_error));

        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        clickFooter(main, R.id.languageLink);
        // Opening the screen and leaving it at once means a list answer can arrive after its
        // fragment is gone, before the third visit below.
        main.getSupportFragmentManager().popBackStackImmediate(); // Back before the list arrives
        clickFooter(main, R.id.languageLink);
        assertEquals("Languages", text(main, R.id.language_title));
        ListView list = main.findViewById(R.id.available_languages);
        // The adapter fills asynchronously with two languages; populateItems then lays out the
        // rows so getChildAt returns them.
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        // The row order is not assumed: arabic is the index of the row labelled in Arabic and 1 -
        // arabic is the English row; with Arabic first, arabic is 0 and English is row 1.
        int arabic = text(list.getChildAt(0)).equals("العربية") ? 0 : 1;
        assertEquals("English", text(list.getChildAt(1 - arabic)));
        // The English row, being the current language, has the app's blue background.
        assertEquals(main.getColor(R.color.telmerel_blue), ((ColorDrawable) list.getChildAt(1 - arabic).getBackground()).getColor());

        shadowOf(list).performItemClick(arabic);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The content will now be synchronised in العربية. Continue?", shadowOf(ask).getMessage().toString());
        // the stand-in refuses the translations, then the last page; each time Try again is
        // offered (Retrofit answers off the main thread here, where the dialog gets no window)
        server.store().refuse("/REST-portlet/language/");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message and the positive button are checked together, so tryAgain below already has
        // a button to click.
        waitFor(() -> String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).endsWith("Try again?")
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null);
        AlertDialog tryAgain = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refused translation step leaves the stored translations as they were, so LANGUAGES
        // still reads English.
        assertEquals("Languages", DatabaseHelper.getHelper(app).getTranslationDao().getTranslation("LANGUAGES"));
        server.store().refuse("/REST-portlet/staticPage/4");
        // Translations now load but static page 4 is refused; the same dialog object is shown
        // again, so its count among shown dialogs reaching 2 marks this second failure.
        tryAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Collections.frequency(ShadowDialog.getShownDialogs(), tryAgain) == 2);
        // Passing null lifts every refusal, so the third try completes, the activity starts
        // MainActivity with action sync, and it finishes itself.
        server.store().refuse(null);
        tryAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals("sync", restart.getStringExtra("action"));
        assertTrue(main.isFinishing());
        // Static page 1 now has its Arabic name, so the pages were fetched again in the new
        // language.
        assertEquals("حول", DatabaseHelper.getHelper(app).getStaticPageDao().getStaticPage(1).getName());

        // Building an activity from the restart intent plays the restart; its check reports three
        // entries, written in Arabic-Indic digits.
        MainActivity arabicMain = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitFor(() -> arabicMain.findViewById(R.id.button_synchronise).getVisibility() == View.VISIBLE);
        assertEquals("٣ مداخل للتحديث", text(arabicMain, R.id.updates_found));
        assertEquals("مزامنة", text(arabicMain, R.id.button_synchronise));
        arabicMain.findViewById(R.id.button_synchronise).performClick();
        runStartedSyncService(shadowOf(arabicMain).getNextStartedService());
        // Consuming this restart now leaves only the language switch's restart for the peek
        // further down.
        shadowOf(arabicMain).getNextStartedActivity(); // SyncService's restart
        assertEquals("الصحة", DatabaseHelper.getMainMenu(app).get(1).getName());
        assertEquals("اللغات", text(arabicMain, R.id.languageLink));
        assertTrue(LanguageUtil.isRTL(arabicMain));
        // Entry 1001 has no Arabic version, so the entry screen warns that it falls back to
        // English.
        arabicMain.onEntrySelected(1001);
        arabicMain.getSupportFragmentManager().executePendingTransactions();
        assertEquals("لقد طلبت مدخل في العربية, لكنه غير موجود بهذه اللغة. يتم عرض مدخل في English اللغة.", text(arabicMain, R.id.entry_language_warning_text));

        clickFooter(arabicMain, R.id.languageLink);
        ListView languages = arabicMain.findViewById(R.id.available_languages);
        waitFor(() -> languages.getAdapter().getCount() == 2);
        shadowOf(languages).populateItems();
        // Index 1 - arabic picks English again; confirming restarts once more, and the new
        // activity has English labels and locale en_US.
        shadowOf(languages).performItemClick(1 - arabic);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(arabicMain).peekNextStartedActivity() != null);
        MainActivity englishMain = Robolectric.buildActivity(MainActivity.class, shadowOf(arabicMain).getNextStartedActivity()).setup().get();
        assertEquals("Languages", text(englishMain, R.id.languageLink));
        assertEquals("Feedback", text(englishMain, R.id.feedbackLink));
        assertEquals(java.util.Locale.US, englishMain.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void version20DatabaseKeepsEntriesAndGainsStructureWhileOlderIsRebuilt() {
        // Each pass builds the same old file: the helper's schema, with entry recreated without a
        // structure column and holding entries 1001 and 1003. Version 20 is upgraded in place,
        // keeping entries with a null structure, and 1003's tool field still makes it a tools
        // entry. Version 19 is rebuilt, so 1001 is gone.
        for (int version : new int[] {20, 19}) {
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("emergencyHandbook"), null);
            DatabaseHelper.getHelper(app).onCreate(old);
            old.execSQL("DROP TABLE entry");
            old.execSQL("CREATE TABLE entry(id LONG PRIMARY KEY,title TEXT, version TEXT, overview TEXT, language TEXT, protected BOOLEAN)");
            old.execSQL("INSERT INTO entry(id, title, version, language, protected) VALUES (1001, 'Kept', '1', 'en_US', 0)");
            old.execSQL("INSERT INTO entry(id, title, version, language, protected) VALUES (1003, 'Tool', '1', 'en_US', 0)");
            old.execSQL("INSERT INTO field(entry_id, type) VALUES (1001, 'text'), (1003, 'tool')");
            old.setVersion(version);
            old.close();

            // Starting the activity opens the helper on the old file, which upgrades it from the
            // version stored there.
            Robolectric.buildActivity(MainActivity.class).setup();
            DatabaseHelper db = DatabaseHelper.getHelper(app);
            if (version == 20) {
                assertEquals("Kept", db.getEntryDao().getEntry(1001).getTitle());
                assertNull(db.getEntryDao().getEntry(1001).getStructure());
                assertTrue(db.getEntryDao().getEntry(1003).isToolsEntry());
            } else {
                assertNull(db.getEntryDao().getEntry(1001));
            }
            // The UPDATE succeeds in both branches only because the structure column now exists;
            // the version is then 21.
            db.getWritableDatabase().execSQL("UPDATE entry SET structure = 'Tools'");
            assertEquals(21, db.getReadableDatabase().getVersion());
            db.close();
            // Closing and deleting the file lets the next pass create its old database from
            // scratch.
            app.deleteDatabase("emergencyHandbook");
        }
    }

    /**
     * Opens the drawer without animation, idles the main looper, clicks the link and runs the
     * fragment transaction it queued, so the new screen's views can be found at once.
     */
    private static void clickFooter(MainActivity main, int link) {
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(link).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Throws NullPointerException if id is not in the current layout.
     */
    private static String text(MainActivity main, int id) {
        return text(main.findViewById(id));
    }

    private static String text(View view) {
        // Any view that is not a TextView fails with ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
