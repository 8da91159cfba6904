// Stand-in for Play services tasks (OnCompleteListener), written for this app, with only the members the app calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
