/*
 * Backs the saved-tag list: tags holds what the owner loaded from the store, and filter copies the
 * entries whose name contains a search key into filtered, which alone drives the count, the items
 * and the rows. Each row combines stored fields (name, alert flag, publish id, MAC), the alert
 * distance from DistanceDao, and live readings from the BleFacade device for that MAC: battery,
 * signal icon and estimated distance. The alert toggle in a row flips and saves the flag on the
 * shared DeviceInfo. The list shows nothing until filter has been called at least once.
 */
package cn.dalbenor.da.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.BleDevice;
import app.ble.BleFacade;

import cn.dalbenor.device.AppManager;
import cn.dalbenor.device.DeviceAlertManager;
import cn.dalbenor.device.DistanceAlarmApplication;
import cn.dalbenor.device.R;
import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.model.DeviceSettings;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.store.DistanceDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tag list adapter used for taglist activity.
 * Base on list of saved devices to build list item view.
 */
public class TagListAdapter extends BaseAdapter {

    /**
     * Public so the activity can swap in a fresh query; the change shows only after filter runs
     * again.
     */
    public List<DeviceInfo> tags;							  // Stored devices in database
    private Context context;                                  // Activity context (Activity_taglist)
    /**
     * Rebuilt in place by filter; positions in getItem and getView index this list, not tags.
     */
    private ArrayList<DeviceInfo> filtered;                 // Filtered device array

    public TagListAdapter(List<DeviceInfo> tags, Context context) {
        this.tags = tags;
        this.context = context;
        filtered = new ArrayList<DeviceInfo>();
    }

    // Filter to get proper list of devices to be displayed
    public void filter (String key) {
        // key must be non-null because trim runs first. Matching is a case-insensitive substring
        // test on the name: key "ba" keeps a tag named "Bag" and drops one with a null name, while
        // a blank key keeps every tag.
        key = key.trim().toLowerCase();
        filtered.clear();
        if (key == null || key.trim().isEmpty()) {
            filtered.addAll(tags);
        }
        else {
            for (DeviceInfo info : tags) {
                if (null != info.name && info.name.toLowerCase().contains(key.toLowerCase())) {
                    filtered.add(info);
                }
            }
        }

        notifyDataSetChanged();
    }

    // Checks how many items in list
    @Override
    public int getCount() {
        return (this.filtered==null ? 0 : filtered.size());
    }

    // Get item at certain position
    @Override
    public Object getItem(int position) {
        // Positions must be below getCount; no range check is made here.
        return filtered.get(position);
    }

    // Gets item ID at certain position
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        TagViewHolder holder;

        // Register view holder attributes
        if (view == null) {
            // Gets device view
            view = View.inflate(this.context, R.layout.item_tag_list, null);

            holder = new TagViewHolder();

            // Assign attribute value to view holder
            holder.logoView = view.findViewById(R.id.iv_tagList_devices_logo);
            holder.nameView = view.findViewById(R.id.tv_tagList_name);
            holder.alertSwitchView = view.findViewById(R.id.iv_tagList_alertSwitchButton);

            holder.firmwareView = view.findViewById(R.id.tv_fw_publish_id_value);        // firmware version
            holder.batteryView = view.findViewById(R.id.tv_tagList_batteryValue);          // battery value
            holder.signalView = view.findViewById(R.id.iv_tagList_signal);                // signal strength
            holder.distanceView = view.findViewById(R.id.tv_tagList_distance);             // distance of target
            holder.sensitivityView = view.findViewById(R.id.tv_alert_sensitivity_value);   // alert setup sensitivity

            holder.macView = view.findViewById(R.id.tv_tagList_mac_value);                 // MAC value

            view.setTag(holder);
        } else {
            holder = (TagViewHolder) view.getTag();
        }

        final DeviceInfo info;
        // Out-of-range positions draw a blank DeviceInfo instead of failing.
        if( pos>=0 && pos< filtered.size() ) {
            info = filtered.get(pos);
        }
        else {
            info = new DeviceInfo();
        }

        final BleDevice device = BleFacade.getDevice(info.mac);

        // A device BleFacade does not know is replaced by a new BleDevice for the MAC, so the
        // battery, signal and distance code below always has an object to read.
        final BleDevice rowDevice = (device==null ? new BleDevice(info.mac) : device);
        // Unknown models clear the logo, so a recycled row does not keep another tag's image.
        if (info.model.equalsIgnoreCase("JW1300")) {
            holder.logoView.setImageResource(R.drawable.jw1300);
        } else if (info.model.equalsIgnoreCase("JW1409")) {
            holder.logoView.setImageResource(R.drawable.jw1409);
        } else {
            holder.logoView.setImageDrawable(null);
        }

        holder.nameView.setText(info.name);

        if (info.needAlert) {
            holder.alertSwitchView.setImageResource(R.drawable.kaiguan_open);
        } else {
            holder.alertSwitchView.setImageResource(R.drawable.kaiguan_close);
        }

        // Captured so the click listener updates this row's icon; the listener itself is replaced
        // each time the row is drawn.
        final TagViewHolder rowHolder = holder;
        holder.alertSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag on the filtered entry, which is the same object held in tags,
                // saves it, and swaps the icon at once instead of waiting for the next redraw.
                info.needAlert = !info.needAlert;

                DeviceDao.update(info);

                if(info.needAlert){
                    rowHolder.alertSwitchView.setImageResource(R.drawable.kaiguan_open);
                    // The toast uses AppManager's current activity as its context; the text comes
                    // from the application's resources.
                    Context activity = AppManager.getInstance().currentActivity();

                    Toast.makeText(activity, DistanceAlarmApplication.getInstance().getString(R.string.tag_list_phone_alert_enabled), Toast.LENGTH_SHORT).show();
                }
                else{
                    rowHolder.alertSwitchView.setImageResource(R.drawable.kaiguan_close);
                    Context activity = AppManager.getInstance().currentActivity();
                    Toast.makeText(activity, DistanceAlarmApplication.getInstance().getString(R.string.tag_list_phone_alert_disabled), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Firmware version
        int fwVer = info.publishId;
        holder.firmwareView.setText(fwVer + "");

        // Alert sensitivity
        DeviceSettings set = DistanceDao.findByMac(info.mac);
        // An alert distance is shown only when settings exist for the MAC; otherwise the field is
        // cleared, so a recycled row shows no stale value.
        if( set!=null ) {
            int dist = set.alertDistance;
            holder.sensitivityView.setText(dist + "");
        } else {
            holder.sensitivityView.setText("");
        }

        // Battery
        int power = -1;
        // power starts at -1; a negative battery hides the text with INVISIBLE, which keeps its
        // space in the row.
        if( rowDevice !=null ) {
            power = DeviceAlertManager.getBattery(rowDevice);
        }
        holder.batteryView.setText(power+"%");
        holder.batteryView.setVisibility(power<0 ? View.INVISIBLE : View.VISIBLE);

        // Signal
        int signalLevel = 0;
        // The level comes from the same call and thresholds as the search adapter, so both lists
        // show the same icon for a given RSSI.
        signalLevel = BleFacade.calculateSignalLevel(-60, -107.0f, rowDevice.getRssi());
        int resId = signalIconRes(signalLevel);
        holder.signalView.setImageResource(resId);

        // Distance
        double meter = BleFacade.calculateDistance(rowDevice.getRssi(), 3.5f, -85);
        String distStr = "";
        // Distances over 50 show the far string; others print with one decimal under Locale.US, so
        // the separator is a dot, e.g. 3.27 gives "3.3m".
        if( meter>50 ) {
            distStr = DistanceAlarmApplication.getInstance().getString(R.string.tag_list_far);
        }
        else {
            distStr = String.format(Locale.US, "%.1fm", meter);
        }
        holder.distanceView.setText(distStr);

        //MAC
        holder.macView.setText(info.mac);

        return view;
    }

    // View holder that is used to build item
    class TagViewHolder {
        ImageView alertSwitchView;

        TextView sensitivityView;
        TextView nameView;              // Target name

        TextView batteryView;           // Target battery status
        ImageView signalView;           // Target signal strength icon

        TextView distanceView;          // Target distance text
        TextView firmwareView;          // Target firmware version

        TextView macView;               // Target MAC

        ImageView logoView;             // Target model icon
    }

    // Gets resource ID of signal icon
    private int signalIconRes(final int level) {

        // Same mapping as the search adapter: 1 to 5 pick their own icon, anything else the
        // level-0 one.
        int res = R.drawable.xinhao_0;
        switch (level) {
            case 5:
                res = R.drawable.xinhao_5;
                break;
            case 4:
                res = R.drawable.xinhao_4;
                break;
            case 3:
                res = R.drawable.xinhao_3;
                break;
            case 2:
                res = R.drawable.xinhao_2;
                break;
            case 1:
                res = R.drawable.xinhao_1;
                break;
        }
        return res;
    }
}
