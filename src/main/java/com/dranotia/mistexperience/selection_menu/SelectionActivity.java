/*
 * Decides, from the ContentJson passed as the "content_json" launch extra, which screen to show at
 * startup: the experience menu list, persona selection for an experience type, PokemistActivity or
 * OrganisationActivity. onCreate reads the current org id and derives the org's UUID preference
 * key, reads the EM flag from the content, then runs the branching in loadExperienceMenu. The
 * outcome is recorded in shared preferences (EM enabled, help id added), and onBackPressed later
 * reads the EM flag to decide whether Back from persona selection returns to the menu. Fragments
 * go into R.id.frame_main and receive the launch extras as their arguments.
 */
package com.dranotia.mistexperience.selection_menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.contentjson.Menu;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.pokemist.PokemistActivity;
import com.dranotia.mistexperience.selection_menu.fragments.ExperienceMenuFragment;
import com.dranotia.mistexperience.selection_menu.fragments.PersonaFragment;
import com.dranotia.mistexperience.util.AppConstants;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import java.util.Arrays;
import java.util.List;

public class SelectionActivity extends AppCompatActivity {
    /**
     * Set only by checkIfEmEnabled; stays null when the launch intent has no extras or no
     * "content_json" entry.
     */
    private ContentJson contentJson;
    /**
     * Preference key for this org's saved location UUID; for example, org id "abc" gives
     * "abc_uuid". It is set in onCreate before loadExperienceMenu can reach loadOrg.
     */
    private String orgUUIdKey = "";
    private String orgId = "";
    /**
     * Starts false and becomes true only when the content has an experience menu that reports EM
     * enabled.
     */
    private boolean isEmEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);
        ButterKnife.bind(this);
        orgId = SharedPrefsUtils.getCurrentOrgId(this);
        orgUUIdKey = orgId + "_uuid";
        // Order matters: checkIfEmEnabled fills contentJson and isEmEnabled, which
        // loadExperienceMenu reads right after.
        checkIfEmEnabled();
        loadExperienceMenu();
    }

    private void checkIfEmEnabled() {
        if (getIntent().getExtras() != null) {
            contentJson = (ContentJson) getIntent().getExtras().getSerializable("content_json");

            if (contentJson != null) {
                if (contentJson.getExperienceMenu() != null) {
                    isEmEnabled = contentJson.getExperienceMenu().isEMEnabled();
                }
            }
        }
    }

    /**
     * Returns true as soon as any top-level menu entry id is one of
     * AppConstants.WAY_FINDING_HELP_KEYS. It also stores the result as the help-id-added
     * preference, so each call overwrites that flag. Expects contentJson and its menu array to be
     * non-null.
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
            SharedPrefsUtils.setIsHelpIdAdded(this, true);
        }else{
            SharedPrefsUtils.setIsHelpIdAdded(this, false);
        }

        return isHelpId;
    }

    /**
     * Launch extras without "content_json" only clear the EM flag and show nothing.
     */
    private void loadExperienceMenu() {

            // With an experience menu present there are three branches: EM enabled with at least
            // one item, EM disabled in debug mode, and every remaining case.
            if (contentJson != null && contentJson.getExperienceMenu() != null) {
                //At least one target item is present and em is enabled
                if (contentJson.getExperienceMenu().getItems() != null && contentJson.getExperienceMenu().getItems().size() > 0 && isEmEnabled) {
                    //Multiple targets
                    if (contentJson.getExperienceMenu().getItems().size() > 1) {
                        // With two or more items the user picks from the list. The EM flag lets
                        // Back from persona selection return to that list.
                        SharedPrefsUtils.setIsEMEnabled(this, true);
                        loadExperienceMenuFragment();
                    }
                    //Only one target
                    else {
                        //If the id is not a help id, continue as navigation id
                        SharedPrefsUtils.setIsEMEnabled(this, false);
                        // With exactly one item, its type decides the route. "mist-assist" opens
                        // assist persona selection. Any other type is passed to
                        // launchSelectedExperience only when the menu has a help id. Otherwise the
                        // organisation screen opens.
                        String experienceType = contentJson.getExperienceMenu().getItems().get(0).getType();
                        if (experienceType.equalsIgnoreCase("mist-assist")) {
                            launchSelectedExperience(experienceType);
                        } else if(isHelpId()){
                            launchSelectedExperience(experienceType);
                        }else {
                            loadOrg();
                        }
                    }

                }
                //Em disabled but debug mode is on
                else if (!isEmEnabled && SharedPrefsUtils.isDebugEnabled(this)) {
                    // In debug mode a disabled EM still shows the list for two or more items.
                    // Otherwise the default experience is launched, or "mist-help" when that
                    // default is blank.
                    if (contentJson.getExperienceMenu().getItems().size() > 1) {
                        SharedPrefsUtils.setIsEMEnabled(this, true);
                        loadExperienceMenuFragment();
                    } else {
                        SharedPrefsUtils.setIsEMEnabled(this, false);
                        if (!TextUtils.isEmpty(contentJson.getExperienceMenu().getDefaultExperience())) {
                            launchSelectedExperience(contentJson.getExperienceMenu().getDefaultExperience());
                        } else {
                            launchSelectedExperience("mist-help");
                        }
                    }
                } else {
                    // Reached when EM is enabled but there are no items, or EM is disabled without
                    // debug. A "mist-assist" default opens assist persona selection. Any other
                    // non-blank default opens help persona selection when the menu has a help id,
                    // and the organisation screen otherwise. A blank default falls back to help.
                    SharedPrefsUtils.setIsEMEnabled(this, false);
                    String experience = contentJson.getExperienceMenu().getDefaultExperience();
                    if (!TextUtils.isEmpty(experience)) {
                        if (experience.equalsIgnoreCase("mist-assist")) {
                            launchSelectedExperience("mist-assist");
                        } else {
                            if(isHelpId()){
                                launchSelectedExperience("mist-help");
                            }else {
                                loadOrg();
                            }
                        }
                    } else {
                        launchSelectedExperience("mist-help");
                    }
                }

            }
            //no experience menu
            else {
                // Without an experience menu, uber-help content goes to assist persona selection;
                // otherwise the help-id check chooses between help persona selection and the
                // organisation screen.
                SharedPrefsUtils.setIsEMEnabled(this, false);
                if (contentJson != null) {
                    if (contentJson.isUberHelp()) {
                        launchSelectedExperience("mist-assist");
                    } else {
                        //If the id is not a help id, continue as navigation id
                        if(isHelpId()){
                            launchSelectedExperience("mist-help");
                        }else {
                            loadOrg();
                        }

                    }
                }
            }

    }

    /**
     * On first use for this org it calls clearSavedUUID, obtains a UUID from IndoorLocationManager
     * and stores it under orgUUIdKey. Later it copies the stored value back into the "mist"
     * preferences. It then forwards the launch extras tagged "mist-help" to OrganisationActivity
     * and finishes, so Back from there does not come back here.
     */
    private void loadOrg(){
        String uuid;
        if (TextUtils.isEmpty(SharedPrefsUtils.readString(this, orgUUIdKey))) {
            IndoorLocationManager.clearSavedUUID(SelectionActivity.this);
            uuid = IndoorLocationManager.getMistUUID(this);
            SharedPrefsUtils.writeString(this, orgUUIdKey, uuid);
        } else {
            uuid = SharedPrefsUtils.readString(this, orgUUIdKey);
            resetUUIDToTheProfileSpecificUUID(uuid);
        }
        Intent intent = new Intent(SelectionActivity.this, OrganisationActivity.class);
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            extras.putString("experience_type", "mist-help");
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Writes the org's stored UUID into the "mist_uuid" entry of the private "mist" preferences;
     * apply() saves it asynchronously.
     */
    private void resetUUIDToTheProfileSpecificUUID(String profileSpecificUUID) {
        SharedPreferences.Editor sp = getSharedPreferences("mist", MODE_PRIVATE).edit();
        sp.putString("mist_uuid", profileSpecificUUID);
        sp.apply();
    }


    public void loadExperienceMenuFragment() {
        // The tag lookup keeps a repeated call, such as one from onBackPressed, from adding a
        // second menu when one is already shown.
        if (getSupportFragmentManager().findFragmentByTag(ExperienceMenuFragment.TAG) == null) {
            Fragment fragment = ExperienceMenuFragment.newInstance();
            // The full launch extras, including "content_json", become the fragment's arguments,
            // and the fragment reads its item list from them.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction().
                    replace(R.id.frame_main, fragment, ExperienceMenuFragment.TAG).
                    commit();
        }
    }

    public void loadPersonaSelectionFragment(String experienceType) {
        if (getSupportFragmentManager().findFragmentByTag(PersonaFragment.TAG) == null) {
            Fragment fragment = PersonaFragment.newInstance();
            Bundle bundle = getIntent().getExtras();
            // When the activity was launched without extras, the persona fragment gets null
            // arguments and no experience type.
            if (bundle != null){
                bundle.putString("experience_type", experienceType);
            }
            fragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_main, fragment, PersonaFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the first fragment in the manager's list is inspected to pick the Back behaviour.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList == null || fragmentList.size() <= 0) {
            super.onBackPressed();
            return;
        }
        Fragment currentFragment = fragmentList.get(0);

        if (currentFragment instanceof ExperienceMenuFragment) {
            super.onBackPressed();
        } else if (currentFragment instanceof PersonaFragment) {
            // From persona selection, Back reopens the menu when the EM flag records that a
            // multi-item menu was offered. Otherwise the activity handles Back normally.
            if (SharedPrefsUtils.isEMEnabled(this)) {
                loadExperienceMenuFragment();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * "mist-help" and "mist-assist" open persona selection with that type. "pokemist" starts
     * PokemistActivity and finishes this activity. Any other value falls back to help persona
     * selection. A null argument throws in the string switch.
     */
    void launchSelectedExperience(String experienceMenuType) {
        switch (experienceMenuType) {
            case "mist-help":
                loadPersonaSelectionFragment("mist-help");
                break;

            case "mist-assist":
                loadPersonaSelectionFragment("mist-assist");
                break;

            case "pokemist":
                Intent intent = new Intent(this, PokemistActivity.class);
                startActivity(intent);
                finish();

                break;

            default:
                loadPersonaSelectionFragment("mist-help");
                break;
        }
    }
}
