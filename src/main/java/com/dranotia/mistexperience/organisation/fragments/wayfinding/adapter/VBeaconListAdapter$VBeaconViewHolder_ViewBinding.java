/*
 * Binds and clears the two TextView fields of a VBeaconListAdapter.VBeaconViewHolder. The
 * constructor finds the beacon name and distance views by id in the row view. unbind nulls both
 * fields once and throws if it is called again.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class VBeaconListAdapter$VBeaconViewHolder_ViewBinding implements Unbinder {
  private VBeaconListAdapter.VBeaconViewHolder target;

  public VBeaconListAdapter$VBeaconViewHolder_ViewBinding(VBeaconListAdapter.VBeaconViewHolder target,
      View source) {
    this.target = target;

    target.txtVBeaconName = Utils.findRequiredViewAsType(source, R.id.txt_vBeacon_name, "field 'txtVBeaconName'", TextView.class);
    target.txtVBeaconDist = Utils.findRequiredViewAsType(source, R.id.txt_vBeacon_dist, "field 'txtVBeaconDist'", TextView.class);
  }

  @Override
  public void unbind() {
    VBeaconListAdapter.VBeaconViewHolder target = this.target;
    // A null target marks this binding as already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtVBeaconName = null;
    target.txtVBeaconDist = null;
  }
}
