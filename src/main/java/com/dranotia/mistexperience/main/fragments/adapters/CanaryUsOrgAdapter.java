/*
 * Binds a list of organization name strings to RecyclerView rows inflated from org_list_item and
 * forwards a tap on a row's name to the listener as that row's position. The list and listener
 * come in through the constructor and are read by the holder during binding.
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

public class CanaryUsOrgAdapter extends RecyclerView.Adapter {

    private ArrayList<String> orgList;
    private OnCanaryUsItemClickListener onCanaryUsItemClickListener;
    public CanaryUsOrgAdapter(ArrayList<String> orgList, OnCanaryUsItemClickListener onCanaryUsItemClickListener) {
        this.orgList = orgList;
        this.onCanaryUsItemClickListener = onCanaryUsItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params while
        // leaving the attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        return new CanaryUsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CanaryUsViewHolder)holder).onBind(position, onCanaryUsItemClickListener);
    }

    @Override
    public int getItemCount() {
        // The row count equals the list size, so an empty list shows no rows.
        return orgList.size();
    }

    class CanaryUsViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public CanaryUsViewHolder(@NonNull View itemView) {
            super(itemView);

            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }
        public void onBind(int position, OnCanaryUsItemClickListener onCanaryUsItemClickListener){
            txtOrgName.setText(orgList.get(position));
            // The lambda captures the position passed to this bind, which is why every rebind sets
            // a new listener.
            txtOrgName.setOnClickListener(v -> onCanaryUsItemClickListener.onItemClick(position));
        }
    }

    public interface OnCanaryUsItemClickListener{
        void onItemClick(int position);
    }
}
