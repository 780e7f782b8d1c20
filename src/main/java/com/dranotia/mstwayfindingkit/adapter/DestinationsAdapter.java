/*
 * Shows destinations as RecyclerView rows, each with its name and an icon chosen by its type, and
 * passes a tapped row's item to the listener. Search text goes through the Filter, whose
 * performFiltering builds a list of rows whose names contain the text, ignoring case.
 * publishResults then makes that list the one the rows read and redraws them. The list given to
 * the constructor is the source for every filter pass and is never replaced.
 */
package com.dranotia.mstwayfindingkit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.dialog.DestinationsFragment;
import com.dranotia.mstwayfindingkit.model.DestinationsDisplayModel;

import java.util.ArrayList;
import java.util.List;

public class DestinationsAdapter extends RecyclerView.Adapter<DestinationsAdapter.ViewHolder> implements Filterable {
    /**
     * Unfiltered source list; every filter pass searches all of it, not just the rows shown now.
     */
    private final List<DestinationsDisplayModel> destinations;
    private final DestinationsFragment.DestinationsFragmentInteractor mListener;
    /**
     * Starts as the same list object as destinations, so all rows show until a filter is
     * published.
     */
    private List<DestinationsDisplayModel> destinationsFiltered;
    private String charString;

    public DestinationsAdapter(List<DestinationsDisplayModel> items, DestinationsFragment.DestinationsFragmentInteractor listener) {
        destinations = items;
        destinationsFiltered = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.destinations_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position indexes the filtered list: after filtering "lab", position 0 is the first
        // match, not the first destination.
        holder.mItem = destinationsFiltered.get(position);
        holder.mContentView.setText(destinationsFiltered.get(position).getName());
        // Any type other than Destination gets the microscope icon.
        if (holder.mItem.getType() == DestinationsDisplayModel.DestinationType.Destination) {
            holder.imageView.setImageResource(R.drawable.computer);
        } else {
            holder.imageView.setImageResource(R.drawable.microscope);
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing.
                if (null != mListener) {
                    mListener.onDestinationClick(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // If the constructor got a null list, the adapter shows zero rows.
        if (destinationsFiltered != null) {
            return destinationsFiltered.size();
        } else {
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                charString = charSequence.toString();
                List<DestinationsDisplayModel> result;
                if (charString.isEmpty()) {
                    // Empty text returns the source list object itself, so clearing the search
                    // shows every row again.
                    result = destinations;
                } else {
                    List<DestinationsDisplayModel> filteredList = new ArrayList<>();
                    for (DestinationsDisplayModel row : destinations) {
                        // case-insensitive name match
                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    // The field is set only in publishResults, on the main thread, together with
                    // notifyDataSetChanged.
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread; bind and count read the new list only after this swap.
                destinationsFiltered = (ArrayList<DestinationsDisplayModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView imageView;
        final TextView mContentView;
        /**
         * Rewritten on each bind, so the click handler sends the item bound to this holder at tap
         * time.
         */
        DestinationsDisplayModel mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            imageView = view.findViewById(R.id.destination_image);
            mContentView = view.findViewById(R.id.destination_name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
