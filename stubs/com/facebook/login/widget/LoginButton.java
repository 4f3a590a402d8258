/*
 * Stand-in for the Facebook Android SDK 4.x: com.facebook.login.widget.LoginButton. A tap signs in
 * at once, with no Facebook app or web page: how it ends ("login": success, cancel or error) and
 * the user come from the run's data file (see FacebookSdk). The registered FacebookCallback
 * gets the result on the main thread; a success also becomes the current AccessToken.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishLogIn();
            }
        });
    }

    private void finishLogIn() {
        if (callback == null) {
            return;
        }
        JSONObject data = FacebookSdk.readData(getContext());
        if (data == null || data.optJSONObject("me") == null) {
            callback.onError(new FacebookException("No sign-in data: the stand-in's data file is missing or has no \"me\""));
            return;
        }
        String outcome = data.optString("login", "success");
        if ("cancel".equals(outcome)) {
            callback.onCancel();
        } else if (!"success".equals(outcome)) {
            callback.onError(new FacebookException("Login failed: " + outcome));
        } else {
            String userId = data.optJSONObject("me").optString("id", null);
            long expires = System.currentTimeMillis() + data.optLong("expires_in", 60L * 24 * 3600) * 1000L;
            AccessToken token = new AccessToken(data.optString("token", "standin-" + userId), userId, expires);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
    }
}
