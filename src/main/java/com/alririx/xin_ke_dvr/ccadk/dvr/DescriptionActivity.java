/*
 * Picks one of three help layouts from the int "type" extra and sets its toolbar title. The
 * foremost and problem pages also render their description strings as HTML into a text view, while
 * the attention page shows only its layout. Whichever branch runs, the shared back button is
 * looked up afterwards and just finishes the activity.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alririx.xin_ke_dvr.R;

/**
 * Shows one help page chosen by the "type" extra. A missing bundle or key, TYPE_USE or an unknown
 * value falls back to TYPE_FOREMOST.
 */
public class DescriptionActivity extends AppCompatActivity {
    /**
     * These values are what callers put in the "type" extra; only 1 and 2 select a branch by their
     * exact value.
     */
    public static final int TYPE_FOREMOST = 0;
    public static final int TYPE_ATTENTION = 1;
    public static final int TYPE_PROBLEM = 2;
    public static final int TYPE_USE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = TYPE_FOREMOST;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The getInt default covers a bundle that exists but has no "type" key.
            type = bundle.getInt("type", TYPE_FOREMOST);
        }

        // TYPE_USE has no page of its own: it and unknown values show TYPE_FOREMOST's page.
        if (type != TYPE_ATTENTION && type != TYPE_PROBLEM) {
            setContentView(R.layout.cc_activity_foremost);
            TextView title = (TextView) findViewById(R.id.toolbar_title);
            title.setText(R.string.qa_foremost);

            TextView txt_function = (TextView) findViewById(R.id.txt_function);
            // Html.fromHtml turns markup in the string resource into styled text; for example, a
            // <b> tag becomes a bold span.
            CharSequence foremostDesc = Html.fromHtml(getString(R.string.qa_foremost_desc));
            txt_function.setText(foremostDesc);

        } else if (type == TYPE_ATTENTION) {
            setContentView(R.layout.cc_activity_attention);
            TextView title = (TextView) findViewById(R.id.toolbar_title);
            title.setText(R.string.qa_attention);
        } else if (type == TYPE_PROBLEM) {
            setContentView(R.layout.cc_activity_problem);
            TextView title = (TextView) findViewById(R.id.toolbar_title);
            title.setText(R.string.qa_problem);

            TextView txt_problem = (TextView) findViewById(R.id.txt_problem);
            CharSequence problemDesc = Html.fromHtml(getString(R.string.qa_problem_desc));
            txt_problem.setText(problemDesc);
        }

        // This runs after every branch, so each of the three layouts must contain both left_btn
        // and toolbar_title.
        ImageButton left_btn = (ImageButton) findViewById(R.id.left_btn);
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
