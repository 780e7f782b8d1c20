/*
 * Seeds an inventory in Firebase, opens OrganisationActivity as an associate and taps Inventory in
 * the drawer, then drives AssociateInventoryFragment by clicks, typed text and QR images put
 * before the scanner, checking both the Firebase tree and what the lists and the map show. Helpers
 * wait by running the main looper alongside real sleeps, find list rows by exact text and find
 * dialogs by tag in a parent's child fragment manager. Each test begins with open, and close tears
 * down the radio, the screen and both Firebase managers afterwards.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScanner;
import com.dranotia.android.BeaconRadio;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.FirebaseManager;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.organisation.DemoOrg;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


/** The associate inventory as the organisation drawer opens it for an associate, against the stand-in cloud and Firebase. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssociateInventoryFragmentTest {
    /**
     * Used both for the Firebase path of the seeded inventory and for the beacons the radio plays.
     */
    private static final String ORG = DemoOrg.ID;
    /**
     * The map id every seeded bin carries and the one a newly scanned bin is expected to store.
     */
    private static final String MAP = "9f2e598b-8ef2-4653-9a8f-15ee9360c7c9";
    private final Application app = RuntimeEnvironment.getApplication();
    private BeaconRadio radio;
    private ActivityController<OrganisationActivity> screen;
    private AssociateInventoryFragment fragment;

    /** Runs the main looper with real time, as the SDK's and the filters' threads do, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep plus 20 ms of main-looper time, about 10 s of wall
        // time; the loop ends early once done holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Checked once more after the loop so that a condition never met fails here, not at a
        // later, less clear step.
        assertTrue(done.getAsBoolean());
    }

    /**
     * A fixed 25 rounds, 0.5 s of real sleep and 2.5 s of looper time in all, with no condition;
     * used after clicks whose effects have no single flag to wait for.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static DatabaseReferenceHolder tree() {
        return new DatabaseReferenceHolder();
    }

    /** Org/<org>/inventory of the Firebase stand-in. */
    private static class DatabaseReferenceHolder {
        /**
         * A single-value listener fills value[0] and the looper idle runs its callback before the
         * return; null comes back both for an absent node and when no answer arrived in that idle,
         * which the tests read as deleted.
         */
        Object read(String path) throws InterruptedException {
            Object[] value = new Object[1];
            FirebaseDatabase.getInstance().getReference("Org").child(ORG).child("inventory").child(path)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            value[0] = snapshot.getValue();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
            ShadowLooper.idleMainLooper();
            return value[0];
        }

        /**
         * The write is started and the looper idled once; its completion is not checked.
         */
        void write(String path, Object value) {
            FirebaseDatabase.getInstance().getReference("Org").child(ORG).child("inventory").child(path).setValue(value);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Builds a bin as a map with the fields the tests read back (name, message, mapId, x, y,
     * products); message is the name plus " message" and products maps a product barcode to its
     * count.
     */
    private static Map<String, Object> bin(String code, String name, double x, double y, Map<String, Integer> products) {
        Map<String, Object> bin = new HashMap<>();
        bin.put("barcode", code);
        bin.put("name", name);
        bin.put("message", name + " message");
        bin.put("mapId", MAP);
        bin.put("modifiedBy", "associate-0");
        bin.put("x", x);
        bin.put("y", y);
        bin.put("products", products);
        return bin;
    }

    /**
     * Builds a product node; description is the name plus " description".
     */
    private static Map<String, Object> product(String code, String name) {
        Map<String, Object> product = new HashMap<>();
        product.put("barcode", code);
        product.put("name", name);
        product.put("description", name + " description");
        product.put("modifiedBy", "associate-0");
        return product;
    }

    /**
     * Seeds the inventory (bins "Shelf A" with 2 soap and "Shelf B" with 1 tea), then opens the demo org as an associate
     * and its Inventory item from the drawer, hearing beacons 1 and 3, until the map has come with the blue dot.
     */
    private void open() throws Exception {
        DemoOrg.prefs(app, Manifest.permission.CAMERA);
        SharedPrefsUtils.setIsAssociate(app, true, true);
        Map<String, Object> inventory = new HashMap<>();
        Map<String, Object> bins = new HashMap<>();
        // Shelf A at (5, 5) holding 2 of P1 and Shelf B at (40, 20) holding 1 of P2, each keyed by
        // its own barcode.
        bins.put("BA", bin("BA", "Shelf A", 5, 5, Map.of("P1", 2)));
        bins.put("BB", bin("BB", "Shelf B", 40, 20, Map.of("P2", 1)));
        Map<String, Object> products = new HashMap<>();
        products.put("P1", product("P1", "Soap"));
        products.put("P2", product("P2", "Tea"));
        inventory.put("bins", bins);
        inventory.put("products", products);
        // Not awaited here; the waitFor at the end of open needs both bins drawn, which covers
        // this write landing.
        FirebaseDatabase.getInstance().getReference("Org").child(ORG).child("inventory").setValue(inventory);
        radio = new BeaconRadio(app);
        radio.hear(ORG, 1, 3);
        screen = DemoOrg.open(app);
        RecyclerView menu = screen.get().findViewById(R.id.nav_screen).findViewById(R.id.recycler_notifications);
        // The drawer list is measured and laid out by row so the Inventory row exists as a child
        // to click.
        row(menu, "Inventory").performClick();
        ShadowLooper.idleMainLooper();
        // Found by tag in the activity's manager after the idle above has run the transaction the
        // click started.
        fragment = (AssociateInventoryFragment) screen.get().getSupportFragmentManager().findFragmentByTag(AssociateInventoryFragment.TAG);
        // Waits for three things: the map added, a position whose x is not 0 (0 is taken as no
        // position yet) and exactly two bin names drawn on the map.
        waitFor(() -> fragment.isMapAdded() && fragment.currentMstPoint.getX() != 0 && mapBins().size() == 2);
    }

    /**
     * Null checks cover a test whose open failed before the radio or the screen existed; the
     * screen goes through pause, stop and destroy in that order before the managers are destroyed.
     */
    @After
    public void close() {
        if (radio != null) radio.stop();
        if (screen != null) screen.pause().stop().destroy();
        FirebaseManager.destroy();
        InventoryFirebaseManager.destroy();
    }

    private static View row(RecyclerView list, String text) {
        // A RecyclerView creates row views only after measure and layout, so a fixed 1000 by 2000
        // frame is laid out first; rows beyond what that frame binds cannot be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a row holding a TextView whose whole text equals the given one, so "Shelf A"
            // does not match a row reading "Shelf A2".
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth first over the tree; EditText and Button are TextViews too, so typed values and
        // button labels count.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The names of the bins drawn on the map. */
    private List<String> mapBins() {
        List<String> names = new ArrayList<>();
        // Only views with the bin_name id under map_frame are taken, in view-tree order,
        // duplicates kept.
        collect(fragment.getView().findViewById(R.id.map_frame), names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        if (view.getId() == R.id.bin_name) names.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), names);
    }

    private RecyclerView tab(int id) {
        return fragment.getView().findViewById(id);
    }

    /** Puts the QR code of the text before the scanner's camera (the stand-in's image setting). */
    private static void showCode(String text) throws Exception {
        // Encodes the text as a 200 by 200 QR matrix, paints set modules black and others white,
        // and saves it as a PNG in a temp file whose path goes into the CodeScanner.IMAGE_PROPERTY
        // system property. The property stays set after the call, so the same code is still there
        // for a scanner opened later until another showCode or the clear at the end of the
        // quick-scan test.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CodeScanner.IMAGE_PROPERTY, file.getPath());
    }

    /** The dialog fragment under the tag in the parent's child fragments, once it shows. */
    private static <T extends DialogFragment> T dialog(Fragment parent, String tag) throws InterruptedException {
        // Waits for the fragment to be found and to have a view, so callers can look up fields at
        // once; dialogs opened by a scanner live in the scanner's own child manager, as in
        // dialog(scanner, AddStorageBaseFragment.TAG).
        waitFor(() -> parent.getChildFragmentManager().findFragmentByTag(tag) != null
                && parent.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        // The cast is unchecked; a wrong type surfaces as a ClassCastException where the caller
        // assigns it.
        @SuppressWarnings("unchecked") T found = (T) parent.getChildFragmentManager().findFragmentByTag(tag);
        return found;
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    private static void click(DialogFragment dialog, int id) throws InterruptedException {
        // Settles after the click because a save or delete goes to Firebase and its answer comes
        // back through the looper.
        dialog.getView().findViewById(id).performClick();
        settle();
    }

    /** The message of the snackbar shown in the view's tree. */
    private static boolean saysInSnackbar(View root, String text) {
        // Searches the whole window tree from the root view, so any TextView in that window whose
        // text equals this one passes.
        return texts(root.getRootView()).contains(text);
    }

    /**
     * Checks the seeded bins on the map and in the bins tab, the products tab, and a search
     * narrowing both lists and the map.
     */
    @Test
    public void binsAndProductsAreListedAndDrawnAndSearchFiltersBoth() throws Exception {
        open();
        // containsAll passes with extra names; the exact list is checked after the search.
        assertTrue(mapBins().containsAll(List.of("Shelf A", "Shelf B")));
        // The list and map toggle is in the activity's layout, not the fragment's.
        screen.get().findViewById(R.id.toggle_list_map).performClick();
        settle();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.list_view_for_bins).getVisibility());
        RecyclerView bins = tab(R.id.bins_recycler);
        assertEquals(2, bins.getAdapter().getItemCount());
        // Shelf A holds one product entry with count 2, and its row reads "2 products".
        assertTrue(texts(row(bins, "Shelf A")).contains("2 products"));
        ((androidx.viewpager2.widget.ViewPager2) fragment.getView().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // Page 1 of the pager is the products tab; the switch is made without smooth scrolling and
        // settled so its rows get bound.
        settle();
        RecyclerView products = tab(R.id.product_recycler);
        assertEquals(2, products.getAdapter().getItemCount());
        // row throws when the text is missing, so this line is the assertion that Soap is listed.
        row(products, "Soap");

        ((androidx.appcompat.widget.SearchView) fragment.getView().findViewById(R.id.search_inventories)).setQuery("tea", false);
        // "tea" in lower case leaves Tea in the products and Shelf B, the bin that holds it, in
        // the bins and on the map, so the search ignores case and reaches bins through their
        // products.
        settle();
        assertEquals(1, bins.getAdapter().getItemCount());
        assertEquals(1, products.getAdapter().getItemCount());
        row(products, "Tea");
        assertEquals(List.of("Shelf B"), mapBins());
    }

    @Test
    public void binsAreListedAndTheScannerOpensWhereNumbersTakeADecimalComma() throws Exception {
        // The default locale is restored in the finally block so later tests do not run with
        // German number formats.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            open();
            fragment.getView().findViewById(R.id.add_inventory).performClick();
            // Only waits for the scanner to show; the list check follows with it open.
            dialog(fragment, QRCaptureFragment.TAG);
            screen.get().findViewById(R.id.toggle_list_map).performClick();
            settle();
            assertEquals(2, tab(R.id.bins_recycler).getAdapter().getItemCount());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * A code that is no bin opens the add dialog with the code filled in and stores a bin at the
     * current position; a known bin code opens that bin for editing.
     */
    @Test
    public void scanningANewCodeAddsABinAtThePositionAndAnExistingOneOpensIt() throws Exception {
        open();
        fragment.getView().findViewById(R.id.add_inventory).performClick();
        QRCaptureFragment scanner = dialog(fragment, QRCaptureFragment.TAG);
        // BC is neither a bin nor a product, so the scanner opens AddStorageBaseFragment in its
        // own child manager.
        showCode("BC");
        AddStorageBaseFragment add = dialog(scanner, AddStorageBaseFragment.TAG);
        assertEquals("BC", ((EditText) add.getView().findViewById(R.id.edt_code)).getText().toString());
        type(add, R.id.edt_name, "Shelf C");
        // A name with no description is refused with the all_fields_needed snackbar and nothing is
        // written, as the null read shows.
        click(add, R.id.btn_save);
        assertTrue(saysInSnackbar(add.getView(), app.getString(R.string.all_fields_needed)));
        assertNull(tree().read("bins/BC"));
        type(add, R.id.edt_description, "By the door");
        click(add, R.id.btn_save);
        Map<?, ?> bin = (Map<?, ?>) tree().read("bins/BC");
        assertEquals("Shelf C", bin.get("name"));
        assertEquals(MAP, bin.get("mapId"));
        // Position and bin coordinates are compared within 0.001.
        assertEquals(fragment.currentMstPoint.getX(), ((Number) bin.get("x")).doubleValue(), 0.001);
        assertEquals(fragment.currentMstPoint.getY(), ((Number) bin.get("y")).doubleValue(), 0.001);
        assertTrue(mapBins().contains("Shelf C"));
        // After a save the newest alert dialog has btn_done, which the test clicks before going
        // on.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_done).performClick();
        settle();

        fragment.getView().findViewById(R.id.add_inventory).performClick();
        scanner = dialog(fragment, QRCaptureFragment.TAG);
        // BA is already a bin, so EditStorageBaseFragment opens with Shelf A and the
        // already_in_bin snackbar instead of the add dialog.
        showCode("BA");
        EditStorageBaseFragment edit = dialog(scanner, EditStorageBaseFragment.TAG);
        assertEquals("Shelf A", ((EditText) edit.getView().findViewById(R.id.edt_name)).getText().toString());
        assertTrue(saysInSnackbar(edit.getView(), app.getString(R.string.already_in_bin)));
    }

    @Test
    public void aScannedProductOpensAndTheScannerClosesAfterTheAppWentToTheBackground() throws Exception {
        open();
        // Scanning a product code from the scan icon opens ProductDetailFragment in the fragment's
        // own child manager, not the scanner's.
        fragment.getView().findViewById(R.id.scan_icon).performClick();
        QRCaptureFragment scanner = dialog(fragment, QRCaptureFragment.TAG);
        showCode("P1");
        dialog(fragment, ProductDetailFragment.TAG);
        // Instance state is saved between pause and stop, as when the app goes to the background,
        // and then 1.1 s of looper time passes before the scanner must be removing or detached.
        screen.pause().saveInstanceState(new Bundle()).stop();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(scanner.isRemoving() || !scanner.isAdded());
    }

    @Test
    public void aBinIsRenamedMovedToThePositionAndDeleted() throws Exception {
        open();
        screen.get().findViewById(R.id.toggle_list_map).performClick();
        settle();
        row(tab(R.id.bins_recycler), "Shelf A").findViewById(R.id.bin_name_layout).performClick();
        EditStorageBaseFragment edit = dialog(fragment, EditStorageBaseFragment.TAG);
        // An empty name is refused with the snackbar before the valid save below.
        type(edit, R.id.edt_name, "");
        click(edit, R.id.btn_save);
        assertTrue(saysInSnackbar(edit.getView(), app.getString(R.string.all_fields_needed)));
        type(edit, R.id.edt_name, "Shelf A2");
        type(edit, R.id.edt_description, "Top row");
        click(edit, R.id.btn_save);
        Map<?, ?> bin = (Map<?, ?>) tree().read("bins/BA");
        assertEquals("Shelf A2", bin.get("name"));
        // The description field is stored under the message key.
        assertEquals("Top row", bin.get("message"));
        row(tab(R.id.bins_recycler), "Shelf A2");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_done).performClick();
        settle();

        row(tab(R.id.bins_recycler), "Shelf A2").findViewById(R.id.bin_name_layout).performClick();
        edit = dialog(fragment, EditStorageBaseFragment.TAG);
        // Tapping the coordinates enters location editing: the edit buttons show and the map draws
        // only the bin being edited.
        edit.getView().findViewById(R.id.edt_xy).performClick();
        settle();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.edit_location_button_ll).getVisibility());
        assertEquals(List.of("Shelf A2"), mapBins());
        // Saving the location brings back an edit dialog; its presence is waited for by tag before
        // dialog also waits for its view.
        fragment.getView().findViewById(R.id.save_edit_location).performClick();
        waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag(EditStorageBaseFragment.TAG) != null);
        edit = dialog(fragment, EditStorageBaseFragment.TAG);
        settle();
        // Saving this dialog stores the current position as the bin's x and y.
        click(edit, R.id.btn_save);
        bin = (Map<?, ?>) tree().read("bins/BA");
        assertEquals(fragment.currentMstPoint.getX(), ((Number) bin.get("x")).doubleValue(), 0.001);
        assertEquals(fragment.currentMstPoint.getY(), ((Number) bin.get("y")).doubleValue(), 0.001);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_done).performClick();
        settle();

        row(tab(R.id.bins_recycler), "Shelf A2").findViewById(R.id.bin_name_layout).performClick();
        edit = dialog(fragment, EditStorageBaseFragment.TAG);
        // Delete asks for confirmation; yes removes BA from Firebase, leaving one row and only
        // Shelf B on the map.
        click(edit, R.id.txt_delete);
        assertEquals("Delete this storage base?", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_title)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_yes).performClick();
        settle();
        assertNull(tree().read("bins/BA"));
        assertEquals(1, tab(R.id.bins_recycler).getAdapter().getItemCount());
        assertEquals(List.of("Shelf B"), mapBins());
    }

    /** Types the count as a finger does on a device (touch mode): into the focused field, which keeps the focus. */
    private static void quantity(View row, String count) {
        // Fails the test unless the field is in touch mode and takes the focus, then sets the text
        // with the focus kept.
        EditText quantity = row.findViewById(R.id.et_product_quantity);
        assertTrue(quantity.isInTouchMode() && quantity.requestFocus());
        quantity.setText(count);
    }

    private ProductsFragment productsTab() throws InterruptedException {
        // Switches to the list view and to pager page 1, then looks for the tab in the activity's
        // fragment manager.
        screen.get().findViewById(R.id.toggle_list_map).performClick();
        settle();
        ((androidx.viewpager2.widget.ViewPager2) fragment.getView().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        settle();
        for (Fragment tab : screen.get().getSupportFragmentManager().getFragments()) if (tab instanceof ProductsFragment) return (ProductsFragment) tab;
        throw new AssertionError("no products tab");
    }

    /** The add dialog of the product code the scanner sees, opened from the products tab. */
    private static AddProductFragment scanNewProduct(ProductsFragment products, String code) throws Exception {
        // The scanner opens as a child of the products tab and the add dialog as a child of the
        // scanner.
        products.getView().findViewById(R.id.add_product).performClick();
        QRCaptureFragment scanner = dialog(products, QRCaptureFragment.TAG);
        showCode(code);
        return dialog(scanner, AddProductFragment.TAG);
    }

    @Test
    public void scanningAnUnknownCodeAddsAProductThatIsEditedAndDeleted() throws Exception {
        open();
        ProductsFragment products = productsTab();
        // P9 is no known product, so the scanner opens AddProductFragment.
        AddProductFragment add = scanNewProduct(products, "P9");
        type(add, R.id.edt_name, "Rice");
        type(add, R.id.edt_description, "1 kg");
        click(add, R.id.btn_save);
        assertEquals("Rice", ((Map<?, ?>) tree().read("products/P9")).get("name"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_done).performClick();
        settle();
        row(tab(R.id.product_recycler), "Rice");

        row(tab(R.id.product_recycler), "Soap").performClick();
        ProductDetailFragment detail = dialog(products, ProductDetailFragment.TAG);
        List<String> bins = texts(detail.getView().findViewById(R.id.recycler_storage_base));
        // Soap's detail lists exactly the one bin holding it, Shelf A, and its seeded count 2.
        assertEquals(List.of("Shelf A", "Quantity - 2"), bins);
        type(detail, R.id.edt_name, "Olive soap");
        // The code is changed to P1X, yet the save updates the node under P1 and creates none
        // under P1X.
        type(detail, R.id.edt_code, "P1X");
        click(detail, R.id.btn_save);
        assertEquals("Olive soap", ((Map<?, ?>) tree().read("products/P1")).get("name"));
        assertNull(tree().read("products/P1X"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_done).performClick();
        settle();

        row(tab(R.id.product_recycler), "Olive soap").performClick();
        detail = dialog(products, ProductDetailFragment.TAG);
        click(detail, R.id.txt_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_yes).performClick();
        settle();
        assertNull(tree().read("products/P1"));
        // Soap, Tea and the added Rice, less the deleted Soap, leave 2 rows.
        assertEquals(2, tab(R.id.product_recycler).getAdapter().getItemCount());
    }

    /**
     * Covers adding products to a bin, changing and removing a count, and quick scanning into
     * another bin.
     */
    @Test
    public void productsInABinAreAddedChangedRemovedAndQuickScanned() throws Exception {
        open();
        // Rice is stored as P3 before the bin opens so it is among the products that can be added.
        tree().write("products/P3", product("P3", "Rice"));
        screen.get().findViewById(R.id.toggle_list_map).performClick();
        settle();
        row(tab(R.id.bins_recycler), "Shelf A").findViewById(R.id.bin_name_layout).performClick();
        EditStorageBaseFragment edit = dialog(fragment, EditStorageBaseFragment.TAG);
        click(edit, R.id.products_count);
        ProductsInBinFragment inBin = dialog(edit, ProductsInBinFragment.TAG);
        click(inBin, R.id.img_add);
        AddProductsInBinFragment adding = dialog(inBin, AddProductsInBinFragment.TAG);
        RecyclerView available = adding.getView().findViewById(R.id.product_recycler);
        // Saving with no product chosen is refused with the product_with_non_zero_message
        // snackbar.
        click(adding, R.id.btn_save);
        assertTrue(saysInSnackbar(adding.getView(), app.getString(R.string.product_with_non_zero_message)));
        // A count past the int range leaves the stored count as it was.
        quantity(row(available, "Rice"), "99999999999");
        // Tea is checked with 4 and Rice, which first got the overflowing count, is checked with
        // 6.
        for (String[] pick : new String[][]{{"Tea", "4"}, {"Rice", "6"}}) {
            View row = row(available, pick[0]);
            row.findViewById(R.id.product_checkbox).performClick();
            quantity(row, pick[1]);
        }
        click(adding, R.id.btn_save);
        // P1 keeps its seeded 2 since it was not picked, P2 gets 4 and P3 gets 6; Firebase hands
        // whole numbers back as Long, hence 2L.
        assertEquals(Map.of("P1", 2L, "P2", 4L, "P3", 6L), tree().read("bins/BA/products"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_done).performClick();
        settle();

        RecyclerView inBinList = inBin.getView().findViewById(R.id.product_recycler);
        // The overflowing count is typed, the field loses focus, then 5 is typed; the save must
        // store 5.
        quantity(row(inBinList, "Soap"), "99999999999");
        row(inBinList, "Soap").findViewById(R.id.et_product_quantity).clearFocus();
        quantity(row(inBinList, "Soap"), "5");
        click(inBin, R.id.btn_save);
        assertEquals(5L, ((Map<?, ?>) tree().read("bins/BA/products")).get("P1"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_done).performClick();
        settle();
        // Removing Soap from the bin asks for confirmation; after yes P1 is gone while the bin's
        // other products remain, so the products map is still read.
        row(inBinList, "Soap").findViewById(R.id.delete_from_bin).performClick();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_yes).performClick();
        settle();
        assertNull(((Map<?, ?>) tree().read("bins/BA/products")).get("P1"));

        // Runs pending fragment transactions so the closed dialogs are gone before the bins row is
        // clicked.
        screen.get().getSupportFragmentManager().executePendingTransactions();
        // Quick add on Shelf B opens QuickScanFragment; each scan adds one to the code's count in
        // that bin, so P2 goes from 1 to 2.
        row(tab(R.id.bins_recycler), "Shelf B").findViewById(R.id.img_quick_add).performClick();
        settle();
        QuickScanFragment quick = dialog(fragment, QuickScanFragment.TAG);
        showCode("P2");
        waitFor(() -> readQuietly("bins/BB/products/P2").equals(2L));
        // Keeps over 2 s of real time between the P2 and P7 scans.
        Thread.sleep(2100);
        showCode("P7");
        // P7 is no product yet, so the scan puts it in the bin with count 1 and also creates a
        // product node with that barcode.
        waitFor(() -> readQuietly("bins/BB/products/P7").equals(1L));
        assertEquals("P7", ((Map<?, ?>) tree().read("products/P7")).get("barcode"));

        // Closed right after a scan, the scanner does not start again and scans nothing more.
        quick.getView().findViewById(R.id.img_dismiss).performClick();
        // The dismiss is settled before P2 is shown again, and the count must stay 2 afterwards.
        settle();
        showCode("P2");
        settle();
        // Clears the image so no scanner opened afterwards in this JVM sees a code.
        System.clearProperty(CodeScanner.IMAGE_PROPERTY);
        assertEquals(2L, tree().read("bins/BB/products/P2"));
    }

    /** Cancels the dialog at once, before the answer of the write just asked for comes back. */
    private static void cancelAtOnce(DialogFragment dialog) throws InterruptedException {
        // Pending transactions run right after the cancel so the dialog is removed before settle
        // lets the write's answer arrive.
        dialog.getView().findViewById(R.id.btn_cancel).performClick();
        dialog.getParentFragmentManager().executePendingTransactions();
        settle();
    }

    private static void saveAndCancel(DialogFragment dialog) throws InterruptedException {
        dialog.getView().findViewById(R.id.btn_save).performClick();
        cancelAtOnce(dialog);
    }

    /**
     * Each save is followed at once by a cancel, for a new product, a product rename, a bin
     * rename, an added bin product and a bin delete, and each write must still be in Firebase.
     */
    @Test
    public void dialogsClosedBeforeTheirWritesAnswerKeepTheWrites() throws Exception {
        open();
        ProductsFragment products = productsTab();
        AddProductFragment add = scanNewProduct(products, "P8");
        type(add, R.id.edt_name, "Salt");
        saveAndCancel(add);
        assertEquals("Salt", ((Map<?, ?>) tree().read("products/P8")).get("name"));

        row(tab(R.id.product_recycler), "Soap").performClick();
        ProductDetailFragment detail = dialog(products, ProductDetailFragment.TAG);
        type(detail, R.id.edt_name, "Olive soap");
        saveAndCancel(detail);
        assertEquals("Olive soap", ((Map<?, ?>) tree().read("products/P1")).get("name"));

        ((androidx.viewpager2.widget.ViewPager2) fragment.getView().findViewById(R.id.view_pager)).setCurrentItem(0, false);
        settle();
        row(tab(R.id.bins_recycler), "Shelf A").findViewById(R.id.bin_name_layout).performClick();
        EditStorageBaseFragment edit = dialog(fragment, EditStorageBaseFragment.TAG);
        type(edit, R.id.edt_name, "Shelf A3");
        saveAndCancel(edit);
        assertEquals("Shelf A3", ((Map<?, ?>) tree().read("bins/BA")).get("name"));

        row(tab(R.id.bins_recycler), "Shelf A3").findViewById(R.id.bin_name_layout).performClick();
        edit = dialog(fragment, EditStorageBaseFragment.TAG);
        click(edit, R.id.products_count);
        ProductsInBinFragment inBin = dialog(edit, ProductsInBinFragment.TAG);
        click(inBin, R.id.img_add);
        AddProductsInBinFragment adding = dialog(inBin, AddProductsInBinFragment.TAG);
        View tea = row(adding.getView().findViewById(R.id.product_recycler), "Tea");
        tea.findViewById(R.id.product_checkbox).performClick();
        quantity(tea, "4");
        saveAndCancel(adding);
        assertEquals(4L, ((Map<?, ?>) tree().read("bins/BA/products")).get("P2"));
        // The nested dialogs are closed in order, products in bin then the edit dialog, before
        // Shelf B is opened.
        click(inBin, R.id.img_back);
        click(edit, R.id.btn_cancel);

        row(tab(R.id.bins_recycler), "Shelf B").findViewById(R.id.bin_name_layout).performClick();
        edit = dialog(fragment, EditStorageBaseFragment.TAG);
        click(edit, R.id.txt_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_yes).performClick();
        cancelAtOnce(edit);
        assertNull(tree().read("bins/BB"));
    }

    /**
     * Lets BooleanSupplier lambdas read, since they cannot throw InterruptedException; an absent
     * node becomes "" so equals can be called on the result without a null check.
     */
    private static Object readQuietly(String path) {
        try {
            Object value = tree().read(path);
            return value == null ? "" : value;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
