/*
 * Declares a nested fragment-side interface that returns its virtual beacon items as a VBeaconItem
 * ArrayList.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding;

import com.dranotia.mistexperience.organisation.fragments.wayfinding.model.VBeaconItem;

import java.util.ArrayList;

public interface WayFindingContract {

    interface IWayFindingFragment {

        ArrayList<VBeaconItem> getVBeaconItems();

    }

}
