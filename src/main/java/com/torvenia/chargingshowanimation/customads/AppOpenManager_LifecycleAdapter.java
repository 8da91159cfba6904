/*
 * Passes lifecycle events from an observed owner on to an AppOpenManager. Of all events, only a
 * plain ON_START dispatch reaches the manager, as onStart().
 */
package com.torvenia.chargingshowanimation.customads;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    /**
     * The target of every forwarded call. It is fixed at construction and never replaced.
     */
    public final AppOpenManager appOpenManager;

    public AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        // Only a non-"any" ON_START event reaches onStart(). When logger is non-null, its
        // approveCall("onStart", 1) must also return true.
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_START) {
                if (!hasLogger || logger.approveCall("onStart", 1)) {
                    appOpenManager.onStart();
                }
            }
        }
    }
}
