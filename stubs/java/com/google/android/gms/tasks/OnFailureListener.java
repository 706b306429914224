/* Stand-in for Google Play services tasks (com.google.android.gms.tasks): plain replacement for what
   only the Google Play services app provides. Told the exception of a Task that failed. */
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
