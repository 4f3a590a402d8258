/*
 * Handles the result broadcasts of geofence add, remove and connection operations for a
 * GManipulator, and uses the manipulator's lastIntent to decide which follow-up applies. Each
 * result is logged with its joined ids. Depending on the result and the last request, the receiver
 * sets the storage retry flag, reports "g_op_st" with the request's extras to CalendarManager,
 * drops the ids from the manipulator's store, or re-registers stored fences. With a non-null
 * action, every path except the GM_UP_TOP removal ends by stopping the manipulator service.
 */
package com.pririvia.co.de.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pririvia.app.AppController;
import com.pririvia.app.CalendarManager;
import com.pririvia.location.geo.GWrapper;

import java.util.ArrayList;
import java.util.List;

class GeoActionReceiver extends BroadcastReceiver {
    /**
     * The manipulator is shared with the service: its lastIntent is the request whose result is
     * being handled, and its stopSelf ends the service.
     */
    final GManipulator manipulator;

    GeoActionReceiver(GManipulator manipulator) {
        this.manipulator = manipulator;
    }

    @Override
    public void onReceive(Context appContext, Intent intent) {
        if (intent.getAction() != null) {
            // The list is null when the broadcast carries no id list.
            ArrayList<String> extras = intent.getStringArrayListExtra("com.pririvia.dt.g.EXTRA_IDS");
            if (intent.getAction().equals("com.pririvia.dt.g.A_G_A_E")) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.geo_callback_add_error, this.manipulator.joinIds(extras));
                // A failed add always requests a retry, whatever the last request was.
                AppController.getInstance().getStore().getStorage().setGeofenceRetry(true);
                // Only a REG_FL_GEOS request gets a GE_AD report with g_op_st false; in every
                // add-error case the ids are removed from the store.
                if (this.manipulator.lastIntent != null && this.manipulator.lastIntent.getAction().equals("com.pririvia.core.dt.GM.REG_FL_GEOS")) {
                    Bundle data = new Bundle();
                    data.putBoolean("g_op_st", false);
                    CalendarManager.dispatchAction("com.pririvia.app.Ca.GE_AD", data, appContext);
                }
                this.manipulator.removeFromStore(extras);
            } else if (intent.getAction().equals("com.pririvia.dt.g.A_G_A")) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.geo_callback_added, this.manipulator.joinIds(extras));
                // After an I_F_LA request, even a successful add sets the retry flag.
                if (this.manipulator.lastIntent != null && this.manipulator.lastIntent.getAction().equals("com.pririvia.core.dt.GM.I_F_LA")) {
                    AppController.getInstance().getStore().getStorage().setGeofenceRetry(true);
                } else if (this.manipulator.lastIntent != null && this.manipulator.lastIntent.getAction().equals("com.pririvia.core.dt.GM.REG_FL_GEOS")) {
                    Bundle data2 = new Bundle();
                    data2.putBoolean("g_op_st", true);
                    if (this.manipulator.lastIntent != null && this.manipulator.lastIntent.getExtras() != null) {
                        // The request's extras are copied after g_op_st is set, so a g_op_st key
                        // among them would replace it.
                        data2.putAll(this.manipulator.lastIntent.getExtras());
                    }
                    CalendarManager.dispatchAction("com.pririvia.app.Ca.GE_AD", data2, appContext);
                }
            } else if (intent.getAction().equals("com.pririvia.dt.g.A_G_D")) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.geo_callback_removed, this.manipulator.joinIds(extras));
                // With no recorded request, the removed ids are simply dropped. After requests
                // other than the three handled here, a removal only logs and leaves the store
                // unchanged.
                if (this.manipulator.lastIntent == null) {
                    this.manipulator.removeFromStore(extras);
                } else if (this.manipulator.lastIntent.getAction().equals("com.pririvia.core.dt.GM_UP_TOP")) {
                    // The stored fences are read before the removed ids are dropped from the
                    // store, and that earlier list is what restoreFences receives.
                    List<GWrapper> newFences = AppController.getInstance().getStore().getStorage().getGWrappers();
                    this.manipulator.removeFromStore(extras);
                    this.manipulator.restoreFences(newFences);
                    // the service keeps running while the fences are re-registered
                    return;
                } else if (this.manipulator.lastIntent != null && this.manipulator.lastIntent.getAction().equals("com.pririvia.core.dt.GM.REM_FL_GEOS")) {
                    Bundle data3 = new Bundle();
                    data3.putBoolean("g_op_st", true);
                    if (this.manipulator.lastIntent != null && this.manipulator.lastIntent.getExtras() != null) {
                        data3.putAll(this.manipulator.lastIntent.getExtras());
                    }
                    CalendarManager.dispatchAction("com.pririvia.app.Ca.GE_REM", data3, appContext);
                    this.manipulator.removeFromStore(extras);
                }
            } else if (intent.getAction().equals("com.pririvia.dt.g.A_G_R_E")) {
                // A failed removal still drops the ids from the store, whatever the last request
                // was.
                this.manipulator.removeFromStore(extras);
                EventLogger.getInstance().logEvent(EventLogger.EventType.geo_callback_remove_error, this.manipulator.joinIds(extras));
                if (this.manipulator.lastIntent != null && this.manipulator.lastIntent.getAction().equals("com.pririvia.core.dt.GM.REM_FL_GEOS")) {
                    Bundle data4 = new Bundle();
                    data4.putBoolean("g_op_st", false);
                    CalendarManager.dispatchAction("com.pririvia.app.Ca.GE_REM", data4, appContext);
                }
            } else if (intent.getAction().equals("com.pririvia.dt.g.A_CO_E")) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.geo_callback_connection_error, this.manipulator.joinIds(extras));
                // No retry is requested when there is no recorded request or when the last one was
                // RE_GE_AL.
                if (this.manipulator.lastIntent != null && !this.manipulator.lastIntent.getAction().equals("com.pririvia.core.dt.GM.RE_GE_AL")) {
                    AppController.getInstance().getStore().getStorage().setGeofenceRetry(true);
                }
                this.manipulator.removeFromStore(extras);
            }
            // Unknown actions also reach this stop.
            this.manipulator.stopSelf();
        }
    }
}
