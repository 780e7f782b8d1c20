/*
 * Displays VBeaconItem entries in a RecyclerView, inflating one v_beacon_item row per entry that
 * shows the item's name and distance. The constructor stores the caller's list reference without
 * copying it, so later edits to that list appear only once the adapter is notified.
 */
package com.dranotia.mistexperience.organisation.fragments.wayfinding.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.organisation.fragments.wayfinding.model.VBeaconItem;

import java.util.ArrayList;

public class VBeaconListAdapter extends RecyclerView.Adapter {

    private ArrayList<VBeaconItem> vBeaconItems;

    public VBeaconListAdapter(ArrayList<VBeaconItem> vBeaconItems) {
        this.vBeaconItems = vBeaconItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because RecyclerView attaches rows itself. The parent is still
        // passed so the row's layout params are built for it.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.v_beacon_item, viewGroup, false);
        return new VBeaconViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ((VBeaconViewHolder) viewHolder).onBind(i);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of throwing.
        return (vBeaconItems != null) ? vBeaconItems.size() : 0;
    }

    class VBeaconViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.txt_vBeacon_name)
        TextView txtVBeaconName;

        @BindView(R.id.txt_vBeacon_dist)
        TextView txtVBeaconDist;

        public VBeaconViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        private void onBind(int position) {

            // position comes from RecyclerView and is below getItemCount, so it indexes the same
            // list the count was taken from.
            VBeaconItem item = vBeaconItems.get(position);
            txtVBeaconName.setText(item.getName());
            StringBuilder stringBuilder = new StringBuilder();
            // Distance is shown as its value followed by " m", so a distance of 12 is shown as "12
            // m".
            stringBuilder.append(item.getDistance()).append(" m");
            txtVBeaconDist.setText(stringBuilder.toString());
        }
    }

}
