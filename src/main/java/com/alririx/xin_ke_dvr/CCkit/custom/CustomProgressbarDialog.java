package com.alririx.xin_ke_dvr.CCkit.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.R;

/**
 * Progress dialog with a horizontal bar and texts. The Cancel button shows once a listener is set;
 * it dismisses the dialog, then calls the listener.
 */
public class CustomProgressbarDialog extends Dialog {

    private final TextView txt_msg;
    private final TextView txt_count;
    private final ProgressBar progress_bar;
    private final Button btn_cancel;

    public CustomProgressbarDialog(Context context) {
        this(context, R.style.CustomDialog_CC);
    }

    public CustomProgressbarDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.cc_view_dialog_progressbar);
        // A touch outside does not close it; the back key still can.
        setCanceledOnTouchOutside(false);
        txt_msg = (TextView) findViewById(R.id.txt_msg);
        txt_count = (TextView) findViewById(R.id.txt_count);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
    }

    /** Download form: "done/total MB  percent%", the bar at percent, and "index/all". */
    public void updateProgress(String hasCompleted, String total, int percent, int index, int all) {
        // For example, ("12.50", "100.00", 12, 2, 5) shows "12.50/100.00 MB  12%" and "2/5".
        txt_msg.setText(hasCompleted + "/" + total + " MB  " + percent + "%");
        txt_count.setText(index + "/" + all);
        txt_count.setVisibility(View.VISIBLE);
        progress_bar.setProgress(percent);
    }

    /** Text form: the given text (it carries its own percentage) and the bar at progress. */
    public void updateProgress(String msg, int progress) {
        txt_msg.setText(msg);
        // This hides the count that the download form showed.
        txt_count.setVisibility(View.GONE);
        progress_bar.setProgress(progress);
    }

    /**
     * A second call replaces the click action. The listener is called unconditionally, so it must
     * not be null.
     */
    public void setOnClickListener(final OnDialogClickLister lister) {
        btn_cancel.setVisibility(View.VISIBLE);
        btn_cancel.setOnClickListener(v -> {
            dismiss();
            lister.single_Click(CustomProgressbarDialog.this);
        });
    }

    public interface OnDialogClickLister {
        void single_Click(DialogInterface dialog);
    }
}
