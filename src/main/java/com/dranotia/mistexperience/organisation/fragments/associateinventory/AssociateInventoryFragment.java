/*
 * Shows the storage bins and products stored for the current map, either as markers on a map or as
 * a filtered list, and keeps both views in step with inventory events delivered over EventBus. The
 * map fragment picked in loadMap reports location and map changes through the wayfinding listener
 * callbacks. Once a map is added, its id selects which bins are loaded. Each bin or product add,
 * change or delete event updates the inventories and products maps and then calls
 * updateProductAndBinInfo, which refills BinsAdapter through showAllBins. Map markers are redrawn
 * from the adapter's filtered list, except in edit-location mode, where only the bin being moved
 * is drawn and the current location becomes its new position.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dranotia.android.ErrorType;
import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;
import com.dranotia.android.MistZone;
import com.dranotia.mistexperience.MainApplication;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.FirebaseProductItem;
import com.dranotia.mistexperience.model.InventoryData;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.ProductDetails;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.organisation.adapter.AssociateInventoryViewPagerAdapter;
import com.dranotia.mistexperience.util.AppConstants;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;
import com.dranotia.mstwayfindingkit.listeners.MSTWayfindingListener;
import com.dranotia.mstwayfindingkit.maps.BaseMapFragment;
import com.dranotia.mstwayfindingkit.maps.ZentarioMap;
import com.dranotia.mstwayfindingkit.maps.MicelloMap;
import com.dranotia.mstwayfindingkit.maps.MistManager;
import com.dranotia.mstwayfindingkit.maps.MistMap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also receives wayfinding callbacks from its map child and dismiss callbacks from
 * QRCaptureFragment. It is registered on the default EventBus from onCreate until onDestroy, so
 * its subscriber methods can run for that whole span, including after onDestroyView has unbound
 * the views.
 */
public class AssociateInventoryFragment extends Fragment implements MSTWayfindingListener, QRCaptureFragment.DialogDismissListener {
    public static final String TAG = AssociateInventoryFragment.class.getSimpleName();

    /**
     * Request codes that onRequestPermissionsResult maps back to the action that asked for the
     * camera: 100 adds a bin, 101 scans, and 108 quick-adds into the bin stored in
     * quickAddIconClicked.
     */
    private static final int MY_CAMERA_REQUEST_CODE_ADD = 100;
    private static final int MY_CAMERA_REQUEST_CODE_EDIT = 101;
    private static final int MY_CAMERA_REQUEST_CODE_QUICK_ADD = 108;


    private Unbinder unbinder;
    @BindView(R.id.search_inventories)
    SearchView searchInventories;
    @BindView(R.id.search_view_ll)
    LinearLayout searchViewLL;
    @BindView(R.id.tabs)
    TabLayout tabLayout;

    @BindView(R.id.btn_save)
    Button btnSave;

    @BindView(R.id.add_inventory)
    ImageView addInventoryIV;


    /**
     * Read from the arguments in onCreate; loadMap passes the secret to the MistMap and MicelloMap
     * instances it creates.
     */
    private String invitationSecret;
    private String invitationName;

    private Handler sdkHandler;
    private HandlerThread sdkHandlerThread;
    /**
     * Latest located point that carries a map, set by onRelativeLocationUpdated. It starts at (0,
     * 0), so bin distances, scan coordinates and saved edit locations use the origin until the
     * first update arrives.
     */
    MistPoint currentMstPoint = new MistPoint(0, 0);
    private double ppm;

    private MainApplication mainApplication;
    /**
     * Set in onViewCreated by obtainMapKey and read by loadMap from onActivityCreated, which the
     * fragment lifecycle calls afterwards, so the key is set before the switch reads it.
     */
    private String mapKey;

    private ContentJson contentJson;
    private SchemeJson schemeJson;
    private String siteId = "";
    /**
     * Stays empty until onMapUpdated. While it is empty, bin events are ignored and product events
     * are stored without a snackbar.
     */
    private String mapId = "";


    /**
     * Bins of the current map, keyed by the item key from the inventory events.
     * loadBinsOnMapUpdate replaces the whole map, and single events add, replace or remove
     * entries.
     */
    private HashMap<String, StorageBinDetails> inventories = new HashMap<>();
    /**
     * Products keyed by barcode on the bulk load and by item key on single events.
     * getInventoryData rebuilds each entry's per-bin quantities in place.
     */
    HashMap<String, ProductDetails> products = new HashMap<>();
    private boolean isMapAdded = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // loadMap switches on mapKey, so it cannot run before onViewCreated has set it.
        loadMap();

    }

    @BindView(R.id.edit_location_button_ll)
    LinearLayout editLocationButtonLL;

    @OnClick(R.id.cancel_edit_location)
    public void onCancelEditLocClick() {
        // Reopens the edit dialog with the bin as it stood before the move, because cancel leaves
        // the coordinates in editLocationStorageBin untouched. 100 ms later the done event is
        // posted and the normal views are restored.
        launchEditStorageFragment(editLocationStorageBin);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            EventBus.getDefault().post(new EditXYDoneEvent());
            hideEditLocationRelatedView();

        }, 100L);

    }

    @OnClick(R.id.save_edit_location)
    public void onSaveEditLocClick() {
        // Copies the current location into the bin being edited. For example, a blue dot at (12.5,
        // 7.25) becomes the bin's new x and y.
        StorageBin storageBin = editLocationStorageBin.getStorageBin();
        storageBin.setX(currentMstPoint.getX());
        storageBin.setY(currentMstPoint.getY());
        editLocationStorageBin.setStorageBin(storageBin);

        ArrayList<StorageBinDetails> storageBinDetailsArrayList = new ArrayList<>();
        storageBinDetailsArrayList.add(editLocationStorageBin);

        // Redraws only the moved bin, so its marker shows at the new spot while edit mode still
        // hides the others.
        addStorageBinOnMap(storageBinDetailsArrayList);

        editLocationButtonLL.setVisibility(View.GONE);

        // The dialog opens 1500 ms after the save, with the updated coordinates. The done event
        // and view restore follow 500 ms after that, about 2 s after the tap in total.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            launchEditStorageFragment(editLocationStorageBin);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                EventBus.getDefault().post(new EditXYDoneEvent());
                hideEditLocationRelatedView();

            }, 500L);

        }, 1500L);


    }


    /**
     * Leaves edit-location mode. Clearing isEditLocationScreen lets filter results redraw all
     * markers again, and the map or list view comes back as isMapViewShown last recorded it.
     */
    private void hideEditLocationRelatedView() {
        addInventoryIV.setVisibility(View.VISIBLE);
        editLocationButtonLL.setVisibility(View.GONE);
        searchViewLL.setVisibility(View.VISIBLE);
        isEditLocationScreen = false;
        if (isMapViewShown) {
            mapViewForBins.setVisibility(View.VISIBLE);
            listViewForBins.setVisibility(View.GONE);

        } else {
            mapViewForBins.setVisibility(View.GONE);
            listViewForBins.setVisibility(View.VISIBLE);
        }

        // Refills the adapter and reapplies searchText, so the list and markers return to the
        // state from before the edit.
        showAllBins();

    }

    /**
     * Enters edit-location mode by hiding the add button and search bar and showing the cancel and
     * save buttons. The save button is relabelled with the update text.
     */
    private void showEditLocationRelatedView() {
        addInventoryIV.setVisibility(View.GONE);
        btnSave.setText(getResources().getString(R.string.update));
        editLocationButtonLL.setVisibility(View.VISIBLE);
        searchViewLL.setVisibility(View.GONE);
    }

    @BindView(R.id.list_view_for_bins)
    LinearLayout listViewForBins;
    @BindView(R.id.map_view_for_bins)
    FrameLayout mapViewForBins;

    @BindView(R.id.view_pager)
    ViewPager2 viewPager;

    /**
     * Packs the invitation strings and both JSON models into the arguments. onCreate and
     * onViewCreated read them back under the same keys, so any key change must be made in all
     * three places.
     */
    public static AssociateInventoryFragment newInstance(String invitationSecret, String invitationName, SchemeJson schemeJson, ContentJson contentJson) {
        AssociateInventoryFragment fragment = new AssociateInventoryFragment();
        Bundle args = new Bundle();
        args.putString("invitation_secret", invitationSecret);
        args.putString("invitation_name", invitationName);
        args.putSerializable("scheme_json", schemeJson);
        args.putSerializable("content_json", contentJson);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_associate_inventory, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The scheme and content models come from the arguments. contentJson must be set before
        // obtainMapKey reads its menu.
        schemeJson = (SchemeJson) getArguments().getSerializable("scheme_json");
        contentJson = (ContentJson) getArguments().getSerializable("content_json");

        mapKey = obtainMapKey();
        // Called only to create the manager instance early; the returned object is not kept here.
        InventoryFirebaseManager.getInstance(getContext());


        Utils.hideSoftKeyboard(getContext(), getView());


        // Must run before init, because init's query listener and the view pager adapter both use
        // binsAdapter.
        setUpInventoryListView();

        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present, since both reads call getArguments without a null check.
        invitationSecret = getArguments().getString("invitation_secret");
        invitationName = getArguments().getString("invitation_name");

        mainApplication = (MainApplication) getActivity().getApplication();
        // Starts a background looper for sdkHandler. onDestroyView quits it safely and nulls both
        // references.
        sdkHandlerThread = new HandlerThread("SDKHandler");
        sdkHandlerThread.start();
        sdkHandler = new Handler(sdkHandlerThread.getLooper());
        // Registered here and unregistered in onDestroy, so inventory events sent before the view
        // exists are still received.
        EventBus.getDefault().register(this);

    }


    /**
     * Last text typed in the search box. showAllBins reapplies it after every data refresh, so a
     * refresh keeps the user's filter.
     */
    String searchText = "";
    boolean isEditLocationScreen = false;

    private void init() {

        // Filters the bins adapter on every keystroke. Returning false from both callbacks leaves
        // the SearchView's own handling in place.
        searchInventories.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                binsAdapter.getFilter().filter(searchText);
                return false;
            }
        });


        // The close button hides the keyboard first. After 100 ms it clears the query with submit
        // set, which runs onQueryTextChange with an empty string and removes the filter.
        searchInventories.findViewById(R.id.search_close_btn).setOnClickListener(v -> {
            Utils.hideSoftKeyboard(getContext(), getView());

            new Handler(Looper.getMainLooper()).postDelayed(() -> searchInventories.setQuery("", true),
                    100L);

        });

        AssociateInventoryViewPagerAdapter adapter = createInventoryrAdapter();
        viewPager.setAdapter(adapter);
        // Tab 1 is labelled Products, and every other position, including 0, is labelled Storage
        // Bases.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case 1:
                    tab.setText("Products");
                    break;
                default:
                    tab.setText("Storage Bases");
                    break;
            }

        }).attach();

    }

    @Override
    public void onDialogDismiss() {
        Utils.hideSoftKeyboard(getContext(), getView());

    }

    private AssociateInventoryViewPagerAdapter createInventoryrAdapter() {
        return new AssociateInventoryViewPagerAdapter(getActivity(), binsAdapter);
    }

    /**
     * Markers follow the filtered list. In edit-location mode this is skipped, so the single bin
     * being moved stays the only marker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterDoneEvent(BinsAdapter.FilterDoneEvent filterDoneEvent) {
        if (!isEditLocationScreen) {
            addStorageBinOnMap(binsAdapter.getFilteredInventoryList());

        }

    }

    @OnClick(R.id.scan_icon)
    public void onScannerClick() {
        // When Utils.checkCameraPermission returns true, the permission is requested first and the
        // scan opens from onRequestPermissionsResult under code 101. Otherwise the scanner opens
        // at once.
        if (Utils.checkCameraPermission(getActivity())) {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    MY_CAMERA_REQUEST_CODE_EDIT);
        } else {
            scanQR(getString(R.string.scan), getString(R.string.storage_bases_products));
        }
    }

    @OnClick(R.id.add_inventory)
    public void onAddInventoryClicked() {
        if (Utils.checkCameraPermission(getActivity())) {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    MY_CAMERA_REQUEST_CODE_ADD);
        } else {
            scanQR(getString(R.string.add_bin), getString(R.string.add_storage_base));
        }
    }

    /**
     * Each request code resumes the action that asked for the camera, reading only the first grant
     * result. A denial shows a closable snackbar instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_REQUEST_CODE_EDIT) {

            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.camera_permission_needed), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.close, v -> snackbar.dismiss())
                        .setActionTextColor(getResources().getColor(R.color.white)).show();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // user gave permission to this app
                scanQR(getString(R.string.scan), getString(R.string.storage_bases_products));
            }
        } else if (requestCode == MY_CAMERA_REQUEST_CODE_ADD) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.camera_permission_needed), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.close, v -> snackbar.dismiss())
                        .setActionTextColor(getResources().getColor(R.color.white)).show();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // user gave permission to this app
                scanQR(getString(R.string.add_bin), getString(R.string.add_storage_base));
            }
        } else if (requestCode == MY_CAMERA_REQUEST_CODE_QUICK_ADD) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.camera_permission_needed), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.close, v -> snackbar.dismiss())
                        .setActionTextColor(getResources().getColor(R.color.white)).show();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // user gave permission to this app
                if (quickAddIconClicked != null)
                quickScan(quickAddIconClicked);
            }
        }
    }


    /**
     * Opens the scan dialog with the map id and current location. TAG is passed as the source
     * screen so productSearchEvent can recognise searches started here.
     */
    private void scanQR(String title, String textToShow) {

        Bundle args = new Bundle();
        args.putString("mapId", mapId);
        // The US symbols keep a dot as the decimal separator, so parseDouble can read the text
        // back. With ".###", 12.34567 formats to "12.346" and is stored as 12.346.
        DecimalFormat decimalFormat = new DecimalFormat(".###", DecimalFormatSymbols.getInstance(Locale.US));

        args.putDouble("x", Double.parseDouble(decimalFormat.format(currentMstPoint.getX())));
        args.putDouble("y", Double.parseDouble(decimalFormat.format(currentMstPoint.getY())));
        QRCaptureFragment qrCaptureFragment = QRCaptureFragment.newInstance(title, textToShow, TAG, args);
        qrCaptureFragment.show(getChildFragmentManager(), QRCaptureFragment.TAG);
        // The dialog gets the bin list and product details after show is called. Each
        // getInventoryData call also recomputes distances and per-bin quantities.
        qrCaptureFragment.setInventories(getInventoryData().getStorageBins());
        qrCaptureFragment.dismissListener(this);
        qrCaptureFragment.setProductDetails(new ArrayList<>(getInventoryData().getProductDetails().values()));
    }

    public enum AlertType {
        bluetooth,
        network,
        location
    }


    /**
     * Returns the first content menu id in menu order that appears in
     * AppConstants.WAY_FINDING_KEYS. With an empty menu or no match, the fallback key makes
     * loadMap show the invalid-map message.
     */
    private String obtainMapKey() {
        String convertedMapKey = "random_map_key";
        List<String> mapKeys = Arrays.asList(AppConstants.WAY_FINDING_KEYS);
        for (int i = 0; i < contentJson.getMenu().length; i++) {
            String fetchedMapKey = contentJson.getMenu()[i].getId();
            if (mapKeys.contains(fetchedMapKey)) {
                convertedMapKey = fetchedMapKey;
                break;
            }
        }
        return convertedMapKey;
    }


    /**
     * Single callback shape for a tapped bin, taking the bin's details.
     */
    interface InventoryItemClickListener {
        void onItemClick(StorageBinDetails storageBin);
    }

    private void launchEditStorageFragment(StorageBinDetails storageBin) {
        // Builds a new StorageBinDetails from the given bin and passes that one on, not the
        // caller's instance.
        StorageBinDetails passStorageBin = new StorageBinDetails(storageBin);
        // Writes the edit fields into this fragment's own arguments bundle. They stay there next
        // to the invitation and JSON entries until overwritten by the next call.
        Bundle args = getArguments();
        args.putString("actionTag", getResources().getString(R.string.scan));
        args.putString("mapId", mapId);
        args.putString("name", passStorageBin.getStorageBin().getName());
        args.putString("message", passStorageBin.getStorageBin().getMessage());
        DecimalFormat decimalFormat = new DecimalFormat(".###", DecimalFormatSymbols.getInstance(Locale.US));

        args.putDouble("x", Double.parseDouble(decimalFormat.format(passStorageBin.getStorageBin().getX())));
        args.putDouble("y", Double.parseDouble(decimalFormat.format(passStorageBin.getStorageBin().getY())));

        EditStorageBaseFragment editStorageBaseFragment = EditStorageBaseFragment.newInstance(passStorageBin, false);
        // The edit dialog receives the products map so it can show product data for the bin.
        editStorageBaseFragment.setProducts(products);
        editStorageBaseFragment.show(getChildFragmentManager(), EditStorageBaseFragment.TAG);
    }

    private void setUpInventoryListView() {
        // The adapter starts with whatever bins are loaded now, often none before the map is
        // added. Later refreshes come through showAllBins, and tapping a bin opens the edit
        // dialog.
        binsAdapter = new BinsAdapter(getActivity(), getInventoryData().getStorageBins(), storageBin -> launchEditStorageFragment(storageBin), products);

    }

    BinsAdapter binsAdapter;

    private void loadMap() {
        // Each key pair selects one map type. An existing child fragment under TAG is reused, so
        // the listener is set again without replacing it, for example after the fragment is
        // recreated.
        switch (mapKey) {
            case "WayfindingZentario":
            case "RequestForHelpZentario":
                baseMap = (ZentarioMap) getChildFragmentManager().findFragmentByTag(TAG);
                if (baseMap == null) {
                    baseMap = new ZentarioMap();

                    // The Zentario map's SDK token is read from shared preferences and set before
                    // the new map fragment is committed.
                    ZentarioMap.setSdkToken(SharedPrefsUtils.readSdkToken(getContext()));
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.map_frame, baseMap, TAG).commit();
                    baseMap.setMstWayfindingListener(this);
                } else {
                    baseMap.setMstWayfindingListener(this);
                }

                break;
            case "WayfindingMist":
            case "RequestForHelpMist":
                baseMap = ((MistMap) getChildFragmentManager().findFragmentByTag(TAG));

                if (baseMap == null) {
                    baseMap = MistMap.newInstance(invitationSecret);
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.map_frame, baseMap, TAG).commit();

                    baseMap.setMstWayfindingListener(this);
                } else {
                    baseMap.setMstWayfindingListener(this);
                }

                break;
            case "WayfindingMicello":
            case "RequestForHelpMicello":
                baseMap = ((MicelloMap) getChildFragmentManager().findFragmentByTag(TAG));

                if (baseMap == null) {
                    baseMap = MicelloMap.newInstance(invitationSecret);
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.map_frame, baseMap, TAG).commit();

                    baseMap.setMstWayfindingListener(this);
                } else {
                    baseMap.setMstWayfindingListener(this);
                }

                break;
            default:
                // Any other key, including the fallback from obtainMapKey, leaves baseMap null.
                // Marker removal checks for that, and marker adding catches the failure per bin.
                showInvalidMapMessage("Invalid Map Key ! Map cannot be loaded.");
                break;
        }
    }


    /**
     * Remembers the last map or list choice so hideEditLocationRelatedView can restore it after an
     * edit.
     */
    boolean isMapViewShown = true;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void toggleListMapEventReceived(OrganisationActivity.ToggleListMapEvent toggleListMapEvent) {
        Utils.hideSoftKeyboard(getContext(), getView());

        // The switch runs 100 ms after the keyboard is hidden. Bins are refreshed first so the
        // newly shown view is current.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showAllBins();

            if (toggleListMapEvent.isShouldShowMap()) {
                isMapViewShown = true;
                mapViewForBins.setVisibility(View.VISIBLE);
                listViewForBins.setVisibility(View.GONE);

            } else {
                isMapViewShown = false;
                mapViewForBins.setVisibility(View.GONE);
                listViewForBins.setVisibility(View.VISIBLE);

            }

        }, 100L);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mapIconClickedReceived(BinsAdapter.MapIconClicked mapIconClicked) {
        Utils.hideSoftKeyboard(getContext(), getView());

        // Putting the bin code into the search box and submitting it narrows the adapter to that
        // bin through the query listener.
        new Handler(Looper.getMainLooper()).post(() -> searchInventories.setQuery(mapIconClicked.getBinCode(), true));


    }

    /**
     * Holds the last quick-add request so the permission callback for code 108 can resume it.
     */
    BinsAdapter.QuickAddIconClicked quickAddIconClicked;

    /**
     * With no thread mode given, EventBus calls this on the posting thread.
     */
    @Subscribe()
    public void quickIconClickedReceived(BinsAdapter.QuickAddIconClicked quickAddIconClicked) {
        Utils.hideSoftKeyboard(getContext(), getView());

        this.quickAddIconClicked = quickAddIconClicked;
        if (Utils.checkCameraPermission(getActivity())) {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    MY_CAMERA_REQUEST_CODE_QUICK_ADD);
        } else {
            quickScan(quickAddIconClicked);
        }


    }

    @Subscribe()
    public void productSearchEvent(QRCaptureFragment.ProductSearchEvent productSearchEvent) {
        Utils.hideSoftKeyboard(getContext(), getView());

        new Handler(Looper.getMainLooper()).post(() -> {
            // Runs on the main looper because this subscriber may be called on another thread.
            // Only searches started from this screen's TAG are handled, and a code missing from
            // products passes null to the detail dialog.
            if (productSearchEvent.getSearchTriggeredFromScreen().equalsIgnoreCase(TAG)) {
                launchProductDetailFragment(products.get(productSearchEvent.productCode));
            }
        });


    }

    private void launchProductDetailFragment(ProductDetails productDetails) {
        ProductDetailFragment productDetailFragment = ProductDetailFragment.newInstance(productDetails);
        productDetailFragment.show(getChildFragmentManager(), ProductDetailFragment.TAG);
    }


    private void quickScan(BinsAdapter.QuickAddIconClicked quickAddIconClicked) {
        // The quick scan dialog gets all products and the bin chosen in the list.
        QuickScanFragment quickScanFragment = QuickScanFragment.newInstance(products, quickAddIconClicked.getStorageBinDetails());
        quickScanFragment.show(getChildFragmentManager(), QuickScanFragment.TAG);

    }


    StorageBinDetails editLocationStorageBin;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editXYEventReceived(EditStorageBaseFragment.EditXYClickEvent editXYClickEvent) {
        // Set first so filter results that arrive during the edit do not redraw the other bins.
        isEditLocationScreen = true;
        TextView txtToolbar;

        // Works on a new StorageBinDetails built from the event's bin, which the save and cancel
        // handlers later hand back to the edit dialog.
        editLocationStorageBin = new StorageBinDetails(editXYClickEvent.getStorageBin());

        if (getActivity() != null) {
            txtToolbar = ((TextView) getActivity().findViewById(R.id.txt_toolbar));
            txtToolbar.setText(R.string.edit_location);
        }

        showEditLocationRelatedView();
        mapViewForBins.setVisibility(View.VISIBLE);
        listViewForBins.setVisibility(View.GONE);

        ArrayList<StorageBinDetails> storageBinDetailsArrayList = new ArrayList<>();
        storageBinDetailsArrayList.add(editLocationStorageBin);
        // Forces the map view and draws only this bin, removing the markers of all loaded bins
        // first.
        addStorageBinOnMap(storageBinDetailsArrayList);


    }


    /**
     * Posted when edit-location mode ends, by cancel or save. It carries no data.
     */
    public static class EditXYDoneEvent {
        public EditXYDoneEvent() {

        }

    }


    /**
     * Map child chosen by loadMap. It is null when the map key is invalid.
     */
    BaseMapFragment baseMap;

    @Subscribe
    public void inventoriesProductDataReceived(InventoryFirebaseManager.FullProductDataReceived fullProductDataReceived) {
        // Bulk product load keyed by barcode. Existing entries with the same barcode are replaced
        // before the bins are relinked.
        for (Product product : fullProductDataReceived.getInventoryModelHashMap().values()) {
            products.put(product.getBarcode(), new ProductDetails(product));
        }


        updateProductAndBinInfo();
    }


    /**
     * Builds a snapshot of bins and products. On the way it updates each bin's distance to the
     * current point and each product's per-bin quantities, changing the shared objects in place.
     * The cost grows with bins times products.
     */
    public InventoryData getInventoryData() {
        ArrayList<StorageBinDetails> storageBinDetailsArrayList = new ArrayList<>(inventories.values());
        for (StorageBinDetails value : storageBinDetailsArrayList) {
            // Distance is kept to one decimal. For example, a computed 3.26 formats to "3.3" and
            // is stored as 3.3.
            DecimalFormat decimalFormat = new DecimalFormat(".#", DecimalFormatSymbols.getInstance(Locale.US));

            value.setDistanceToBlueDot(Double.parseDouble(decimalFormat.format(Utils.distanceBetweenTwoPoints(currentMstPoint.getX(), currentMstPoint.getY(), value.getStorageBin().getX(), value.getStorageBin().getY())))) ;

            // Each product's bin entry, keyed by the bin's barcode and name, is first removed and
            // then re-added only if the bin lists that product's barcode. A product taken out of a
            // bin therefore loses that bin here.
            for (Map.Entry<String, ProductDetails> entry : products.entrySet()) {
                StorageBinDetails.StorageBinNameInfo storageBinNameInfo = new StorageBinDetails.StorageBinNameInfo(value.getStorageBin().getBarcode(), value.getStorageBin().getName());

                HashMap<StorageBinDetails.StorageBinNameInfo, Integer> storageBinsInfo;
                if (entry.getValue().getStoreBinsInfo() != null) {
                    storageBinsInfo = entry.getValue().getStoreBinsInfo();
                } else {
                    storageBinsInfo = new HashMap<>();
                }
                Integer qty = value.getStorageBin().getProducts().get(entry.getValue().getProduct().getBarcode());

                storageBinsInfo.remove(storageBinNameInfo);
                if (qty != null) {
                    storageBinsInfo.put(storageBinNameInfo, qty);

                }
                entry.getValue().setStoreBinsInfo(storageBinsInfo);
                // Putting back an existing key is not a structural change, so the entry-set
                // iteration goes on without a ConcurrentModificationException.
                products.put(entry.getKey(), entry.getValue());
            }
        }
        // The list and the products map are new containers, but they hold the same detail objects.
        return new InventoryData(storageBinDetailsArrayList, new HashMap<>(products));
    }

    private void updateProductAndBinInfo() {

        for (Map.Entry<String, StorageBinDetails> entry : inventories.entrySet()) {
            StorageBinDetails value = entry.getValue();
            // Starts each bin with an empty product map, so products that were removed from the
            // bin or deleted do not linger.
            value.setProductMap(new HashMap<>());

            for (Map.Entry<String, ProductDetails> entryProduct : products.entrySet()) {
                Product storedProduct = entryProduct.getValue().getProduct();

                // A product is linked when the bin's barcode-to-quantity map lists its barcode.
                // The null check always finds the map set just above.
                if (value.getStorageBin().getProducts().containsKey(storedProduct.getBarcode())) {
                    HashMap<String, Product> productInBinHashMap;
                    if (value.getProductMap() != null) {
                        productInBinHashMap = value.getProductMap();

                    } else {
                        productInBinHashMap = new HashMap<>();

                    }

                    productInBinHashMap.put(storedProduct.getBarcode(), storedProduct);
                    value.setProductMap(productInBinHashMap);

                }
            }
        }


        // Every inventory change ends here, so the list, filter and product details refresh after
        // each event.
        showAllBins();
    }


    @Subscribe
    public void inventoryBinReceived(FirebaseBinItem firebaseBinItem) {
        // A bin on the current map is added or replaced. A bin with another map id is handled as a
        // deletion, and nothing happens until mapId is known.
        if (!TextUtils.isEmpty(mapId) && mapId.equalsIgnoreCase(firebaseBinItem.getValue().getMapId())) {
            // The snackbar is shown only for keys not seen before, so updates to known bins are
            // silent.
            if (!inventories.containsKey(firebaseBinItem.getKey())) {
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), String.format(getResources().getString(R.string.storage_base_added), firebaseBinItem.getValue().getName()), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.close, v -> snackbar.dismiss())
                        .setActionTextColor(getResources().getColor(R.color.white)).show();

            }

            inventories.put(firebaseBinItem.getKey(), new StorageBinDetails(firebaseBinItem.getValue()));
            updateProductAndBinInfo();

        }else if(!TextUtils.isEmpty(mapId)){
            // the bin belongs to another map, so it is dropped from this one
            inventoryBinDeleted(new InventoryFirebaseManager.InventoryBinDeleted(firebaseBinItem));
        }
    }


    @Subscribe
    public void inventoryProductReceived(FirebaseProductItem firebaseProductItem) {
        // The announcement needs a known map id and a new key, and it uses the name, or the
        // barcode when the name is empty. The product is stored either way.
        if (!TextUtils.isEmpty(mapId) && !products.containsKey(firebaseProductItem.getKey())) {
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), String.format(getResources().getString(R.string.product_added), !TextUtils.isEmpty(firebaseProductItem.getValue().getName()) ? firebaseProductItem.getValue().getName() : firebaseProductItem.getValue().getBarcode()), Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.close, v -> snackbar.dismiss())
                    .setActionTextColor(getResources().getColor(R.color.white)).show();
        }


        products.put(firebaseProductItem.getKey(), new ProductDetails(firebaseProductItem.getValue()));
        updateProductAndBinInfo();

    }


    @Subscribe
    public void inventoryBinDeleted(InventoryFirebaseManager.InventoryBinDeleted inventoryBinDeleted) {

        // Order matters: the marker is removed and the product-to-bin links are cleared while the
        // bin is still in inventories, because deleteProductDataAssociatedWithBin looks the bin up
        // by key.
        removeStorageBinFromMap(inventoryBinDeleted.getInventoryItem().getKey());
        deleteProductDataAssociatedWithBin(inventoryBinDeleted.getInventoryItem().getKey());

        inventories.remove(inventoryBinDeleted.getInventoryItem().getKey());
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), String.format(getResources().getString(R.string.storage_deleted), inventoryBinDeleted.getInventoryItem().getValue().getName()), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.close, v -> snackbar.dismiss())
                .setActionTextColor(getResources().getColor(R.color.white)).show();
        updateProductAndBinInfo();

    }

    @Subscribe
    public void inventoryProductDeleted(InventoryFirebaseManager.InventoryProductDeleted inventoryProductDeleted) {
        products.remove(inventoryProductDeleted.getInventoryItem().getKey());
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                String.format(getResources().getString(R.string.product_deleted),
                        !TextUtils.isEmpty(inventoryProductDeleted.getInventoryItem().getValue().getName())
                                ?
                                inventoryProductDeleted.getInventoryItem().getValue().getName() :
                                inventoryProductDeleted.getInventoryItem().getValue().getBarcode()),
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.close, v -> snackbar.dismiss())
                .setActionTextColor(getResources().getColor(R.color.white)).show();

        updateProductAndBinInfo();

    }


    /**
     * Strips this bin from every product's per-bin quantities, matching the entry by the bin's
     * current barcode and name. An unknown key returns without changes.
     */
    private void deleteProductDataAssociatedWithBin(String binKey) {

        StorageBinDetails storageBinDetails = inventories.get(binKey);
        if (storageBinDetails == null) {
            return;
        }
        for (Map.Entry<String, ProductDetails> entry : products.entrySet()) {
            StorageBinDetails.StorageBinNameInfo storageBinNameInfo = new StorageBinDetails.StorageBinNameInfo(storageBinDetails.getStorageBin().getBarcode(), storageBinDetails.getStorageBin().getName());

            if (entry.getValue().getStoreBinsInfo() != null) {
                entry.getValue().getStoreBinsInfo().remove(storageBinNameInfo);

            }
            products.put(entry.getKey(), entry.getValue());
        }
    }


    private void showAllBins() {
        // getInventoryData runs twice, and each run recomputes distances and quantities. The saved
        // searchText is applied after the list is replaced.
        binsAdapter.setInventoryList(getInventoryData().getStorageBins());
        binsAdapter.getFilter().filter(searchText);
        binsAdapter.setProductDetails(new ArrayList<>(getInventoryData().getProductDetails().values()));
    }

    private void showInvalidMapMessage(String message) {
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        }).setActionTextColor(getResources().getColor(R.color.white)).show();
    }

    @Override
    public void didEnterZone(MistZone mistZone) {
    }

    @Override
    public void didExitZone(MistZone mistZone) {

    }

    @Override
    public void didRangeVirtualBeacon(MistVirtualBeacon mistVirtualBeacon) {

    }

    @Override
    public void onRelativeLocationUpdated(MistPoint mstPoint) {
        try {
            // A point without a map is ignored, so currentMstPoint always comes from an update
            // with a map. Errors are logged, not thrown.
            if (mstPoint.getMap() != null) {
                if (mstPoint.getMap().getPpm() != null) ppm = mstPoint.getMap().getPpm();
                currentMstPoint = mstPoint;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in onRelativeLocationUpdated with msg" + e.getMessage());
        }
    }

    @Override
    public void onVirtualBeaconListUpdated(MistVirtualBeacon[] mistVirtualBeacons) {
    }

    @Override
    public void onMapUpdated(com.dranotia.android.MistMap mistMap) {
        Log.d(TAG, "onMapUpdated()");
        // Stores the site and map ids and saves the map id and name in shared preferences. From
        // then on, inventory events for that map id are accepted.
        if (getActivity() != null && mistMap != null) {
            siteId = mistMap.getSiteId();

            mapId = mistMap.getId();
            SharedPrefsUtils.setMapId(getActivity(), mistMap.getId());
            SharedPrefsUtils.setMapName(getActivity(), mistMap.getName());
            if (mistMap.getPpm() != null) ppm = mistMap.getPpm();

        }
    }

    private void setMapName(String name) {
        if (getActivity() != null) {
            ((TextView) getActivity().findViewById(R.id.txt_toolbar)).setText(name);
        }
    }

    @Override
    public void onMapAdded(com.dranotia.android.MistMap mistMap) {
        Log.d(TAG, "onMapAdded");

        isMapAdded = true;
        // Runs on the main looper because marker and view changes must happen there. Bins for the
        // map id are loaded, and the map name goes into the toolbar.
        new Handler(Looper.getMainLooper()).post(() -> {
            loadBinsOnMapUpdate();
            setMapName(mistMap.getName());
        });


    }

    @Override
    public void onError(ErrorType errorType, String message) {
    }

    private void loadBinsOnMapUpdate() {
        addInventoryIV.setVisibility(View.VISIBLE);
        // Markers of the old bins are removed before inventories is replaced, because the removal
        // reads the current bins.
        removeAllStorageBinFromMap();
        // Takes the manager's bins for the current map id and then relinks products and refreshes
        // the views.
        inventories = InventoryFirebaseManager.getInstance(getActivity()).getInventories(mapId);
        updateProductAndBinInfo();
    }

    @Override
    public void onDestroyView() {
        // Unbinds the views, quits the background looper, destroys the MistManager and calls the
        // map's onDestroyView. Any exception is logged so teardown does not crash the host.
        super.onDestroyView();
        unbinder.unbind();
        try {
            sdkHandler = null;
            if (sdkHandlerThread != null) {
                sdkHandlerThread.quitSafely();
                sdkHandlerThread = null;
            }

            MistManager.newInstance(getActivity()).destroy();
            if (baseMap != null) {
                baseMap.onDestroyView();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        // Removes the inventory listeners and destroys the manager instance before unregistering
        // from EventBus and destroying the map.
        InventoryFirebaseManager.getInstance(getContext()).destroyListeners();
        InventoryFirebaseManager.destroy();
        EventBus.getDefault().unregister(this);
        if (baseMap != null) {
            baseMap.onDestroy();
        }
        super.onDestroy();
    }


    /**
     * Clears the markers of all loaded bins by barcode, then adds one marker per given bin.
     * Passing a one-item list therefore leaves just that bin on the map.
     */
    public void addStorageBinOnMap(ArrayList<StorageBinDetails> storageBinDetailsArrayList) {
        if (getInventoryData().getStorageBins().size() > 0) {
            for (StorageBinDetails storageBin1 : getInventoryData().getStorageBins()) {
                removeStorageBinFromMap(storageBin1.getStorageBin().getBarcode());

            }
        }
        for (StorageBinDetails storageBin : storageBinDetailsArrayList) {
            try {
                double x = storageBin.getStorageBin().getX();
                double y = storageBin.getStorageBin().getY();
                MistPoint mstPoint = new MistPoint(x, y);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View v = inflater.inflate(R.layout.storage_bin_view, null);
                TextView tentTv = ((TextView) v.findViewById(R.id.bin_name));
                tentTv.setText(storageBin.getStorageBin().getName());
                // Each marker is inflated from the bin layout, placed at the bin's x and y and
                // tagged with its barcode, which removeStorageBinFromMap later uses. Tapping it
                // opens the edit dialog.
                baseMap.addCustomView(v, mstPoint, storageBin.getStorageBin().getBarcode());
                v.setOnClickListener(view -> launchEditStorageFragment(storageBin));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }


    private void removeStorageBinFromMap(String uuid) {
        if (baseMap != null) {
            baseMap.removeCustomView(uuid);
        }
    }


    private void removeAllStorageBinFromMap() {
        // Removes the markers of every bin currently in inventories, matched by barcode.
        if (getInventoryData().getStorageBins().size() > 0) {
            for (StorageBinDetails storageBin3 : getInventoryData().getStorageBins()) {
                removeStorageBinFromMap(storageBin3.getStorageBin().getBarcode());

            }
        }
    }

    /**
     * True once onMapAdded has been called; it is never reset to false afterwards.
     */
    public boolean isMapAdded() {
        return isMapAdded;
    }


}
