/*
 * Shows a dialog form that creates a storage bin at a scanned barcode and map point, then writes
 * it through InventoryFirebaseManager. The barcode and a mapInfo bundle holding x, y and mapId
 * arrive as arguments from newInstance. They are read in onCreate, before onCreateView fills the
 * code and coordinate fields. Save checks that name and description are non-empty, builds a
 * StorageBin wrapped in a FirebaseBinItem keyed by the barcode, and on a null callback error shows
 * a success dialog. That dialog's Done button closes both this dialog and its parent.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.util.Utils;

public class AddStorageBaseFragment extends DialogFragment {
    /**
     * Argument key for the scanned code; the map bundle uses the literal key mapInfo instead.
     */
    private static final String BARCODE = "barcode";
    public static final String TAG = AddStorageBaseFragment.class.getSimpleName() ;

    private EditText edtName;
    private EditText edtCode;
    private EditText edtDescription;
    private Button btnSave;
    private Button btnCancel;
    private ImageView imgBack;

    private String barcode;
    private EditText edtXY;

    /**
     * Boxed so they hold whatever the mapInfo bundle stored; they feed both the coordinate text
     * and the new StorageBin.
     */
    private Double mapX;
    private Double mapY;
    private String mapId = "";

    /**
     * Callers create the fragment here so readArgs finds both keys; mapInfo is expected to carry
     * Double x and y and a String mapId, since readArgs casts to those types.
     */
    public static AddStorageBaseFragment newInstance(String code, Bundle mapInfo) {
        Bundle args = new Bundle();
        args.putString(BARCODE,code);
        args.putBundle("mapInfo", mapInfo);

        AddStorageBaseFragment fragment = new AddStorageBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_asset , container , false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onCreateView, so barcode and the map values are set when
        // initViews fills the fields.
        readArgs();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.hideSoftKeyboard(getContext(),getView());
    }

    private void readArgs() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            barcode = bundle.getString(BARCODE);
            Bundle extras = bundle.getBundle("mapInfo");
            // These are casts rather than getDouble calls, so the values stay boxed; a value of
            // another type in the bundle throws ClassCastException.
            mapX = (Double) extras.get("x");
            mapY = (Double) extras.get("y");
            mapId = (String) extras.get("mapId");
        }
    }

    private void initViews(View view) {
        edtName = view.findViewById(R.id.edt_name);
        edtDescription = view.findViewById(R.id.edt_description);
        edtCode = view.findViewById(R.id.edt_code);
        edtXY = view.findViewById(R.id.edt_xy);
        btnSave = view.findViewById(R.id.btn_save);
        btnCancel = view.findViewById(R.id.btn_cancel);
        edtCode.setText(barcode);
        imgBack = view.findViewById(R.id.img_back);

        imgBack.setOnClickListener(view14 -> dismissFragment());

        // Shows the point as x , y; for example x 3.5 and y 7.0 display as 3.5 , 7.0.
        String xy = mapX + " , " + mapY;
        edtXY.setText(xy);

        btnSave.setOnClickListener(view1 -> {
            Utils.hideSoftKeyboard(getContext(),getView());
            // The code field is not checked here because the bin is keyed by the barcode argument,
            // not by edtCode's text, so edits to that field are not saved.
            if(TextUtils.isEmpty(edtName.getText()) || TextUtils.isEmpty(edtDescription.getText())){

                Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.all_fields_needed), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.close, view12 -> snackbar.dismiss());
                snackbar.setActionTextColor(getResources().getColor(R.color.white))
                        .show();
            } else {
                // The first argument comes from IndoorLocationManager.getMistUUID for this
                // context; the other values come from the form and the arguments.
                StorageBin storageBin = new StorageBin(IndoorLocationManager.getMistUUID(getContext()), mapId, edtDescription.getText().toString(),
                        mapX, mapY, edtName.getText().toString(),barcode);

                FirebaseBinItem item = new FirebaseBinItem(barcode, storageBin);

                // Only a null error leads to the success dialog; on any other result nothing is
                // shown and the form stays open.
                InventoryFirebaseManager.getInstance(getContext()).addBin(item, (error, rError) -> {
                    if(error == null){
                        // The name is read from the field again when the callback runs, and is put
                        // into the storage_added_successfully format.
                        showSuccessDialog(String.format(getResources().getString(R.string.storage_added_successfully),edtName.getText()));
                    }
                });
            }
        });

        btnCancel.setOnClickListener(view13 -> {
            Utils.hideSoftKeyboard(getContext(),getView());
            dismissFragment();
        });
    }

    /**
     * The alert cannot be cancelled, so the only way out is Done, which closes both this alert and
     * the fragment.
     */
    private void showSuccessDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_success, null);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        Button btnDone = view.findViewById(R.id.btn_done);
        TextView txtMsg = view.findViewById(R.id.txt_message);
        txtMsg.setText(message);

        btnDone.setOnClickListener(view12 -> {
            alertDialog.dismiss();
            dismissFragment();
        });

        alertDialog.show();
    }

    /**
     * Also closes the parent when there is one, casting it to QRCaptureFragment; any exception
     * from that cast or dismiss is logged, and the finally block still dismisses this fragment.
     */
    private void dismissFragment(){
        try{
            if (getParentFragment()!=null) {
                ((QRCaptureFragment) getParentFragment()).dismiss();
            }
        } catch (Exception exp){
            Log.d(TAG,"") ;
        } finally {
            dismiss();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns the DialogTheme style in place of the default dialog theme.
     */
    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }
}
