/*
 * Shows either an entry or a static page in a WebView, building the HTML from database records and
 * asset files, and offers a toolbar to keep the entry in the backpack, download it as PDF or EPUB,
 * share it or print it. onCreateView reads the ids from saved state or arguments, loads the
 * record, joins head, body and footer into one HTML string and wires the toolbar listeners. For
 * tools entries the calculation state lives in the page's JavaScript:
 * getBackpackDataForCalculationToolsWebView reads it back asynchronously into the shared data
 * field. Share, print and save then continue inside a Runnable once that value arrives.
 * EntryEntryWebViewClient routes tapped links to the hosting MainActivity or to outside viewers.
 */
package org.telmerel.eh.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.api.TelmerelApiAdapter;
import org.telmerel.eh.api.TelmerelApiEndpointInterface;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.BackpackEntryData;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.util.EmailValidator;
import org.telmerel.eh.util.EntryUtils;
import org.telmerel.eh.util.HtmlCreator;
import org.telmerel.eh.util.LanguageUtil;

public class EntryFragment extends Fragment {

    public static final String ARG_ENTRY_ID = "entry_id";
    public static final String ARG_BACKPACK_ENTRY_NAME = "backpack_entry_name";
    public static final String ARG_STATIC_PAGE_ID = "static_page_id";
    public static final String ARG_EXTRA_DATA = "data";
    /**
     * Both ids start at -1 and are treated as set only when above zero, so with neither set the
     * page holds just the footer.
     */
    long mStaticPageId = -1;
    long mEntryId = -1;
    /**
     * Name of a saved calculation in the backpack; null selects the entry without a saved name.
     */
    String backpackEntryName = null;
    /**
     * Starts as an empty Entry, so for a static page the listeners and the language check see a
     * non-null object; it becomes null only when a database lookup below finds nothing.
     */
    Entry mEntry = new Entry();
    Activity activity;
    StaticPage mStaticPage;
    TextView headerView;
    View mFragmentView;
    WebView browser;
    View entryToolbar;
    View addToBackpackView;
    private String name = null;
    /**
     * Base64 calculation state of a tools entry, filled from the bundle, from a stored backpack
     * copy or from the page's JavaScript, and read by the share, print and save paths.
     */
    private String data = null;
    private TelmerelApiEndpointInterface service;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create reference to service interface object
        service = new TelmerelApiAdapter(getContext()).getService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // On first creation there is no saved state, so the fragment arguments must carry the same
        // keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        // A missing long key reads as 0 and a missing string as null, and both fall through the
        // checks below as "not set".
        mEntryId = savedInstanceState.getLong(ARG_ENTRY_ID);
        backpackEntryName = savedInstanceState.getString(ARG_BACKPACK_ENTRY_NAME);
        mStaticPageId = savedInstanceState.getLong(ARG_STATIC_PAGE_ID);
        data = savedInstanceState.getString(ARG_EXTRA_DATA);

        activity = getActivity();

        // Inflate the layout for this fragment
        String fragmentHtml = "";
        mFragmentView = inflater.inflate(R.layout.fragment_entry, container, false);
        entryToolbar = mFragmentView.findViewById(R.id.entry_toolbar);
        StringBuilder htmlContent = new StringBuilder();

        // check if this is an entry or staticPage
        if (mEntryId > 0) {
            // see if this is entry is in the backpack
            if (Backpack.containsEntry(activity.getApplicationContext(), mEntryId, backpackEntryName)) {
                mEntry = DatabaseHelper.getHelper(activity.getApplicationContext()).getBackpackEntryDao().getBackpackEntry(mEntryId, backpackEntryName);
                if (mEntry != null) {
                    BackpackEntryData backpackEntryData = mEntry.getExtraBackpackEntryData();
                    if (backpackEntryData != null) {
                        data = backpackEntryData.getDataBase64();
                    }
                }
            } else {
                mEntry = DatabaseHelper.getHelper(activity.getApplicationContext()).getEntryDao().getEntry(mEntryId);
            }

            if (mEntry != null) {
                fragmentHtml = HtmlCreator.createEntrySegment(activity, mEntry, data);
                // The head goes into the builder now and the body segment is appended after the
                // branches, so the final order is always head, body, footer.
                htmlContent.append(HtmlCreator.createEntryHead(mEntry));
                updateBackpackImage();

                // Hide download menu for tools entries
                if (mEntry.isToolsEntry()) {
                    View view = entryToolbar.findViewById(R.id.entry_download);
                    view.setVisibility(View.GONE);
                }
            } else {
                // With no record there is nothing to keep, share or print, so the whole toolbar is
                // hidden.
                fragmentHtml = HtmlCreator.getStringFromAssets(activity, "entry_missing.html");

                entryToolbar.setVisibility(View.GONE);
            }
        } else if (mStaticPageId > 0) {
            mStaticPage = DatabaseHelper.getHelper(activity).getStaticPageDao().getStaticPage(mStaticPageId);
            if (mStaticPage != null) {
                fragmentHtml = mStaticPage.getHtml();
                htmlContent.append(HtmlCreator.createStaticPageHead());

                headerView = mFragmentView.findViewById(R.id.entry_header);
                headerView.setText(mStaticPage.getName());
                headerView.setVisibility(View.VISIBLE);

            } else {
                // A static page not found in the database falls back to an asset named after its
                // id, e.g. id 7 loads "7.html".
                fragmentHtml = HtmlCreator.getStringFromAssets(activity, mStaticPageId + ".html");
            }
            entryToolbar.setVisibility(View.GONE);
        }

        htmlContent.append(fragmentHtml);
        htmlContent.append(HtmlCreator.createFooter());

        // The warning is shown only when the entry's language differs from the app language; the
        // sentence is assembled from translated fragments in a fixed order, with the requested and
        // the actual language names looked up by their ids.
        if (mEntry != null && mEntry.getLanguageId() != null && !mEntry.getLanguageId().equals(LanguageUtil.getApplicationLanguage(getActivity()))) {
            ((TextView) mFragmentView.findViewById(R.id.entry_language_warning_text))
                    .setText(LanguageUtil.getText(getActivity(), "YOU_REQUESTED") + " " +
                            LanguageUtil.getText(getActivity(), "ENTRY").toLowerCase() + " " +
                            LanguageUtil.getText(getActivity(), "IN") + " " +
                            LanguageUtil.getText(getActivity(), LanguageUtil.getApplicationLanguage(getActivity())) + ", " +
                            LanguageUtil.getText(getActivity(), "BUT_IT_DOESNT_EXIST_IN_THAT_LANGUAGE") + ". " +
                            LanguageUtil.getText(getActivity(), "DISPLAYING") + " " +
                            LanguageUtil.getText(getActivity(), "ENTRY").toLowerCase() + " " +
                            LanguageUtil.getText(getActivity(), "IN") + " " +
                            LanguageUtil.getText(getActivity(), mEntry.getLanguageId()) + " " +
                            LanguageUtil.getText(getActivity(), "LANGUAGE").toLowerCase() + ".");
            mFragmentView.findViewById(R.id.entry_language_warning_layout).setVisibility(View.VISIBLE);
        }

        browser = mFragmentView.findViewById(R.id.webView);
        String html = htmlContent.toString();
        boolean bRTL = LanguageUtil.isRTL(getActivity().getApplicationContext());
        // Only the exact uppercase "<HTML>" tag is rewritten, so the direction attribute is added
        // only if the generated head uses that spelling.
        if (bRTL) {
            html = html.replace("<HTML>", "<HTML dir=\"rtl\">");
        }

        // With the asset folder as base URL, relative stylesheet, script and image paths in the
        // generated HTML resolve to bundled assets.
        browser.loadDataWithBaseURL(
                "file:///android_asset/",
                html,
                "text/html",
                "UTF-8",
                null);

        // Enable javascript only for entries, not static pages
        if (mEntryId > 0) {
            // JavaScript is needed on entry pages because tools entries keep their state in a
            // script widget that is read back later; file pages may read other file URLs but not
            // content from other origins.
            WebSettings webSettings = browser.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false); // Hide zoom buttons

            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        browser.setWebViewClient(new EntryWebViewClient());

        // Hide the print menu option before KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View menuItem = mFragmentView.findViewById(R.id.entry_print);
            menuItem.setVisibility(View.GONE);
        }

        attachMenuButtonListeners();

        setMenuButtonIconOrientation();

        return mFragmentView;
    }

    /**
     * File URIs are turned into content URIs through the FileProvider so the receiving app can
     * read them with the granted read permission; content and other URIs are passed through
     * unchanged.
     */
    private void openAttachment(String url) {

        Uri uri = Uri.parse(url);
        // Expose file URIs through the FileProvider
        Uri pdfUri = "file".equals(uri.getScheme()) ?
                FileProvider.getUriForFile(requireContext(),
                        "org.telmerel.emergency.provider",
                        new File(uri.getPath())) :
                uri;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The MIME type comes from the URL's extension, e.g. ".../guide.pdf" gives "pdf" and then
        // "application/pdf"; an unknown extension leaves the type null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setDataAndType(pdfUri, mimeType);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Tools entries always show the add icon, because each save of a tools entry makes a new named
     * calculation rather than toggling membership.
     */
    private void updateBackpackImage() {
        int iconId = R.drawable.icon_addto_backpack;
        // Show remove from backpack icon if in backpack and NOT a tools entry
        if (Backpack.containsEntry(activity.getApplicationContext(), mEntry.getId()) && !mEntry.isToolsEntry()) {
            iconId = R.drawable.icon_removefrom_backpack;
        }
        ImageButton button = mFragmentView.findViewById(R.id.entry_backpack);
        button.setImageResource(iconId);
    }

    private void attachMenuButtonListeners() {
        mFragmentView.findViewById(R.id.entry_backpack)
                .setOnClickListener(backpackListener);
        mFragmentView.findViewById(R.id.entry_download)
                .setOnClickListener(downloadListener);
        mFragmentView.findViewById(R.id.download_back)
                .setOnClickListener(downloadListenerBack);
        mFragmentView.findViewById(R.id.entry_share)
                .setOnClickListener(shareListener);
        mFragmentView.findViewById(R.id.entry_print)
                .setOnClickListener(printListener);
    }

    private void setMenuButtonIconOrientation() {
        // Adjust the orientation of the menu buttons when RTL
        if (LanguageUtil.isRTL(getContext())) {
            // Each of the five toolbar buttons is rotated about its vertical axis by the value
            // from resources, so their icons follow the RTL layout.
            int screenOrientation = getContext().getResources().getInteger(R.integer.rtl_orientation);
            mFragmentView.findViewById(R.id.entry_backpack).setRotationY(screenOrientation);
            mFragmentView.findViewById(R.id.entry_download).setRotationY(screenOrientation);
            mFragmentView.findViewById(R.id.download_back).setRotationY(screenOrientation);
            mFragmentView.findViewById(R.id.entry_share).setRotationY(screenOrientation);
            mFragmentView.findViewById(R.id.entry_print).setRotationY(screenOrientation);
        }
    }

    View.OnClickListener backpackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity == null) {
                return;
            }
            // As the icon shows, only an entry that is not a tools entry is removed here; a tools
            // entry always gets the naming popup for a new calculation.
            if (Backpack.containsEntry(activity.getApplicationContext(), mEntry.getId()) && !mEntry.isToolsEntry()) {
                // The stored backpack copy is loaded by id and removed, rather than the displayed
                // entry object, then the icon is refreshed.
                Entry e = DatabaseHelper.getHelper(activity.getApplicationContext()).getBackpackEntryDao().getBackpackEntry(mEntry.getId());
                Backpack.removeEntries(activity.getApplicationContext(), e);
                updateBackpackImage();
            } else {
                if (mEntry.isToolsEntry()) {
                    showAddToBackpackPopup();
                } else {
                    Backpack.addEntries(activity.getApplicationContext(), mEntry);
                    updateBackpackImage();
                }
            }
        }
    };

    /**
     * Swaps the main toolbar for the download toolbar; the PDF and EPUB handlers are attached each
     * time it opens.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mFragmentView.findViewById(R.id.toolbar_download).setVisibility(View.VISIBLE);
            View pdfButton = mFragmentView.findViewById(R.id.download_pdf);
            pdfButton.setOnClickListener(downloadListenerPdf);

            View epubButton = mFragmentView.findViewById(R.id.download_epub);
            epubButton.setOnClickListener(downloadListenerEpub);

            entryToolbar.setVisibility(View.GONE);
        }
    };

    /**
     * Restores the main toolbar and hides the download choices.
     */
    private View.OnClickListener downloadListenerBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            entryToolbar.setVisibility(View.VISIBLE);
            mFragmentView.findViewById(R.id.toolbar_download).setVisibility(View.GONE);
        }
    };

    private View.OnClickListener downloadListenerPdf = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity == null) {
                return;
            }
            // startIntent reports false when the export cannot be opened; the cast requires the
            // host activity to be MainActivity.
            if (!EntryUtils.startIntent(activity, "pdf", mEntry)) {
                ((MainActivity) activity).showFailedToOpenEntryExportDialog();
            }
        }
    };

    private View.OnClickListener downloadListenerEpub = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity == null) {
                return;
            }
            if (!EntryUtils.startIntent(activity, "epub", mEntry)) {
                ((MainActivity) activity).showFailedToOpenEntryExportDialog();
            }
        }
    };

    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity == null) {
                return;
            }

            // A tools entry first reads the page's current widget state so the shared entry
            // carries what the user entered, not the state it was opened with.
            if (mEntry.isToolsEntry()) {
                getBackpackDataForCalculationToolsWebView(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs later, after the fragment may have been detached, so
                        // the activity is checked again.
                        if (activity == null) {
                            return;
                        }

                        mEntry.createIfMissingAndGetBackpackEntryData().setDataBase64(data);
                        EntryUtils.shareEntry(activity, service, mEntry);
                    }
                });
            } else {
                EntryUtils.shareEntry(activity, service, mEntry);
            }
        }
    };

    View.OnClickListener printListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity == null) {
                return;
            }

            // Same two-step flow as sharing: the current calculation state is fetched and stored
            // on the entry before the print WebView is built.
            if (mEntry.isToolsEntry()) {
                getBackpackDataForCalculationToolsWebView(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null) {
                            return;
                        }

                        mEntry.createIfMissingAndGetBackpackEntryData().setDataBase64(data);
                        EntryUtils.createPrintWebView(activity, mEntry);
                    }
                });
            } else {
                EntryUtils.createPrintWebView(activity, mEntry);
            }
        }
    };

    @Override
    public void onStart() {
        // Each start reads the entry id from the arguments again, so the id saved afterwards
        // follows the arguments when they exist.
        super.onStart();

        // During startup, check if arguments are passed to the fragment.
        Bundle args = getArguments();
        if (args != null) {
            mEntryId = args.getLong(ARG_ENTRY_ID);
        }
    }

    /**
     * Save our internal state so that it is available from onCreateView().
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The backpack name and data are written too, so a recreated fragment reopens the same
        // saved calculation with its current state.
        super.onSaveInstanceState(outState);
        // The backpack name and data are saved too, so a restored saved calculation is looked up
        // by its name and keeps its data.
        outState.putLong(ARG_ENTRY_ID, mEntryId);
        outState.putLong(ARG_STATIC_PAGE_ID, mStaticPageId);
        outState.putString(ARG_BACKPACK_ENTRY_NAME, backpackEntryName);
        outState.putString(ARG_EXTRA_DATA, data);
    }

    /**
     * Builds a dialog asking for a calculation name, with all labels taken from translations; the
     * dialog stays open until a save finishes or the user cancels.
     */
    private void showAddToBackpackPopup() {

        final Dialog addToBackpackDialog = new Dialog(getContext());
        addToBackpackDialog.setContentView(R.layout.add_to_backpack);

        ((TextView) addToBackpackDialog.findViewById(R.id.addToBackpackHeaderText)).setText(LanguageUtil.getText(getActivity(), "ADD_TO_BACKPACK"));
        ((TextView) addToBackpackDialog.findViewById(R.id.addToBackpackCalculationLabel)).setText(LanguageUtil.getText(getActivity(), "BACKPACK_CREATE_CALCULATION_NAME"));
        final EditText addToBackpackCalculationName
                = addToBackpackDialog.findViewById(R.id.addToBackpackCalculationName);
        addToBackpackCalculationName.setHint(LanguageUtil.getText(getActivity(), "CALCULATION_NAME"));
        Button addToBackpackButton = addToBackpackDialog.findViewById(R.id.addToBackpackButton);
        addToBackpackButton.setText(LanguageUtil.getText(getActivity(), "ADD_TO_BACKPACK"));
        Button cancelBackpackButton = addToBackpackDialog.findViewById(R.id.addToBackpackCancelButton);
        cancelBackpackButton.setText(LanguageUtil.getText(getActivity(), "CANCEL"));

        addToBackpackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The name is kept in a field because the Runnable below reads it only after the
                // asynchronous JavaScript call returns; only an empty string is rejected, so a
                // name of spaces is accepted.
                name = addToBackpackCalculationName.getText().toString();
                if ("".equals(name)) {
                    addToBackpackCalculationName.setError(LanguageUtil.getText(getActivity(), "NAME_MISSING"));
                } else {
                    getBackpackDataForCalculationToolsWebView(new Runnable() {
                        @Override
                        public void run() {
                            trimData();
                            // Any backpack entry already using this name is removed first, so one
                            // name maps to one stored calculation; the current state is then
                            // attached and the entry added.
                            DatabaseHelper.getHelper(activity.getApplicationContext())
                                    .getBackpackEntryDao()
                                    .removeBackpackEntry(name);
                            BackpackEntryData backpackEntryData
                                    = mEntry.createIfMissingAndGetBackpackEntryData();
                            backpackEntryData.setName(name);
                            backpackEntryData.setDataBase64(data);
                            Backpack.addEntries(activity.getApplicationContext(), mEntry);
                            addToBackpackDialog.dismiss();
                        }
                    });
                }
            }
        });

        cancelBackpackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToBackpackDialog.dismiss();
            }
        });

        addToBackpackDialog.show();
    }

    /**
     * Strips at most one leading and one trailing double quote, e.g. "\"abc\"" becomes abc; data
     * must be non-null when this runs.
     */
    private void trimData() {
        if (data.startsWith("\"")) {
            data = data.substring(1);
        }
        if (data.endsWith("\"")) {
            data = data.substring(0, data.length() - 1);
        }
    }

    /**
     * Reads the tools widget's configuration value from the page and runs the Runnable once it
     * arrives; callers must put their follow-up in the Runnable, because this method returns
     * before the value is available.
     */
    private void getBackpackDataForCalculationToolsWebView(Runnable onExecutedRunnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String strEvalExpression = "javascript:$('#ToolsCtrl').scope().widgets.toolsWidget.getConfUrl()";
            browser.evaluateJavascript(strEvalExpression, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // evaluateJavascript hands back the result JSON-encoded, so a string value
                    // arrives wrapped in quotes and is trimmed before use.
                    data = value;
                    trimData();

                    onExecutedRunnable.run();
                }
            });
        } else {
            // Older WebViews: read the value back through a JS alert
            browser.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    Log.d("MyApp", message);
                    data = message;
                    onExecutedRunnable.run();
                    // Confirming resolves the JavaScript alert, and returning true means the
                    // WebView shows no alert dialog of its own.
                    result.confirm();
                    return true;
                }
            });

            browser.loadUrl("javascript:alert($('#ToolsCtrl').scope().widgets.toolsWidget.getConfUrl())");
        }
    }

    private class EntryWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scheme = Uri.parse(url).getScheme();
            if (scheme == null || "file".equals(scheme)) {
                List<String> segments = Uri.parse(url).getPathSegments();
                if (segments.get(1).equals("entry")) {
                    if (activity != null) {
                        ((MainActivity) activity).onEntrySelected(Long.parseLong(segments.get(2)));
                    }
                } else if (segments.get(1).equals("topic")) {
                    if (activity != null) {
                        ((MainActivity) activity).onTopicSelected(Long.parseLong(segments.get(2)));
                    }
                } else if (segments.get(1).equals("tag")) {
                    if (activity != null) {
                        ((MainActivity) activity).onTagSelected(Long.parseLong(segments.get(2)));
                    }
                } else if (EmailValidator.isValidEmail(segments.get(segments.size() - 1))) {
                    String mailTo = "mailto:?to=" + segments.get(segments.size() - 1);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mailTo));
                    startActivity(i);
                } else {
                    openAttachment(url);
                }
            } else if ("content".equals(scheme)) {

                openAttachment(url);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }

            return true;
        }
    }

}
