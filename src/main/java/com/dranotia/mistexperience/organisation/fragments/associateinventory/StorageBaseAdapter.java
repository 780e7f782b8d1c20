/*
 * Feeds a RecyclerView one row per storage bin, showing the bin's name and a "Quantity - n" label.
 * Names and quantities come from two lists matched by position, and the row count follows the
 * names list.
 */
package com.dranotia.mistexperience.organisation.fragments.associateinventory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.StorageBinDetails;

import java.util.HashMap;
import java.util.List;

public class StorageBaseAdapter extends RecyclerView.Adapter<StorageBaseAdapter.StorageBaseViewHolder> {

    /**
     * Read by position together with storageBaseQuantity, so the quantity list must be at least as
     * long as this one, or onBind throws.
     */
    private List<StorageBinDetails.StorageBinNameInfo> storageBaseList;
    private HashMap<StorageBinDetails.StorageBinNameInfo, Integer> storeBinsInfo;
    private List<Integer> storageBaseQuantity;

    public StorageBaseAdapter(List<StorageBinDetails.StorageBinNameInfo> storageBaseList, List<Integer> storageBaseQuantity) {
        this.storageBaseList = storageBaseList;
        this.storageBaseQuantity = storageBaseQuantity;
    }

    public StorageBaseAdapter(HashMap<StorageBinDetails.StorageBinNameInfo, Integer> storeBinsInfo) {
        this.storeBinsInfo = storeBinsInfo;
    }


    @NonNull
    @Override
    public StorageBaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_storage_base, viewGroup, false);
        return new StorageBaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StorageBaseViewHolder storageBaseViewHolder, int i) {
        storageBaseViewHolder.onBind(i);
    }

    @Override
    public int getItemCount() {
        // The row count comes only from storageBaseList, so it is zero when that list is null.
        return storageBaseList != null ? storageBaseList.size() : 0;
    }

    class StorageBaseViewHolder extends RecyclerView.ViewHolder {

        private TextView txtName, txtQuantity;

        public StorageBaseViewHolder(@NonNull View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtQuantity = itemView.findViewById(R.id.txt_quantity);
        }

        private void onBind(int i) {
            txtName.setText(storageBaseList.get(i).getName());
            // For example, a quantity of 5 shows "Quantity - 5". A null entry shows "Quantity -
            // null".
            String quantity = "Quantity - " + String.valueOf(storageBaseQuantity.get(i));
            txtQuantity.setText(quantity);
        }
    }
}
