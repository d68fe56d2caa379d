/*
 * Runs the home MainActivity under Robolectric, building a fresh launcher-started activity before
 * each test and destroying it afterwards. The tests cover its buttons, the storage permission
 * request and folder setup, and the banner slider and app grid filled from the test application's
 * stub server. They also cover the home's behaviour when that server fails, the pages each button
 * starts, and the round trip through the exit page. Started activities are captured through the
 * shadow rather than launched, so a test builds the target activity itself when it needs to look
 * inside, as exitPageAnswer does with ExitActivity.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.support.exitpage.ExitActivity;
import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import unnamed.AppUtils;
import unnamed.FileUtils;
import unnamed.MyWorksFragment;
import unnamed.StartNewEditorDialog;

/** The home screen: its buttons, the promo banners and app grid from the server, and its exits. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tearDown can drive the lifecycle to destroy; replaced when a test restarts the home.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void startHome() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        home = controller.get();
    }

    @After
    public void tearDown() {
        // Takes the home through pause, stop and destroy, so every test starts from a newly built
        // activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void homeOpensWithItsButtons() {
        // isShown needs the whole parent chain to be visible, so each button must really be on
        // screen and have a click listener.
        for (int id : new int[]{R.id.start, R.id.work, R.id.rate, R.id.ads, R.id.more, R.id.privacy}) {
            View button = home.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.hasOnClickListeners());
        }
    }

    @Test
    public void homeAsksForStorageAndSetsUpTheAppsFoldersOnceGranted() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // On start the home must request read and then write storage, in that order, as one
        // request.
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        // The root directory is deleted first, so the folders checked below can only come from the
        // grant.
        FileUtils.deleteRecursively(FileUtils.getRootDir(), true);

        shadowOf(home.getApplication()).grantPermissions(storage);
        // The result handler is called directly with the request's own code and both permissions
        // granted.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(FileUtils.getMyWorksDir().isDirectory());
        assertTrue(FileUtils.getFontsDir().isDirectory());
    }

    @Test
    public void bannerCardsShowTheServersBannersAndOpenTheStore() {
        final RecyclerView cards = home.findViewById(R.id.recycler_view);
        Async.waitUntil("banner images", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the first card holds a bitmap Picasso actually loaded, not merely a
                // placeholder.
                return cards.getChildCount() > 0 && bitmapOf(cards.getChildAt(0).findViewById(R.id.imgBannerCard)) != null;
            }
        });
        // three banners, each put 11 times into the slider
        assertEquals(33, cards.getAdapter().getItemCount());
        Bitmap banner = bitmapOf(cards.getChildAt(0).findViewById(R.id.imgBannerCard));
        assertEquals(320, banner.getWidth());
        assertEquals(120, banner.getHeight());
        // The banner spinner is hidden once the banners have loaded.
        assertEquals(View.GONE, home.findViewById(R.id.progress_bar).getVisibility());

        cards.getChildAt(0).performClick();
        // getNextStartedActivity hands back the next captured intent and removes it, so each call
        // checks one click.
        assertView("market://details?id=com.example.stub.frames", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void appGridShowsThePromotedAppsAndOpensTheStore() {
        final GridView grid = home.findViewById(R.id.gv);
        Async.waitUntil("app icons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid must hold three apps, and the wait ends once the last one's icon has
                // loaded.
                return grid.getChildCount() == 3 && bitmapOf(grid.getChildAt(2).findViewById(R.id.app_icon)) != null;
            }
        });
        View second = grid.getChildAt(1);
        assertEquals("Stub Kolam Studio", ((TextView) second.findViewById(R.id.app_name)).getText().toString());
        assertEquals(72, bitmapOf(second.findViewById(R.id.app_icon)).getWidth());
        // The grid's spinner is hidden once the grid is filled.
        assertEquals(View.GONE, home.findViewById(R.id.progressBar1).getVisibility());

        second.performClick();
        assertView("market://details?id=com.example.stub.kolam", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withoutThePromoServerTheHomeSaysSoAndHidesItsSpinners() {
        // The failure has to be set before a home is built, so the home from startHome is
        // destroyed and a new one is made.
        TestFbbApplication.server.failPath("/www/");
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        Async.waitUntil("banner load to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                        && home.findViewById(R.id.progressBar1).getVisibility() == View.GONE;
            }
        });
        assertEquals("Failed to fetch data!", ShadowToast.getTextOfLatestToast());
        // On failure no adapter is set on the slider and the grid stays empty.
        assertEquals(null, ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter());
        assertEquals(0, ((GridView) home.findViewById(R.id.gv)).getChildCount());
    }

    @Test
    public void startOpensTheNewEditorChooser() {
        // the chooser lists the stored template catalogue (on a first run the bundled one, an asset
        // of the templates area): an empty stored catalogue here
        AppUtils.putStringPreference(home, "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS", "[]");
        home.findViewById(R.id.start).performClick();
        Async.waitUntil("chooser", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The chooser is found by its tag and must already be added to the manager.
                Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("fragment_start_new_editor");
                return dialog instanceof StartNewEditorDialog && dialog.isAdded();
            }
        });
    }

    @Test
    public void workShowsMyWorksInTheHomesContainer() {
        home.findViewById(R.id.work).performClick();
        Async.waitUntil("my works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentById(R.id.contaner) instanceof MyWorksFragment;
            }
        });
        // The fragment in the container must be visible, not just added.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contaner).isVisible());
    }

    @Test
    public void rateMoreAndPrivacyOpenTheirPages() {
        home.findViewById(R.id.rate).performClick();
        assertView("market://details?id=com.apps.tamilPhotoshop.tamiltexteditor", shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.more).performClick();
        assertView("https://play.google.com/store/apps/developer?id=Example+Publisher", shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.privacy).performClick();
        // The privacy page address comes from a string resource, so the test reads it from the
        // same resource.
        assertView(home.getString(R.string.privacypolicy), shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void giftsOpensTheMakersAppsList() {
        home.findViewById(R.id.ads).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityMainGift.class.getName(), intent.getComponent().getClassName());

        // The gifts activity is built from the captured intent, so it receives exactly what the
        // home sent.
        ActivityMainGift gifts = Robolectric.buildActivity(ActivityMainGift.class, intent).setup().get();
        final GridView apps = gifts.findViewById(R.id.gvGiftApps);
        Async.waitUntil("gift apps", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return apps.getChildCount() == 3;
            }
        });
        // The first gift app's name is checked once all three rows have appeared.
        assertEquals("Stub Photo Frames", ((TextView) apps.getChildAt(0).findViewById(R.id.app_name)).getText().toString());
    }

    @Test
    public void backOpensTheExitPageWhoseExitFinishesTheApp() {
        home.onBackPressed();
        ExitAnswer result = exitPageAnswer("Exit");
        assertEquals(ExitActivity.RESULT_EXIT, result.code);
        // The exit page's result is delivered back to the home together with the original request
        // intent.
        shadowOf(home).receiveResult(result.request, result.code, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitPagesRateOpensTheStoreAndKeepsTheApp() {
        home.onBackPressed();
        ExitAnswer result = exitPageAnswer("Rate us");
        shadowOf(home).receiveResult(result.request, result.code, null);
        // Rating keeps the home running and sends the user to the store page instead.
        assertFalse(home.isFinishing());
        assertView("market://details?id=com.apps.tamilPhotoshop.tamiltexteditor", shadowOf(home).getNextStartedActivity());
    }

    /** Starts the exit page the home asked for, taps the button labelled label, returns its result. */
    private ExitAnswer exitPageAnswer(String label) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // The home must ask for the exit page with this exact request code.
        assertEquals(19999, asked.requestCode);
        assertEquals(ExitActivity.class.getName(), asked.intent.getComponent().getClassName());
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, asked.intent).setup().get();
        // clickButton searches the exit page's whole decor view for the label.
        clickButton(exit.getWindow().getDecorView(), label);
        assertTrue(exit.isFinishing());
        ExitAnswer result = new ExitAnswer();
        result.request = asked.intent;
        // The result code the exit page set before it finished.
        result.code = shadowOf(exit).getResultCode();
        return result;
    }

    private static boolean clickButton(View view, String label) {
        // A depth-first search that clicks the first TextView whose text equals the label; unlike
        // clickText it neither skips hidden views nor climbs to a clickable parent.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Stops at the first click that returns true; a view whose performClick returns
                // false leaves the search going.
                if (clickButton(group.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pairs the exit page's request intent with its result code so both can be passed back to the
     * home.
     */
    private static final class ExitAnswer {
        Intent request;
        int code;
    }

    /** The image Picasso put into the view (its placeholder does not count), or null. */
    private static Bitmap bitmapOf(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        // Matched by simple class name; any other drawable, such as the placeholder, gives null,
        // so the waiting loops keep polling until the load lands.
        if (drawable == null || !drawable.getClass().getSimpleName().equals("PicassoDrawable")) {
            return null;
        }
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Requires a VIEW intent whose data string equals the URI exactly.
     */
    private static void assertView(String uri, Intent intent) {
        assertNotNull("no activity started", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }
}
