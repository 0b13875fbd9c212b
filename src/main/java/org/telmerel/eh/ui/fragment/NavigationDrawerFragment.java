/*
 * Builds the navigation drawer's contents and reports each choice to the hosting activity, which
 * must implement the callback interface. The contents are a header with account and backpack rows,
 * an expandable list of topics loaded from the database, and a footer of language, feedback and
 * static page links. onAttach stores the activity as the callback, and onCreate restores the
 * selected group and child positions and reads the persisted learned-drawer flag. onCreateView
 * builds the list, and the host must then call setup to wire the DrawerLayout and toolbar toggle.
 * Each time the drawer opens, the header is refilled with current login and backpack data.
 */
package org.telmerel.eh.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.adapter.NavigationExpandAdapter;
import org.telmerel.eh.util.LanguageUtil;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_CHILD_POSITION = "selected_navigation_drawer_child_position";
	
	/**
	 * Bundle key paired with the child-position key; together they identify one child topic inside
	 * one group of the expandable list.
	 */
	private static final String STATE_SELECTED_GROUP_POSITION = "selected_navigation_drawer_group_position";

	/**
	 * Shared preference that tracks whether the user has opened the drawer
	 * manually.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	
	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallback mCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mActionBarDrawerToggle;

	private ExpandableListView expandableListView;

	/**
	 * Inflated once in onCreateView, and its texts and click handlers are rebuilt by setUserData
	 * each time the drawer opens.
	 */
	private View headerView;
	
	/**
	 * Holds the language, feedback and static page links, whose texts are set once when the view
	 * is built.
	 */
	private View footerView;

	/**
	 * Null until setup runs; the click handlers, selectItem and isDrawerOpen check it before
	 * touching the drawer.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The parent of this fragment's view in the activity layout; it is the drawer view passed to
	 * every open and close call.
	 */
	private View mFragmentContainerView;

	/**
	 * Zero-based positions of the last selected topic; both start at 0, so a fresh fragment
	 * selects the first child of the first group.
	 */
	private int currentSelectedGroupPosition = 0;
	private int currentSelectedChildPosition = 0;
	
	private NavigationExpandAdapter adapter;
	
	/**
	 * True once the user has opened the drawer; it is kept in default shared preferences, so it
	 * survives restarts.
	 */
	private boolean mUserLearnedDrawer;
	private boolean mFromSavedInstanceState;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// A missing key yields false, so on a first run the drawer counts as not yet learned.
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// Only on recreation do the saved positions replace the defaults of 0.
		if (savedInstanceState != null) {
			currentSelectedGroupPosition = savedInstanceState.getInt(STATE_SELECTED_GROUP_POSITION);
			currentSelectedChildPosition = savedInstanceState.getInt(STATE_SELECTED_CHILD_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);

		expandableListView = (ExpandableListView) view
				.findViewById(R.id.expandableList);

		// Topics are read from the database each time the view is created; the child click handler
		// captures this same list to map positions to topic ids.
		final List<Topic> topics = DatabaseHelper.getNavigationDrawerTopics(getActivity().getApplicationContext());
		
		adapter = new NavigationExpandAdapter(topics);

		// add header view
		headerView = inflater.inflate(R.layout.navigation_header, container,
				false);

		// add footer view
		footerView = inflater.inflate(R.layout.navigation_footer, container, false);
		
		// The header and footer are added before the adapter is set, which older ListView versions
		// require.
		expandableListView.addHeaderView(headerView);
		expandableListView.addFooterView(footerView);
		// Runs after the footer is inflated, because it looks up the link views inside footerView.
		setFooterLinks();
		
		expandableListView.setAdapter(adapter);

		expandableListView
				.setOnChildClickListener(new OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						if (mCallbacks != null) {
							// Example: tapping the third child of the second group looks up
							// topics.get(1).getChildTopics().get(2) and passes that topic's id to
							// the host.
							mCallbacks.onTopicSelected(topics.get(groupPosition).getChildTopics().get(childPosition).getId());
						}
						selectItem(groupPosition, childPosition);
						// Returning true marks the click as handled.
						return true;
					}
				});

		// Reapplies the restored or default selection; if setup has not run yet, only the stored
		// positions change.
		selectItem(currentSelectedGroupPosition, currentSelectedChildPosition);
		
		return view;
	}
	
	/* FOOTER LINKS */
	private void setFooterLinks() {
		TextView footerLanguage = (TextView) footerView.findViewById(R.id.languageLink);
		footerLanguage.setText(LanguageUtil.getText(getActivity(), "LANGUAGES"));
		footerLanguage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onLanguageSelected();
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
			}
		});
		
		TextView footerFeedback = (TextView) footerView.findViewById(R.id.feedbackLink);
		footerFeedback.setText(LanguageUtil.getText(getActivity(), "FEEDBACK"));
		footerFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onFeedbackSelected();
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
			}
		});
		
		TextView footerAbout = (TextView) footerView.findViewById(R.id.aboutLink);
		// Label and callback use the same static page id, so the name shown matches the page the
		// host is asked to open.
		footerAbout.setText(DatabaseHelper.getHelper(getActivity()).getStaticPageDao().getStaticPage(1L).getName());
		footerView.findViewById(R.id.aboutLink).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onStaticPageSelected(1L);
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
			}
		});
		
		TextView footerPrivacy = (TextView) footerView.findViewById(R.id.privacyLink);
		footerPrivacy.setText(DatabaseHelper.getHelper(getActivity()).getStaticPageDao().getStaticPage(2L).getName());
		footerPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onStaticPageSelected(2L);
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
			}
		});
		
		TextView footerCopyright = (TextView) footerView.findViewById(R.id.copyrightLink);
		footerCopyright.setText(DatabaseHelper.getHelper(getActivity()).getStaticPageDao().getStaticPage(3L).getName());
		footerCopyright.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onStaticPageSelected(3L);
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
			}
		});
		
		TextView footerContact = (TextView) footerView.findViewById(R.id.contactLink);
		footerContact.setText(DatabaseHelper.getHelper(getActivity()).getStaticPageDao().getStaticPage(4L).getName());
		footerContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onStaticPageSelected(4L);
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
			}
		});
	}

	/**
	 * Returns false when setup has not run, rather than querying a null layout.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}
	
	public ActionBarDrawerToggle getActionBarDrawerToggle() {
		return mActionBarDrawerToggle;
	}

	public DrawerLayout getDrawerLayout () {
		return mDrawerLayout;
	}
	
	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setup(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
				
		// The fragment's view is found by its id in the activity layout, and its parent is taken
		// as the drawer view.
		mFragmentContainerView = (View) getActivity().findViewById(fragmentId).getParent();
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));
		
		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(),
		// host Activity
				mDrawerLayout, // DrawerLayout object
				toolbar, // Toolbar hosting the drawer indicator
				R.string.drawer_open, // "open drawer" description for
										// accessibility
				R.string.drawer_close // "close drawer" description for
										// accessibility
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Closing turns the drawer indicator back on.
				mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);

				// Without an attached activity there is no options menu to refresh, so the method
				// stops here.
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu(); // calls
														// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				
				// Rebuilt on every open, so login state and backpack counts reflect changes made
				// since the previous open.
				setUserData();
				
				refreshTopics();
				
				mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);

				if (!isAdded()) {
					return;
				}

				// The first manual open sets the flag in memory and persists it with apply, which
				// writes in the background.
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit()
							.putBoolean(PREF_USER_LEARNED_DRAWER,	true).apply();
				}

				getActivity().invalidateOptionsMenu(); // calls
														// onPrepareOptionsMenu()
			}
		};

		// Sync the toggle state once the drawer layout has been laid out.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mActionBarDrawerToggle.syncState();
			}
		});

		// The toggle receives the drawer's open and close events, which run the overrides above.
		mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
	}
	
	private void refreshTopics() {

	}

	/**
	 * Stores the positions, which onSaveInstanceState writes out, and closes the drawer once setup
	 * has provided a layout.
	 */
	private void selectItem(int groupPosition, int childPosition) {
		currentSelectedGroupPosition = groupPosition;
		currentSelectedChildPosition = childPosition;

		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			adapter.getChild(groupPosition, childPosition);
		}
	}

	public void openDrawer() {
		// Needs setup to have run, because the layout field is used without a null check.
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	public void closeDrawer() {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both onAttach overloads route to onAttachLogic, so the callback is set by whichever one
		// the framework calls.
		onAttachLogic(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachLogic(context);
	}

	/**
	 * Rethrows a failed cast with a message naming the required interface, so a host that lacks it
	 * fails as soon as the fragment attaches.
	 */
	private void onAttachLogic(Context context) {
		try {
			mCallbacks = (NavigationDrawerCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that the list's child click handler skips notifying a detached host.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These positions are read back in onCreate when the fragment is recreated.
		outState.putInt(STATE_SELECTED_GROUP_POSITION, currentSelectedGroupPosition);
		outState.putInt(STATE_SELECTED_CHILD_POSITION, currentSelectedChildPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mActionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Refills the header with icons, a login or my-account label chosen by login state, and a
	 * backpack label with two counts. It also sets click handlers for both rows and, for
	 * right-to-left languages, flips the icons horizontally.
	 */
	public void setUserData() {
		
		ImageView iconMyAccount = (ImageView) headerView.findViewById(R.id.myAccount);
		iconMyAccount.setImageResource(R.drawable.icon_account);
		
		ImageView iconMyBackpack = (ImageView) headerView.findViewById(R.id.myBackpack);
		iconMyBackpack.setImageResource(R.drawable.icon_my_backpack);
		
		final TextView txtMyAccount = (TextView) headerView.findViewById(R.id.txtMyAccount);
		final TextView txtMyBackpack = (TextView) headerView.findViewById(R.id.txtMyBackpack);
				
		if (User.getUserLoggedIn(getActivity())) {
			txtMyAccount.setText(LanguageUtil.getText(getActivity(), "MY_ACCOUNT"));
		}
		else {
			txtMyAccount.setText(LanguageUtil.getText(getActivity(), "LOGIN"));
		}
		// Example: with 3 backpack entries and a DAO count of 10, the label is the localized
		// backpack text followed by (3/10).
		txtMyBackpack.setText(LanguageUtil.getText(getActivity(), "MY_BACKPACK")+" ("+DatabaseHelper.getHelper(getActivity()).getBackpackEntryDao().getBackpack().getEntries().size()+"/"+DatabaseHelper.getHelper(getActivity()).getBackpackEntryDao().getCount()+")");
		
		// A view holds one click listener, so setting it again on each open replaces the earlier
		// one instead of stacking handlers.
		headerView.findViewById(R.id.myAccountLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onUserSelected();
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
			}
		});
		
		headerView.findViewById(R.id.myBackpackLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onBackpackSelected();
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
			}
		});
		
		if (LanguageUtil.isRTL(getActivity().getApplicationContext())) {
			// The Y-axis rotation in degrees comes from an integer resource, so it can vary by
			// configuration.
			int rotate = getResources().getInteger(R.integer.rtl_orientation);
			iconMyAccount.setRotationY(rotate);
			iconMyBackpack.setRotationY(rotate);
		}
	}
}
