package com.galbenia.music.wahyudev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers about the active network, through the ConnectivityManager of the context given to
 * init (the audio cache service sets it when created).
 */
final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (appContext != null)
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                : null;
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /** True when there is an active network, connected or still connecting. */
    static boolean isReady() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnectedOrConnecting();
    }

    /** True when the active network is connected. */
    static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnected();
    }

    /** True when the active network is a connected Wi-Fi network. */
    static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnected()
                && (network.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
