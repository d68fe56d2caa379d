/*
 * Robolectric tests that drive the home screen's start dialog into the editor: picking a layout
 * tile, picking a template category that is fetched and downloaded from the test server, a
 * template download that the server answers with a 404, and a keyword search over tagged images.
 * Each test builds MainActivity and opens the dialog through openStartDialog. It then takes the
 * intent MainActivity started from its shadow and builds that activity itself from the intent,
 * because Robolectric records a start but does not launch it. Asynchronous work is awaited by
 * polling a condition with Async.waitUntil, with settle() called between UI steps.
 * TestFbbApplication.server's lastRequest gives the last body each endpoint received, and the
 * tests check it.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import static org.junit.Assert.*;
import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorCatalogTest.clickItem;
import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.designLayers;
import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorCatalogTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.widgets.TaggedImageFilterCompletionView;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AppUtils;
import unnamed.BackgroundFrameLayer;
import unnamed.ClipArtLayer;
import unnamed.EditorCore;
import unnamed.EditorLayer;
import unnamed.ImageLayer;
import unnamed.TaggedImageLayer;
import unnamed.TemplateCategory;
import unnamed.TemplateRepository;

/**
 * Starting a new design from the home's start dialog (and the home half of the tagged images),
 * with the template catalogue from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNewDesignTest {

    /**
     * JSON for one tagged image in the form stored under TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT; the
     * first test derives a second entry by replacing every "501" with "502", which changes the id,
     * the uniqueId and both image paths at once.
     */
    static final String SHORTCUT_501 = "{\"id\":501,\"uniqueId\":\"ti_501\",\"category\":{\"id\":1,\"displayName\":\"Comedy\"},"
            + "\"person\":{\"id\":1,\"displayName\":\"Kumar\"},\"keywords\":\"laugh,happy\","
            + "\"originalImage\":{\"url\":\"/uploads/taggedImages/501_original.png\"},"
            + "\"thumbnailImage\":{\"url\":\"/uploads/taggedImages/501_thumbnail.png\"}}";

    /** The home with its start dialog open (the Start button; no interstitial ever loads). */
    private static View openStartDialog(final MainActivity main) {
        // Clicks Start and finds the dialog by its fragment tag; assertNotNull stops the test here
        // if it never appeared, and the returned root is where the dialog's grids are looked up.
        main.findViewById(R.id.start).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_start_new_editor");
        assertNotNull(dialog);
        return dialog.getView();
    }

    /**
     * Builds every tile fresh with getView(i, null, grid), so labels come from the adapter
     * whatever is laid out on screen; list order equals adapter position, so indexOf on the result
     * gives the position clickItem needs.
     */
    private static List<String> tileNames(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) tile.findViewById(R.id.textView)).getText().toString());
        }
        return names;
    }

    @Test
    public void startDialogOffersLayoutsTemplatesAndRecentImagesAndOpensALayout() {
        // the shortcut images as the trending sync stores them
        AppUtils.putStringPreference(RuntimeEnvironment.getApplication(), "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT",
                "[" + SHORTCUT_501 + "," + SHORTCUT_501.replace("501", "502") + "]");
        // The two shortcut entries are written to preferences before the home is built, so they
        // are already stored when the dialog reads the recent images.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = openStartDialog(main);
        GridView layouts = root.findViewById(R.id.gvPortraitLayoutTypes);
        // One tile per layout type; each preview must be a BitmapDrawable holding a bitmap, and
        // any other drawable type fails the cast with a ClassCastException.
        assertEquals(EditorCore.EditorLayoutType.values().length, layouts.getAdapter().getCount());
        for (int i = 0; i < layouts.getAdapter().getCount(); i++) {
            ImageView preview = layouts.getAdapter().getView(i, null, layouts).findViewById(R.id.imageView);
            assertNotNull("preview of " + layouts.getAdapter().getItem(i), ((BitmapDrawable) preview.getDrawable()).getBitmap());
        }
        // the catalogue as the app holds it (the bundled one, or the server's once a sync ran), then "View All"
        List<String> categories = new ArrayList<>();
        // The expected labels come from the repository at run time, with "View All" appended last,
        // and are compared to the grid in order, so an extra, missing or reordered tile fails.
        for (TemplateCategory category : TemplateRepository.getInstance(main).getTemplates()) {
            categories.add(category.getName());
        }
        categories.add("View All");
        assertTrue(categories.contains("Greetings"));
        assertEquals(categories, tileNames((GridView) root.findViewById(R.id.gvTemplateCategories)));
        final GridView recent = root.findViewById(R.id.gvRecentImages);
        // Count 3 is the two stored shortcut entries plus the "view all" tile, which is why only
        // positions 0 and 1 are waited on for a loaded picture.
        assertEquals(3, recent.getAdapter().getCount()); // the two shortcut images and "view all"
        for (int i = 0; i < 2; i++) {
            final ImageView picture = recent.getAdapter().getView(i, null, recent).findViewById(R.id.imageView);
            Async.waitUntil("recent image " + i, () -> picture.getDrawable() != null);
        }

        // The tile position for L_2X is taken from its place in the enum's values(), which matches
        // the grid since the count check above ties one tile to each value.
        int landscape = Arrays.asList(EditorCore.EditorLayoutType.values()).indexOf(EditorCore.EditorLayoutType.L_2X);
        clickItem(layouts, landscape);
        // getNextStartedActivity removes the recorded intent; the editor is then built from it,
        // and its size must come out wider than tall for the landscape layout with two design
        // layers.
        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup().get();
        // editor.editor stays null until the editor finishes loading, so the test polls for it
        // before reading layers or size.
        Async.waitUntil("the editor", () -> editor.editor != null);
        assertEquals(2, designLayers(editor.editor).size());
        assertTrue(editor.editor.getEditorSize().getWidth() > editor.editor.getEditorSize().getHeight());
    }

    /**
     * Same as tileNames, but reads each list row's tvDisplayName label.
     */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tvDisplayName)).getText().toString());
        }
        return names;
    }

    /** Start dialog, category tile: SelectTemplateActivity as MainActivity starts it for request 2004. */
    private static SelectTemplateActivity openCategory(MainActivity main, String name) {
        // Clicks the tile with the given name and requires the resulting start to carry request
        // code 2004, the code checked when the result is handed back to MainActivity.
        View root = openStartDialog(main);
        GridView tiles = root.findViewById(R.id.gvTemplateCategories);
        clickItem(tiles, tileNames(tiles).indexOf(name));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2004, started.requestCode);
        return Robolectric.buildActivity(SelectTemplateActivity.class, started.intent).setup().get();
    }

    @Test
    public void templateCategoryIsDownloadedWithItsPartsAndTheChosenTemplateOpens() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SelectTemplateActivity select = openCategory(main, "Greetings");
        final ListView drawer = select.findViewById(R.id.lvTemplateCategories);
        // opened on one category (START_DOWNLOADING_AUTOMATICALLY false), it still asks the server
        Async.waitUntil("the server's categories", () -> drawer.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Greetings", "Festival Wishes", "Broken Download"), rowNames(drawer));
        assertEquals(1, TestFbbApplication.server.lastRequest("getAllTemplatesData").optLong("currentVersion"));

        ((DrawerLayout) select.findViewById(R.id.dlMain)).openDrawer(Gravity.LEFT, false); // the swipe
        settle();
        EditText search = select.findViewById(R.id.etSearchTerm);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Filtering on "wish" leaves only "Festival Wishes"; clearing the text restores all rows
        // before the refresh.
        search.setText("wish");
        assertEquals(Collections.singletonList("Festival Wishes"), rowNames(drawer));
        search.setText("");
        // Refresh shows pbLoading at once and hides it with GONE when done; the second request
        // sends currentVersion 3, the server returns nothing new, and the three rows stay.
        select.findViewById(R.id.imgRefreshButton).performClick();
        final View loading = select.findViewById(R.id.pbLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        Async.waitUntil("the refresh", () -> loading.getVisibility() == View.GONE);
        // asked again with the version it has, the server answers an empty list: the categories stay
        assertEquals(3, TestFbbApplication.server.lastRequest("getAllTemplatesData").optLong("currentVersion"));
        assertEquals(3, drawer.getAdapter().getCount());
        ((DrawerLayout) select.findViewById(R.id.dlMain)).closeDrawers();

        View panel = select.findViewById(R.id.llDownloadTemplateCategory);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The expected text includes its trailing space, so it must match the label exactly.
        assertEquals("1 Images ", ((TextView) panel.findViewById(R.id.llTaggedImagesInfo)
                .findViewById(R.id.tvNumberOfItemsInArchiveFile)).getText().toString());
        // A one-slot array lets the anonymous callback store a value; with recursive set to false,
        // the callback sees only fragments of this activity's own manager, and the last view
        // created wins, which is taken to be the progress dialog.
        final View[] steps = {null};
        select.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                steps[0] = v; // the DownloadProgressDialog's steps
            }
        }, false);
        panel.findViewById(R.id.llDownloadArchiveFileButton).performClick();
        // Waits for both a captured fragment view and the end of the download, so the percent
        // labels are read only after they are final.
        Async.waitUntil("the download", () -> steps[0] != null && !select.downloadInProgress);
        for (int step : new int[]{R.id.llDownloadingClipArt, R.id.llDownloadingBackgroundFrame,
                R.id.llDownloadingTaggedImage, R.id.llDownloadingTemplate}) {
            assertEquals("100%", ((TextView) steps[0].findViewById(step).findViewById(R.id.tvPercent)).getText().toString());
        }
        assertEquals(View.GONE, panel.getVisibility());
        // Category id 101 is the one the result intent later names; after the download its clip
        // art and frame parts are complete and its first tagged image is on disk.
        TemplateCategory greetings = TemplateRepository.getInstance(select).findTemplateById(101);
        assertTrue(greetings.getClipArtCategory().isComplete());
        assertTrue(greetings.getBackgroundFrameCategory().isComplete());
        assertTrue(greetings.getTaggedImages().get(0).isDownloaded());

        final GridView templates = select.findViewById(R.id.gvTemplates);
        // Two templates in the downloaded category; each preview is polled until a drawable is
        // set.
        assertEquals(2, templates.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            final ImageView preview = templates.getAdapter().getView(i, null, templates).findViewById(R.id.imageView);
            Async.waitUntil("preview " + i, () -> preview.getDrawable() != null);
        }
        // Selecting the first template and confirming finishes the screen with RESULT_OK, category
        // id 101 and filename "morning_wish".
        clickItem(templates, 0);
        select.findViewById(R.id.llConfirmImageButton).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(101, result.getLongExtra(SelectTemplateActivity.SELECTED_TEMPLATE_CATEGORY_ID, 0));
        assertEquals("morning_wish", result.getStringExtra(SelectTemplateActivity.SELECTED_TEMPLATE_FILENAME));

        // Hands the result to MainActivity as the answer to the request that started the picker,
        // which makes it start the editor with the chosen template.
        shadowOf(main).receiveResult(select.getIntent(), Activity.RESULT_OK, result);
        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup().get();
        Async.waitUntil("the editor", () -> editor.editor != null);
        List<EditorLayer> layers = designLayers(editor.editor);
        // Layer order is background frame, then clip art, then tagged image; the ImageLayer cast
        // fails for any layer that is not an image, and each layer's file must exist.
        assertEquals(3, layers.size());
        assertTrue(layers.get(0) instanceof BackgroundFrameLayer);
        assertTrue(layers.get(1) instanceof ClipArtLayer);
        assertTrue(layers.get(2) instanceof TaggedImageLayer);
        for (EditorLayer layer : layers) {
            assertTrue(((ImageLayer) layer).getFile().isFile());
        }
    }

    @Test
    public void failedTemplateDownloadShowsTheErrorAndStaysNotDownloaded() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "View all templates" also starts the picker for request 2004; the controller is kept so
        // the screen can be recreated and paused later.
        openStartDialog(main).findViewById(R.id.tvViewAllTemplates).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2004, started.requestCode);
        ActivityController<SelectTemplateActivity> screen = Robolectric.buildActivity(SelectTemplateActivity.class, started.intent).setup();
        final SelectTemplateActivity select = screen.get();
        final ListView drawer = select.findViewById(R.id.lvTemplateCategories);
        Async.waitUntil("the server's categories", () -> drawer.getAdapter().getCount() == 3);
        // the category's panel shows the icon its row saves: once it is saved whole
        settle();
        Async.waitUntil("its icon", () -> ((ImageView) drawer.getChildAt(2).findViewById(R.id.imgIcon)).getDrawable() != null);
        // Row 2 is "Broken Download", the third name in the server's list.
        clickItem(drawer, 2);
        View panel = select.findViewById(R.id.llDownloadTemplateCategory);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.llDownloadArchiveFileButton).performClick();
        // downloadInProgress is set as soon as the button is clicked, before any network result.
        assertTrue(select.downloadInProgress);
        Async.waitUntil("the download", () -> !select.downloadInProgress);

        // its clip art and frames came, its own archive answered 404
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(
                "Failed to download archive : java.io.FileNotFoundException: " + TestFbbApplication.server.baseUrl()
                        + "/tamil/archives/templates/broken-download.zip"));
        // Id 199 is the broken category: its clip art finished but the category as a whole is not
        // complete, so the panel stays, no templates are listed and the row keeps its
        // not-yet-downloaded mark.
        TemplateCategory broken = TemplateRepository.getInstance(select).findTemplateById(199);
        assertTrue(broken.getClipArtCategory().isComplete());
        assertFalse(broken.isComplete());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0, ((GridView) select.findViewById(R.id.gvTemplates)).getAdapter().getCount());
        assertEquals(View.VISIBLE, drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.llNotYetDownloaded).getVisibility());

        // turned while it downloads again: the screen comes back without that progress, and the
        // old screen's download ends with it
        panel.findViewById(R.id.llDownloadArchiveFileButton).performClick();
        // Recreating mid-download gives a new instance with no progress fragment under its tag.
        screen.recreate();
        final SelectTemplateActivity turned = screen.get();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("fragment_show_template_download_progress"));
        // a download that ends while the screen is in the background closes its progress there
        clickItem((ListView) turned.findViewById(R.id.lvTemplateCategories), 2);
        turned.findViewById(R.id.llDownloadArchiveFileButton).performClick();
        screen.pause().saveInstanceState(new Bundle()).stop();
        Async.waitUntil("the download in the background", () -> !turned.downloadInProgress);
        screen.start().resume();
        settle();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("fragment_show_template_download_progress"));
        assertFalse(broken.isComplete());
    }

    @Test
    public void viewAllMemesPicksATaggedImageThatOpensAsTheBaseImage() {
        // The controller is kept so the home can be recreated while the tagged-image picker is
        // open.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        openStartDialog(home.get()).findViewById(R.id.tvViewAllPlainMemes).performClick();
        settle();
        // turned while the picker is open: the home comes back without it
        home.recreate();
        settle();
        // After recreation no picker fragment exists under its tag, so it is opened again on the
        // new instance.
        assertNull(home.get().getSupportFragmentManager().findFragmentByTag("fragment_select_tagged_image"));

        final MainActivity main = home.get();
        openStartDialog(main).findViewById(R.id.tvViewAllPlainMemes).performClick();
        settle();
        View root = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_select_tagged_image")).getView();
        final TaggedImageFilterCompletionView search = root.findViewById(R.id.taggedImageFilterCompletionView);
        // Focus comes first; "happy" is inserted at the cursor and performCompletion turns the
        // text into a token, so getObjects holds exactly ["happy"].
        search.requestFocus();
        search.getText().insert(search.getSelectionEnd(), "happy");
        search.performCompletion();
        assertEquals(Collections.singletonList("happy"), search.getObjects());
        root.findViewById(R.id.imgSearchButton).performClick();
        final GridView grid = root.findViewById(R.id.gvTaggedImages);
        // The grid reaching 2 items marks the search reply; the request must send keywords
        // "happy".
        Async.waitUntil("the search", () -> grid.getAdapter().getCount() == 2);
        assertEquals("happy", TestFbbApplication.server.lastRequest("getTaggedImages").optString("keywords"));
        clickItem(grid, 0);
        final View overlay = root.findViewById(R.id.flLoadingOverlay);
        // The loading overlay goes GONE once the picked picture is ready, and only then is it
        // confirmed.
        Async.waitUntil("the picture", () -> overlay.getVisibility() == View.GONE);
        root.findViewById(R.id.llConfirmImageButton).performClick();

        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        // The picture's path travels in BASE_IMAGE_FILE_PATH; it must name an existing file, which
        // becomes the editor's first layer, as wide as the editor.
        String picture = editorIntent.getStringExtra("BASE_IMAGE_FILE_PATH");
        assertTrue(new File(picture).isFile());
        final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup().get();
        Async.waitUntil("the editor", () -> editor.editor != null);
        ImageLayer base = (ImageLayer) editor.editor.getLayers().get(0);
        assertEquals(picture, base.getFile().getAbsolutePath());
        assertEquals(editor.editor.getEditorSize().getWidth(), base.getSize().getWidth());
    }
}
