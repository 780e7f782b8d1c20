/*
 * Shows both notification lists merged in one dialog list, with beacon entries first. The lists
 * travel in the fragment arguments, and the dialog rebuilds its rows from them whenever an update
 * event arrives while it is started. Dismissal is reported back only when the dialog was shown as
 * a child of the wayfinding fragment.
 */
package com.dranotia.mistexperience.organisation.fragments.notification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.organisation.fragments.wayfinding.WayFindingFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the virtual-beacon and zone notifications of the wayfinding screen. It is given the
 * screen's two lists, refreshes when the screen posts a changed list, and tells the screen when it
 * is dismissed.
 */
public class NotificationFragment extends DialogFragment {

    public static final String TAG = "NotificationFragment";
    private ArrayList<String> vBeaconNotificationList;
    private ArrayList<String> zoneNotificationList;
    private ArrayAdapter<String> adapter;

    public static NotificationFragment newInstance(ArrayList<String> vBeaconNotificationList,
                                                   ArrayList<String> zoneNotificationList) {
        NotificationFragment fragment = new NotificationFragment();
        Bundle bundle = new Bundle();
        // These keys must match the ones read in onCreateDialog.
        bundle.putStringArrayList("vble_notifications", vBeaconNotificationList);
        bundle.putStringArrayList("zone_notifications", zoneNotificationList);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments exist only when the fragment was made by newInstance. Created any other
        // way, getArguments is null and this line throws.
        vBeaconNotificationList = getArguments().getStringArrayList("vble_notifications");
        zoneNotificationList = getArguments().getStringArrayList("zone_notifications");
        // The adapter is built here, before onStart registers for events, so the event handler
        // never meets a null adapter.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, allNotifications());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notifications)
                .setAdapter(adapter, null)
                .create();
    }

    private ArrayList<String> allNotifications() {
        // Builds a fresh list on each call, so the adapter never shares storage with the two
        // source lists and shows what they hold at that moment.
        ArrayList<String> notifications = new ArrayList<>(vBeaconNotificationList);
        notifications.addAll(zoneNotificationList);
        return notifications;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so an update posted while the dialog is stopped shows
        // only after the next event arrives.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The screen posts its beacon or zone list, carried in a WayFindingFragment, after adding a
     * notification to it; that list is one of the two this dialog was given.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationsUpdated(WayFindingFragment event) {
        // The event's own content is not read; the whole list is rebuilt from the two stored
        // lists.
        adapter.clear();
        adapter.addAll(allNotifications());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog shown from the activity has no parent fragment, so nothing is reported.
        if (getParentFragment() instanceof WayFindingFragment) {
            ((WayFindingFragment) getParentFragment()).notificationFragmentDismissed();
        }
    }
}
