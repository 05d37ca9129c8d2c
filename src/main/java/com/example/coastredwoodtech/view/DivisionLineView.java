/*
 * Draws a grid of lines over an area of viewGroupWidth by viewGroupHeight pixels. It draws an
 * inner horizontal line after each block of baseSquareRowNumber rows, an inner vertical line after
 * each block of baseSquareLineNumber columns, and a four-sided border. The setters only store
 * values. init, run again by setScaleModel, turns them into the flat pts array and the stroke
 * width, so the size, counts and cell sizes must be set before setScaleModel. onDraw hands pts to
 * Canvas.drawLines, and onMeasure reports the area plus two pixels.
 */
package com.example.coastredwoodtech.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.example.coastredwoodtech.R;

//格子线（网格）
public class DivisionLineView extends View {

    private Paint paint;

    private int viewGroupWidth;
    private int viewGroupHeight;

    /**
     * Line segments for Canvas.drawLines, four floats each (x0, y0, x1, y1): inner horizontal
     * lines first, then inner vertical lines, then the four border lines in the last 16 slots.
     */
    float[] pts;

    //dip to px
    private final float density = getResources().getDisplayMetrics().density;

    //自选树型对应的小方格宽度
    private int squareWidth;
    //自选树型对应的小方格高度
    private int squareHeight;

    //小方格的列数
    private int baseSquareLineNumber;
    //小方格的行数
    private int baseSquareRowNumber;
    //dp
    private float baseLineViewWidth;

    /**
     * Height of one row in dp; init multiplies it by density and truncates to whole pixels.
     */
    private float baseRowViewHeight;

    /**
     * Total columns and rows of cells, divided by the block sizes in init to get the number of
     * bands.
     */
    private int totalLine;
    private int totalRow;

    private int model;
    //线条的粗细
    private float lineWidth;

    public DivisionLineView(Context context) {
        super(context);
        init();
    }

    public DivisionLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DivisionLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();


    }

    public DivisionLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * With every field still zero, as in the constructors, the row division is 0f / 0 = NaN, which
     * casts to 0, so pts ends up empty.
     */
    public void init() {
        paint = new Paint();

        // Mode 1 makes all rows one block, so no inner horizontal lines and a 3dp stroke; mode 2
        // groups rows in fives with a 1dp stroke; any other mode keeps the previous block size and
        // stroke.
        if (scaleModel == 1) {
            baseSquareRowNumber  = totalRow;
            lineWidth = getResources().getDimension(R.dimen.dp_3);
        } else if (scaleModel == 2) {
            baseSquareRowNumber = 5;
            lineWidth = getResources().getDimension(R.dimen.dp_1);
        }

        // Pixel size of one block: for example 6 columns of 10dp at density 2 give 6 * 20 = 120
        // px, so vertical lines fall at x = 120, 240 and so on.
        squareWidth = baseSquareLineNumber * (int) (baseLineViewWidth * density);
        squareHeight = baseSquareRowNumber * (int) (baseRowViewHeight * density);
        // Example: 12 rows in blocks of 5 gives ceil(2.4) = 3 bands, so there are two inner
        // horizontal lines, at 1 and 2 block heights. Columns are counted in blocks the same way.
        int top_down_lines = (int) (Math.ceil((float) totalRow / baseSquareRowNumber));
        int left_right_lines = (int) (Math.ceil((float) totalLine / baseSquareLineNumber));

        //内部横线、竖线，再加四条边框线，每条线4个坐标值
        if (top_down_lines > 0 && left_right_lines > 0) {
            pts = new float[(top_down_lines + left_right_lines + 2) * 4];
            // j counts the inner horizontal lines from 1; each spans the full width at y = j block
            // heights.
            for (int i = 0, j = 1; i < (top_down_lines - 1) * 4; i += 4, j++) {
                pts[i] = 0;
                pts[i + 1] = j * squareHeight;
                pts[i + 2] = viewGroupWidth;
                pts[i + 3] = j * squareHeight;
            }
            // Vertical lines start right after the horizontal ones and run the full height at x =
            // j block widths.
            for (int i = (top_down_lines - 1) * 4, j = 1; i < (top_down_lines + left_right_lines - 2) * 4; i += 4, j++) {
                pts[i] = j * squareWidth;
                pts[i + 1] = 0;
                pts[i + 2] = j * squareWidth;
                pts[i + 3] = viewGroupHeight;
            }

            //四周边框
            pts[pts.length - 16] = 1;
            // Left border at x = 1, top at y = 1, right at x = width running to height + 1, bottom
            // at y = height running to width + 1; the last two lie inside the 2 px that onMeasure
            // adds.
            pts[pts.length - 15] = 0;
            pts[pts.length - 14] = 1;
            pts[pts.length - 13] = viewGroupHeight;
            pts[pts.length - 12] = 0;
            pts[pts.length - 11] = 1;
            pts[pts.length - 10] = viewGroupWidth;
            pts[pts.length - 9] = 1;
            pts[pts.length - 8] = viewGroupWidth;
            pts[pts.length - 7] = 0;
            pts[pts.length - 6] = viewGroupWidth;
            pts[pts.length - 5] = viewGroupHeight + 1;
            pts[pts.length - 4] = 0;
            pts[pts.length - 3] = viewGroupHeight;
            pts[pts.length - 2] = viewGroupWidth + 1;
            pts[pts.length - 1] = viewGroupHeight;

        } else {
            pts = new float[0];
        }

    }


    /**
     * Rebuilds pts and the stroke width from the fields set so far; setters called afterwards have
     * no effect until init runs again.
     */
    public void setScaleModel(int scaleModel) {
        this.scaleModel = scaleModel;
        init();
        requestLayout();
    }

    private int scaleModel;

    @Override
    protected void onDraw(Canvas canvas) {


        super.onDraw(canvas);

        // The paint is set up on every draw, so a stroke width changed by init is picked up on the
        // next draw.
        paint.setColor(Color.parseColor("#07B063")); // 颜色
        paint.setStrokeJoin(Paint.Join.ROUND);//骨状结合处圆角
        // 线条粗细
        paint.setStrokeWidth(lineWidth);
        paint.setAntiAlias(true);//抗锯齿

        // drawLines reads pts four values at a time; an empty array draws nothing.
        canvas.drawLines(pts, paint);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Ignores the parent's specs; the size comes from setWidth and setHeight, plus 2 px for
        // the border lines drawn at those coordinates.
        setMeasuredDimension(viewGroupWidth + 2, viewGroupHeight + 2);

    }

    public void setWidth(int width) {
        this.viewGroupWidth = width;
    }

    public void setHeight(int height) {
        this.viewGroupHeight = height;
    }

    public void setBaseSquareLineNumber(int BaseSquareLineNumber) {
        this.baseSquareLineNumber = BaseSquareLineNumber;
    }

    public void setBaseSquareRowNumber(int BaseSquareRowNumber) {
        this.baseSquareRowNumber = BaseSquareRowNumber;
    }

    public void setTotalLine(int TotalLine) {
        this.totalLine = TotalLine;
    }

    public void setTotalRow(int TotalRow) {
        this.totalRow = TotalRow;
    }

    public void setBaseLineViewWidth(float BaseLineViewWidth) {
        this.baseLineViewWidth = BaseLineViewWidth;
    }

    public void setBaseRowViewHeight(float BaseRowViewHeight) {
        this.baseRowViewHeight = BaseRowViewHeight;
    }

}
