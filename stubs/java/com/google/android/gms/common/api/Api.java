/* Stand-in for Google Play services base (com.google.android.gms.common.api): plain replacement for what
   only the Google Play services app provides. Names an API a GoogleApiClient is built for. */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
