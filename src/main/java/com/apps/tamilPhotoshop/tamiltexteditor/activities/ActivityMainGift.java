/*
 * Shows the promoted-apps grid on its own screen. onCreate inflates the layout and makes the back
 * button close the screen. It then hands the grid, its loading spinner and the empty apps list to
 * MainActivity.loadAds.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.os.Bundle;
import android.view.View;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;

import unnamed.ActivityCallbacks;
import unnamed.AppInfo;

/**
 * The maker's other apps, opened by the home's gift button: the promoted-apps list the home's grid
 * shows (MainActivity.loadAds); tapping an app opens its store page.
 */
public class ActivityMainGift extends ActivityCallbacks {

    /**
     * Starts empty each time the screen is created; the same list object is passed to
     * MainActivity.loadAds together with the grid it belongs to.
     */
    ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_gift);
        findViewById(R.id.btnGiftBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The grid view is cast to ExpandableHeightGridView, so the layout's gvGiftApps must be of
        // that type or onCreate throws ClassCastException.
        MainActivity.loadAds(this, (ExpandableHeightGridView) findViewById(R.id.gvGiftApps),
                findViewById(R.id.pbGiftLoading), apps);
    }
}
