/*
 * Finds recycler_requests in the inflated layout and assigns it to recyclerRequests, failing if it
 * is missing or not a RecyclerView; unbind clears it and throws if called a second time.
 */
package com.dranotia.mistexperience.uberHelp;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class UHRequestsFragment_ViewBinding implements Unbinder {
  private UHRequestsFragment target;

  public UHRequestsFragment_ViewBinding(UHRequestsFragment target, View source) {
    this.target = target;

    target.recyclerRequests = Utils.findRequiredViewAsType(source, R.id.recycler_requests, "field 'recyclerRequests'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UHRequestsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerRequests = null;
  }
}
