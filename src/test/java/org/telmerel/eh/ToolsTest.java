package org.telmerel.eh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.BackpackEntryData;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;

/** Tools entries: save a named calculation, reopen it from the backpack, share it. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends AppTestSupport {
    private static final String USER = "user@example.org";

    @Test
    public void namedCalculationIsSavedToBackpackAndServer() {
        MainActivity main = syncedMain();
        User user = DataSynchronizer.getInstance(app).getUserDetails(USER, "secret1");
        User.setUser(user);
        User.setUserLoggedIn(app, true);
        WebView page = openEntry(main, 1003);

        main.findViewById(R.id.entry_backpack).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Add to backpack", text(dialog.findViewById(R.id.addToBackpackHeaderText)));
        dialog.findViewById(R.id.addToBackpackButton).performClick();
        EditText name = dialog.findViewById(R.id.addToBackpackCalculationName);
        assertEquals("Please enter a name", String.valueOf(name.getError()));
        ShadowWebView shadowPage = shadowOf(page);
        assertNull(shadowPage.getLastEvaluatedJavascript());

        name.setText("Trip");
        dialog.findViewById(R.id.addToBackpackButton).performClick();
        assertTrue(shadowPage.getLastEvaluatedJavascript().contains("toolsWidget.getConfUrl()"));
        // the host's part: the value the page's script returns, JSON-quoted as WebView gives it
        shadowPage.getLastEvaluatedJavascriptCallback().onReceiveValue("\"weight=80&days=3\"");
        assertFalse(dialog.isShowing());

        Entry saved = DatabaseHelper.getHelper(app).getBackpackEntryDao().getBackpackEntry(1003, "Trip");
        assertEquals("weight=80&days=3", saved.getExtraBackpackEntryData().getDataBase64());
        waitFor(() -> server.store().user(USER).getAsJsonArray("backpack").size() == 2);
        JsonObject onServer = server.store().user(USER).getAsJsonArray("backpack").get(1).getAsJsonObject();
        assertEquals(1003, onServer.get("entryId").getAsInt());
        assertEquals("Trip", onServer.get("name").getAsString());
        assertEquals("weight=80&days=3", onServer.get("data").getAsString());
    }

    @Test
    public void savedCalculationReopensWithItsData() {
        syncedMain();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        DatabaseHelper.getHelper(app).getBackpackEntryDao()
                .createBackpackEntry(1003, new BackpackEntryData("Trip", "weight=80&days=3"));
        main.onBackpackSelected();
        main.getSupportFragmentManager().executePendingTransactions();
        ListView list = main.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        assertEquals("Trip", text(list.getChildAt(1).findViewById(R.id.node_name)));

        shadowOf(list).performItemClick(1);
        main.getSupportFragmentManager().executePendingTransactions();
        String html = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("$scope.toolsDataQueryString = 'weight=80&days=3';"));
        // the screen turns: the calculation stays
        main = screen.recreate().get();
        main.getSupportFragmentManager().executePendingTransactions();
        html = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("$scope.toolsDataQueryString = 'weight=80&days=3';"));

        // with the copy that a list's add to backpack saves, without a name, the icon still offers
        // adding: a tap asks for the name of another calculation and keeps both
        DatabaseHelper.getHelper(app).getBackpackEntryDao().createBackpackEntry(1003);
        main.findViewById(R.id.entry_backpack).performClick();
        assertEquals("Add to backpack", text(ShadowDialog.getLatestDialog().findViewById(R.id.addToBackpackHeaderText)));
        assertEquals(2, DatabaseHelper.getHelper(app).getBackpackEntryDao().getBackpack().getEntries().size());

        DatabaseHelper.getHelper(app).getBackpackEntryDao().createBackpackEntry(999, new BackpackEntryData("Old", "days=1"));
        main.onEntryInBackpackSelected(999, "Old");
        main.getSupportFragmentManager().executePendingTransactions();
        html = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>Entry not found</h2>"));
    }

    @Test
    public void sharedToolsEntryLinksToServersShare() {
        MainActivity main = syncedMain();
        // SyncService's own restart of MainActivity at the end of the first sync
        waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
        WebView page = openEntry(main, 1003);

        main.findViewById(R.id.entry_share).performClick();
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"weight=60&days=2\"");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shareId = server.store().toolShares().get(0).getAsJsonObject().get("toolShareId").getAsString();
        assertEquals(main.getString(R.string.tool_entry_share_link) + shareId + "\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("weight=60&days=2", server.store().toolShares().get(0).getAsJsonObject().get("data").getAsString());
    }

    private static WebView openEntry(MainActivity main, long id) {
        main.onEntrySelected(id);
        main.getSupportFragmentManager().executePendingTransactions();
        return main.findViewById(R.id.webView);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
