/*
 * Displays organization names from a string list as org_list_item rows in a RecyclerView and sends
 * the position of a tapped name to a listener. The adapter stores the list and listener; the
 * holder's onBind reads the name at the bound position and installs a click handler that reports
 * it.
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

public class ProdGcpOrgAdapter extends RecyclerView.Adapter {

    private ArrayList<String> orgList;
    private OnGcpProdItemClickListener onGcpProdItemClickListener;

    public ProdGcpOrgAdapter(ArrayList<String> orgList, OnGcpProdItemClickListener onGcpProdItemClickListener) {
        this.orgList = orgList;
        this.onGcpProdItemClickListener = onGcpProdItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        // Every viewType yields this holder, which is why the cast in onBindViewHolder holds.
        return new ProdGcpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProdGcpViewHolder)holder).onBind(position, onGcpProdItemClickListener);
    }

    @Override
    public int getItemCount() {
        // The number of rows is the list size; an empty list gives zero rows.
        return orgList.size();
    }

    class ProdGcpViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public ProdGcpViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }

        public void onBind(int position, OnGcpProdItemClickListener onGcpProdItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // Replaced on each bind, so the reported position is the one from the latest bind; a
            // holder moved from 0 to 6 reports 6.
            txtOrgName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGcpProdItemClickListener.onItemClick(position);
                }
            });
        }
    }

    public interface OnGcpProdItemClickListener{
        void onItemClick(int position);
    }
}
