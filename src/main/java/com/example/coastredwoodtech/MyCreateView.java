/*
 * Draws mRectCount vertical bars of random height, filled with a yellow-to-blue gradient, and
 * schedules a redraw about every 300 ms for a moving effect. onSizeChanged sizes the bars and the
 * gradient from the view's current size.
 */
package com.example.coastredwoodtech;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 自定义View
 */
public class MyCreateView extends View {
    private Paint mPaint;
    private LinearGradient mLinearGradient; //渐变
    private int mWidth; //View宽度
    private static int mRectCount = 10; //矩形个数
    /**
     * Used until onSizeChanged replaces it with the view height.
     */
    private int mRectHeight = 1800; //底边线Y
    private int mRectWidth = 100; //矩形宽度
    private static int offset = 8; //矩形间隙


    public MyCreateView(Context context) {
        super(context);
        init();
    }

    public MyCreateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyCreateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MyCreateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init(){
        mPaint = new Paint();
        mPaint.setColor(Color.BLUE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mRectCount; i++) {
            // The top edge is a random value between 0 and the bottom edge, so each bar's height
            // changes on every draw.
            float t = (float) (mRectHeight * Math.random());
            // Bar i spans from i*w+offset to (i+1)*w. With a 1000 px wide view, w is 100, so bar 2
            // runs from 208 to 300, leaving an 8 px gap on its left.
            canvas.drawRect(i * mRectWidth + offset, t,  (i + 1)* mRectWidth, mRectHeight, mPaint);
            //实现伪动态效果
            postInvalidateDelayed(300);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        Log.d("MyCreateView","111111");
        mWidth = getWidth();
        mRectHeight = getHeight();
        // Integer division, so any remainder width is left blank on the right.
        mRectWidth = mWidth/mRectCount;
        // The gradient spans one bar's width, and MIRROR reflects it across the rest of the view.
        mLinearGradient = new LinearGradient(0,0,mRectWidth,mRectHeight,
                Color.YELLOW, Color.BLUE, Shader.TileMode.MIRROR);
        mPaint.setShader(mLinearGradient);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
