package com.example.coastredwoodtech.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.example.coastredwoodtech.MyApplication;
import com.example.coastredwoodtech.R;

/**
 * 植物网格的拖动缩放容器。子view（网格、格子线）左上角放在 (leftLine, topLine)，
 * 屏幕坐标 = 内容坐标 * scale + (transX, transY)，与两把刻度尺的矩阵一致：
 * 拖动以增量交给 rulerTranslate，缩放以增量倍数和焦点交给 rulerScale。
 * 手指移动超过 touchSlop 或出现第二根手指才拦截，所以植物图片仍能收到按下事件。
 */
public class ZoomableView extends FrameLayout {

    private MyApplication myActivity;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;

    //刻度尺占去的上方高度和左侧宽度
    private float topLine;
    private float leftLine;

    private int childViewWidth;
    private int childViewHeight;

    private float minScale = 0.5f;
    private float maxScale = 4f;

    private float scale = 1f;
    private float transX;
    private float transY;

    private float downX, downY, lastX, lastY;
    //正在拖动或缩放
    private boolean dragging;
    //按下的植物位置，-1表示没有
    private int touchPosition = -1;

    public ZoomableView(Context context) {
        this(context, null);
    }

    public ZoomableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                startGesture();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                float px = detector.getFocusX();
                float py = detector.getFocusY();
                scale = newScale;
                transX = px + (transX - px) * factor;
                transY = py + (transY - py) * factor;
                if (myActivity != null) {
                    myActivity.rulerScale(factor, factor, px, py);
                }
                //缩放后把内容拉回边界内
                translate(0, 0);
                return true;
            }
        });
        scaleDetector.setQuickScaleEnabled(false);
    }

    public void setMyActivity(MyApplication activity) {
        this.myActivity = activity;
    }

    public void setTopRulerHeight() {
        //工具条40dp + 横向刻度条12dp
        topLine = getResources().getDimension(R.dimen.dp_40) + getResources().getDimension(R.dimen.dp_12);
        transY = topLine;
        //重新初始化（如同步后）时回到原始大小，与两把刻度尺一致
        scale = 1f;
        applyTransform();
    }

    public void setLeftRulerWidth() {
        //纵向刻度条12dp
        leftLine = getResources().getDimension(R.dimen.dp_12);
        transX = leftLine;
        applyTransform();
    }

    public float getTopLine() {
        return topLine;
    }

    public float getLeftLine() {
        return leftLine;
    }

    public void setChildViewHeight(int childViewHeight) {
        this.childViewHeight = childViewHeight;
    }

    public void setChildViewWidth(int childViewWidth) {
        this.childViewWidth = childViewWidth;
    }

    /**
     * 1: 列数少、格子已放大3倍；2: 格子小，允许放得更大
     */
    public void setScaleModel(int scaleModel) {
        maxScale = scaleModel == 1 ? 2f : 4f;
    }

    /**
     * 植物图片按下时由 RowImageAdapter4 调用，抬起时若未拖动则选中该植物
     */
    public void showToast(int position) {
        touchPosition = position;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        //所有手指（抬起的除外）的中心点
        int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i != skip) {
                sumX += ev.getX(i);
                sumY += ev.getY(i);
                count++;
            }
        }
        float x = sumX / count;
        float y = sumY / count;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                touchPosition = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (ev.getPointerCount() > 1 || Math.hypot(x - downX, y - downY) > touchSlop)) {
                    startGesture();
                }
                if (dragging) {
                    translate(x - lastX, y - lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (myActivity != null) myActivity.hideRules();
                } else if (action == MotionEvent.ACTION_UP && touchPosition != -1 && myActivity != null) {
                    myActivity.touchPlant(touchPosition);
                    myActivity.upScrollShowPlant(touchPosition);
                }
                touchPosition = -1;
                break;
        }
        lastX = x;
        lastY = y;
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //开始拖动或缩放后子view收到CANCEL
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void startGesture() {
        if (!dragging) {
            dragging = true;
            touchPosition = -1;
            if (myActivity != null) {
                myActivity.downScroll();
                myActivity.showRules();
            }
        }
    }

    /**
     * 平移并限制在边界内：内容比可视区小时贴住刻度尺，比可视区大时不露出右/下方空白
     */
    private void translate(float dx, float dy) {
        float right = getWidth() - getResources().getDimension(R.dimen.dp_8);
        float bottom = getHeight() - getResources().getDimension(R.dimen.dp_56);
        float newX = Math.max(Math.min(leftLine, right - childViewWidth * scale), Math.min(leftLine, transX + dx));
        float newY = Math.max(Math.min(topLine, bottom - childViewHeight * scale), Math.min(topLine, transY + dy));
        dx = newX - transX;
        dy = newY - transY;
        transX = newX;
        transY = newY;
        if (myActivity != null && (dx != 0 || dy != 0)) {
            myActivity.rulerTranslate(dx, dy);
        }
        applyTransform();
    }

    private void applyTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(transX);
            child.setTranslationY(transY);
        }
    }
}
