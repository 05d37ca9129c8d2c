/*
 * Draws a vertical strip of row numbers that follows a chart's vertical pan and zoom. setData
 * stores the row count and runs init, which builds the paint and resets the matrix to a shift of
 * topLine. setTopLine must therefore be called first, and setData drops earlier moves.
 * translationView and scaleView post the chart's moves onto the matrix. drawNumber centres each
 * row's label in that row after applying the matrix's y scale and translation.
 * ListviewAdapter.getViewQuadrant picks the numbering order.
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
import com.example.coastredwoodtech.view.adapter.ListviewAdapter;

import java.util.ArrayList;

public class RowRulerView extends View {
    private final boolean DBG = false;
    private String TAG = "SeatScale";
    //行数
    int row;

    //一行的view的高
    int rowViewHeight;

    int viewHeight;

    /**
     * Row labels in reverse, row - 1 down to 0, so index 0 holds the largest number.
     */
    ArrayList<Integer> rowNumbers = new ArrayList<>();

    Paint lineNumberPaint;
    Paint.FontMetrics lineNumberPaintFontMetrics;


    Matrix matrix = new Matrix();

    //dip to px
    float density = getResources().getDisplayMetrics().density;

    //圆角半径
    float radius = getResources().getDimension(R.dimen.dp_5);

    //初始垂直偏移
    float topLine ;
    //刻度条左侧位置
    float leftLine = 0F;

    //刻度条宽度
    float numberWidth;

    float digitWidth;
    float fontSize = getResources().getDimension(R.dimen.sp_9);

    /**
     * Scratch buffer reused by the getters for Matrix.getValues.
     */
    float[] m = new float[9];

    RectF rectF;

    Canvas mCanvas;

    Context mContext;

    public RowRulerView(Context context) {
        super(context);
        numberWidth = getResources().getDimension(R.dimen.dp_12);
        mContext = context;
    }

    public RowRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        numberWidth = getResources().getDimension(R.dimen.dp_12);
        mContext = context;
    }

    public RowRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        numberWidth = getResources().getDimension(R.dimen.dp_12);
        mContext = context;
    }

    /**
     * Only writer of row, so a positive count also means init has created the paint.
     */
    public void setData(int row) {
        this.row = row;
        init();
        invalidate();
    }

    public void setRowViewHeight (float rowViewHeight) {
        // Labels are spaced by this whole-pixel height, so set it before drawing.
        this.rowViewHeight =  (int) (density * rowViewHeight);
    }

    public void setTopLine (float topLine) {
        this.topLine =  topLine;

    }

    public void setLeftLine (float leftLine) {
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;

        invalidate();
    }

    private void init() {
        lineNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineNumberPaint.setTextSize(fontSize);
        digitWidth = lineNumberPaint.measureText("0");
        lineNumberPaintFontMetrics = lineNumberPaint.getFontMetrics();
        lineNumberPaint.setTextAlign(Paint.Align.CENTER);
        rectF = new RectF();
        initNumbers();
        // Drops any earlier pan or zoom and starts from a vertical shift of topLine.
        matrix.reset();
        matrix.postTranslate(0, topLine);
    }

    void initNumbers() {
        rowNumbers.clear();
        for (int i = row - 1; i >= 0; i--) {
            rowNumbers.add(i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setData gives a positive row count.
        if (row <= 0) {
            return;
        }
        this.mCanvas = canvas;
        drawNumber(canvas);
    }

    //绘制刻度数字
    void drawNumber(Canvas canvas) {

        lineNumberPaint.setColor(getResources().getColor(R.color.ruler_background));

        System.currentTimeMillis();
        int translateY = (int) getTranslateY();
        //y方向缩放比例,和translateY共同控制canvas.drawText的位置
        float scaleY = getMatrixScaleY();

        // The strip starts numberWidth plus dp_40 from the top and ends dp_56 above the bottom.
        rectF.top = numberWidth + getResources().getDimension(R.dimen.dp_40);
        rectF.bottom = getHeight() - getResources().getDimension(R.dimen.dp_56);
        rectF.left = leftLine;
        rectF.right = leftLine + numberWidth;

        canvas.drawRoundRect(rectF, radius, radius, lineNumberPaint);


        //文字颜色
        lineNumberPaint.setColor(getResources().getColor(R.color.ruler_font_color));

        for (int i = 0; i < row; i++) {
            // Row i spans start to end on screen after scaling by scaleY and adding the truncated
            // y translation.
            float start = i * rowViewHeight * scaleY + translateY;
            float end = (i + 1) * rowViewHeight * scaleY + (translateY);

            // Labels are centred across the strip, since the paint uses Align.CENTER.
            float x = numberWidth / 2;
            // Baseline that centres the text: the row midpoint minus the font's (top + bottom) /
            // 2; a row from 100 to 140 with top -10 and bottom 3 gives (240 + 10 - 3) / 2 = 123.5.
            float y = (end + start - lineNumberPaintFontMetrics.bottom - lineNumberPaintFontMetrics.top) / 2;

            float padding = getResources().getDimension(R.dimen.dp_6);

            // Rows whose baseline is within padding of either end of the strip are skipped.
            if (y > rectF.top + padding && y < rectF.bottom - padding) {
                if (ListviewAdapter.getViewQuadrant()) {//为true时自下而上从0编号，否则自上而下从1编号
                    // With 5 rows, row 0 is labelled 4 in the zero-based mode and 1 otherwise,
                    // since row - (row - 1 - i) = i + 1.
                    canvas.drawText(String.valueOf(rowNumbers.get(i)), x, y, lineNumberPaint);
                } else {
                    canvas.drawText(String.valueOf((row - rowNumbers.get(i))), x, y, lineNumberPaint);
                }
            }

        }

    }

    private float getTranslateX() {
        matrix.getValues(m);
        return m[Matrix.MTRANS_X];
    }

    /**
     * After scaleView this translation also holds the shift from scaling about the pivot.
     */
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
        // Moves accumulate; only the y part affects this ruler.
        matrix.postTranslate(dx, dy);
        invalidate();
    }

    /*
    chartview传递过来的缩放
     */
    public void scaleView(float sx, float sy, float px, float py) {
        // Scaling about (px, py) changes both the y scale and the y translation that place the
        // labels.
        matrix.postScale(sx, sy, px, py);
        invalidate();
    }

    public void refreshView() {
        invalidate();
    }
}
