/*
 * Login screen. It labels its views with translated texts, checks that both fields are filled and
 * that a connection exists, then hides the button row and runs LoginTask in the background. The
 * task fetches the user's details, stores them as the current user and marks the user as logged
 * in. On the main thread its result either goes to the host through NavigationDrawerCallback or
 * brings the button row back with an error text.
 */
package org.telmerel.eh.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.telmerel.eh.R;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.util.LanguageUtil;

/**
 * Screen that logs a user in with user name and password; on success the account screen follows.
 */
public class LoginFragment extends Fragment {

    View fragmentView;
    /**
     * Copied from the fields at click time, so the background task uses the values typed when the
     * login started.
     */
    String mUserName;
    String mPassword;
    NavigationDrawerCallback mCallback;
    private LoginTask mLoginTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        ((TextView) fragmentView.findViewById(R.id.login_title)).setText(LanguageUtil.getText(getActivity(), "LOGIN"));
        ((TextView) fragmentView.findViewById(R.id.info_login)).setText(LanguageUtil.getText(getActivity(), "LOGIN_INFO_DESCRIPTION"));
        final EditText userName = (EditText) fragmentView.findViewById(R.id.login_username);
        userName.setHint(LanguageUtil.getText(getActivity(), "EMAIL_ADDRESS"));
        final EditText password = (EditText) fragmentView.findViewById(R.id.login_password);
        password.setHint(LanguageUtil.getText(getActivity(), "PASSWORD"));

        TextView loginButton = (TextView) fragmentView.findViewById(R.id.login_button);
        loginButton.setText(LanguageUtil.getText(getActivity(), "LOGIN"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mUserName = userName.getText().toString();
                mPassword = password.getText().toString();
                // Checks run in order and stop at the first problem, so an empty user name hides a
                // missing password; neither empty case sends a request.
                if (mUserName.isEmpty()) {
                    userName.setError(LanguageUtil.getText(getActivity(), "EMAIL_MISSING"));
                } else if (mPassword.isEmpty()) {
                    password.setError(LanguageUtil.getText(getActivity(), "PASSWORD_MISSING"));
                } else if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    // With the button row hidden, a second tap cannot start another task while
                    // this one runs; onPostExecute shows the row again only on failure.
                    fragmentView.findViewById(R.id.login_button_container).setVisibility(View.GONE);
                    mLoginTask = new LoginTask(getActivity().getApplicationContext());
                    mLoginTask.execute();
                } else {
                    // With no connection the error shows in the info box and the button row stays
                    // visible.
                    updateUiWithMessage(LanguageUtil.getText(getActivity(), "CONNECTION_ERROR"));
                }
            }
        });

        TextView forgotPassword = (TextView) fragmentView.findViewById(R.id.forgot_password_link);
        forgotPassword.setText(LanguageUtil.getText(getActivity(), "FORGOT_PASSWORD"));
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallback.onForgotPassword();
            }
        });
        TextView createAccount = (TextView) fragmentView.findViewById(R.id.create_account_link);
        createAccount.setText(LanguageUtil.getText(getActivity(), "CREATE_ACCOUNT"));
        createAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallback.onCreateAccount();
            }
        });

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement NavigationDrawerCallback; the
        // click handlers and the task rely on mCallback being set here.
        mCallback = (NavigationDrawerCallback) context;
    }

    /**
     * Asks the server for the user's details; a null user means wrong credentials or no answer.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        Context context;

        public LoginTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; any null result counts as failure, whatever its cause.
            User user = DataSynchronizer.getInstance(context).getUserDetails(mUserName, mPassword);
            if (user == null) {
                return false;
            }
            // The user is stored as current and flagged as logged in before the screen changes, so
            // the screen opened next can read it.
            User.setUser(user);
            User.setUserLoggedIn(context, true);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mLoginTask = null;
            // The fragment may have been detached while the request ran; then there is no activity
            // to show a result in, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            if (success) {
                // Navigation is left to the host activity.
                mCallback.onUserSelected();
            } else {
                fragmentView.findViewById(R.id.login_button_container).setVisibility(View.VISIBLE);
                updateUiWithMessage(LanguageUtil.getText(getActivity(), "LOGIN_FAILED"));
            }
        }
    }

    /**
     * Paints the info box in the error color and writes the message. This is skipped when the
     * fragment has no activity, because the color lookup needs a context; the box keeps the error
     * color afterwards.
     */
    private void updateUiWithMessage(String errorMessage) {
        TextView infoBox = (TextView) fragmentView.findViewById(R.id.info_login);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            infoBox.setBackgroundColor(ContextCompat.getColor(fragmentActivity, R.color.error_color));
            infoBox.setText(errorMessage);
        }
    }
}
