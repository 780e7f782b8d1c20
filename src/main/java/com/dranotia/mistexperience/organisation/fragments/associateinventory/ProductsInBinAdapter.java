/*
 * Lists the products stored in one storage bin. Users can edit each quantity in place, delete a
 * product from the bin, and filter rows by name or code. The full list is built from the values of
 * the bin's product map, and the displayed list starts out as the same object. A quantity edit is
 * written when its field loses focus, both into the map and into the row's object. A delete
 * removes the code from the bin's products, saves the bin through InventoryFirebaseManager and,
 * only on success, rebuilds the rows. Filtering matches on a worker thread, publishes on the main
 * thread and then posts FilterDoneEvent on EventBus.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.InventoryFirebaseManager;
import com.dranotia.mistexperience.model.FirebaseBinItem;
import com.dranotia.mistexperience.model.ProductsInBin;
import com.dranotia.mistexperience.model.StorageBin;
import com.dranotia.mistexperience.model.StorageBinDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ProductsInBinAdapter extends RecyclerView.Adapter<ProductsInBinAdapter.ProductViewHolder> implements Filterable {

    private static final String TAG = "ProductsInBinAdapter";

    /**
     * The full list built from the map values. Every filter pass starts from it.
     */
    private ArrayList<ProductsInBin> productArrayList;
    /**
     * The list that is displayed. Row binding and delete both index into this list.
     */
    private ArrayList<ProductsInBin> filteredProductArrayList;
    private StorageBinDetails storageBinDetails;
    /**
     * Taken from the bin details at construction. Quantity edits look entries up here by product
     * code.
     */
    protected HashMap<String, ProductsInBin> productsInBins;

    public ProductsInBinAdapter(StorageBinDetails storageBinDetails) {
        this.storageBinDetails = storageBinDetails;
        productsInBins = storageBinDetails.getProductsInBins();
        // The row order follows the map's iteration order.
        productArrayList = new ArrayList<>(productsInBins.values());
        filteredProductArrayList = productArrayList;
    }

    @NonNull
    @Override
    public ProductsInBinAdapter.ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.product_in_bin_item, parent, false);
        return new ProductsInBinAdapter.ProductViewHolder(parent.getContext(), view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductsInBinAdapter.ProductViewHolder holder, int position) {
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return filteredProductArrayList != null ? filteredProductArrayList.size() : 0;
    }

    public void setProductArrayList(ArrayList<ProductsInBin> productArrayList) {
        if(productArrayList == null){
            return;
        }
        this.productArrayList = productArrayList;
        // Replacing both lists drops any active filter until getFilter runs again.
        this.filteredProductArrayList = productArrayList;
        notifyDataSetChanged();
    }

    class ProductViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.product_name)
        TextView productName;

        @BindView(R.id.delete_from_bin)
        TextView productDeleteFromBin;

        @BindView(R.id.et_product_quantity)
        EditText productQuantity;

        Context context;

        int position;

        public ProductViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            this.context = context;
            ButterKnife.bind(this, itemView);
        }

        private void onBind(int position) {
            ProductsInBin productsInBin = filteredProductArrayList.get(position);

            // The product code is shown when the product name is null or empty.
            String productNameStr = productsInBin.getProductCode();

            if (!TextUtils.isEmpty(productsInBin.getProductName())) {
                productNameStr = productsInBin.getProductName();
            }
            productName.setText(productNameStr);
            productQuantity.setText(String.valueOf(productsInBin.getProductCount()));
            // Stored so the delete dialog removes the product at this position of the filtered
            // list.
            this.position = position;

            String finalProductNameStr = productNameStr;
            // The listener is replaced on every bind, so a recycled holder deletes its current
            // product. The name is captured for the success message.
            productDeleteFromBin.setOnClickListener(v -> showDeleteConfirmationDialog(context.getString(R.string.delete_confirmation_product_from_bin), finalProductNameStr));

            // The tag carries this row's product code, so the focus listener can find the map
            // entry for this row.
            productQuantity.setTag(productsInBin.getProductCode());
            // A count is committed only when the field loses focus; typing alone changes nothing.
            productQuantity.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    String productCount = productQuantity.getText().toString();
                    // Only plain digit strings are accepted. For example, "12" sets 12, while
                    // "-3", "1.5" or an empty field leave the count as it was.
                    if (!TextUtils.isEmpty(productCount) && TextUtils.isDigitsOnly(productCount)) {
                        // A digit string longer than the int range leaves the count unchanged.
                        try {
                            int count = Integer.parseInt(productCount);
                            // If the tagged code is not in the map, the map is left untouched.
                            if (productsInBins.get(v.getTag().toString()) != null) {
                                productsInBins.get(v.getTag().toString()).setProductCount(count);
                            }
                            // The row's own object is also updated when its code matches the tag
                            // ignoring case, so the displayed item carries the new count.
                            if (productsInBin.getProductCode().equalsIgnoreCase(v.getTag().toString())) {
                                productsInBin.setProductCount(count);
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "quantity: " + e.getMessage());
                        }
                    }
                }
            });
        }

        private void showSuccessDialog(String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View successDialog = LayoutInflater.from(context).inflate(R.layout.dialog_success, null);
            builder.setView(successDialog);
            // Not cancelable, so only the Done button closes this dialog.
            builder.setCancelable(false);
            final AlertDialog alertDialog = builder.create();
            Button btnDone = successDialog.findViewById(R.id.btn_done);
            TextView txtMessage = successDialog.findViewById(R.id.txt_message);
            txtMessage.setText(message);
            btnDone.setOnClickListener(v -> {
                alertDialog.dismiss();
            });
            alertDialog.show();
        }

        private void showDeleteConfirmationDialog(String title, String productName) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View confirmationDialog = LayoutInflater.from(context).inflate(R.layout.dialog_delete_confirmation, null);
            builder.setView(confirmationDialog);
            // Not cancelable, so only Yes or Cancel closes the dialog.
            builder.setCancelable(false);
            final AlertDialog alertDialog = builder.create();
            TextView btnYes = confirmationDialog.findViewById(R.id.txt_yes);
            TextView btnCancel = confirmationDialog.findViewById(R.id.txt_cancel);
            TextView txtTitle = confirmationDialog.findViewById(R.id.txt_title);
            txtTitle.setText(title);
            btnYes.setOnClickListener(v -> {
                alertDialog.dismiss();

                StorageBin storageBin = storageBinDetails.getStorageBin();
                // The product is removed from the bin's products map, and the map is written back
                // before saving.
                HashMap<String, Integer> products = storageBin.getProducts();
                // Uses the position stored at the last bind to pick the product code from the
                // filtered list.
                products.remove(filteredProductArrayList.get(position).getProductCode());
                storageBin.setProducts(products);
                // Wraps the edited bin under its barcode for the Firebase update.
                FirebaseBinItem firebaseBinItem = new FirebaseBinItem(storageBin.getBarcode(), storageBin);
                InventoryFirebaseManager.getInstance(context).updateBinDataInFirebase(firebaseBinItem, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                        // Only a successful write with a context present updates the local
                        // details, rebuilds the rows and shows the message. On an error the rows
                        // are left as they were.
                        if (error == null && context != null) {
                            storageBinDetails.setStorageBin(storageBin);
                            // Rebuilds both lists from the updated details, which also clears any
                            // active filter.
                            setProductArrayList(new ArrayList<>(storageBinDetails.getProductsInBins().values()));
                            // The message is formatted with the deleted product's name and the
                            // bin's name.
                            showSuccessDialog(String.format(context.getResources().getString(R.string.product_deleted_from_bin), productName, storageBin.getName()));
                        }
                    }
                });
            });
            btnCancel.setOnClickListener(v -> alertDialog.dismiss());
            alertDialog.show();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();

                ArrayList<ProductsInBin> resultList;
                // An empty query returns the full list object itself.
                if(charString.isEmpty())
                    resultList = productArrayList;
                else {
                    // Matches are collected in a HashSet, so result order follows set iteration.
                    Set<ProductsInBin> filteredList = new HashSet<>();
                    for(ProductsInBin productsInBin : productArrayList) {
                        String barcode = productsInBin.getProductCode().toLowerCase();
                        // A product with no name can match only on its code, because "" contains
                        // no non-empty query.
                        String productName = !TextUtils.isEmpty(productsInBin.getProductName()) ? productsInBin.getProductName().toLowerCase() : "";
                        // Case-insensitive substring match. For example, the query "x9" matches
                        // the code "AX90".
                        if(productName.contains(charString) || barcode.contains(charString)) {
                            filteredList.add(productsInBin);
                        }
                    }
                    resultList = new ArrayList<>(filteredList);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                try {
                    // performFiltering always stores an ArrayList<ProductsInBin>. Any exception
                    // here is only logged.
                    filteredProductArrayList = (ArrayList<ProductsInBin>) filterResults.values;
                    notifyDataSetChanged();
                    // Posted after the rows refresh, so subscribers see the new filtered list.
                    EventBus.getDefault().post(new FilterDoneEvent());
                } catch (Exception e) {
                    Log.e(TAG, "publishResults: " + e.getMessage());
                }
            }
        };
    }

    public ArrayList<ProductsInBin> getFilteredProductArrayList() {
        return filteredProductArrayList;
    }

    public ArrayList<ProductsInBin> getProductArrayList() {
        return productArrayList;
    }

    public StorageBinDetails getStorageBinDetails() {
        return storageBinDetails;
    }

    public void setStorageBinDetails(StorageBinDetails storageBinDetails) {
        // Only the reference changes: productsInBins and the row lists still come from the details
        // given to the constructor, while delete uses this new object.
        this.storageBinDetails = storageBinDetails;
    }

    /**
     * An empty marker posted after each filter publish.
     */
    public static class FilterDoneEvent {}

    public static class ProductDeleteFromBin {}
}
