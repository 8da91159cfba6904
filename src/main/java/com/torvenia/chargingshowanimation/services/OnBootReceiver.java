/*
 * Decides whether a broadcast should start ChargescreenService. A boot broadcast does so only when
 * the saved state in the default preferences is "active", and any other intent always does.
 */
package com.torvenia.chargingshowanimation.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

/**
 * Starts ChargescreenService: on the app's own explicit broadcast, and after a reboot when the
 * Home switch was left on ("activekey" is "active").
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !"active".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("activekey", ""))) {
            return;
        }
        // On Android O and later this is startForegroundService, which ChargescreenService
        // satisfies by calling startForeground in onStartCommand.
        ContextCompat.startForegroundService(context, new Intent(context, ChargescreenService.class));
    }
}
