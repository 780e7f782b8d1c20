/*
 * Wires a navigation row holder's icon, label and grey marker views for ButterKnife: the
 * constructor finds each view by id in the row layout, failing if one is missing, and unbind nulls
 * the three fields and its own target so a second unbind throws.
 */
package com.dranotia.mistexperience.organisation.fragments.navigation.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class NavigationMenuAdapter$NavigationViewHolder_ViewBinding implements Unbinder {
  private NavigationMenuAdapter.NavigationViewHolder target;

  @UiThread
  public NavigationMenuAdapter$NavigationViewHolder_ViewBinding(
      NavigationMenuAdapter.NavigationViewHolder target, View source) {
    this.target = target;

    target.imgNavItem = Utils.findRequiredViewAsType(source, R.id.img_nav_item, "field 'imgNavItem'", ImageView.class);
    target.txtNavItem = Utils.findRequiredViewAsType(source, R.id.txt_nav_item, "field 'txtNavItem'", TextView.class);
    // The marker is kept as a plain View since only its visibility is changed.
    target.vwGrey = Utils.findRequiredView(source, R.id.vw_grey, "field 'vwGrey'");
  }

  @Override
  public void unbind() {
    NavigationMenuAdapter.NavigationViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgNavItem = null;
    target.txtNavItem = null;
    target.vwGrey = null;
  }
}
