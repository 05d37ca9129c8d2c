/*
 * Shows loading, login and confirm dialogs through one static AlertDialog tied to the last Context
 * used. Each show method first drops the dialog if the context changed. It then records the
 * context and the dim choice and builds a dialog through AlertDialogFragment.onCreateDialog, which
 * reads those two statics, so they must be set before the build. Finally it swaps in a layout and
 * shows the dialog. dismiss() closes the dialog and drops the reference, so the next show builds
 * afresh. The dim theme and the cancelable setting stay with a dialog for as long as it is reused.
 */
package com.example.coastredwoodtech.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.example.coastredwoodtech.R;

/**
 * 对话框显示
 */
public class DialogUtil {

    /**
     * Compared by reference, so only the same Context instance reuses the dialog.
     */
    private static Context mContext;
    /**
     * One dialog shared by every show method. Showing another kind replaces its content view
     * instead of opening a second dialog. Another screen gets a new dialog built on its own
     * context, since the old one may belong to a screen that is gone.
     */
    private static AlertDialog mAlertDialog;
    /**
     * Read only when a dialog is built. For example, showLoadingDialog followed by
     * showConfirmDialog on the same context reuses the undimmed dialog, even though this is then
     * set to true.
     */
    private static boolean backgroundDimEnabled;    //true -- 背景变暗  false -- 背景不变暗


    /**
     * 显示加载弹窗
     * @param context 上下文
     */
    public static void showLoadingDialog(Context context, String description) {
        if (context != mContext) mAlertDialog = null;
        mContext = context;
        backgroundDimEnabled = false;
        if (mAlertDialog == null) {
            // Called directly on a fragment that is never attached; it uses only mContext and
            // backgroundDimEnabled, so a null bundle is fine.
            mAlertDialog = new AlertDialogFragment().onCreateDialog(null);
        }
        View loadingView = LayoutInflater.from(mContext).inflate(R.layout.circular_progress_bar, null);
        mAlertDialog.setView(loadingView , 0 , 0 , 0 , 0);
        // A null or empty description leaves the layout's default text in place.
        if (!TextUtils.isEmpty(description)) {
            AppCompatTextView textView = loadingView.findViewById(R.id.progressBar_description);
            textView.setText(description);
        }
        mAlertDialog.show();
    }

    public static void showLoginDialog(Context context, String description){
        if (context != mContext) mAlertDialog = null;
        mContext = context;
        backgroundDimEnabled = true;    //true -- 背景变暗  false -- 背景不变暗
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialogFragment().onCreateDialog(null);
        }
        View loadingView = LayoutInflater.from(mContext).inflate(R.layout.circular_progress_bar, null);
        mAlertDialog.setView(loadingView , 0 , 0 , 0 , 0);
        if (!TextUtils.isEmpty(description)) {
            AppCompatTextView textView = loadingView.findViewById(R.id.progressBar_description);
            textView.setText(description);
        }
        // The back key can no longer close this dialog; only dismiss() does. The setting persists
        // for later show calls while the same dialog is reused.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
    }

    /**
     * 显示确定弹窗
     * @param context       上下文
     * @param msg           提示消息
     * @param okListener    确定监听事件
     * @param cancelListener 取消监听事件
     */
    public static void showConfirmDialog(Context context , CharSequence msg , View.OnClickListener okListener
            , View.OnClickListener cancelListener){
        if (context != mContext) mAlertDialog = null;
        mContext = context;
        backgroundDimEnabled = true;
        if (mAlertDialog == null){
            mAlertDialog = new AlertDialogFragment().onCreateDialog(null);
        }

        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.resolve_dialog , null);
        mAlertDialog.setView(dialogView , 0 , 0 ,0 ,0);

        // The window exists once the dialog is built, so the animation can be set before show().
        Window window = mAlertDialog.getWindow();
        window.setWindowAnimations(R.style.picker_view_scale_anim);

        AppCompatTextView textView = dialogView.findViewById(R.id.tv_msg);
        LinearLayout btnCancel = dialogView.findViewById(R.id.btn_cancle);
        LinearLayout btnOk = dialogView.findViewById(R.id.btn_ok);
        // An empty or null message falls back to a default prompt.
        if (!TextUtils.isEmpty(msg)){
            textView.setText(msg);
        }else {
            textView.setText("请确认执行此操作！");
        }

        // A listener that is passed in replaces the default close action, so it must call
        // dismiss() itself to close the dialog.
        if (okListener != null){
            btnOk.setOnClickListener(okListener);
        }else{
            btnOk.setOnClickListener((view) -> DialogUtil.dismiss());
        }

        if (cancelListener != null){
            btnCancel.setOnClickListener(cancelListener);
        }else{
            btnCancel.setOnClickListener((view) -> DialogUtil.dismiss());
        }

        mAlertDialog.show();
    }

    /**
     * 提示确定提示框
     */
    public static void showConfirmDialog(Context context, CharSequence msg, Boolean cancelable, View.OnClickListener okListener){
        if (context != mContext) mAlertDialog = null;
        mContext = context;
        backgroundDimEnabled = true;
        if (mAlertDialog == null){
            mAlertDialog = new AlertDialogFragment().onCreateDialog(null);
        }

        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.confirm_dialog , null);
        mAlertDialog.setView(dialogView , 0 , 0 ,0 ,0);

        AppCompatTextView textView = dialogView.findViewById(R.id.tv_msg);
        LinearLayout btnOk = dialogView.findViewById(R.id.btn_ok);

        mAlertDialog.setCancelable(cancelable);

        if (!TextUtils.isEmpty(msg)){
            textView.setText(msg);
        }else{
            textView.setText("提示消息");
        }

        if (okListener != null){
            btnOk.setOnClickListener(okListener);
        }else{
            btnOk.setOnClickListener((view) -> DialogUtil.dismiss());
        }

        mAlertDialog.show();
    }

    /**
     * The reference is dropped even if the dialog is not showing, so the next show builds a dialog
     * with the current dim choice and context.
     */
    public static void dismiss() {
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }
    }

    /**
     * Used only as a factory for the dialog; the fragment is never shown through a
     * FragmentManager.
     */
    static class AlertDialogFragment extends DialogFragment {

        @Override
        public AlertDialog onCreateDialog(Bundle saveInstanceState) {
            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.resolve_dialog, null);

            AlertDialog.Builder builder;
            // The theme decides dimming and is fixed when the dialog is created.
            if (backgroundDimEnabled) {
                builder = new AlertDialog.Builder(mContext, R.style.CustomDialogDimEnable);
            } else {
                builder = new AlertDialog.Builder(mContext, R.style.CustomDialogNotEnable);
            }

            builder.setView(dialogView);

            AlertDialog dialog = builder.create();
            // Touching outside does not close the dialog; whether the back key does depends on
            // setCancelable.
            dialog.setCanceledOnTouchOutside(false);
            // 返回键关闭的对话框已建好内容，再 setView 无效：同样丢弃引用，下次显示时重建
            dialog.setOnDismissListener(d -> { if (mAlertDialog == d) mAlertDialog = null; });
            return dialog;
        }
    }

}
