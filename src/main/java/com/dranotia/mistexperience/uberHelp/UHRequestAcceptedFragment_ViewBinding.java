/*
 * Connects UHRequestAcceptedFragment's annotated fields and click methods to the views of an
 * inflated layout, and undoes that in unbind. The constructor looks up each required id in source,
 * failing with a message naming the field if it is missing or of the wrong type, and sets
 * debouncing listeners that forward to onRequestAccepted and onBackClicked. The two clickable
 * views are kept so unbind can remove their listeners.
 */
package com.dranotia.mistexperience.uberHelp;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class UHRequestAcceptedFragment_ViewBinding implements Unbinder {
  private UHRequestAcceptedFragment target;

  private View viewImgBack;

  private View viewBtnAccept;

  public UHRequestAcceptedFragment_ViewBinding(final UHRequestAcceptedFragment target,
      View source) {
    this.target = target;

    View view;
    target.imgProfile = Utils.findRequiredViewAsType(source, R.id.img_profile, "field 'imgProfile'", ImageView.class);
    target.txtItemName = Utils.findRequiredViewAsType(source, R.id.txt_item, "field 'txtItemName'", TextView.class);
    target.txtSpecialInst = Utils.findRequiredViewAsType(source, R.id.txt_special_inst, "field 'txtSpecialInst'", TextView.class);
    // btn_accept is both a field and a click target, so it is found once, then cast for the field
    // and reused for the listener.
    view = Utils.findRequiredView(source, R.id.btn_accept, "field 'btnAccept' and method 'onRequestAccepted'");
    target.btnAccept = Utils.castView(view, R.id.btn_accept, "field 'btnAccept'", Button.class);
    viewBtnAccept = view;
    // The debouncing listener suppresses a second click arriving in quick succession, so a double
    // tap does not run onRequestAccepted twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRequestAccepted();
      }
    });
    target.txtProfileName = Utils.findRequiredViewAsType(source, R.id.txt_profile_name, "field 'txtProfileName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_back, "method 'onBackClicked'");
    viewImgBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBackClicked();
      }
    });
  }

  @Override
  public void unbind() {
    UHRequestAcceptedFragment target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgProfile = null;
    target.txtItemName = null;
    target.txtSpecialInst = null;
    target.btnAccept = null;
    target.txtProfileName = null;

    // Removing the listeners means the views no longer hold a reference to the fragment.
    viewBtnAccept.setOnClickListener(null);
    viewBtnAccept = null;
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
  }
}
