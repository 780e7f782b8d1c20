/*
 * Connects the fragment's product list, count text and add-product button to the inflated layout.
 * The constructor finds each required view by id and routes add-button clicks through a debouncing
 * listener to onAddProductClick. unbind clears the fields, removes that click listener and can run
 * only once.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class ProductsFragment_ViewBinding implements Unbinder {
  private ProductsFragment target;

  /**
   * Kept so that unbind can detach the click listener from the add button.
   */
  private View view7f0a0049;

  @UiThread
  public ProductsFragment_ViewBinding(final ProductsFragment target, View source) {
    this.target = target;

    View view;
    target.productsRecycler = Utils.findRequiredViewAsType(source, R.id.product_recycler, "field 'productsRecycler'", RecyclerView.class);
    target.productsCount = Utils.findRequiredViewAsType(source, R.id.product_count, "field 'productsCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.add_product, "method 'onAddProductClick'");
    view7f0a0049 = view;
    // The debouncing listener keeps rapid repeat taps from calling onAddProductClick more than
    // once at a time.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddProductClick();
      }
    });
  }

  @Override
  public void unbind() {
    ProductsFragment target = this.target;
    // After the first unbind, target is null, so a repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productsRecycler = null;
    target.productsCount = null;

    view7f0a0049.setOnClickListener(null);
    view7f0a0049 = null;
  }
}
