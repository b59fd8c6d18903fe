// Stand-in for FlycoDialog's NormalDialog: a rounded dialog with title, content and a row of buttons, built in code (replacement written from its callers here).
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

public class NormalDialog extends Dialog {

    private String title = "";
    private String content = "";
    private boolean titleShow = true;
    private float cornerRadius = 3;
    private int contentGravity = Gravity.CENTER_VERTICAL;
    private float[] btnTextSizes;
    private float widthScale = 0.88f;
    /**
     * Unless btnText is called, this dialog shows no buttons at all, whereas FlycoDialog's
     * NormalDialog starts with two default buttons.
     */
    private String[] btnTexts = {};
    private OnBtnClickL[] listeners = {};

    public NormalDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public NormalDialog title(String title) {
        this.title = title;
        return this;
    }

    public NormalDialog isTitleShow(boolean titleShow) {
        this.titleShow = titleShow;
        return this;
    }

    // in dp
    public NormalDialog cornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        return this;
    }

    public NormalDialog contentGravity(int gravity) {
        this.contentGravity = gravity;
        return this;
    }

    // in sp, one per button
    public NormalDialog btnTextSize(float... sizes) {
        this.btnTextSizes = sizes;
        return this;
    }

    // share of the screen width
    public NormalDialog widthScale(float widthScale) {
        this.widthScale = widthScale;
        return this;
    }

    public NormalDialog btnText(String... texts) {
        this.btnTexts = texts;
        return this;
    }

    // listener i belongs to button i, read at the click; a button without one dismisses the dialog
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        this.listeners = listeners;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setContentView(build());
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * widthScale),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View build() {
        Context c = getContext();
        float d = c.getResources().getDisplayMetrics().density;
        int pad = (int) (15 * d);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(cornerRadius * d);
        root.setBackground(bg);
        if (titleShow) {
            root.addView(text(c, title, 18, 0xFF2B7CB8));
        }
        TextView body = text(c, content, 15, 0xFF383838);
        body.setGravity(contentGravity);
        body.setPadding(0, pad, 0, pad);
        root.addView(body);
        LinearLayout bar = new LinearLayout(c);
        for (int i = 0; i < btnTexts.length; i++) {
            final int index = i;
            TextView b = text(c, btnTexts[i], btnTextSizes[i], 0xFF1E6FB0);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, pad / 2, 0, pad);
            b.setOnClickListener(v -> {
                if (index < listeners.length && listeners[index] != null) {
                    listeners[index].onBtnClick();
                } else {
                    dismiss();
                }
            });
            bar.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(bar);
        return root;
    }

    private static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }
}
