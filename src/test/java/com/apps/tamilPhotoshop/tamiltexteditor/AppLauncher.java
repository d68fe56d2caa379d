/*
 * Opens the home activity once, pumps its main looper in real time until background loads settle,
 * optionally clicks a view named by its resource id and settles again, then prints the visible
 * view tree and hands the activity to Screenshots.capture for the image.
 */
package com.apps.tamilPhotoshop.tamiltexteditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Not a test: starts the app's launcher activity under Robolectric (with the replacement server in
 * stubs/, see TestFbbApplication), prints its view tree
 * and writes a screenshot (target/app-screen.png). Run with:  mvn -q test -Prun
 * Options: -Dapp.click=button (id of a view to click first), -Dapp.qualifiers=w411dp-h891dp-xxhdpi,
 * -Dapp.screenshot=path.png. Its name does not match Surefire's default test patterns, so a plain
 * "mvn test" skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // screen size/density, e.g. -Dapp.qualifiers=w411dp-h891dp-xxhdpi ; Robolectric's default is w320dp-h470dp-mdpi
        RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers", "w360dp-h640dp-xhdpi"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // let the home's background loads (banners, app grid, their images) reach the screen
        settle();
        String click = System.getProperty("app.click", "");
        if (!click.isEmpty()) {
            // getIdentifier gives 0 for an unknown name, and findViewById then returns null, so
            // the click throws; the name must be an id in the app's resources.
            int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
            // the click's fragment transaction and the clicked screen's loads run on the main looper
            settle();
        }
        StringBuilder sb = new StringBuilder();
        dump(activity.getWindow().getDecorView(), 0, sb);
        System.out.println(sb);
        File png = Screenshots.capture(activity, System.getProperty("app.screenshot", "target/app-screen.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void settle() throws InterruptedException {
        // Runs about 60 rounds by default (3000 ms in 50 ms steps); -Dapp.wait.ms changes the
        // total.
        long end = System.currentTimeMillis() + Long.getLong("app.wait.ms", 3000);
        while (System.currentTimeMillis() < end) {
            // the clock moves on with real time, so delayed deliveries (Picasso's images) fall due
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The real sleep gives the app's worker threads time to post their results before the
            // next round.
            Thread.sleep(50);
        }
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        // Invisible and gone views are skipped with their whole subtree, so the output shows only
        // what is on screen.
        if (v.getVisibility() != View.VISIBLE) return;
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids not from resources make getResourceEntryName throw; the line then just lacks its
            // name.
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        // Each line holds two spaces per depth, the class name, an optional #id, optional quoted
        // text, then [widthxheight].
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
