/*
 * A centred loading dialog whose layout is chosen by orientation. Touches outside it never close
 * it, and whether the back key cancels it depends on the cancelable flag. setMessage writes to the
 * message view only when that view exists.
 */
package com.alririx.xin_ke_dvr.CCkit.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.R;

public class CustomProgressDialog extends Dialog {

    /**
     * findViewById returns null if the chosen layout has no tv_msg view; setMessage guards against
     * that.
     */
    private TextView tv_msg;


    /**
     * 纵向进度框
     * @param context
     */
    public CustomProgressDialog(Context context) {
        // The defaults are a vertical layout that can be cancelled.
        this(context, R.style.loading_dialog, true,true);
    }

    /**
     * @param context
     * @param isVertical 是否纵向布局  (如果为横向布局,则不能设置消息内容,直接显示一滚动条)
     */
    public CustomProgressDialog(Context context,boolean isVertical){
        this(context,R.style.loading_dialog,isVertical,true);
    }

    /**
     * @param context
     * @param isVertical    是否纵向布局  (如果为横向布局,则不能设置消息内容,直接显示一滚动条)
     * @param cancelable    是否可取消
     */
    public CustomProgressDialog(Context context,boolean isVertical,boolean cancelable){
        this(context,R.style.loading_dialog,isVertical,cancelable);
    }

    public CustomProgressDialog(Context context, int theme, boolean isVertical, boolean cancelable) {
        super(context,theme);
        // A false isVertical selects the horizontal layout.
        if(!isVertical){
            setContentView(R.layout.cc_view_progress_dialog);
        }else{
            setContentView(R.layout.cc_view_progress_dialog_vertical);
        }
        getWindow().getAttributes().gravity = Gravity.CENTER;
        // Fixed to false here, independent of cancelable, which applies to the back key.
        setCanceledOnTouchOutside(false);
        setCancelable(cancelable);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
    }

    public void setMessage(String msg){
        if(tv_msg!=null){
            tv_msg.setText(msg);
        }
    }
}
