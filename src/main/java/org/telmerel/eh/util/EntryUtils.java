/*
 * Shares entries as links, opens an entry's export, and prints entries by rendering their HTML in
 * off-screen WebViews. Sharing builds one link per entry, uploading the data of tools entries
 * through the API first, and hands the joined links to a share chooser. Printing keeps its
 * progress in static fields, so one job runs at a time: createPrintWebView sets them, and
 * createWebPrintJob sends the finished page to PrintManager and clears them. With more than one
 * tools entry, each entry is rendered alone in turn, its live markup is captured through a
 * JavaScript alert, and the captured pages are joined into one WebView for printing.
 */
package org.telmerel.eh.util;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.api.TelmerelApiEndpointInterface;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.ToolShareResult;
import org.telmerel.eh.sync.ConnectionDetector;

public class EntryUtils {
	
	/**
	 * Shown when a print job starts; the print runnable dismisses it and sets it back to null.
	 */
	private static ProgressDialog progress;
	/**
	 * Entries of the current print job; in the one-WebView-per-entry path they are read by index,
	 * in list order.
	 */
	private static List<Entry> printEntries;
	/**
	 * Number of tools entries in the current job; any value above zero delays the print call by
	 * 1000 ms.
	 */
	private static int calcToolsCnt = 0;
	/**
	 * Count of per-entry pages captured so far, which is also the index of the next entry to
	 * render.
	 */
	private static int loadedWebViewsCnt = 0;
	/**
	 * Collects the captured markup of each per-entry page, in the order the alerts arrive.
	 */
	private static StringBuilder printHtml;
	/**
	 * True only when the job has two or more tools entries.
	 */
	private static boolean printWithMultipleWebViews=false;
	
	public static void shareEntry(Context context, TelmerelApiEndpointInterface service, Entry entry) {
		List<Entry> entries = new ArrayList<Entry>();
		entries.add(entry);
		shareEntries(context, service, entries);
	}
	
	/**
	 * Being online is checked only when some entry is a tools entry, since only those entries make
	 * a network call in the task.
	 */
	public static void shareEntries(Context context, TelmerelApiEndpointInterface service, List<Entry> entries) {
		boolean hasToolsEntry = false;
		for(Entry e: entries){
			if(e.isToolsEntry()){
				hasToolsEntry = true;
				break;
			}
		}
		if(hasToolsEntry && !ConnectionDetector.isConnectedToInternet(context)){
			Toast.makeText(context, context.getResources().getString(R.string.error_network_check_internet), Toast.LENGTH_LONG).show();
		}else{
			new AddToolShareTask(context, service, entries).execute();			
		}
	}

	/**
	 * Fills entryUris in the same order as the entries, then shares them on the UI thread.
	 */
	public static class AddToolShareTask extends AsyncTask<Void, Void, Boolean> {
		private final Context context;
		private final TelmerelApiEndpointInterface service;
		private final List<Entry> entries;
		private final List<String> entryUris = new ArrayList<String>();
		public AddToolShareTask(Context context, TelmerelApiEndpointInterface service, List<Entry> entries) {
			this.context = context; this.service = service; this.entries = entries;
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				for(Entry e: entries){
					// A tools entry without extra data gets the plain entry link and is not
					// uploaded.
					if(e.isToolsEntry() && e.getExtraBackpackEntryData()!=null) {
						JsonObject entryShare = new JsonObject();
						entryShare.add("entryId", new JsonPrimitive(e.getId()));
						entryShare.add("data", new JsonPrimitive(e.getExtraBackpackEntryData().getDataBase64()));
						
						// A null body makes result.getToolShareId() throw; that exception is
						// caught below like a failed call.
						final ToolShareResult result = service.addToolShare(entryShare).execute().body();
						String uri = context.getString(R.string.tool_entry_share_link) + result.getToolShareId();
						entryUris.add(uri);
					}
					else {
						entryUris.add(context.getString(R.string.entry_share_link) + e.getId());
					}
				}
			} catch (Exception e) {
				Log.e("shareEntriesError", e.getMessage(), e);
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Every link is followed by a newline; for example, two links a and b give
				// "a\nb\n".
				StringBuilder eUrl = new StringBuilder();
				for(String uri: entryUris){
					eUrl.append(uri).append("\n");
				}
				sendShareIntent(context, eUrl.toString());
			}
			else {
				Toast.makeText(context, context.getResources().getString(R.string.error_network),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public static void sendShareIntent(Context context, String eUrl) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, eUrl);
		intent.setType("text/plain");
		context.startActivity(Intent.createChooser(intent, LanguageUtil.getText(context, "SHARE_ENTRY")));
	}
	
	/**
	 * Returns false only when a local file exists and no app can open it; the browser path always
	 * returns true. For example, id 42 and type "pdf" look for 42.pdf in a folder named pdf.
	 */
	public static boolean startIntent(Context context, String type, Entry entry) {
		String filename = entry.getId() + "." + type;
		File file = new File(Environment.getExternalStorageDirectory() + File.separator
				+ context.getString(R.string.root_folder) + File.separator + type, filename);
		
		// A local export root_folder/type/id.type is opened through the FileProvider; otherwise the
		// export is fetched from the server in the browser.
		if (file.exists()) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			
			String mime = null;
			try (FileInputStream probe = new FileInputStream(file)) {
				// The content type is guessed from the file bytes first, falling back to its
				// extension when that gives null.
				mime = URLConnection.guessContentTypeFromStream(probe);
			} catch (IOException e) {
				// If the probe cannot be read, mime stays null, so the name-based guess below
				// still runs.
				e.printStackTrace();
			}
			if (mime == null) {
				mime = URLConnection.guessContentTypeFromName(file.getName());
			}
			
			Uri uri = FileProvider.getUriForFile(context, "org.telmerel.emergency.provider", file);
            intent.setDataAndType(uri, mime);
			// The grant lets the receiving app read the content URI without storage permission of
			// its own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("EntryUtils", "There are no programs that can open file.", e);
				return false;
			}
		}
		else {
			String path = context.getString(R.string.endpoint_path);
			String export_path = context.getString(R.string.download_export_link);
			// For example, type "pdf", id 42 and language 1 give endpoint_path +
			// download_export_link + "pdf?id=42&lang=1".
			String url = path + export_path + type + "?id=" + entry.getId() + "&lang=" + entry.getLanguageId();
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(android.net.Uri.parse(url));
			context.startActivity(intent);
		}
		return true;
	}
	
	/**
	 * Called from onPageFinished of the WebView that holds the final page.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void createWebPrintJob(final WebView webView, final Context context) {
	    Runnable print = new Runnable() {
			public void run() {
		        if(progress != null)
		        	progress.dismiss();
		        progress = null;
		        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);        
		        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
		        printManager.print(context.getString(R.string.app_name) + " Document", printAdapter
		                , new PrintAttributes.Builder().build());
		        // Clearing every shared field lets the next createPrintWebView call start from
		        // zero counts.
		        printWithMultipleWebViews = false;
		        loadedWebViewsCnt = 0;
		        calcToolsCnt = 0;
		        printEntries = null;
		        printHtml = null;
			}
	    };

	    // Reads the static count, so any tools entry in the job gives its scripts one more second
	    // before printing.
	    if(calcToolsCnt>0){
    		Handler h = new Handler();
				h.postDelayed(print, 1000);
	    }else{
	    	print.run();
	    }
	}
	
	public static void createPrintWebView(Context context, Entry entry) {
		List<Entry> entries = new ArrayList<Entry>();
	    entries.add(entry);
		createPrintWebView(context, entries);
	}
	
	public static void createPrintWebView(Context context, List<Entry> entries) {
		progress = new ProgressDialog(context);
		progress.setCancelable(false);
		progress.show();
		if(entries==null||entries.isEmpty()){
			return;
		}
		
		// This local count hides the field until the field is set from it below.
		int calcToolsCnt = 0;
		Entry toolsEntry = null;
		for(Entry e: entries){
			if(e.isToolsEntry()){
				calcToolsCnt++;				
				toolsEntry = e;
			}
		}
		loadedWebViewsCnt = 0;
		EntryUtils.calcToolsCnt = calcToolsCnt;
		// For example, entries [tools, text, tools] give a count of 2 and take the per-entry path;
		// a single tools entry stays in one WebView.
		printWithMultipleWebViews = calcToolsCnt>1;
		printEntries = entries;
		printHtml = new StringBuilder();
		if(printWithMultipleWebViews){
			prepareNextHtmlForWebView(context);
		}else{
			StringBuilder html = new StringBuilder();
		    // The print head comes from the last tools entry in the list, or from the first entry
		    // when there is none.
		    Entry head = calcToolsCnt>0?toolsEntry:entries.get(0);
			
			html.append(HtmlCreator.createPrintHead(context, head));
			
			for(Entry entry: entries) {
				// An entry that carries no fields is reloaded in full, from the backpack table
				// when it is stored there, otherwise from the entry table.
				if (entry.getFields().size() == 0) {
					if (Backpack.containsEntry(context, entry.getId(), entry.getBackpackEntryName())) {
						DatabaseHelper helper = DatabaseHelper.getHelper(context);
						entry = helper.getBackpackEntryDao().getBackpackEntry(entry.getId(), entry.getBackpackEntryName());
					}
					else {
						DatabaseHelper helper = DatabaseHelper.getHelper(context);
						entry = helper.getEntryDao().getEntry(entry.getId());
					}
				}
				appendSegmentForEntry(context, entry, html);
			}
			html.append(HtmlCreator.createFooter());
			
			WebView webView = new WebView(context);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			// Scripts run only when tools entries are present.
			if(calcToolsCnt>0){
				webView.getSettings().setJavaScriptEnabled(true);
			}
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}

				@Override
				public void onPageFinished(final WebView view, String url) {
					EntryUtils.createWebPrintJob(view, context);
				}
			});
			// The asset base URL lets relative links in the generated HTML load from the app's
			// assets.
			webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/HTML", "UTF-8", null);
		}
	}
	
	private static void prepareNextHtmlForWebView(Context context){
		// The next call comes from onJsAlert only after this page's markup has been captured, so
		// entries render one at a time.
		int idx = loadedWebViewsCnt;
		
		StringBuilder html = new StringBuilder();
	    Entry entry = printEntries.get(idx);
		
	    // entry is used again after this block, so a null entry at idx would fail in
	    // prepareWebView's call.
	    if(entry!=null) {
			if (entry.getFields().size() == 0) {
				if (Backpack.containsEntry(context, entry.getId(), entry.getBackpackEntryName())) {
					DatabaseHelper helper = DatabaseHelper.getHelper(context);
					entry = helper.getBackpackEntryDao().getBackpackEntry(entry.getId(), entry.getBackpackEntryName());
				}
				else {
					DatabaseHelper helper = DatabaseHelper.getHelper(context);
					entry = helper.getEntryDao().getEntry(entry.getId());
				}
			}
	    	
			html.append(HtmlCreator.createPrintHead(context, entry));
			appendSegmentForEntry(context, entry, html);
			html.append(HtmlCreator.createFooter());
	    }
		

		// Only a tools entry waits for its scripts to draw before its page is collected.
		prepareWebView(context, html.toString(), entry.isToolsEntry());
	}
	
	/**
	 * The entry's extra backpack data is passed to the segment as Base64, or null when it has
	 * none.
	 */
	private static void appendSegmentForEntry(Context context, Entry entry, StringBuilder html){
		String srcBase64 = null;
		if(entry.getExtraBackpackEntryData()!=null) {
			srcBase64 = entry.getExtraBackpackEntryData().getDataBase64();
		}
		html.append(HtmlCreator.createEntrySegment(context, entry, srcBase64));
	}
	
	/**
	 * Loads one entry's HTML and, once it has finished, reads back its rendered markup through an
	 * alert.
	 */
	private static void prepareWebView(final Context context, String html, final boolean containsTools) {
		WebView webView = new WebView(context);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// Every page is collected through a javascript: URL, which runs only with JavaScript on.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(final WebView view, String url) {
				final Handler handler = new Handler();
				//add slight delay of 2sec for tools to process drawing input on page, only tools use of javascript
				Runnable runnable = new Runnable() {
					 @Override
					 public void run() {
						 // The chrome client is set just before the javascript: URL runs, so it
						 // catches that URL's alert.
						 view.setWebChromeClient(new WebChromeClient() {
							 @Override
							 public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

								 if (printWithMultipleWebViews){
									 // Each alert carries one page's markup; when every entry has
									 // been captured, the joined markup goes into a new WebView
									 // whose finished load starts the print job.
									 printHtml.append(message);
									 loadedWebViewsCnt++;
									 if (loadedWebViewsCnt >= printEntries.size()) {
										 WebView printWebView = new WebView(context);
										 printWebView.loadDataWithBaseURL(null, printHtml.toString(), "text/html", "UTF-8", null);
										 printWebView.setWebViewClient(new WebViewClient() {
											 @Override
											 public void onPageFinished(WebView view, String url) {
												 EntryUtils.createWebPrintJob(view, context);
											 }
										 });
									 }else{
										 prepareNextHtmlForWebView(context);
									 }
								 }
								 // Confirming the result and returning true marks the alert as
								 // handled, so WebView shows no dialog.
								 result.confirm();
								 return true;
							 }
						 });
						 // The value attribute is set from each input's current value so that
						 // innerHTML, which writes attributes rather than live values, keeps what
						 // was drawn or typed.
						 view.loadUrl("javascript: var elems = document.getElementsByTagName(\"input\"); for(var i = 0; i < elems.length; i++) { elems[i].setAttribute(\"value\", elems[i].value); }; alert(document.documentElement.innerHTML)");
					 } 
				};
				if (containsTools) {
					// Tools pages get 2000 ms before capture; other pages are captured at once.
					handler.postDelayed(runnable, 2000);
				} else {
					runnable.run();
				}
			}
		});
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}

}
