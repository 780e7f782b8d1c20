/*
 * Lists organization names in a RecyclerView, one inflated org_list_item row per string, and
 * notifies a listener with the row's position when a name is tapped. The constructor's list feeds
 * getItemCount and each bind, while the listener is handed to the holder on each bind.
 */
package com.dranotia.mistexperience.main.fragments.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mistexperience.R;

import java.util.ArrayList;

public class ProdGcpUkOrgAdapter extends RecyclerView.Adapter{

    private ArrayList<String> orgList;
    private OnGcpUkProdItemClickListener onGcpUkProdItemClickListener;

    public ProdGcpUkOrgAdapter(ArrayList<String> orgList, OnGcpUkProdItemClickListener onGcpUkProdItemClickListener) {
        this.orgList = orgList;
        this.onGcpUkProdItemClickListener = onGcpUkProdItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches each row on its own.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new ProdGcpUkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProdGcpUkViewHolder)holder).onBind(position, onGcpUkProdItemClickListener);
    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class ProdGcpUkViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public ProdGcpUkViewHolder(@NonNull View itemView) {
            super(itemView);

            // Found once when the holder is created and reused across binds.
            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }

        public void onBind(int position, OnGcpUkProdItemClickListener onGcpUkProdItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // Because the lambda closes over this bind's position, a row rebound from 5 to 2
            // reports 2.
            txtOrgName.setOnClickListener(v -> onGcpUkProdItemClickListener.onItemClick(position));
        }
    }

    public interface OnGcpUkProdItemClickListener{
        void onItemClick(int position);
    }
}
