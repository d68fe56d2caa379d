/*
 * Builds its screen in code, with no layout resource: a centred question and three full-width
 * buttons, each of which sets its fixed result code and finishes; the back key finishes with
 * RESULT_CANCELED.
 */
package com.android.support.exitpage;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the exit-page library's ExitActivity (not served): asks whether to leave and
 * answers the screen that started it with RESULT_EXIT (leave the app), RESULT_RATE (open the
 * app's store page) or RESULT_CANCELED (stay).
 */
public class ExitActivity extends Activity {

    public static final int RESULT_EXIT = 29999;
    public static final int RESULT_RATE = 39999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        TextView question = new TextView(this);
        question.setText("Do you want to exit?");
        question.setTextColor(Color.BLACK);
        question.setTextSize(20);
        question.setGravity(Gravity.CENTER);
        root.addView(question, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        root.addView(button("Exit", RESULT_EXIT, padding));
        root.addView(button("Rate us", RESULT_RATE, padding));
        root.addView(button("Stay", RESULT_CANCELED, padding));
        setContentView(root);
    }

    private Button button(String label, final int resultCode, int topMargin) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(resultCode);
                finish();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        button.setLayoutParams(params);
        return button;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
