/*
 * Runs a password change screen: the view shows three localized password fields and a button, and
 * a click reads the fields, hides them and the button, and starts a background task that calls
 * DataSynchronizer.changePassword. When the task ends, its result goes to updateUiWithMessage,
 * which writes a success or failure text into the info label. When there is no connection, no task
 * starts and the connection error text is shown at once. The last submitted values are kept in the
 * instance state under the ARG keys.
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

public class ChangePasswordFragment extends Fragment {
    /**
     * The same keys are used by onSaveInstanceState to write and by onCreateView to read, so they
     * must stay in step.
     */
    public static final String ARG_OLD_PASSWORD = "old";
    public static final String ARG_NEW_PASSWORD = "new";
    public static final String ARG_CONFIRM_PASSWORD = "confirm";

    /**
     * Filled only at click time or from the saved state; they stay null before the first submit
     * and are the values the task sends.
     */
    String mOldPassword;
    String mNewPassword;
    String mConfirmPassword;
    View fragmentView;
    /**
     * Non-null only while a task runs, from the click that starts it until onPostExecute clears
     * it.
     */
    private ChangePasswordTask mChangePasswordTask = null;


    public ChangePasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Null on first creation; restored values go back into these fields only, not into the
        // EditText views.
        if (savedInstanceState != null) {
            mOldPassword = savedInstanceState.getString(ChangePasswordFragment.ARG_OLD_PASSWORD);
            mNewPassword = savedInstanceState.getString(ChangePasswordFragment.ARG_NEW_PASSWORD);
            mConfirmPassword = savedInstanceState.getString(ChangePasswordFragment.ARG_CONFIRM_PASSWORD);
        }
        // Kept in a field because the click handler, the task and updateUiWithMessage all look up
        // views through it after this method returns.
        fragmentView = inflater.inflate(R.layout.fragment_change_password, container, false);
        ((TextView) fragmentView.findViewById(R.id.change_password_title)).setText(LanguageUtil.getText(getActivity(), "CHANGE_PASSWORD"));
        ((TextView) fragmentView.findViewById(R.id.info_change_password)).setText(LanguageUtil.getText(getActivity(), "ENTER_OLD_NEW_PASSWORD"));
        ((EditText) fragmentView.findViewById(R.id.old_password)).setHint(LanguageUtil.getText(getActivity(), "OLD_PASSWORD"));
        ((EditText) fragmentView.findViewById(R.id.new_password)).setHint(LanguageUtil.getText(getActivity(), "NEW_PASSWORD"));
        ((EditText) fragmentView.findViewById(R.id.confirm_password)).setHint(LanguageUtil.getText(getActivity(), "CONFIRM_PASSWORD"));

        TextView changePasswordButton =
                (TextView)fragmentView.findViewById(R.id.change_password_button);
        changePasswordButton.setText(LanguageUtil.getText(getActivity(), "CHANGE_PASSWORD"));
        changePasswordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Check whether we are online, if not, inform the user to try it again later
                        if(ConnectionDetector.isConnectedToInternet(getActivity())) {


                            // Hide the password fields
                            TextView textView;
                            // Each value is read before its field is hidden; empty text is passed
                            // on unchanged, as no check is made here.
                            textView = (TextView) fragmentView.findViewById(R.id.old_password);
                            mOldPassword = textView.getText().toString();
                            textView.setVisibility(View.GONE);
                            textView = (TextView)fragmentView.findViewById(R.id.new_password);
                            mNewPassword = textView.getText().toString();
                            textView.setVisibility(View.GONE);
                            textView = (TextView)fragmentView.findViewById(R.id.confirm_password);
                            mConfirmPassword = textView.getText().toString();
                            textView.setVisibility(View.GONE);

                            // Hiding the button blocks a second submit while the task runs. A
                            // failure brings the fields and button back for another try.
                            fragmentView.findViewById(R.id.change_password_button_container).setVisibility(View.GONE);

                            // A new task is made on each submit, because an AsyncTask instance can
                            // be executed only once.
                            mChangePasswordTask = new ChangePasswordTask();
                            mChangePasswordTask.execute();
                        }
                        else        // We are offline
                        {
                            // getActivity is null when the fragment is detached, and then nothing
                            // is shown.
                            if (getActivity() != null) {
                                String message = LanguageUtil.getText(getActivity(), "CHANGE_PASSWORD_CONNECTION_ERROR");
                                updateUiWithMessage(false, message);
                            }
                        }
                    }
                }
        );

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no submit has happened, null values are stored and restore as null.
        outState.putString(ARG_OLD_PASSWORD, mOldPassword);
        outState.putString(ARG_NEW_PASSWORD, mNewPassword);
        outState.putString(ARG_CONFIRM_PASSWORD, mConfirmPassword);
    }

    /**
     * Represents an asynchronous task used to change the user's password.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays empty on success; on failure it holds the exception message, which may be null and
         * is then replaced with the general failure text.
         */
        String errorMessage = "";
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Success means only that changePassword returned without throwing; any exception
            // counts as a failure.
            boolean passwordChanged = false;
            try {
                DataSynchronizer.getInstance(getActivity()).changePassword(mOldPassword, mNewPassword, mConfirmPassword);
                passwordChanged = true;
            } catch(Exception e) {
                // getMessage may return null; updateUiWithMessage then shows the general failure
                // text.
                errorMessage = e.getMessage();
            }
            return passwordChanged;
        }

        @Override
        protected void onPostExecute(final Boolean passwordChanged) {
            // Cleared first, so the fragment holds no finished task whatever the outcome.
            mChangePasswordTask = null;
            if (!passwordChanged) {
                fragmentView.findViewById(R.id.old_password).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.new_password).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.confirm_password).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.change_password_button_container).setVisibility(View.VISIBLE);
            }
            // On success errorMessage is still empty, and updateUiWithMessage replaces it with the
            // confirmation.
            updateUiWithMessage(passwordChanged, errorMessage);
        }
    }

    /**
     * Shows a failure message as given, or the general failure text if it has none, on the error
     * color. On success the given message is replaced with the localized confirmation.
     */
    private void updateUiWithMessage(boolean success, String message) {
        TextView infoLabel = (TextView)fragmentView.findViewById(R.id.info_change_password);

        FragmentActivity activity = getActivity();
        if (success) {
            // Removes the error color left by an earlier failure.
            infoLabel.setBackground(null);
            if (activity != null) {
                message = LanguageUtil.getText(getActivity(), "HAS_BEEN_CHANGED");
            } else {
                // Without an activity no localized text can be read, so the label is emptied.
                message = "";
            }
        } else {
            // Without an activity, a failure shows the given message with no color and no fallback
            // text.
            if (activity != null) {
                // The color is set on failure and cleared again on success.
                infoLabel.setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.error_color));
                // For example, an exception with a null message reaches here as null and is
                // replaced. The offline path already passes a non-empty text, so it is kept.
                if (message == null || message.isEmpty()) {
                    message = LanguageUtil.getText(activity, "CHANGE_PASSWORD_CONNECTION_ERROR");
                }
            }
        }
        infoLabel.setText(message);
    }
}
