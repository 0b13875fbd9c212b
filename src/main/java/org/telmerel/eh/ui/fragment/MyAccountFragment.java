/*
 * Account screen for the logged-in user. It fills the fields from the stored user and, when
 * online, loads the language list in the background. On save it copies the edits into that user
 * object and sends them in UpdateUserTask. The spinner shows language names while the user keeps a
 * code, so availableLanguages maps each shown name back to its code. Logout goes through a dialog
 * in MainActivity, which then calls logoutUser, and the host must implement
 * NavigationDrawerCallback.
 */
package org.telmerel.eh.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.util.LanguageUtil;

/**
 * Screen of the logged-in user: edits first name, last name and default language, opens the
 * password change and logs out.
 */
public class MyAccountFragment extends Fragment {

    View fragmentView;
    User mUser;
    NavigationDrawerCallback mCallback;
    /** Language names mapped to their codes. */
    Map<String, String> availableLanguages = new HashMap<>();
    ArrayAdapter<String> languagesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_my_account, container, false);
        // The fields below are read from this user at once, so a user must be stored before the
        // screen is created.
        mUser = User.getUser(getActivity());

        ((TextView) fragmentView.findViewById(R.id.my_account_title)).setText(LanguageUtil.getText(getActivity(), "MY_ACCOUNT"));
        ((TextView) fragmentView.findViewById(R.id.info_my_account)).setText(mUser.getUserName());
        final EditText firstName = (EditText) fragmentView.findViewById(R.id.my_account_first_name);
        firstName.setHint(LanguageUtil.getText(getActivity(), "FIRST_NAME"));
        firstName.setText(mUser.getFirstName());
        final EditText lastName = (EditText) fragmentView.findViewById(R.id.my_account_last_name);
        lastName.setHint(LanguageUtil.getText(getActivity(), "LAST_NAME"));
        lastName.setText(mUser.getLastName());

        final Spinner defaultLanguage = (Spinner) fragmentView.findViewById(R.id.my_account_default_language);
        // The adapter starts empty and stays empty until GetAvailableLanguagesTask fills it;
        // offline no list is fetched.
        languagesAdapter = new ArrayAdapter<>(getActivity(), R.layout.language_item_view, new ArrayList<String>());
        defaultLanguage.setAdapter(languagesAdapter);
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            new GetAvailableLanguagesTask(getActivity().getApplicationContext()).execute();
        }

        TextView saveButton = (TextView) fragmentView.findViewById(R.id.save_account_button);
        saveButton.setText(LanguageUtil.getText(getActivity(), "SAVE"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    // The edits are written into mUser before the task starts, so the task sends
                    // and stores exactly these values.
                    mUser.setFirstName(firstName.getText().toString());
                    mUser.setLastName(lastName.getText().toString());
                    // With an empty spinner there is no selection and the stored language code
                    // stays as is; otherwise the shown name is turned back into its code through
                    // availableLanguages.
                    if (defaultLanguage.getSelectedItem() != null) {
                        mUser.setDefaultLanguage(availableLanguages.get(defaultLanguage.getSelectedItem().toString()));
                    }
                    new UpdateUserTask(getActivity().getApplicationContext()).execute();
                } else {
                    // Offline, nothing is changed or sent and the info box turns to the error
                    // color.
                    updateUiWithMessage(false, LanguageUtil.getText(getActivity(), "CONNECTION_ERROR"));
                }
            }
        });

        TextView changePassword = (TextView) fragmentView.findViewById(R.id.change_password_link);
        changePassword.setText(LanguageUtil.getText(getActivity(), "CHANGE_PASSWORD"));
        changePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallback.onChangePassword();
            }
        });

        TextView logout = (TextView) fragmentView.findViewById(R.id.logout_button);
        logout.setText(LanguageUtil.getText(getActivity(), "LOGOUT"));
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).showLogoutDialog();
            }
        });

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (NavigationDrawerCallback) context;
    }

    /**
     * Called by MainActivity when the logout is confirmed: removes the user and the protected
     * entries, then shows the login screen on the root menu, so Back rebuilds no screen of the user.
     */
    public void logoutUser() {
        DataSynchronizer.getInstance(getActivity()).logout();
        User.setUserLoggedIn(getActivity(), false);
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so after the next
        // screen is shown, Back leads to the root screen.
        getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Called after the flag is cleared, so the host sees the user as logged out.
        mCallback.onUserSelected();
    }

    public class GetAvailableLanguagesTask extends AsyncTask<Void, Void, Map<String, String>> {
        Context context;

        public GetAvailableLanguagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            // Any exception, such as a network failure, becomes a null result, which onPostExecute
            // ignores.
            try {
                return DataSynchronizer.getInstance(context).getAvailableLanguages();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> languages) {
            if (languages == null || getActivity() == null) {
                return;
            }
            // The map is replaced, not merged, so names from an earlier load do not linger.
            availableLanguages = languages;
            languagesAdapter.clear();
            languagesAdapter.addAll(languages.keySet());
            // Selects the name whose code equals the user's stored default; when none matches, the
            // spinner keeps its first item.
            for (String name : languages.keySet()) {
                if (languages.get(name).equals(mUser.getDefaultLanguage())) {
                    ((Spinner) fragmentView.findViewById(R.id.my_account_default_language))
                            .setSelection(languagesAdapter.getPosition(name));
                }
            }
        }
    }

    public class UpdateUserTask extends AsyncTask<Void, Void, Boolean> {
        Context context;

        public UpdateUserTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Sends the edits to the server, then stores the same user object locally; createUser
            // replaces the single stored row and keeps the token and password that mUser already
            // holds.
            DataSynchronizer.getInstance(context).updateUser(mUser.getFirstName(), mUser.getLastName(), mUser.getDefaultLanguage());
            DatabaseHelper.getHelper(context).getUserDao().createUser(mUser);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Shows the success text only while the fragment is still attached to an activity.
            if (getActivity() != null) {
                updateUiWithMessage(true, LanguageUtil.getText(getActivity(), "SUCCESS"));
            }
        }
    }

    /**
     * An error paints the box in the error color, while a success leaves the background as is, so
     * after an error the box keeps the error color.
     */
    private void updateUiWithMessage(boolean success, String message) {
        TextView infoBox = (TextView) fragmentView.findViewById(R.id.info_my_account);
        if (!success) {
            infoBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.error_color));
        }
        infoBox.setText(message);
    }
}
