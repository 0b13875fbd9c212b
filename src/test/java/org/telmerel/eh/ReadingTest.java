/*
 * Walks a reader through synced content: topic lists from the menu and drawer, entries rendered as
 * HTML in a WebView, links inside entries, search, tag filters, multi-selection actions, the
 * backpack, sharing, printing, export, deep links and static pages. Each test starts from
 * synced(), which runs the first sync through AppTestSupport and builds the MainActivity that the
 * sync service starts at its end. The helpers below the divider idle the main looper and run
 * pending fragment transactions before reading the fragment container, so each check sees the
 * screen after all queued work. Two Robolectric shadows let the tests read back the HTML a WebView
 * was given and the print job the app requested.
 */
package org.telmerel.eh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.BackpackEntryData;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.FilterObject;
import org.telmerel.eh.ui.fragment.MenuFragment;
import org.telmerel.eh.ui.fragment.MyAccountFragment;
import org.telmerel.eh.ui.fragment.NodeFragment;
import org.telmerel.eh.util.LanguageUtil;
import org.xmlpull.v1.XmlPullParser;

/**
 * The two shadows apply to every test here, so each WebView and PrintManager the app touches
 * records what it was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReadingTest.LoadingWebView.class, ReadingTest.PrintService.class})
public class ReadingTest extends AppTestSupport {
    // One list row in the "name|overview" form that rows() builds; several tests locate the water
    // entry by this text.
    private static final String WATER = "Drinking water|Drink only boiled, filtered or bottled water.";

    /** Each test has new external storage, which FileProvider's cached roots would miss. */
    @Before
    public void resetHost() throws Exception {
        // Both fields are static and would otherwise carry one test's print job and page into the
        // next.
        PrintService.job = null;
        PrintService.page = null;
        // Clearing the provider's static cache makes it build its roots again against this test's
        // storage the next time a URI is resolved.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void browseTopicFromMenuAndDrawer() {
        // Synced with no extra options, so the menu fragment is at the top of the container.
        MainActivity main = synced();
        MenuFragment menu = (MenuFragment) top(main);
        assertEquals("Getting Ready", text(menu.getListAdapter().getView(0, null, null), R.id.topic_name));
        tap(menu, 0);
        assertEquals("Getting Ready", header(main));
        // Each row's overview shows its contents: a count of entries for a topic holding entries,
        // a count of topics for one holding subtopics.
        assertEquals(Arrays.asList("Before You Go|2 entries", "Staying Safe|2 topics"), rows(main));

        ExpandableListView drawer = drawer(main).findViewById(R.id.fragment_drawer);
        drawer.expandGroup(0);
        assertEquals("Paperwork", text(drawer.getExpandableListAdapter().getChildView(0, 1, false, null, drawer), R.id.childTitle));
        // getPackedPositionForChild(0, 1) packs the second child of the first group;
        // getFlatListPosition turns that into the list view position, which counts the expanded
        // group's header row above it.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        assertEquals("Paperwork", header(main));
        assertEquals(Arrays.asList("Travel documents|Carry your passport, visa and a printed copy of each."), rows(main));
    }

    @Test
    public void openEntryWithLanguageWarningAndProtectedIcon() throws Exception {
        MainActivity main = synced();
        main.onTopicSelected(11);
        // List view positions count the header row first, so position 3 is the third entry row,
        // index 2 in rows().
        tap((ListFragment) top(main), 3);
        String html = html(main);
        for (String part : new String[] {"<h2>Travel documents</h2>", "<strong>printed</strong>", "<li>Passport</li>",
                "telmerel_eh/images/2001.png", ">Documents</a>", "Document checklist", ">Before You Go</a>",
                "href=\"https://localhost:18443/documents/document-checklist.pdf\""}) {
            assertTrue(part, html.contains(part));
        }
        assertEquals(View.GONE, top(main).getView().findViewById(R.id.entry_language_warning_layout).getVisibility());
        // The copy of entry 1001 gets an id above the int maximum of 2147483647, so opening it
        // checks that entry ids travel as longs end to end.
        Entry far = DatabaseHelper.getHelper(app).getEntryDao().getEntry(1001);
        far.setId(3000000000L);
        DatabaseHelper.getHelper(app).getEntryDao().createEntry(far);
        main.onEntrySelected(3000000000L);
        assertTrue(html(main).contains("<strong>printed</strong>"));
        // Emptying every top-tips field checks that the section still renders, with a heading and
        // an empty body.
        DatabaseHelper.getHelper(app).getWritableDatabase().execSQL("UPDATE field SET value = '' WHERE type = 'top-tips'");
        main.onEntrySelected(1001); // an empty top tip shows an empty text
        assertTrue(html(main).contains("<h3>Top tips</h3></div>"));

        main.onEntrySelected(1003); // the assets that the tools page names, entry.css among them, resolve
        // Captures relative src and href values only: the first character cannot be a quote, colon
        // or slash, and no colon may follow, so absolute URLs and schemes are skipped; each
        // captured path must open from the assets.
        Matcher asset = Pattern.compile("(?:src|href)=\"([^\":/][^\":]*)\"").matcher(html(main));
        int n = 0;
        for (; asset.find(); n++) {
            app.getAssets().open(asset.group(1)).close();
        }
        // Requiring more than ten matches makes sure the pattern really found the page's assets
        // rather than passing on zero.
        assertTrue(n > 10);

        // With an app language that the entry has no version in, the English entry shows with a
        // visible warning naming the requested language; the language is set back afterwards so
        // later steps render in English.
        LanguageUtil.setApplicationLanguage(app, "ar_SA");
        main.onEntrySelected(1001);
        assertEquals(View.VISIBLE, top(main).getView().findViewById(R.id.entry_language_warning_layout).getVisibility());
        assertEquals("You requested entry in العربية, but it does not exist in that language. Displaying entry in English language.",
                text(top(main).getView(), R.id.entry_language_warning_text));
        LanguageUtil.setApplicationLanguage(app, "en_US");

        // After logging in and syncing again, topic 3 lists an entry whose row shows the protected
        // icon.
        main = logInAndSync(main);
        main.onTopicSelected(3);
        assertEquals(Arrays.asList("Incident reporting|Report every incident to your security focal point within 24 hours."), rows(main));
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.protected_icon).getVisibility());
        // the list reuses that row for a topic
        View reused = row(main, 0);
        main.onTopicSelected(1);
        ListFragment topics = (ListFragment) top(main);
        View topic = topics.getListAdapter().getView(0, reused, topics.getListView());
        assertEquals(View.GONE, topic.findViewById(R.id.protected_icon).getVisibility());
    }

    @Test
    public void linksInsideAnEntry() {
        // Attachment syncing is on, so the entry can link the file downloaded during the sync.
        MainActivity main = synced(R.string.sync_attachments_key);
        main.onEntrySelected(1001);
        String html = html(main);
        WebView web = top(main).getView().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // In-page links use this prefix; shouldOverrideUrlLoading returning true means the app
        // handles them itself instead of letting the WebView navigate.
        String link = "file:///android_assets/";
        for (String to : new String[] {"entry/1002", "topic/11", "tag/3", "mail/help@example.org"}) {
            // Either quote style is accepted around the href value.
            assertTrue(to, html.contains("href='" + link + to) || html.contains("href=\"" + link + to));
        }
        assertTrue(client.shouldOverrideUrlLoading(web, link + "entry/1002"));
        assertTrue(html(main).contains("<h2>Drinking water</h2>"));
        client.shouldOverrideUrlLoading(web, link + "topic/11");
        assertEquals("Before You Go", header(main));
        client.shouldOverrideUrlLoading(web, link + "tag/3");
        assertEquals("Planning", header(main));
        client.shouldOverrideUrlLoading(web, link + "mail/help@example.org");
        // A mail link opens a mailto intent carrying the address as its to parameter.
        assertEquals("mailto:?to=help@example.org", shadowOf(main).getNextStartedActivity().getDataString());

        // the page links the downloaded file by its path, which the WebView hands over as a file: URL
        Matcher file = Pattern.compile("href=\"(/[^\"]+/Visa form.txt)\"").matcher(html);
        assertTrue(file.find());
        // The file: URL has to come back as a content URI of the app's FileProvider, with read
        // permission granted to the app that opens it.
        client.shouldOverrideUrlLoading(web, Uri.fromFile(new File(file.group(1))).toString());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Visa form.txt", providedFile(open.getData()));
    }

    @Test
    public void searchFromToolbarAndIntent() throws Exception {
        MainActivity main = synced();
        // Robolectric's SearchManager has no searchable info, so the view gets the one parsed from
        // the manifest; submitting the query then starts a search intent from the application
        // context.
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu()
                .findItem(R.id.action_main_search).getActionView();
        search.setSearchableInfo(searchableInfo());
        search.setQuery("water", true);
        // The search intent is read from the application's shadow, because the SearchView starts
        // it from there, and a new MainActivity renders the results.
        MainActivity results = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Your search for", text(top(results).getView(), R.id.node_header_search));
        assertEquals("water", header(results));
        assertEquals(Arrays.asList(WATER, "Water needs calculator|Work out how much water to carry.",
                "Travel documents|Carry your passport, visa and a printed copy of each."), rows(results));
        // Row icons follow the entry's kind: a plain entry and a calculator get different
        // drawables.
        assertEquals(R.drawable.entry_icon, icon(row(results, 0)));
        assertEquals(R.drawable.calculations_icon, icon(row(results, 1)));

        // A search with no matches still shows the query as the header, with an empty list.
        MainActivity none = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz")).setup().get();
        assertEquals("zzz", header(none));
        assertEquals(0, rows(none).size());
    }

    @Test
    public void tagEntriesAndFilters() {
        MainActivity main = synced();
        // Tag 2 opens a node list whose filter panel node_start_filtering toggles open and closed.
        main.onTagSelected(2);
        View view = top(main).getView();
        assertEquals("Water", text(view, R.id.node_header));
        assertEquals(2, rows(main).size());

        click(view, R.id.node_start_filtering);
        // Choosing a tag applies the filter at once and closes the panel.
        select(view.findViewById(R.id.spinner_tag), "Planning");
        assertEquals(View.GONE, view.findViewById(R.id.search_filter).getVisibility());
        assertEquals(Arrays.asList("Water needs calculator|Work out how much water to carry."), rows(main));
        assertEquals(R.drawable.calculations_icon, icon(row(main, 0)));
        click(view, R.id.node_start_filtering);
        select(view.findViewById(R.id.spinner_tag), "All tags");
        assertEquals(2, rows(main).size());
        // Picking a topic resets the tag to All tags; the topic spinner holding 2 items pins the
        // topic choices offered for this tag.
        click(view, R.id.node_start_filtering);
        select(view.findViewById(R.id.spinner_topic), "Tools");
        click(view, R.id.node_start_filtering);
        assertEquals("Tools|All tags|2", selected(view, R.id.spinner_topic) + "|" + selected(view, R.id.spinner_tag)
                + "|" + ((Spinner) view.findViewById(R.id.spinner_topic)).getCount());
        select(view.findViewById(R.id.spinner_tag), "Planning");
        click(view, R.id.node_start_filtering);
        assertEquals("Tools|Planning", selected(view, R.id.spinner_topic) + "|" + selected(view, R.id.spinner_tag));
        assertEquals(1, rows(main).size());

        // With the panel open, back closes it and keeps the node list on screen instead of leaving
        // it.
        click(view, R.id.node_start_filtering);
        main.onBackPressed();
        assertEquals(View.GONE, view.findViewById(R.id.search_filter).getVisibility());
        assertTrue(top(main) instanceof NodeFragment);
    }

    @Test
    public void selectionActions() {
        MainActivity main = synced();
        main.onTopicSelected(11);
        View view = top(main).getView();
        // Selection mode adds checkboxes; select all checks every row, and a second click clears
        // them all.
        click(view, R.id.node_start_selection);
        click(view, R.id.node_select_all);
        assertEquals(3, checked(main));
        click(view, R.id.node_select_all);
        assertEquals(0, checked(main));
        // Position 0 is the header row, so the water entry sits one past its index in rows().
        tap((ListFragment) top(main), 1 + rows(main).indexOf(WATER));
        assertEquals(1, checked(main));
        click(view, R.id.node_backpack);
        assertEquals("Added to your backpack", ShadowToast.getTextOfLatestToast());
        click(view, R.id.node_share);
        // The shared text is the selected entry's app link followed by a newline.
        assertEquals("telmerel-eh://entry/1002\n", sharedText(main));
        click(view, R.id.node_print);
        // The print shadow records the name of the job the app requested.
        assertEquals("Emergency Handbook Document", PrintService.job);
        click(view, R.id.node_download);
        click(view, R.id.download_epub);
        // The EPUB download opens a server address naming the selected entry and the app language.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("epub?id=1002&lang=en_US"));

        // Two saved copies of entry 1003, each with its own query data, join the backpack beside
        // the water entry, giving three rows.
        for (String name : new String[] {"Trip", "Camp"}) {
            DatabaseHelper.getHelper(app).getBackpackEntryDao().createBackpackEntry(1003, new BackpackEntryData(name, name + "=1"));
        }
        main.onBackpackSelected();
        assertTrue(rows(main).contains(WATER) && rows(main).size() == 3);
        view = top(main).getView();
        click(view, R.id.node_start_selection);
        click(view, R.id.node_select_all);
        click(view, R.id.node_print);
        // Printing several entries completes through delayed main-looper work; idling ten seconds
        // ahead runs it, after which the captured page holds each entry and each saved query
        // string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (String part : new String[] {"Drink only boiled", "toolsDataQueryString = 'Trip=1'", "toolsDataQueryString = 'Camp=1'"}) {
            assertTrue(part, PrintService.page.contains(part));
        }
        // With all rows selected, the backpack button removes them, emptying both the list and the
        // stored backpack.
        click(view, R.id.node_backpack);
        assertEquals(0, rows(main).size());
        assertEquals(0, backpackSize());
        // Filtering the empty backpack by a topic still gives no rows; the following back closes
        // the panel.
        click(view, R.id.node_start_filtering);
        select(view.findViewById(R.id.spinner_topic), "Health");
        assertEquals(0, rows(main).size());
        main.onBackPressed();

        // The second back returns to the topic list, where the water entry still opens.
        main.onBackPressed();
        tap((ListFragment) top(main), 1 + rows(main).indexOf(WATER));
        assertTrue(html(main).contains("<h2>Drinking water</h2>"));
    }

    @Test
    public void backpackFromDrawerHeaderAndEntryScreen() {
        MainActivity main = synced();
        main.onEntrySelected(1002);
        // The entry's backpack button toggles membership and swaps its icon to the remove
        // drawable.
        click(top(main).getView(), R.id.entry_backpack);
        assertEquals(R.drawable.icon_removefrom_backpack, icon(top(main).getView().findViewById(R.id.entry_backpack)));

        // The drawer header reflects the entry just added.
        assertEquals("My backpack (1/1)", text(drawer(main), R.id.txtMyBackpack));
        click(drawer(main), R.id.myBackpackLayout);
        assertEquals("My backpack", header(main));
        assertEquals(Arrays.asList(WATER), rows(main));

        // Position 1 is the first entry below the header; removing it from its entry screen leaves
        // the stored backpack empty.
        tap((ListFragment) top(main), 1);
        click(top(main).getView(), R.id.entry_backpack);
        assertEquals(R.drawable.icon_addto_backpack, icon(top(main).getView().findViewById(R.id.entry_backpack)));
        assertEquals(0, backpackSize());
    }

    @Test
    public void shareEntryAsLink() {
        MainActivity main = synced();
        main.onEntrySelected(1001);
        click(top(main).getView(), R.id.entry_share);
        // The entry is shared through a chooser as its app link.
        assertEquals("telmerel-eh://entry/1001\n", sharedText(main));
    }

    @Test
    public void printEntry() {
        MainActivity main = synced();
        main.onEntrySelected(1002);
        click(top(main).getView(), R.id.entry_print);
        assertEquals("Emergency Handbook Document", PrintService.job);
    }

    @Test
    public void exportOpensFromStorageOrBrowser() {
        // PDF syncing is on, so the PDF export can be served from local storage.
        MainActivity main = synced(R.string.sync_pdf_key);
        main.onEntrySelected(1001);
        View view = top(main).getView();
        click(view, R.id.entry_download);
        assertEquals(View.VISIBLE, view.findViewById(R.id.toolbar_download).getVisibility());
        // The PDF opens from the stored file through the FileProvider, while EPUB opens the
        // server's download address.
        click(view, R.id.download_pdf);
        assertEquals("1001.pdf", providedFile(shadowOf(main).getNextStartedActivity().getData()));
        click(view, R.id.download_epub);
        assertEquals("https://localhost:18443/REST-portlet/downloadEntries/format/epub?id=1001&lang=en_US",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void deepLinkOpensEntry() {
        syncedMain();
        // The link's data parameter reaches the tool page as its query string.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel-eh://entry/1003?data=w70d7"))).setup().get();
        assertTrue(html(main).contains("<h2>Water needs calculator</h2>"));
        assertTrue(html(main).contains("toolsDataQueryString = 'w70d7'"));

        // A non-numeric entry id leaves the app on the main menu.
        MainActivity bad = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel-eh://entry/abc"))).setup().get();
        assertTrue(top(bad) instanceof MenuFragment);
    }

    @Test
    public void staticPagesFromDrawerFooter() {
        MainActivity main = synced();
        List<String> names = new ArrayList<>();
        // Each footer link opens a static page whose header and first heading carry the link's
        // text, styled by static.css.
        for (int id : new int[] {R.id.aboutLink, R.id.privacyLink, R.id.copyrightLink, R.id.contactLink}) {
            String name = text(drawer(main), id);
            click(drawer(main), id);
            assertEquals(name, text(top(main).getView(), R.id.entry_header));
            assertTrue(html(main).contains("static.css\"") && html(main).contains("<h1>" + name + "</h1>"));
            names.add(name);
        }
        // The names are collected in click order, one per link id above.
        assertEquals(Arrays.asList("About", "Contact us", "Copyright and terms of use", "Privacy policy"), names);
    }

    // ---- the user's steps, Android's part, and what the screens show

    /** The first sync with these options on; at its end SyncService starts MainActivity anew. */
    private MainActivity synced(int... options) {
        // Each option is a boolean preference keyed by the string resource's text; apply updates
        // the in-memory preferences at once, which is what the same process reads.
        for (int option : options) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(option), true).apply();
        }
        // The first sync ends with the service starting MainActivity from the application context,
        // so that intent is taken from the app's shadow.
        syncedMain();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private MainActivity logInAndSync(MainActivity main) {
        // The login runs in the background, so the test waits for the account screen to replace
        // the form; the sync screen's button likewise appears only after its own check.
        main.onUserSelected();
        View login = top(main).getView();
        ((TextView) login.findViewById(R.id.login_username)).setText("user@example.org");
        ((TextView) login.findViewById(R.id.login_password)).setText("secret1");
        click(login, R.id.login_button);
        waitFor(() -> top(main) instanceof MyAccountFragment);
        main.onSync();
        View sync = top(main).getView();
        waitFor(() -> sync.findViewById(R.id.button_synchronise).getVisibility() == View.VISIBLE);
        click(sync, R.id.button_synchronise);
        // The sync service restarts MainActivity when it stops, and the returned activity is built
        // from that intent.
        runStartedSyncService(shadowOf(main).getNextStartedService());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    // Opens the drawer at once, without animation, so its views can be read and clicked right
    // away; the whole DrawerLayout is returned as the root for lookups.
    private static View drawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START, false);
        return drawer;
    }

    // Idling first runs posted work, and executing pending transactions applies queued fragment
    // changes, so the fragment returned is the one now shown.
    private static Fragment top(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // Idles after the click so handlers that post work have finished before the caller reads the
    // screen.
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ListFragment list, int position) {
        // Positions are list view positions, which count any header row, unlike adapter indexes.
        list.getListView().performItemClick(null, position, 0);
    }

    private static String header(MainActivity main) {
        return text(top(main).getView(), R.id.node_header);
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The list's rows below its header, as "name|overview". */
    private static List<String> rows(MainActivity main) {
        // Rows come from the adapter, which holds no header, so index 0 is the first real row.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListFragment) top(main)).getListAdapter().getCount(); i++) {
            rows.add(text(row(main, i), R.id.node_name) + "|" + text(row(main, i), R.id.node_overview));
        }
        return rows;
    }

    private static View row(MainActivity main, int i) {
        ListFragment list = (ListFragment) top(main);
        // No convertView is passed, so each call inflates a fresh row view.
        return list.getListAdapter().getView(i, null, list.getListView());
    }

    private static int checked(MainActivity main) {
        int n = 0;
        for (int i = 0; i < ((ListFragment) top(main)).getListAdapter().getCount(); i++) {
            // Each row is inflated anew from the adapter, so the count reflects the adapter's
            // selection state, not recycled views.
            n += ((CheckBox) row(main, i).findViewById(R.id.node_checkbox)).isChecked() ? 1 : 0;
        }
        return n;
    }

    /** The drawable resource of an image button, or of a row's node icon. */
    private static int icon(View view) {
        // An ImageView passed in is read itself; any other view is taken as a row holding its icon
        // under node_icon.
        ImageView image = view instanceof ImageView ? (ImageView) view : view.findViewById(R.id.node_icon);
        // getCreatedFromResId returns the resource id the drawable was loaded from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Picks an item as the dropdown does (Robolectric's setSelection(int) reports it twice). */
    private static void select(Spinner spinner, String name) {
        // Setting without animation and idling afterwards lets the selection listener run once; a
        // name that matches no item leaves the spinner as it was.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((FilterObject) spinner.getAdapter().getItem(i)).getName().equals(name)) {
                spinner.setSelection(i, false);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String selected(View root, int id) {
        return ((FilterObject) ((Spinner) root.findViewById(id)).getSelectedItem()).getName();
    }

    private static String html(MainActivity main) {
        // The page is the data last handed to loadDataWithBaseURL, not anything fetched by URL.
        return shadowOf((WebView) top(main).getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private int backpackSize() {
        // Counts the stored backpack in the database, independent of what any screen shows.
        return DatabaseHelper.getHelper(app).getBackpackEntryDao().getBackpack().getEntries().size();
    }

    /** The name of the non-empty file that the app's FileProvider serves under the URI. */
    private String providedFile(Uri uri) {
        // The URI must belong to the app's own FileProvider authority.
        assertEquals("org.telmerel.emergency.provider", uri.getAuthority());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // For a null projection FileProvider answers with the display name in column 0 and the
            // size in column 1; the size must be above zero.
            assertTrue(c.moveToFirst() && c.getLong(1) > 0);
            return c.getString(0);
        }
    }

    private static String sharedText(MainActivity main) {
        // The chooser starts after background work, so its intent is awaited before it is taken.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Share entry", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the send intent, whose text extra is what was shared.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** What Android's SearchManager reads from the manifest; Robolectric's gives null. */
    private SearchableInfo searchableInfo() throws Exception {
        // Reads the searchable XML from the activity's meta-data and passes it through reflection
        // to SearchableInfo's static parser, as the framework would.
        ComponentName name = new ComponentName(app, MainActivity.class);
        XmlPullParser xml = app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
        Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
        read.setAccessible(true);
        return (SearchableInfo) read.invoke(null, app, xml, name);
    }

    /**
     * Android's WebView finishes loading each page it is given, after the call, and runs a
     * javascript: URL only with JavaScript on; the app's alert of the page hands on its HTML.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The WebView this shadow serves, used to read its JavaScript setting.
         */
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Ordinary URLs load as usual; a javascript: URL runs only with JavaScript enabled and
            // only when it alerts the page's HTML, which reaches the chrome client's onJsAlert as
            // the message; any other script is ignored.
            if (!url.startsWith("javascript:")) {
                super.loadUrl(url);
            } else if (real.getSettings().getJavaScriptEnabled() && url.endsWith("alert(document.documentElement.innerHTML)")) {
                // The JsResult's callback does nothing, so confirming or cancelling the alert has
                // no further effect.
                getWebChromeClient().onJsAlert(real, url, getLastLoadDataWithBaseURL().data, new JsResult(result -> { }));
            }
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter() {
            // Captures the page being printed; returning null is enough because the print shadow
            // below never uses the adapter.
            PrintService.page = getLastLoadDataWithBaseURL().data;
            return null;
        }
    }

    /** Android's print service, reduced to the name of the last job handed to it. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * The name of the last print job requested.
         */
        static String job;
        /**
         * The HTML of the last page a print adapter was created for.
         */
        static String page;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }
}
