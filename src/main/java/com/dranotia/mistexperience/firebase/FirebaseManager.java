/*
 * Keeps a live local copy of the organisation's help_needed node in Firebase and lets this device
 * write its own entry there, keyed by its Mist UUID, or write another user's entry by UUID.
 * getInstance creates one shared instance, which attaches itself as the ChildEventListener when
 * constructed. Each add, change or removal updates the personaModels map and posts
 * checkRequestState to run one second later on the main thread. That check derives arrival,
 * help-request, acceptance and resolution lists from the map and passes them to the
 * FirebaseInteraction callback, so setFirebaseInteraction must be called first or the checks only
 * log an error.
 */
package com.dranotia.mistexperience.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.model.FirebaseModel;
import com.dranotia.mistexperience.model.PersonaModel;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class FirebaseManager implements ChildEventListener {
    private final static String TAG = FirebaseManager.class.getSimpleName();
    /**
     * Single shared instance; replaced only after destroy() clears it.
     */
    private static FirebaseManager firebaseManager;
    /**
     * Bound to the main looper, so the delayed state checks and the arrival reset posted through
     * it run on the UI thread.
     */
    private final android.os.Handler handler;
    /**
     * Replaced on every getInstance call. If the context is collected, get() returns null and that
     * null is what the UUID and preference lookups receive.
     */
    private WeakReference<Context> contextWeakReference;
    /**
     * Points at Org/<current org id>/help_needed. The org id is read once at construction, so an
     * org change takes effect only after destroy() and a new getInstance.
     */
    private final DatabaseReference databaseReference;
    private FirebaseInteraction firebaseInteraction;
    //mapName
    //mapID
    //date
    //locx
    //locy
    //isarrived
    //isCustomer
    //needhelp
    //name
    private final HashMap<String, PersonaModel> personaModels = new HashMap<>();
    /**
     * Held while parseAndAddPersonaModel writes personaModels and while checkRequestState reads
     * it; both methods also hold the instance monitor.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private FirebaseManager(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
        handler = new android.os.Handler(Looper.getMainLooper());
        // The listener is attached here and removed again in destroy().
        databaseReference = FirebaseDatabase.getInstance().getReference("Org").child(SharedPrefsUtils.getCurrentOrgId(context)).child("help_needed");
        databaseReference.addChildEventListener(this);
    }

    /**
     * Creates the instance lazily on the first call and swaps in the given context on every call,
     * so the most recent caller's context is used for UUID and preference lookups.
     */
    public static FirebaseManager getInstance(Context context) {
        if (firebaseManager == null) {
            firebaseManager = new FirebaseManager(context);
        }
        firebaseManager.contextWeakReference = new WeakReference<>(context);
        return firebaseManager;
    }

    /**
     * Detaches the ChildEventListener and clears the singleton without cancelling posted handler
     * callbacks.
     */
    public static void destroy() {
        if (firebaseManager != null) {
            firebaseManager.databaseReference.removeEventListener(firebaseManager);
            firebaseManager = null;
        }
    }

    public void setFirebaseInteraction(FirebaseInteraction firebaseInteraction) {
        this.firebaseInteraction = firebaseInteraction;
    }

    /**
     * setValue replaces this device's whole entry with the model, so keys absent from the model
     * are removed; the updateDataToFirebase variants merge instead.
     */
    public void writeDataToFirebase(FirebaseModel firebaseModel) {

        databaseReference.child(IndoorLocationManager.getMistUUID(contextWeakReference.get())).setValue(firebaseModel);
    }

    /**
     * Writes the persona's model under its own UUID rather than this device's. This is how
     * acceptRequest and didHelpResolved rewrite a customer's entry.
     */
    public void writeDataToFirebase(PersonaModel firebaseModel) {
        databaseReference.child(firebaseModel.getUuid()).setValue(firebaseModel.getFirebaseModel());
    }

    /**
     * Merges a single key into this device's entry through updateChildren and leaves the other
     * keys untouched.
     */
    public void updateDataToFirebase(String key, Object value) {
        HashMap<String, Object> result = new HashMap<>();
        result.put(key, value);
        databaseReference.child(IndoorLocationManager.getMistUUID(contextWeakReference.get())).updateChildren(result);
    }

    public void updateDataToFirebase(HashMap<String, Object> result) {
        databaseReference.child(IndoorLocationManager.getMistUUID(contextWeakReference.get())).updateChildren(result);
    }

    public HashMap<String, PersonaModel> getAllCustomerModels() {
        return personaModels;
    }

    public void requestHelp(FirebaseModel firebaseModel) {
        writeDataToFirebase(firebaseModel);
    }

    public void updateArrival(FirebaseModel firebaseModel) {
        writeDataToFirebase(firebaseModel);
    }

    /**
     * Arrival true writes the flag together with arrivalUpdated in whole seconds, e.g. 12,345 ms
     * becomes 12. Arrival false clears only the flag and keeps the last timestamp.
     */
    public void updateArrival(boolean isArrived) {
        if (isArrived) {
            HashMap<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("isarrived", true);
            childUpdates.put("arrivalUpdated", System.currentTimeMillis() / 1000);
            updateDataToFirebase(childUpdates);
        } else {
            updateDataToFirebase("isarrived", false);
        }
    }

    /**
     * Turning isCustomer off also clears needhelp in the same updateChildren call, so the entry is
     * never seen with isCustomer false and needhelp still true.
     */
    public void updateIsCustomerKey(boolean isCustomer) {
        if (isCustomer) {
            updateDataToFirebase("isCustomer", true);
        } else {
            final HashMap<String, Object> updateMap = new HashMap<>();
            updateMap.put("isCustomer", false);
            updateMap.put("needhelp", false);
            updateDataToFirebase(updateMap);
        }
    }

    /**
     * Writes every presence field for this device in one merge. date is in milliseconds while
     * arrivalUpdated is in seconds, isCustomer is the inverse of the stored associate flag, and
     * needhelp is reset.
     */
    public void updateMapInfo(String mapName, String mapID, Double locx, Double locy) {
        HashMap<String, Object> keysToUpdate = new HashMap<>();
        keysToUpdate.put("mapName", mapName);
        keysToUpdate.put("mapID", mapID);
        keysToUpdate.put("date", System.currentTimeMillis());
        keysToUpdate.put("locx", locx);
        keysToUpdate.put("locy", locy);
        keysToUpdate.put("isarrived", true);
        keysToUpdate.put("isCustomer", !SharedPrefsUtils.isAssociate(contextWeakReference.get()));
        keysToUpdate.put("needhelp", false);
        keysToUpdate.put("name", SharedPrefsUtils.getDeviceName(contextWeakReference.get()));
        keysToUpdate.put("arrivalUpdated", System.currentTimeMillis() / 1000);
        updateDataToFirebase(keysToUpdate);

        // Five seconds later the arrival flag is cleared again, so customerArrivalList reports
        // this device only during that window.
        handler.postDelayed(() -> {
            updateArrival(false);
        }, 5000);
    }

    /**
     * Only the coordinates change; map and arrival fields keep their last values.
     */
    public void updateLocInfo(float x, float y) {
        HashMap<String, Object> keysToUpdate = new HashMap<>();
        keysToUpdate.put("locx", x);
        keysToUpdate.put("locy", y);
        updateDataToFirebase(keysToUpdate);
    }

    /**
     * Reads the customer from the local cache, clears the associate link and the help flag, and
     * rewrites that customer's whole entry. An unknown UUID only logs and writes nothing.
     */
    public void didHelpResolved(final String uuid) {
        if (getAllCustomerModels().get(uuid) != null) {
            FirebaseModel firebaseModel = getAllCustomerModels().get(uuid).getFirebaseModel();
            firebaseModel.setAssociate_associated(null);
            firebaseModel.setNeedhelp(false);
            writeDataToFirebase(new PersonaModel(uuid, firebaseModel));
        } else {
            Log.e(TAG, "Customer model is not Found");
        }
    }

    /**
     * Links the customer to the associate and refreshes date in milliseconds, then rewrites the
     * customer entry. needhelp is kept as cached, so associateAcceptedRequest fires on the
     * customer's device once the change arrives.
     */
    public void acceptRequest(String customerUUID, String associateUUID) {
        if (getAllCustomerModels().get(customerUUID) != null) {
            FirebaseModel firebaseModel = getAllCustomerModels().get(customerUUID).getFirebaseModel();
            firebaseModel.setAssociate_associated(associateUUID);
            firebaseModel.setDate(System.currentTimeMillis());
            writeDataToFirebase(new PersonaModel(customerUUID, firebaseModel));
        } else {
            Log.e(TAG, "Customer model is not Found");
        }
    }

    /**
     * Makes the same link as the string variant, but takes the associate UUID from the persona and
     * leaves date unchanged.
     */
    public void acceptRequest(String customerUUID, PersonaModel associateUUID) {
        if (getAllCustomerModels().get(customerUUID) != null) {
            FirebaseModel firebaseModel = getAllCustomerModels().get(customerUUID).getFirebaseModel();
            firebaseModel.setAssociate_associated(associateUUID.getUuid());
            writeDataToFirebase(new PersonaModel(customerUUID, firebaseModel));
        } else {
            Log.e(TAG, "Customer model is not Found");
        }
    }

    /**
     * Resets this device's presence fields in one merge. In updateChildren a null value deletes
     * that key, so associate_associated is removed rather than stored as null.
     */
    public void resetData() {
        final HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put("date", Utils.getLongDateInSeconds());
        updateMap.put("mapID", "");
        updateMap.put("mapName", "");
        updateMap.put("associate_associated", null);
        updateMap.put("isarrived", false);
        updateMap.put("needhelp", false);
        databaseReference.child(IndoorLocationManager.getMistUUID(contextWeakReference.get())).updateChildren(updateMap);
    }


    /**
     * Deserializes the snapshot into a FirebaseModel and stores it under the snapshot key,
     * replacing any earlier model for that UUID. A snapshot that fails to convert is logged and
     * leaves the map unchanged.
     */
    private synchronized void parseAndAddPersonaModel(DataSnapshot dataSnapshot) {
        try {
            lock.lock();
            String key = dataSnapshot.getKey();
            FirebaseModel firebaseModel = dataSnapshot.getValue(FirebaseModel.class);
            personaModels.put(key, new PersonaModel(key, firebaseModel));
        } catch (Exception e) {
            if (contextWeakReference.get() != null) {
                Log.e(TAG, "parseAndAddPersonaModel(params) method" + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the cached entry for the removed UUID; an unknown key changes nothing.
     */
    private void parseAndDeletePersonaModel(DataSnapshot dataSnapshot) {
        String key = dataSnapshot.getKey();
        personaModels.remove(key);
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        Log.v(TAG, "onChildAdded " + dataSnapshot.toString());
        parseAndAddPersonaModel(dataSnapshot);
        // The check is deferred by one second rather than run inline. Each event posts its own
        // check, so a burst of 5 child events runs checkRequestState 5 times.
        handler.postDelayed(this::checkRequestState, 1000);
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        Log.v(TAG, "onChildChanged " + dataSnapshot.toString());
        parseAndAddPersonaModel(dataSnapshot);
        handler.postDelayed(this::checkRequestState, 1000);
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        Log.v(TAG, "onChildRemoved " + dataSnapshot.toString());
        parseAndDeletePersonaModel(dataSnapshot);
        handler.postDelayed(this::checkRequestState, 1000);
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        // Child order is not used, so a move only logs.
        Log.v(TAG, "onChildMoved " + dataSnapshot.toString());
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.e(TAG, "onCancelled " + databaseError.toString());
    }

    /**
     * Associate devices get the arrival list and customer devices get the resolved check; both
     * roles then get the help-request lists and the acceptance check. An exception in any step is
     * caught and logged, and the lock is released in finally.
     */
    private synchronized void checkRequestState() {
        try {
            lock.lock();
            if (SharedPrefsUtils.isAssociate(contextWeakReference.get())) {
                customerArrivalUpdate();
            } else {
                associateResolvedRequest();
            }

            customerRequestedHelp();
            associateAcceptedRequest();
        } catch (Exception e) {
            if (contextWeakReference.get() != null) {
                Log.e(TAG, "checkRequestState() method " + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Collects customers that are marked arrived and have not asked for help.
     */
    private ArrayList<PersonaModel> customerArrivalList() {
        ArrayList<PersonaModel> personaModels = new ArrayList<>();
        for (PersonaModel personaModel : getAllCustomerModels().values()) {
            if (personaModel != null && personaModel.getFirebaseModel().isIsarrived() &&
                    personaModel.getFirebaseModel().getIsCustomer() &&
                    !personaModel.getFirebaseModel().isNeedhelp()) {
                personaModels.add(personaModel);
            }
        }
        return personaModels;
    }

    public void customerArrivalUpdate() {
        if (firebaseInteraction != null) {
            ArrayList<PersonaModel> personaModels = customerArrivalList();
            firebaseInteraction.onCustomerArrival(personaModels);
        } else {
            Log.e(TAG, "FirebaseInteraction is not setup with the Manager");
        }
    }

    /**
     * Sends two lists: unassigned requests, meaning needhelp with no associate, and every open
     * request whether or not an associate is set.
     */
    public void customerRequestedHelp() {
        Log.v(TAG, "customerRequestedHelp");
        if (firebaseInteraction != null) {
            firebaseInteraction.onHelpRequest(getCustomersNeedHelp(), getCustomersHelpAccepted());
        } else {
            Log.e(TAG, "FirebaseInteraction is not setup with the Manager");
        }
    }

    /**
     * TextUtils.isEmpty treats an empty and a null associate_associated alike, so both count as
     * unassigned.
     */
    public ArrayList<PersonaModel> getCustomersNeedHelp() {
        Log.v(TAG, "getCustomersNeedHelp");
        ArrayList<PersonaModel> personaModels = new ArrayList<>();
        for (PersonaModel personaModel : getAllCustomerModels().values()) {
            if (personaModel != null && personaModel.getFirebaseModel() != null &&
                    personaModel.getFirebaseModel().getIsCustomer() &&
                    personaModel.getFirebaseModel().isNeedhelp() &&
                    TextUtils.isEmpty(personaModel.getFirebaseModel().getAssociate_associated())) {
                personaModels.add(personaModel);
            }
        }
        return personaModels;
    }

    /**
     * Does not check the associate link, so every persona in getCustomersNeedHelp also appears
     * here.
     */
    public ArrayList<PersonaModel> getCustomersHelpAccepted() {
        Log.v(TAG, "getCustomersHelpAccepted");
        ArrayList<PersonaModel> personaModels = new ArrayList<>();
        for (PersonaModel personaModel : getAllCustomerModels().values()) {
            if (personaModel != null && personaModel.getFirebaseModel() != null &&
                    personaModel.getFirebaseModel().getIsCustomer() &&
                    personaModel.getFirebaseModel().isNeedhelp()) {
                personaModels.add(personaModel);
            }
        }
        return personaModels;
    }

    /**
     * Fires on a customer device when its own cached entry has an associate and an open request.
     * The associate persona passed on is null if that UUID is not cached.
     */
    private void associateAcceptedRequest() {
        Log.v(TAG, "associateAcceptedRequest");
        PersonaModel mine = getAllCustomerModels().get(IndoorLocationManager.getMistUUID(contextWeakReference.get()));
        if (mine != null) {
            FirebaseModel myFirebaseModel = mine.getFirebaseModel();
            if (myFirebaseModel != null && !SharedPrefsUtils.isAssociate(contextWeakReference.get()) &&
                    !TextUtils.isEmpty(myFirebaseModel.getAssociate_associated()) &&
                    myFirebaseModel.isNeedhelp()) {
                if (firebaseInteraction != null) {
                    firebaseInteraction.onHelpAccepted(mine, getAllCustomerModels().get(myFirebaseModel.getAssociate_associated()));
                } else {
                    Log.e(TAG, "FirebaseInteraction is not setup with the Manager");
                }
            }
        }
    }

    /**
     * Fires on a customer device whenever its own entry has no associate and needhelp is false.
     * That includes the idle state before any request, not only the state after didHelpResolved.
     */
    private void associateResolvedRequest() {
        Log.v(TAG, "associateResolvedRequest");
        PersonaModel mine = getAllCustomerModels().get(IndoorLocationManager.getMistUUID(contextWeakReference.get()));
        if (mine != null) {
            FirebaseModel myFirebaseModel = mine.getFirebaseModel();
            if (!SharedPrefsUtils.isAssociate(contextWeakReference.get()) &&
                    TextUtils.isEmpty(myFirebaseModel.getAssociate_associated()) &&
                    !myFirebaseModel.isNeedhelp()) {
                if (firebaseInteraction != null) {
                    firebaseInteraction.onHelpResolved(mine);
                } else {
                    Log.e(TAG, "FirebaseInteraction is not setup with the Manager");
                }
            }
        }
    }


}
