/*
 * Stand-in for the Facebook Android SDK 4.x: com.facebook.CallbackManager. The stand-in login opens
 * no other activity, so no activity result is ever its own to handle.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
