/*
 * Binds the fragment's RecyclerView field for ButterKnife: the constructor finds the view by id in
 * the inflated layout and assigns it, and unbind clears that field and its own target.
 */
package com.dranotia.mistexperience.organisation.fragments.navigation;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class NavigationFragment_ViewBinding implements Unbinder {
  private NavigationFragment target;

  @UiThread
  public NavigationFragment_ViewBinding(NavigationFragment target, View source) {
    this.target = target;

    target.recyclerNotification = Utils.findRequiredViewAsType(source, R.id.recycler_notifications, "field 'recyclerNotification'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    NavigationFragment target = this.target;
    // A second unbind fails because the first one already nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerNotification = null;
  }
}
