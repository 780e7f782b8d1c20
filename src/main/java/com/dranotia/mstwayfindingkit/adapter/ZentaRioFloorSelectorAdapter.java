package com.dranotia.mstwayfindingkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranotia.mstwayfindingkit.R;
import com.dranotia.mstwayfindingkit.model.MSTZentarioFloor;

import java.util.List;

/**
 * Adapter for the Zentario Floor Selector
 */
public class ZentaRioFloorSelectorAdapter extends ArrayAdapter<MSTZentarioFloor> {

    private List<MSTZentarioFloor> floors;
    private final Context context;

    /**
     * Adapter for the Zentario Floor Selector
     *
     * @param context  context used to resolve strings
     * @param resource layout resource
     * @param objects  map floors
     */
    public ZentaRioFloorSelectorAdapter(Context context, int resource, List<MSTZentarioFloor> objects) {
        super(context, resource, objects);
        // getCount and getItem read this list, so getFloors returns what the spinner shows, also
        // after setFloors.
        floors = objects;
        this.context = context;
    }

    @Override
    public int getCount() {
        return floors.size();
    }

    @Override
    public MSTZentarioFloor getItem(int position) {
        return floors.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This is the default spinner view, showing just the selected floor
        MSTZentarioFloor floor = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.floor_selector_spinner_item, parent, false);
        }
        TextView floorTextView = (TextView) convertView.findViewById(R.id.floor_item);
        // A null item shows "Unknown". A floor whose getFloor() returns null would still throw.
        floorTextView.setText(floor != null ? floor.getFloor().getName() : "Unknown");
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // This is the view shown when opening the dropdown
        MSTZentarioFloor floor = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.floor_selector_spinner_item_dropdown, parent, false);
        }
        TextView floorTextView = (TextView) convertView.findViewById(R.id.floor_item_drop);
        TextView levelTextView = (TextView) convertView.findViewById(R.id.floor_item_drop_level_indicator);
        floorTextView.setText(floor != null ? floor.getFloor().getName() : "Unknown");
        // The level marker is blank for every floor except the one the user is on, so a reused row
        // never keeps a stale marker.
        levelTextView.setText(floor != null && floor.isUserAtThisFloor() ? this.context.getString(R.string.current_level) : "");
        return convertView;
    }

    /**
     * Get the list of floors
     *
     * @return list of floors
     */
    public List<MSTZentarioFloor> getFloors() {
        return floors;
    }

    /**
     * Set the list of floors and update the adapter to reflect changes.
     *
     * @param floors to set in the adapter
     */
    public void setFloors(List<MSTZentarioFloor> floors) {
        this.floors = floors;
        this.notifyDataSetChanged();
    }
}
