/*
 * Connects the back button and three topic rows to one click handler. The handler either closes
 * the screen or starts DescriptionActivity with the chosen topic as an int in the "type" extra.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alririx.xin_ke_dvr.R;

/**
 * Help topics; each row opens DescriptionActivity with its page type (0, 1 or 2).
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_help);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.help));

        ImageButton left_btn = (ImageButton) findViewById(R.id.left_btn);
        left_btn.setOnClickListener(this);

        findViewById(R.id.txt_foremost).setOnClickListener(this);
        findViewById(R.id.txt_attention).setOnClickListener(this);
        findViewById(R.id.txt_problem).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back button returns early, so it never starts DescriptionActivity.
        int id = v.getId();
        if (id == R.id.left_btn) {
            finish();
            return;
        }
        // TYPE_PROBLEM is the default, so txt_problem opens the problem page, and so would any
        // other view that is given this listener.
        int type = DescriptionActivity.TYPE_PROBLEM;
        if (id == R.id.txt_foremost) {
            type = DescriptionActivity.TYPE_FOREMOST;
        } else if (id == R.id.txt_attention) {
            type = DescriptionActivity.TYPE_ATTENTION;
        }
        Intent intent = new Intent(this, DescriptionActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
