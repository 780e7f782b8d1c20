/*
 * Single-method callback that hands an MSTArrivalResult to its implementer.
 */
package com.dranotia.mstwayfindingkit.listeners;

import com.dranotia.mstwayfindingkit.model.MSTArrivalResult;

public interface NavigationUpdateCallback {

    public void navigatationUpdate(MSTArrivalResult arrivalResult);
}
