/*
 * Handles power and screen broadcasts by starting OnChargeActivity in a new task or finishing it.
 * OnChargeActivity.instance is the shared state: this receiver finishes the activity it points to
 * and then clears it. isPlugged reads the current plug state for screen-on events.
 */
package com.torvenia.chargingshowanimation.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.torvenia.chargingshowanimation.activity.OnChargeActivity;

/**
 * Opens the charging screen when the charger is plugged in, or the screen turns on while it is,
 * and closes it when the charger is pulled.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)
                || (Intent.ACTION_SCREEN_ON.equals(action) && isPlugged(context))) {
            Intent chargeIntent = new Intent(context, OnChargeActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            chargeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chargeIntent);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action) && OnChargeActivity.instance != null) {
            OnChargeActivity.instance.finish();
            // Clearing the static means a second disconnect finds null and does nothing.
            OnChargeActivity.instance = null;
        }
    }

    public static boolean isPlugged(Context context) {
        // A null receiver only reads the last sticky battery broadcast and registers nothing.
        // EXTRA_PLUGGED is 0 on battery and non-zero for any charger type, so a USB charger gives
        // true.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
