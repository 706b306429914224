/* Stand-in for Google Play services base (com.google.android.gms.common.api): plain replacement for what
   only the Google Play services app provides. Nothing has to be reached, so connect() always succeeds:
   the client becomes connected and calls onConnected(null) of its callbacks on the main looper. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<Api> apis;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        apis = new ArrayList<>(builder.apis);
    }

    /** Connects on the main looper; does nothing while connecting or connected. */
    public synchronized void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(this::onConnected);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    private void onConnected() {
        synchronized (this) {
            connecting = false;
            connected = true;
        }
        Log.d(TAG, "connected to " + apis);
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Accepted for the caller's sake: connecting needs no other app here, so it never fails. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
