/*
 * Binds a list of Device objects into rows that show an icon chosen by type and online status, a
 * display name and the numeric id. Tapping a row hands that device to MainActivity through its
 * static setter and opens MainActivity with the row's name as the "deviceName" extra.
 */
package com.example.coastredwoodtech.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.coastredwoodtech.MainActivity;
import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.objectBean.Device;

import java.util.List;

public class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<DeviceRecyclerViewAdapter.ViewHolder> {
    private final List<Device> mItems;
    private Context mContext;
    /**
     * Indexed by device type minus one, so types 1 to 3 map to slots 0 to 2. The three arrays keep
     * the same order of kinds.
     */
    private final int[] onlineIcon = new int[3];
    private final int[] unOnlineIcon = new int[3];
    private final String[] deviceName = new String[3];
    /**
     * Scratch value reused across binds. Each bind copies it into a final local before the click
     * listener captures it.
     */
    private String _deviceName;
    public DeviceRecyclerViewAdapter(List<Device> devices, Context context) {
        mItems = devices;
        mContext = context;
        onlineIcon[0] = R.mipmap.device_icon_zhiwuqiang;
        onlineIcon[1] = R.mipmap.device_icon_huapen;
        onlineIcon[2] = R.mipmap.device_icon_pingfeng;
        unOnlineIcon[0] = R.mipmap.offline_icon_zhiwuqiang;
        unOnlineIcon[1] = R.mipmap.offline_icon_huapen;
        unOnlineIcon[2] = R.mipmap.offline_icon_pingfeng;
        deviceName[0] = "植物墙";
        deviceName[1] = "智能花盆";
        deviceName[2] = "植物屏风";
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_list_device_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Device item = mItems.get(position);
        // A type outside 1..3 gives an index outside the arrays and throws.
        int type = item.getType() - 1;                                  //从0到2
        if (item.isOnline()) {
            holder.mIconView.setImageResource(onlineIcon[type]);  //根据不同的状态和类型，有不同的图标
        } else {
            holder.mIconView.setImageResource(unOnlineIcon[type]);
        }
        _deviceName = item.getDeviceName();

        // The name must not be null. An empty name is replaced by the type label followed by the
        // id, e.g. type 2 with id 15 gives "智能花盆15". It is written back to the item, so later
        // binds and the click handler see it.
        if (_deviceName.equals("")) {              //如果为空
            _deviceName = String.format("%s%d", deviceName[type], item.getDeviceId());  //重置名字为*** id
            item.setDeviceName(_deviceName);
        }

        holder.mNameView.setText(_deviceName);   //设备名称
        holder.mIdView.setText(String.format("%d", item.getDeviceId()));
        final String itemName = _deviceName;
        holder.mView.setOnClickListener(v -> {
            // Stored through MainActivity's static setter before startActivity, so it is in place
            // before the new activity is launched.
            MainActivity.setmDevice(item);
            Intent intent=new Intent(mContext,MainActivity.class);
            intent.putExtra("deviceName",itemName);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final AppCompatImageView mIconView;
        final AppCompatTextView mNameView;
        final AppCompatTextView mIdView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = (AppCompatImageView) view.findViewById(R.id.item_icon);
            mNameView = (AppCompatTextView) view.findViewById(R.id.item_name);
            mIdView = (AppCompatTextView) view.findViewById(R.id.item_id);
        }

        @Override
        public String toString() {
            return super.toString() + "'" + mNameView.getText() + "'";
        }
    }
}
