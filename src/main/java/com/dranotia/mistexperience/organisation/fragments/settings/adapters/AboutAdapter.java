package com.dranotia.mistexperience.organisation.fragments.settings.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranotia.mistexperience.R;

/*
 * About List
 */
public class AboutAdapter extends RecyclerView.Adapter {

    /**
     * The holders read this array at bind time. It must be non-null, because getItemCount reads
     * its length.
     */
    private String aboutList[];

    public AboutAdapter(String[] aboutList) {
        this.aboutList = aboutList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.about_item, parent, false);
        return new AboutViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((AboutViewHolder) holder).onBind(position);
    }

    @Override
    public int getItemCount() {
        return aboutList.length;
    }

    /**
     * Replaces the array without notifying the adapter, so the rows change only once the caller
     * triggers a refresh.
     */
    public void setAboutList(String[] aboutList) {
        this.aboutList = aboutList;
    }

    class AboutViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.txt_item_name)
        TextView txtItemName;

        public AboutViewHolder(View itemView) {
            super(itemView);
            // Fills txtItemName through this holder's binding class.
            ButterKnife.bind(this, itemView);
        }

        private void onBind(int position) {
            // Reads the outer adapter's current array, so a replaced list takes effect on the next
            // bind of this row.
            txtItemName.setText(aboutList[position]);
        }
    }
}
