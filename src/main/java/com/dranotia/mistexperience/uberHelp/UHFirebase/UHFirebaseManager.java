/*
 * Builds one reference to the current org's requests node on first use and keeps it for the life
 * of the instance. The child listener is attached at that point, and destroyListeners detaches it.
 * createHelpRequest sets a whole request and updateRequestStateToFirebase merges fields into one.
 * destroy only drops the instance, so call destroyListeners first or the old listener keeps
 * posting. The next getInstance reads the org id again.
 */
package com.dranotia.mistexperience.uberHelp.UHFirebase;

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
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestValue;
import com.dranotia.mistexperience.util.AppConstants;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton for the uberHelp requests at Org/<orgId>/uber-help/requests/<key>. Each request added
 * or changed there is posted on the EventBus as a RequestModel; readHistoricalRequests posts the
 * whole requests map (key to plain values) once. Before any org is chosen nothing is observed.
 */
public class UHFirebaseManager {
    private static final String TAG = UHFirebaseManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and set back to null by destroy.
     */
    private static UHFirebaseManager uhFirebaseManager;
    private final DatabaseReference requestsReference;
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final ChildEventListener requestsListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            // Added and changed children are posted the same way, so subscribers must decide from
            // the status. Removals and moves post nothing.
            EventBus.getDefault().post(new RequestModel(dataSnapshot.getKey(), dataSnapshot.getValue(RequestValue.class)));
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            EventBus.getDefault().post(new RequestModel(dataSnapshot.getKey(), dataSnapshot.getValue(RequestValue.class)));
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "onCancelled " + databaseError);
        }
    };

    private UHFirebaseManager(Context context) {
        String orgId = SharedPrefsUtils.getCurrentOrgId(context);
        requestsReference = FirebaseDatabase.getInstance().getReference("Org").child(orgId)
                .child(AppConstants.kUberHelpKey).child(AppConstants.kRequests);
        // With no org chosen the reference is still built, but no listener is attached, so nothing
        // is posted.
        if (!TextUtils.isEmpty(orgId)) {
            requestsReference.addChildEventListener(requestsListener);
        }
    }

    public static UHFirebaseManager getInstance(Context context) {
        if (uhFirebaseManager == null) {
            uhFirebaseManager = new UHFirebaseManager(context);
        }
        return uhFirebaseManager;
    }

    public static void destroy() {
        uhFirebaseManager = null;
    }

    public void destroyListeners() {
        requestsReference.removeEventListener(requestsListener);
    }

    public void createHelpRequest(RequestModel requestModel) {
        // setValue replaces everything stored at the key, unlike updateRequestStateToFirebase,
        // which only touches the fields it sends.
        requestsReference.child(requestModel.getKey()).setValue(requestModel.getValue());
    }

    /**
     * Merges the request's fields (status, fulfilled_by, the associate's position) into the stored
     * request.
     */
    public void updateRequestStateToFirebase(RequestModel requestModel) {
        // Jackson turns the value into a map of field names, which updateChildren merges into the
        // stored request, leaving fields not in the map as they are.
        Map<String, Object> value = objectMapper.convertValue(requestModel.getValue(), Map.class);
        requestsReference.child(requestModel.getKey()).updateChildren(value);
    }

    public void readHistoricalRequests() {
        // Reads the node once, and no listener stays attached afterwards.
        requestsReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String, Object> requests = (HashMap<String, Object>) dataSnapshot.getValue();
                // An empty node posts an empty map, so subscribers always receive a HashMap, never
                // null.
                EventBus.getDefault().post(requests != null ? requests : new HashMap<String, Object>());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "readHistoricalRequests() " + databaseError);
            }
        });
    }
}
