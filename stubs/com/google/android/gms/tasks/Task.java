// Stand-in for Play services tasks (Task), written for this app, with only the members the app calls.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Completed once through TaskCompletionSource. Listeners are always called later on the main
 * looper, also when added after completion.
 */
public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** The listener is dropped if the activity stops before it is called. */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        final Application application = activity.getApplication();
        final StopWatcher watcher = new StopWatcher(activity);
        application.registerActivityLifecycleCallbacks(watcher);
        whenComplete(new Runnable() {
            @Override
            public void run() {
                application.unregisterActivityLifecycleCallbacks(watcher);
                if (!watcher.stopped) listener.onComplete(Task.this);
            }
        });
        return this;
    }

    synchronized void complete(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable runnable : waiting) post(runnable);
        waiting.clear();
    }

    private synchronized void whenComplete(Runnable runnable) {
        if (complete) post(runnable);
        else waiting.add(runnable);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Notes when one activity stops. */
    private static class StopWatcher implements Application.ActivityLifecycleCallbacks {
        final Activity activity;
        volatile boolean stopped;

        StopWatcher(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (a == activity) {
                stopped = true;
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}
