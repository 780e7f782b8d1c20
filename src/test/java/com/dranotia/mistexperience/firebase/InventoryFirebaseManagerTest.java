/*
 * Checks that InventoryFirebaseManager's bin and product writes for one org come back as EventBus
 * events, in order. Inventory subscribes on the default bus and appends every event to a single
 * list. Its last method idles the main looper first, so pending deliveries land, then casts the
 * newest event. Each write is immediately followed by reading that newest event, so every step
 * depends on the previous write having produced its event. The finally block unregisters the
 * subscriber and tears down listeners and the singleton, so a failing run leaves nothing behind
 * for later tests.
 */
package com.dranotia.mistexperience.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryFirebaseManagerTest {
    /** Subscribes to the events as AssociateInventoryFragment does. */
    public static class Inventory {
        final List<Object> events = new ArrayList<>();
        /**
         * Counts completion callbacks; only the bin add and the bin update pass a callback, so the
         * expected total is 2.
         */
        int completions;

        @Subscribe
        public void onBin(FirebaseBinItem item) {
            events.add(item);
        }

        @Subscribe
        public void onProduct(FirebaseProductItem item) {
            events.add(item);
        }

        @Subscribe
        public void onBinDeleted(InventoryFirebaseManager.InventoryBinDeleted deleted) {
            events.add(deleted);
        }

        @Subscribe
        public void onProductDeleted(InventoryFirebaseManager.InventoryProductDeleted deleted) {
            events.add(deleted);
        }

        <T> T last(Class<T> type) {
            // Idling lets callbacks queued on the main looper post their events. With an empty
            // list the index is -1 and get throws; a wrong type makes the cast throw; either way
            // the test fails.
            ShadowLooper.idleMainLooper();
            return type.cast(events.get(events.size() - 1));
        }
    }

    @Test
    public void binAndProductAddedUpdatedAndDeletedArriveAsEvents() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsUtils.init(app);
        SharedPrefsUtils.setCurrentOrgId(app, "inventory-org");
        Inventory inventory = new Inventory();
        // Registered before the manager is created so no initial event is missed.
        EventBus.getDefault().register(inventory);
        // Clearing the singleton first keeps a manager from another test, bound to another org,
        // from being reused.
        InventoryFirebaseManager.destroy();
        InventoryFirebaseManager manager = InventoryFirebaseManager.getInstance(app);
        try {
            // The bin is kept in a local because the update below mutates its products map and
            // sends the same object again.
            StorageBin bin = new StorageBin("associate-1", "map-1", "top shelf", 1.0, 2.0, "Bin 1", "B1");
            manager.addBin(new FirebaseBinItem("B1", bin), (error, ref) -> inventory.completions++);
            assertEquals("Bin 1", inventory.last(FirebaseBinItem.class).getValue().getName());
            // A null completion callback is passed, so product writes never touch completions.
            manager.addProduct(new FirebaseProductItem("P1", new Product("P1", "associate-1", "bar", "Soap")), null);
            assertEquals("Soap", inventory.last(FirebaseProductItem.class).getValue().getName());

            // Putting P1 with quantity 3 into the bin's products map places the product in the
            // bin.
            bin.getProducts().put("P1", 3);
            manager.updateBinDataInFirebase(new FirebaseBinItem("B1", bin), (error, ref) -> inventory.completions++);
            assertEquals(Integer.valueOf(3), inventory.last(FirebaseBinItem.class).getValue().getProducts().get("P1"));
            // The map id is passed in upper case although the bin was built with "map-1", and the
            // lookup is still expected to find B1. The result is keyed by bin key, and the total
            // of 3 comes from the single entry P1 -> 3.
            StorageBinDetails details = manager.getInventories("MAP-1").get("B1");
            assertEquals(3, details.getTotalProductCountInBin());
            manager.updateProduct(new FirebaseProductItem("P1", new Product("P1", "associate-1", "bar", "Soap bar")), null);
            assertEquals("Soap bar", inventory.last(FirebaseProductItem.class).getValue().getName());

            // Deleting a product produces two events: the product deletion, then an updated bin
            // whose products map no longer holds P1. That is why the check below looks at the
            // second-last event and then at the newest bin.
            manager.deleteProduct("P1", null);
            ShadowLooper.idleMainLooper();
            assertTrue(inventory.events.get(inventory.events.size() - 2) instanceof InventoryFirebaseManager.InventoryProductDeleted);
            assertTrue(inventory.last(FirebaseBinItem.class).getValue().getProducts().isEmpty());
            manager.deleteBin("B1", null);
            // The deletion event carries the removed item, whose key is the bin id.
            assertEquals("B1", inventory.last(InventoryFirebaseManager.InventoryBinDeleted.class).getInventoryItem().getKey());
            // 2 = bin add + bin update; the deletes and product writes passed null.
            assertEquals(2, inventory.completions);
        } finally {
            EventBus.getDefault().unregister(inventory);
            // Listeners are detached as well as the singleton being cleared, so later writes to
            // this org raise no events here.
            manager.destroyListeners();
            InventoryFirebaseManager.destroy();
        }
    }
}
