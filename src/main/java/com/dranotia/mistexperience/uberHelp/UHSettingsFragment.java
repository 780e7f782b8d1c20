/*
 * Fills two lists: the toggles, chosen by the stored role (five for associates, two for
 * customers), and four about lines. The about lines come from the device name, the SDK's UUID and
 * the versions. The select-organisation row restarts MainActivity with CLEAR_TOP and a "from"
 * extra set to TAG, then finishes this activity.
 */
package com.dranotia.mistexperience.uberHelp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;

/**
 * Settings page of the assistance experience: the map toggles for the user's role, the about list,
 * and the way back to the organisation list. MainActivity knows this screen by its TAG.
 */
public class UHSettingsFragment extends Fragment {

    public static final String TAG = "UHSettingsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uh_fragment_settings, container, false);
        RecyclerView recyclerSettings = view.findViewById(R.id.recycler_uh_settings);
        recyclerSettings.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerSettings.setAdapter(new UHGlobalSettingsAdapter(getActivity(), getSettingsList()));
        RecyclerView recyclerAbout = view.findViewById(R.id.recycler_uh_about);
        recyclerAbout.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerAbout.setAdapter(new UHAboutAdapter(getAboutList()));
        view.findViewById(R.id.txt_select_org).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // If MainActivity is already in the task, CLEAR_TOP closes every activity above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", TAG);
            startActivity(intent);
            // finish also ends the hosting activity when CLEAR_TOP did not, for example when no
            // MainActivity was in the task.
            getActivity().finish();
        });
        return view;
    }

    private String[] getSettingsList() {
        // The role is read each time the view is built, so a role changed elsewhere shows only
        // after this page is recreated.
        if (SharedPrefsUtils.isAssociate(getActivity())) {
            return new String[]{getString(R.string.show_customers), getString(R.string.show_associates),
                    getString(R.string.ble_assets), getString(R.string.discovered_assets),
                    getString(R.string.show_browser_alert)};
        }
        return new String[]{getString(R.string.show_available_associates), getString(R.string.show_browser_alert)};
    }

    private String[] getAboutList() {
        // The UUID shown is whatever the SDK returns now, which PersonaFragment sets per role and
        // org.
        return new String[]{SharedPrefsUtils.getDeviceName(getActivity()),
                String.format("MistUUID: %s", IndoorLocationManager.getMistUUID(getActivity())),
                String.format("Version: %s", Utils.getAppVersion()),
                String.format("DR SDK Version: %s", getString(R.string.mist_sdk_version))};
    }
}
