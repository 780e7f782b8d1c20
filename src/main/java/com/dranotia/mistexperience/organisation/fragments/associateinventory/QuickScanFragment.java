/*
 * Scans barcodes in a dialog and counts each scan as one more unit of that product in a single
 * storage bin, saved through InventoryFirebaseManager. A decoded code is cleaned, written as a new
 * product first when the products map lacks it, then counted into the bin, and the whole bin is
 * written back. Two seconds after that write completes, scanning restarts. EventBus product events
 * keep the products map current, and onResume and onPause start and release the camera.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.ProductDetails;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.model.StorageBinDetails;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class QuickScanFragment extends DialogFragment {

  public static final String TAG = "QuickScanFragment";

  private CodeScanner mCodeScanner;
  /**
   * Keyed by cleaned barcode. It decides whether a scan needs a new product record and supplies
   * the toast's name. This empty map is replaced by the argument map in onCreateView.
   */
  private HashMap<String, ProductDetails> products = new HashMap<>();
  private StorageBinDetails storageBinDetails;

  /**
   * Both values travel as Serializable arguments, so they come back with the fragment when it is
   * recreated. onCreateView reads both keys, so the dialog should be built here.
   */
  public static QuickScanFragment newInstance(HashMap<String, ProductDetails> products, StorageBinDetails storageBinDetails) {
    Bundle args = new Bundle();
    args.putSerializable("products", products);
    args.putSerializable("storageBinDetails", storageBinDetails);
    QuickScanFragment fragment = new QuickScanFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public QuickScanFragment() {
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_quick_scan, container, false);
    products = (HashMap<String, ProductDetails>) getArguments().getSerializable("products");
    storageBinDetails = (StorageBinDetails) getArguments().getSerializable("storageBinDetails");
    setUpViews(view);
    setUpScannerView(view);
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered in onCreate and unregistered in onDestroy, so the subscribers below also run
    // while no view exists.
    EventBus.getDefault().register(this);
  }

  @Override
  public int getTheme() {
    return R.style.DialogTheme;
  }

  private void setUpViews(View view) {
    ImageView img_dismiss = view.findViewById(R.id.img_dismiss);
    img_dismiss.setOnClickListener(v -> dismiss());
  }

  private void setUpScannerView(View view) {
    Activity activity = getActivity();
    CodeScannerView scannerView = view.findViewById(R.id.code_scanner);
    mCodeScanner = new CodeScanner(activity, scannerView);
    // SINGLE mode stops decoding after one result. That is why startPreview is called again after
    // each bin write, on a tap and in onResume.
    mCodeScanner.setScanMode(ScanMode.SINGLE);
    mCodeScanner.setAutoFocusInterval(2000);
    // The result is handled on the UI thread before it touches fragment state or starts Firebase
    // calls.
    mCodeScanner.setDecodeCallback(result -> activity.runOnUiThread(() -> {
      checkIfProductAlreadyExists(cleanScanResultString(result.getText()));
      Log.d(TAG, "Scanned Successfully !" + result.getText());
    }));
    mCodeScanner.setErrorCallback(error -> Log.d(TAG, String.valueOf(error.getMessage())));
    scannerView.setOnClickListener(view1 -> mCodeScanner.startPreview());
  }

  /**
   * Deletes every '.', '#', '$', '[', ']', '/' and backslash, since the code becomes a map and
   * database key. For example, "AB.12/3" becomes "AB123". Null or empty input is returned
   * unchanged.
   */
  private String cleanScanResultString(String code) {
    if (!TextUtils.isEmpty(code)) {
      return code.replaceAll("\\.", "").
              replaceAll("#", "").
              replaceAll("\\$", "").
              replaceAll("\\[", "").
              replaceAll("]", "").
              replaceAll("/", "").
              replaceAll("\\\\","");
    }
    return code;
  }

  /**
   * A known code goes straight to the bin. Otherwise a product record carrying the device's Mist
   * UUID is written first, and the bin is updated only if that write reports no error. If it
   * fails, nothing is counted and no restart is scheduled, so scanning resumes only on a tap or on
   * resume.
   */
  private void checkIfProductAlreadyExists(String code) {
    if (!products.containsKey(code)) {
      FirebaseProductItem productItem = new FirebaseProductItem(code, new Product(code, IndoorLocationManager.getMistUUID(getContext())));
      InventoryFirebaseManager.getInstance(getContext()).addProduct(productItem, (databaseError, databaseReference) -> {
        if (databaseError == null) {
          Log.d(TAG, "Product " + code + " added succesfully !");
          addProductToBin(code);
        }
      });
    } else {
      addProductToBin(code);
    }
  }

  /**
   * Adds one unit of the code to the bin object held by storageBinDetails, changing it in place,
   * then writes the whole bin under its barcode. For example, {"A": 2} becomes {"A": 3} after
   * scanning A, or {"A": 2, "B": 1} after scanning B. A null products map is replaced by a new map
   * with the code at 1.
   */
  private void addProductToBin(String code) {
    StorageBin storageBin = storageBinDetails.getStorageBin();
    HashMap<String,Integer> productHashMap =  storageBin.getProducts();

    if (storageBin.getProducts() != null && storageBin.getProducts().containsKey(code)) {
      for (Map.Entry<String, Integer> entry : productHashMap.entrySet()) {
        if(entry.getKey().equals(code))
          entry.setValue(entry.getValue() + 1);

        storageBin.setProducts(productHashMap);
      }
    } else {
      if (productHashMap == null) {
        productHashMap = new HashMap<>();
      }
      productHashMap.put(code, 1);
      storageBin.setProducts(productHashMap);
    }
    if (storageBin != null) {
      FirebaseBinItem binItem = new FirebaseBinItem(storageBinDetails.getStorageBin().getBarcode(), storageBin);
      InventoryFirebaseManager.getInstance(getContext()).updateBinDataInFirebase(binItem, (databaseError, databaseReference) -> {
        // getContext() is null once the dialog is detached, and then the toast is skipped.
        if (databaseError == null && getContext() != null) {
          // Falls back to "Product" when the map has no entry, product or non-empty name for the
          // code.
          String productName = products != null && products.get(code) != null && products.get(code).getProduct() != null
                  && !TextUtils.isEmpty(products.get(code).getProduct().getName()) ? products.get(code).getProduct().getName() : "Product";
          Toast.makeText(getContext(), productName + " is added in " + storageBin.getName(), Toast.LENGTH_SHORT).show();

        }
        // The 2 second delay keeps the same barcode from being read again right away and gives the
        // toast time to show. The restart runs whether or not the update succeeded, but only while
        // this dialog is still resumed; onResume restarts it otherwise.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          if (mCodeScanner != null && isResumed()) {
            mCodeScanner.startPreview();
          }
        }, 2000);
      });
    }
  }

  @Subscribe
  public void inventoryProductDeleted(InventoryFirebaseManager.InventoryProductDeleted event) {
    // These keys are the ones checkIfProductAlreadyExists tests, so a deleted product gets a new
    // record on its next scan.
    products.remove(event.getInventoryItem().getKey());
  }

  @Subscribe
  public void inventoryProductReceived(FirebaseProductItem inventoryItem) {
    products.put(inventoryItem.getKey(), new ProductDetails(inventoryItem.getValue()));
  }

  @Override
  public void onResume() {
    super.onResume();
    mCodeScanner.startPreview();
  }

  @Override
  public void onPause() {
    // Frees the camera before the dialog leaves the foreground. A pending delayed restart then
    // sees isResumed() as false and skips.
    mCodeScanner.releaseResources();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }
}
