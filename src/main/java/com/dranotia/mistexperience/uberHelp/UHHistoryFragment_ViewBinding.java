/*
 * Connects UHHistoryFragment's recyclerHistory field to the recycler_history view, and unbind
 * later sets that field back to null.
 */
package com.dranotia.mistexperience.uberHelp;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class UHHistoryFragment_ViewBinding implements Unbinder {
  private UHHistoryFragment target;

  public UHHistoryFragment_ViewBinding(UHHistoryFragment target, View source) {
    this.target = target;

    // Fails if the layout has no RecyclerView with id recycler_history.
    target.recyclerHistory = Utils.findRequiredViewAsType(source, R.id.recycler_history, "field 'recyclerHistory'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UHHistoryFragment target = this.target;
    // A second unbind throws because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerHistory = null;
  }
}
