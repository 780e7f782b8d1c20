/*
 * Shows a full-screen dialog for entering a new product, with the code field prefilled from the
 * arguments bundle. Save builds a product keyed by the entered code and tagged with the UUID from
 * IndoorLocationManager, then writes it through InventoryFirebaseManager. When the write succeeds,
 * a non-cancelable success dialog appears, and its Done button closes this dialog. Back, cancel
 * and Done all close through dismissFragment, which also closes a QRCaptureFragment parent when
 * there is one. The shared product detail layout is reused, with its delete link and storage bases
 * section hidden.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.util.Utils;

public class AddProductFragment extends DialogFragment{
    public static final String TAG = AddProductFragment.class.getSimpleName();
    /**
     * Filled in onCreateView from the arguments; stays null when there are no arguments.
     */
    private String productCode;

    /**
     * The code goes into the arguments bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static AddProductFragment newInstance(String productCode){
        Bundle args = new Bundle();
        args.putString("productCode", productCode);
        AddProductFragment fragment = new AddProductFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);
        if(getArguments()!= null){
            productCode = getArguments().getString("productCode");
        }
        setUpViews(view);
        return view;
    }

    private void setUpViews(View view) {
        ImageView imgBack = view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(view1 -> {
            dismissFragment();
        });

        TextView deleteProduct = view.findViewById(R.id.txt_delete);
        // The delete link and the storage bases section of the shared detail layout are hidden
        // while adding.
        deleteProduct.setVisibility(View.GONE);

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.add_product_details);

        EditText edtProductName = view.findViewById(R.id.edt_name);
        EditText edtProductDescription = view.findViewById(R.id.edt_description);
        EditText edtProductCode = view.findViewById(R.id.edt_code);
        Button btnSave = view.findViewById(R.id.btn_save);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        LinearLayout storageBasesLayout = view.findViewById(R.id.ll_storagebases);
        storageBasesLayout.setVisibility(View.GONE);
        // The field stays editable, so the code saved is whatever the field holds at save time,
        // not necessarily the one passed in.
        edtProductCode.setText(productCode);

        btnSave.setOnClickListener(view1 -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            String name = edtProductName.getText().toString();
            String description = edtProductDescription.getText().toString();
            String code = edtProductCode.getText().toString();

            // the success message falls back to the code when no name was entered
            String finalName = TextUtils.isEmpty(name) ? code : name;
            // The code is both the item key and the product code. The name is stored exactly as
            // entered, so an empty name stays empty here, and only the message uses the fallback.
            // For example, name "" and code "A1" store an empty name and report "A1".
            FirebaseProductItem firebaseProductItem = new FirebaseProductItem(code, new Product(code, IndoorLocationManager.getMistUUID(getContext()), description, name));
            InventoryFirebaseManager.getInstance(getContext()).addProduct(firebaseProductItem, (databaseError, databaseReference) -> {
                // On a write error nothing is shown and the dialog stays open; once the dialog is
                // closed, nothing is shown either.
                if(databaseError == null && getContext() != null){
                    showSuccessDialog(String.format(getResources().getString(R.string.product_added), finalName));
                }
            });
        });

        btnCancel.setOnClickListener(view1 -> {
            dismissFragment();
        });
    }

    private void showSuccessDialog(String message) {
        // Not cancelable, so Done is the only way out, and Done also closes this fragment.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View customLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_success, null);
        builder.setView(customLayout);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        Button btnDone = customLayout.findViewById(R.id.btn_done);
        TextView txtViewMessage = customLayout.findViewById(R.id.txt_message);
        txtViewMessage.setText(message);
        btnDone.setOnClickListener(view -> {
            alertDialog.dismiss();
            dismissFragment();
        });

        alertDialog.show();
    }

    /**
     * Closes the parent as well when it is a QRCaptureFragment. A parent of another type throws
     * ClassCastException at the cast, which is caught and logged. In every case the finally block
     * still dismisses this dialog.
     */
    private void dismissFragment() {
        try{
            if(getParentFragment()!= null){
                QRCaptureFragment qrCaptureFragment = (QRCaptureFragment) getParentFragment();
                qrCaptureFragment.dismiss();
            }
        }catch(Exception exception){
            Log.d(TAG, "");
        }finally {
            dismiss();
        }
    }

    @Override
    public int getTheme() {
        // Gives this dialog the app's DialogTheme.
        return R.style.DialogTheme;
    }
}
