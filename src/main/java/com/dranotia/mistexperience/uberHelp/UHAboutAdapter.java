/*
 * Shows a fixed array of strings as a RecyclerView list, one about_item row per entry. Each holder
 * binds its text view through ButterKnife when it is created, and binding a position only sets
 * that row's text.
 */
package com.dranotia.mistexperience.uberHelp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranotia.mistexperience.R;

public class UHAboutAdapter extends RecyclerView.Adapter{
    private String[] aboutList;

    public UHAboutAdapter(String[] aboutList) {
        this.aboutList = aboutList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.about_item, parent, false);
        return new AboutViewHolder(itemView);
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates AboutViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        ((AboutViewHolder)holder).onBind(position);
    }

    @Override
    public int getItemCount() {
        return aboutList.length;
    }

    /**
     * Inner rather than static, so onBind can read the adapter's aboutList.
     */
    class AboutViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.txt_item_name)
        TextView txtItemName;

        public AboutViewHolder(View aboutItemView) {
            super(aboutItemView);
            ButterKnife.bind(this, aboutItemView);
        }

        private void onBind(int position) {
            txtItemName.setText(aboutList[position]);
        }
    }
}
