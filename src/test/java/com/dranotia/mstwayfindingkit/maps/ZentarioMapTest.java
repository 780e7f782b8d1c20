/*
 * A single Robolectric test that hosts ZentarioMap in a plain FragmentActivity and feeds it a user
 * location whose map carries the venue's wayfinding values. Loading is asynchronous, so the test
 * polls with MapTests.waitFor until the map drawable and the floor spinner are ready. It then
 * checks that the user's floor is selected and marked, and routes to the first destination from
 * search. It switches floors in both directions, replaces the selector's floor list and recreates
 * the activity with the destinations list open. The map drawable first shown is kept and compared
 * by identity to confirm that the same ground-floor object comes back.
 */
package com.dranotia.mstwayfindingkit.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.MistPoint;
import com.dranotia.android.Wayfinding;
import com.dranotia.android.Zentario;
import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.adapter.ZentaRioFloorSelectorAdapter;
import com.dranotia.mstwayfindingkit.dialog.DestinationsFragment;
import com.dranotia.mstwayfindingkit.model.MSTZentarioFloor;
import com.zentario.jmapandroidsdk.rendering_engine.MapLayer;
import com.zentario.jmapandroidsdk.rendering_engine.Stage;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.MapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.StandIn;
import standin.VenueStandIn;

@RunWith(RobolectricTestRunner.class)
public class ZentarioMapTest {
    @Test
    public void showsTheUsersFloorInTheSelectorAndRoutesToAChosenDestination() throws Exception {
        StandIn.start();
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        ZentarioMap fragment = new ZentarioMap();
        // The token is set statically before commitNow attaches the fragment and runs its
        // lifecycle.
        ZentarioMap.setSdkToken("PDEMO-INVITE-90F09B7F");
        // commitNow runs the transaction synchronously, so the fragment's views can be found
        // straight after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The SDK's map carries the Zentario venue values; the user stands by the shop on the ground floor.
        Zentario venue = new Zentario();
        venue.setVenueId("10");
        venue.setMapId("1");
        venue.setCustomerId("7");
        venue.setClientId("harbour-sdk");
        venue.setClientSecret("harbour-secret");
        venue.setEndpointUrl(VenueStandIn.URL);
        venue.setMmpp("10");
        com.dranotia.android.MistMap floor = new com.dranotia.android.MistMap();
        floor.setId("9f2e598b-8ef2-4653-9a8f-15ee9360c7c9");
        floor.setWayfinding(new Wayfinding("zentario", venue, null));
        MistPoint user = new MistPoint(2.5, 4.5);
        user.setMap(floor);
        MapTests.fromSdk(() -> fragment.onRelativeLocationUpdated(user));

        Stage stage = activity.findViewById(R.id.stage);
        Spinner floors = activity.findViewById(R.id.floor_selector_spinner);
        // Both conditions are needed because the map drawable and the floor list load separately.
        // The venue has two floors: Ground (map id 1) and Level 1 (map id 2).
        MapTests.waitFor(() -> stage.getMapView().getCurrentMapDrawable() != null && floors.getCount() == 2);
        MapDrawable shown = stage.getMapView().getCurrentMapDrawable();
        assertEquals(1, shown.getId());
        MSTZentarioFloor selected = (MSTZentarioFloor) floors.getSelectedItem();
        assertEquals("Ground", selected.getFloor().getName());
        assertTrue(selected.isUserAtThisFloor());
        // The "Current level" label appears only in the drop-down view, so that view is built
        // directly for the selected position.
        View row = floors.getAdapter().getDropDownView(floors.getSelectedItemPosition(), null, floors);
        assertEquals("Current level", ((TextView) row.findViewById(R.id.floor_item_drop_level_indicator)).getText().toString());

        activity.findViewById(R.id.search_iv).performClick();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The destinations list binds asynchronously, so the test waits until position 0 has a
        // view holder before reading or clicking it.
        MapTests.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.destination_name);
        assertEquals("Bookshop C", first.getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // Picking a destination closes the destinations fragment and shows the route bar. The
        // ground floor then holds exactly one route drawable.
        assertNull(fragment.getChildFragmentManager().findFragmentByTag(DestinationsFragment.TAG));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_ll_navigation_route).getVisibility());
        assertEquals(1, shown.getMapLayer(MapLayer.Layer_Wayfind).getWayfindDrawables().length);

        // Picking Level 1 shows it with its part of the route; picking Ground shows the user's floor again.
        floors.setSelection(1);
        MapTests.waitFor(() -> stage.getMapView().getCurrentMapDrawable().getId() == 2);
        assertEquals(1, stage.getMapView().getCurrentMapDrawable().getMapLayer(MapLayer.Layer_Wayfind).getWayfindDrawables().length);
        floors.setSelection(0);
        // Comparing with == checks that the original ground-floor drawable is shown again, and the
        // next line checks that its route is still there.
        MapTests.waitFor(() -> stage.getMapView().getCurrentMapDrawable() == shown);
        assertEquals(1, shown.getMapLayer(MapLayer.Layer_Wayfind).getWayfindDrawables().length);

        // New floors given to the selector are the ones it shows.
        ((ZentaRioFloorSelectorAdapter) floors.getAdapter()).setFloors(List.of(selected));
        assertEquals(1, floors.getCount());

        // Destinations open when the screen is recreated come back listed, and Done closes them.
        activity.findViewById(R.id.search_iv).performClick();
        stage.getMapView().pauseMap();
        screen.recreate();
        RecyclerView restored = screen.get().findViewById(R.id.recycler_view);
        // The recreated fragment restores the open destinations list with all four destinations.
        assertEquals(4, restored.getAdapter().getItemCount());
        screen.get().findViewById(R.id.done).performClick();
        // The recreated ZentarioMap is the only fragment the activity added, so it is at index 0.
        ZentarioMap again = (ZentarioMap) screen.get().getSupportFragmentManager().getFragments().get(0);
        assertNull(again.getChildFragmentManager().findFragmentByTag(DestinationsFragment.TAG));
    }
}
