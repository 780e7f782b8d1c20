/*
 * Mirrors the organisation's inventory bins and products from Firebase into local maps keyed by
 * barcode and republishes each change on the default EventBus. getInstance creates one instance,
 * whose constructor attaches child listeners to the bins and products nodes. Those listeners fill
 * bins, binKeys and products, and getInventories joins the maps into StorageBinDetails for one
 * map. Writes convert the models to maps with Jackson and go to bins/<key> or products/<key> with
 * the caller's completion listener. destroyListeners detaches both listeners, while destroy only
 * drops the instance.
 */
package com.dranotia.mistexperience.firebase;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class InventoryFirebaseManager {
    public static final String TAG = InventoryFirebaseManager.class.getSimpleName();
    /**
     * Static and set only by the constructor, so later getInstance calls do not replace it.
     */
    private static WeakReference<Context> contextWeakReference;
    private static InventoryFirebaseManager firebaseManager;
    private DatabaseReference databaseReference;
    private ObjectMapper objectMapper;
    /**
     * Bins by barcode, filled only by observeBinListener.
     */
    private HashMap<String, StorageBin> bins = new HashMap<>();
    /**
     * Firebase child key of each cached bin, keyed by barcode like the bins map.
     */
    private HashMap<String, String> binKeys = new HashMap<>();
    /**
     * Products by barcode, filled by observeProductListener and read by getInventories and
     * deleteProduct's bin rewrite.
     */
    HashMap<String, Product> products = new HashMap<>();

    /**
     * Adds and changes are handled alike: the cache entries for the barcode are replaced and a
     * FirebaseBinItem carrying the Firebase key is posted, so subscribers receive both as the same
     * event type.
     */
    private ChildEventListener observeBinListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            StorageBin model = dataSnapshot.getValue(StorageBin.class);
            FirebaseBinItem inventoryItem = new FirebaseBinItem(dataSnapshot.getKey(), model);
            bins.put(model.getBarcode(), model);
            binKeys.put(model.getBarcode(), dataSnapshot.getKey());
            EventBus.getDefault().post(inventoryItem);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            StorageBin model = dataSnapshot.getValue(StorageBin.class);
            FirebaseBinItem inventoryItem = new FirebaseBinItem(dataSnapshot.getKey(), model);
            bins.put(model.getBarcode(), model);
            binKeys.put(model.getBarcode(), dataSnapshot.getKey());
            EventBus.getDefault().post(inventoryItem);
        }

        // A removal snapshot still holds the old value, so the barcode can be read to evict both
        // caches. The InventoryBinDeleted wrapper lets subscribers tell a removal from an update.
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            StorageBin model = dataSnapshot.getValue(StorageBin.class);
            FirebaseBinItem inventoryItem = new FirebaseBinItem(dataSnapshot.getKey(), model);
            bins.remove(model.getBarcode());
            binKeys.remove(model.getBarcode());
            EventBus.getDefault().post(new InventoryBinDeleted(inventoryItem));
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "");
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };
    /**
     * Follows the bin listener's pattern keyed by product barcode, with no separate key map.
     */
    private ChildEventListener observeProductListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Product product = dataSnapshot.getValue(Product.class);
            FirebaseProductItem firebaseProductItem = new FirebaseProductItem(dataSnapshot.getKey(), product);
            products.put(product.getBarcode(), product);
            EventBus.getDefault().post(firebaseProductItem);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            Product product = dataSnapshot.getValue(Product.class);
            FirebaseProductItem firebaseProductItem = new FirebaseProductItem(dataSnapshot.getKey(), product);
            products.put(product.getBarcode(), product);
            EventBus.getDefault().post(firebaseProductItem);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Product model = dataSnapshot.getValue(Product.class);
            FirebaseProductItem inventoryItem = new FirebaseProductItem(dataSnapshot.getKey(), model);
            products.remove(model.getBarcode());
            EventBus.getDefault().post(new InventoryProductDeleted(inventoryItem));
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "");
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Reads the org id once to build Org/<org>/inventory, marks the app alive in preferences and
     * starts observing at once, so the caches begin filling as soon as the instance exists.
     */
    private InventoryFirebaseManager(Context context) {
        contextWeakReference = new WeakReference<>(context);
        Log.d(TAG, SharedPrefsUtils.getCurrentOrgId(context));
        databaseReference = FirebaseDatabase.getInstance().getReference("Org").child(SharedPrefsUtils.getCurrentOrgId(context)).child("inventory");
        objectMapper = new ObjectMapper();
        SharedPrefsUtils.setIsAppAlive(context, true);
        observeInventories();
    }

    /**
     * Only clears the singleton. Call destroyListeners first, or the old listeners stay attached
     * while a later getInstance attaches a new pair.
     */
    public static void destroy() {
        if (firebaseManager != null) {
            firebaseManager = null;
        }
    }

    /**
     * Creates the instance lazily; after the first call the context argument has no effect.
     */
    public static InventoryFirebaseManager getInstance(Context context) {
        if (firebaseManager == null) {
            firebaseManager = new InventoryFirebaseManager(context);
        }
        return firebaseManager;
    }

    /**
     * Jackson turns the StorageBin into a plain Map for Firebase, and updateChildren merges it
     * into bins/<key>, so stored fields missing from the map keep their values.
     */
    public void updateBinDataInFirebase(FirebaseBinItem firebaseBinItem, DatabaseReference.CompletionListener databaseListener) {
        Map<String, Object> value = objectMapper.convertValue(firebaseBinItem.getValue(), Map.class);
        databaseReference.child("bins").child(firebaseBinItem.getKey()).updateChildren(value, databaseListener);
    }

    /**
     * Returns details for each cached bin whose mapId matches case-insensitively, keyed by bin
     * barcode. For example, mapId "AB" matches "ab", and a bin with an empty mapId never matches.
     */
    public HashMap<String, StorageBinDetails> getInventories(String mapId) {
        HashMap<String, StorageBinDetails> inventoryMap = new HashMap<>();
        Iterator it = bins.entrySet().iterator();

        while (it.hasNext()) {
            try {
                Map.Entry pair = (Map.Entry) it.next();
                StorageBin inventoryModel = (StorageBin) pair.getValue();
                StorageBinDetails inventoryModelDetails = new StorageBinDetails(inventoryModel);
                if (!TextUtils.isEmpty(inventoryModelDetails.getStorageBin().getMapId()) &&
                        inventoryModelDetails.getStorageBin().getMapId().equalsIgnoreCase(mapId)) {
                    inventoryMap.put((String) pair.getKey(), inventoryModelDetails);
                    // Scans every cached product for each matching bin, so the cost is bins times
                    // products. A product is attached when its barcode is a key of the bin's
                    // product map, and the details map is created on the first hit.
                    Iterator jt = products.entrySet().iterator();
                    while (jt.hasNext()) {
                        try {
                            Map.Entry pairJt = (Map.Entry) jt.next();
                            Product productModel = (Product) pairJt.getValue();
                            if (inventoryModelDetails.getStorageBin().getProducts().containsKey(productModel.getBarcode())) {
                                if (inventoryModelDetails.getProductMap() != null) {
                                    inventoryModelDetails.getProductMap().put(productModel.getBarcode(), productModel);
                                } else {
                                    HashMap<String, Product> productMap = new HashMap<>();
                                    productMap.put(productModel.getBarcode(), productModel);
                                    inventoryModelDetails.setProductMap(productMap);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in getInventories: Products" + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // A failure for one bin is logged and skipped, so the remaining bins are still
                // returned.
                Log.e(TAG, "Exception in getInventories: Bins" + e.getMessage());
            }
        }
        return inventoryMap;
    }

    /**
     * Reads bins once and posts FullBinDataReceived. Unlike the live cache, this map is keyed by
     * Firebase key, not barcode. An empty node posts nothing.
     */
    public void getBins() {
        databaseReference.child("bins").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // Each child is deserialized into a StorageBin, keyed by its Firebase key.
                    HashMap<String, StorageBin> inventoryModelHashMap = new HashMap<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        inventoryModelHashMap.put(child.getKey(), child.getValue(StorageBin.class));
                    }
                    EventBus.getDefault().post(new FullBinDataReceived(inventoryModelHashMap));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "");
            }
        });
    }

    /**
     * One-shot read; the caller's listener receives the raw snapshot and no event is posted.
     */
    public void getProducts(ValueEventListener valueEventListener) {
        databaseReference.child("products").addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * setValue replaces the whole bin node, unlike updateBinDataInFirebase, which merges.
     */
    public void addBin(FirebaseBinItem firebaseBinItem, DatabaseReference.CompletionListener databaseListener) {
        Map<String, Object> value = objectMapper.convertValue(firebaseBinItem.getValue(), Map.class);
        databaseReference.child("bins").child(firebaseBinItem.getKey()).setValue(value, databaseListener);
    }

    public void addProduct(FirebaseProductItem firebaseProductItem, DatabaseReference.CompletionListener databaseListener) {
        Map<String, Object> value = objectMapper.convertValue(firebaseProductItem.getValue(), Map.class);
        databaseReference.child("products").child(firebaseProductItem.getKey()).setValue(value, databaseListener);
    }

    public void updateProduct(FirebaseProductItem firebaseProductItem, DatabaseReference.CompletionListener databaseListener) {
        Map<String, Object> value = objectMapper.convertValue(firebaseProductItem.getValue(), Map.class);
        databaseReference.child("products").child(firebaseProductItem.getKey()).updateChildren(value, databaseListener);
    }

    /**
     * The argument is used directly as the child key under bins. The live listener's
     * onChildRemoved then evicts the cache and posts InventoryBinDeleted.
     */
    public void deleteBin(String binName, DatabaseReference.CompletionListener databaseListener) {
        databaseReference.child("bins").child(binName).removeValue(databaseListener);
    }

    /**
     * Removes the barcode from each cached bin's product map, writes the bins back in one merge
     * and deletes the product node. Only the product removal reports to databaseListener; the bin
     * update runs without a listener.
     */
    public void deleteProduct(String productBarcode, DatabaseReference.CompletionListener databaseListener) {
        for (StorageBin inventoryModel : bins.values()) {
            if (inventoryModel.getProducts() != null) {
                inventoryModel.getProducts().remove(productBarcode);
            }
        }
        // The map is keyed by barcode, so each bin is written under its Firebase key instead.
        Map<String, Object> value = new HashMap<>();
        for (Map.Entry<String, StorageBin> entry : bins.entrySet()) {
            // Every cached bin is rewritten, including bins that never held the product.
            value.put(binKeys.get(entry.getKey()), objectMapper.convertValue(entry.getValue(), Map.class));
        }

        databaseReference.child("products").child(productBarcode).removeValue(databaseListener);
        databaseReference.child("bins").updateChildren(value);
    }

    /**
     * Does nothing if the reference is null. Otherwise each listener first receives onChildAdded
     * for every existing child, which fills the caches.
     */
    public void observeInventories() {
        if (databaseReference != null) {
            Log.d(TAG, databaseReference.toString());
            databaseReference.child("bins").addChildEventListener(observeBinListener);
            databaseReference.child("products").addChildEventListener(observeProductListener);
        }
    }

    /**
     * Exceptions are logged rather than thrown, so this can be called during teardown without a
     * guard.
     */
    public void destroyListeners() {
        try {
            // Listeners are registered on the child nodes, so they must be removed there
            databaseReference.child("bins").removeEventListener(observeBinListener);
            databaseReference.child("products").removeEventListener(observeProductListener);
        } catch (Exception e) {
            Log.e(TAG, "destroyListeners() " + e.getMessage());
        }
    }

    /**
     * Event payload that wraps a products map.
     */
    public static class FullProductDataReceived {
        HashMap<String, Product> inventoryModelHashMap;

        public FullProductDataReceived(HashMap<String, Product> inventoryModelHashMap) {
            this.inventoryModelHashMap = inventoryModelHashMap;
        }

        public HashMap<String, Product> getInventoryModelHashMap() {
            return inventoryModelHashMap;
        }
    }

    /**
     * Posted by getBins; its map is keyed by Firebase key.
     */
    public static class FullBinDataReceived {
        HashMap<String, StorageBin> inventoryModelHashMap;

        public FullBinDataReceived(HashMap<String, StorageBin> inventoryModelHashMap) {
            this.inventoryModelHashMap = inventoryModelHashMap;
        }

        public HashMap<String, StorageBin> getInventoryModelHashMap() {
            return inventoryModelHashMap;
        }
    }

    /**
     * Posted by observeBinListener on removal, distinct from the FirebaseBinItem posted for adds
     * and changes.
     */
    public static class InventoryBinDeleted {
        FirebaseBinItem inventoryItem;

        public InventoryBinDeleted(FirebaseBinItem inventoryItem) {
            this.inventoryItem = inventoryItem;
        }

        public FirebaseBinItem getInventoryItem() {
            return inventoryItem;
        }
    }

    /**
     * Product counterpart of InventoryBinDeleted, posted by observeProductListener on removal.
     */
    public static class InventoryProductDeleted {
        FirebaseProductItem inventoryItem;

        public InventoryProductDeleted(FirebaseProductItem inventoryItem) {
            this.inventoryItem = inventoryItem;
        }

        public FirebaseProductItem getInventoryItem() {
            return inventoryItem;
        }
    }
}
