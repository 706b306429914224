/* Stand-in for Google Play services tasks (com.google.android.gms.tasks): plain replacement for what
   only the Google Play services app provides. Told the result of a Task that succeeded. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
