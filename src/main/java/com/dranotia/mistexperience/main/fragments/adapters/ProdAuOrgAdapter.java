/*
 * Fills a RecyclerView with organization names, one org_list_item row per list entry, and calls
 * the listener with a row's position when its name is tapped. Rows are inflated in
 * onCreateViewHolder and filled in onBindViewHolder through the holder's onBind, which reads
 * orgList at that position.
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

public class ProdAuOrgAdapter extends RecyclerView.Adapter {

    private ArrayList<String> orgList;
    private OnAuProdItemClickListener onAuProdItemClickListener;

    /**
     * The list must not be null, since getItemCount and onBind call into it directly.
     */
    public ProdAuOrgAdapter(ArrayList<String> orgList, OnAuProdItemClickListener onAuProdItemClickListener) {
        this.orgList = orgList;
        this.onAuProdItemClickListener = onAuProdItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new ProdAuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProdAuViewHolder)holder).onBind(position, onAuProdItemClickListener);
    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class ProdAuViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public ProdAuViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }
        public void onBind(int position, OnAuProdItemClickListener onAuProdItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // The handler sits on the name TextView, not on itemView, and the lambda keeps the
            // position from this bind.
            txtOrgName.setOnClickListener(v -> onAuProdItemClickListener.onItemClick(position));
        }
    }

    public interface OnAuProdItemClickListener{
        void onItemClick(int position);
    }
}
