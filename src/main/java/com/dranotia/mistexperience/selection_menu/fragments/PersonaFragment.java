/*
 * Reads the persona names from the serialized PersonaJson argument into a simple list adapter. A
 * tap stores the role and points the SDK's saved UUID at the one kept for that role and org. It
 * then starts the next activity, passing on this fragment's arguments unchanged.
 */
package com.dranotia.mistexperience.selection_menu.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.personajson.PersonaJson;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.uberHelp.UHHomeActivity;
import com.dranotia.mistexperience.util.AppConstants;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the personas of the persona JSON. The chosen one becomes the current role with its own
 * per-org UUID, then the experience opens: OrganisationActivity for mist-help, UHHomeActivity for
 * mist-assist. Its arguments are SelectionActivity's extras plus "experience_type".
 */
public class PersonaFragment extends Fragment {
    public static final String TAG = "PersonaFragment";
    /**
     * Empty by default, so a missing argument or persona list shows an empty list instead of
     * failing.
     */
    private List<String> personas = new ArrayList<>();

    public static PersonaFragment newInstance() {
        return new PersonaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_persona, container, false);
        if (getArguments() != null) {
            PersonaJson personaJson = (PersonaJson) getArguments().getSerializable("persona_json");
            if (personaJson != null && personaJson.getPersonas() != null) {
                personas = personaJson.getPersonas();
            }
        }
        ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, personas));
        // Indexes the same list the adapter shows, so the tapped position maps straight to a
        // persona.
        listView.setOnItemClickListener((parent, itemView, position, id) -> onPersonaSelected(personas.get(position)));
        return view;
    }

    private void onPersonaSelected(String persona) {
        Context context = getActivity();
        // A tap that arrives after the fragment is detached does nothing.
        if (context == null) {
            return;
        }
        // Any name other than the associate constant, in any letter case, counts as a customer.
        boolean isAssociate = persona.equalsIgnoreCase(AppConstants.ASSOCIATE);
        // Only the local role changes here; OrganisationActivity sends it to Firebase on start.
        SharedPrefsUtils.setIsAssociate(context, isAssociate, true);
        // Each persona keeps its own UUID under "<orgId>_<Associate|Customer>", the key getUUID reads.
        String uuidKey = SharedPrefsUtils.getCurrentOrgId(context) + "_" + (isAssociate ? AppConstants.ASSOCIATE : AppConstants.CUSTOMER);
        String uuid = SharedPrefsUtils.readString(context, uuidKey);
        // On the first use of this role and org, the SDK's saved UUID is cleared first. Whatever
        // getMistUUID then returns is kept under uuidKey for next time.
        if (TextUtils.isEmpty(uuid)) {
            IndoorLocationManager.clearSavedUUID(context);
            SharedPrefsUtils.writeString(context, uuidKey, IndoorLocationManager.getMistUUID(context));
        } else {
            // Otherwise the stored UUID is written into the SDK's "mist" preferences under
            // UUID_SDK_KEY, replacing the value saved there.
            context.getSharedPreferences("mist", Context.MODE_PRIVATE).edit().putString(AppConstants.UUID_SDK_KEY, uuid).apply();
        }
        // Anything other than MIST_ASSIST, including a missing argument, opens
        // OrganisationActivity.
        String experienceType = getArguments() != null ? getArguments().getString(AppConstants.EXPERIENCE_TYPE, "") : "";
        Intent intent = new Intent(context, ExperienceMenuFragment.MIST_ASSIST.equals(experienceType)
                ? UHHomeActivity.class : OrganisationActivity.class);
        if (getArguments() != null) {
            // All arguments, persona_json and experience_type included, go on as the intent's
            // extras.
            intent.putExtras(getArguments());
        }
        startActivity(intent);
    }
}
