/*
 * Hosts the app's single fragment container and turns every navigation callback from the drawer
 * and the fragments into a fragment replacement that is added to the back stack. On create it
 * either hands off to CarouselActivity when the main menu is empty, or builds the toolbar, the
 * drawer and the root MenuFragment, then acts on the launch intent's search query, "action" extra
 * or custom-scheme URI. On the first start of the process, a background task checks for updated
 * entries when the device is online and storage permission is granted, and its result can trigger
 * a one-time sync prompt. Sync progress arrives as broadcasts that drive the SyncFragment's
 * progress bar and, once it is full, switch that screen to its finished state. The receiver is
 * registered in onCreate and unregistered in onPause.
 */
package org.telmerel.eh;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.sync.SyncService;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.fragment.ChangePasswordFragment;
import org.telmerel.eh.ui.fragment.EntryFragment;
import org.telmerel.eh.ui.fragment.FeedbackFragment;
import org.telmerel.eh.ui.fragment.LanguageFragment;
import org.telmerel.eh.ui.fragment.LoginFragment;
import org.telmerel.eh.ui.fragment.MenuFragment;
import org.telmerel.eh.ui.fragment.MyAccountFragment;
import org.telmerel.eh.ui.fragment.NavigationDrawerFragment;
import org.telmerel.eh.ui.fragment.NewUserFragment;
import org.telmerel.eh.ui.fragment.NodeFragment;
import org.telmerel.eh.ui.fragment.NodeFragmentViewMode;
import org.telmerel.eh.ui.fragment.RecoverAccountFragment;
import org.telmerel.eh.ui.fragment.SyncFragment;
import org.telmerel.eh.util.InterAppUrl;
import org.telmerel.eh.util.LanguageUtil;

/**
 * Each NavigationDrawerCallback method builds a fragment, with a Bundle of arguments where needed,
 * and passes it to insertFragmentToContainer, so every screen change goes through one back-stacked
 * replace.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerCallback {
	
	/**
	 * Set only on the branch of onCreate that builds the layout, so it stays null when the
	 * activity finishes straight away; onBackPressed checks for this.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private Toolbar mToolbar;
	/**
	 * Created only when the application reports a fresh start. It is kept so that
	 * onRequestPermissionsResult can run it once permission arrives, and it is cleared in
	 * onPostExecute.
	 */
	private CheckNewEntriesTask mCheckEntriesTask;
	
	/**
	 * Null until onCreateOptionsMenu runs; showSyncDialogIfNeeded checks it before putting the
	 * update count into the sync item's title.
	 */
	private Menu menu;
	/**
	 * Built in a field initializer on the thread that constructs the activity, so posted dialogs
	 * run on that thread's looper.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Makes sure the update prompt appears at most once for this activity instance, however often
	 * showSyncDialogIfNeeded is called.
	 */
	private boolean didShowSyncPopup = false;
	/**
	 * Stays null until instantiateToastHandler runs in onCreate, before the start-up check starts.
	 */
	public Handler toastHandler;
	/**
	 * Shared by both buttons of the sync prompt. YES pushes a SyncFragment under the "sync"
	 * back-stack name, while NO only lets the dialog close.
	 */
	private DialogInterface.OnClickListener dialogClickListenerSync = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {//Clicked on YES or NO

				switch (which) {

					case DialogInterface.BUTTON_POSITIVE:					
						MainActivity.this.insertFragmentToContainer(new SyncFragment(), FragmentTag.SYNC);					
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}		
		}
	};
	/**
	 * Guards registerReceiver and unregisterReceiver so neither runs twice in a row for the same
	 * receiver.
	 */
	private boolean isBroadcastRegistered;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The language is applied before super.onCreate and before any layout is inflated, so
		// views and fragments are created with the chosen locale.
		LanguageUtil.applyApplicationLanguage(this);
		super.onCreate(savedInstanceState);

		setNormalFontScaleIfNeeded();
		// An empty main menu sends the user to the carousel and finishes. Nothing else is
		// initialised on this path, so the receiver, drawer and handlers stay unset.
		if ((DatabaseHelper.getMainMenu(getApplicationContext())).size() == 0) {
			startActivity(new Intent(this, CarouselActivity.class));
			finish();
		} else {
			registerBroadcast();

			setContentView(R.layout.activity_main);
			mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
			mToolbar.setLogo(R.drawable.logo);
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			
			// The first child view of the toolbar acts as a home button: it pushes a new
			// MenuFragment instead of popping back to the root.
			mToolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					MainActivity.this.insertFragmentToContainer(new MenuFragment(), FragmentTag.MAIN);					
				}
			});
			
			instantiateToastHandler();

			// Checked once and reused both for deciding whether the task may run now and for the
			// permission request further down.
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			EmergencyHandbookApplication app = (EmergencyHandbookApplication) getApplicationContext();
			// The just-started flag is cleared even when the task was not executed. After that,
			// only the permission callback can start this task.
			if (app.isJustStarted()) {
				mCheckEntriesTask = new CheckNewEntriesTask(this);
				if (ConnectionDetector.isConnectedToInternet(this)) {
					if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
						mCheckEntriesTask.execute();
					}
				}
				app.setJustStarted(false);
            }
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
			mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), mToolbar);
			mNavigationDrawerFragment.setUserData();
			
			if (findViewById(R.id.fragment_container) != null) {				
				// On recreation the fragment manager restores the existing fragments, so no new
				// root is added. This return also skips the permission request and the URI
				// handling below.
				if (savedInstanceState != null) {
					return;
				}
				//Just started
				if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
					onSearch(getIntent().getStringExtra(SearchManager.QUERY));
				} else {
					// The root MenuFragment is added without a back-stack entry, so pressing back
					// from it leaves the activity.
					MenuFragment fragment = new MenuFragment();
					fragment.setArguments(getIntent().getExtras());
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
					
					// Each action is tested on its own and pushes its screen on top of the root
					// menu. Unknown values leave the menu showing.
					if (getIntent().getStringExtra("action") != null) {
						String action = getIntent().getStringExtra("action");
						if (action.equals("login")) {
							onUserSelected();
						}
						if (action.equals("create_account")) {
							onCreateAccount();
						}
						if (action.equals("sync")) {
							onSync();
						}
					}
				}
			}

			// Request code 1 is what onRequestPermissionsResult matches on to start the pending
			// entry check.
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}

			Uri uri = getIntent().getData();
			// Opaque URIs such as "mailto:x" fail isHierarchical and are ignored before handleUri
			// parses path segments and the query.
			if (uri != null && uri.isHierarchical()) {
				handleUri(getIntent().getDataString());
			}
		}	
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app language after a configuration change so that a system locale change
		// does not override it.
		LanguageUtil.applyApplicationLanguage(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			// An empty grantResults array counts as a denial. The task still needs a connection
			// and a non-null reference, which exists only on a fresh start.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (ConnectionDetector.isConnectedToInternet(this) && mCheckEntriesTask != null) {
					mCheckEntriesTask.execute();				
				}
			}
		}
	}
	


	/**
	 * An inner class, so onPostExecute can reach the activity's fragment manager and popup flags
	 * directly.
	 */
	public class CheckNewEntriesTask extends AsyncTask<Void, Void, Boolean> {
		Context context;

		public CheckNewEntriesTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				if (!EntriesForUpdate.getInstance().isChecked()) {
					DataSynchronizer sync = DataSynchronizer.getInstance(context);
					sync.checkEntries(context);
					sync.sendAddedEntriesIfNeededAndSyncBackpack();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The popup flag is set even after a failed check. The dialog is shown only if the top
			// fragment is the menu; otherwise the flag stays set for a later
			// showSyncDialogIfNeeded call.
			mCheckEntriesTask = null;
			isSyncPopupNeeded = true;			
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			Fragment currentFragment = null;
			if(fragments != null){
				currentFragment = getLastNotNull(fragments);
			}			
			if(currentFragment != null
				&& currentFragment instanceof MenuFragment){
				showSyncDialogIfNeeded();	
			}
			
		}
		
	}
	
	/**
	 * Raised when the entry check finishes and cleared by onSync, so choosing sync from elsewhere
	 * stops a later prompt.
	 */
	private boolean isSyncPopupNeeded = false;
	
	public void registerBroadcast() {
		if (!this.isBroadcastRegistered) {
			// Only broadcasts whose action matches ACTION_PROGRESS_INCREMENTED reach
			// ResponseReceiver.
			IntentFilter filter = new IntentFilter(ResponseReceiver.ACTION_PROGRESS_INCREMENTED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new ResponseReceiver();
			registerReceiver(receiver, filter);
			this.isBroadcastRegistered = true;
		}

	}
	
	@Override
	public void onSync() {
		// Clearing the flag first means showSyncDialogIfNeeded returns early after the user has
		// already asked to sync.
		isSyncPopupNeeded = false;
		insertFragmentToContainer(new SyncFragment(), FragmentTag.SYNC);
	}
	
	@Override
	public void onChangePassword() {
		insertFragmentToContainer(new ChangePasswordFragment(), FragmentTag.CHANGE_PASSWORD);		
	}
	
	@Override
	public void onForgotPassword() {
		insertFragmentToContainer(new RecoverAccountFragment(), FragmentTag.FORGOT_PASSWORD);		
	}
	
	@Override
	public void onCreateAccount() {
		insertFragmentToContainer(new NewUserFragment(), FragmentTag.CREATE_ACCOUNT);		
	}
	
	/**
	 * Replaces whatever is in the container and records the step under the given back-stack name,
	 * a FragmentTag value with any id appended. For example, onTopicSelected(42) uses "topic42". commit is
	 * asynchronous, so the new fragment is not in place when this returns.
	 */
	private void insertFragmentToContainer(Fragment fragment, String tag){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.addToBackStack(tag);
		transaction.commit();	
	}
	
	@Override
	public void onTopicSelected(long id) {	
		Fragment articles = new NodeFragment();
		Bundle args = new Bundle();
		args.putString(NodeFragment.ARG_VIEW_MODE, NodeFragmentViewMode.BROWSE);
		args.putLong(NodeFragment.ARG_TOPIC_ID, id);
		articles.setArguments(args);
		insertFragmentToContainer(articles, FragmentTag.TOPIC+id);		
	}

	@Override
	public void onEntrySelected(long entryId) {
		// Plain entries reuse the backpack path with a null backpack name.
		onEntryInBackpackSelected(entryId, null);
	}

	@Override
	public void onEntryInBackpackSelected(long entryId, String backpackEntryName) {
		Fragment entryFragment = new EntryFragment();
		Bundle args = new Bundle();
		args.putLong(EntryFragment.ARG_ENTRY_ID, entryId);
		args.putString(EntryFragment.ARG_BACKPACK_ENTRY_NAME, backpackEntryName);
		entryFragment.setArguments(args);
		insertFragmentToContainer(entryFragment, FragmentTag.ENTRY+entryId);
	}

	@Override
	public void onEntryWithExtraDataSelected(long entryId, String data) {
		Fragment entryFragment = new EntryFragment();
		Bundle args = new Bundle();
		args.putLong(EntryFragment.ARG_ENTRY_ID, entryId);
		args.putString(EntryFragment.ARG_EXTRA_DATA, data);
		entryFragment.setArguments(args);
		// String concatenation turns a null data value into text, so entry 7 with no data gets the
		// back-stack name "entry7null".
		insertFragmentToContainer(entryFragment, FragmentTag.ENTRY+entryId + data);
	}

	@Override
	public void onBackpackSelected() {
		Fragment backpackBrowser = new NodeFragment();
		Bundle args = new Bundle();
		args.putString(NodeFragment.ARG_VIEW_MODE, NodeFragmentViewMode.BACKPACK);
		backpackBrowser.setArguments(args);
		insertFragmentToContainer(backpackBrowser,  FragmentTag.BACKPACK);
	}
	
	@Override
	public void onUserSelected() {		
		// Both the account screen and the login screen share the "login" back-stack name. Which
		// one appears depends on whether User.getUser returns a stored user.
		insertFragmentToContainer((User.getUser(this) != null) ? new MyAccountFragment() : new LoginFragment(), FragmentTag.LOGIN);		
	}
	
	@Override 
	public void onStaticPageSelected(long staticPageId){
		Fragment entryFragment = new EntryFragment();
		Bundle args = new Bundle();
		args.putLong(EntryFragment.ARG_STATIC_PAGE_ID, staticPageId);
		entryFragment.setArguments(args);
		// Static pages share the "entry" prefix with entries, so static page 5 and entry 5 both
		// give "entry5".
		insertFragmentToContainer(entryFragment, FragmentTag.ENTRY+staticPageId);			
	}
	
	@Override
	public void onFeedbackSelected() {
		insertFragmentToContainer(new FeedbackFragment(), FragmentTag.FEEDBACK);		
	}
	
	@Override
	public void onLanguageSelected() {
		insertFragmentToContainer(new LanguageFragment(), FragmentTag.LANGUAGE);		
	}

	@Override
	public void onBackPressed() {
		// Back is handled in a set order. First an open filter on a NodeFragment is closed, then
		// an open drawer is closed, and only then is the back stack popped.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		Fragment currentFragment = null;
		if(fragments != null){
			currentFragment = getLastNotNull(fragments);
		}
		int numberOfPopsNeeded = 0;
		if (currentFragment != null && currentFragment instanceof NodeFragment) {
			NodeFragment nodeFragment = (NodeFragment)currentFragment;
			if(nodeFragment.isFilterVisible()){
				nodeFragment.setFilterVisible(false);
				return;
			}
			// From a search-mode NodeFragment one press pops twice, removing the results and the
			// screen below them.
			if(nodeFragment.getViewMode().equals(NodeFragmentViewMode.SEARCH)) {
				numberOfPopsNeeded = 1;
			}
		} 
			
		if(mNavigationDrawerFragment != null){
			if(mNavigationDrawerFragment.isDrawerOpen()){
				mNavigationDrawerFragment.closeDrawer();
				return;
			}	
		}
			
				
		super.onBackPressed();
		if (numberOfPopsNeeded != 0) {
			super.onBackPressed();				
		}
	}
	
	/**
	 * Scans from the end of the list and returns the last non-null fragment, which callers treat
	 * as the current screen. An empty or all-null list gives null.
	 */
	private Fragment getLastNotNull(List<Fragment> list){
		for (int i = list.size() - 1; i >= 0; i--) {
			if(list.get(i) != null){				
				return list.get(i);
			}
		}
		return null;
	}
	

	/**
	 * Non-static, so it can reach the activity's fragment manager and views.
	 */
	public class ResponseReceiver extends BroadcastReceiver {
		public static final String ACTION_PROGRESS_INCREMENTED = "org.telmerel.eh.intent.action.PROGRESS_INCREMENTED";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ResponseReceiver", "new intent");
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof SyncFragment) {
                        SyncFragment syncFragment = (SyncFragment) fragment;
                        // A broadcast without a "progress" extra counts as progress 0.
                        int newProgress = intent.getIntExtra(SyncService.PROGRESS, 0);
                        syncFragment.setProgressBarProgress(newProgress);


                        ProgressBar progressBar = syncFragment.getProgressBar();
                        if (progressBar != null) {
                            DataSynchronizer sync = DataSynchronizer.getInstance(getApplicationContext());
                            // Completion is detected only when progress exactly equals the bar's
                            // maximum. A value that skips past it, for example 101 on a bar with
                            // max 100, never triggers the finished state.
                            if (newProgress == progressBar.getMax()) {
                                TextView updatesFoundMessage = (TextView) findViewById(R.id.updates_found);

                                progressBar.setVisibility(View.GONE);
                                // A failed step shows the failure text and re-runs the fragment's
                                // entry check. On success, the current app language is recorded as
                                // the language the entries were synced in.
                                if (sync.getDidSyncStepFail()) {
                                    updatesFoundMessage.setText(LanguageUtil.getText(getApplicationContext(), "SYNC_FAILED"));
                                    syncFragment.checkEntries();
                                } else {
                                    syncFragment.updateUiAfterSuccessfulSync();
                                    LanguageUtil.setEntriesPreviousLanguage(getApplicationContext(),
                                            LanguageUtil.getApplicationLanguage(getApplicationContext()));
                                }

                                // These views are looked up through the activity, so they come
                                // from whatever layout the SyncFragment has inflated. Missing
                                // views are skipped.
                                View actionButtons = MainActivity.this.findViewById(R.id.sync_action_buttons);
                                if (actionButtons != null) {
                                    actionButtons.setVisibility(View.VISIBLE);
                                }
                                View startBtn = findViewById(R.id.button_synchronise);
                                if (startBtn != null) {
                                    startBtn.setVisibility(View.GONE);
                                }
                                TextView okBtn = (TextView) findViewById(R.id.button_skip_sync);
                                if (okBtn != null) {
                                    okBtn.setVisibility(View.VISIBLE);
                                    okBtn.setText(LanguageUtil.getText(getApplicationContext(), "OK"));
                                }
                            }
                        }
                    }
                }
            }
			
		}
	}
	
	private ResponseReceiver receiver;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Kept for showSyncDialogIfNeeded, which rewrites the sync item's title with the update
    	// count.
    	this.menu = menu; 
        getMenuInflater().inflate(R.menu.main, menu);
        
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);        
        SearchView searchView = (SearchView)menu.findItem(R.id.action_main_search).getActionView();
		menu.findItem(R.id.action_main_search).setTitle(LanguageUtil.getText(this, "SEARCH"));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Lifts the default width cap so the expanded search field can span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

		int iconColor = getResources().getColor(R.color.myPrimaryColor);
		EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
		searchText.setTextColor(iconColor);
	    searchText.setHint(LanguageUtil.getText(this, "SEARCH"));
	    
	    ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
		// MULTIPLY tints the close icon's drawable with the primary colour.
		closeIcon.getDrawable().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
	    
	    menu.findItem(R.id.action_main_info).setTitle(LanguageUtil.getText(this, "INFO"));
	    MenuItem item = menu.findItem(R.id.action_sync);
	    item.setTitle(LanguageUtil.getText(this, "SYNCRONISE"));
		// The title reflects the sync state only at the time the menu is created.
		if(SyncService.isSyncActive){
	    	item.setTitle(LanguageUtil.getText(this, "SYNC_ACTIVE"));
	    }

		// Mirrors the close icon horizontally using the configured rotation for right-to-left
		// layouts.
		if (LanguageUtil.isRTL(getApplicationContext())) {
			closeIcon.setRotationY(getResources().getInteger(R.integer.rtl_orientation));
		}


		//Icons on menu items
		try {
			// Menu icons are forced on through reflection on the concrete menu class. A missing
			// method is only logged, while any other reflection failure is rethrown and aborts
			// menu creation.
			Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
			m.setAccessible(true);
			m.invoke(menu, true);
		} catch (NoSuchMethodException e) {
			Log.e("MainActivity", "onMenuOpened", e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_main_info:
                // The carousel is started on top without finishing, so back returns here.
                startActivity(new Intent(getApplicationContext(), CarouselActivity.class));       
                return true;

            case R.id.action_sync:               
    		// Unlike onSync, this path leaves isSyncPopupNeeded set.
    		insertFragmentToContainer(new SyncFragment(), FragmentTag.SYNC);
    	return true;    
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onSearch(String query) {
		Fragment searchResults = new NodeFragment();
		Bundle args = new Bundle();
		args.putString(NodeFragment.ARG_QUERY, query);
		args.putString(NodeFragment.ARG_VIEW_MODE, NodeFragmentViewMode.SEARCH);
		searchResults.setArguments(args);	
		// The query is part of the back-stack name, so searching "water" records "searchwater".
		insertFragmentToContainer(searchResults, FragmentTag.SEARCH + query);
	}
    
    @Override
	public void onTagSelected(long tagId) {
		Fragment searchResults = new NodeFragment();
		Bundle args = new Bundle();
		// A tag search is a search-mode NodeFragment with an empty query plus the tag id.
		args.putString(NodeFragment.ARG_QUERY, "");
		args.putString(NodeFragment.ARG_VIEW_MODE, NodeFragmentViewMode.SEARCH);
		args.putLong(NodeFragment.ARG_TAG_ID, tagId);

		searchResults.setArguments(args);	
		insertFragmentToContainer(searchResults, FragmentTag.TAG + tagId);
    }
			
	/**
	 * The guards run in this order: a pending check result, no active sync, at least one updated
	 * entry, and no earlier prompt. Posting to the handler defers the title change and the dialog
	 * to the main looper.
	 */
	public void showSyncDialogIfNeeded(){
		if(!isSyncPopupNeeded) {			
			return;   
		}
		if(SyncService.isSyncActive){
			return;
		}
		if (EntriesForUpdate.getInstance().getUpdatedEntries().size() > 0) {                    
            if(didShowSyncPopup) return;  
            didShowSyncPopup = true;
            final Context context = this;
            handler.post(new Runnable() {				
				@Override
				public void run() {
					if(menu != null){
						// With 3 updated entries, the sync item reads as the syncronise string
						// followed by " (3)".
						menu.findItem(R.id.action_sync).setTitle(getString(R.string.syncronise) + " (" + EntriesForUpdate.getInstance().getUpdatedEntries().size() +")");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(LanguageUtil.getText(getApplicationContext(), "SYNC_WARNING_THERE_ARE") + " " + EntriesForUpdate.getInstance().getUpdatedEntries().size() 
							+ " " + LanguageUtil.getText(getApplicationContext(), "SYNC_WARNING_NEW_UPDATES"))
					    .setPositiveButton(LanguageUtil.getText(getApplicationContext(), "YES"), dialogClickListenerSync)
					    .setNegativeButton(LanguageUtil.getText(getApplicationContext(), "NO"), dialogClickListenerSync)
					    .show();					
				}
			});             
            
        }  
	}
	
	/**
	 * OK has no listener, so it only dismisses the warning.
	 */
	public void showFailedToOpenEntryExportDialog() {
		final Context context = this;
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(LanguageUtil.getText(getApplicationContext(), "FAILED_TO_OPEN_ENTRY_EXPORT_WARNING"))
						.setPositiveButton(LanguageUtil.getText(getApplicationContext(), "OK"), null)
						.show();
			}
		});
	}

	public void showLogoutDialog() {
		final Context context = this;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The current fragment is read when OK is clicked, not when the dialog opens. The
				// logout happens only if the account screen is still on top at that moment.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(LanguageUtil.getText(getApplicationContext(), "LOGOUT_DIALOG_MESSAGE"))
						.setPositiveButton(LanguageUtil.getText(getApplicationContext(), "OK"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								List<Fragment> fragments = getSupportFragmentManager().getFragments();
								Fragment currentFragment = null;
								if (fragments != null) {
									currentFragment = getLastNotNull(fragments);
								}
								if (currentFragment != null)
									if (currentFragment instanceof MyAccountFragment) {
										((MyAccountFragment) currentFragment).logoutUser();
									}
							}
						})
						.setNegativeButton(LanguageUtil.getText(getApplicationContext(), "CANCEL"), null)
						.show();
			}
		});
	}


    @Override
    protected void onPause() {
		super.onPause();
		// Unregistering in onPause stops progress broadcasts from reaching this activity while it
		// is paused.
		if (this.isBroadcastRegistered) {
			unregisterReceiver(receiver);
			this.isBroadcastRegistered = false;
		}
    }

	/**
	 * Resets the font scale to the default size if it differs from it.
	 */
	public void setNormalFontScaleIfNeeded() {
		// When the scale is reset to 1.0, scaledDensity becomes equal to density. For example,
		// density 2.0 with fontScale 1.3 goes from 2.6 to 2.0.
		Configuration configuration = getResources().getConfiguration();
		if (configuration.fontScale != 1.0f) {
			configuration.fontScale = 1.0f;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = configuration.fontScale * metrics.density;
			getBaseContext().getResources().updateConfiguration(configuration, metrics);
		}
	}

	/**
	 * Messages whose arg1 equals ConnectionDetector.offlineToastTag show the offline toast, and
	 * all other messages are ignored.
	 */
	private void instantiateToastHandler() {
		final MainActivity context = this;
		toastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == ConnectionDetector.offlineToastTag) {
					ConnectionDetector.showOfflineToastIfNeeded(context);
				}
			}
		};
	}

	/**
	 * Opens the entry referenced by a "telmerel-eh" URI. The last numeric path segment is used
	 * as the entry ID and the optional "data" query parameter is passed along to the entry.
	 *
	 * @param strUrl The URI from Intent.getDataString().
	 */
	private void handleUri(String strUrl) {
		// For a path like /a/12/b/34, the loop keeps the last numeric segment, giving 34. Segments
		// that are not numbers, or too large for an int such as 99999999999, are skipped. A query
		// that fails to parse leaves data null. Other schemes, an unknown host or a missing id do
		// nothing.
		Uri uri = Uri.parse(strUrl);

		String scheme = uri.getScheme();
		if (scheme != null) {
			switch (scheme) {
				case InterAppUrl.SCHEME:
					InterAppUrl.Host host = InterAppUrl.Host.fromString(uri.getHost());

					Integer id = null;
					String data = null;
					for (String segment : uri.getPathSegments()) {
						try {
							id = Integer.parseInt(segment);
						} catch (NumberFormatException ignored) {
						}
					}

					String query = uri.getQuery();
					if (query != null) {
						Map<String, String> params = null;
						try {
							params = InterAppUrl.parseUrlQuery(query);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (params != null && params.containsKey("data")) {
							data = params.get("data");
						}
					}

					if (host != null && id != null) {
						switch (host) {
							case ENTRY:
								this.onEntryWithExtraDataSelected(id, data);
								break;
						}
					}
					break;
			}
		}
	}
}
