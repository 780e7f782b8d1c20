/*
 * Maps each string of an organization list to an org_list_item row in a RecyclerView and passes
 * the tapped row's position to a listener. The final listener and the list come from the
 * constructor; onBindViewHolder forwards position and listener to the holder, which sets the text
 * and the click handler.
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

public class ProdOrgAdapter extends RecyclerView.Adapter {

    private ArrayList<String> orgList;
    /**
     * Final, so all holders report taps to this one listener.
     */
    private final OnProdItemClickListener prodItemClickListener;
    public ProdOrgAdapter(ArrayList<String> orgList, OnProdItemClickListener prodItemClickListener) {
        // Holds the list passed in rather than a copy; changes made to it by the caller show on
        // rows bound afterward.
        this.orgList = orgList;
        this.prodItemClickListener = prodItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new ProdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProdViewHolder)holder).onBind(position, prodItemClickListener);
    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class ProdViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public ProdViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }
        public void onBind(int position, OnProdItemClickListener prodItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // Set again on every bind so the handler always carries the position from the latest
            // bind.
            txtOrgName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prodItemClickListener.onItemClick(position);
                }
            });
        }
    }

    public interface OnProdItemClickListener{
        void onItemClick(int position);
    }
}
