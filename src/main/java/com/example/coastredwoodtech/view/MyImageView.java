package com.example.coastredwoodtech.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.request.target.ViewTarget;
import com.example.coastredwoodtech.R;

/**
 * 植物图片，网格中的每一格（Glide 加载图标的目标）
 */
public class MyImageView extends AppCompatImageView {

    static {
        // 网格项本身就是 Glide 的目标，RowImageAdapter4 又在它上面 setTag(holder)，所以 Glide 的请求改存在这个 id 下
        ViewTarget.setTagId(R.id.my_image1);
    }

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
