/*
 * A dialog where a customer asks for help: it shows their stored name and picture, lets them pick
 * one help type and type instructions, and sends the request through UHFirebaseManager. The map
 * position and the map name and id arrive as arguments from newInstance and are read in
 * onActivityCreated. If a pending request key is stored, the form is refilled from the saved
 * selection and instructions, and sending reuses that key. After sending, the key and the form
 * contents are stored, and a Boolean true is posted on the default EventBus.
 */
package com.dranotia.mistexperience.uberHelp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.uberHelp.UHFirebase.UHFirebaseManager;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestValue;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class UHCreateRequestFragment extends DialogFragment {
    public static final String TAG = "UHCreateRequestFragment";
    private AlertDialog alertDialog;
    private double locx;
    private double locy;
    private String mapName;
    private String mapId;
    private String orgId = "";
    private String customerKey = "";
    /**
     * Holds the chosen help type as its single element; onViewCreated puts "Wheelchair" there and
     * the menu handlers replace it.
     */
    private ArrayList<String> contents;
    private String profileImageUrl;
    private String userName = "";
    private String requestSpecialInstructions = "";
    private String requestSelection = "";
    private Unbinder unbinder;

    @BindView(R.id.edt_special_inst)
    EditText edtSpeicalInstructions;
    @BindView(R.id.img_dismiss)
    ImageView imgDismiss;
    @BindView(R.id.txt_profile_name)
    TextView txtProfileName;
    @BindView(R.id.txt_menu)
    TextView txtMenu;
    @BindView(R.id.ll_help_menu)
    LinearLayout llHelpMenu;
    @BindView(R.id.img_profile)
    ImageView imgProfile;

    public UHCreateRequestFragment(){

    }

    /**
     * The values go into the argument Bundle under the same keys that onActivityCreated reads, so
     * renaming a key on one side breaks the other.
     */
    public static UHCreateRequestFragment newInstance(double locx, double locy, String mapName, String mapID) {
        UHCreateRequestFragment fragment = new UHCreateRequestFragment();

        Bundle bundle = new Bundle();
        bundle.putDouble("locx", locx);
        bundle.putDouble("locy", locy);
        bundle.putString("mapName", mapName);
        bundle.putString("mapID", mapID);

        fragment.setArguments(bundle);

        return fragment;
    }
    /**
     * This AlertDialog is the one that dismissRequestDialog and sendRequest close.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.fragment_request_for_help);
        alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The @BindView fields are bound to this view, the one later passed to onViewCreated.
        View view = inflater.inflate(R.layout.fragment_request_for_help, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFullScreen();
        // These reads assume the fragment was built by newInstance; without arguments,
        // getArguments() returns null.
        locx = getArguments().getDouble("locx");
        locy = getArguments().getDouble("locy");
        mapName = getArguments().getString("mapName");
        mapId = getArguments().getString("mapID");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contents = new ArrayList<>();
        contents.add("Wheelchair");

        orgId = SharedPrefsUtils.getCurrentOrgId(getActivity());
        // Customer ids are stored per organization under the org id followed by "_Customer", and
        // the display name under "user_name" followed by that customer id.
        customerKey = orgId + "_Customer";
        String customerId = SharedPrefsUtils.readString(getActivity(),
                customerKey);

        profileImageUrl = SharedPrefsUtils.getCustomerImageUrl(getActivity());
        // Picasso is called only when a URL is stored; both the placeholder and the error image
        // are the customer drawable.
        if (!TextUtils.isEmpty(profileImageUrl)) {
            Picasso.get().load(profileImageUrl).placeholder(R.drawable.customer).error(R.drawable.customer).into(imgProfile);
        }

        userName = SharedPrefsUtils.readString(getActivity(),
                "user_name" + customerId);
        txtProfileName.setText(userName);

        updateInformationForPausedRequest();
    }

    /**
     * Runs only when a pending request key is stored. The saved selection is always shown, but it
     * goes into contents only if it is "Wheelchair" or "Assistance", so any other text leaves the
     * default entry.
     */
    private void updateInformationForPausedRequest() {
        if (!TextUtils.isEmpty(SharedPrefsUtils.getPendingRequest(getActivity())))
        {
            String selection = SharedPrefsUtils.getCustomerRequestSelection(getActivity());
            txtMenu.setText(selection);
            if ("Wheelchair".equals(selection) || "Assistance".equals(selection)) {
                contents.set(0, selection);
            }
            edtSpeicalInstructions.setText(SharedPrefsUtils.getCustomerRequestSpecialInstructions(getActivity()));
        }
    }

    private void setFullScreen() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @OnClick(R.id.btn_send)
    public void sendRequest() {
        // The org id and customer id are read again here rather than taken from onViewCreated, so
        // the values stored at send time are used.
        String currentCustomerKey = SharedPrefsUtils.getCurrentOrgId(getActivity()) + "_Customer";
        String customerId = SharedPrefsUtils.readString(getActivity(),
                currentCustomerKey);

        String pendingRequest = SharedPrefsUtils.getPendingRequest(getActivity());
        // A stored pending key is reused; only when none is stored does a new random UUID become
        // the request key.
        if (TextUtils.isEmpty(pendingRequest))
        {
            pendingRequest = UUID.randomUUID().toString();
        }
        // Both times are whole seconds, because the long division drops the remainder: 12,345 ms
        // becomes 12. The state is the text of RequestState.OPEN, and contents is the one-element
        // help type list.
        RequestValue requestValue = new RequestValue("",
                edtSpeicalInstructions.getText().toString(),
                "",
                "",
                System.currentTimeMillis()/1000,
                locx,
                locy,
                0,
                0,
                customerId,
                600,
                SharedPrefsUtils.getLoginFirstName(getActivity()),
                System.currentTimeMillis()/1000,
                mapId,
                pendingRequest,
                mapName,
                "",
                String.valueOf(UHHomeActivity.RequestState.OPEN),
                contents);



        // The same pendingRequest string is both the model key and a field of the value, so the
        // two always match.
        final RequestModel requestModel = new RequestModel(pendingRequest, requestValue);

        UHFirebaseManager.getInstance(getActivity()).createHelpRequest(requestModel);
        alertDialog.dismiss();

        // save a pending request
        SharedPrefsUtils.setPendingRequest(getActivity(), requestModel.getKey());

        // Storing the key and the form contents lets updateInformationForPausedRequest refill this
        // dialog the next time it opens.
        saveCurrentRequestDetailsToSharedPref();

        // Post to EventBus
        EventBus.getDefault().post(true);
    }

    private void saveCurrentRequestDetailsToSharedPref() {
        requestSpecialInstructions = edtSpeicalInstructions.getText().toString();
        requestSelection = txtMenu.getText().toString();

        SharedPrefsUtils.saveCustomerRequestSpecialInstructions(getActivity(), requestSpecialInstructions);
        SharedPrefsUtils.saveCustomerRequestSelection(getActivity(), requestSelection);
    }

    @OnClick(R.id.txt_wheel)
    public void onWheelSelected() {
        txtMenu.setText("Wheelchair");
        llHelpMenu.setVisibility(View.GONE);
        // Calling remove(0) and then add keeps contents at exactly one element; this relies on
        // onViewCreated having added the first entry.
        contents.remove(0);
        contents.add("Wheelchair");
    }

    @OnClick(R.id.txt_assist)
    public void onAssistSelected() {
        txtMenu.setText("Assistance");
        llHelpMenu.setVisibility(View.GONE);
        contents.remove(0);
        contents.add("Assistance");
    }

    @OnClick(R.id.txt_cancel)
    public void onCancelOptionsMenu() {
        llHelpMenu.setVisibility(View.GONE);
    }

    @OnClick(R.id.txt_menu)
    public void onOptionsMenuSelected() {
        llHelpMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.edt_special_inst)
    public void onSpecialInstructionsClicked() {

    }

    @Override
    public void onDestroy() {
        // Unbinding clears the bound view fields and their click listeners; a second call would
        // throw.
        unbinder.unbind();
        super.onDestroy();
    }

    @OnClick(R.id.img_dismiss)
    public void dismissRequestDialog() {
        alertDialog.dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }
}
