/*
 * Lists the experience menu items from the "content_json" argument and routes each tap by item
 * type: help to persona selection or the organisation screen, assist to persona selection, and
 * pokemist to PokemistActivity. Persona selection is delegated to the host, so the fragment must
 * be attached to a SelectionActivity. UUID handling matches SelectionActivity: an org-specific
 * UUID is created on first use, otherwise it is copied back into the "mist" preferences before
 * OrganisationActivity opens. The back button finishes the whole host activity.
 */
package com.dranotia.mistexperience.selection_menu.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.contentjson.Item;
import com.dranotia.mistexperience.model.contentjson.Menu;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.pokemist.PokemistActivity;
import com.dranotia.mistexperience.selection_menu.SelectionActivity;
import com.dranotia.mistexperience.selection_menu.adapter.ExperienceMenuAdapter;
import com.dranotia.mistexperience.util.AppConstants;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import java.util.Arrays;
import java.util.List;

public class ExperienceMenuFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "ExperienceMenuFragment";
    public static final String MIST_HELP = "mist-help";
    public static final String MIST_ASSIST = "mist-assist";
    public static final String POKEMIST = "pokemist";
    @BindView(R.id.list_view)
    ListView experienceMenuListView;
    /**
     * Filled from the arguments in onViewCreated before the adapter is built; null when the
     * arguments lack "content_json".
     */
    private List<Item> experienceMenuList;
    private String orgUUIdKey = "";
    private String orgId = "";
    private ContentJson contentJson;

    public static ExperienceMenuFragment newInstance() {
        return new ExperienceMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_experience_menu, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        parseExperienceMenuList();
        ExperienceMenuAdapter itemAdapter = new ExperienceMenuAdapter(getActivity(), R.layout.item_experience_menu, experienceMenuList);
        experienceMenuListView.setAdapter(itemAdapter);

        experienceMenuListView.setOnItemClickListener(this);
        // orgUUIdKey is set after the adapter is attached, but before any tap can reach
        // launchSelectedExperience.
        orgId = SharedPrefsUtils.getCurrentOrgId(getActivity());
        orgUUIdKey = orgId + "_uuid";
    }

    private void parseExperienceMenuList() {
        if (getArguments() != null) {
            contentJson = (ContentJson) getArguments().getSerializable("content_json");

            if (contentJson != null) {
                // Assumes an experience menu exists; SelectionActivity adds this fragment only
                // after checking that it does.
                experienceMenuList = contentJson.getExperienceMenu().getItems();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list the adapter was built from.
        launchSelectedExperience(getExperienceMenuList().get(position).getType());
    }

    public List<Item> getExperienceMenuList() {
        return experienceMenuList;
    }

    /**
     * Same check as in SelectionActivity: true when any menu entry id is a way-finding help key,
     * and the result is also stored as the help-id-added preference.
     */
    private boolean isHelpId(){

        boolean isHelpId = false;

        //check if the menu ids contain help ids
        ContentJson contentJson = this.contentJson;
            Menu[] menu = contentJson.getMenu();
            List<String> helpKeys = Arrays.asList(AppConstants.WAY_FINDING_HELP_KEYS);
            for (int i=0; i< menu.length; i++){
                if(helpKeys.contains(menu[i].getId())){
                    isHelpId = true;
                    break;
                }
            }
            if(isHelpId){
                SharedPrefsUtils.setIsHelpIdAdded(getActivity(), true);
            }else{
                SharedPrefsUtils.setIsHelpIdAdded(getActivity(), false);
            }

            return isHelpId;
    }

    /**
     * Unlike the activity's method of the same name, there is no default case, so an unknown type
     * does nothing. Starting another activity here does not finish the host, so Back returns to
     * this menu. For help, a menu with a help id leads to persona selection; otherwise the org
     * UUID is prepared and OrganisationActivity opens.
     */
    void launchSelectedExperience(String experienceMenuType) {
        switch (experienceMenuType) {
            case MIST_HELP:
                if (getActivity() != null) {

                    if (isHelpId()){
                        ((SelectionActivity) getActivity()).loadPersonaSelectionFragment(MIST_HELP);
                    }else {
                        String uuid;
                        if (TextUtils.isEmpty(SharedPrefsUtils.readString(getActivity(), orgUUIdKey))) {
                            IndoorLocationManager.clearSavedUUID(getActivity());
                            uuid = IndoorLocationManager.getMistUUID(getActivity());
                            SharedPrefsUtils.writeString(getActivity(), orgUUIdKey, uuid);
                        } else {
                            uuid = SharedPrefsUtils.readString(getActivity(), orgUUIdKey);
                            resetUUIDToTheProfileSpecificUUID(uuid);
                        }
                        Intent intent = new Intent(getActivity(), OrganisationActivity.class);
                        if (getArguments() != null) {
                            Bundle extras = getArguments();
                            // The "experience_type" entry is written into the fragment's own
                            // arguments Bundle, so it stays there after the launch.
                            extras.putString("experience_type", MIST_HELP);
                            intent.putExtras(extras);
                        }
                        startActivity(intent);
                    }
                }
                break;

            case MIST_ASSIST:
                if (getActivity() != null) {
                    ((SelectionActivity) getActivity()).loadPersonaSelectionFragment(MIST_ASSIST);
                }
                break;

            case POKEMIST:
                Intent intent = new Intent(getActivity(), PokemistActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Same write as in SelectionActivity. It goes through getActivity(), so the fragment must be
     * attached.
     */
    private void resetUUIDToTheProfileSpecificUUID(String profileSpecificUUID) {
        SharedPreferences.Editor sp = getActivity().getSharedPreferences("mist", Context.MODE_PRIVATE).edit();
        sp.putString("mist_uuid", profileSpecificUUID);
        sp.apply();
    }

    @OnClick(R.id.back_btn)
    public void onBack(){
        // Finishing the host rather than popping the fragment closes the selection screen
        // entirely.
        SelectionActivity activity = (SelectionActivity) getActivity();
        if(activity != null){
            activity.finish();
        }
    }

}
