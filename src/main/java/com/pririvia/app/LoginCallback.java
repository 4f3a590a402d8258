/*
 * Turns numeric login result codes delivered to this ResultReceiver into three abstract callbacks
 * that subclasses implement: progress messages, errors and success.
 */
package com.pririvia.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public abstract class LoginCallback extends ResultReceiver {

    public enum LoginError {
        connection_error,
        described_error
    }

    protected LoginCallback(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        // Codes 300 and 1000 share one progress message. Code 301 is an error described by the
        // "sdsc" string in the result bundle, 201 and 202 are connection errors, 101 is success,
        // and any other code is ignored.
        switch (resultCode) {
            case 300:
            case 1000: {
                onProgress("Locating User Account");
                break;
            }
            case 100: {
                onProgress("Configuring User Account");
                break;
            }
            case 301: {
                onError(LoginError.described_error, (resultData != null ? resultData.getString("sdsc") : null));
                break;
            }
            case 201:
            case 202: {
                onError(LoginError.connection_error, null);
                break;
            }
            case 101: {
                onSuccess();
                break;
            }
        }

    }

    public abstract void onSuccess();

    public abstract void onError(LoginError error, String description);

    public abstract void onProgress(String message);

}
