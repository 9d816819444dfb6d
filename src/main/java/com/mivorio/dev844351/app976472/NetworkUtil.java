package com.mivorio.dev844351.app976472;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a data network is connected. init gives it the application context; until then
 * the state is unknown and counts as online.
 */
public final class NetworkUtil {
    private static volatile Context appContext;

    private NetworkUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isOnline() {
        Context context = appContext;
        if (context == null)
            return true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return true;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
