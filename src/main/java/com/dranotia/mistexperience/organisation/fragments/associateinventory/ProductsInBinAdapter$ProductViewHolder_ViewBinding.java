/*
 * Binds a bin row's name text, editable quantity field and delete label into its view holder, and
 * clears them again. Each view is found by id and must be present with the expected type, or
 * construction fails. unbind nulls the three fields and throws if it is called a second time.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class ProductsInBinAdapter$ProductViewHolder_ViewBinding implements Unbinder {
  private ProductsInBinAdapter.ProductViewHolder target;

  @UiThread
  public ProductsInBinAdapter$ProductViewHolder_ViewBinding(ProductsInBinAdapter.ProductViewHolder target,
      View source) {
    this.target = target;

    target.productName = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productName'", TextView.class);
    // The quantity is found as an EditText, matching the editable field that ProductsInBinAdapter
    // reads when the field loses focus.
    target.productQuantity = Utils.findRequiredViewAsType(source, R.id.et_product_quantity, "field 'productQuantity'", EditText.class);
    target.productDeleteFromBin = Utils.findRequiredViewAsType(source, R.id.delete_from_bin, "field 'productDeleteFromBin'", TextView.class);
  }

  @Override
  public void unbind() {
    ProductsInBinAdapter.ProductViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productName = null;
    target.productQuantity = null;
    target.productDeleteFromBin = null;
  }
}
