/*
 * Wires the activity's views into its fields once its layout is set, and undoes every assignment
 * in unbind. Each required lookup fails at once with an exception naming the field when the id is
 * absent or the view has the wrong type. The three clickable views are kept in their own fields so
 * that unbind can detach their listeners, since each listener holds the activity.
 */
package com.dranotia.mistexperience.organisation;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;
import com.google.android.material.navigation.NavigationView;

/**
 * Binds OrganisationActivity's drawer and toolbar views and its three toolbar click handlers, and
 * clears them in unbind.
 */
public class OrganisationActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a null value marks the bindings as cleared.
   */
  private OrganisationActivity target;

  private View imgMenuView;

  private View imgSettingsView;

  private View toggleListMapView;

  @UiThread
  public OrganisationActivity_ViewBinding(OrganisationActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrganisationActivity_ViewBinding(final OrganisationActivity target, View source) {
    this.target = target;

    View view;
    // Throws when the id is missing or the view is not a DrawerLayout; the quoted text names the
    // field in the message.
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    target.navMenuView = Utils.findRequiredViewAsType(source, R.id.nav_view_left, "field 'navMenuView'", NavigationView.class);
    target.navSettingsView = Utils.findRequiredViewAsType(source, R.id.nav_view_right, "field 'navSettingsView'", NavigationView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Looked up once, then cast into the field and also kept for the listener set below.
    view = Utils.findRequiredView(source, R.id.img_menu, "field 'imgMenu' and method 'onMenuClicked'");
    target.imgMenu = Utils.castView(view, R.id.img_menu, "field 'imgMenu'", ImageView.class);
    imgMenuView = view;
    // The debouncing listener ignores further clicks until the main thread has run once more, so a
    // quick double tap calls onMenuClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuClicked();
      }
    });
    target.txtToolBar = Utils.findRequiredViewAsType(source, R.id.txt_toolbar, "field 'txtToolBar'", TextView.class);
    target.navScreen = Utils.findRequiredViewAsType(source, R.id.nav_screen, "field 'navScreen'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.img_settings, "field 'imgSettings' and method 'onSettingsClicked'");
    target.imgSettings = Utils.castView(view, R.id.img_settings, "field 'imgSettings'", ImageView.class);
    imgSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.toggle_list_map, "field 'txtToggleListMap' and method 'onToggleListMapClicked'");
    target.txtToggleListMap = Utils.castView(view, R.id.toggle_list_map, "field 'txtToggleListMap'", TextView.class);
    toggleListMapView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onToggleListMapClicked();
      }
    });
  }

  @Override
  public void unbind() {
    OrganisationActivity target = this.target;
    // A second unbind is an error rather than a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawer = null;
    target.navMenuView = null;
    target.navSettingsView = null;
    target.toolbar = null;
    target.imgMenu = null;
    target.txtToolBar = null;
    target.navScreen = null;
    target.imgSettings = null;
    target.txtToggleListMap = null;

    // Removing the listeners drops the references to the activity that these views held through
    // them.
    imgMenuView.setOnClickListener(null);
    imgMenuView = null;
    imgSettingsView.setOnClickListener(null);
    imgSettingsView = null;
    toggleListMapView.setOnClickListener(null);
    toggleListMapView = null;
  }
}
