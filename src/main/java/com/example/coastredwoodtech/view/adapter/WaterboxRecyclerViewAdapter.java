/*
 * Binds WaterBox records into cards that show water and fertiliser amounts in litres, a device
 * name, hours of use left and a warning banner. Each bind derives one warning state from the two
 * amounts. It then fills the name, the remaining time and the banner through separate helpers. Row
 * clicks are given an empty listener.
 */
package com.example.coastredwoodtech.view.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.objectBean.WaterBox;

import java.util.List;

public class WaterboxRecyclerViewAdapter extends RecyclerView.Adapter<WaterboxRecyclerViewAdapter.ViewHolder> {
    private final List<WaterBox> mItems;
    private Context mContext;
    /**
     * Labels indexed by box type minus one, used only for the default name.
     */
    private final String[] deviceName = new String[3];

    public WaterboxRecyclerViewAdapter(List<WaterBox> waterBoxes, Context context) {
        mItems = waterBoxes;
        mContext = context;
        deviceName[0] = "植物墙";
        deviceName[1] = "智能花盆";
        deviceName[2] = "植物屏风";
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_list_wtaerbox_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final WaterBox item = mItems.get(position);
        //最终警告状态
        //1表示无异常，2需加水，3需加肥；
        int flag = 1;


        //有可能出现水/肥有量为0
        float ecValue=item.getEcValue();
        float waterValue=item.getWaterValue();
        holder.waterValueTV.setText(String.format("%.2f L",waterValue));
        holder.fertilityValueTV.setText(String.format("%.2f L",ecValue));


        //设置警告状态
        if (ecValue <= 1.0f) {
            flag = 3;
        } else if (waterValue <= 1.0f) {
            flag = 2;
        }

        //设置设备名称
        setName(item, holder);

        //设置剩余使用时长
        setLastUseTime(item.getWaterValue(), holder);

        //设置警告view
        setWarningView(flag, holder);


        holder.mView.setOnClickListener(v -> {

        });
    }

    private void setName(WaterBox waterBox, ViewHolder holder) {
        String device_name = waterBox.getDeviceName();

        if (device_name.equals("")) {//如果为空
            holder.mNameView.setText(String.format("%s%d的第%d个水箱", deviceName[waterBox.getType() - 1], waterBox.getDeviceId(), waterBox.getLine()));   //设备名称
        } else {
            holder.mNameView.setText(device_name);
        }
    }

    /**
     * Hours are water divided by 0.8, truncated toward zero by the int cast. So 2.0 L gives 2.5
     * and shows 2小时, and under 0.8 L shows 0.
     */
    private void setLastUseTime(float water, ViewHolder holder) {
        //time 以小时为单位
        int time = (int) (water / 0.8);

        holder.lastUseTimeTV.setText(String.format("%d小时", time));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Flags 1 to 3 each set the banner's visibility, so a recycled card does not keep an old
     * warning. Any other flag leaves the banner unchanged.
     */
    private void setWarningView(int flag, ViewHolder holder) {
        //1表示无异常，2需加水，3需加肥；
        switch (flag) {
            case 1://无异常
                holder.warningView.setVisibility(View.GONE);
                return;
            case 2://需加水
                holder.warningTV.setText("待加水");
                holder.warningView.setVisibility(View.VISIBLE);
                return;
            case 3://需加肥
                holder.warningTV.setText("待加肥");
                holder.warningView.setVisibility(View.VISIBLE);
                return;
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final AppCompatTextView mNameView;  //设备名称
        final AppCompatTextView waterValueTV;  //水量值
        final AppCompatTextView fertilityValueTV;  //肥力值
        final AppCompatTextView lastUseTimeTV; //剩余使用时长
        final CardView warningView;  //警告视图
        final AppCompatTextView warningTV;  //警告提示

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = (AppCompatTextView) view.findViewById(R.id.item_name);
            warningView = (CardView) view.findViewById(R.id.warring_view);
            warningTV = (AppCompatTextView) view.findViewById(R.id.warring_text);
            waterValueTV = (AppCompatTextView) view.findViewById(R.id.shuiliang_value);
            fertilityValueTV = (AppCompatTextView) view.findViewById(R.id.feili_value);
            lastUseTimeTV = (AppCompatTextView) view.findViewById(R.id.shichang_value);

        }

        @Override
        public String toString() {
            return super.toString() + "'" + mNameView.getText() + "'";
        }
    }



}
