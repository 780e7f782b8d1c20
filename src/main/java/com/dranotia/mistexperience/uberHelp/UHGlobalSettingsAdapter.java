/*
 * A RecyclerView list of settings: each row shows a setting name and a toggle tied to one boolean
 * stored through SharedPrefsUtils. Binding a row reads the stored value into the toggle and then
 * attaches a listener that writes changes back, so reused rows show and save the right setting.
 * The six settings are found by comparing the row text with string resources, and setToggledState
 * and updateItemState use the same six. updateBrowserToggle lets outside code turn the browser
 * alert off and refresh every row.
 */
package com.dranotia.mistexperience.uberHelp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.util.SharedPrefsUtils;

public class UHGlobalSettingsAdapter extends RecyclerView.Adapter {
    private Context context;
    private String[] menuItems;
    /**
     * Only the views of the last created holder are kept in these fields; binding uses each
     * holder's own views.
     */
    private TextView txtItemName;
    private ToggleButton btnToggle;

    public UHGlobalSettingsAdapter(Context context, String[] menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses notification_list_item, whatever the viewType.
        View itemView = LayoutInflater.from(context).inflate(R.layout.notification_list_item,
                parent, false);
        btnToggle = itemView.findViewById(R.id.btn_toggle);
        txtItemName = itemView.findViewById(R.id.txt_item_name);

        // Only this holder type is created, so the cast in onBindViewHolder holds.
        return new GloablNotificationsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((GloablNotificationsViewHolder)holder).onBind(position);
    }

    @Override
    public int getItemCount() {
        // The count is the length of the given array, which onBind indexes by position.
        return menuItems.length;
    }

    public class GloablNotificationsViewHolder extends RecyclerView.ViewHolder  {

        public GloablNotificationsViewHolder(View itemView) {
            super(itemView);
        }

        public void onBind(final int position) {
            final TextView txtItemName = itemView.findViewById(R.id.txt_item_name);
            final ToggleButton btnToggle = itemView.findViewById(R.id.btn_toggle);
            txtItemName.setText(menuItems[position]);
            // Clearing the old listener first matters for reused rows: setToggledState calls
            // setChecked, which would otherwise fire the listener left from the earlier position
            // and write that position's setting.
            btnToggle.setOnCheckedChangeListener(null);
            setToggledState(menuItems[position], btnToggle);
            btnToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is fixed when the row is bound; rebinding a reused holder
                    // replaces this listener.
                    updateItemState(menuItems[position], isChecked);
                }
            });
        }
    }

    /**
     * Public so updateBrowserToggle can call it. A row whose setting is off has its toggle turned
     * off, so a reused row keeps no stale state.
     */
    public void setToggledState(String item, ToggleButton btnToggle) {
        if (item.equals(context.getResources().getString(R.string.show_browser_alert)) && SharedPrefsUtils.getBrowserAlertState(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getResources().getString(R.string.show_available_associates)) && SharedPrefsUtils.getShowAvailableAssociates(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getResources().getString(R.string.ble_assets)) && SharedPrefsUtils.getBleAssetsState(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getResources().getString(R.string.discovered_assets)) && SharedPrefsUtils.getDiscoveredAssetsState(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getResources().getString(R.string.show_customers)) && SharedPrefsUtils.getShowCustomers(context)) {
            btnToggle.setChecked(true);
        } else if (item.equals(context.getResources().getString(R.string.show_associates)) && SharedPrefsUtils.getShowAssociates(context)) {
            btnToggle.setChecked(true);
        } else {
            btnToggle.setChecked(false);
        }
    }

    private void updateItemState(String item, boolean isChecked) {
        // Labels that match none of the six resources are ignored, so nothing is written for them.
        // Only enabling the browser alert shows a toast.
        if (item.equals(context.getResources().getString(R.string.show_browser_alert))) {
            SharedPrefsUtils.setBrowserAlertState(context, isChecked);
            if (isChecked)
                Toast.makeText(context, context.getString(R.string.browser_alert_enabled_message), Toast.LENGTH_SHORT).show();
        } else if (item.equals(context.getResources().getString(R.string.show_available_associates))) {
            SharedPrefsUtils.setShowAvailableAssociates(context, isChecked);
        } else if (item.equals(context.getResources().getString(R.string.ble_assets))) {
            SharedPrefsUtils.setBleAssetsState(context, isChecked);
        } else if (item.equals(context.getResources().getString(R.string.discovered_assets))) {
            SharedPrefsUtils.setDiscoveredAssetsState(context, isChecked);
        } else if (item.equals(context.getResources().getString(R.string.show_customers))) {
            SharedPrefsUtils.setShowCustomers(context, isChecked);
        } else if (item.equals(context.getResources().getString(R.string.show_associates))) {
            SharedPrefsUtils.setShowAssociates(context, isChecked);
        }
    }

    /**
     * Stores false for the browser alert, then rebinds the rows, so the browser alert's own
     * toggle shows it off.
     */
    public void updateBrowserToggle() {
        SharedPrefsUtils.setBrowserAlertState(context, false);
        // The value is stored before the refresh, so rebinding reads false. Since onBind clears
        // each listener before calling setChecked, the refresh itself writes nothing back.
        notifyDataSetChanged();
    }
}
