/*
 * Hosts the main screen. onCreate reads the launch extras, decides whether this instance should
 * stay, and then places a single MainFragment built from those extras into frame_main.
 * readIntentExtras must run before loadMainFragment, because the fragment is created from the
 * fields it fills. Activity results are forwarded to the fragment that is found by its tag.
 */
package com.dranotia.mistexperience.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.main.fragments.MainFragment;
import com.dranotia.mistexperience.uberHelp.UHSettingsFragment;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

public class MainActivity extends AppCompatActivity {

    public String orgInvitationSecret;
    public String orgInvitationName;
    /**
     * Static, so every instance shares it and each onCreate overwrites it. It is false when the
     * extra is absent.
     */
    public static boolean openedByNotification;
    public static boolean isUberHelpFlow;
    private static final String TAG = "MainActivity";

    /**
     * readIntentExtras replaces this with the "from" extra, which is null when that extra is
     * missing.
     */
    private String isLaunchedBy = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // get value from intent if present
        readIntentExtras();

        // TextUtils.isEmpty treats null as empty, so equalsIgnoreCase never runs on null. A launch
        // from UHSettingsFragment skips the task-root check below.
        if (!(TextUtils.isEmpty(isLaunchedBy))) {
            if (isLaunchedBy.equalsIgnoreCase(UHSettingsFragment.TAG)) {
                loadMainFragment();
                return;
            }
        }

        // an existing task already hosts this activity
        if(!isTaskRoot()) {
            finish();
            return;
        }

        // load Main Fragment
        loadMainFragment();
    }

    /**
     * read intent extras
     */
    private void readIntentExtras() {
        orgInvitationSecret = getIntent().getStringExtra("invitationSecret");
        orgInvitationName = getIntent().getStringExtra("invitationName");
        openedByNotification = getIntent().getBooleanExtra("openedByNotification", false);
        isUberHelpFlow = getIntent().getBooleanExtra("notificationFromUberFlow", false);
        isLaunchedBy = getIntent().getStringExtra("from");

        // Only notification launches hand the secret and name to SharedPrefsUtils. Either one may
        // be null if its extra was not sent.
        if (openedByNotification){
            SharedPrefsUtils.setOrgSecretFromNotification(this, orgInvitationSecret);
            SharedPrefsUtils.setOrgNameFromNotification(this, orgInvitationName);
        }
    }

    private void loadMainFragment() {
        MainFragment mainFragment;
        // A fragment is added only when none with this tag exists, so a fragment restored on
        // recreation is not replaced by a duplicate.
        if (getSupportFragmentManager().findFragmentByTag(MainFragment.TAG) == null) {
            mainFragment = MainFragment.newInstance(orgInvitationSecret, orgInvitationName,
                    openedByNotification, isUberHelpFlow);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_main, mainFragment,
                    MainFragment.TAG).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment hostedFragment = getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        hostedFragment.onActivityResult(requestCode, resultCode, data);
    }
}
