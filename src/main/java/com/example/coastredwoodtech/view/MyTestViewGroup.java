/*
 * Places one child view per adapter item on a grid of cells sized from a base width and height in
 * dp. setAdapter fixes the group's pixel size from L_NUMBER columns and R_NUMBER rows and creates
 * the children once. The counts, base sizes and margin must therefore be set before setAdapter.
 * onMeasure reports that fixed size. onLayout puts child i into the cell of item i, adding a gap
 * per block when the first item reports it is initialised, and skips items that are not online.
 */
package com.example.coastredwoodtech.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.objectBean.Block;

public class MyTestViewGroup extends ViewGroup {

    private final String TAG = "MyTestViewGroup";

    private BaseAdapter mAdapter = null;

    private int viewGroupWidth;

    private int viewGroupHeight;

    /**
     * Row count, multiplied by the base height in setAdapter.
     */
    private int R_NUMBER;

    /**
     * Column count, multiplied by the base width in setAdapter.
     */
    private int L_NUMBER;

    private int MODEL_MARGIN_RIGHT = 0;

    private int MODEL_MARGIN_BOTTOM = 0;

    //基础宽
    private float baseViewWidth;

    //基础高
    private float baseViewHeight;

    /**
     * Gap used only in setAdapter's width sum; onLayout reads dp_3 from resources itself.
     */
    private float margin = getResources().getDimension(R.dimen.dp_3);

    final float density = getResources().getDisplayMetrics().density;

    public MyTestViewGroup(Context context) {
        super(context);
        init(context);
    }

    public MyTestViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyTestViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
    }


    /**
     * Requests a new layout when the adapter reports a change or invalidation.
     */
    private class MyDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            requestLayout();
        }
    }

    public void setAdapter(BaseAdapter baseAdapter) {
        this.mAdapter = baseAdapter;

        // L_NUMBER / 6 is integer division, one margin per full group of six columns: 14 columns
        // of 10dp at density 2 with a 6 px margin give 14 * 20 + 2 * 6 = 292 px.
        viewGroupWidth = L_NUMBER * ((int) (baseViewWidth * density)) + (int) ((L_NUMBER / 6) *  margin);

        viewGroupHeight = R_NUMBER * ((int) (baseViewHeight * density));
        // Children are created only while the group is empty, so a later call resizes but keeps
        // the existing views.
        if (getChildCount() < 1 && mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                addView(child);
            }
        }
        invalidate();
        requestLayout();
    }

    public int getViewWidth () {
        return viewGroupWidth;
    }

    public int getViewHeight () {
        return viewGroupHeight;
    }

    public void setScaleModel(int ScaleModel) {
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's specs are overridden by the size from setAdapter, which is zero until it
        // has run.
        setMeasuredDimension(viewGroupWidth, viewGroupHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(TAG, "onLayout");
        if (mAdapter != null) {
            // The first item's init flag picks the layout mode for every child.
            Block firstItem = (Block) mAdapter.getItem(0);

            int childCount = mAdapter.getCount();

            // Cell size in whole pixels: base dp times density, truncated.
            int sub_block_width = (int) (baseViewWidth * density);
            int sub_block_height = (int) (baseViewHeight * density);

            int block_margin = (int) getResources().getDimension(R.dimen.dp_3);

            // Initialised mode shifts each cell right by block number times block_margin: column 7
            // in block 1 with 20 px cells and a 6 px margin spans x = 146 to 166.
            if (firstItem.getIsInit()) {
                for (int i = 0; i < childCount; i++) {
                    // Children are matched to items by index, which relies on setAdapter having
                    // added them in adapter order.
                    View view = getChildAt(i);
                    Block item = (Block) mAdapter.getItem(i);
                    int block = item.getBlock();
                    int _x = item.getViewPosition_X();
                    int _y = item.getViewPosition_Y();
                    int x1 = _x * sub_block_width;
                    x1 = x1 + (block * block_margin);
                    int y1 = _y * sub_block_height;
                    int x2 = x1 + sub_block_width;
                    int y2 = y1 + sub_block_height;

                    // 仅布局在线的块
                    int online = item.getOnline();
                    // Children whose item is not online get no layout call in this pass.
                    if (online == 1) {
                        view.layout(x1, y1, x2, y2);
                    }

                }
            } else {
                // Plain mode: cells touch with no block gaps.
                for (int i = 0; i < childCount; i++) {
                    View view = getChildAt(i);

                    Block item = (Block) mAdapter.getItem(i);

                    int _x = item.getViewPosition_X();
                    int _y = item.getViewPosition_Y();

                    int x1 = _x * sub_block_width;
                    int y1 = _y * sub_block_height;
                    int x2 = (_x + 1) * sub_block_width;
                    int y2 = (_y + 1) * sub_block_height;

                    // 仅布局在线的块
                    int online = item.getOnline();
                    if (online == 1) {
                        view.layout(x1, y1, x2, y2);
                    }

                }


            }

        }
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return super.generateLayoutParams(p);
    }


    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children declared in XML get margin-aware params.
        return new MarginLayoutParams(this.getContext(), attrs);
    }


    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // addView falls back to these for a child that has no params of its own.
        return new LayoutParams(0, 0);
    }

    public void setR_NUMBER(int R_NUMBER) {
        this.R_NUMBER = R_NUMBER;
    }

    public void setL_NUMBER(int L_NUMBER) {
        this.L_NUMBER = L_NUMBER;
    }

    public void setBaseViewHeight(float baseViewHeight) {
        this.baseViewHeight = baseViewHeight;
    }

    public void setBaseViewWidth(float baseViewWidth) {
        this.baseViewWidth = baseViewWidth;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }
}
