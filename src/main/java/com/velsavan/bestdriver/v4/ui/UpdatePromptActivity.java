/*
 * Base activity that offers an app update once per stored pending version. onStart reads that
 * version from storage, and if one is present it clears it and cancels the update notification. It
 * then either opens the about_rate_url link at once, when the intent carries the boolean extra, or
 * shows a dialog whose handlers reset updatePromptShown. Separately, a local broadcast sets
 * updateReceived, and the next onResume clears the flag and invalidates the content view.
 */
package com.velsavan.bestdriver.v4.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.ui.BaseActivity;
import com.velsavan.bestdriver.R;

public class UpdatePromptActivity extends BaseActivity {

    /**
     * Written by the dialog's listeners and its cancel handler.
     */
    public boolean updatePromptShown;
    boolean updateReceived;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also listens while the activity
     * is paused.
     */
    private BroadcastReceiver updateReceiver = new UpdateReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updatePromptShown = false;
        registerUpdateReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Several broadcasts received while paused collapse into one redraw because the flag is
        // cleared here.
        if(updateReceived) {
            updateReceived = false;
            invalidateContent();
        }
    }

    protected void invalidateContent() {
        getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
    }

    @Override
    protected void onDestroy() {
        unregisterUpdateReceiver();
        super.onDestroy();
    }

    private void registerUpdateReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver((updateReceiver), new IntentFilter("com.velsavan.b_a_co_up"));
    }

    private void unregisterUpdateReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    protected void handleIntent(Intent intent) {
        // The stored version is cleared before prompting, so a later onStart finds nothing and
        // does not prompt again for it.
        String versionName = AppController.getInstance().getStore().getStorage().getAppUpdateAvailable();

        if(!TextUtils.isEmpty(versionName)) {
            AppController.getInstance().getStore().getStorage().setAppUpdateAvailable(null);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(3958391);
            
            // A null intent always takes the dialog path.
            if(intent !=null && intent.getBooleanExtra("extra_up_not_fired", false)) {
                updatePromptShown = false;
                openStoreListing();
                
            }else { //create and show the dialog
                // updatePromptShown stays true only while the dialog is up. Both buttons and
                // cancelling reset it.
                updatePromptShown = true;
                showUpdateDialog(versionName);
            }
        }
    }

    private void showUpdateDialog(String versionName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                 .setTitle(getResources().getString(R.string.new_version_notification_title))
                 .setMessage(getResources().getString(R.string.new_version_alert_message))
                 .setCancelable(true)
                 .setPositiveButton("Update now!", new UpdateNowListener(this))
                 .setNegativeButton("Remind later", new RemindLaterListener(this))
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                         updatePromptShown = false;
                     }
                 });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the viewing activity start in its own task.
     */
    void openStoreListing() {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setData(Uri.parse(getResources().getString(R.string.about_rate_url)));
        startActivity(install);
    }
}
