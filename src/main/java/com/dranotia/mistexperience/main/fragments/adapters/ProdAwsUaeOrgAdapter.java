/*
 * Shows organization names in a RecyclerView and hands the tapped row's position to a listener
 * fixed at construction. Each name becomes one org_list_item row; onBindViewHolder delegates to
 * the holder, which sets the text from orgList and a click handler carrying the same position.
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

public class ProdAwsUaeOrgAdapter extends RecyclerView.Adapter{

    private ArrayList<String> orgList;
    /**
     * Final, so the listener given to the constructor is the one every row reports to.
     */
    private final OnAwsUaeProdItemClickListener onAwsUaeProdItemClickListener;

    public ProdAwsUaeOrgAdapter(ArrayList<String> orgList, OnAwsUaeProdItemClickListener onAwsUaeProdItemClickListener) {
        // Keeps a reference to the caller's list, so edits to it change what later binds display.
        this.orgList = orgList;
        this.onAwsUaeProdItemClickListener = onAwsUaeProdItemClickListener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new ProdAwsUaeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProdAwsUaeViewHolder)holder).onBind(position, onAwsUaeProdItemClickListener);
    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class ProdAwsUaeViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public ProdAwsUaeViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }

        public void onBind(int position, OnAwsUaeProdItemClickListener onAwsUaeProdItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // The position is captured per bind; reusing the holder for another row installs a new
            // handler with the new position.
            txtOrgName.setOnClickListener(v -> onAwsUaeProdItemClickListener.onItemClick(position));
        }
    }

    public interface OnAwsUaeProdItemClickListener{
        void onItemClick(int position);
    }
}
