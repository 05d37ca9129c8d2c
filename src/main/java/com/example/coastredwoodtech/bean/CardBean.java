package com.example.coastredwoodtech.bean;

import com.contrarywind.interfaces.IPickerViewData;

//选择器的一个选项：编号和显示的文字
public class CardBean implements IPickerViewData {
    private int id;
    private String content;

    public CardBean(int id, String content) {
        this.id = id;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String getPickerViewText() {
        return content;
    }
}
