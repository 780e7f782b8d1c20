/*
 * Shows one customer request's details and lets the associate accept it. The request travels in
 * the fragment arguments; onViewCreated reads it back, fills the views, and takes the map and
 * current point from the activity's home fragment. Accepting writes the associate id, in-progress
 * status and scaled location onto the request, sends it to Firebase, stores its key as pending,
 * pops this page and hands the request to UHRequestsFragment for the Home page. While started, it
 * listens on EventBus for updates to the same request and, when another fulfiller takes it, shows
 * a dialog that closes this page.
 */
package com.dranotia.mistexperience.uberHelp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dranotia.android.MistMap;
import com.dranotia.android.MistPoint;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.uberHelp.UHFirebase.UHFirebaseManager;
import com.dranotia.mistexperience.uberHelp.uhmodel.RequestModel;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UHRequestAcceptedFragment extends Fragment {

    /**
     * Serves as the log tag and as the fragment-manager tag that UHRequestsFragment looks up so it
     * does not open a second accept page.
     */
    public static final String TAG = UHRequestAcceptedFragment.class.getSimpleName();

    /**
     * Read from the arguments in onViewCreated; onRequestAccepted changes this same object before
     * sending it on, and onCustomerRequestUpdated compares incoming keys with its key.
     */
    private RequestModel requestModel;

    @BindView(R.id.img_profile)
    ImageView imgProfile;
    @BindView(R.id.txt_item)
    TextView txtItemName;
    @BindView(R.id.txt_special_inst)
    TextView txtSpecialInst;
    @BindView(R.id.btn_accept)
    Button btnAccept;
    @BindView(R.id.txt_profile_name)
    TextView txtProfileName;

    private String profileImageUrl;
    /**
     * Filled only on accept, from the key built in associateUUIDKey.
     */
    private String associateUUID = "";
    private String associateUUIDKey = "";
    /**
     * Both are set in initializeMapInstance; if either is null, onRequestAccepted throws at the
     * location step and the Firebase update, pending key and navigation are all skipped.
     */
    private MistMap mstMap;
    private MistPoint currentMSTPoint;



    /**
     * The request is stored as Serializable under "request_model", the same key onViewCreated
     * reads, so it is kept when the fragment is recreated.
     */
    public static Fragment newInstance(RequestModel requestModel) {

        Fragment uhRequestAcceptedFragment = new UHRequestAcceptedFragment();
        Bundle args = new Bundle();
        args.putSerializable("request_model", requestModel);
        uhRequestAcceptedFragment.setArguments(args);
        return uhRequestAcceptedFragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.uh_associate_request_dialog, container, false);
        // Fills the @BindView fields and wires the @OnClick methods through
        // UHRequestAcceptedFragment_ViewBinding; it must run before any view field is used.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get data
        requestModel = (RequestModel) getArguments().getSerializable("request_model");

        // Set text view scrollable
        txtSpecialInst.setMovementMethod(new ScrollingMovementMethod());

        setUpFields(requestModel);

        initializeMapInstance();
    }


    /**
     * Casts the host to UHHomeActivity, so any other host throws ClassCastException; the
     * references read here are what onRequestAccepted uses later.
     */
    private void initializeMapInstance() {

        mstMap = ((UHHomeActivity) getActivity()).uhHomeFragment.getMistMap();
        currentMSTPoint = ((UHHomeActivity) getActivity()).uhHomeFragment.getCurrentMstPoint();
    }


    // Initialize all fields with data.
    private void setUpFields(RequestModel requestModel) {

        txtProfileName.setText(requestModel.getValue().getName());
        // Only the first content entry is shown; an empty content list throws
        // IndexOutOfBoundsException here.
        txtItemName.setText(requestModel.getValue().getContent().get(0));
        txtSpecialInst.setText(requestModel.getValue().getNotes());

        // Set profile image
        profileImageUrl = SharedPrefsUtils.getCustomerImageUrl(getActivity());
        if (!TextUtils.isEmpty(profileImageUrl)) {
            Picasso.get()
                    .load(profileImageUrl)
                    .placeholder(R.drawable.customer)
                    .error(R.drawable.customer)
                    .into(imgProfile);
        }
    }



    @OnClick(R.id.img_back)
    public void onBackClicked() {
        // getFragmentManager is null once detached, and popping only with a non-empty back stack
        // makes the back arrow do nothing otherwise.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }



    @OnClick(R.id.btn_accept)
    public void onRequestAccepted() {

        try {

            // Handle request to mark as [Accepted/In-Progress]
            associateUUIDKey = SharedPrefsUtils.getCurrentOrgId(getActivity()) + "_Associate";
            associateUUID = SharedPrefsUtils.readString(getActivity(), associateUUIDKey);
            requestModel.getValue().setFulfilled_by(associateUUID);
            // String.valueOf on the enum gives the same text as the toString comparisons in
            // onCustomerRequestUpdated.
            requestModel.getValue().setStatus(String.valueOf(UHHomeActivity.RequestState.INPROGRESS));

            // Add currentMSTPoint details to RequestModel
            requestModel.getValue().setAssociateLocx(currentMSTPoint.getX() * mstMap.getPpm());
            requestModel.getValue().setAssociateLocy(currentMSTPoint.getY() * mstMap.getPpm());
            requestModel.getValue().setAssociateMapID(mstMap.getId());
            requestModel.getValue().setAssociateMapName(mstMap.getName());

            // Update request state to Firebase
            UHFirebaseManager.getInstance(getActivity()).updateRequestStateToFirebase(requestModel);


            // Store currently fulfilled request in sharedPrefs
            SharedPrefsUtils.setPendingRequest(getActivity(), requestModel.getKey());

            // Move to HomeFragment
            getActivity().getSupportFragmentManager().popBackStack();

            // Assign current accepted request to HomeFragment || So Associate can view request details when moving to HomeFragment
            ((UHHomeActivity) getActivity()).uhRequestsFragment.moveToHomeFragment(requestModel);

        } catch (NullPointerException e) {
            Log.e(TAG, "onRequestAccepted() " + e.getMessage());
        }

    }



    /**
     * EventBus delivers here only between onStart and onStop, on the posting thread by default, so
     * the dialog needs the event posted from the main thread.
     */
    @Subscribe
    public void onCustomerRequestUpdated(RequestModel requestModel) {

        String requestStatus = requestModel.getValue().getStatus();

        // Only these four statuses are checked; any other status is ignored, and a null status
        // throws.
        if (requestStatus.equals(UHHomeActivity.RequestState.PAUSED.toString())
                || requestStatus.equals(UHHomeActivity.RequestState.CANCELLED.toString())
                || requestStatus.equals(UHHomeActivity.RequestState.INPROGRESS.toString())
                || requestStatus.equals(UHHomeActivity.RequestState.DONE.toString())) {

            // Updates for other requests are ignored; only the one this page shows matters.
            if (requestModel.getKey().equals(this.requestModel.getKey())) {

                // Check either this request is accepted/completed by another Associate; If so; show dialog
                if (!requestModel.getValue().getFulfilled_by().equals(SharedPrefsUtils.getUUID(getActivity()))) {
                    showRequestCannotBeProcessedDialog();
                }
            }

        }

    }



    // Dialog: [Request can no longer be processed]
    protected void showRequestCannotBeProcessedDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View dialogView = layoutInflater.inflate(R.layout.dialog_request_unprocessable, null);
        LinearLayout linearLayout = dialogView.findViewById(R.id.ll_ok);
        alertDialog.setView(dialogView);

        final AlertDialog dialog = alertDialog.create();
        // Not cancelable, so back and outside taps do nothing; the ll_ok row is the only way out.
        dialog.setCancelable(false);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismisses, pops this page off the back stack, then selects pager page 0.
                removeFragment();
                ((UHHomeActivity) getActivity()).viewPager.setCurrentItem(0);
            }
        });

        dialog.show();
    }



    private void removeFragment() {

        getActivity().getSupportFragmentManager().popBackStack();
    }



    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; EventBus throws if the same subscriber is
        // registered twice, so the pairing matters.
        EventBus.getDefault().register(this);
    }



    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


}
