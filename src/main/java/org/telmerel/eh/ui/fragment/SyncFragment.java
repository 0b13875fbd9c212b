/*
 * Runs the content-sync screen. On resume it does one of three things: checks the server for
 * updated entries in a background task, restores the in-progress view of a running SyncService, or
 * reports the result of a sync this fragment started. The check runs in CheckNewEntriesTask, whose
 * onPostExecute passes text and button visibilities to updateUiAfterEntryCheck. The Synchronise
 * button starts SyncService and swaps its own listener between startSyncOnclickListener and
 * onclickCancel. Three switches store sync choices in default SharedPreferences, and the shared
 * state lives in isCheckActive, didStartSync, savedProgress and the static
 * SyncService.isSyncActive flag.
 */
package org.telmerel.eh.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.sync.SyncService;
import org.telmerel.eh.util.LanguageUtil;

/**
 * The host activity is assumed to be a MainActivity, because the start button and onResume cast
 * getActivity() to it to call registerBroadcast.
 */
public class SyncFragment extends Fragment {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; ARG_PROGRESS
     * carries barProgress, which comes back as savedProgress.
     */
    public static String ARG_CHECK_ACTIVE = "check_active";
    public static String ARG_DID_START_SYNC = "did_start_sync";
    public static String ARG_PROGRESS = "progress";

    /**
     * Set by checkEntries and cleared in onPostExecute only while the fragment is still added;
     * nothing else in this class reads it.
     */
    private CheckNewEntriesTask mCheckEntriesTask;
    private SharedPreferences prefs;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * runnables posted from onPostExecute run on that thread.
     */
    private Handler handler = new Handler();
    private TextView textViewUpdatesFound;
    private ProgressBar progressBar;
    /**
     * isCheckActive blocks a new check while one is marked running or a sync is shown as active;
     * didStartSync records that this fragment's button launched the service, so onResume can tell
     * a finished sync from a fresh visit.
     */
    private boolean isCheckActive = false, didStartSync = false;
    View syncActionButtons;
    Switch switchSyncAttachments, switchSyncPdf, switchSyncEpub;
    TextView toggleSyncButton;
    View fragmentView;
    /**
     * barProgress mirrors the last value passed to setProgressBarProgress and is what gets saved;
     * savedProgress is the restored value, applied when the bar is shown again.
     */
    private int barProgress, savedProgress = 0;
    /**
     * Only saved and restored here, alongside the other state.
     */
    boolean isLanguageChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved bundle wins over fragment arguments; the language flag comes from whichever one
        // exists and stays false if neither does.
        if (savedInstanceState != null) {
            isCheckActive = savedInstanceState.getBoolean(ARG_CHECK_ACTIVE);
            didStartSync = savedInstanceState.getBoolean(ARG_DID_START_SYNC);
            savedProgress = savedInstanceState.getInt(ARG_PROGRESS);
            isLanguageChanged = savedInstanceState
                    .getBoolean(LanguageFragment.ARG_LANGUAGE_CHANGED);
        } else if (getArguments() != null) {
            isLanguageChanged = getArguments().getBoolean(LanguageFragment.ARG_LANGUAGE_CHANGED);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        fragmentView = inflater.inflate(R.layout.fragment_sync, container, false);
        syncActionButtons = fragmentView.findViewById(R.id.sync_action_buttons);

        switchSyncAttachments = (Switch) fragmentView.findViewById(R.id.switch_sync_attachments);
        // Each switch is set from its stored preference, which defaults to off, before its
        // listener is attached, so this initial setChecked never triggers the delete prompt.
        switchSyncAttachments.setChecked(prefs.getBoolean(getString(R.string.sync_attachments_key), false));
        switchSyncAttachments.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning a switch off only asks first; the preference stays true until the
                // dialog's Yes branch deletes the files and writes false, and cancelling the
                // dialog counts as No. Turning it on is stored at once.
                if (!isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(buttonView.getContext());
                    builder.setMessage(LanguageUtil.getText(getActivity(), "DELETE_ATTACHMENTS_WARNING")).setPositiveButton("Yes", dialogClickListenerAttachments)
                            .setNegativeButton("No", dialogClickListenerAttachments)
                            .setOnCancelListener(dialog -> dialogClickListenerAttachments.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)).show();
                } else {
                    prefs.edit().putBoolean(getString(R.string.sync_attachments_key), isChecked).apply();
                }
            }
        });

        switchSyncPdf = (Switch) fragmentView.findViewById(R.id.switch_sync_pdf);
        switchSyncPdf.setChecked(prefs.getBoolean(getString(R.string.sync_pdf_key), false));
        switchSyncPdf.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the attachments switch, using the PDF warning,
                // dialogClickListenerPdf and sync_pdf_key.
                if (!isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(buttonView.getContext());
                    builder.setMessage(LanguageUtil.getText(getActivity(), "DELETE_PDF_WARNING")).setPositiveButton("Yes", dialogClickListenerPdf)
                            .setNegativeButton("No", dialogClickListenerPdf)
                            .setOnCancelListener(dialog -> dialogClickListenerPdf.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)).show();
                } else {
                    prefs.edit().putBoolean(getString(R.string.sync_pdf_key), isChecked).apply();
                }
            }
        });
        switchSyncEpub = (Switch) fragmentView.findViewById(R.id.switch_sync_epub);
        switchSyncEpub.setChecked(prefs.getBoolean(getString(R.string.sync_epub_key), false));

        switchSyncEpub.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern again for EPUBs, using dialogClickListenerEpub and sync_epub_key.
                if (!isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(buttonView.getContext());
                    builder.setMessage(LanguageUtil.getText(getActivity(), "DELETE_EPUBS_WARNING")).setPositiveButton("Yes", dialogClickListenerEpub)
                            .setNegativeButton("No", dialogClickListenerEpub)
                            .setOnCancelListener(dialog -> dialogClickListenerEpub.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)).show();
                } else {
                    prefs.edit().putBoolean(getString(R.string.sync_epub_key), isChecked).apply();
                }
            }
        });
        textViewUpdatesFound = (TextView) fragmentView.findViewById(R.id.updates_found);
        // The action row and the progress bar start hidden; checkEntries, updateUiAfterEntryCheck
        // or onResume reveal them once the state is known.
        syncActionButtons.setVisibility(View.GONE);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        textViewUpdatesFound.setText(LanguageUtil.getText(getActivity(), "CHECKING_FOR_UPDATES"));
        toggleSyncButton = (TextView) fragmentView.findViewById(R.id.button_synchronise);
        toggleSyncButton.setText(LanguageUtil.getText(getActivity(), "SYNCHRONIZE"));
        // The button begins in start mode; startSyncOnclickListener replaces this listener with
        // onclickCancel, and cancelling swaps it back.
        toggleSyncButton.setOnClickListener(startSyncOnclickListener);
        fragmentView.findViewById(R.id.button_skip_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip opens MainActivity directly, without running a check or a sync.
                Intent i = new Intent(getActivity(), MainActivity.class);
                startActivity(i);
            }
        });
        ((TextView) fragmentView.findViewById(R.id.button_skip_sync)).setText(LanguageUtil.getText(getActivity(), "SKIP"));

        ((TextView) fragmentView.findViewById(R.id.sync_title)).setText(LanguageUtil.getText(getActivity(), "SYNC_CONTENT"));
        ((Switch) fragmentView.findViewById(R.id.switch_sync_attachments)).setText(LanguageUtil.getText(getActivity(), "SYNC_ATTACHMENTS"));
        ((TextView) fragmentView.findViewById(R.id.sync_attachments_description)).setText(LanguageUtil.getText(getActivity(), "SYNC_ATACHMENTS_EACH_ENTRY"));
        ((Switch) fragmentView.findViewById(R.id.switch_sync_pdf)).setText(LanguageUtil.getText(getActivity(), "SYNC_PDF_ENTRY_FORMAT"));
        ((TextView) fragmentView.findViewById(R.id.sync_pdfs_description)).setText(LanguageUtil.getText(getActivity(), "SYNC_ATTACMENT_EACH_ENTRY_DESC"));
        ((Switch) fragmentView.findViewById(R.id.switch_sync_epub)).setText(LanguageUtil.getText(getActivity(), "SYNC_ENTRY_EPUB_FORMAT"));
        ((TextView) fragmentView.findViewById(R.id.sync_epubs_description)).setText(LanguageUtil.getText(getActivity(), "SYNC_EPUB_EACH_ENTRY"));


        return fragmentView;
    }

    /**
     * Runs the entry check off the main thread. Its localised strings are read in the constructor
     * on the caller's thread, so doInBackground only formats a count and the UI step only reads
     * stored text.
     */
    public class CheckNewEntriesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * message holds the status text set in doInBackground and read later by the runnable
         * posted from onPostExecute.
         */
        private String message = "", nEntriesForUpdateFormatString, unableToConnectMessage, noEntriesSkipButtonTitle, initialSyncDoneKey;
        Context context;

        public CheckNewEntriesTask(Context context) {
            this.context = context;
            nEntriesForUpdateFormatString = LanguageUtil.getText(getActivity(), "N_ENTRIES_FOR_UPDATE");
            unableToConnectMessage = LanguageUtil.getText(getActivity(), "UNABLE_TO_CONNECT");
            initialSyncDoneKey = context.getString(R.string.initial_sync_done);
            noEntriesSkipButtonTitle = LanguageUtil.getText(getActivity(), "OK");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // If the fragment has lost its activity, the task returns false and message keeps its
            // initial value.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return false;
            }
            DataSynchronizer dataSynchronizer = DataSynchronizer.getInstance(activity);
            // If EntriesForUpdate already reports a check in progress, nothing is fetched, message
            // keeps its initial value, and the task still returns true.
            if (!EntriesForUpdate.getInstance().isChecking()) {
                try {
                    dataSynchronizer.checkEntries(activity);
                    dataSynchronizer.sendAddedEntriesIfNeededAndSyncBackpack();
                    // The count comes from the updated-entries list after both calls have
                    // finished; for example, three updated entries pass 3 into the
                    // N_ENTRIES_FOR_UPDATE format string.
                    message = String.format(nEntriesForUpdateFormatString, EntriesForUpdate.getInstance().getUpdatedEntries().size());
                    isCheckActive = false;
                    EntriesForUpdate.getInstance().setIsChecking(false);
                } catch (Exception e) {
                    message = unableToConnectMessage;
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // When the fragment is detached, this step is skipped entirely: no view is touched and
            // mCheckEntriesTask is not cleared.
            if (SyncFragment.this.isAdded()) {
                mCheckEntriesTask = null;
                // Posting through the handler queues the view update as its own message, which
                // runs after the current callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String skipButtonText = null;
                        // already we have a successful sync
                        boolean initialSyncDone = prefs.getBoolean(initialSyncDoneKey, false);


                        int entriesForUpdatesSize = EntriesForUpdate.getInstance() != null ? EntriesForUpdate.getInstance().getUpdatedEntries().size() : 0;
                        // Example: initial sync done with 0 entries gives a GONE sync button and a
                        // VISIBLE skip button labelled OK. Five entries with no initial sync gives
                        // sync VISIBLE and skip GONE, with the skip label unchanged. Zero entries
                        // with no initial sync hides both buttons, so the whole action row is
                        // hidden.
                        int visibilitySyncButton = entriesForUpdatesSize > 0 ? View.VISIBLE : View.GONE;
                        if (initialSyncDone && entriesForUpdatesSize == 0) {
                            skipButtonText = noEntriesSkipButtonTitle;
                        }

                        // Skip is only offered once a sync has completed before, as read from
                        // preferences.
                        int visibilitySkipButton = initialSyncDone ? View.VISIBLE : View.GONE;
                        // The task's message becomes the status line, and the null sync button text
                        // keeps the sync button's current label.
                        updateUiAfterEntryCheck(message, null, visibilitySyncButton, skipButtonText, visibilitySkipButton);
                    }
                });
            }
        }
    }

    /**
     * Applies one entry-check outcome to the views. Null texts keep the current labels, and the
     * action row is shown exactly when at least one button is visible and EntriesForUpdate exists.
     */
    private void updateUiAfterEntryCheck(String updateCheckText, String syncButtonText, int syncButtonVisibility, String
            skipButtonText, int skipButtonVisibility) {
        if (textViewUpdatesFound != null && updateCheckText != null) {
            textViewUpdatesFound.setText(updateCheckText);
        }
        if (syncActionButtons != null && EntriesForUpdate.getInstance() != null) {
            int visibilitySyncActions = syncButtonVisibility == View.VISIBLE || skipButtonVisibility == View.VISIBLE ? View.VISIBLE : View.GONE;
            syncActionButtons.setVisibility(visibilitySyncActions);
        }
        if (fragmentView != null) {
            // Looked up again from fragmentView; this is the same view id that toggleSyncButton
            // holds.
            TextView syncButton = (TextView) fragmentView.findViewById(R.id.button_synchronise);
            if (syncButtonText != null) {
                syncButton.setText(syncButtonText);
            }
            syncButton.setVisibility(syncButtonVisibility);

            TextView skipButton = (TextView) fragmentView.findViewById(R.id.button_skip_sync);
            if (skipButtonText != null) {
                skipButton.setText(skipButtonText);
            }
            skipButton.setVisibility(skipButtonVisibility);
        }
    }

    /**
     * onResume calls this after a sync started here ends without a failed step. progressBar must
     * already be set by onCreateView, because it is used outside the activity check.
     */
    public void updateUiAfterSuccessfulSync() {
        if (getActivity() != null) {
            textViewUpdatesFound.setText(LanguageUtil.getText(getActivity(), "SYNC_FINISHED"));
            if (fragmentView != null) {
                syncActionButtons.setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.button_synchronise).setVisibility(View.GONE);
                TextView skipButton = (TextView) fragmentView.findViewById(R.id.button_skip_sync);
                skipButton.setVisibility(View.VISIBLE);
                skipButton.setText(LanguageUtil.getText(getActivity(), "OK"));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    View.OnClickListener startSyncOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // didStartSync is set before the service starts, so a later onResume treats a cleared
            // service flag as the end of this sync.
            didStartSync = true;
            Intent syncServiceIntent = new Intent(getActivity(), SyncService.class);
            // Setting the static flag here makes checkEntries and onResume see a sync in progress
            // even before the service runs.
            SyncService.isSyncActive = true;
            ((MainActivity) getActivity()).registerBroadcast();
            getActivity().startService(syncServiceIntent);
            // Shows the bar from savedProgress, with its max set to the updated entries plus 4,
            // and disables the three switches so preferences can't change mid-sync.
            toggleSyncInProgressViewState(true, LanguageUtil.getText(getActivity(), "SYNC_ACTIVE"));
            ((TextView) v).setText(LanguageUtil.getText(getActivity(), "CANCEL"));
            // From now on the same button cancels; onclickCancel puts this listener back.
            v.setOnClickListener(onclickCancel);
            fragmentView.findViewById(R.id.button_skip_sync).setVisibility(View.GONE);
        }
    };

    public View.OnClickListener onclickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling means clearing didStartSync and the static SyncService.isSyncActive flag,
            // then hiding the bar and re-enabling the switches through
            // toggleSyncInProgressViewState.
            didStartSync = false;
            // The hidden button gets its start listener back below, so it is ready if a later path
            // shows it again.
            v.setVisibility(View.GONE);
            TextView skipButton = (TextView) fragmentView.findViewById(R.id.button_skip_sync);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setText(LanguageUtil.getText(getActivity(), "OK"));
            SyncService.isSyncActive = false;
            toggleSyncInProgressViewState(false, LanguageUtil.getText(getActivity(), "SYNC_CANCELLED"));
            v.setOnClickListener(startSyncOnclickListener);
        }
    };

    /**
     * Yes deletes every file in the PDF folder under external storage (root folder, then PDF
     * folder, both from string resources) and stores false. No re-reads the still-true preference
     * and re-checks the switch, which runs the switch listener's on branch and stores true again.
     */
    DialogInterface.OnClickListener dialogClickListenerPdf = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String filePath = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.root_folder) + File.separator + getActivity().getString(R.string.pdf_folder);
                    DataSynchronizer.getInstance(SyncFragment.this.getActivity()).deleteFilesInFolder(filePath);
                    prefs.edit().putBoolean(getString(R.string.sync_pdf_key), false).apply();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    switchSyncPdf.setChecked(prefs.getBoolean(getString(R.string.sync_pdf_key), false));
                    break;
            }
        }
    };
    /**
     * EPUB counterpart of dialogClickListenerPdf, using epub_folder and sync_epub_key.
     */
    DialogInterface.OnClickListener dialogClickListenerEpub = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String filePath = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.root_folder) + File.separator + getActivity().getString(R.string.epub_folder);
                    DataSynchronizer.getInstance(SyncFragment.this.getActivity()).deleteFilesInFolder(filePath);
                    prefs.edit().putBoolean(getString(R.string.sync_epub_key), false).apply();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    switchSyncEpub.setChecked(prefs.getBoolean(getString(R.string.sync_epub_key), false));
                    break;
            }
        }
    };
    /**
     * Attachments counterpart of dialogClickListenerPdf, using attachment_folder and
     * sync_attachments_key.
     */
    DialogInterface.OnClickListener dialogClickListenerAttachments = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String filePath = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.root_folder) + File.separator + getActivity().getString(R.string.attachment_folder);
                    DataSynchronizer.getInstance(SyncFragment.this.getActivity()).deleteFilesInFolder(filePath);
                    prefs.edit().putBoolean(getString(R.string.sync_attachments_key), false).apply();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    switchSyncAttachments.setChecked(prefs.getBoolean(getString(R.string.sync_attachments_key), false));
                    break;
            }
        }
    };

    /**
     * Picks one of three states each time the fragment resumes: the sync started here failed; no
     * sync is running, so it either reports success or starts a check; or a sync is still running
     * and the in-progress view is restored.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DataSynchronizer dataSynchronizer = DataSynchronizer.getInstance(activity);
        // The failure flag from DataSynchronizer only counts when this fragment started the sync;
        // the view then offers only an OK button.
        if (didStartSync && dataSynchronizer.getDidSyncStepFail()) {
            didStartSync = false;
            toggleSyncInProgressViewState(false, LanguageUtil.getText
                    (getActivity(), "SYNC_FAILED"));
            syncActionButtons.setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.button_synchronise).setVisibility(View.GONE);
            TextView skipButton = (TextView) fragmentView.findViewById(R.id.button_skip_sync);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setText(LanguageUtil.getText(getActivity(), "OK"));
            progressBar.setVisibility(View.GONE);
        } else {
            if (!SyncService.isSyncActive) {
                // didStartSync still set, with the service flag cleared and no failed step, is
                // treated as a finished sync; any other case runs a fresh entry check.
                if (didStartSync && !dataSynchronizer
                        .getDidSyncStepFail()) {
                    updateUiAfterSuccessfulSync();
                } else {
                    checkEntries();
                }
            } else {
                // With the service flag still set, the broadcast is registered again and the
                // cancel controls are restored, because a recreated view starts in start mode.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.registerBroadcast();
                }
                // Marking the check active stops checkEntries from launching a check while this
                // sync is on screen.
                isCheckActive = true;
                toggleSyncInProgressViewState(true, LanguageUtil.getText(getActivity(),
                        "SYNC_ACTIVE"));

                if (fragmentView != null) {
                    syncActionButtons.setVisibility(View.VISIBLE);
                    TextView synchronizeButton = (TextView) fragmentView.findViewById(R.id.button_synchronise);
                    synchronizeButton.setText(LanguageUtil.getText(getActivity(), "CANCEL"));
                    synchronizeButton.setOnClickListener(onclickCancel);
                    fragmentView.findViewById(R.id.button_skip_sync).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shared by the start, cancel, failure and resume paths. The status text is skipped when
     * detached, but progressBar and the three switches must already exist.
     */
    private void toggleSyncInProgressViewState(boolean isInProgress, String statusText) {
        if (textViewUpdatesFound != null) {
            if (getActivity() != null) {
                textViewUpdatesFound.setText(statusText);
            }
        }
        progressBar.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
        if (isInProgress) {
            setProgressBarProgress(savedProgress);
            // Example: with 10 updated entries the max becomes 14. The progress is first set
            // against the bar's previous max, and ProgressBar clamps it again if the new max is
            // lower.
            progressBar.setMax(EntriesForUpdate.getInstance().getUpdatedEntries().size() + 4);
        }
        switchSyncAttachments.setEnabled(!isInProgress);
        switchSyncPdf.setEnabled(!isInProgress);
        switchSyncEpub.setEnabled(!isInProgress);
    }

    /**
     * Returns early while a check or a sync is flagged active, so repeated resumes don't stack
     * tasks. When offline, it shows the unable-to-connect text with only an OK button instead of
     * executing the task.
     */
    public void checkEntries() {
        if (isCheckActive || SyncService.isSyncActive) {
            return;
        }
        mCheckEntriesTask = new CheckNewEntriesTask(getActivity());
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            mCheckEntriesTask.execute();
        } else {
            textViewUpdatesFound.setText(LanguageUtil.getText(getActivity(), "UNABLE_TO_CONNECT"));
            syncActionButtons.setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.button_synchronise).setVisibility(View.GONE);
            TextView skipButton = (TextView) fragmentView.findViewById(R.id.button_skip_sync);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setText(LanguageUtil.getText(getActivity(), "OK"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this object and its fields across configuration changes;
        // onCreateView still reloads from the bundle whenever one is given.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // barProgress is saved under ARG_PROGRESS. onCreateView loads it into savedProgress, which
        // toggleSyncInProgressViewState applies when the bar is next shown.
        outState.putBoolean(ARG_CHECK_ACTIVE, isCheckActive);
        outState.putBoolean(ARG_DID_START_SYNC, didStartSync);
        outState.putInt(ARG_PROGRESS, barProgress);
        outState.putBoolean(LanguageFragment.ARG_LANGUAGE_CHANGED, isLanguageChanged);
    }

    /**
     * The value is recorded even when the bar does not exist yet, so onSaveInstanceState still
     * saves it.
     */
    public void setProgressBarProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        barProgress = progress;
    }

    /**
     * Null until onCreateView has run; gives code outside this fragment access to the same bar.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
