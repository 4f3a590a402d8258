/*
 * Dispatches three local broadcast actions. The TDGTr action is logged as a geo_transition. While
 * the notifier reports active, a transition of type "in" is re-broadcast locally as "ge_en_tr",
 * and any other type starts SpeChService with "startgps" and the triggered ids. StSpCh hands code
 * 2 to PeriodicPolicyHolder. TStD starts TripRecorderService unless SessionState already reports
 * tracking. register must run before these broadcasts are sent, because LocalBroadcastManager
 * delivers only to receivers registered at send time.
 */
package com.pririvia.co.de.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.co.common.remote.EndpointManager;
import com.pririvia.co.de.eng.periodic.PeriodicPolicyHolder;
import com.pririvia.co.trip.TripRecorderService;

public class EngineEventsReceiver2 extends BroadcastReceiver {
    public static final String CLASS_NAME = EngineEventsReceiver2.class.getCanonicalName();

    /**
     * All three actions are local broadcasts, so the receiver is registered with the local
     * manager once, at application start.
     */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter("com.pririvia.dt.TDGTr");
        filter.addAction("com.pririvia.dt.StSpCh");
        filter.addAction("com.pririvia.dt.TStD");
        // A new instance is registered on each call, and nothing in this class unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new EngineEventsReceiver2(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.pririvia.dt.TDGTr")) {
                // The transition is logged before the active check, so suspended transitions still
                // appear in the log; the message is the type, a colon, then the ids, e.g. type
                // "in" with ids "x" gives "in:x".
                EventLogger.getInstance().logEvent(EventLogger.EventType.geo_transition, intent.getStringExtra("com.pririvia.dt.TDGTrType") + ":" + intent.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds"));
                if (!AppController.getInstance().getStore().getNotifier().isActive(context)) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.geo_happened_trip_detection_suspended);
                    return;
                } else if (intent.getStringExtra("com.pririvia.dt.TDGTrType").equals("in")) {
                    Intent i = new Intent("ge_en_tr");
                    i.putExtra("com.pririvia.dt.TDGTrTriggeredIds", intent.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    return;
                } else {
                    // For types other than "in", the endpoint check runs with a false flag before
                    // SpeChService is started, and the ids travel in the extras bundle.
                    EndpointManager.triggerIfDue(context, false);
                    Bundle extras = new Bundle();
                    extras.putString("com.pririvia.dt.TDGTrTriggeredIds", intent.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds"));
                    SpeChService.startWithAction("startgps", extras, context);
                    return;
                }
            } else if (action.equals("com.pririvia.dt.StSpCh")) {
                PeriodicPolicyHolder.dispatch(2);
            } else if (action.equals("com.pririvia.dt.TStD") && !SessionState.getInstance().isTracking()) {
                Intent i2 = new Intent(context, TripRecorderService.class);
                // Every extra of the incoming broadcast is copied onto the service intent, so the
                // recorder receives whatever the sender attached.
                i2.putExtras(intent);
                context.startService(i2);
            }
        }
    }
}
