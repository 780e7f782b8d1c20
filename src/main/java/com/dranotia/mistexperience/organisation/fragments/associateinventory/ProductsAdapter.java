/*
 * Backs a RecyclerView list of ProductDetails rows and filters it by text. The adapter keeps a
 * full list and a filtered list, and the filtered list starts out as the same object. getItemCount
 * and each row bind read only the filtered list, so that list decides what is shown. getFilter
 * matches the query against the lowercased name and barcode on a worker thread. publishResults
 * then swaps in the result on the main thread, refreshes the rows and posts FilterDoneEvent on
 * EventBus so listeners can update counts. setProductArrayList replaces both lists, which drops
 * any active filter.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.ProductDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductViewHolder> implements Filterable {

    private static final String TAG = "ProductsAdapter";

    /**
     * The full, unfiltered list. Every filter pass searches this list.
     */
    private ArrayList<ProductDetails> productArrayList;
    /**
     * The list that is displayed. It is either the same object as productArrayList (after
     * construction, after setProductArrayList or after an empty query) or a new list built by the
     * filter.
     */
    private ArrayList<ProductDetails> filteredProductArrayList;
    private ProductsFragment.ProductItemClickListener productItemClickListener;

    public ProductsAdapter(ArrayList<ProductDetails> productArrayList, ProductsFragment.ProductItemClickListener productItemClickListener){
        this.productArrayList = productArrayList;
        this.productItemClickListener = productItemClickListener;
        filteredProductArrayList = productArrayList;
    }

    @NonNull
    @Override
    public ProductsAdapter.ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item, parent, false);
        return new ProductsAdapter.ProductViewHolder(parent.getContext(), view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductsAdapter.ProductViewHolder holder, int position) {
        holder.onBind(position, productItemClickListener);
    }

    @Override
    public int getItemCount() {
        // A null list, for example one passed to the constructor, shows zero rows instead of
        // throwing.
        return filteredProductArrayList != null ? filteredProductArrayList.size() : 0;
    }

    public void setProductArrayList(ArrayList<ProductDetails> productArrayList) {
        // A null argument is ignored, so the current rows and filter state stay as they are.
        if(productArrayList == null){
            return;
        }
        this.productArrayList = productArrayList;
        this.filteredProductArrayList = productArrayList;
        notifyDataSetChanged();
    }

    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.product_name)
        TextView productName;

        @BindView(R.id.product_quantity)
        TextView productQuantity;

        Context context;
        int position;
        ProductsFragment.ProductItemClickListener itemClickListener;

        public ProductViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            this.context = context;
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        private void onBind(int position, ProductsFragment.ProductItemClickListener itemClickListener) {
            String productBarcode = filteredProductArrayList.get(position).getProduct().getBarcode();
            // Falls back to the barcode when the name is null or empty. For example, name "" with
            // barcode "ABC1" shows "ABC1".
            String productNameStr = !TextUtils.isEmpty(filteredProductArrayList.get(position).getProduct().getName()) ? filteredProductArrayList.get(position).getProduct().getName() : productBarcode;
            productName.setText(productNameStr);
            productQuantity.setText(String.format(context.getString(R.string.product_quantity), filteredProductArrayList.get(position).getCount()));
            this.itemClickListener = itemClickListener;
            // The position at bind time is stored so a later click can find the row's item in the
            // filtered list.
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Looks up the stored position in the current filtered list, so the listener receives
            // the item this row showed when it was last bound.
            itemClickListener.onItemClick(filteredProductArrayList.get(position));
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                ArrayList<ProductDetails> results;

                // An empty query returns the full list object itself, not a copy.
                if(charString.isEmpty())
                    results = productArrayList;
                else {
                    // Matches are gathered in a HashSet, so the result order follows set iteration
                    // rather than the order of the source list.
                    Set<ProductDetails> filteredList = new HashSet<>();
                    for(ProductDetails productDetails : productArrayList) {
                        String barcode = productDetails.getProduct().getBarcode().toLowerCase();
                        // A product without a name gets "", which never contains a non-empty
                        // query, so it can match only by barcode.
                        String productName = !TextUtils.isEmpty(productDetails.getProduct().getName()) ? productDetails.getProduct().getName().toLowerCase() : "";
                        // Plain substring match on lowercased text. For example, the query "ab1"
                        // matches the barcode "XAB12".
                        if(productName.contains(charString) || barcode.contains(charString)) {
                            filteredList.add(productDetails);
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
                    // performFiltering always stores an ArrayList<ProductDetails>, which is why
                    // this cast holds. Any exception here is logged and not rethrown.
                    filteredProductArrayList = (ArrayList<ProductDetails>) filterResults.values;
                    notifyDataSetChanged();
                    // Posted after notifyDataSetChanged so subscribers such as ProductsFragment
                    // read the new filtered size.
                    EventBus.getDefault().post(new FilterDoneEvent());
                } catch (Exception e) {
                    Log.e(TAG, "publishResults: " + e.getMessage());
                }
            }
        };
    }

    public ArrayList<ProductDetails> getFilteredProductArrayList() {
        return filteredProductArrayList;
    }

    public ArrayList<ProductDetails> getProductArrayList() {
        return productArrayList;
    }

    /**
     * An empty marker event; its type alone tells subscribers that a ProductsAdapter filter pass
     * finished.
     */
    public static class FilterDoneEvent {}
}
