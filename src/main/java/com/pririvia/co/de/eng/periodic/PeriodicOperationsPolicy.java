/*
 * Contract for a parcelable policy: a service attaches it, it handles numbered actions, and it
 * resets stored state.
 */
package com.pririvia.co.de.eng.periodic;

import android.app.Service;
import android.os.Parcelable;

public interface PeriodicOperationsPolicy extends Parcelable {
    void runAction(int action);
    void attachService(Service service);
    void resetState();
}
