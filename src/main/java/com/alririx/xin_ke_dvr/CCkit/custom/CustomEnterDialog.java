/*
 * A modal text-input dialog: the constructor inflates the layout, stretches the window to full
 * screen, fills in the optional title, hint and button labels, and routes both buttons to onClick.
 * Either button dismisses the dialog first and then notifies the listener, if one is set. The
 * right button also passes on whatever was typed.
 */
package com.alririx.xin_ke_dvr.CCkit.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alririx.xin_ke_dvr.R;

/**
 * 此为输入弹框。
 */
public class CustomEnterDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept as a field because right_Click reads its text after the constructor has finished.
     */
    private EditText edt;
    private OnDialogButtonClickLister clickLister;

    public CustomEnterDialog(Context context, String txt_title, String hint_edt){
        // Null button labels leave the texts from the layout in place.
        this(context, R.style.CustomDialog_CC, txt_title,hint_edt,null,null);
    }

    public CustomEnterDialog(Context context,
                             int theme,
                               String title,
                               String editHint,
                               String leftTxt,
                               String rightTxt) {
        super(context,theme);
        setContentView(R.layout.cc_view_dialog_enter);
        // The window fills the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        TextView title_view = (TextView)findViewById(R.id.txt_title);
        edt = (EditText) findViewById(R.id.edt);
        Button btn_left = (Button)findViewById(R.id.btn_left);
        Button btn_right = (Button)findViewById(R.id.btn_right);

        // A null title hides the title view entirely rather than showing it empty.
        if(title!=null){
            title_view.setVisibility(View.VISIBLE);
            title_view.setText(title);
        }else{
            title_view.setVisibility(View.GONE);
        }
        if(editHint!=null){
            edt.setHint(editHint);
        }

        if(leftTxt!=null){
            btn_left.setText(leftTxt);
        }
        btn_left.setOnClickListener(this);

        if(rightTxt!=null){
            btn_right.setText(rightTxt);
        }
        btn_right.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons share this handler, so the view id decides which callback runs; clicks from
        // any other view are ignored.
        if (id == R.id.btn_left) {
            left_Click(this);
        } else if (id == R.id.btn_right) {
            right_Click(this);
        }
    }

    private void left_Click(DialogInterface dialog){
        // Dismissal happens before the callback, so the listener receives an already dismissed
        // dialog.
        dialog.dismiss();
        if(clickLister!=null)
            clickLister.leftClick(dialog);
    }
    private void right_Click(DialogInterface dialog){
        dialog.dismiss();
        if(clickLister!=null)
            clickLister.rightClick(dialog,edt.getText().toString());
    }


    /**
     * Optional: with no listener, both buttons only close the dialog.
     */
    public void setOnDialogButtonClickListener(OnDialogButtonClickLister lister){
        clickLister = lister;
    }

    public interface OnDialogButtonClickLister{
        void leftClick(DialogInterface dialog);
        void rightClick(DialogInterface dialog, String text);
    }



}
