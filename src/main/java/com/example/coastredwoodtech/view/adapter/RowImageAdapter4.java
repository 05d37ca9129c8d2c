/*
 * Adapts a list of Block objects into image cells for an adapter view, recycling views through a
 * tag-held holder and loading each plant icon with Glide. One position can be marked checked,
 * which swaps in that plant's checked icon. Online items forward touch-down positions to the
 * ZoomableView given at construction.
 */
package com.example.coastredwoodtech.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.objectBean.Block;
import com.example.coastredwoodtech.view.MyImageView;
import com.example.coastredwoodtech.view.ZoomableView;

import java.util.List;

/**
 * 植物图片适配器
 */

public class RowImageAdapter4 extends BaseAdapter {
    private List<Block> plantList;
    private ZoomableView mZoomlayout;
    private Context mContext;
    /**
     * Position drawn with the checked icon. -1 matches no position, so nothing is highlighted at
     * start.
     */
    private int checked = -1;

    public RowImageAdapter4(ZoomableView zoomableView, Context context, List<Block> plants) {
        init(context);
        // The list is kept by reference, so changes to it show after notifyDataSetChanged.
        this.plantList = plants;
        this.mZoomlayout = zoomableView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private void init(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return plantList.size();
    }

    @Override
    public Object getItem(final int position) {
        return plantList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            // 通过LayoutInflater对象加载图片项布局
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_rows_1, parent, false);
            mHolder.imageView = (MyImageView) convertView.findViewById(R.id.my_image1);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // Loaded for a reused view too, so it shows this position's plant.
        // The selected icon is used only when this position equals checked.
        if (position == checked) {
            Glide.with(mContext).load(plantList.get(position).getPlantCheckedIcon()).into(mHolder.imageView);
        } else {
            Glide.with(mContext).load(plantList.get(position).getPlantIcon()).into(mHolder.imageView);
        }

        // Only items with a nonzero online value get a touch listener that reports the position to
        // the zoom view; a reused view of an offline item loses the one it had.
        if (plantList.get(position).getOnline() != 0){
            mHolder.imageView.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {     //点下
                    // The position is captured at each bind, so a recycled view reports the
                    // position it now shows.
                    mZoomlayout.showToast(position);
                    // Returning false on every action leaves the touch unconsumed, so the event
                    // still goes on to other handlers.
                    return false;
                }
                return false;
            });
        } else {
            mHolder.imageView.setOnTouchListener(null);
        }


        return convertView;
    }

    /**
     * 设置选择位置
     */
    public void setChecked(int checked) {
        this.checked = checked;
    }

    public int getChecked() {
        return checked;
    }

    // 通过ViewHolder来优化ListView
    private class ViewHolder {
        private MyImageView imageView;
    }
}
