/*
 * Shows a list of setting names, each row with a toggle that mirrors one boolean stored through
 * SharedPrefsUtils and writes changes back to it. getView fills in the label, sets the toggle from
 * the stored value, and only then attaches a listener that saves later changes. setToggledState
 * and updateItemState both match the row text against the same six string resources, so a label
 * that matches none of them is shown but is neither read nor saved.
 */
package com.dranotia.mistexperience.uberHelp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

public class GlobalSettingsAdapter extends ArrayAdapter {
    private Context context;
    private String[] globalList;
    private int globalItemLayout;

    public GlobalSettingsAdapter(Context context, int globalItemLayout,
                                 String[] globalList) {
        super(context, globalItemLayout, globalList);
        this.context = context;
        this.globalList = globalList;
        this.globalItemLayout = globalItemLayout;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        // A new view is inflated on every call and convertView is not used, so each row starts
        // with the layout's own toggle state rather than one left behind by another position.
        View globalItemView = LayoutInflater.from(context).inflate(globalItemLayout,
                parent, false);
        TextView txtItemName = globalItemView.findViewById(R.id.txt_item_name);
        ToggleButton btnToggle = globalItemView.findViewById(R.id.btn_toggle);
        txtItemName.setText(globalList[position]);
        // The stored state is applied before the listener exists, so this setChecked does not call
        // updateItemState and write the same value back.
        setToggledState(globalList[position], btnToggle);
        btnToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The label is looked up again by the captured position, so a tap writes whichever
                // setting that row's text names.
                updateItemState(globalList[position], isChecked);
            }
        });
        return globalItemView;
    }

    /**
     * Only ever turns the toggle on: a setting stored as false, or a label that matches no
     * resource, leaves the toggle as it was inflated. Labels are compared with equals against the
     * resource strings for the current configuration.
     */
    private void setToggledState(String item, ToggleButton btnToggle) {
        if (item.equals(context.getString(R.string.show_browser_alert)) && SharedPrefsUtils.getBrowserAlertState(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getString(R.string.show_available_associates)) && SharedPrefsUtils.getShowAvailableAssociates(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getString(R.string.ble_assets)) && SharedPrefsUtils.getBleAssetsState(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getString(R.string.discovered_assets)) && SharedPrefsUtils.getDiscoveredAssetsState(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getString(R.string.show_customers)) && SharedPrefsUtils.getShowCustomers(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getString(R.string.show_associates)) && SharedPrefsUtils.getShowAssociates(context)) {
            btnToggle.setChecked(true);
        }
    }

    private void updateItemState(String item, boolean isChecked) {
        // Only the browser alert shows a toast, and only when it is switched on; switching it off
        // stores false without a message.
        if (item.equals(context.getString(R.string.show_browser_alert))) {
            SharedPrefsUtils.setBrowserAlertState(context, isChecked);
            if (isChecked)
                Toast.makeText(context, context.getString(R.string.browser_alert_enabled_message), Toast.LENGTH_SHORT).show();
        } else if (item.equals(context.getString(R.string.show_available_associates))) {
            SharedPrefsUtils.setShowAvailableAssociates(context, isChecked);
        } else if (item.equals(context.getString(R.string.ble_assets))) {
            SharedPrefsUtils.setBleAssetsState(context, isChecked);
        } else if (item.equals(context.getString(R.string.discovered_assets))) {
            SharedPrefsUtils.setDiscoveredAssetsState(context, isChecked);
        } else if (item.equals(context.getString(R.string.show_customers))) {
            SharedPrefsUtils.setShowCustomers(context, isChecked);
        } else if (item.equals(context.getString(R.string.show_associates))) {
            SharedPrefsUtils.setShowAssociates(context, isChecked);
        }
    }

    @Override
    public int getCount() {
        // The count is the length of the constructor's array, the same array getView indexes by
        // position.
        return globalList.length;
    }
}
