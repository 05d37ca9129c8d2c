/*
 * Shows a message with OK and cancel buttons. A click runs the matching listener, if one was
 * given, and then cancels the dialog. Both listeners are optional; the three-argument constructor
 * leaves the cancel listener null.
 */
package com.example.coastredwoodtech.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.coastredwoodtech.R;

/**
 * 常规对话框
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {


    /**
     * Shown in tv_msg when the dialog is created; changing it after creation does not update the
     * view.
     */
    private CharSequence msg;

    private OnOkListener listener;
    private OnCancelListener cancelListener;

    public ConfirmDialog(Context context, CharSequence msg, OnOkListener listener) {
        super(context);
        this.msg = msg;
        this.listener = listener;
    }

    public ConfirmDialog(Context context, CharSequence msg, OnOkListener listener, OnCancelListener cancelListener) {
        super(context);
        this.msg = msg;
        this.listener = listener;
        this.cancelListener = cancelListener;
    }

    /**
     * setCancelable(true) lets the back key close the dialog without calling either listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resolve_dialog);
        setCancelable(true);
        View btn_cancle = this.findViewById(R.id.btn_cancle);
        View btn_ok = this.findViewById(R.id.btn_ok);
        btn_cancle.setOnClickListener(this);
        btn_ok.setOnClickListener(this);

        TextView tvMsg = (TextView) this.findViewById(R.id.tv_msg);
        tvMsg.setText(msg);
    }

    @Override
    public void onClick(View v) {
        // The listener runs before cancel(), so it sees the dialog still showing; cancel() also
        // triggers any OnCancelListener registered on the Dialog itself.
        if (v.getId() == R.id.btn_cancle) {
            if (cancelListener != null)
                cancelListener.onCancelClick();
            cancel();
        } else if (v.getId() == R.id.btn_ok) {
            if (listener != null)
                listener.onOkClick();
            cancel();
        }
    }

    /**
     * The callbacks carry no arguments, so a listener must capture any state it needs.
     */
    public interface OnOkListener {
        void onOkClick();
    }

    public interface OnCancelListener {
        void onCancelClick();
    }

}
