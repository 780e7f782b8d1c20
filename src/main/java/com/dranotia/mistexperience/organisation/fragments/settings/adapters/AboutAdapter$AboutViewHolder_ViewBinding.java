/*
 * Binds the About row holder's txtItemName to the txt_item_name view inside the row, and clears
 * that field on unbind. unbind may run only once: the first call sets target to null and a second
 * call throws IllegalStateException.
 */
package com.dranotia.mistexperience.organisation.fragments.settings.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class AboutAdapter$AboutViewHolder_ViewBinding implements Unbinder {
  private AboutAdapter.AboutViewHolder target;

  public AboutAdapter$AboutViewHolder_ViewBinding(AboutAdapter.AboutViewHolder target,
      View source) {
    this.target = target;

    target.txtItemName = Utils.findRequiredViewAsType(source, R.id.txt_item_name, "field 'txtItemName'", TextView.class);
  }

  @Override
  public void unbind() {
    AboutAdapter.AboutViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtItemName = null;
  }
}
