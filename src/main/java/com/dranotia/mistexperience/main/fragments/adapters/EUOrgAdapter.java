/*
 * Displays each string of an organization list as one org_list_item row in a RecyclerView and
 * tells the caller which position was tapped. The constructor supplies both the list and the click
 * listener; binding reads the string at the given position and attaches a handler that reports
 * that position.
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

public class EUOrgAdapter extends RecyclerView.Adapter {

    private ArrayList<String> orgList;
    private OnEuItemClickListener onEuItemClickListener;
    public EUOrgAdapter(ArrayList<String> orgList, OnEuItemClickListener onEuItemClickListener) {
        this.orgList = orgList;
        this.onEuItemClickListener = onEuItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_list_item, parent, false);
        // onBindViewHolder casts holders to EUViewHolder, which holds because this method returns
        // only that type whatever viewType is.
        return new EUViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((EUViewHolder)holder).onBind(position, onEuItemClickListener);
    }

    @Override
    public int getItemCount() {
        return orgList.size();
    }

    class EUViewHolder extends RecyclerView.ViewHolder{

        TextView txtOrgName;

        public EUViewHolder(@NonNull View itemView) {
            super(itemView);

            // Looked up once per holder, so each rebind reuses the TextView instead of searching
            // the row again.
            this.txtOrgName = itemView.findViewById(R.id.txt_org_name);
        }
        public void onBind(int position, OnEuItemClickListener onEuItemClickListener){
            txtOrgName.setText(orgList.get(position));
            txtOrgName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEuItemClickListener.onItemClick(position);
                }
            });
        }
    }

    /**
     * Receives the position of the row as of its last bind, not the name.
     */
    public interface OnEuItemClickListener{
        void onItemClick(int position);
    }
}
