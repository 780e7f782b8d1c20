/*
 * Shows one product's name, description and barcode in a dialog, together with the bins that hold
 * it and its count in each, and lets the user save or delete the product through
 * InventoryFirebaseManager. onCreateView reads productDetails from the arguments before setUpViews
 * fills the views and wires the buttons. Save and delete each show a success dialog whose Done
 * button calls dismissFragment. dismissFragment closes this dialog and also a QRCaptureFragment
 * parent when there is one.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.ProductDetails;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailFragment extends DialogFragment {
    /**
     * Set from the arguments in onCreateView. setUpViews reads its product first, so the arguments
     * must hold non-null details.
     */
    private ProductDetails productDetails;
    public static final String TAG = ProductDetailFragment.class.getSimpleName();

    public static ProductDetailFragment newInstance(ProductDetails product) {
        Bundle args = new Bundle();
        // The key read back in onCreateView.
        args.putSerializable("productDetails", product);
        ProductDetailFragment fragment = new ProductDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);
        if (getArguments() != null) {
            // When the arguments are missing, productDetails stays null and the setUpViews call
            // below would fail.
            productDetails = (ProductDetails) getArguments().getSerializable("productDetails");
        }
        setUpViews(view);
        return view;
    }

    /**
     * Fills the fields from the product, builds the bin list when bins exist and wires back, save,
     * cancel and delete. The code field is display-only as far as saving goes.
     */
    private void setUpViews(View view) {

        Product product = productDetails.getProduct();
        ImageView imgBack = view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(v -> dismissFragment());
        TextView txtDelete = view.findViewById(R.id.txt_delete);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.edit_product_details);
        EditText edtName = view.findViewById(R.id.edt_name);
        EditText edtDescription = view.findViewById(R.id.edt_description);
        EditText edtCode = view.findViewById(R.id.edt_code);
        RecyclerView recyView = view.findViewById(R.id.recycler_storage_base);
        Button btnSave = view.findViewById(R.id.btn_save);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        LinearLayout llStorageBases = view.findViewById(R.id.ll_storagebases);
        llStorageBases.setVisibility(View.VISIBLE);
        edtName.setText(product.getName());
        edtDescription.setText(product.getDescription());
        edtCode.setText(product.getBarcode());

        // Keys and values come from two separate copies of the same map, taken with no change in
        // between, so the bins and counts stay paired by position. When there are no bins,
        // no adapter is set and the list stays empty.
        if (productDetails != null && productDetails.getStoreBinsInfo() != null && productDetails.getStoreBinsInfo().size() > 0) {
            List<StorageBinDetails.StorageBinNameInfo> barcodes = new ArrayList<>(productDetails.getStoreBinsInfo().keySet());
            List<Integer> productCount = new ArrayList<>(productDetails.getStoreBinsInfo().values());
            // The adapter receives two parallel lists, where position i holds bin i and that bin's
            // count.
            StorageBaseAdapter adapter = new StorageBaseAdapter(barcodes, productCount);
            recyView.setAdapter(adapter);
            recyView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        btnSave.setOnClickListener(v -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            String name = edtName.getText().toString();
            String description = edtDescription.getText().toString();
            String barcode = product.getBarcode();
            // A new Product is built from the form fields, keyed by the product's own barcode, not
            // by the edited code field, so edits to edtCode are not saved and the product is
            // updated in place. The modifier is this device's Mist UUID.
            FirebaseProductItem item = new FirebaseProductItem(barcode,  new Product(barcode, IndoorLocationManager.getMistUUID(getContext()), description, name));
            // On success the dialog names the product, falling back to its barcode. For example,
            // an empty name with barcode "123" gives "123".
            InventoryFirebaseManager.getInstance(getContext()).updateProduct(item, (databaseError, databaseReference) -> {
                if (getContext() != null && databaseError == null) {
                    String productName = item.getValue().getBarcode();
                    if (!TextUtils.isEmpty(item.getValue().getName())) {
                        productName = item.getValue().getName();
                    }
                    showSuccessDialog(String.format(getString(R.string.product_updated), productName));
                }
            });
        });

        btnCancel.setOnClickListener(v -> dismissFragment());

        // The label shown after deletion is the product name, or the barcode when the name is
        // empty. It is captured here, at click time.
        txtDelete.setOnClickListener(v -> {
            String barcode = productDetails.getProduct().getBarcode();
            String productName = barcode;
            if (!TextUtils.isEmpty(productDetails.getProduct().getName())) {
                productName = productDetails.getProduct().getName();
            }
            showDeleteConfirmationDialog(getString(R.string.delete_confirmation_product), productName);
        });
    }

    /**
     * A non-cancelable dialog whose title is the given message. Yes deletes the product by its
     * barcode, and on success it shows the label passed in rather than re-reading any field.
     */
    private void showDeleteConfirmationDialog(String message, String productNameEntered) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_confirmation, null);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        TextView txtYes = view.findViewById(R.id.txt_yes);
        TextView txtCancel = view.findViewById(R.id.txt_cancel);
        TextView txtTitle = view.findViewById(R.id.txt_title);
        txtTitle.setText(message);
        txtYes.setOnClickListener(view1 -> {
            dialog.dismiss();
            InventoryFirebaseManager.getInstance(getContext()).deleteProduct(productDetails.getProduct().getBarcode(), (databaseError, databaseReference) -> {
                if (getContext() != null && databaseError == null) {
                    showSuccessDialog(String.format(getContext().getResources().getString(R.string.product_deleted), productNameEntered));
                }
            });
        });
        txtCancel.setOnClickListener(view1 -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    /**
     * A non-cancelable message whose Done button closes both the message and this fragment.
     */
    private void showSuccessDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_success, null);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        Button btnDone = view.findViewById(R.id.btn_done);
        TextView txtMessage = view.findViewById(R.id.txt_message);
        txtMessage.setText(message);
        btnDone.setOnClickListener(view1 -> {
            dialog.dismiss();
            dismissFragment();
        });
        dialog.show();
    }

    private void dismissFragment() {
        // A parent fragment is cast to QRCaptureFragment and dismissed. Any failure is caught and
        // logged, and the finally block dismisses this dialog in every case.
        try {
            if (getParentFragment() != null) {
                QRCaptureFragment qrCaptureFragment = (QRCaptureFragment) getParentFragment();
                qrCaptureFragment.dismiss();
            }
        } catch (Exception e) {
            Log.d(TAG, "");
        } finally {
            dismiss();
        }
    }
}
