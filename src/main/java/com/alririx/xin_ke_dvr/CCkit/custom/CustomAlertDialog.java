/*
 * One private constructor does all the layout work. The three public constructors only choose
 * between the single-button form (a message only, or a title, message and button text) and the
 * two-button form. onClick picks the listener from the single flag that was fixed at construction
 * and, for two buttons, from the id of the clicked view. A listener can be set or replaced at any
 * time before the click; if none is set, a click only dismisses the dialog.
 */
package com.alririx.xin_ke_dvr.CCkit.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.R;

/**
 * Message dialog with one button (OK or the given text) or two (left = cancel, right = confirm).
 * It dismisses itself before it calls the listener.
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Fixed at construction; it decides which of the two listeners onClick uses.
     */
    private final boolean single;
    private OnDialogButtonClickLister clickLister;
    private OnDialogSingleButtonClickLister singleClickLister;

    public CustomAlertDialog(Context context, String message) {
        this(context, null, message, null, null, true);
    }

    public CustomAlertDialog(Context context, String title, String message, String buttonTxt) {
        this(context, title, message, null, buttonTxt, true);
    }

    public CustomAlertDialog(Context context, String title, String message, String leftTxt, String rightTxt) {
        this(context, title, message, leftTxt, rightTxt, false);
    }

    /**
     * A null title hides the title; a null button text keeps the layout's (OK / Cancel). The single
     * button is the right one.
     */
    private CustomAlertDialog(Context context, String title, String message, String leftTxt, String rightTxt, boolean single) {
        super(context, R.style.CustomDialog_CC);
        this.single = single;
        setContentView(R.layout.cc_view_dialog_alert);
        TextView title_view = (TextView) findViewById(R.id.txt_title);
        Button btn_left = (Button) findViewById(R.id.btn_left);
        Button btn_right = (Button) findViewById(R.id.btn_right);
        if (title != null) {
            title_view.setText(title);
        } else {
            title_view.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.txt_msg)).setText(message);
        // In the single form the left button is hidden, so its text never shows.
        if (single) {
            btn_left.setVisibility(View.GONE);
        } else if (leftTxt != null) {
            btn_left.setText(leftTxt);
        }
        if (rightTxt != null) {
            btn_right.setText(rightTxt);
        }
        // The hidden left button still gets the listener, but as a GONE view it cannot be clicked.
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means a listener that opens another dialog does so after this one has
        // closed.
        dismiss();
        if (single) {
            if (singleClickLister != null)
                singleClickLister.single_Click(this);
        } else if (clickLister != null) {
            // Any view other than the left button counts as the right one.
            if (v.getId() == R.id.btn_left) {
                clickLister.leftClick(this);
            } else {
                clickLister.rightClick(this);
            }
        }
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickLister lister) {
        clickLister = lister;
    }

    public void setOnDialogSingleButtonClickListener(OnDialogSingleButtonClickLister lister) {
        singleClickLister = lister;
    }

    public interface OnDialogButtonClickLister {
        void leftClick(DialogInterface dialog);

        void rightClick(DialogInterface dialog);
    }

    public interface OnDialogSingleButtonClickLister {
        void single_Click(DialogInterface dialog);
    }
}
