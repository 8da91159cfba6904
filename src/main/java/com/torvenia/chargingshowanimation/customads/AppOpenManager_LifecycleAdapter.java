package com.torvenia.chargingshowanimation.customads;

import b.n.d_2;
import b.n.e_2;
import b.n.i;
import b.n.m;

public class AppOpenManager_LifecycleAdapter implements d_2 {
    public final AppOpenManager appOpenManager;

    public AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void a(i source, e_2.a_2 event, boolean onAny, m logger) {
        // Only a non-"any" ON_START event reaches onStart(). When logger is non-null, its
        // a("onStart", 1) must also return true.
        boolean hasLogger = logger != null;
        if (!onAny) {
            e_2.a_2 startEvent = e_2.a_2.ON_START;
            if (event == startEvent) {
                if (!hasLogger || logger.a("onStart", 1)) {
                    appOpenManager.onStart();
                }
            }
        }
    }
}
