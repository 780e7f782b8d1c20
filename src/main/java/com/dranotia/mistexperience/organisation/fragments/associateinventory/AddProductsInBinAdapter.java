/*
 * Lists the products that can be added to a storage bin, each with a name, a quantity field and a
 * checkbox, and filters them by a search string. The full list is built from the values of a map
 * keyed by product code, and the rows show a filtered list that a Filter replaces. Quantity and
 * selection edits are written to map entries looked up by the code stored in each view's tag.
 * Those entries are the same objects as the list items, so the fragment sees the edits when it
 * reads getProductArrayList. After each filter pass the adapter posts a FilterDoneEvent on the
 * default EventBus.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.ProductsAvailableToAddInStorageBase;
import com.dranotia.mistexperience.model.StorageBinDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class AddProductsInBinAdapter extends RecyclerView.Adapter<AddProductsInBinAdapter.ProductViewHolder> implements Filterable {

    private static final String TAG = AddProductsInBinAdapter.class.getSimpleName();

    /**
     * Only stored and returned through the getter; the save step in the fragment reads the bin
     * from here.
     */
    private StorageBinDetails storageBinDetails;
    /**
     * Keyed by product code. Every displayed product's code must be a key here, or the row
     * listeners' get returns null when they fire.
     */
    private HashMap<String, ProductsAvailableToAddInStorageBase> productsAvailableHashMap;
    /**
     * The list actually shown. It starts as the same instance as productArrayList, and each filter
     * pass replaces it.
     */
    private ArrayList<ProductsAvailableToAddInStorageBase> filteredProductArrayList;
    /**
     * Unsorted; its order follows the map's iteration order.
     */
    private ArrayList<ProductsAvailableToAddInStorageBase> productArrayList;

    public AddProductsInBinAdapter(StorageBinDetails storageBinDetails, HashMap<String, ProductsAvailableToAddInStorageBase> allProductsAvailableToAdd) {
        this.storageBinDetails = storageBinDetails;
        this.productsAvailableHashMap = allProductsAvailableToAdd;
        // The list holds the same product objects as the map, so changes made through the map show
        // up in the rows.
        this.productArrayList = new ArrayList<>(allProductsAvailableToAdd.values());
        filteredProductArrayList = productArrayList;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.add_product_in_bin_item,parent,false);
        return new ProductViewHolder(parent.getContext(), v);
    }

    @Override
    public void onBindViewHolder(AddProductsInBinAdapter.ProductViewHolder holder, int position) {
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        // A null result from a filter pass counts as an empty list.
        return filteredProductArrayList != null ? filteredProductArrayList.size() : 0;
    }

    public void setProductArrayList(ArrayList<ProductsAvailableToAddInStorageBase> productArrayList) {
        // A null list is ignored, and the current lists stay in place.
        if (productArrayList == null) return;
        this.productArrayList = productArrayList;
        // Clears any active filter; the previous search text is not applied to the new list.
        this.filteredProductArrayList = this.productArrayList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Query, name and code are all lowercased, so matching is case-insensitive. For
                // example, "ab" matches the name "Cable" or the code "AB-12".
                String charString = charSequence.toString().toLowerCase();
                ArrayList<ProductsAvailableToAddInStorageBase> results;
                if (charString.isEmpty()) {
                    // An empty query returns the full list instance itself, not a copy.
                    results = productArrayList;
                } else {
                    // The HashSet drops rows that are equal to one another, and it does not keep
                    // the original order, so filtered rows can appear in a different order from
                    // the full list.
                    HashSet<ProductsAvailableToAddInStorageBase> filteredList = new HashSet<>();
                    for (ProductsAvailableToAddInStorageBase row : productArrayList) {
                        // matching all characters of search string with product name and product code to filter products
                        String productNameToSearch = !TextUtils.isEmpty(row.getProductName())? row.getProductName().toLowerCase() : "";
                        // Unlike the name, the code is lowercased without an empty check, so every
                        // row needs a non-null code.
                        String productCode = row.getProductCode().toLowerCase();

                        if (productNameToSearch.contains(charString)|| productCode.contains(charString)) {
                            filteredList.add(row);
                        }
                    }
                    // The field itself is only assigned in publishResults, on the main thread.
                    results = new ArrayList<>(filteredList);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                try {
                    // publishResults runs on the main thread, so the displayed list is swapped and
                    // redrawn there.
                    filteredProductArrayList = (ArrayList<ProductsAvailableToAddInStorageBase>) filterResults.values;
                    notifyDataSetChanged();
                    FilterDoneEvent filterDoneEvent = new FilterDoneEvent();
                    // Posted only after the new list is in place, so subscribers see the filtered
                    // rows.
                    EventBus.getDefault().post(filterDoneEvent);
                } catch(Exception e) {
                    Log.e(TAG, "publishResults: "+e.getMessage());
                }

            }
        };
    }

    public ArrayList<ProductsAvailableToAddInStorageBase> getFilteredProductArrayList() {
        return filteredProductArrayList;
    }

    /**
     * The save step walks this full list, so selections hidden by the current filter still count.
     */
    public ArrayList<ProductsAvailableToAddInStorageBase> getProductArrayList() {
        return productArrayList;
    }

    public StorageBinDetails getStorageBinDetails() {
        return storageBinDetails;
    }

    public void setStorageBinDetails(StorageBinDetails storageBinDetails) {
        this.storageBinDetails = storageBinDetails;
    }

    /**
     * Non-static, so each row reads the adapter's current filtered list and map.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder{

        Context context;
        @BindView(R.id.product_name)
        TextView productName;
        @BindView(R.id.et_product_quantity)
        EditText productQuantity;
        @BindView(R.id.product_checkbox)
        CheckBox productCheckBox;
        int position;
        public ProductViewHolder(Context c, View itemView) {
            super(itemView);
            context = c;
            ButterKnife.bind(this, itemView);
        }

        private void onBind(int position) {

            // The position indexes the filtered list, not the full list.
            ProductsAvailableToAddInStorageBase productsAvailableToAdd = filteredProductArrayList.get(position);
            String productCode = productsAvailableToAdd.getProductCode();
            // An empty name falls back to the code, the same fallback the search uses.
            String nameToBeDisplayed = !TextUtils.isEmpty(productsAvailableToAdd.getProductName())? productsAvailableToAdd.getProductName() : productCode;

            productName.setText(nameToBeDisplayed);
            productQuantity.setText(String.valueOf(productsAvailableToAdd.getProductCount()));
            productCheckBox.setChecked(productsAvailableToAdd.isSelected());
            ProductViewHolder.this.position = position;

            // The listener reads the code back from the tag, so it always updates the entry for
            // the product this view was last bound to.
            productQuantity.setTag(productsAvailableToAdd.getProductCode());
            productQuantity.setOnFocusChangeListener((view,isFocusChanged)->{

                // The quantity is committed only when the field loses focus. The fragment's save
                // first moves focus away so the last edit lands. Non-digit or empty text leaves
                // the stored count unchanged, as does a value beyond the int range.
                if(!isFocusChanged){
                    String quantity = productQuantity.getText().toString();
                    if(!TextUtils.isEmpty(quantity)&& TextUtils.isDigitsOnly(quantity)) {
                        try {
                            // Zero is accepted here; the save step later skips selected products
                            // whose count is 0.
                            int quantityCount = Integer.parseInt(quantity);
                            productsAvailableHashMap.get(view.getTag()).setProductCount(quantityCount);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "quantity: " + e.getMessage());
                        }
                    }
                }
            });

            productCheckBox.setTag(productsAvailableToAdd.getProductCode());
            // Only a user tap fires a click, so the setChecked call during binding never changes
            // the stored selection.
            productCheckBox.setOnClickListener(view-> productsAvailableHashMap.get(view.getTag()).setSelected(productCheckBox.isChecked()));

            // Only changes the tint: blue when checked, default when unchecked. Because it uses
            // nothing from the row, a listener left over from an earlier bind has the same effect.
            productCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                buttonView.setButtonTintList(null);
                buttonView.setChecked(isChecked);
                if(isChecked){
                    buttonView.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue)));
                }
            });
        }
    }

    /**
     * Carries no data; it only marks that a filter pass has finished.
     */
    public static class FilterDoneEvent {
        public FilterDoneEvent() {
        }
    }

}
