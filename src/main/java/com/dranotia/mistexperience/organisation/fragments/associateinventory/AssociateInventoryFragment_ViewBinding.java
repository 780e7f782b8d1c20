/*
 * Binds AssociateInventoryFragment's views and click handlers from an inflated layout, using the
 * Butter Knife Unbinder pattern. The constructor looks up each required view and fails fast if one
 * is missing or of the wrong type. It stores each view that gets a listener and wires it to a
 * fragment method through DebouncingOnClickListener. unbind reverses this once: it nulls the
 * fragment's fields and detaches every listener, and a second call throws.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.dranotia.mistexperience.R;

/**
 * Keeps the target and each clickable view so unbind can clear both; a non-null target is also the
 * sign that bindings are still live.
 */
public class AssociateInventoryFragment_ViewBinding implements Unbinder {
  private AssociateInventoryFragment target;

  private View view7f0a0087;

  private View view7f0a0048;

  private View view7f0a0281;

  private View view7f0a007b;

  @UiThread
  public AssociateInventoryFragment_ViewBinding(final AssociateInventoryFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not of the given class; the
    // quoted string names the field in that error.
    target.mapViewForBins = Utils.findRequiredViewAsType(source, R.id.map_view_for_bins, "field 'mapViewForBins'", FrameLayout.class);
    target.listViewForBins = Utils.findRequiredViewAsType(source, R.id.list_view_for_bins, "field 'listViewForBins'", LinearLayout.class);
    // add_inventory is both a field and a click target, so it is found once as a plain View, then
    // cast for the field and kept for listener removal.
    view = Utils.findRequiredView(source, R.id.add_inventory, "field 'addInventoryIV' and method 'onAddInventoryClicked'");
    target.addInventoryIV = Utils.castView(view, R.id.add_inventory, "field 'addInventoryIV'", ImageView.class);
    // Stored before view is reassigned below, since unbind needs each view to remove its listener.
    view7f0a0048 = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap calls the fragment method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddInventoryClicked();
      }
    });
    target.searchInventories = Utils.findRequiredViewAsType(source, R.id.search_inventories, "field 'searchInventories'", SearchView.class);
    target.editLocationButtonLL = Utils.findRequiredViewAsType(source, R.id.edit_location_button_ll, "field 'editLocationButtonLL'", LinearLayout.class);
    target.searchViewLL = Utils.findRequiredViewAsType(source, R.id.search_view_ll, "field 'searchViewLL'", LinearLayout.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager2.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btnSave'", Button.class);
    view = Utils.findRequiredView(source, R.id.save_edit_location, "method 'onSaveEditLocClick'");
    view7f0a0087 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveEditLocClick();
      }
    });
    // save_edit_location, scan_icon and cancel_edit_location only have handlers and no target
    // field, so only the stored reference keeps them for unbind.
    view = Utils.findRequiredView(source, R.id.scan_icon, "method 'onScannerClick'");
    view7f0a0281 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScannerClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_edit_location, "method 'onCancelEditLocClick'");
    view7f0a007b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelEditLocClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AssociateInventoryFragment target = this.target;
    // Guards against a second unbind; clearing target first makes this check fail on any later
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments the fragment holds no references to this layout's views.
    target.mapViewForBins = null;
    target.listViewForBins = null;
    target.addInventoryIV = null;
    target.searchInventories = null;
    target.editLocationButtonLL = null;
    target.searchViewLL = null;
    target.tabLayout = null;
    target.viewPager = null;
    target.btnSave = null;

    // Each listener is removed before its view reference is dropped, so the views stop calling
    // back into the fragment.
    view7f0a0048.setOnClickListener(null);
    view7f0a0048 = null;
    view7f0a0087.setOnClickListener(null);
    view7f0a0087 = null;
    view7f0a0281.setOnClickListener(null);
    view7f0a0281 = null;
    view7f0a007b.setOnClickListener(null);
    view7f0a007b = null;
  }
}
