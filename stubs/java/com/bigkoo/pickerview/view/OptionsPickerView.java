// Stand-in for Android-PickerView's OptionsPickerView, written for this app: up to three independent option wheels.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

public class OptionsPickerView extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private final int[] selected = new int[3];

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, int layoutRes,
                             CustomListener customListener, boolean outSideCancelable, int option1) {
        super(context, layoutRes, customListener, outSideCancelable);
        this.listener = listener;
        selected[0] = option1;
    }

    public void setPicker(List<?> options1Items) {
        setNPicker(options1Items, null, null);
    }

    /**
     * One wheel per non-empty list; an item shows its IPickerViewData text, anything else its toString().
     */
    public void setNPicker(List<?> options1Items, List<?> options2Items, List<?> options3Items) {
        removeWheels();
        List<?>[] lists = {options1Items, options2Items, options3Items};
        for (int i = 0; i < 3; i++) {
            pickers[i] = null;
            if (lists[i] == null || lists[i].isEmpty()) {
                continue;
            }
            String[] texts = new String[lists[i].size()];
            for (int k = 0; k < texts.length; k++) {
                Object item = lists[i].get(k);
                texts[k] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
            }
            pickers[i] = addWheel();
            pickers[i].setMaxValue(texts.length - 1);
            pickers[i].setDisplayedValues(texts);
        }
        setSelectOptions(selected[0], selected[1], selected[2]);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        int[] options = {option1, option2, option3};
        for (int i = 0; i < 3; i++) {
            selected[i] = options[i];
            if (pickers[i] != null) {
                pickers[i].setValue(Math.max(0, Math.min(options[i], pickers[i].getMaxValue())));
            }
        }
    }

    @Override
    public void returnData() {
        int[] options = new int[3];
        for (int i = 0; i < 3; i++) {
            options[i] = pickers[i] == null ? 0 : pickers[i].getValue();
        }
        // Unlike the library, which skips a null select listener and passes the view that was
        // clicked, this stub calls the listener without a check and always passes the container
        // layout.
        listener.onOptionsSelect(options[0], options[1], options[2], getDialogContainerLayout());
    }
}
