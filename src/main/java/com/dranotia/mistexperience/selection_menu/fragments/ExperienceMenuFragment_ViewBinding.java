/*
 * The constructor fills the target's list field and wires the back button to onBack, and unbind
 * reverses both. Unbind may run only once: a second call finds target null and throws.
 */
package com.dranotia.mistexperience.selection_menu.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

/**
 * Binds ExperienceMenuFragment's list and back button from the layout, and clears them in unbind.
 */
public class ExperienceMenuFragment_ViewBinding implements Unbinder {
  private ExperienceMenuFragment target;

  private View backBtnView;

  public ExperienceMenuFragment_ViewBinding(final ExperienceMenuFragment target, View source) {
    this.target = target;

    View view;
    target.experienceMenuListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'experienceMenuListView'", ListView.class);
    // The view is required: if the id is absent from source, binding fails here at construction
    // rather than on a later tap.
    view = Utils.findRequiredView(source, R.id.back_btn, "method 'onBack'");
    backBtnView = view;
    // DebouncingOnClickListener drops quick repeat taps, so one burst of taps does not call onBack
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
  }

  @Override
  public void unbind() {
    ExperienceMenuFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.experienceMenuListView = null;

    backBtnView.setOnClickListener(null);
    backBtnView = null;
  }
}
