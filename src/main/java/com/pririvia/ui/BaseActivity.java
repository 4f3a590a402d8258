/*
 * Forwards activity lifecycle events to AppForegroundTracker so subclasses report foreground
 * changes. On pause and stop, the superclass call runs first. On resume, back press and destroy,
 * the tracker runs before the superclass call.
 */
package com.pririvia.ui;

import android.support.v4.app.FragmentActivity;

import com.pririvia.lifecycle.AppForegroundTracker;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onPause() {
        super.onPause();
        AppForegroundTracker.onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppForegroundTracker.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        AppForegroundTracker.onActivityResumed(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        AppForegroundTracker.recordBackPress(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        AppForegroundTracker.onActivityDestroyed(this);
        super.onDestroy();
    }
}
