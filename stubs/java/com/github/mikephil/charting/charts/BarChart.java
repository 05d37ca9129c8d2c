// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts.BarChart), written for this app:
// a plain view; the app only hides it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BarChart extends View {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
