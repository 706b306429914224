/* Stand-in for Google Play services base (com.google.android.gms.common.api): plain replacement for what
   only the Google Play services app provides. Told the result of a pending call. */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
