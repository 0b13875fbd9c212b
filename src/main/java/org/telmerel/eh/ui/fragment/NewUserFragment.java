/*
 * Shows a sign-up form with first name, last name, username and a default language spinner, and
 * sends it to the server through two background tasks. When online, one task fetches the available
 * languages and refills the spinner. Pressing sign-up reads and hides the fields and starts the
 * other task, which calls createUser with them. The outcome, success or error, is written into the
 * info text, and on failure the form reappears. The language map links each label shown in the
 * spinner to the value sent, and its values are saved across recreation.
 */
package org.telmerel.eh.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.telmerel.eh.R;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.util.LanguageUtil;

public class NewUserFragment extends Fragment {

	public static final String ARG_USER_NAME = "username";
	public static final String ARG_FIRST_NAME = "first_name";
	public static final String ARG_LAST_NAME = "last_name";
	public static final String ARG_DEFAULT_LANGUAGE = "default_language";
	/**
	 * Holds only the map's values; their labels are rebuilt through LanguageUtil on restore.
	 */
	public static final String ARG_LANGS = "langs";
	
	String mUserName, mFirstName, mLastName, mDefaultLanguage;
	private CreateUserTask mCreateUserTask = null;
	private GetAvailableLanguagesTask mGetAvailableLanguagesTask = null;
	View fragmentView;
	/**
	 * Keys are the spinner labels and values are what is sent as the default language; the
	 * language task replaces the whole map.
	 */
	Map<String, String> availableLanguages = new HashMap<String, String>();
	ArrayAdapter languagesAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// On recreation the map is rebuilt from the saved values, each labelled by LanguageUtil;
		// onSaveInstanceState always writes the langs list this loop reads.
		if (savedInstanceState != null) {
			mUserName = savedInstanceState.getString(ARG_USER_NAME);
			mFirstName = savedInstanceState.getString(ARG_FIRST_NAME);
			mLastName = savedInstanceState.getString(ARG_LAST_NAME);
			mDefaultLanguage = savedInstanceState.getString(ARG_DEFAULT_LANGUAGE);
			ArrayList<String> langs = savedInstanceState.getStringArrayList(ARG_LANGS);
			for(String lang : langs) {
				String langName = LanguageUtil.getText(getActivity(), lang);
				availableLanguages.put(langName, lang);
			}
		}

		fragmentView = inflater.inflate(R.layout.fragment_new_user, container, false);		
		
		Spinner defaultLanguage = (Spinner) fragmentView.findViewById(R.id.new_user_default_language);
		// The adapter starts from a copy of the current labels; later updates go through clear and
		// addAll on the adapter.
		languagesAdapter = new ArrayAdapter(getActivity(), R.layout.language_item_view, new ArrayList(availableLanguages.keySet()));		
		defaultLanguage.setAdapter(languagesAdapter);

		// Offline, the spinner shows only the restored labels, or none on a fresh start.
		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			mGetAvailableLanguagesTask = new GetAvailableLanguagesTask(getActivity());
			mGetAvailableLanguagesTask.execute();
		}

		TextView signup = (TextView) fragmentView.findViewById(R.id.create_account_button);
		signup.setText(LanguageUtil.getText(getActivity(), "SIGN_UP"));
		signup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//check internet connection, else show error
				if (ConnectionDetector.isConnectedToInternet(getActivity())) {
					
					//hide control and get fields
					TextView fieldFirstName = (TextView) fragmentView.findViewById(R.id.new_user_first_name);
					mFirstName = fieldFirstName.getText().toString();
					fieldFirstName.setVisibility(View.GONE);
					
					TextView fieldLastName = (TextView) fragmentView.findViewById(R.id.new_user_last_name);
					mLastName = fieldLastName.getText().toString();
					fieldLastName.setVisibility(View.GONE);
					
					TextView fieldUserName = (TextView) fragmentView.findViewById(R.id.new_user_username);
					mUserName = fieldUserName.getText().toString();
					fieldUserName.setVisibility(View.GONE);
					
					Spinner languageField = (Spinner) fragmentView.findViewById(R.id.new_user_default_language);
					// The spinner has no items when the languages failed to load or are still
					// loading; the request then goes without a default language.
					Object language = languageField.getSelectedItem();
					mDefaultLanguage = language == null ? null : availableLanguages.get(language.toString());

					// The input fields and button stay hidden while the request runs; a failure
					// shows them again for another try.
					fragmentView.findViewById(R.id.create_account_button_container).setVisibility(View.GONE);

					//send webservice request through async task
					mCreateUserTask = new CreateUserTask();
					// The task reads the field values captured above from its background thread.
					mCreateUserTask.execute();
				}
				else {
					if (getActivity() != null) {
						String error = LanguageUtil.getText(getActivity(), "NEW_USER_CONNECTION_ERROR");
						updateUiWithMessage(false, error);
					}
				}

			}
		});

		TextView info = (TextView) fragmentView.findViewById(R.id.create_account_title);
		info.setText(LanguageUtil.getText(getActivity(), "CREATE_ACCOUNT"));

		info = (TextView) fragmentView.findViewById(R.id.info_create_user);
		info.setText(LanguageUtil.getText(getActivity(), "LOGIN_INFO_DESCRIPTION"));

		EditText userName = (EditText) fragmentView.findViewById(R.id.new_user_username);
		userName.setHint(LanguageUtil.getText(getActivity(), "EMAIL_ADDRESS"));
		
		EditText firstName = (EditText) fragmentView.findViewById(R.id.new_user_first_name);
		firstName.setHint(LanguageUtil.getText(getActivity(), "FIRST_NAME"));
		
		EditText lastName = (EditText) fragmentView.findViewById(R.id.new_user_last_name);
		lastName.setHint(LanguageUtil.getText(getActivity(), "LAST_NAME"));
		
		return fragmentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_USER_NAME, mUserName);
		outState.putString(ARG_FIRST_NAME, mFirstName);
		outState.putString(ARG_LAST_NAME, mLastName);
		ArrayList<String> langs = new ArrayList<String>();
		// Only values are stored, since labels are recomputed from them on restore.
		for(String lang : availableLanguages.keySet()) {
			langs.add(availableLanguages.get(lang));
		}
		outState.putStringArrayList(ARG_LANGS, langs);
	}

	/**
	 * Writes either the success text or an error into the info view. A null or empty error falls
	 * back to the connection error text and gets the error background. Without an activity the
	 * text is set to empty.
	 */
	private void updateUiWithMessage(boolean success, String errorMessage) {

		TextView infoCreateUser = (TextView) fragmentView.findViewById(R.id.info_create_user);

		FragmentActivity activity = getActivity();
		String message = "";

		if (success) {
			infoCreateUser.setBackground(null);
			if (activity != null) {
				// On success any earlier error background is cleared along with the text.
				message = LanguageUtil.getText(getActivity(), "SUCCESS") + " " + LanguageUtil.getText(getActivity(), "PLEASE_CHECK");
			}
		}
		else {
			if (activity != null) {
				message = errorMessage == null || errorMessage.isEmpty() ?
						LanguageUtil.getText(activity, "NEW_USER_CONNECTION_ERROR") : errorMessage;
				infoCreateUser.setBackgroundColor(ContextCompat.getColor(activity, R.color.error_color));
			}
		}

		infoCreateUser.setText(message);
	}

	/**
	 * Fetches the language map off the main thread and replaces the field; onPostExecute then
	 * refills the spinner on the main thread.
	 */
	public class GetAvailableLanguagesTask extends AsyncTask<Void, Void, Boolean> {

		Context context;
		public GetAvailableLanguagesTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataSynchronizer dataSync = DataSynchronizer.getInstance(context);
				// If this call throws, the old map is kept, so the spinner is refilled with the
				// previous labels.
				availableLanguages = dataSync.getAvailableLanguages();
			}catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mGetAvailableLanguagesTask = null;
			Log.d("TAG", "onPostExecute " + availableLanguages.size());
			// Clear followed by addAll refreshes the spinner's items in place.
			languagesAdapter.clear();
			languagesAdapter.addAll(new ArrayList<String>(availableLanguages.keySet()));
			if (!success) {
				// The error goes to the info text while the form stays usable.
				updateUiWithMessage(false, LanguageUtil.getText(context, "CONNECTION_ERROR"));
			}
		}
	}


	public class CreateUserTask extends AsyncTask<Void, Void, Boolean> {

		String errorMessage = "";

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// Runs on a background thread with the field values set by the sign-up click.
				DataSynchronizer dataSync = DataSynchronizer.getInstance(getActivity());			
				dataSync.createUser(mUserName, mFirstName, mLastName, mDefaultLanguage);	
			}catch(Exception e) {
				// The exception's message becomes the text shown to the user; with none, the
				// general failure text is shown.
				errorMessage = e.getMessage();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mCreateUserTask = null;
			// On success the form stays hidden and only the message is shown.
			if (!success) {
				fragmentView.findViewById(R.id.new_user_first_name).setVisibility(View.VISIBLE);
				fragmentView.findViewById(R.id.new_user_last_name).setVisibility(View.VISIBLE);
				fragmentView.findViewById(R.id.new_user_username).setVisibility(View.VISIBLE);
				fragmentView.findViewById(R.id.create_account_button_container).setVisibility(View.VISIBLE);
			}
			updateUiWithMessage(success, errorMessage);
		}

	}

}
