/*
 * Presents a list of organization name strings as RecyclerView rows and reports which position's
 * name was tapped. The constructor supplies the list and the listener; onCreateViewHolder inflates
 * org_list_item rows, and onBindViewHolder passes position and listener to the holder, which sets
 * text and click handler.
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

public class ProdGcpCanadaOrgAdapter extends RecyclerView.Adapter{

    private ArrayList<String> orgList;
    private OnGcpProdCanadaItemClickListener onGcpProdItemClickListener;

    /**
     * Both arguments are stored as given; a null list fails as soon as getItemCount runs, and a
     * null listener fails only when a name is tapped.
     */
    public ProdGcpCanadaOrgAdapter(ArrayList<String> orgList, OnGcpProdCanadaItemClickListener onGcpProdItemClickListener) {
        this.orgList = orgList;
        this.onGcpProdItemClickListener = onGcpProdItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new ProdGcpCanadaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProdGcpCanadaViewHolder)holder).onBind(position, onGcpProdItemClickListener);
    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class ProdGcpCanadaViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public ProdGcpCanadaViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }

        public void onBind(int position, OnGcpProdCanadaItemClickListener onGcpProdItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // The anonymous handler captures this bind's position; a holder rebound from 1 to 3
            // gets a new handler and reports 3.
            txtOrgName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGcpProdItemClickListener.onItemClick(position);
                }
            });
        }
    }

    /**
     * Implementations get only the position; the name has to be looked up in the list by the
     * caller.
     */
    public interface OnGcpProdCanadaItemClickListener {
        void onItemClick(int position);
    }
}
