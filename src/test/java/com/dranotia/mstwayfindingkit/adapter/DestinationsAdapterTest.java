/*
 * Checks that DestinationsAdapter filters its items by text, builds rows from the kit's layout and
 * reports a tapped row through the interactor. Filtering happens first, and it must finish before
 * the holder is bound, because position 0 refers to the filtered list.
 */
package com.dranotia.mstwayfindingkit.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;

import com.dranotia.mstwayfindingkit.dialog.DestinationsFragment;
import com.dranotia.mstwayfindingkit.model.DestinationsDisplayModel;
import com.dranotia.mstwayfindingkit.model.DestinationsDisplayModel.DestinationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DestinationsAdapterTest {
    @Test
    public void rowsComeFromTheKitLayoutAndTapReportsTheFilteredDestination() throws InterruptedException {
        List<DestinationsDisplayModel> items = new ArrayList<>();
        items.add(new DestinationsDisplayModel(DestinationType.Destination, "Lab 1", 1, 10));
        items.add(new DestinationsDisplayModel(DestinationType.Amenity, "Cafe", 2, 10));
        DestinationsDisplayModel[] clicked = new DestinationsDisplayModel[1];
        // The interactor stores the tapped model in clicked for the assertion.
        DestinationsAdapter adapter = new DestinationsAdapter(items, new DestinationsFragment.DestinationsFragmentInteractor() {
            public void onDoneClick() { }
            public void onDestinationClick(DestinationsDisplayModel model) { clicked[0] = model; }
        });

        // An Android Filter works on a background thread and posts its results to the main thread,
        // hence the loop, up to 100 × 20 ms = 2 s. "caf" matching "Cafe" shows the match ignores
        // case.
        adapter.getFilter().filter("caf");
        for (int i = 0; i < 100 && adapter.getItemCount() != 1; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, adapter.getItemCount());

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        DestinationsAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        // After filtering, position 0 is the Cafe item.
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Cafe", holder.mContentView.getText().toString());
        holder.mView.performClick();
        // assertSame requires the exact item from the input list, not an equal one.
        assertSame(items.get(1), clicked[0]);
    }
}
