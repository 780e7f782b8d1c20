/*
 * When a holder is created, binds the about row's text view into AboutViewHolder.txtItemName and
 * fails at once if R.id.txt_item_name is absent; unbind clears that field.
 */
package com.dranotia.mistexperience.uberHelp;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class UHAboutAdapter$AboutViewHolder_ViewBinding implements Unbinder {
    private UHAboutAdapter.AboutViewHolder target;

    public UHAboutAdapter$AboutViewHolder_ViewBinding(UHAboutAdapter.AboutViewHolder target, View source) {
        this.target = target;

        target.txtItemName = Utils.findRequiredViewAsType(source, R.id.txt_item_name, "field 'txtItemName'", TextView.class);
    }

    @Override
    public void unbind() {
        UHAboutAdapter.AboutViewHolder target = this.target;
        // Because target is nulled on the first call, a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtItemName = null;
    }
}
