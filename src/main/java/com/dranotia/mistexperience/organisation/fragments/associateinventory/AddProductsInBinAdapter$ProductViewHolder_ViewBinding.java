/*
 * Binds the product name, quantity and checkbox views of one row into the matching
 * ProductViewHolder fields. unbind clears those fields and can run only once per binding.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class AddProductsInBinAdapter$ProductViewHolder_ViewBinding implements Unbinder {
  private AddProductsInBinAdapter.ProductViewHolder target;

  @UiThread
  public AddProductsInBinAdapter$ProductViewHolder_ViewBinding(
      AddProductsInBinAdapter.ProductViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing from the row layout; the quoted field
    // name goes into that error message.
    target.productName = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productName'", TextView.class);
    target.productQuantity = Utils.findRequiredViewAsType(source, R.id.et_product_quantity, "field 'productQuantity'", EditText.class);
    target.productCheckBox = Utils.findRequiredViewAsType(source, R.id.product_checkbox, "field 'productCheckBox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddProductsInBinAdapter.ProductViewHolder target = this.target;
    // A second unbind finds target already null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productName = null;
    target.productQuantity = null;
    target.productCheckBox = null;
  }
}
