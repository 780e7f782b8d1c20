/*
 * Wires SettingsFragment's view fields to views in its layout and sends clicks on five of those
 * views to fragment methods. The constructor looks up each view by id in source, casts it to the
 * field's type and stores it on the target. The description strings name the field and method
 * involved, and the lookup helpers use them in their error messages. The five clickable views are
 * also kept here, so unbind can remove their listeners after it nulls the fragment's fields.
 */
package com.dranotia.mistexperience.organisation.fragments.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * This is the fragment that receives the bound views. unbind sets it to null, and that is how a
   * second unbind call is detected.
   */
  private SettingsFragment target;

  /**
   * This view and the four below are the views with click listeners. They are kept only so unbind
   * can clear those listeners.
   */
  private View selectOrgView;

  private View resetView;

  private View vbleNotificationView;

  private View zoneNotificationView;

  private View experienceMenuView;

  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    // This variable is reused for each view that is both a field and a click source, so the same
    // instance is cast, stored and given its listener.
    View view;
    target.recyclerAbout = Utils.findRequiredViewAsType(source, R.id.recycler_about, "field 'recyclerAbout'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.txt_select_org, "field 'selectOrg' and method 'onSelectOrgClicked'");
    target.selectOrg = Utils.castView(view, R.id.txt_select_org, "field 'selectOrg'", TextView.class);
    selectOrgView = view;
    // The debouncing listener suppresses rapid repeat clicks, so a quick double tap on the
    // organisation selector calls onSelectOrgClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSelectOrgClicked();
      }
    });
    target.recyclerNotification = Utils.findRequiredViewAsType(source, R.id.recycler_notifications, "field 'recyclerNotification'", RecyclerView.class);
    target.llDebugLayout = Utils.findRequiredViewAsType(source, R.id.ll_debug, "field 'llDebugLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.txt_reset, "field 'txtReset' and method 'onResetAppState'");
    target.txtReset = Utils.castView(view, R.id.txt_reset, "field 'txtReset'", TextView.class);
    resetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onResetAppState();
      }
    });
    target.txtVbleNotification = Utils.findRequiredViewAsType(source, R.id.txt_vble_notification, "field 'txtVbleNotification'", TextView.class);
    target.txtZoneNotification = Utils.findRequiredViewAsType(source, R.id.txt_zone_notification, "field 'txtZoneNotification'", TextView.class);
    target.txtVbleState = Utils.findRequiredViewAsType(source, R.id.txt_vble_state, "field 'txtVbleState'", TextView.class);
    target.txtZoneState = Utils.findRequiredViewAsType(source, R.id.txt_zone_state, "field 'txtZoneState'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_vble_notification, "field 'llVbleNotification' and method 'onVbleNotificationClickled'");
    target.llVbleNotification = Utils.castView(view, R.id.ll_vble_notification, "field 'llVbleNotification'", LinearLayout.class);
    vbleNotificationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onVbleNotificationClickled();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_zone_notification, "field 'llZoneNotification' and method 'onZoneNotificationClicked'");
    target.llZoneNotification = Utils.castView(view, R.id.ll_zone_notification, "field 'llZoneNotification'", LinearLayout.class);
    zoneNotificationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onZoneNotificationClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_experience_menu, "field 'mExperienceMenu' and method 'onExperienceMenuClicked'");
    target.mExperienceMenu = Utils.castView(view, R.id.txt_experience_menu, "field 'mExperienceMenu'", TextView.class);
    experienceMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onExperienceMenuClicked();
      }
    });
    // This view is bound as a plain View, so no type cast is checked.
    target.viewExperienceMenu = Utils.findRequiredView(source, R.id.view_experience_menu, "field 'viewExperienceMenu'");
    target.txtMarvis = Utils.findRequiredViewAsType(source, R.id.txt_marvis, "field 'txtMarvis'", TextView.class);
    target.llMarvis = Utils.findRequiredViewAsType(source, R.id.ll_marvis, "field 'llMarvis'", LinearLayout.class);
    target.txtMac = Utils.findRequiredViewAsType(source, R.id.txt_mac, "field 'txtMac'", TextView.class);
    target.llMac = Utils.findRequiredViewAsType(source, R.id.ll_mac, "field 'llMac'", LinearLayout.class);
    target.llMarvisToggle = Utils.findRequiredViewAsType(source, R.id.ll_marvis_toggle, "field 'llMarvisToggle'", LinearLayout.class);
    target.btnMarvisToggle = Utils.findRequiredViewAsType(source, R.id.btn_marvis_toggle, "field 'btnMarvisToggle'", ToggleButton.class);
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    // A second call throws here instead of clearing fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerAbout = null;
    target.selectOrg = null;
    target.recyclerNotification = null;
    target.llDebugLayout = null;
    target.txtReset = null;
    target.txtVbleNotification = null;
    target.txtZoneNotification = null;
    target.txtVbleState = null;
    target.txtZoneState = null;
    target.llVbleNotification = null;
    target.llZoneNotification = null;
    target.mExperienceMenu = null;
    target.viewExperienceMenu = null;
    target.txtMarvis = null;
    target.llMarvis = null;
    target.txtMac = null;
    target.llMac = null;
    target.llMarvisToggle = null;
    target.btnMarvisToggle = null;

    // The listeners are cleared because each anonymous listener captures the fragment, and the
    // views would otherwise still reach it.
    selectOrgView.setOnClickListener(null);
    selectOrgView = null;
    resetView.setOnClickListener(null);
    resetView = null;
    vbleNotificationView.setOnClickListener(null);
    vbleNotificationView = null;
    zoneNotificationView.setOnClickListener(null);
    zoneNotificationView = null;
    experienceMenuView.setOnClickListener(null);
    experienceMenuView = null;
  }
}
