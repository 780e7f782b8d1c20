/*
 * Connects StorageBinsFragment's two view fields to views in its layout, and throws if either ID
 * is missing. unbind sets both fields and the stored target to null, so the fragment drops those
 * views.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class StorageBinsFragment_ViewBinding implements Unbinder {
  private StorageBinsFragment target;

  @UiThread
  public StorageBinsFragment_ViewBinding(StorageBinsFragment target, View source) {
    this.target = target;

    target.binsRecycler = Utils.findRequiredViewAsType(source, R.id.bins_recycler, "field 'binsRecycler'", RecyclerView.class);
    target.storageBinCount = Utils.findRequiredViewAsType(source, R.id.storage_bin_count, "field 'storageBinCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StorageBinsFragment target = this.target;
    // The target is cleared on the first call, so calling unbind a second time throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.binsRecycler = null;
    target.storageBinCount = null;
  }
}
