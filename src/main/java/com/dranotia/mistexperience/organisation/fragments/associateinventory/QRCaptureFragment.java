/*
 * Reads a code from the camera scanner or from the typed field, strips characters that Firebase
 * keys cannot hold, and routes the result by the actionTag argument. The add-bin and add-product
 * actions look for an exact barcode match in the lists set through setInventories or
 * setProductDetails, then open an edit, detail or add dialog as a child. The scan action matches
 * by substring; for products it posts a ProductSearchEvent and closes itself a second later. Those
 * setters must be called before a code is read, because matching uses only what they supply. The
 * camera preview starts in onResume and is released in onPause and whenever a result is handed
 * off.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.app.Activity;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;
import com.google.android.material.snackbar.Snackbar;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.ProductDetails;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.util.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class QRCaptureFragment extends DialogFragment {
    public static final String TAG = QRCaptureFragment.class.getSimpleName();
    private AppCompatEditText edtClaimCode;
    private Button btnNext;
    //QR code scanner
    private CodeScanner mCodeScanner;
    /**
     * callerTag holds the actionTag argument that picks the branch in sendScanningResult; title is
     * shown in the header.
     */
    private String callerTag, title;
    /**
     * Name of the screen that opened the scanner; it is copied into every ProductSearchEvent and
     * chooses which not-found message appears.
     */
    private String searchTriggeredFromScreen;
    private DialogDismissListener dialogDismissListener;
    /**
     * Both lists start empty, so matching finds nothing until the caller supplies data.
     */
    private ArrayList<StorageBinDetails> inventories = new ArrayList<>();
    private ArrayList<ProductDetails> productDetails = new ArrayList<>();

    /**
     * The three strings are written into the given bundle itself when one is passed, replacing
     * keys of the same name; the whole bundle is later forwarded to AddStorageBaseFragment.
     */
    public static QRCaptureFragment newInstance(String actionTag, String title, String searchTriggeredFromScreen,
                                                Bundle args) {
        QRCaptureFragment fragment = new QRCaptureFragment();
        Bundle mArgs = args;
        if (mArgs == null) {
            mArgs = new Bundle();
        }
        mArgs.putString("actionTag", actionTag);
        mArgs.putString("title", title);
        mArgs.putString("searchTriggeredFromScreen", searchTriggeredFromScreen);
        fragment.setArguments(mArgs);
        return fragment;
    }

    public void dismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    public void setInventories(ArrayList<StorageBinDetails> inventories) {
        this.inventories = inventories;
    }

    public void setProductDetails(ArrayList<ProductDetails> productDetails) {
        this.productDetails = productDetails;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_qr_capture, container, false);
        // Arguments are read here, before setUpViews uses title for the header.
        if (getArguments() != null) {
            callerTag = getArguments().getString("actionTag");
            title = getArguments().getString("title");
            searchTriggeredFromScreen = getArguments().getString("searchTriggeredFromScreen");
        }
        setUpViews(view);
        setUpScannerView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.hideSoftKeyboard(getContext(), getView());
    }

    private void setUpViews(View view) {
        TextView txtTitle = view.findViewById(R.id.txt_title);
        edtClaimCode = view.findViewById(R.id.edt_claim);
        btnNext = view.findViewById(R.id.btn_next);
        ImageView imgDismiss = view.findViewById(R.id.img_dismiss);
        txtTitle.setText(title);
        edtClaimCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The Next button is visible only while the field holds text.
                if (TextUtils.isEmpty(s)) {
                    btnNext.setVisibility(View.GONE);
                } else {
                    btnNext.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnNext.setOnClickListener((v) -> {
            // Typed codes go through the same cleaning and routing as scanned ones.
            if (edtClaimCode.getText() != null) {
                sendScanningResult(edtClaimCode.getText().toString(), view);
            }
        });
        imgDismiss.setOnClickListener((v) -> dismiss());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is notified after every dismissal, whatever closed the dialog.
        if (dialogDismissListener != null) {
            dialogDismissListener.onDialogDismiss();
        }
    }


    private void setUpScannerView(View view) {
        Activity activity = getActivity();
        CodeScannerView scannerView = view.findViewById(R.id.code_scanner);
        mCodeScanner = new CodeScanner(activity, scannerView);
        // In SINGLE mode the scanner stops after one decode, which is why the decode callback and
        // a tap on the view restart the preview.
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setFormats(CodeScanner.ALL_FORMATS);
        mCodeScanner.setAutoFocusInterval(2000);
        // Decode results arrive off the UI thread, so they are moved to it before views or
        // fragments are touched.
        mCodeScanner.setDecodeCallback(result -> activity.runOnUiThread(() -> {
            mCodeScanner.startPreview();
            Log.d(TAG, "Scanned Successfully !" + result.getText());
            sendScanningResult(result.getText(), view);
        }));
        mCodeScanner.setErrorCallback(error -> Log.d(TAG, String.valueOf(error.getMessage())));
        scannerView.setOnClickListener(v -> mCodeScanner.startPreview());
    }

    private void sendScanningResult(String scannedText, View view) {
        if (TextUtils.isEmpty(scannedText)) {
            return;
        }
        boolean found = false;
        // Removes . # $ [ ] / and backslash, the characters Firebase Realtime Database forbids in
        // keys; "A.B#1/2" becomes "AB12".
        scannedText = scannedText.replaceAll("\\.", "");
        scannedText = scannedText.replaceAll("#", "");
        scannedText = scannedText.replaceAll("\\$", "");
        scannedText = scannedText.replaceAll("\\[", "");
        scannedText = scannedText.replaceAll("]", "");
        scannedText = scannedText.replaceAll("/", "");
        scannedText = scannedText.replaceAll("\\\\", "");

        // Add-bin compares the whole barcode, ignoring case; a hit opens the edit dialog with
        // closeCurrent true, and a miss opens the add dialog prefilled with the cleaned code.
        if (callerTag.equals(getString(R.string.add_bin))) {
            for (StorageBinDetails inventory : inventories) {
                if (inventory.getStorageBin().getBarcode().equalsIgnoreCase(scannedText)) {
                    found = true;
                    launchEditStorageFragment(inventory, true);
                    break;
                }
            }
            if (!found) {
                launchAddStorageFragment(scannedText);
            }
        } else if (callerTag.equals(getString(R.string.add_product))) {
            for (ProductDetails productDetail : productDetails) {
                if (productDetail.getProduct().getBarcode().equalsIgnoreCase(scannedText)) {
                    found = true;
                    launchProductDetailFragment(productDetail);
                    break;
                }
            }
            if (!found) {
                launchAddProductFragment(scannedText);
            }
        } else if (callerTag.equals(getString(R.string.scan)) && inventories != null && inventories.size() > 0) {
            // Each storage is matched first by itself, then by the products it holds
            for (StorageBinDetails inventory : inventories) {
                // Matching is by substring, ignoring case, so scanning "12" hits a bin named
                // "Shelf 12" or a product barcode "A123"; the first bin in list order wins, and a
                // bin's own name and barcode are checked before its products.
                String storageName = inventory.getStorageBin().getName().toLowerCase();
                String storageBarCode = inventory.getStorageBin().getBarcode().toLowerCase();
                if (storageName.contains(scannedText.toLowerCase())
                        || storageBarCode.contains(scannedText.toLowerCase())) {
                    found = true;
                    // A bin found by scanning opens with closeCurrent false.
                    launchEditStorageFragment(inventory, false);
                    break;
                }
                for (Product product : inventory.getProductMap().values()) {
                    String productBarcode = product.getBarcode().toLowerCase();
                    // A missing name becomes an empty string, so the name check runs without a
                    // null and the barcode can still match.
                    String productName = TextUtils.isEmpty(product.getName()) ? "" : product.getName().toLowerCase();
                    if (productName.contains(scannedText.toLowerCase()) || productBarcode.contains(scannedText.toLowerCase())) {
                        postProductCodeOnBus(product.getBarcode());
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }

            // Products outside the bins are searched only when the scan did not start from
            // ProductsInBinFragment, so that screen's search stays within its own bin.
            if (!found && !searchTriggeredFromScreen.equalsIgnoreCase(ProductsInBinFragment.TAG) &&
                    productDetails != null && productDetails.size() > 0) {
                for (ProductDetails productDetail : productDetails) {
                    String productBarCode = productDetail.getProduct().getBarcode().toLowerCase();
                    if (productBarCode.contains(scannedText.toLowerCase())) {
                        found = true;
                        postProductCodeOnBus(productDetail.getProduct().getBarcode());
                        break;
                    }
                }
            }
            // ProductsInBinFragment gets a products-only message because it searches only
            // products.
            if (!found && searchTriggeredFromScreen.equalsIgnoreCase(ProductsInBinFragment.TAG)) {
                showSnackBar(getResources().getString(R.string.no_product_found));

            } else if (!found) {
                showSnackBar(getResources().getString(R.string.no_storage_or_product_found));
            }
        } else if (callerTag.equals(getString(R.string.scan)) && productDetails != null && productDetails.size() > 0) {
            for (ProductDetails productDetail : productDetails) {
                if (productDetail.getProduct().getBarcode().toLowerCase().contains(scannedText.toLowerCase())) {
                    found = true;
                    postProductCodeOnBus(productDetail.getProduct().getBarcode());
                    break;
                }
            }
            if (!found) {
                showSnackBar(getResources().getString(R.string.no_product_found));
            }
        }
    }

    private void launchAddStorageFragment(final String contents) {
        AddStorageBaseFragment.newInstance(contents, getArguments()).show(getChildFragmentManager(), AddStorageBaseFragment.TAG);
        mCodeScanner.releaseResources();
    }

    private void launchEditStorageFragment(StorageBinDetails inventory, boolean closeCurrent) {
        EditStorageBaseFragment editStorageBaseFragment =
                EditStorageBaseFragment.newInstance(inventory, closeCurrent);
        editStorageBaseFragment.show(getChildFragmentManager(), EditStorageBaseFragment.TAG);
        mCodeScanner.releaseResources();
    }

    private void launchProductDetailFragment(ProductDetails productDetail) {
        ProductDetailFragment productDetailFragment =
                ProductDetailFragment.newInstance(productDetail);
        productDetailFragment.show(getChildFragmentManager(), ProductDetailFragment.TAG);
        mCodeScanner.releaseResources();
    }

    private void postProductCodeOnBus(String productCode) {
        // The event is posted before the delayed close, so subscribers see it while this dialog is
        // still showing; dismissAllowingStateLoss avoids an exception if state is saved within
        // that second.
        EventBus.getDefault().post(new ProductSearchEvent(productCode, searchTriggeredFromScreen));
        new Handler(Looper.getMainLooper()).postDelayed(() -> QRCaptureFragment.this.dismissAllowingStateLoss(), 1000);
        mCodeScanner.releaseResources();
    }

    private void launchAddProductFragment(final String contents) {
        AddProductFragment.newInstance(contents).show(getChildFragmentManager(), AddProductFragment.TAG);
        mCodeScanner.releaseResources();
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview restarts on every resume, pairing with the release in onPause.
        mCodeScanner.startPreview();
    }

    @Override
    public void onPause() {
        mCodeScanner.releaseResources();
        super.onPause();
    }

    public interface DialogDismissListener {
        void onDialogDismiss();
    }

    private void showSnackBar(String message) {
        if (getView() != null) {
            Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.close, view -> snackbar.dismiss())
                    .setActionTextColor(getResources().getColor(R.color.white)).show();
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Carries the matched barcode and the caller's screen tag, letting subscribers ignore searches
     * they did not start.
     */
    public static class ProductSearchEvent {
        String productCode;
        String searchTriggeredFromScreen;

        public ProductSearchEvent(String productCode, String searchTriggeredFromScreen) {
            this.productCode = productCode;
            this.searchTriggeredFromScreen = searchTriggeredFromScreen;
        }

        public String getProductCode() {
            return productCode;
        }

        public String getSearchTriggeredFromScreen() {
            return searchTriggeredFromScreen;
        }
    }
}
