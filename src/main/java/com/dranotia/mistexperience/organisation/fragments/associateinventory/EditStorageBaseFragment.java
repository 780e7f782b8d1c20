/*
 * Shows a storage bin in a dialog for editing and saves changes to Firebase through
 * InventoryFirebaseManager. The dialog displays the bin's barcode, name, description, coordinates
 * and product count. onCreate reads the arguments into storageBinDetails and the products map
 * before onCreateView builds and fills the views, so the fields can be populated straight away.
 * Text watchers write the name and description into the bin object as the user types, and Save
 * then sends that object with the modifier set. The fragment is registered with EventBus from
 * onCreate to onDestroy. Bin, product and product-deleted events refresh the products map and the
 * bin details, then repost populateData on the main looper. Every close path goes through
 * dismissFragment, which also closes a QRCaptureFragment parent when there is one.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.ProductDetails;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.util.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EditStorageBaseFragment extends DialogFragment {
    /**
     * The bin being edited. The text watchers and Save change it in place, and a FirebaseBinItem
     * event with the same barcode replaces it wholesale.
     */
    StorageBinDetails storageBinDetails;
    private ImageView imgBack;
    private EditText edtName;
    private EditText edtDescription;
    private EditText edtCode;
    private EditText edtXY;
    private LinearLayout productLayout;
    private Button btnSave;
    private Button btnCancel;
    private TextView txtDelete;
    private LinearLayout quickAddLL;
    private TextView txtHeading;
    private TextView productsCount;
    private static final String STORAGE_BIN_DETAILS = "storageBinDetails";
    /**
     * When true, the view opens with a snackbar saying the item is already in the bin.
     */
    private boolean isFromAddFlow;
    /**
     * Products keyed by barcode. readArgs seeds it from the bin's product map, a bin event
     * replaces it with the activity's full product list, and product events add or remove single
     * entries. It is passed to QuickScanFragment as is.
     */
    HashMap<String, ProductDetails> products = new HashMap<>();
    /**
     * Matched in onRequestPermissionsResult to recognise the camera request made by the quick-add
     * button.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 107;
    public static final String TAG = EditStorageBaseFragment.class.getSimpleName();

    /**
     * The details and their product map must be non-null, because readArgs iterates that map with
     * no check.
     */
    public static EditStorageBaseFragment newInstance(StorageBinDetails storageDetails, boolean isFromAddFlow) {
        Bundle args = new Bundle();
        args.putSerializable(STORAGE_BIN_DETAILS, storageDetails);
        args.putBoolean("isFromAddFlow", isFromAddFlow);
        EditStorageBaseFragment fragment = new EditStorageBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The shared fragment_asset layout is used here, and initViews switches it into edit mode
        // by showing the delete link, the edit title and the products section.
        View view = inflater.inflate(R.layout.fragment_asset, container, false);
        initViews(view);
        return view;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before onCreateView, because initViews ends in populateData, which reads
        // storageBinDetails.
        readArgs();
        // Paired with the unregister in onDestroy, so events reach this fragment for its whole
        // lifetime, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    private void readArgs() {
        Bundle args = getArguments();
        if (args != null) {
            storageBinDetails = (StorageBinDetails) args.getSerializable(STORAGE_BIN_DETAILS);
            // Each product in the bin becomes a ProductDetails entry keyed by its barcode. A
            // repeated barcode overwrites the earlier entry.
            for (Product product : storageBinDetails.getProductMap().values()) {
                products.put(product.getBarcode(), new ProductDetails(product));
            }
            isFromAddFlow = false;
            // getBoolean returns false when the key is absent.
            isFromAddFlow = args.getBoolean("isFromAddFlow");
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.hideSoftKeyboard(getContext(), getView());
    }

    /**
     * Stores the caller's map reference, so later changes the caller makes to that map are seen
     * here.
     */
    public void setProducts(HashMap<String, ProductDetails> products) {
        this.products = products;
    }

    /**
     * Looks up the views, wires every listener and then fills the fields. The text watchers are
     * attached after populateData, so filling the fields does not fire them.
     */
    private void initViews(View view) {
        txtDelete = view.findViewById(R.id.txt_delete);
        txtHeading = view.findViewById(R.id.txt_title);
        btnSave = view.findViewById(R.id.btn_save);
        btnCancel = view.findViewById(R.id.btn_cancel);
        txtDelete.setVisibility(View.VISIBLE);
        txtHeading.setText(getString(R.string.edit_storage_base));
        btnSave.setText(getString(R.string.save));
        imgBack = view.findViewById(R.id.img_back);
        edtName = view.findViewById(R.id.edt_name);
        edtDescription = view.findViewById(R.id.edt_description);
        edtCode = view.findViewById(R.id.edt_code);
        edtXY = view.findViewById(R.id.edt_xy);
        productLayout = view.findViewById(R.id.products_layout);
        productsCount = view.findViewById(R.id.products_count);
        quickAddLL = view.findViewById(R.id.quickAddLL);
        productLayout.setVisibility(View.VISIBLE);

        // When Utils.checkCameraPermission returns true the camera permission is requested, and
        // the answer arrives in onRequestPermissionsResult. Otherwise the scanner opens directly.
        quickAddLL.setOnClickListener(view15 -> {
            if (Utils.checkCameraPermission(getActivity())) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                scanQR();
            }
        });

        edtXY.setOnClickListener(view14 -> {
            Utils.hideSoftKeyboard(getContext(), edtXY);
            // Both tasks are posted to the main looper with the same 50 ms delay, so they run in
            // posting order. EditXYClickEvent, carrying the current bin, is therefore posted
            // before the dialog is dismissed, and both run after the keyboard-hide call.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    EventBus.getDefault().post(new EditXYClickEvent(storageBinDetails)), 50);
            new Handler(Looper.getMainLooper()).postDelayed(this::dismissFragment, 50);
        });

        productsCount.setOnClickListener(view12 -> {
            // Shown through the child fragment manager, so the products list is nested under this
            // dialog.
            ProductsInBinFragment.newInstance(storageBinDetails).show(getChildFragmentManager(), ProductsInBinFragment.TAG);
        });

        imgBack.setOnClickListener(view1 -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            dismissFragment();
        });

        btnSave.setOnClickListener(view13 -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            // Name and description must both be non-empty. The code and XY fields are not checked.
            if (TextUtils.isEmpty(edtName.getText()) || TextUtils.isEmpty(edtDescription.getText())) {
                Snackbar snackbar1 = Snackbar.make(view, getResources().getString(R.string.all_fields_needed), Snackbar.LENGTH_LONG);
                snackbar1.setAction(R.string.close, view16 -> snackbar1.dismiss()).setActionTextColor(getResources().getColor(R.color.white)).show();
            } else {
                // Changes the bin object in place, records this device's Mist UUID as modifier and
                // wraps the bin under its own barcode as the Firebase key.
                StorageBin storageBin = storageBinDetails.getStorageBin();
                storageBin.setName(edtName.getText().toString());
                storageBin.setModifiedBy(IndoorLocationManager.getMistUUID(getContext()));
                storageBin.setMessage(edtDescription.getText().toString());
                FirebaseBinItem firebaseBinItem =  new FirebaseBinItem(storageBin.getBarcode(), storageBin);
                // The callback reads edtName when it runs, so the message shows the name as it is
                // at that moment, not necessarily the saved value. Once this dialog is closed, no
                // message is shown.
                InventoryFirebaseManager.getInstance(getContext()).updateBinDataInFirebase(firebaseBinItem, (databaseError, databaseReference) -> {
                    if (databaseError == null && getContext() != null) {
                        showSuccessDialog(String.format(getResources().getString(R.string.storage_updated), edtName.getText()));
                    }
                });
            }

        });

        btnCancel.setOnClickListener(view15 -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            dismissFragment();
        });

        txtDelete.setOnClickListener(view16 -> {
            // Deletion is offered only when the bin has a barcode. A click with an empty barcode
            // does nothing.
            if (!TextUtils.isEmpty(storageBinDetails.getStorageBin().getBarcode())) {
                Utils.hideSoftKeyboard(getContext(), getView());
                showDeleteConfirmationDialog();
            }
        });

        if (isFromAddFlow) {
            Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.already_in_bin), Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.close, view17 -> snackbar.dismiss()).setActionTextColor(getResources().getColor(R.color.white)).show();
        }

        // Fills the fields first, then attaches the watchers, so they only see edits made by the
        // user.
        populateData();
        nameChangeUpdation();
        descriptionChangeUpdation();
    }

    private void scanQR() {
        // Passes the live products map and bin, not copies made here.
        QuickScanFragment.newInstance(products, storageBinDetails).show(getChildFragmentManager(), QuickScanFragment.TAG);
    }

    private void populateData() {
        productsCount.setText(String.valueOf(storageBinDetails.getTotalProductCountInBin()));
        edtCode.setText(storageBinDetails.getStorageBin().getBarcode());
        edtName.setText(storageBinDetails.getStorageBin().getName());
        edtDescription.setText(storageBinDetails.getStorageBin().getMessage());
        // The pattern keeps at most three fraction digits and needs no integer digit, with
        // half-even rounding. For example, x = 12.34567 and y = 0.5 give "12.346 , .5".
        DecimalFormat form = new DecimalFormat(".###");
        String xy = form.format(storageBinDetails.getStorageBin().getX()) + " , " + form.format(storageBinDetails.getStorageBin().getY());
        edtXY.setText(xy);
    }

    private void showDeleteConfirmationDialog() {
        // Not cancelable, so only Yes or Cancel closes this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_confirmation, null);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        TextView txtYes = view.findViewById(R.id.txt_yes);
        TextView txtCancel = view.findViewById(R.id.txt_cancel);
        txtYes.setOnClickListener(view1 -> {
            dialog.dismiss();
            // Deletes by the bin's barcode. The success message takes the name field's text at the
            // time the callback runs.
            InventoryFirebaseManager.getInstance(getContext()).deleteBin(storageBinDetails.getStorageBin().getBarcode(), (databaseError, databaseReference) -> {
               if (databaseError == null && getContext() != null) {
                   showSuccessDialog(String.format(getResources().getString(R.string.storage_deleted), edtName.getText()));
               }
            });
        });
        txtCancel.setOnClickListener(view1 -> dialog.dismiss());
        dialog.show();
    }

    /**
     * A non-cancelable confirmation whose Done button closes both the message and this fragment,
     * including any QRCaptureFragment parent.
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
        // A parent fragment is cast to QRCaptureFragment and dismissed. A failed cast or dismiss
        // is caught and logged, and the finally block dismisses this dialog in every case.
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

    @Override
    public void onDestroy() {
        // Balances the register call in onCreate so that no events reach this fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void inventoryBinReceived(FirebaseBinItem binItem) {
        // Acts only while attached to an activity, because the activity is cast to
        // OrganisationActivity to read all products.
        if (getActivity() == null) return;
        // The barcode is compared ignoring case. On a match, the products map and bin details are
        // rebuilt from the event, so any unsaved local edits held in the old bin object are
        // dropped.
        if (storageBinDetails.getStorageBin().getBarcode().equalsIgnoreCase(binItem.getValue().getBarcode())) {
            products = ((OrganisationActivity) getActivity()).getAllProducts().getProductDetails();
            storageBinDetails = new StorageBinDetails(binItem.getValue());
            updateProductAndBinInfo();
        }
    }

    /**
     * For every known product whose barcode is a key in the bin's products, the product is put
     * into the bin's product map, which is created if it is null. Entries are only added or
     * replaced here, never removed. populateData is posted to the main looper because EventBus
     * subscribers without a thread mode run on the posting thread.
     */
    private void updateProductAndBinInfo() {
        for (Map.Entry<String, ProductDetails> entry : products.entrySet()) {
            Product product = entry.getValue().getProduct();
            if (storageBinDetails.getStorageBin().getProducts().containsKey(product.getBarcode())) {
                // This local variable hides the products field inside the if block.
                HashMap<String, Product> products;
                if (storageBinDetails.getProductMap() != null) {
                    products = storageBinDetails.getProductMap();
                } else {
                    products = new HashMap<>();
                }
                products.put(product.getBarcode(), product);
                storageBinDetails.setProductMap(products);
            }
        }
        new Handler(Looper.getMainLooper()).post(this::populateData);
    }

    @Subscribe
    public void inventoryProductReceived(FirebaseProductItem productItem) {
        // Adds or replaces the product under the event's key, whether or not the product is in
        // this bin. updateProductAndBinInfo then filters by the bin's own products.
        products.put(productItem.getKey(), new ProductDetails(productItem.getValue()));
        updateProductAndBinInfo();
    }

    @Subscribe
    public void inventoryProductDeleted(InventoryFirebaseManager.InventoryProductDeleted productItem) {
        // Drops the product from the known products. updateProductAndBinInfo only adds to the
        // bin's product map, so an entry already there stays.
        products.remove(productItem.getInventoryItem().getKey());
        updateProductAndBinInfo();
    }

    public void setStorageBinDetails(StorageBinDetails storageBinDetails) {
        this.storageBinDetails = storageBinDetails;
    }

    private void nameChangeUpdation() {
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Writes every keystroke into the bin object, so it holds the typed name before
                // Save and before any bin event replaces it.
                storageBinDetails.getStorageBin().setName(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void descriptionChangeUpdation() {
        edtDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Writes every keystroke into the bin's message, mirroring how the name watcher
                // works.
                storageBinDetails.getStorageBin().setMessage(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request delivers empty results
        if (requestCode == MY_CAMERA_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A snackbar needs an attached view. Without one, a Toast shows the same message.
                if (getView() != null) {
                    Snackbar snackbar = Snackbar.make(getView(), getResources().getString(R.string.camera_permission_needed), Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.close, view15 -> snackbar.dismiss()).setActionTextColor(getResources().getColor(R.color.white)).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.camera_permission_needed), Toast.LENGTH_LONG).show();
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanQR();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Posted when the XY field is clicked, carrying the bin details at the time of the click.
     * getStorageBin returns the whole details object.
     */
    public static class EditXYClickEvent {
        private StorageBinDetails storageBinDetails;

        public EditXYClickEvent(StorageBinDetails storageBinDetails) {
            this.storageBinDetails = storageBinDetails;
        }

        public StorageBinDetails getStorageBin() {
            return storageBinDetails;
        }
    }
}
