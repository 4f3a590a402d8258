package com.pririvia.co.de.eng.periodic;

import com.pririvia.app.AppController;
import com.pririvia.sdk.SDKConfig;

/**
 * Holds the one process-wide polling policy. It is read and replaced only under LOCK.
 */
public class PeriodicPolicyHolder {

    public static final Object LOCK = new Object();
    private static PeriodicOperationsPolicy policy;

    public static void dispatch(int action) {
        getPolicy().runAction(action);
    }

    /**
     * After the first call, every dispatch rebuilds the policy, so changed settings take effect on
     * the next action.
     */
    private static PeriodicOperationsPolicy getPolicy() {
        synchronized (LOCK) {
            if (policy == null) {
                createPolicy();
            } else {
                refreshPolicy();
            }
            return policy;
        }
    }

    private static void refreshPolicy() {
        int pmode = AppController.getInstance().getStore().getConfig().getPollingFrequency();
        // The old policy is reset only when the mode has switched to the other policy type. A new
        // instance is created either way.
        if (
                (policy instanceof MonotonicPeriodicPolicy && pmode <= 0) ||
                        (policy instanceof SporadicPeriodicPolicy && pmode > 0)
                ) {
            policy.resetState();
        }
        createPolicy();
    }

    private static void createPolicy() {

        // Java monitors are re-entrant, so taking LOCK again when called from getPolicy does not
        // block. Without background polling the SDK policy wins, whatever the mode.
        synchronized (LOCK) {
            if (!SDKConfig.getInstance().isAllowPollingInBackground()) {
                policy = new SDKPeriodicPolicy();
            } else {
                int pmode = AppController.getInstance().getStore().getConfig().getPollingFrequency();
                if (pmode <= 0) {
                    policy = new SporadicPeriodicPolicy();
                } else {
                    policy = new MonotonicPeriodicPolicy();
                }
            }
        }


    }
}
