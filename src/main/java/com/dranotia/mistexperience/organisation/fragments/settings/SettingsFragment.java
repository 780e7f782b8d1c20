/*
 * Builds a settings screen that shows device and app details, sets how often virtual beacon and
 * zone notifications fire, and drives a Marvis help toggle that is saved and broadcast.
 * onViewCreated reads the fragment arguments and shared preferences, resolves the persona label
 * and the toggle state, then fills the about and notification lists and the status texts. That
 * order matters because getAboutList reads userProfile. Notification choices go through an options
 * dialog (always, custom, none) and, for custom, a seek-bar dialog; each writes the preference
 * flags that setUpNotificationStatus later reads back. Event bus delivery runs only between
 * onStart and onStop, and the host activity is cast to the two callback interfaces in onAttach.
 */
package com.dranotia.mistexperience.organisation.fragments.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.FirebaseManager;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.organisation.fragments.settings.adapters.AboutAdapter;
import com.dranotia.mistexperience.organisation.fragments.settings.adapters.NotificationsMenuAdapter;
import com.dranotia.mistexperience.organisation.fragments.wayfinding.BrowserMessageEvent;
import com.dranotia.mistexperience.selection_menu.SelectionActivity;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;
import com.dranotia.restkit.rest.MSTAPICalls;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsFragment extends Fragment {

    public static final String TAG = "SettingsFragment";

    @BindView(R.id.txt_vble_notification)
    TextView txtVbleNotification;
    @BindView(R.id.txt_mac)
    TextView txtMac;
    @BindView(R.id.txt_zone_notification)
    TextView txtZoneNotification;
    @BindView(R.id.recycler_notifications)
    RecyclerView recyclerNotification;
    @BindView(R.id.recycler_about)
    RecyclerView recyclerAbout;
    @BindView(R.id.txt_reset)
    TextView txtReset;
    @BindView(R.id.ll_debug)
    LinearLayout llDebugLayout;
    @BindView(R.id.txt_select_org)
    TextView selectOrg;
    @BindView(R.id.view_experience_menu)
    View viewExperienceMenu;
    @BindView(R.id.txt_experience_menu)
    TextView mExperienceMenu;
    @BindView(R.id.txt_vble_state)
    TextView txtVbleState;
    @BindView(R.id.txt_zone_state)
    TextView txtZoneState;
    @BindView(R.id.txt_marvis)
    TextView txtMarvis;
    @BindView(R.id.btn_marvis_toggle)
    ToggleButton btnMarvisToggle;
    @BindView(R.id.ll_marvis_toggle)
    LinearLayout llMarvisToggle;
    @BindView(R.id.ll_marvis)
    LinearLayout llMarvis;
    @BindView(R.id.ll_zone_notification)
    LinearLayout llZoneNotification;
    @BindView(R.id.ll_vble_notification)
    LinearLayout llVbleNotification;
    @BindView(R.id.ll_mac)
    LinearLayout llMac;

    /**
     * Built in setUpNotificationAdapter; onBrowserEventMessage null-checks it because an event can
     * arrive before the view has been set up.
     */
    private NotificationsMenuAdapter notificationsAdapter;
    private Unbinder unbinder;
    /**
     * isMarvisMissing hides the whole Marvis section and the MAC row. isEnabledInMistHelp is
     * resolved once in onViewCreated, and setMacAddress and setMarvisStatus read it; toggling the
     * switch later does not update this field.
     */
    private boolean isMarvisMissing, isEnabledInMistHelp;
    private AboutAdapter aboutAdapter;
    /**
     * currentProfile is the persona name (stored name, or the default "Associate"/"Customer");
     * userProfile prefixes it with the current_persona string and becomes the optional sixth About
     * row.
     */
    private String currentProfile, userProfile;
    /**
     * Both are the host activity cast in onAttach; notificationsToggled is called whenever a row
     * toggle in the notifications list is clicked.
     */
    private NotificationsToggled notificationsToggled;
    private AssociateEnabled isAssociateEnabled;
    private static String[] aboutList;
    /**
     * Localised labels loaded in onViewCreated before setUpNotificationStatus, which shows them
     * for the always-on and none states.
     */
    private String none;
    private String always;

    /**
     * Packs the two flags under the keys that onViewCreated reads back. isEnabledInMistHelp is
     * only a default: once the user has tapped the toggle, the stored preference takes precedence.
     */
    public static SettingsFragment newInstance(boolean isMarvisMissing, boolean isEnabledInMistHelp) {
        SettingsFragment sfHomeFragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isEnabledInMistHelp", isEnabledInMistHelp);
        args.putBoolean("isMarvisMissing", isMarvisMissing);
        sfHomeFragment.setArguments(args);
        return sfHomeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Binds every @BindView field and @OnClick handler to this view; the unbinder is released
        // in onDestroy.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String associateDefault = "Associate", customerDefault = "Customer";
        // Picks the default label from the stored associate/customer mode, then replaces it with
        // the saved name when that name is non-empty. For example, an associate with no saved name
        // shows the current_persona string followed by " Associate".
        currentProfile = SharedPrefsUtils.isAssociate(getActivity()) ? associateDefault : customerDefault;

        if (currentProfile.equalsIgnoreCase(associateDefault)) {
            currentProfile = (!TextUtils.isEmpty(SharedPrefsUtils.getAssociateName(getActivity())))
                    ? SharedPrefsUtils.getAssociateName(getActivity()) : associateDefault;
        } else {
            currentProfile = (!TextUtils.isEmpty(SharedPrefsUtils.getCustomerName(getActivity())))
                    ? SharedPrefsUtils.getCustomerName(getActivity()) : customerDefault;
        }

        userProfile = getString(R.string.current_persona) + " " + currentProfile;

        // Attached before setMarvisStatus runs, so the programmatic setChecked calls there also
        // reach this listener whenever they change the state. Each change saves the value and
        // posts it as a sticky event, so subscribers that register later still receive the latest
        // state.
        btnMarvisToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnMarvisToggle.setChecked(true);
                } else {
                    btnMarvisToggle.setChecked(false);
                }
                SharedPrefsUtils.setMarvisEnabledForHelp(getContext(), isChecked);
                EventBus.getDefault().postSticky(new MarvisSettingsToggledEvent(isChecked));
            }
        });

        // For a user tap, CompoundButton toggles first (firing the checked-change listener above)
        // and then calls this click listener. Programmatic setChecked never reaches here, so the
        // flag records only real user interaction.
        btnMarvisToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefsUtils.setMarvisToogledForHelp(getContext(), true);
            }
        });

        // After a user tap, the stored choice overrides the argument. Example: the argument says
        // enabled, but the user last switched it off, so isEnabledInMistHelp becomes false. The
        // resolved value is written back so the preference and the field agree.
        if (getArguments() != null) {
            isMarvisMissing = getArguments().getBoolean("isMarvisMissing");
            if (SharedPrefsUtils.getMarvisToogledForHelp(getContext())) {
                isEnabledInMistHelp = SharedPrefsUtils.getMarvisEnabledForHelp(getContext());
            } else {
                isEnabledInMistHelp = getArguments().getBoolean("isEnabledInMistHelp");
            }
            SharedPrefsUtils.setMarvisEnabledForHelp(getContext(), isEnabledInMistHelp);
        }

        // Both calls depend on isMarvisMissing and isEnabledInMistHelp having been resolved from
        // the arguments just above.
        setMacAddress();

        setMarvisStatus();

        aboutList = new String[5];

        // These must be loaded before setUpNotificationStatus, which writes them into the state
        // texts.
        always = getResources().getString(R.string.always);
        none = getResources().getString(R.string.none);
        setUpAboutListAdapter();
        setUpNotificationAdapter();
        setUpDebugMode();
        setUpNotificationStatus();
        if (SharedPrefsUtils.isEMEnabled(getActivity())) {
            mExperienceMenu.setVisibility(View.VISIBLE);
            viewExperienceMenu.setVisibility(View.VISIBLE);
        } else {
            mExperienceMenu.setVisibility(View.GONE);
            viewExperienceMenu.setVisibility(View.GONE);
        }
    }

    /**
     * The MAC row is shown only when Marvis is present and enabled for help; it then always reads
     * "not available". In every other case the row is hidden. This also runs again on each
     * MacEventMessage through readMac.
     */
    private void setMacAddress() {
        if (!isMarvisMissing && isEnabledInMistHelp) {
            txtMac.setText("");
            String mac = getString(R.string.mac_address) + " " + getString(R.string.not_available);
            txtMac.setText(mac);
        } else {
            llMac.setVisibility(View.GONE);
        }
    }

    /**
     * If Marvis is present, the switch follows the stored choice after a user tap, otherwise the
     * resolved default; either way the value is saved again. If Marvis is missing, both
     * preferences are reset to false and the section is hidden. A later install with Marvis
     * therefore starts from the argument default.
     */
    private void setMarvisStatus() {

        if (!isMarvisMissing) {
            if (SharedPrefsUtils.getMarvisToogledForHelp(getContext())) {
                boolean marvisEnabledForHelp = SharedPrefsUtils.getMarvisEnabledForHelp(getContext());
                btnMarvisToggle.setChecked(marvisEnabledForHelp);
                SharedPrefsUtils.setMarvisEnabledForHelp(getContext(), marvisEnabledForHelp);
            } else {
                if (isEnabledInMistHelp) {
                    btnMarvisToggle.setChecked(true);
                    SharedPrefsUtils.setMarvisEnabledForHelp(getContext(), true);
                } else {
                    btnMarvisToggle.setChecked(false);
                    SharedPrefsUtils.setMarvisEnabledForHelp(getContext(), false);
                }
            }
        } else {
            SharedPrefsUtils.setMarvisToogledForHelp(getContext(), false);
            SharedPrefsUtils.setMarvisEnabledForHelp(getContext(), false);
            llMarvis.setVisibility(View.GONE);
            llMarvisToggle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration runs only while the fragment is started; unregister in onStop keeps the two
        // register/unregister calls paired.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void readMac(OrganisationActivity.MacEventMessage macEventMessage) {
        setMacAddress();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host implements neither interface, the first cast throws and both fields stay
        // null. The error is only logged, and the notifications toggle callback would then fail
        // when used.
        try {
            notificationsToggled = (NotificationsToggled) context;
            isAssociateEnabled = (AssociateEnabled) context;
        } catch (ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        isAssociateEnabled = null;
        super.onDetach();
    }

    private void setUpDebugMode() {
        // Reads a raw boolean preference under the "DEBUG_MODE" key to show or hide the debug
        // section.
        if (SharedPrefsUtils.readBoolean(getActivity(), "DEBUG_MODE")) {
            llDebugLayout.setVisibility(View.VISIBLE);
        } else {
            llDebugLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each notification type is in one of three states: always-on wins over none, and if neither
     * flag is set the stored custom value is shown in seconds. Example: both flags false and a
     * custom value of 45 give "45 " followed by the secs_notification string.
     */
    private void setUpNotificationStatus() {
        if (SharedPrefsUtils.getVbleNotificationsAlwaysOn(getActivity())) {
            txtVbleState.setText(always);
        } else if (SharedPrefsUtils.getVbleNotificationsNone(getActivity())) {
            txtVbleState.setText(none);
        } else {
            txtVbleState.setText(SharedPrefsUtils.getCustomVbleNotificationValue(getActivity())
                    + " " + getResources().getString(R.string.secs_notification));
        }

        if (SharedPrefsUtils.getZoneNotificationsAlwaysOn(getActivity())) {
            txtZoneState.setText(always);
        } else if (SharedPrefsUtils.getZoneNotificationsNone(getActivity())) {
            txtZoneState.setText(none);
        } else {
            txtZoneState.setText(SharedPrefsUtils.getCustomZoneNotificationValue(getActivity())
                    + " " + getResources().getString(R.string.secs_notification));
        }


    }

    /**
     * Clears the welcome-shown flag and marks the user as neither arrived nor needing help in
     * Firebase before showing the confirmation dialog.
     */
    @OnClick(R.id.txt_reset)
    public void onResetAppState() {
        SharedPrefsUtils.setIsWelcomeShown(getActivity(), false);
        FirebaseManager.getInstance(getActivity()).updateArrival(false);
        FirebaseManager.getInstance(getActivity()).updateDataToFirebase("needhelp", false);
        showResetDialog();
    }

    /**
     * Not cancelable, so the only way out is the OK row, which only dismisses; the reset has
     * already happened by the time this shows.
     */
    private void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_app_reset, null);
        LinearLayout llOkButton = (LinearLayout) view.findViewById(R.id.ll_ok);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        llOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @OnClick(R.id.ll_vble_notification)
    public void onVbleNotificationClickled() {
        showVBeaconNotificationDialog();
    }

    @OnClick(R.id.ll_zone_notification)
    public void onZoneNotificationClicked() {
        showZoneNotificationDialog();
    }

    private void setUpNotificationAdapter() {
        // Uses the fixed four-item list from getNotificationMenuList; row toggles are forwarded to
        // the host through notificationsToggled.
        notificationsAdapter = new NotificationsMenuAdapter(getActivity(), getNotificationMenuList(), new NotificationsMenuAdapter.OnToggleClicked() {
            @Override
            public void onToggleClicked() {
                notificationsToggled.updateToggleStatus();
            }
        });
        recyclerNotification.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerNotification.setAdapter(notificationsAdapter);
    }

    /**
     * Always and None each set their own flag and clear the other, so the two flags stay
     * exclusive, and both reset the custom value to 60. Custom hands over to the seek-bar dialog,
     * which clears both flags on a valid OK.
     */
    private void showVBeaconNotificationDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_notifications_options_dialog, null);
        alertBuilder.setView(view);
        ImageView imgCancel = (ImageView) view.findViewById(R.id.img_cancel);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
        Button btnAlways = (Button) view.findViewById(R.id.btn_always);
        Button btnCustom = (Button) view.findViewById(R.id.btn_custom);
        Button btnNone = (Button) view.findViewById(R.id.btn_none);

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setCancelable(false);
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        txtTitle.setText("Set the virtual beacon notification frequency");

        // The window size and gravity are set after show(), once the dialog window has been laid
        // out: 280×280 dp here, pinned to the right edge.
        alertDialog.show();
        alertDialog.getWindow().setLayout(Utils.pxFromDp(getContext(), 280), Utils.pxFromDp(getContext(), 280));
        alertDialog.getWindow().setGravity(Gravity.RIGHT);

        btnAlways.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefsUtils.setVbleNotificationAlwaysOn(getActivity(), true);
                SharedPrefsUtils.setVbleNotificationNone(getActivity(), false);
                SharedPrefsUtils.setCustomVbleNotificationValue(getActivity(), 60);
                txtVbleState.setText(getResources().getString(R.string.always));
                alertDialog.dismiss();
            }
        });
        btnCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed right away. The custom dialog is a separate window, so
                // cancelling it leaves the previous state untouched.
                showCustomNotificationDialog("vble");
                alertDialog.dismiss();
            }
        });
        btnNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefsUtils.setVbleNotificationNone(getActivity(), true);
                SharedPrefsUtils.setVbleNotificationAlwaysOn(getActivity(), false);
                SharedPrefsUtils.setCustomVbleNotificationValue(getActivity(), 60);
                txtVbleState.setText(getResources().getString(R.string.none));
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Mirrors the virtual beacon dialog for the zone preference keys; only the title and the
     * window height (270 dp) differ.
     */
    private void showZoneNotificationDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_notifications_options_dialog, null);
        alertBuilder.setView(view);
        ImageView imgCancel = (ImageView) view.findViewById(R.id.img_cancel);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
        Button btnAlways = (Button) view.findViewById(R.id.btn_always);
        Button btnCustom = (Button) view.findViewById(R.id.btn_custom);
        Button btnNone = (Button) view.findViewById(R.id.btn_none);

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setCancelable(false);
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        txtTitle.setText("Set the zone notification frequency");

        alertDialog.show();
        alertDialog.getWindow().setLayout(Utils.pxFromDp(getContext(), 280), Utils.pxFromDp(getContext(), 270));
        alertDialog.getWindow().setGravity(Gravity.RIGHT);

        btnAlways.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefsUtils.setZoneNotificationsAlwaysOn(getActivity(), true);
                SharedPrefsUtils.setZoneNotificationNone(getActivity(), false);
                SharedPrefsUtils.setCustomZoneNotificationValue(getActivity(), 60);
                txtZoneState.setText(getResources().getString(R.string.always));
                alertDialog.dismiss();
            }
        });
        btnCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomNotificationDialog("zone");
                alertDialog.dismiss();
            }
        });
        btnNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefsUtils.setZoneNotificationsAlwaysOn(getActivity(), false);
                SharedPrefsUtils.setZoneNotificationNone(getActivity(), true);
                SharedPrefsUtils.setCustomZoneNotificationValue(getActivity(), 60);
                txtZoneState.setText(getResources().getString(R.string.none));
                alertDialog.dismiss();
            }
        });

    }

    /**
     * notificationType selects the preference set: "zone" or "vble". Any other value preloads
     * nothing, and OK then saves nothing and leaves the dialog open.
     */
    private void showCustomNotificationDialog(String notificationType) {


        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_notifications_frequency_dialog, null);
        alertBuilder.setView(view);
        AlertDialog alertDialog = alertBuilder.create();
        ImageView imgClose = (ImageView) view.findViewById(R.id.img_cancel);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        final TextView txtProgressSeekValue = (TextView) view.findViewById(R.id.txt_seek_value);
        final SeekBar notificationFrequencySeekBar = (SeekBar) view.findViewById(R.id.seek_bar);

        try {
            // setProgress runs before the change listener is attached, so the value text is filled
            // in by hand here. The stored value is clamped by the SeekBar to its own range.
            if (notificationType.equals("zone")) {
                txtProgressSeekValue.setText(String.valueOf(SharedPrefsUtils
                        .getCustomZoneNotificationValue(getActivity())));
                notificationFrequencySeekBar.setProgress(SharedPrefsUtils
                        .getCustomZoneNotificationValue(getActivity()));
            } else if (notificationType.equals("vble")) {
                txtProgressSeekValue.setText(String.valueOf(SharedPrefsUtils
                        .getCustomVbleNotificationValue(getActivity())));
                notificationFrequencySeekBar.setProgress(SharedPrefsUtils
                        .getCustomVbleNotificationValue(getActivity()));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A progress of 0 saves nothing and leaves the dialog open, so a stored custom
                // value is always at least 1.
                if (notificationFrequencySeekBar.getProgress() == 0) {
                } else {
                    // Saving a custom value clears both the always-on and none flags, so
                    // setUpNotificationStatus falls through to showing the seconds. Example:
                    // progress 30 stores 30 and shows "30 " plus secs_notification.
                    if (notificationType.equals("zone")) {
                        SharedPrefsUtils.setCustomZoneNotificationValue(getActivity(),
                                notificationFrequencySeekBar.getProgress());
                        SharedPrefsUtils.setZoneNotificationsAlwaysOn(getActivity(), false);
                        SharedPrefsUtils.setZoneNotificationNone(getActivity(), false);
                        txtZoneState.setText(notificationFrequencySeekBar.getProgress()
                                + " " + getResources().getString(R.string.secs_notification));
                    } else if (notificationType.equals("vble")) {
                        SharedPrefsUtils.setCustomVbleNotificationValue(getActivity(),
                                notificationFrequencySeekBar.getProgress());
                        SharedPrefsUtils.setVbleNotificationAlwaysOn(getActivity(), false);
                        SharedPrefsUtils.setVbleNotificationNone(getActivity(), false);
                        txtVbleState.setText(notificationFrequencySeekBar.getProgress()
                                + " " + getResources().getString(R.string.secs_notification));
                    }
                    alertDialog.dismiss();
                }
            }
        });

        notificationFrequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Keeps the label in step with the thumb, both for drags and for any later
                // programmatic change.
                txtProgressSeekValue.setText(String.valueOf(i));
                txtProgressSeekValue.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
        // Sized to 280×240 dp after show(); requireNonNull fails fast if the dialog has no window.
        Objects.requireNonNull(alertDialog.getWindow()).setLayout(Utils.pxFromDp(getActivity(), 280),
                Utils.pxFromDp(getContext(), 240));
        alertDialog.getWindow().setGravity(Gravity.RIGHT);

    }

    /**
     * The About rows come from getAboutList, so userProfile must already be set; onViewCreated
     * computes it first.
     */
    private void setUpAboutListAdapter() {
        aboutAdapter = new AboutAdapter(getAboutList());
        recyclerAbout.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerAbout.setAdapter(aboutAdapter);
    }

    /**
     * Logs the API session out, then returns to MainActivity with CLEAR_TOP and a "from" extra of
     * this fragment's TAG so the target can tell where it came from; the host activity is finished
     * afterwards.
     */
    @OnClick(R.id.txt_select_org)
    public void onSelectOrgClicked() {
        MSTAPICalls.logout();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from", TAG);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Casts the host to OrganisationActivity, so this works only when hosted there. It forwards
     * the organisation's invitation secret, name and content/scheme/persona JSON so
     * SelectionActivity can rebuild the menu, then finishes the host.
     */
    @OnClick(R.id.txt_experience_menu)
    public void onExperienceMenuClicked() {

        if (getActivity() != null) {
            OrganisationActivity organisationActivity = (OrganisationActivity) getActivity();
            Intent intent = new Intent(getActivity(), SelectionActivity.class);
            intent.putExtra("invitation_secret", organisationActivity.getOrgInvitationSecret());
            intent.putExtra("invitation_name", organisationActivity.getOrgInvitationName());
            intent.putExtra("content_json", organisationActivity.getContentJson());
            intent.putExtra("scheme_json", organisationActivity.getSchemeJson());
            intent.putExtra("persona_json", organisationActivity.getPersonaJson());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Implemented by the host activity; called each time a toggle in the notifications list is
     * clicked.
     */
    public interface NotificationsToggled {
        void updateToggleStatus();
    }

    /**
     * Cast from the host in onAttach and cleared in onDetach; no call to sendMode appears here.
     */
    public interface AssociateEnabled {
        void sendMode(boolean isAssociate);
    }

    /**
     * The order of these four labels is the row order that NotificationsMenuAdapter receives.
     */
    public String[] getNotificationMenuList() {
        String[] notificationList = {getString(R.string.ble_assets),
                getString(R.string.sdk_clients),
                getString(R.string.discovered_assets),
                getString(R.string.show_browser_alert)};

        return notificationList;
    }


    /**
     * Returns five rows: device name, Mist UUID, app version, map widget version and SDK version.
     * When a help ID has been added, the persona line from userProfile is appended as a sixth row.
     */
    public String[] getAboutList() {
        String deviceName = SharedPrefsUtils.getDeviceName(getActivity());
        String mistId = String.format("MistUUID: %s",
                IndoorLocationManager.getMistUUID(getActivity()));
        String appVersion = String.format("Version: %s", Utils.getAppVersion());
        String mapWidget = String.format("MapWidget: %s", getActivity().getString(R.string.mist_wayfindingkit_version));
        String sdkVersion = String.format("DR SDK Version: %s", getActivity().getString(com.dranotia.mistexperience.R.string.mist_sdk_version));
        if (SharedPrefsUtils.getIsHelpIdAdded(getActivity())) {
            return new String[]{deviceName, mistId, appVersion, mapWidget, sdkVersion, userProfile};
        }
        return new String[]{deviceName, mistId, appVersion, mapWidget, sdkVersion};
    }

    @Subscribe
    public void onBrowserEventMessage(BrowserMessageEvent browserMessageEvent) {
        if (notificationsAdapter != null) {
            notificationsAdapter.updateBrowserToggle();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Releases the ButterKnife bindings created in onCreateView.
        unbinder.unbind();
        super.onDestroy();
    }

    /**
     * Sticky event payload posted on every Marvis toggle change, carrying only the new enabled
     * state.
     */
    public static class MarvisSettingsToggledEvent {

        private boolean isEnabled;

        public MarvisSettingsToggledEvent(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        public boolean isEnabled() {
            return isEnabled;
        }
    }
}
