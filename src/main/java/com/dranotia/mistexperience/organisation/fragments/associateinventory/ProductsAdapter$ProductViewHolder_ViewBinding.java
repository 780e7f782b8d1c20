/*
 * Binds a product row's name and quantity text views into its view holder, and clears them again.
 * The constructor finds each view by id in the row layout and fails if either one is missing.
 * unbind nulls both fields and can run only once.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class ProductsAdapter$ProductViewHolder_ViewBinding implements Unbinder {
  private ProductsAdapter.ProductViewHolder target;

  @UiThread
  public ProductsAdapter$ProductViewHolder_ViewBinding(ProductsAdapter.ProductViewHolder target,
      View source) {
    this.target = target;

    target.productName = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productName'", TextView.class);
    target.productQuantity = Utils.findRequiredViewAsType(source, R.id.product_quantity, "field 'productQuantity'", TextView.class);
  }

  @Override
  public void unbind() {
    ProductsAdapter.ProductViewHolder target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productName = null;
    target.productQuantity = null;
  }
}
