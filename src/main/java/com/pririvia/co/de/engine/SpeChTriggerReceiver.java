/*
 * Receiver the speed-check service uses to end a check early. "ge_en_tr" removes each
 * colon-separated id in the extra from sessionTags and ends the check as a false alarm once none
 * remain. "u_m_s_s_d" ends it at once as manual.
 */
package com.pririvia.co.de.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class SpeChTriggerReceiver extends BroadcastReceiver {
    final SpeChService service;

    SpeChTriggerReceiver(SpeChService chService) {
        super();
        service = chService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("ge_en_tr")) {
            // Held so sessionTags is not changed while other code synchronized on serviceLock uses
            // it.
            synchronized(service.serviceLock) {
                TextUtils.join(":", service.sessionTags);
                String tdgTrTriggeredIds = intent.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds");
                // Without the id extra nothing is removed and the check continues.
                if(tdgTrTriggeredIds != null) {
                    for (String trip : tdgTrTriggeredIds.split(":")) {
                        service.sessionTags.remove(trip);
                    }
                    TextUtils.join(":", service.sessionTags);
                    // Example: tags {a, b} and extra "a:c" leave {b}, so the check goes on; a
                    // later "b" empties the set and ends it.
                    if(service.sessionTags.isEmpty()) {
                        EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_false_alarm);
                        service.stopLocationUpdates();
                        service.cancelChecks();
                        service.tripLog.endReason = "transition_in";
                        service.stopSelf();
                    }
                }
            }
        }
        else if(intent.getAction().equals("u_m_s_s_d")) {
            EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_checking, "man");
            service.stopLocationUpdates();
            service.cancelChecks();
            service.tripLog.endReason = "manual";
            service.stopSelf();
        }
    }
}
