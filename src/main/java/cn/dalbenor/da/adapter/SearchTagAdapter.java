/*
 * Feeds the add-tag search result list: each row shows a found device's name, MAC, a signal icon
 * from its current RSSI and a model logo picked from its publish id. The add button stores the
 * device and default distance settings when the store lacks them, then drops the row from the
 * list, which is the caller's own list object, and redraws. The model string set while drawing is
 * written onto the same DeviceInfo that the add button inserts.
 */
package cn.dalbenor.da.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.BleDevice;
import app.ble.BleFacade;

import cn.dalbenor.device.DeviceAlertManager;
import cn.dalbenor.device.R;
import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.store.DistanceDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Search tag adapter used for AddTag activity.
 * Adapter for the search result from add tag view
 */
public class SearchTagAdapter extends BaseAdapter {

    /**
     * Holds the reference passed to the constructor; the add button removes from it, so the
     * caller's list shrinks too.
     */
    List<DeviceInfo> items = new ArrayList<DeviceInfo>();	// Array of device info detail
    final Context context;                    // Activity context

    public SearchTagAdapter(List<DeviceInfo> items, Context ctx){
        this.items = items;
        this.context = ctx;
    }

    // Checks how many items in list
    @Override
    public int getCount() {
        // A null list counts as empty here, but getItem and getView need a non-null list.
        return this.items == null ? 0 : this.items.size();
    }

    // Gets item at certain position
    @Override
    public Object getItem(int position) {
        // Positions outside the list give null instead of an exception.
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        else {
            return null;
        }
    }

    // Gets item ID at certain position
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Gets view of the result item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. View holder type for layout optimization
        SearchViewHolder holder;

        // 2. Sets view
        if (convertView == null) {
            // Rows are inflated once and their child views cached in a holder on the view's tag,
            // so recycled rows skip findViewById.
            convertView = View.inflate(context, R.layout.item_search_tag_list, null);
            holder = new SearchViewHolder();
            holder.addButton = convertView.findViewById(R.id.rl_add);

            holder.logoView = convertView.findViewById(R.id.iv_tagList_devices_logo);
            holder.nameView = convertView.findViewById(R.id.tv_tagList_name);
            holder.macView = convertView.findViewById(R.id.tv_tagList_mac);
            holder.signalView = convertView.findViewById(R.id.iv_search_tag_signal);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        // 3. Loads the device info
        final DeviceInfo info;
        // An out-of-range position draws an empty DeviceInfo, whose defaults fill the row.
        if (position >= 0 && position < items.size()) {
            info = items.get(position);
        }
        else {
            info = new DeviceInfo();
        }

        // 4. Sets signal icon
        BleDevice device = BleFacade.getDevice(info.mac);
        // A device BleFacade does not know gets the level-0 signal icon.
        if (device != null) {
            int signalLevel = BleFacade.calculateSignalLevel(-60, -107.0f, device.getRssi());
            int resId = signalIconRes(signalLevel);
            holder.signalView.setImageResource(resId);
        } else {
            holder.signalView.setImageResource(signalIconRes(0));
        }

        // 5. Sets view
        holder.nameView.setText(info.name);

        if(position>=0 && position<this.items.size()){
            String mac = items.get(position).mac;
            holder.macView.setText(mac);
        }

        // Publish ids pick the model: 2, 3 and 1000 to 1999 map to the second model string, other
        // ids below 1000 to the first; for example 500 gives the first, 1500 or 3 the second, and
        // 2500 leaves info.model as it was.
        int publishId = DeviceAlertManager.getPublishId(device);
        if (publishId < 1000 && publishId != 2 && publishId != 3) {
            info.model = "JW1300";
        }
        else if (publishId >= 1000 && publishId < 2000 || publishId == 2 || publishId == 3) {
            info.model = "JW1409";
        }

        // Only the two model strings set a logo; other values set none.
        if (info.model.equalsIgnoreCase("JW1300")) {
            holder.logoView.setImageResource(R.drawable.jw1300);
        } else if (info.model.equalsIgnoreCase("JW1409") ) {
            holder.logoView.setImageResource(R.drawable.jw1409);
        }

        // A fresh listener replaces the recycled row's old one, so the button always acts on this
        // row's info.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both inserts are guarded by existence checks, so adding a device already stored
                // neither duplicates it nor overwrites its settings.
                if (!DeviceDao.existsByMac(info.mac)) {
                    // Insert device
                    DeviceDao.insert(info);
                }

                if (!DistanceDao.existsByMac(info.mac)) {
                    // Inserts default settings for the device
                    DistanceDao.insertDefault(info.mac);
                }

                // After the item added into system database, then remove the current item from list
                items.remove(info);
                // The entry is removed through List.remove(Object), then the list redraws without
                // the added row.
                notifyDataSetChanged();	// Update data updated
                Toast.makeText(context, context.getString(R.string.add_tag_tag_is_added), Toast.LENGTH_SHORT).show();
            }
        });

        return convertView;
    }

    // Get signal icon resource ID
    private int signalIconRes(final int level) {

        // Levels 1 to 5 pick their own icon; any other value, such as 0 or a negative, keeps the
        // level-0 icon.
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

    // Search item view holder
    class SearchViewHolder{
        RelativeLayout addButton;
        TextView nameView;
        TextView macView;
        ImageView logoView;
        ImageView signalView;
    }
}
