/*
 * Lists notification settings as rows, each with a label and a toggle. Each row position maps to
 * one SharedPrefsUtils preference: 0 is BLE assets, 1 is SDK clients, 2 is discovered assets and 3
 * is browser alerts. Binding a row sets its toggle from the stored value. Flipping a toggle writes
 * the new value and then calls the OnToggleClicked callback. setToggledState, enableItem and
 * disableItem share the same position-to-preference mapping, so any change in row order must be
 * made in all three.
 */
package com.dranotia.mistexperience.organisation.fragments.settings.adapters;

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

public class NotificationsMenuAdapter extends RecyclerView.Adapter {

    private String[] notificationMenuList;
    /**
     * Called after every user toggle change, once the preference has been written.
     */
    private OnToggleClicked onToggleClicked;
    /**
     * These two fields hold the views of the most recently created row and are overwritten on each
     * onCreateViewHolder. onBind looks up its own row's views instead.
     */
    private TextView txtItemName;
    private ToggleButton btnToggle;
    /**
     * Used for every SharedPrefsUtils read and write and for the browser alert toast.
     */
    private Context context;

    public NotificationsMenuAdapter(Context context, String[] notificationMenuList,
                                    OnToggleClicked onToggleClicked) {
        this.notificationMenuList = notificationMenuList;
        this.onToggleClicked = onToggleClicked;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.notification_list_item, parent, false);
        btnToggle = itemView.findViewById(R.id.btn_toggle);
        txtItemName = itemView.findViewById(R.id.txt_item_name);
        return new NotificationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((NotificationViewHolder) holder).onBind(position, onToggleClicked);
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list instead of an exception.
        return notificationMenuList != null ? notificationMenuList.length : 0 ;
    }

    /**
     * Stores browser alerts as off, then runs the position 3 branch on btnToggle, the toggle of
     * the most recently created row. If that row's listener is attached and the checked state
     * changes, setChecked fires the listener, which writes that row's own preference and calls
     * onToggleClicked.
     */
    public void updateBrowserToggle() {
        SharedPrefsUtils.setBrowserAlertState(context, false);
        setToggledState(3, btnToggle);
    }

    public interface OnToggleClicked {
        void onToggleClicked();
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder  {

        public NotificationViewHolder(View itemView) {
            super(itemView);
        }

        public void onBind(final int pos, final OnToggleClicked onToggleClicked) {
            // Binding uses this holder's own views.
            final TextView txtItemName = itemView.findViewById(R.id.txt_item_name);
            final ToggleButton btnToggle = itemView.findViewById(R.id.btn_toggle);
            txtItemName.setText(notificationMenuList[pos]);
            // The previous listener is detached first so that setToggledState cannot fire it.
            // Otherwise binding could write a preference and call onToggleClicked for whichever
            // row last used this view.
            btnToggle.setOnCheckedChangeListener(null);
            setToggledState(pos, btnToggle);
            btnToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // b is the new checked state. For example, checking row 2 stores discovered
                    // assets as true.
                    if (b) {
                        enableItem(pos);
                    } else {
                        disableItem(pos);
                    }
                    // Runs after the preference write, so the callback sees the updated value.
                    onToggleClicked.onToggleClicked();
                }
            });
        }
    }

    /**
     * Positions 0 to 2 only check the toggle when their preference is on and leave it unchanged
     * otherwise. Position 3 sets the toggle in both directions. Other positions change nothing.
     */
    private void setToggledState(final int pos, ToggleButton btnToggle) {
        switch (pos) {
            case 0: {
                if (SharedPrefsUtils.getBleAssetsState(context))
                    btnToggle.setChecked(true);
                break;
            }
            case 1: {
                if (SharedPrefsUtils.getSDKClientsState(context))
                    btnToggle.setChecked(true);
                break;
            }
            case 2: {
                if(SharedPrefsUtils.getDiscoveredAssetsState(context))
                    btnToggle.setChecked(true);
                break;
            }
            case 3: {
                if(SharedPrefsUtils.getBrowserAlertState(context))
                    btnToggle.setChecked(true);
                else
                    btnToggle.setChecked(false);
                break;
            }
        }
    }

    /**
     * Stores false for the preference at pos. Positions outside 0 to 3 write nothing.
     */
    private void disableItem(final int pos) {
        switch (pos) {
            case 0: {
                SharedPrefsUtils.setBleAssetsState(context, false);
                break;
            }
            case 1: {
                SharedPrefsUtils.setSDKClientsState(context, false);
                break;
            }
            case 2: {
                SharedPrefsUtils.setDiscoveredAssetsState(context, false);
                break;
            }
            case 3: {
                SharedPrefsUtils.setBrowserAlertState(context, false);
                break;
            }
        }
    }

    private void enableItem(int pos) {
        switch (pos) {
            case 0: {
                SharedPrefsUtils.setBleAssetsState(context, true);
                break;
            }
            case 1: {
                SharedPrefsUtils.setSDKClientsState(context, true);
                break;
            }
            case 2: {
                SharedPrefsUtils.setDiscoveredAssetsState(context, true);
                break;
            }
            case 3: {
                SharedPrefsUtils.setBrowserAlertState(context, true);
                // Only enabling browser alerts shows a confirmation toast; disabling it shows
                // nothing.
                Toast.makeText(context, context.getString(R.string.browser_alert_enabled_message),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
