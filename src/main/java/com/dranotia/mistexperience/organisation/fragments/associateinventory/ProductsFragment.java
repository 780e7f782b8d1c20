/*
 * Shows the inventory's products with a count line and an add button, using a ProductsAdapter fed
 * from a BinsAdapter. setBinsAdapter must run before onCreateView, because setUpProductListView
 * reads the bins adapter's search string. EventBus drives the updates. When the bins adapter
 * finishes filtering, products are reloaded from it and re-filtered with the same query. When the
 * products adapter finishes, the count text is refreshed. A received Firebase product replaces the
 * product data in the entries with the same barcode. The add button requests camera permission
 * when needed before opening the QR capture dialog.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.snackbar.Snackbar;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.ProductDetails;
import com.dranotia.mistexperience.util.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProductsFragment extends Fragment {

    public static final String TAG = "ProductsFragment";
    /**
     * Matched in onRequestPermissionsResult to recognise the result of the add-product camera
     * request.
     */
    private static final int MY_CAMERA_REQUEST_CODE_ADD_PRODUCT = 109;

    @BindView(R.id.product_recycler)
    RecyclerView productsRecycler;

    @BindView(R.id.product_count)
    TextView productsCount;

    /**
     * Replaced by the bins adapter's list in setBinsAdapter and in the filter handlers. The
     * adapter created in onCreate gets whatever list this field holds at that moment.
     */
    ArrayList<ProductDetails> productDetails = new ArrayList<>();
    ProductsAdapter productsAdapter;
    BinsAdapter binsAdapter;
    private Unbinder unbinder;

    public ProductsFragment() {
        // Required empty public constructor
    }

    public static ProductsFragment newInstance() {
        Bundle args = new Bundle();
        ProductsFragment fragment = new ProductsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A row click opens a ProductDetailFragment dialog for the tapped item, shown in the child
        // fragment manager.
        productsAdapter = new ProductsAdapter(productDetails, productDetails -> {
            ProductDetailFragment productDetailFragment = ProductDetailFragment.newInstance(productDetails);
            productDetailFragment.show(getChildFragmentManager(), ProductDetailFragment.TAG);
        });

        // Registration happens before the view exists, so events can arrive early; the handlers
        // check productsCount for null to skip those.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products, container, false);
        unbinder = ButterKnife.bind(this, view);

        setUpProductListView();

        return view;
    }

    private void setUpProductListView() {
        productsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        productsRecycler.setAdapter(productsAdapter);
        // Applies the bins adapter's current query so the product list opens with the same filter.
        productsAdapter.getFilter().filter(binsAdapter.getSearchString());
    }

    @Subscribe
    public void onFilterDoneEvent(BinsAdapter.FilterDoneEvent filterDoneEvent) {
        // Posting to the main looper runs the update on the UI thread, whatever thread delivered
        // the event.
        new Handler(Looper.getMainLooper()).post(() -> {
            // productsCount is null before binding and after unbind, so updates with no view are
            // dropped.
            if (productsCount == null) return;
            productDetails = binsAdapter.getProductDetails();
            productsAdapter.setProductArrayList(productDetails);
            // Re-applies the query carried by the event. setProductArrayList just reset the
            // filter, so until this pass finishes the full list is shown.
            productsAdapter.getFilter().filter(filterDoneEvent.searchString);
            updateStorageBinCount();
        });
    }

    @Subscribe
    public void onFilterDoneEvent(ProductsAdapter.FilterDoneEvent filterDoneEvent) {
        // Runs 100 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (productsCount == null) return;
            // Reads back the adapter's full list so the count is based on the same list the
            // adapter holds.
            productDetails = productsAdapter.getProductArrayList();
            updateStorageBinCount();
        },100);
    }

    @Subscribe
    public void inventoryProductReceived(FirebaseProductItem firebaseProductItem) {
        // Compares barcodes and swaps in the new product object for every matching entry, not just
        // the first.
        for (ProductDetails details : productDetails) {
            if (firebaseProductItem.getValue().getBarcode().equals(details.getProduct().getBarcode())) {
                details.setProduct(firebaseProductItem.getValue());
            }
        }
        // Refreshes every row, since names shown in the rows may have changed.
        productsAdapter.notifyDataSetChanged();
    }

    private void updateStorageBinCount() {
        // When the filter hides items, the filtered format receives total, shown and total again.
        // For example, 10 products with 3 matches passes 10, 3, 10. When nothing is hidden, only
        // the total is shown.
        if (productDetails.size() > productsAdapter.getFilteredProductArrayList().size()) {
            productsCount.setText(String.format(getString(R.string.product_count_with_filter), productDetails.size(), productsAdapter.getFilteredProductArrayList().size(), productDetails.size()));
        } else {
            productsCount.setText(String.format(getString(R.string.products_count), productDetails.size()));
        }
    }

    @Override
    public void onDestroy() {
        // Unbinding nulls productsCount, which makes any pending handler posts return early.
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void setBinsAdapter(BinsAdapter binsAdapter) {
        this.binsAdapter = binsAdapter;
        // Takes the bins adapter's list right away, so an adapter built later in onCreate starts
        // from it.
        productDetails = binsAdapter.getProductDetails();
    }

    @OnClick(R.id.add_product)
    public void onAddProductClick() {
        // A true result leads to a permission request; a false result opens the scanner directly.
        if (Utils.checkCameraPermission(getActivity())) {
            requestPermissions(new String[]{"android.permission.CAMERA"}, MY_CAMERA_REQUEST_CODE_ADD_PRODUCT);
        } else {
            scanQR(getString(R.string.add_product), getString(R.string.add_product_details));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE_ADD_PRODUCT:
                // Only the first grant result is read, because exactly one permission is
                // requested. A denial shows a snackbar with a close action and does not scan.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.camera_permission_needed), Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.close, view -> snackbar.dismiss()).setActionTextColor(getResources().getColor(R.color.white)).show();
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanQR(getString(R.string.add_product), getString(R.string.add_product_details));
                }
                break;
            default:
                break;
        }
    }

    private void scanQR(String title, String description) {
        QRCaptureFragment qrCaptureFragment = QRCaptureFragment.newInstance(title, description, TAG, null);
        qrCaptureFragment.show(getChildFragmentManager(), QRCaptureFragment.TAG);
        // The current product list is handed to the capture dialog after show() has been called.
        qrCaptureFragment.setProductDetails(productDetails);
    }

    /**
     * The callback the adapter uses to pass a clicked row's item back to this fragment.
     */
    interface ProductItemClickListener {
        void onItemClick(ProductDetails productDetails);
    }
}
