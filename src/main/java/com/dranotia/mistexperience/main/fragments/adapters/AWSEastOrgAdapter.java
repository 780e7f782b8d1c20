/*
 * Shows organization names from a string list in a RecyclerView, one org_list_item row each, and
 * reports a tap on a name to the caller as that row's position. onCreateViewHolder inflates rows,
 * onBindViewHolder passes each holder its position and the listener, and the holder sets the text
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

public class AWSEastOrgAdapter extends RecyclerView.Adapter{

    private ArrayList<String> orgList;
    private OnAwsEastItemClickListener onAwsEastItemClickListener;

    /**
     * Stores the caller's list itself rather than a copy, so later edits to that list change the
     * row count and texts.
     */
    public AWSEastOrgAdapter(ArrayList<String> orgList, OnAwsEastItemClickListener onAwsEastItemClickListener) {
        this.orgList = orgList;
        this.onAwsEastItemClickListener = onAwsEastItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new AwsEastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AwsEastViewHolder)holder).onBind(position, onAwsEastItemClickListener);
    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class AwsEastViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public AwsEastViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }

        public void onBind(int position, OnAwsEastItemClickListener onAwsEastItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // A fresh handler is set on each bind, so a recycled holder first bound at 0 and
            // rebound at 4 reports 4 when tapped.
            txtOrgName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAwsEastItemClickListener.onItemClick(position);
                }
            });
        }
    }

    public interface OnAwsEastItemClickListener{
        void onItemClick(int position);
    }
}
