/*
 * Feeds a RecyclerView with storage bin rows and filters them by a search string. Two lists are
 * kept: inventoryList holds every bin and filteredInventoryList holds what is shown. Both point to
 * the same list until a non-empty search replaces the shown one. Each row's view holder reads
 * filteredInventoryList by position, sends row taps to the InventoryItemClickListener, and posts
 * MapIconClicked and QuickAddIconClicked on the default EventBus for its icons. After each filter
 * pass the adapter posts a FilterDoneEvent with the query.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.Product;
import com.dranotia.mistexperience.model.ProductDetails;
import com.dranotia.mistexperience.model.StorageBinDetails;
import com.dranotia.mistexperience.organisation.fragments.associateinventory.AssociateInventoryFragment.InventoryItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class BinsAdapter extends RecyclerView.Adapter<BinsAdapter.BinsViewHolder> implements Filterable {

    private static final String TAG = BinsAdapter.class.getSimpleName();
    /**
     * Full list, set by the constructor or setInventoryList; the filter always searches this list.
     */
    private ArrayList<StorageBinDetails> inventoryList;
    /**
     * Rows on screen; each filter result replaces it, and every holder lookup and getItemCount
     * read it.
     */
    private ArrayList<StorageBinDetails> filteredInventoryList;
    private ArrayList<ProductDetails> productDetails;
    private InventoryItemClickListener itemClickListener;
    /**
     * Product details keyed by String, passed unchanged into every QuickAddIconClicked event.
     */
    private HashMap<String,ProductDetails> products;
    /**
     * Last query, lowercased by performFiltering and exposed through getSearchString.
     */
    private String searchString = "";
    private Context context;

    /**
     * Both lists start as the same result reference, so until a filter runs the full and shown
     * lists are one object.
     */
    public BinsAdapter(Context context, ArrayList<StorageBinDetails> result, InventoryItemClickListener inventoryItemClickListener, HashMap<String,ProductDetails> products) {
        this.inventoryList = result;
        this.itemClickListener = inventoryItemClickListener;
        this.filteredInventoryList = result;
        this.products = products;
        this.context = context;
    }

    @NonNull
    @Override
    public BinsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_storage, parent, false);
        // The holder gets the adapter's context, not the parent's, for string formatting.
        return new BinsViewHolder(context,view);
    }

    @Override
    public void onBindViewHolder(@NonNull BinsViewHolder holder, int position) {
        holder.onBind(position, itemClickListener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView shows no rows instead of failing.
        return filteredInventoryList != null ? filteredInventoryList.size() : 0;
    }

    class BinsViewHolder extends RecyclerView.ViewHolder {

        Context context;

        @BindView(R.id.bin_name)
        TextView binName;

        @BindView(R.id.distance)
        TextView distance;

        @BindView(R.id.img_quick_add)
        ImageView imgQuickAdd;

        @BindView(R.id.img_loc)
        ImageView imgLoc;

        @BindView(R.id.txt_product_count)
        TextView productCount;

        @BindView(R.id.bin_name_layout)
        LinearLayout binLinearLayout;

        @BindView(R.id.bin_icon)
        ImageView binIcon;

        /**
         * Position from the latest onBind; row taps use it to find the bin in
         * filteredInventoryList.
         */
        int position;

        InventoryItemClickListener itemClickListener;

        public BinsViewHolder(Context context,@NonNull View itemView) {
            super(itemView);
            this.context = context;
            ButterKnife.bind(this, itemView);

            // These listeners are set once per holder and read position and itemClickListener at
            // click time, so a recycled holder reports the bin it was last bound to.
            binLinearLayout.setOnClickListener(view -> {
                onItemCLick();
            });
            binIcon.setOnClickListener(view -> {
                onItemCLick();
            });
        }

        private void onItemCLick() {
            itemClickListener.onItemClick(filteredInventoryList.get(position));
        }

        private void onBind(int position, InventoryItemClickListener itemClickListener) {
            binName.setText((filteredInventoryList.get(position)).getStorageBin().getName());
            // getDistanceToBlueDot is turned into text with String.valueOf before it fills the
            // distance format.
            distance.setText(String.format(context.getString(R.string.distance), String.valueOf(filteredInventoryList.get(position).getDistanceToBlueDot())));
            productCount.setText(String.format(context.getString(R.string.products_count_list_view), filteredInventoryList.get(position).getTotalProductCountInBin()));
            this.itemClickListener = itemClickListener;
            this.position = position;

            // These lambdas capture the position passed to this bind and are replaced on every
            // bind, so each icon click refers to the row's current bin.
            imgLoc.setOnClickListener(view ->
                    EventBus.getDefault().post(new MapIconClicked(filteredInventoryList.get(position).getStorageBin().getBarcode()))
            );

            imgQuickAdd.setOnClickListener(view -> {
                EventBus.getDefault().post(
                        new QuickAddIconClicked(products, filteredInventoryList.get(position))
                );
            });

        }
    }

    /**
     * A null argument is ignored and the current lists are kept; a new list resets any filter
     * because both fields then point to it.
     */
    public void setInventoryList(ArrayList<StorageBinDetails> inventories) {
        if (inventories != null) {
            this.inventoryList = inventories;
            filteredInventoryList = inventories;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {

        // A new Filter is built on each call; as with android.widget.Filter, performFiltering runs
        // off the main thread and publishResults runs on it.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // Lowercasing both the query and the fields makes matching case-insensitive; for
                // example the query LAB matches a bin named Lab Shelf.
                searchString = charSequence.toString().toLowerCase();
                ArrayList<StorageBinDetails> filtered;
                // An empty query restores inventoryList itself, the same object, not a copy.
                if (searchString.isEmpty()) {
                    filtered = inventoryList;
                } else {
                    // A set is used so a bin matched by several of its products is added once; the
                    // result order follows the set's iteration, not inventoryList.
                    Set<StorageBinDetails> listToAdd = new HashSet<>();

                    for (StorageBinDetails sbd : inventoryList) {

                        String binName = sbd.getStorageBin().getName().toLowerCase();
                        String binBarcode = sbd.getStorageBin().getBarcode().toLowerCase();

                        // A match on the bin's own name or barcode skips the product scan.
                        if (binName.contains(searchString) || binBarcode.contains(searchString)) {
                            listToAdd.add(sbd);
                        } else {
                            // search product names and barcodes
                            for (Product product : sbd.getProductMap().values()) {
                                String name, barcode;

                                // A product with an empty or null name can match on its barcode
                                // only.
                                if (!TextUtils.isEmpty(product.getName())) {
                                    name = product.getName().toLowerCase();
                                } else {
                                    name = "";
                                }

                                barcode = product.getBarcode().toLowerCase();

                                if (name.contains(searchString) || barcode.contains(searchString)) {
                                    listToAdd.add(sbd);
                                }
                            }
                        }
                    }
                    filtered = new ArrayList<>(listToAdd);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                try {
                    // The cast matches what performFiltering stores; any exception in this block
                    // is logged rather than thrown.
                    filteredInventoryList = (ArrayList<StorageBinDetails>) filterResults.values;
                    notifyDataSetChanged();
                    // Posted with the original query text, not the lowercased searchString.
                    EventBus.getDefault().post(new FilterDoneEvent(charSequence.toString()));

                } catch (Exception e) {
                    Log.e(TAG, "publishResults: " + e.getMessage());
                }
            }


        };
    }

    public ArrayList<StorageBinDetails> getFilteredInventoryList() {
        return filteredInventoryList;
    }

    public ArrayList<StorageBinDetails> getInventoryList() {
        return inventoryList;
    }

    /**
     * productDetails is set only through setProductDetails; the constructor leaves it null.
     */
    public ArrayList<ProductDetails> getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ArrayList<ProductDetails> productDetails) {
        this.productDetails = productDetails;
    }

    public String getSearchString() {
        return searchString;
    }

    /**
     * Event for a row's location icon, carrying the bin's barcode.
     */
    public static class MapIconClicked {
        String binCode;

        public MapIconClicked(String binCode) {
            this.binCode = binCode;
        }

        public String getBinCode() {
            return binCode;
        }
    }

    public static class FilterDoneEvent {
        String searchString;

        public FilterDoneEvent(String searchString) {
            this.searchString = searchString;
        }
    }

    /**
     * Event for a row's quick-add icon, carrying the adapter's product map and the tapped bin.
     */
    public static class QuickAddIconClicked {
        HashMap<String,ProductDetails> products;
        StorageBinDetails storageBinDetails;

        public QuickAddIconClicked(HashMap<String,ProductDetails> products, StorageBinDetails storageBinDetails) {
            this.products = products;
            this.storageBinDetails = storageBinDetails;
        }

        public HashMap<String, ProductDetails> getProducts() {
            return products;
        }

        public StorageBinDetails getStorageBinDetails() {
            return storageBinDetails;
        }
    }

}
