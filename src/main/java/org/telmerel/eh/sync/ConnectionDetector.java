package org.telmerel.eh.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.Toast;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.util.LanguageUtil;

public class ConnectionDetector {
	public static int offlineToastTag = 11111;
	public static Toast offlineToast = null;
	private static long offlineToastShownAt;

	/**
	 * Returns true as soon as any network reports CONNECTED; a null manager or a null network
	 * array counts as offline.
	 */
	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo[] info = manager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only one offline toast is shown at a time, and a new one is made only after the previous
	 * toast's LENGTH_SHORT (2 s) has passed: a text toast has no view to ask. Contexts other than
	 * MainActivity never get a toast.
	 */
	public static void showOfflineToastIfNeeded(Context context) {
		if (offlineToast == null || SystemClock.uptimeMillis() - offlineToastShownAt > 2000) {
			if (context instanceof MainActivity) {
				offlineToast = Toast.makeText(context, LanguageUtil.getText(context, "NETWORK_ERROR"),
											  Toast.LENGTH_SHORT);
				offlineToast.show();
				offlineToastShownAt = SystemClock.uptimeMillis();
			}
		}

	}

}
