/*
 * A no-op base: a game overrides only the callbacks it needs and passes the object to
 * MLSDK.setActivityCallback.
 */
package com.melredor.sdk;

import android.content.Intent;

/**
 * Receives the game activity's lifecycle from MLSDK; every method does nothing unless overridden.
 */
public class MLActivityCallbackAdapter {

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
