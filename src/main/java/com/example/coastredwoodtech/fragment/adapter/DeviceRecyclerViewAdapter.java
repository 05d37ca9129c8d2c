/*
 * Binds a list of Device objects to rows inflated from fragment_home_device_item, showing each
 * device's online or offline icon and its name. Tapping a row makes that device current in
 * MainActivity and starts MainActivity. The three lookup arrays share one index order, type minus
 * one. A device with no name gets a default of type label plus id, which is written back through
 * Device.setDeviceName so later binds reuse it.
 */
package com.example.coastredwoodtech.fragment.adapter;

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
    /**
     * All three arrays are indexed by device type minus one, so only types 1 to 3 have entries.
     */
    private final int[] onlineIcon = new int[3];                    // 用于获取在线图标
    private final int[] unOnlineIcon = new int[3];                    // 用于获取离线图标
    private final String[] deviceName = new String[3];                // 没有自己设置名称的话默认填充的名字
    private Context mContext;


    public DeviceRecyclerViewAdapter(List<Device> items, Context context) {
        mItems = items;
        mContext = context;

        // 设备在线图片
        onlineIcon[0] = R.mipmap.device_icon_zhiwuqiang;
        onlineIcon[1] = R.mipmap.device_icon_huapen;
        onlineIcon[2] = R.mipmap.device_icon_pingfeng;

        // 设备离线图片
        unOnlineIcon[0] = R.mipmap.offline_icon_zhiwuqiang;
        unOnlineIcon[1] = R.mipmap.offline_icon_huapen;
        unOnlineIcon[2] = R.mipmap.offline_icon_pingfeng;

        // 设备类型
        deviceName[0] = "植物墙";
        deviceName[1] = "智能花盆";
        deviceName[2] = "植物屏风";
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_home_device_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Device item = mItems.get(position);
        // Converts the 1-based type to an array index, e.g. type 2 gives index 1, the smart
        // flowerpot icon and label.
        int type = item.getType() - 1;

        // 先是更新设备在线或离线状态图标
        if (item.isOnline()) {
            holder.mIconView.setImageResource(onlineIcon[type]);
        } else {
            holder.mIconView.setImageResource(unOnlineIcon[type]);
        }

        // 再设置设备名称
        String name;
        // Device.getDeviceName turns a stored null into "", so the equals test is what catches
        // unnamed devices.
        if (item.getDeviceName().equals("") || item.getDeviceName() == null) {
            // Builds the label plus id, e.g. type 1 with id 5 gives "植物墙5". Device.setDeviceName
            // saves this name, so the next bind takes the else branch.
            name = String.format("%s%d", deviceName[type], item.getDeviceId());
            // 保存默认名称
            item.setDeviceName(name);
        } else {
            name = item.getDeviceName();
        }
        holder.mNameView.setText(name);


        // The device is stored statically before the activity starts, so MainActivity can read it
        // when it opens.
        holder.mView.setOnClickListener((v) -> {
            // 这里设置当前的设备
            MainActivity.setmDevice(item);
            Intent intent = new Intent(mContext, MainActivity.class);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Caches the icon and name views once per inflated row so binding does not search the layout
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final AppCompatImageView mIconView;
        final AppCompatTextView mNameView;

        public ViewHolder(View view) {
            super(view);
            this.mView = view;
            this.mIconView = view.findViewById(R.id.item_icon);
            this.mNameView = view.findViewById(R.id.item_name);
        }

        @Override
        public String toString() {
            return super.toString() + "'" + this.mNameView.getText() + '\'';
        }
    }
}
