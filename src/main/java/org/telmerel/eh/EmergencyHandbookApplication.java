/*
 * Keeps a process-wide "just started" flag, set true on creation and open to others through its
 * getter and setter, and applies the app language on start and after every configuration change.
 */
package org.telmerel.eh;

import android.app.Application;
import android.content.res.Configuration;

import org.telmerel.eh.util.LanguageUtil;

public class EmergencyHandbookApplication extends Application {
	boolean justStarted=true;



	public EmergencyHandbookApplication() {
	}

	public boolean isJustStarted() {
		return justStarted;
	}

	public void setJustStarted(boolean justStarted) {
		this.justStarted = justStarted;
	}

	public void onCreate() {
		this.justStarted=true;
		super.onCreate();

		LanguageUtil.applyApplicationLanguage(getApplicationContext());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LanguageUtil.applyApplicationLanguage(getApplicationContext());
	}



}
