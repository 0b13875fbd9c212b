/*
 * Runs one sync pass on the IntentService worker thread, using the shared DataSynchronizer. The
 * pass updates topics, deletes queued entries, pushes queued updated entries, syncs the backpack,
 * and then refreshes translations and static pages. The volatile isSyncActive flag is read before
 * most steps, so a caller must set it to true before starting the service, and clearing it from
 * another thread skips the remaining steps. A progress broadcast follows each step, then both
 * queues are emptied, the flag is reset, the initial-sync preference may be written, and
 * MainActivity is brought forward.
 */
package org.telmerel.eh.sync;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.Entry;

public class SyncService extends IntentService {
	public static final String PROGRESS = "progress";
   	public static volatile boolean isSyncActive;
   	
   	public SyncService() {
   		super("SyncService");
   	}
   	
	@Override
	protected void onHandleIntent(Intent intent) {
		DataSynchronizer synchronizer = DataSynchronizer.getInstance(SyncService.this);
		// Resetting the fail flag first means the check after the steps sees only failures from
		// this run.
		synchronizer.setDidSyncStepFail(false);
		
		if (isSyncActive) {
			synchronizer.updateTopics();
			broadcastProgress(1);
		}
		// Sync deleted entries
		for (Entry deletedEntry : EntriesForUpdate.getInstance().getDeletedEntries()) {
			// The flag is read per entry, so a stop takes effect between deletions rather than
			// after the whole loop.
			if (isSyncActive) {
				Log.d("SyncService", "deleting entry:" + deletedEntry.getId());
				synchronizer.deleteEntry(deletedEntry);
			}
		}

		// Sync updated entries
		for (int i = 0; i < EntriesForUpdate.getInstance().getUpdatedEntries().size(); i++) {
			// The list and its size are fetched from the singleton on each pass rather than cached
			// in a local.
			Entry entry = EntriesForUpdate.getInstance().getUpdatedEntries().get(i);
			if (isSyncActive) {
				Log.d("SyncService", "updating entry:" + entry.getId());
				synchronizer.updateSingleEntry(entry);
				// Progress 1 is the topics step, so the first updated entry reports 2. With 3
				// updated entries the sequence is 1, 2, 3, 4, then 5, 6 and 7.
				broadcastProgress(i + 2);
			}
		}
		// This broadcast is not gated by the flag, so the bar reaches the end-of-entries mark even
		// after a stop.
		broadcastProgress(EntriesForUpdate.getInstance().getUpdatedEntries().size()+2);
		
		if (isSyncActive) {
			synchronizer.syncBackpack(true);
			broadcastProgress((EntriesForUpdate.getInstance().getUpdatedEntries().size())+3);
		}
		if (isSyncActive) {
			synchronizer.updateTranslations();
			synchronizer.syncStaticPages();
			broadcastProgress((EntriesForUpdate.getInstance().getUpdatedEntries().size())+4);
		}
		// Both queues are emptied whether the pass completed, was stopped, or had a failing step.
		EntriesForUpdate.getInstance().truncateDeletedEntries();
		EntriesForUpdate.getInstance().truncateUpdatedEntries();

		isSyncActive = false;
		
		// The initial_sync_done preference is written only when no step reported failure.
		if(!synchronizer.getDidSyncStepFail()){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
			
			preferences.edit().putBoolean(SyncService.this.getString(R.string.initial_sync_done), true).apply();
			
		}
	
		
		Intent updatedIntent = new Intent(getApplicationContext(),MainActivity.class);
		// NEW_TASK is required to start an activity from a service context, and CLEAR_TOP returns
		// to an existing MainActivity by removing activities above it.
		updatedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(updatedIntent);
	}
	
	/**
	 * Sends broadcast with current value of progress 
	 * @param progress current progress value
	 */
	private void broadcastProgress(int progress) {
	    Intent intent = new Intent();
	    intent.setAction(MainActivity.ResponseReceiver.ACTION_PROGRESS_INCREMENTED);
	    // The default category lets receivers whose filters declare CATEGORY_DEFAULT match this
	    // implicit broadcast, and the value travels under the PROGRESS key.
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(PROGRESS, progress);
	    Log.d("SyncService","broadcasting progress: "+progress);
	    sendBroadcast(intent);
	}
}
