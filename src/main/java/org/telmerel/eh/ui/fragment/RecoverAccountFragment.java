/*
 * Lets a user request an account reset by entering an email address. The button checks
 * connectivity, stores the entered text in mUserName, hides the input and starts a
 * ResetPasswordTask, which calls DataSynchronizer.forgotPassword in the background. When the task
 * ends, a failure brings the input and button back, and updateUiWithMessage writes the outcome
 * into the info box that first held the instructions. Only mUserName is kept when the fragment is
 * recreated.
 */
package org.telmerel.eh.ui.fragment;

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
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.util.LanguageUtil;

public class RecoverAccountFragment extends Fragment {

    public static final String ARG_USER_NAME = "username";
    public static final String ARG_FIRST_NAME = "first_name";
    public static final String ARG_LAST_NAME = "last_name";

    View fragmentView;

    /**
     * The address sent with the request; it is restored from saved state but not written back into
     * the input field.
     */
    String mUserName;

    private ResetPasswordTask mResetPasswordTask = null;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mUserName = savedInstanceState.getString(ARG_USER_NAME);
        }

        fragmentView = inflater.inflate(R.layout.fragment_recover_account, container, false);

        ConnectionDetector.isConnectedToInternet(getActivity());

        TextView recoverButton = (TextView) fragmentView.findViewById(R.id.recover_account_button);
        recoverButton.setText(LanguageUtil.getText(getActivity(), "SEND_REQUEST"));
        recoverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a connection no task starts, and the error goes to the info box while
                // the input stays visible.
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    TextView emailTextView = (TextView) fragmentView.findViewById(R.id.recover_account_username);
                    // The field and the button container are hidden while the request runs, so
                    // it cannot be sent twice; a failure shows them again for another try.
                    mUserName = emailTextView.getText().toString();
                    emailTextView.setVisibility(View.GONE);
                    fragmentView.findViewById(R.id.recover_account_button_container).setVisibility(View.GONE);
                    mResetPasswordTask = new ResetPasswordTask();
                    mResetPasswordTask.execute();
                } else {
                    if (getActivity() != null) {
                        String error = LanguageUtil.getText(getActivity(), "RECOVER_ACCOUNT_CONNECTION_ERROR");
                        updateUiWithMessage(false, error);
                    }
                }
            }
        });

        ((TextView)fragmentView.findViewById(R.id.create_account_title)).setText(LanguageUtil.getText(getActivity(), "RECOVER_ACCOUNT"));
        ((TextView)fragmentView.findViewById(R.id.info_recover_account)).setText(LanguageUtil.getText(getActivity(), "ENTER_EMAIL"));

        ((EditText)fragmentView.findViewById(R.id.recover_account_username)).setHint(LanguageUtil.getText(getActivity(), "EMAIL_ADDRESS"));

        return fragmentView;
    }

    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString(ARG_USER_NAME, mUserName);
    }

    /**
     * Sends the reset request off the main thread; any exception becomes a false result, and its
     * message, or the general failure text if it has none, is shown to the user.
     */
    public class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays empty on success; on failure it holds the exception's message, which may be null.
         */
        String errorMessage = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs on a background thread; any exception from the call, not only network
                // errors, ends in the failure path.
                DataSynchronizer.getInstance(getActivity()).forgotPassword(mUserName);
                return true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the reference once the task has finished.
            mResetPasswordTask = null;
            if (!success) {
                fragmentView.findViewById(R.id.recover_account_username).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.recover_account_button_container).setVisibility(View.VISIBLE);
            }
            updateUiWithMessage(success, errorMessage);
        }
    }

    /**
     * Shows the outcome of the request in the info box
     */
    private void updateUiWithMessage(boolean success, String message) {
        TextView infoBox = (TextView) fragmentView.findViewById(R.id.info_recover_account);

        // The activity is null once the fragment is detached, for example when the task finishes
        // after the user has left; the message then becomes empty.
        FragmentActivity fragmentActivity = getActivity();
        if (success) {
            // Success removes the error color that an earlier failed attempt may have set.
            infoBox.setBackground(null);
            message = fragmentActivity != null ?
                    LanguageUtil.getText(getActivity(), "REQUEST_SENT") : "";
        } else {
            if (fragmentActivity != null) {
                infoBox.setBackgroundColor(
                        ContextCompat.getColor(fragmentActivity, R.color.error_color)
                );
                // An exception with a null or empty message falls back to the general connection
                // error text.
                if (message == null || message.isEmpty()) {
                    message = LanguageUtil.getText(fragmentActivity, "RECOVER_ACCOUNT_CONNECTION_ERROR");
                }
            } else {
                message = "";
            }
        }

        infoBox.setText(message);
    }
}
