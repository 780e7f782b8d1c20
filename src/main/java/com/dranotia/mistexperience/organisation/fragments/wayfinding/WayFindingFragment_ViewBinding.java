/*
 * Connects a WayFindingFragment to its inflated layout and later disconnects it. The constructor
 * looks up each required view by id, casts it to the field's type and stores it on the fragment.
 * It also gives the vble and zone notification containers debounced click listeners that call the
 * fragment's two dismiss methods, and resolves three colour resources into int fields. The
 * fragment and both clicked views are kept so unbind can null every bound field and remove both
 * listeners. Call unbind at most once per instance, since a second call throws.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class WayFindingFragment_ViewBinding implements Unbinder {
  private WayFindingFragment target;

  /**
   * Kept only so unbind can remove its click listener. It is the same ll_vble view that is also
   * stored in llVbleNotification.
   */
  private View viewNotificationDismiss;

  /**
   * Kept for unbind. It is the same ll_zone view that is also stored in llZoneNotification.
   */
  private View viewZoneNotificationDismiss;

  /**
   * source must be the inflated root that holds every id used below. ButterKnife's lookup throws
   * when an id is missing or has the wrong type, and the quoted string names the field or method
   * in that error.
   */
  public WayFindingFragment_ViewBinding(final WayFindingFragment target, View source) {
    this.target = target;

    View view;
    target.fabOptions = Utils.findRequiredViewAsType(source, R.id.fab_options, "field 'fabOptions'", ImageView.class);
    target.imgMore = Utils.findRequiredViewAsType(source, R.id.img_more, "field 'imgMore'", ImageView.class);
    target.llOptions = Utils.findRequiredViewAsType(source, R.id.ll_options, "field 'llOptions'", LinearLayout.class);
    target.imgCancel = Utils.findRequiredViewAsType(source, R.id.img_cancel, "field 'imgCancel'", ImageView.class);
    target.imgInfo = Utils.findRequiredViewAsType(source, R.id.img_info, "field 'imgInfo'", ImageView.class);
    target.imgProfile = Utils.findRequiredViewAsType(source, R.id.img_prof, "field 'imgProfile'", ImageView.class);
    target.imgNotification = Utils.findRequiredViewAsType(source, R.id.img_notifi, "field 'imgNotification'", ImageView.class);
    target.relNotification = Utils.findRequiredViewAsType(source, R.id.rel_notification, "field 'relNotification'", RelativeLayout.class);
    target.llVBeaconLayout = Utils.findRequiredViewAsType(source, R.id.ll_vbeacon_recycler, "field 'llVBeaconLayout'", LinearLayout.class);
    target.imgRvCancel = Utils.findRequiredViewAsType(source, R.id.img_rv_cancel, "field 'imgRvCancel'", ImageView.class);
    target.revBeaconList = Utils.findRequiredViewAsType(source, R.id.rv_vBeacon_list, "field 'revBeaconList'", RecyclerView.class);
    target.mapFrame = Utils.findRequiredViewAsType(source, R.id.map_frame, "field 'mapFrame'", FrameLayout.class);
    target.notificationFrame = Utils.findRequiredViewAsType(source, R.id.notification_frame, "field 'notificationFrame'", FrameLayout.class);
    // The view with id rel_parent must be a FrameLayout or a subclass, or this typed lookup fails.
    target.relativeFrame = Utils.findRequiredViewAsType(source, R.id.rel_parent, "field 'relativeFrame'", FrameLayout.class);
    target.textViewCount = Utils.findRequiredViewAsType(source, R.id.txt_view_count, "field 'textViewCount'", TextView.class);
    target.textViewCountNotifi = Utils.findRequiredViewAsType(source, R.id.txt_view_count_notifi, "field 'textViewCountNotifi'", TextView.class);
    target.llVbleNotification = Utils.findRequiredViewAsType(source, R.id.ll_vble, "field 'llVbleNotification'", LinearLayout.class);
    target.txtVbleMessage = Utils.findRequiredViewAsType(source, R.id.vble_message, "field 'txtVbleMessage'", TextView.class);
    target.llZoneNotification = Utils.findRequiredViewAsType(source, R.id.ll_zone, "field 'llZoneNotification'", LinearLayout.class);
    target.txtZoneName = Utils.findRequiredViewAsType(source, R.id.zone_name, "field 'txtZoneName'", TextView.class);
    target.txtZoneMessage = Utils.findRequiredViewAsType(source, R.id.zone_message, "field 'txtZoneMessage'", TextView.class);
    target.llNotificationWrapper = Utils.findRequiredViewAsType(source, R.id.ll_notification_wrapper, "field 'llNotificationWrapper'", FrameLayout.class);
    // ll_vble is looked up a second time for its click handler, so a tap anywhere on the vble
    // notification calls onNotificationDismiss. DebouncingOnClickListener ignores repeated clicks
    // that come in quick succession.
    view = Utils.findRequiredView(source, R.id.ll_vble, "method 'onNotificationDismiss'");
    viewNotificationDismiss = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNotificationDismiss();
      }
    });
    // Same pattern as above: a tap anywhere on the zone notification container calls
    // onZoneNotificationDismiss.
    view = Utils.findRequiredView(source, R.id.ll_zone, "method 'onZoneNotificationDismiss'");
    viewZoneNotificationDismiss = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onZoneNotificationDismiss();
      }
    });
    // The colours are resolved once from the source view's context and stored as plain ints, so
    // the fragment reads fixed values rather than live resources.
    Context context = source.getContext();
    target.blackColor = ContextCompat.getColor(context, R.color.black);
    target.vbColor = ContextCompat.getColor(context, R.color.vb_color);
    target.zoneColor = ContextCompat.getColor(context, R.color.zone_color);
  }

  @Override
  public void unbind() {
    WayFindingFragment target = this.target;
    // The stored target also acts as the bound flag. Null means unbind already ran, so a repeat
    // call throws instead of working on cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fabOptions = null;
    target.imgMore = null;
    target.llOptions = null;
    target.imgCancel = null;
    target.imgInfo = null;
    target.imgProfile = null;
    target.imgNotification = null;
    target.relNotification = null;
    target.llVBeaconLayout = null;
    target.imgRvCancel = null;
    target.revBeaconList = null;
    target.mapFrame = null;
    target.notificationFrame = null;
    target.relativeFrame = null;
    target.textViewCount = null;
    target.textViewCountNotifi = null;
    target.llVbleNotification = null;
    target.txtVbleMessage = null;
    target.llZoneNotification = null;
    target.txtZoneName = null;
    target.txtZoneMessage = null;
    target.llNotificationWrapper = null;

    // Each listener is removed before its reference is dropped, so the views stop holding the
    // anonymous listeners that capture the fragment.
    viewNotificationDismiss.setOnClickListener(null);
    viewNotificationDismiss = null;
    viewZoneNotificationDismiss.setOnClickListener(null);
    viewZoneNotificationDismiss = null;
  }
}
