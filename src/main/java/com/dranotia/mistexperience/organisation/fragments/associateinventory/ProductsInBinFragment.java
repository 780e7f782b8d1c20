/*
 * Shows one storage bin's products as a filterable list in a full-screen dialog. It lets the user
 * add products, look one up by scanning, and save each product's count back to Firebase. A local
 * cache, products, is keyed by barcode; it is seeded from the bin in the arguments and refreshed
 * by the add-product fetch and by EventBus events. Each event rebuilds the bin's product map from
 * that cache and refreshes the adapter and the total count. Scans go through a child
 * QRCaptureFragment, whose result returns as a ProductSearchEvent that fills the search box, and
 * EventBus registration spans onCreate to onDestroy.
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.ProductDetails;
import com.dranotia.mistexperience.model.ProductsAvailableToAddInStorageBase;
import com.dranotia.mistexperience.model.ProductsInBin;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProductsInBinFragment extends DialogFragment {

    /**
     * Also passed to QRCaptureFragment as the caller marker and checked in productSearchEvent, so
     * scan results meant for other screens are ignored.
     */
    public static final String TAG = ProductsInBinFragment.class.getSimpleName();
    private static final String STORAGE_BIN_DETAILS = "storageBinDetails";
    StorageBinDetails storageBinDetails;
    RecyclerView productsRecycler;
    ProductsInBinAdapter productsInBinAdapter;
    TextView productCount;
    private Button btnSave;
    private Button btnCancel;
    private ImageView imgBack;
    private ImageView imgAdd;
    private SearchView searchView;
    private ImageView searchQR;
    private static final int MY_CAMERA_REQUEST_CODE = 106;
    /**
     * Cache of known products keyed by barcode; it can hold more products than the bin, and
     * updateProductAndBinInfo keeps only those the bin's stored counts reference.
     */
    HashMap<String, ProductDetails> products = new HashMap<>();
    /**
     * Last query typed, reapplied to the adapter filter after each data refresh so the visible
     * list stays filtered.
     */
    String searchText = "";

    /**
     * The bin travels as a Serializable argument, so it is restored with the fragment; readArgs
     * reads it back in onCreate.
     */
    public static ProductsInBinFragment newInstance(StorageBinDetails storageBinDetails) {
        Bundle args = new Bundle();
        args.putSerializable(STORAGE_BIN_DETAILS, storageBinDetails);
        ProductsInBinFragment fragment = new ProductsInBinFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products_in_bins, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readArgs must run before the adapter is built, because the adapter takes the bin read
        // from the arguments.
        readArgs();
        productsInBinAdapter = new ProductsInBinAdapter(storageBinDetails);
        EventBus.getDefault().register(this);
    }

    private void readArgs() {
        Bundle args = getArguments();
        if (args != null) {
            storageBinDetails = (StorageBinDetails) args.getSerializable(STORAGE_BIN_DETAILS);
            // Seeds the cache with the bin's own products so they are present before any event or
            // fetch arrives.
            for (Product product : storageBinDetails.getProductMap().values()) {
                products.put(product.getBarcode(), new ProductDetails(product));
            }
        }
    }

    private void initViews(View view) {
        productsRecycler = view.findViewById(R.id.product_recycler);
        productCount = view.findViewById(R.id.product_count);
        btnSave = view.findViewById(R.id.btn_save);
        btnCancel = view.findViewById(R.id.btn_cancel);
        imgBack = view.findViewById(R.id.img_back);
        imgAdd = view.findViewById(R.id.img_add);
        searchView = view.findViewById(R.id.search_products);
        searchQR = view.findViewById(R.id.search_qr);
        searchQR.setOnClickListener(v -> {
            // When Utils.checkCameraPermission returns true, the camera permission is requested
            // and scanning waits for onRequestPermissionsResult; otherwise the scanner opens at
            // once.
            if (Utils.checkCameraPermission(getActivity())) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                scanQR();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                // Filtering runs on every keystroke, not on submit; onQueryTextSubmit returns
                // false and leaves submission to the default handling.
                productsInBinAdapter.getFilter().filter(searchText);
                return false;
            }
        });
        imgAdd.setOnClickListener(v -> {
            // Built fresh on each tap, so the candidates reflect only the latest fetch.
            HashMap<String, ProductsAvailableToAddInStorageBase> productsAvailable = new HashMap<>();
            InventoryFirebaseManager.getInstance(getContext()).getProducts(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        GenericTypeIndicator<HashMap<String, Product>> t = new GenericTypeIndicator<HashMap<String, Product>>() {
                        };
                        HashMap<String, Product> products = snapshot.getValue(t);
                        // Each fetched product refreshes the cache, but only products whose
                        // barcode is not already a key in the bin's product map become candidates;
                        // with fetched barcodes A, B and C and the bin holding B, the add dialog
                        // offers A and C.
                        for (Product product : products.values()) {
                            if (!storageBinDetails.getProductMap().containsKey(product.getBarcode())) {
                                productsAvailable.put(product.getBarcode(), new ProductsAvailableToAddInStorageBase(product.getName(), product.getBarcode()));
                            }
                            ProductsInBinFragment.this.products.put(product.getBarcode(), new ProductDetails(product));
                        }
                        AddProductsInBinFragment.newInstance(storageBinDetails, productsAvailable).show(getChildFragmentManager(), AddProductsInBinFragment.TAG);
                    } else {
                        showSnackBar(getResources().getString(R.string.product_not_available));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.d(TAG, "");
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Failed to fetch products from firebase", Toast.LENGTH_LONG).show();
                    }
                }
            });
        });
        imgBack.setOnClickListener(v -> dismissFragment());
        btnSave.setOnClickListener(v -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            onSaveClick();
        });
        btnCancel.setOnClickListener(v -> {
            Utils.hideSoftKeyboard(getContext(), getView());
            dismissFragment();
        });
        setUpProductListView();
    }

    private void dismissFragment() {
        // When the parent is a QRCaptureFragment it is closed too; any other parent makes the cast
        // throw, which is caught and logged, and the finally block still dismisses this dialog.
        try {
            if (getParentFragment() != null) {
                ((QRCaptureFragment) getParentFragment()).dismiss();
            }
        } catch (Exception e) {
            Log.d(TAG, "");
        } finally {
            dismiss();
        }
    }

    private void updateProductCount() {
        int count = 0;
        // The total is the sum of every entry's count; entries with counts 2 and 5 show 7 through
        // the products_count format string.
        for (ProductsInBin productsInBin : storageBinDetails.getProductsInBins().values()) {
            count = count + productsInBin.getProductCount();
        }
        productCount.setText(String.format(getString(R.string.products_count), count));
    }

    private void setUpProductListView() {
        productsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        productsRecycler.setAdapter(productsInBinAdapter);
        updateProductCount();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    /**
     * The bin's product map is emptied and rebuilt from the cache, keeping only products whose
     * barcode is a key in the stored bin's counts; a cached product that the bin does not count is
     * left out of the map.
     */
    private void updateProductAndBinInfo() {
        storageBinDetails.setProductMap(new HashMap<>());
        for (Map.Entry<String, ProductDetails> entry : products.entrySet()) {
            Product product = entry.getValue().getProduct();
            if (storageBinDetails.getStorageBin().getProducts().containsKey(product.getBarcode())) {
                HashMap<String, Product> productMap = storageBinDetails.getProductMap() != null ?
                        storageBinDetails.getProductMap() : new HashMap<>();
                productMap.put(product.getBarcode(), product);
                storageBinDetails.setProductMap(productMap);
            }
        }
        // The adapter gets a new list from the bin's details, then the current query is reapplied
        // so a refresh does not clear an active search.
        productsInBinAdapter.setProductArrayList(new ArrayList<>(storageBinDetails.getProductsInBins().values()));
        productsInBinAdapter.getFilter().filter(searchText);
        updateProductCount();
    }

    @Subscribe
    public void inventoryProductReceived(FirebaseProductItem firebaseProductItem) {
        products.put(firebaseProductItem.getKey(), new ProductDetails(firebaseProductItem.getValue()));
        updateProductAndBinInfo();
    }

    @Subscribe
    public void inventoryProductDeleted(InventoryFirebaseManager.InventoryProductDeleted inventoryProductDeleted) {
        products.remove(inventoryProductDeleted.getInventoryItem().getKey());
        updateProductAndBinInfo();
    }

    @Subscribe
    public void inventoryBinReceived(FirebaseBinItem firebaseBinItem) {
        // Events for other bins are ignored; bins are matched by barcode, ignoring case.
        if (!storageBinDetails.getStorageBin().getBarcode().equalsIgnoreCase(firebaseBinItem.getValue().getBarcode())) {
            return;
        }
        storageBinDetails.setStorageBin(firebaseBinItem.getValue());
        updateProductAndBinInfo();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void scanQR() {
        // The scan action tag plus this screen's TAG as caller make QRCaptureFragment post a
        // ProductSearchEvent back here and skip its search of other product lists.
        QRCaptureFragment qrCaptureFragment =
                QRCaptureFragment.newInstance(getString(R.string.scan), getString(R.string.products_caps), TAG, null);
        qrCaptureFragment.show(getChildFragmentManager(), QRCaptureFragment.TAG);
        // Only this bin is handed over, so a scan can match just this bin or the products in its
        // map.
        ArrayList<StorageBinDetails> storageBinDetailsList = new ArrayList<>();
        storageBinDetailsList.add(storageBinDetails);
        qrCaptureFragment.setInventories(storageBinDetailsList);

    }

    private void onSaveClick() {
        // Focus moves to the search box and the keyboard is hidden first; the save work is queued
        // 100 ms later on the main thread, after those steps.
        searchView.requestFocus();
        Utils.hideSoftKeyboard(getContext(), searchView);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            StorageBin storageBin = productsInBinAdapter.getStorageBinDetails().getStorageBin();
            // The bin's own count map is written in place, one entry per listed product code.
            HashMap<String, Integer> products = storageBin.getProducts();
            for (ProductsInBin productsInBins : productsInBinAdapter.getProductArrayList()) {
                // A count of zero or less stops the save with a snackbar before anything is sent,
                // but entries already put by earlier rows stay in the map; with counts 3 then 0,
                // the first code is updated and the upload is skipped.
                if (productsInBins.getProductCount() > 0) {
                    products.put(productsInBins.getProductCode(), productsInBins.getProductCount());
                } else {
                    showSnackBar(getResources().getString(R.string.product_with_non_zero));
                    return;
                }
            }
            FirebaseBinItem firebaseBinItem = new FirebaseBinItem(storageBin.getBarcode(), storageBin);
            // Only a null error shows the success dialog; a failed write shows nothing.
            InventoryFirebaseManager.getInstance(getContext()).updateBinDataInFirebase(firebaseBinItem, (error, ref) -> {
                if (error == null) {
                    showSuccessDialog(String.format(getResources().getString(R.string.storage_updated), storageBin.getName()), getContext());
                }
            });
        }, 100);

    }

    private void showSuccessDialog(String message, Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_success, null);
        dialogBuilder.setView(dialogView);
        // Not cancelable, so the Done button is the only way out, and it also closes this fragment
        // through dismissFragment.
        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        Button btnDoneStorage = dialogView.findViewById(R.id.btn_done);

        TextView txtInfoStorage = dialogView.findViewById(R.id.txt_message);
        txtInfoStorage.setText(message);
        btnDoneStorage.setOnClickListener(v -> {
            alertDialog.dismiss();
            dismissFragment();
        });
        alertDialog.show();
    }

    @Subscribe
    public void productSearchEvent(QRCaptureFragment.ProductSearchEvent productSearchEvent) {
        Utils.hideSoftKeyboard(getContext(), getView());
        // The search box is updated on the main thread; setting the query also fires
        // onQueryTextChange, which filters the list to the scanned code.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Events whose caller marker is another screen's tag are ignored.
            if (productSearchEvent.getSearchTriggeredFromScreen().equalsIgnoreCase(TAG)) {
                searchView.setQuery(productSearchEvent.getProductCode(), true);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied result shows a snackbar; a granted one opens the scanner.
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showSnackBar(getResources().getString(R.string.camera_permission_needed));
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanQR();
            }
        }
    }

    private void showSnackBar(String message) {
        // Falls back to a toast when the view is gone, since a snackbar needs a view to attach to.
        if (getView() != null) {
            Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.close, view -> snackbar.dismiss())
                    .setActionTextColor(getResources().getColor(R.color.white)).show();
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
