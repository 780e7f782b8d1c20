package com.dranotia.mistexperience.uberHelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranotia.android.ErrorType;
import com.dranotia.android.MistMap;
import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;
import com.dranotia.android.MistZone;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mstwayfindingkit.listeners.MSTWayfindingListener;

import java.util.ArrayList;

/**
 * Home page of the assistance experience: the kit's map with the user's position. A customer asks
 * for help from here; for an accepted request an associate sees the requester's place on the map.
 */
public class UHHomeFragment extends Fragment implements MSTWayfindingListener {

    public static final String TAG = UHHomeFragment.class.getSimpleName();
    private static final String REQUESTER_TAG = "requester";

    int notificationCount;
    ArrayList<String> vBeaconNotificationList = new ArrayList<>();
    ArrayList<String> zoneNotificationList = new ArrayList<>();

    private com.dranotia.mstwayfindingkit.maps.MistMap mapFragment;
    private MistMap mistMap;
    private MistPoint currentMstPoint;
    private TextView txtStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uh_fragment_home, container, false);
        // After a recreation the pager shows this restored page, not the one the activity made.
        ((UHHomeActivity) getActivity()).uhHomeFragment = this;
        txtStatus = view.findViewById(R.id.txt_uh_status);
        Button btnRequestHelp = view.findViewById(R.id.btn_request_help);
        btnRequestHelp.setVisibility(SharedPrefsUtils.isAssociate(getActivity()) ? View.GONE : View.VISIBLE);
        btnRequestHelp.setOnClickListener(v -> {
            if (mistMap != null && mistMap.getPpm() != null && currentMstPoint != null) {
                UHCreateRequestFragment.newInstance(currentMstPoint.getX() * mistMap.getPpm(),
                        currentMstPoint.getY() * mistMap.getPpm(), mistMap.getName(), mistMap.getId())
                        .show(getChildFragmentManager(), UHCreateRequestFragment.TAG);
            } else {
                txtStatus.setText(R.string.waiting_for_location);
            }
        });
        mapFragment = com.dranotia.mstwayfindingkit.maps.MistMap.newInstance(SharedPrefsUtils.readSdkToken(getActivity()));
        mapFragment.setMstWayfindingListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.uh_map_frame, mapFragment).commit();
        return view;
    }

    public MistMap getMistMap() {
        return mistMap;
    }

    public MistPoint getCurrentMstPoint() {
        return currentMstPoint;
    }

    /**
     * Shows the way to the requester: a marker at the request's place and its name.
     */
    public void updateToNavigationUI(RequestModel requestModel) {
        double ppm = mistMap != null && mistMap.getPpm() != null ? mistMap.getPpm() : 1;
        MistPoint requesterPoint = new MistPoint(requestModel.getValue().getLocx() / ppm, requestModel.getValue().getLocy() / ppm);
        ImageView marker = new ImageView(getActivity());
        marker.setImageResource(R.drawable.customer);
        mapFragment.removeCustomView(REQUESTER_TAG);
        mapFragment.addCustomView(marker, requesterPoint, REQUESTER_TAG);
        txtStatus.setText(getString(R.string.going_to, requestModel.getValue().getName()));
    }

    /**
     * Called after updateToNavigationUI. This page draws no asset or SDK-client markers and polls
     * none, so only the requester's marker is on the map and there is nothing to stop.
     */
    public void removeAndStopAllAssetandSdk() {
    }

    @Override
    public void onRelativeLocationUpdated(MistPoint relativeLocation) {
        currentMstPoint = relativeLocation;
    }

    @Override
    public void onMapAdded(MistMap map) {
        mistMap = map;
    }

    @Override
    public void onMapUpdated(MistMap map) {
        mistMap = map;
    }

    @Override
    public void onVirtualBeaconListUpdated(MistVirtualBeacon[] beaconsList) {
    }

    @Override
    public void didEnterZone(MistZone zone) {
    }

    @Override
    public void didExitZone(MistZone zone) {
    }

    @Override
    public void didRangeVirtualBeacon(MistVirtualBeacon beaconsList) {
    }

    @Override
    public void onError(ErrorType type, String data) {
        txtStatus.setText(String.valueOf(data));
    }
}
