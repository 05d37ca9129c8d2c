// Stand-in for the picker item interface of Android-PickerView (com.contrarywind.interfaces.IPickerViewData),
// written for this app: an item shows getPickerViewText() on a picker wheel.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
