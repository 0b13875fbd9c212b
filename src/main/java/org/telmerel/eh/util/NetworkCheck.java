/*
 * Reports connectivity by looking only at the mobile network's state, so a device connected by
 * Wi-Fi alone gets false.
 */
package org.telmerel.eh.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck{

    public static boolean isNetworkPresent(Context context){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // devices without a mobile radio report no mobile network info
        if (mobile == null)
            return false;
        // Any state other than CONNECTED, including CONNECTING, gives false.
        if(mobile.getState() == android.net.NetworkInfo.State.CONNECTED)
            return true;
        return false;
    }
}
