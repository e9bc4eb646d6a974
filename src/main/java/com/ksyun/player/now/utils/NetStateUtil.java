package com.ksyun.player.now.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ksyun.player.now.model.NetState;

/**
 * Tells one listener the network state (NetState's codes: WIFI 998, MOBILE 999, NONE 997) each
 * time connectivity changes.
 */
public class NetStateUtil {

    private static BroadcastReceiver netReceiver;

    private static Context registeredContext;

    public interface NetChangeListener {
        void onNetStateChange(int state);
    }

    /**
     * Registers a receiver for connectivity changes; one registered before is replaced, so
     * registering again on every resume keeps a single receiver.
     */
    public static void registerNetState(Context context, final NetChangeListener listener) {
        unregisterNetState(context);
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && listener != null) {
                    listener.onNetStateChange(NetState.getNetWorkState(context));
                }
            }
        };
        registeredContext = context.getApplicationContext();
        registeredContext.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregisterNetState(Context context) {
        if (netReceiver != null && registeredContext != null) {
            registeredContext.unregisterReceiver(netReceiver);
        }
        netReceiver = null;
        registeredContext = null;
    }
}
