/*
 * Answers connectivity questions through a Context stored by init; until init runs, every query
 * finds no network and returns false.
 */
package com.mivorio.dev452380.app471218;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection, asked without a Context: AudioCacheService gives it one when created.
 */
public final class NetworkState
{
    /**
     * The application Context of init's argument, kept across calls; null before init.
     */
    private static Context context;

    private NetworkState()
    {
    }

    static void init(Context context)
    {
        NetworkState.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork()
    {
        // A missing context or service gives a null network, which the callers treat as no
        // connection.
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected()
    {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifi()
    {
        NetworkInfo network = getActiveNetwork();
        // A Wi-Fi network that is not yet connected counts as not Wi-Fi.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Queued tracks may be downloaded whenever the device is connected. */
    public static boolean isDownloadAllowed()
    {
        return isConnected();
    }
}
