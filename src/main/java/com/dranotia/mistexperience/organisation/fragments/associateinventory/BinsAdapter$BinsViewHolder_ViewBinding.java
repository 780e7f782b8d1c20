/*
 * Binds the seven view fields of a BinsAdapter.BinsViewHolder from its row view and clears them
 * again on unbind. Each lookup throws if the id is missing or the view has another type, so a row
 * layout without these ids fails when the holder is built.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class BinsAdapter$BinsViewHolder_ViewBinding implements Unbinder {
  private BinsAdapter.BinsViewHolder target;

  /**
   * Reached through ButterKnife.bind in the holder constructor; it sets fields only, because the
   * holder adds its own click listeners.
   */
  @UiThread
  public BinsAdapter$BinsViewHolder_ViewBinding(BinsAdapter.BinsViewHolder target, View source) {
    this.target = target;

    target.binName = Utils.findRequiredViewAsType(source, R.id.bin_name, "field 'binName'", TextView.class);
    target.distance = Utils.findRequiredViewAsType(source, R.id.distance, "field 'distance'", TextView.class);
    target.imgQuickAdd = Utils.findRequiredViewAsType(source, R.id.img_quick_add, "field 'imgQuickAdd'", ImageView.class);
    target.imgLoc = Utils.findRequiredViewAsType(source, R.id.img_loc, "field 'imgLoc'", ImageView.class);
    target.productCount = Utils.findRequiredViewAsType(source, R.id.txt_product_count, "field 'productCount'", TextView.class);
    target.binLinearLayout = Utils.findRequiredViewAsType(source, R.id.bin_name_layout, "field 'binLinearLayout'", LinearLayout.class);
    target.binIcon = Utils.findRequiredViewAsType(source, R.id.bin_icon, "field 'binIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BinsAdapter.BinsViewHolder target = this.target;
    // A second unbind throws, since the first one clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.binName = null;
    target.distance = null;
    target.imgQuickAdd = null;
    target.imgLoc = null;
    target.productCount = null;
    target.binLinearLayout = null;
    target.binIcon = null;
  }
}
