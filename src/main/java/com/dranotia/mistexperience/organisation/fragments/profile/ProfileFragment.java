/*
 * Pages through three fixed profiles. Tapping a role on a page runs onProfileSelected, which saves
 * the choice, sends the name to Firebase, informs the activity and closes the dialog. The role
 * comes from the tapped button, not from the profiles built here.
 */
package com.dranotia.mistexperience.organisation.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.FirebaseManager;
import com.dranotia.mistexperience.organisation.fragments.profile.adapter.ProfilePagerAdapter;
import com.dranotia.mistexperience.organisation.fragments.profile.model.Profile;
import com.dranotia.mistexperience.organisation.fragments.settings.SettingsFragment;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;

/**
 * Profile selection dialog. The chosen profile is stored (preferences and Firebase), then the host
 * hears of it through ProfilePagerAdapter.OnProfileUpdated (drawer) and
 * SettingsFragment.AssociateEnabled (associate or customer mode).
 */
public class ProfileFragment extends DialogFragment {

    public static final String TAG = ProfileFragment.class.getSimpleName();

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public int getTheme() {
        // Gives the dialog the app's DialogTheme instead of the default dialog style.
        return R.style.DialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        // The role flag given here is not read for the result. The adapter reports a new Profile
        // that carries the role of the tapped button.
        viewPager.setAdapter(new ProfilePagerAdapter(getActivity(), Arrays.asList(
                new Profile(getString(R.string.jane), R.drawable.jane, false),
                new Profile(getString(R.string.john), R.drawable.john, false),
                new Profile(getString(R.string.mike), R.drawable.mike, false)),
                this::onProfileSelected));
        ((CirclePageIndicator) view.findViewById(R.id.indicator)).setViewPager(viewPager);
        view.findViewById(R.id.img_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    private void onProfileSelected(Profile profile) {
        // The whole profile is stored as JSON first, and then its name is stored under the
        // associate or the customer key, matching the chosen role.
        SharedPrefsUtils.saveProfile(getActivity(), new Gson().toJson(profile));
        if (profile.isAssociate()) {
            SharedPrefsUtils.saveAssociateName(getActivity(), profile.getName());
        } else {
            SharedPrefsUtils.saveCustomerName(getActivity(), profile.getName());
        }
        // The name is sent whichever role was chosen.
        FirebaseManager.getInstance(getActivity()).updateDataToFirebase("name", profile.getName());
        // Stores the role and sends isCustomer to Firebase.
        SharedPrefsUtils.setIsAssociate(getActivity(), profile.isAssociate(), false);
        // An activity without this interface is skipped silently. This call is separate from the
        // adapter callback, which targets this fragment.
        if (getActivity() instanceof ProfilePagerAdapter.OnProfileUpdated) {
            ((ProfilePagerAdapter.OnProfileUpdated) getActivity()).onProfileUpdated(profile);
        }
        if (getActivity() instanceof SettingsFragment.AssociateEnabled) {
            ((SettingsFragment.AssociateEnabled) getActivity()).sendMode(profile.isAssociate());
        }
        // Dismissed last, because the steps above still need getActivity.
        dismiss();
    }
}
