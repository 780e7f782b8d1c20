/*
 * Shows a dialog for adding one or more products, with quantities, to a storage bin. The bin
 * details arrive through arguments and the product map through newInstance. onCreate builds the
 * adapter and registers on EventBus, and onDestroy unregisters. Typing in the search view filters
 * the list. The QR button, once camera permission is granted, opens a QRCaptureFragment whose
 * ProductSearchEvent fills in the search. Save waits briefly so quantity edits are committed,
 * merges the selected products with nonzero counts into the bin, and writes the bin through
 * InventoryFirebaseManager before showing a success dialog.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.ProductsAvailableToAddInStorageBase;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AddProductsInBinFragment extends DialogFragment {
    public static final String TAG = AddProductsInBinFragment.class.getSimpleName();
    private static final String STORAGE_BIN_DETAILS = "storageBinDetails";
    private static final String ALL_PRODUCTS_AVAILABLE_TO_ADD = "allProductsAvailableToAdd";
    /**
     * Matched in onRequestPermissionsResult to recognise the camera request made from the QR
     * button.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 105;
    RecyclerView productsRecycler;
    TextView productCount;
    TextView addProductInBinDesc;
    StorageBinDetails storageBinDetails;
    /**
     * Set directly by newInstance rather than through arguments, so a fragment rebuilt from saved
     * state starts with this empty map.
     */
    HashMap<String, ProductsAvailableToAddInStorageBase> allProductsAvailableToAdd = new HashMap<>();
    AddProductsInBinAdapter addProductsInBinAdapter;

    private Button btnSave, btnCancel;
    private ImageView imgBack;
    private ImageView searchQR;
    private SearchView searchView;
    String searchText = "";

    public static AddProductsInBinFragment newInstance(StorageBinDetails storageBinDetails, HashMap<String, ProductsAvailableToAddInStorageBase> allProductsAvailableToAdd) {
        Bundle args = new Bundle();
        // Serialized into the arguments, so StorageBinDetails must be Serializable.
        args.putSerializable(STORAGE_BIN_DETAILS, storageBinDetails);
        AddProductsInBinFragment fragment = new AddProductsInBinFragment();
        fragment.allProductsAvailableToAdd = allProductsAvailableToAdd;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_add_products_in_bins, container, false);
        initViews(view);

        return view;

    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the adapter is built. onCreate also runs before onCreateView, whose
        // initViews reads storageBinDetails.
        readArgs();

        addProductsInBinAdapter = new AddProductsInBinAdapter(storageBinDetails, allProductsAvailableToAdd);

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

    }

    private void readArgs() {
        Bundle args = getArguments();
        // Without arguments storageBinDetails stays null, but initViews reads the bin name, so
        // arguments are required.
        if (args == null)
            return;

        storageBinDetails = (StorageBinDetails) args.getSerializable(STORAGE_BIN_DETAILS);

    }

    private void initViews(View v) {
        productsRecycler = v.findViewById(R.id.product_recycler);
        productCount = v.findViewById(R.id.product_count);
        addProductInBinDesc = v.findViewById(R.id.add_product_in_bin_desc);
        btnSave = v.findViewById(R.id.btn_save);
        btnCancel = v.findViewById(R.id.btn_cancel);
        imgBack = v.findViewById(R.id.img_back);
        searchView = v.findViewById(R.id.search_products);
        searchQR = v.findViewById(R.id.search_qr);
        searchQR.setOnClickListener(view -> {
            // When checkCameraPermission returns true, permission is requested and scanning waits
            // for onRequestPermissionsResult; otherwise scanning starts at once.
            if(Utils.checkCameraPermission(getActivity())){
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            }else{
                scanQR();
            }
        });

        String desc = String.format(getString(R.string.add_one_or_multiple_product), storageBinDetails.getStorageBin().getName());
        addProductInBinDesc.setText(desc);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke refilters. The filter runs asynchronously, and its results arrive
                // through the adapter's publishResults.
                searchText = s;
                addProductsInBinAdapter.getFilter().filter(searchText);
                // Returning false leaves SearchView's default handling in place.
                return false;
            }
        });

        imgBack.setOnClickListener(view -> {
           dismissFragment();
        });

        btnSave.setOnClickListener(view -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            onSaveClick();
        });

        btnCancel.setOnClickListener(view -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            dismissFragment();
        });

        setUpProductListView();
    }

    /**
     * Closes a QRCaptureFragment parent if there is one. A parent of another type fails the cast
     * and is only logged. The finally block always dismisses this dialog.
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

    private void setUpProductListView() {
        productsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        productsRecycler.setAdapter(addProductsInBinAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void scanQR() {
        // Passes this fragment's TAG as the source screen, which productSearchEvent later compares
        // so that it handles only its own scans.
        QRCaptureFragment qrCaptureFragment = QRCaptureFragment.newInstance(getString(R.string.scan), getString(R.string.products_caps), TAG, null);
        qrCaptureFragment.show(getChildFragmentManager(), QRCaptureFragment.TAG);
        // Assumes the host activity is an OrganisationActivity; the scanner gets a list of every
        // product's details.
        qrCaptureFragment.setProductDetails(new ArrayList<>(((OrganisationActivity) getActivity()).getAllProducts().getProductDetails().values()));
    }

    private void onSaveClick(){

        // A lambda can capture only effectively final locals, so the flag is a mutable holder
        // rather than a plain boolean.
        AtomicBoolean isAnySelected = new AtomicBoolean(false);

        //clearing search focus to get updated product count
        searchView.requestFocus();
        Utils.hideSoftKeyboard(getContext(), searchView);

        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread at least 100 ms later, so the quantity field's focus-loss
        // listener has run before the counts are read.
        handler.postDelayed(()->{
            StorageBin storageBin = addProductsInBinAdapter.getStorageBinDetails().getStorageBin();
            // The bin's own map is changed in place, before the write is attempted. A selected
            // product overwrites the existing count rather than adding to it; for example, a bin
            // with {"A": 2} and A selected with 5 becomes {"A": 5}.
            HashMap<String, Integer> addedProducts = storageBin.getProducts();
            // Walks the full list, not the filtered one, so selections hidden by the current
            // search are still saved.
            for(ProductsAvailableToAddInStorageBase product : addProductsInBinAdapter.getProductArrayList()){
                // Selected products with a count of 0 are skipped; if every selection is 0, the
                // snackbar below is shown instead of a write.
                if(product.isSelected() && (product.getProductCount()) > 0){
                    isAnySelected.set(true);
                    String productCode = product.getProductCode();
                    addedProducts.put(productCode, product.getProductCount()); // add selected items to original bin
                }
            }

            if(isAnySelected.get()){
                FirebaseBinItem firebaseBinItem = new FirebaseBinItem(storageBin.getBarcode(), storageBin);
                // The bin is written under its barcode. On error, or once this dialog is closed, no
                // message is shown.
                InventoryFirebaseManager.getInstance(getContext()).updateBinDataInFirebase(firebaseBinItem, (databaseError, databaseReference) -> {
                    if(databaseError == null && getContext() != null){
                        String message = String.format(getResources().getString(R.string.storage_updated), storageBin.getName());
                        showSuccessDialog(message, getContext());
                    }
                });
            }else{
                showSnackBar(getResources().getString(R.string.product_with_non_zero_message));
            }
        }, 100);
    }

    private void showSuccessDialog(String message, Context context){
        // Uses the context captured when the write callback ran.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_success, null);
        builder.setView(customLayout);
        // Not cancelable, so only Done closes it, and Done also closes this fragment.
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

    @Subscribe
    public void productSearchEvent(QRCaptureFragment.ProductSearchEvent productSearchEvent) {
        Utils.hideSoftKeyboard(getContext(), getView());
        // With the default subscription the handler runs on the posting thread, so the SearchView
        // update is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(()->{

            // Events from scans started on other screens are ignored.
            if(productSearchEvent.getSearchTriggeredFromScreen().equalsIgnoreCase(TAG)) {
                // Setting the query triggers onQueryTextChange, which filters the list by the
                // scanned code.
                searchView.setQuery(productSearchEvent.getProductCode(), true);
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted permission request delivers empty results
        if(requestCode == MY_CAMERA_REQUEST_CODE && grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                String message = getResources().getString(R.string.camera_permission_needed);
                showSnackBar(message);
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                scanQR();
            }
        }
    }

    private void showSnackBar(String message) {
        // Once the view is gone a snackbar has no anchor, so a Toast on the activity is shown
        // instead.
        if(getView() != null){
            Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.close, view -> {
                snackbar.dismiss();
            }).setActionTextColor(getResources().getColor(R.color.white)).show();
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
