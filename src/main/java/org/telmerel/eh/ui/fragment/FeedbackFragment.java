/*
 * Builds a feedback form whose title, labels and input hints are looked up by key through
 * LanguageUtil, and fills in the name and email for a logged-in user. A tap on the send button
 * first checks connectivity, then copies the three inputs into mFullName, mEmail and mMessage and
 * checks them one at a time, putting the first failing message in place of the info label. When
 * every check passes, showProgress swaps the form for a spinner and a FeedbackTask reads those
 * same fields to build a Feedback for DataSynchronizer. On success the task opens MainActivity; on
 * failure it brings the form back and shows an error.
 */
package org.telmerel.eh.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.model.Feedback;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.util.LanguageUtil;

public class FeedbackFragment extends Fragment
{
	/**
	 * Bundle keys that onCreateView reads to restore the three form values.
	 */
	public static final String ARG_NAME = "name";
	public static final String ARG_EMAIL = "email";
	public static final String ARG_MESSAGE = "message";

    /**
     * Set when a send starts; onPostExecute sets it back to null.
     */
    private FeedbackTask mFeedbackTask = null;

    /**
     * Filled from the inputs on each accepted tap, before the task starts, and read by
     * FeedbackTask on its background thread.
     */
    String mFullName;
	String mEmail;
	String mMessage;

	/**
	 * Root of the inflated layout; the click handler and fillUserData find the inputs through it.
	 */
	View fragmentView;

	private View mFeedbackFormView;
	private View mProgressView;
	private View mFeedbackButtonContainer;

	private TextView feedbackInfo;
	private TextView feedbackError;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Null on first creation, so the three values stay null until the first send tap.
		if (savedInstanceState != null)
		{
			mFullName = savedInstanceState.getString(ARG_NAME);
			mEmail = savedInstanceState.getString(ARG_EMAIL);
			mMessage = savedInstanceState.getString(ARG_MESSAGE);
		}

		fragmentView = inflater.inflate(R.layout.fragment_feedback, container, false);

		// Action button
		TextView sendButton = (TextView) fragmentView.findViewById(R.id.send_button);
		sendButton.setText(LanguageUtil.getText(getActivity(), "SEND"));
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Connectivity is checked before any input is read, so with no connection only the
				// connection error is shown and no field is checked.
				if (ConnectionDetector.isConnectedToInternet(getActivity()))
				{
					// The inputs are read at tap time, so text typed over prefilled user data is
					// what gets sent.
					TextView fullNameTextView = (TextView) fragmentView.findViewById(R.id.full_name);
					mFullName = fullNameTextView.getText().toString();

					TextView emailTextView = (TextView) fragmentView.findViewById(R.id.email);
					mEmail = emailTextView.getText().toString();

					TextView messageTextView = (TextView) fragmentView.findViewById(R.id.message);
					mMessage = messageTextView.getText().toString();

					// Check for a valid full name.
					if (mFullName == null || TextUtils.isEmpty(mFullName))
					{
						// The checks stop at the first failure: an empty name with a bad email
						// shows only NAME_MISSING.
						setError(LanguageUtil.getText(getActivity(), "NAME_MISSING"));
					}
					// Check for a valid email address.
					else if (TextUtils.isEmpty(mEmail))
					{

						setError(LanguageUtil.getText(getActivity(), "EMAIL_MISSING"));
					}
					else if (!isEmailValid(mEmail))
					{
						// Reached only when the email is not empty, so isEmailValid never sees an
						// empty string here.
						setError(LanguageUtil.getText(getActivity(), "ERROR_INVALID_EMAIL"));
					}

					// Check for a valid message.
					else if (mMessage == null || TextUtils.isEmpty(mMessage))
					{
						setError(LanguageUtil.getText(getActivity(), "MESSAGE_MISSING"));
					}
					else
					{
						// The form is hidden before the task starts, so the button cannot be
						// tapped again while sending.
						showProgress(true);
						// Kick off a background task to perform sending feedback.
						mFeedbackTask = new FeedbackTask();
						mFeedbackTask.execute((Void) null);
					}
				}
				else
				{
					// getActivity returns null once the fragment is detached, and the lookup needs
					// an activity.
					if (getActivity() != null)
					{
						String errorMessage = LanguageUtil.getText(getActivity(), "FEEDBACK_CONNECTION_ERROR");
						showErrorMessage(errorMessage);
					}
				}
			}
		});

		mFeedbackFormView = fragmentView.findViewById(R.id.feedback_form);
		mProgressView = fragmentView.findViewById(R.id.feedback_progress);
		mFeedbackButtonContainer = fragmentView.findViewById(R.id.send_button_container);

		// Labels
		feedbackInfo = (TextView) fragmentView.findViewById(R.id.feedback_info);
		feedbackInfo.setText(LanguageUtil.getText(getActivity(), "SEND_US_YOUR_FEEDBACK"));
		feedbackError = (TextView) fragmentView.findViewById(R.id.feedback_error);
		feedbackError.setText(LanguageUtil.getText(getActivity(), "COULD_NOT_SEND"));

		TextView feedbackTitleText = (TextView) fragmentView.findViewById(R.id.feedback_title);
		feedbackTitleText.setText(LanguageUtil.getText(getActivity(), "FEEDBACK"));

		// Inputs
		EditText fullnameInput = (EditText) fragmentView.findViewById(R.id.full_name);
		fullnameInput.setHint(LanguageUtil.getText(getActivity(), "FULL_NAME"));

		EditText emailInput = (EditText) fragmentView.findViewById(R.id.email);
		emailInput.setHint(LanguageUtil.getText(getActivity(), "YOUR_EMAIL_ADDRESS"));

		EditText messageInput = (EditText) fragmentView.findViewById(R.id.message);
		messageInput.setHint(LanguageUtil.getText(getActivity(), "MESSAGE"));

		// Prefill runs only for a logged-in user; otherwise the name and email inputs start empty.
		if (User.getUserLoggedIn(getActivity()))
		{
			fillUserData();
		}

		return fragmentView;
	}

	private boolean isEmailValid(String email)
	{
		// Accepts any text containing '@': "a@" passes, "ab" fails.
		return email.contains("@");
	}

	private void setError(String message)
	{
		// The error replaces the info label, and nothing here shows the info label again.
		feedbackInfo.setVisibility(View.GONE);
		feedbackError.setVisibility(View.VISIBLE);

		feedbackError.setText(message);
	}

	private void fillUserData()
	{
		User user = User.getUser(getActivity());

		// A first name "Ana" and last name "Lee" give "Ana Lee".
		String fullname = user.getFirstName() + " " + user.getLastName();

		TextView fullNameTextView = (TextView) fragmentView.findViewById(R.id.full_name);
		fullNameTextView.setText(fullname);

		TextView emailTextView = (TextView) fragmentView.findViewById(R.id.email);
		// The account user name is placed in the email input.
		emailTextView.setText(user.getUserName());
	}

	private void showErrorMessage(String message)
	{
		// The progress view is hidden first so the error label, which sits with the form, can be
		// seen.
		showProgress(false);
		setError(message);
	}

	/**
	 * Shows the progress UI and hides the feedback form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// The system's short animation duration in milliseconds, shared by all three fades.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is set at once, and each end listener sets the same value again after its
			// fade finishes.
			mFeedbackFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mFeedbackButtonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
			mFeedbackFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mFeedbackFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mFeedbackButtonContainer.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mFeedbackButtonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			// Without animation the same visibility swap happens at once.
			mFeedbackFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mFeedbackButtonContainer.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Represents an asynchronous task used to send feedback information over the network.
	 */
	public class FeedbackTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Any exception while building or sending the feedback turns into a false result
			// instead of escaping the task.
			try
			{
				Feedback feedback = new Feedback();
				feedback.setEmailFrom(mEmail);
				feedback.setFullName(mFullName);
				feedback.setMessage(mMessage);

				// The feedback is sent on the background thread, never on the UI thread.
				DataSynchronizer.getInstance(getActivity()).sendFeedback(feedback);
			}
			catch (Exception e)
			{
				System.out.println("full name: " + mFullName + ", email: " + mEmail);
				e.printStackTrace();

				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Cleared first, so the field is null whichever branch runs.
			mFeedbackTask = null;
			FragmentActivity activity = getActivity();
			// A true result means sendFeedback returned without throwing.
			if (success)
			{
				System.out.println("success");
				if (activity != null)
				{
					// Opens MainActivity only while the fragment is still attached to an activity.
					Intent i = new Intent(activity, MainActivity.class);
					startActivity(i);
				}
			}
			else
			{
				if(activity != null)
				{
					// Brings the form back and shows COULD_NOT_SEND in place of the info label.
					showErrorMessage(LanguageUtil.getText(getActivity(), "COULD_NOT_SEND"));
				}

			}
		}
	}

}
