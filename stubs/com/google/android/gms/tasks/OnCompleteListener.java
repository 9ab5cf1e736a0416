// Stand-in for Play services' OnCompleteListener (play-services-tasks): told on the main thread
// when a task of the Google sign-in stand-in completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
