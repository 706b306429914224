/* Stand-in for Google Play services base (com.google.android.gms.common): plain replacement for what
   only the Google Play services app provides. Why a GoogleApiClient could not connect; the stand-in
   client always connects, so the app only names this type in its listener. */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
