// Stand-in for Android-PickerView's OnOptionsSelectListener, written for this app.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /**
     * The selected index of each wheel (0 for a wheel that is not shown).
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
