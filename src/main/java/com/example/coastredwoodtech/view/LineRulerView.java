/*
 * Draws a horizontal strip of column numbers that follows a chart's pan and zoom. setData stores
 * the column count and runs init, which builds the paint and resets the matrix to a shift of
 * leftLine. setLeftLine must therefore come before setData, and setData discards any earlier pan
 * or zoom. translationView and scaleView post the chart's moves onto the matrix, and drawNumber
 * maps each column's centre through its x scale and translation. When setDeviceId loads grouping
 * data, labels come from that map and shift right by a gap per group; otherwise columns 0 to line
 * - 1 are labelled.
 */
package com.example.coastredwoodtech.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.dbBean.DBDeviceView;
import com.example.coastredwoodtech.view.adapter.ListviewAdapter;

import java.util.ArrayList;
import java.util.Map;

public class LineRulerView extends View {

    /**
     * Column count; only setData writes it, so a positive value also means init has created the
     * paint and rectF.
     */
    int line;

    int viewWidth;

    //dip to px
    float density = getResources().getDisplayMetrics().density;

    /**
     * Content-to-screen transform mirrored from the chart; only its x scale and x translation are
     * read when drawing.
     */
    Matrix matrix = new Matrix();

    ArrayList<Integer> lineNumbers = new ArrayList<>();

    Paint lineNumberPaint;
    Paint.FontMetrics lineNumberPaintFontMetrics;
    //工具条高度
    float toolBarHeight = getResources().getDimension(R.dimen.dp_40);

    //刻度条高度
    float numberHeight = getResources().getDimension(R.dimen.dp_12);

    /**
     * Column width in whole pixels, converted from dp in setLineViewWidth.
     */
    int lineViewWidth;

    RectF rectF;

    //刻度条顶部位置
    float topLine = toolBarHeight;
    //初始水平偏移
    float leftLine;

    float digitWidth;

    float fontSize = getResources().getDimension(R.dimen.sp_9);

    float radius = getResources().getDimension(R.dimen.dp_5);

    /**
     * Scratch buffer reused by the getters for Matrix.getValues.
     */
    float[] m = new float[9];

    Canvas mCanvas;
    int device_id;

    /**
     * Column index to gap count for the current device; null selects the plain numbering in
     * drawNumber.
     */
    Map<Integer, Integer> structureNumbers = null;

    public LineRulerView(Context context) {
        super(context);
    }

    public LineRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LineRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    private Context mContext ;

    void init() {
        lineNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineNumberPaint.setTextSize(fontSize);
        digitWidth = lineNumberPaint.measureText("0");
        lineNumberPaintFontMetrics = lineNumberPaint.getFontMetrics();
        lineNumberPaint.setTextAlign(Paint.Align.CENTER);
        rectF = new RectF();
        initNumbers();
        matrix.reset();
        matrix.postTranslate(leftLine, 0);
    }

    void initNumbers() {
        lineNumbers.clear();

        // Holds 0, 1, ..., line - 1, so a label equals its column index unless the quadrant
        // setting adds 1.
        for (int i = 0; i < line; i++) {
            lineNumbers.add(i);
        }


    }

    public void setData(int line) {
        this.line = line;
        init();
        invalidate();
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
        invalidate();
    }

    public void setDeviceId(int device_id) {
        this.device_id = device_id;
        // Does not invalidate; the grouped labels appear on the next draw.
        structureNumbers = DBDeviceView.getXGroupItem(device_id);
    }

    public void setTopLine(float topLine) {

    }

    public void setLeftLine(float leftLine) {
        this.leftLine = leftLine;
    }

    public void setLineViewWidth(float lineViewWidth) {
        this.lineViewWidth = (int) (density * lineViewWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setData gives a positive column count.
        if (line <= 0) {
            return;
        }
        this.mCanvas = canvas;
        drawNumber(canvas);
    }

    //绘制刻度数字
    void drawNumber(Canvas canvas) {

        lineNumberPaint.setColor(getResources().getColor(R.color.ruler_background));

        int hide_num_margin =  (int) getResources().getDimension(R.dimen.dp_8);

        int block_margin = (int) getResources().getDimension(R.dimen.dp_3);

        int translateX = (int) getTranslateX();

        float scale = getMatrixScaleX();

        rectF.top = topLine;
        rectF.bottom = topLine + numberHeight;
        rectF.left = getResources().getDimension(R.dimen.dp_12);
        // The strip runs from dp_12 on the left to dp_8 short of the right edge, between topLine
        // and topLine + numberHeight.
        rectF.right = getWidth() - (getResources().getDimension(R.dimen.dp_8));

        canvas.drawRoundRect(rectF, radius, radius, lineNumberPaint);

        // Baseline is one font size below the toolbar plus half the spare strip height, which
        // roughly centres the digits vertically.
        float y = toolBarHeight + fontSize;

        y += (numberHeight - fontSize) / 2;

        lineNumberPaint.setColor(getResources().getColor(R.color.ruler_font_color));

        if (structureNumbers != null) {
            //根据分组进行显示
            for (Map.Entry<Integer, Integer> entry : structureNumbers.entrySet()) {
                int i = entry.getKey();
                // Column centre in content pixels plus one block_margin per gap count;
                // lineViewWidth / 2 is integer division, so a 41 px column has its centre at 20.
                float start = i * lineViewWidth + (lineViewWidth / 2) + ((entry.getValue()) * block_margin);
                // Example: column 3, width 40, gap count 1, margin 6, scale 1.5, translation 10
                // give start = 120 + 20 + 6 = 146 and x = 146 * 1.5 + 10 - digitWidth / 2 = 229 -
                // digitWidth / 2.
                float x = start * scale + translateX - digitWidth / 2;
                    // Labels within hide_num_margin of either end of the strip are not drawn.
                    if (x > rectF.left + hide_num_margin && x < rectF.right - hide_num_margin) {
                        if (ListviewAdapter.getViewQuadrant()) {//为true时从0编号，否则从1编号
                            canvas.drawText(String.valueOf(entry.getKey()), x, y, lineNumberPaint);
                        } else {
                            canvas.drawText(String.valueOf((entry.getKey() + 1)), x, y, lineNumberPaint);
                        }
                    }
            }
        } else {
            for (int i = 0; i < line; i++) {
                // Same mapping without group gaps: content centre times scale, plus translation,
                // minus half a digit.
                float x = (i * lineViewWidth + (lineViewWidth / 2)) * scale + translateX - digitWidth / 2;
                if (x > rectF.left + hide_num_margin && x < rectF.right - hide_num_margin) {
                    if (ListviewAdapter.getViewQuadrant()) {//为true时从0编号，否则从1编号
                        canvas.drawText(String.valueOf(lineNumbers.get(i)), x, y, lineNumberPaint);
                    } else {
                        canvas.drawText(String.valueOf((lineNumbers.get(i) + 1)), x, y, lineNumberPaint);
                    }
                }
            }
        }




    }

    /**
     * After scaleView this translation also holds the shift from scaling about the pivot.
     */
    private float getTranslateX() {
        matrix.getValues(m);
        return m[Matrix.MTRANS_X];
    }

    private float getTranslateY() {
        matrix.getValues(m);
        return m[Matrix.MTRANS_Y];
    }

    private float getMatrixScaleY() {
        matrix.getValues(m);
        return m[Matrix.MSCALE_Y];
    }

    private float getMatrixScaleX() {
        matrix.getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /*
    chartView传过来的偏移坐标
     */
    public void translationView(float dx, float dy) {
        // Moves accumulate on earlier ones; dy is recorded but this ruler reads only x values.
        matrix.postTranslate(dx, dy);
        invalidate();
    }

    /*
    chartview传递过来的缩放
     */
    public void scaleView(float sx, float sy, float px, float py) {
        // Scaling about (px, py) changes both the x scale and the x translation that place the
        // labels.
        matrix.postScale(sx, sy, px, py);
        invalidate();
    }

    public void refreshView() {
        invalidate();
    }
}
