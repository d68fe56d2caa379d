/*
 * Drives the editor's catalog pickers end to end under Robolectric. Each test opens an
 * EditorActivity for a layout and waits for its editor. It then opens a picker dialog fragment by
 * clicking a toolbar button and waiting on the fragment's tag, and polls the picker's lists until
 * the test server's data has loaded. Downloads are watched through the latest ProgressDialog.
 * Results are checked against the editor's design layers, the files on disk and the last request
 * the server recorded. The final test writes zip archives directly and checks where extraction
 * puts each entry.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.designLayers;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.widgets.TaggedImageFilterCompletionView;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.AppUtils;
import unnamed.BackgroundFrameCategory;
import unnamed.BackgroundFrameLayer;
import unnamed.ClipArtCategory;
import unnamed.ClipArtLayer;
import unnamed.ClipArtRepository;
import unnamed.EditorCore;
import unnamed.EditorLayer;
import unnamed.FileUtils;
import unnamed.ImageLayer;
import unnamed.Person;
import unnamed.TaggedImage;
import unnamed.TaggedImageLayer;
import unnamed.TaggedImageRepository;
import unnamed.TemplateCategory;

/**
 * Clip art, background frames and tagged images, reached from the editor's toolbar and
 * served by the replacement server (TestFbbApplication.server).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorCatalogTest {

    /**
     * Builds the editor intent from the layout's size type and the layout, then runs the activity
     * through its full lifecycle. It blocks until the editor field is set, because that field is
     * filled asynchronously after setup, and a test reading activity.editor earlier would see
     * null.
     */
    private EditorActivity openEditor(EditorCore.EditorLayoutType layout) {
        Intent intent = EditorActivity.createEditorIntent(RuntimeEnvironment.getApplication(),
                layout.toSizeType(), layout);
        final EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        Async.waitUntil("the editor", () -> activity.editor != null);
        return activity;
    }

    /**
     * Clicks the toolbar button and waits until a fragment with the given tag is attached. It then
     * lets the looper run so the fragment's views are laid out, and returns the dialog fragment's
     * root view. The tag must match the one the button shows the fragment under, or the wait never
     * ends.
     */
    private static View open(final EditorActivity activity, int button, final String tag) {
        activity.findViewById(button).performClick();
        Async.waitUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        settle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** The names in the drawer's rows once every row shows its icon, else null. */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so the names follow
            // the adapter's current, possibly filtered, data even before the ListView has laid the
            // rows out.
            View row = list.getAdapter().getView(i, null, list);
            // A single row whose icon has not loaded makes the whole result null, so callers
            // polling through Async.waitUntil keep waiting until every icon is in. An empty
            // adapter gives an empty list, not null.
            if (((ImageView) row.findViewById(R.id.imgIcon)).getDrawable() == null) {
                return null;
            }
            names.add(((TextView) row.findViewById(R.id.tvDisplayName)).getText().toString());
        }
        return names;
    }

    /** Lets the main looper's clock run so that pending layouts and draws happen. */
    static void settle() {
        // Advancing the paused looper's clock by 100 ms runs tasks posted with delays up to that
        // long, as well as those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A tap on the row or cell shown at position. */
    static void clickItem(AdapterView<?> view, int position) {
        settle();
        // Children are indexed from the first visible position, so position 5 with first visible 3
        // is child 2. A position scrolled out of view yields null and fails the assertion.
        View child = view.getChildAt(position - view.getFirstVisiblePosition());
        assertNotNull("item " + position + " is shown", child);
        // Fires the AdapterView's item-click listener as a user tap would, passing the adapter's
        // id for that position.
        view.performItemClick(child, position, view.getItemIdAtPosition(position));
    }

    @Test
    public void clipArtIsDownloadedAndAddedAsLayer() {
        final EditorActivity activity = openEditor(EditorCore.EditorLayoutType.P);
        View root = open(activity, R.id.llAddClipArt, "fragment_select_clip_art");
        final ListView categories = root.findViewById(R.id.lvClipArtCategories);
        // Both conditions are polled because rowNames is null while icons load, and the size check
        // waits until exactly the server's two categories are listed.
        Async.waitUntil("the server's categories", () -> rowNames(categories) != null && rowNames(categories).size() == 2);
        assertEquals(Arrays.asList("Hearts", "Stars"), rowNames(categories));
        final View loading = root.findViewById(R.id.pbLoading);
        // The progress bar turning GONE marks the end of the list fetch, and only then is the
        // recorded request read for its currentVersion.
        Async.waitUntil("the server's list", () -> loading.getVisibility() == View.GONE);
        assertEquals(1, TestFbbApplication.server.lastRequest("getAllClipArtsData").optLong("currentVersion"));

        ((EditText) root.findViewById(R.id.etSearchTerm)).setText("HEA");
        // The filter matches without regard to case, so "HEA" keeps Hearts and drops Stars.
        assertEquals(Collections.singletonList("Hearts"), rowNames(categories));

        // Hearts is not downloaded yet, so tapping it shows the download panel rather than a grid
        // of clip arts.
        clickItem(categories, 0);
        View downloadPanel = root.findViewById(R.id.llDownloadClipArtCategory);
        assertEquals(View.VISIBLE, downloadPanel.getVisibility());
        downloadPanel.findViewById(R.id.llDownloadArchiveFileButton).performClick();
        // The download reports through the newest dialog. The test waits for it to close, checks
        // it reached 100, and checks that the panel was hidden afterwards.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Async.waitUntil("the download", () -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, downloadPanel.getVisibility());
        // the folder also holds the icon the picker saved: with a fourth on the server, Hearts is to download again
        assertFalse(new ClipArtCategory(201, "Hearts", 4, 1, "", "", 0).isComplete());

        final GridView grid = root.findViewById(R.id.gvClipArts);
        // The extracted Hearts archive fills the grid with three clip arts.
        assertEquals(3, grid.getAdapter().getCount());
        clickItem(grid, 1);
        root.findViewById(R.id.llConfirmImageButton).performClick();
        // The confirm tap adds the layer asynchronously, so the design layers are polled. Layout P
        // starts with none, so the clip art lands at index 0.
        Async.waitUntil("the layer", () -> !designLayers(activity.editor).isEmpty());
        ClipArtLayer layer = (ClipArtLayer) designLayers(activity.editor).get(0);
        // The layer's file sits in a folder named after its category.
        assertEquals("Hearts", layer.getFile().getParentFile().getName());
        assertTrue(layer.getFile().isFile());
    }

    @Test
    public void frameIsDownloadedAndInsertedBelowTheOtherLayers() {
        // Layout P_1X_1X starts with two design layers. In the assertions below, index 0 is the
        // bottom of the stack.
        final EditorActivity activity = openEditor(EditorCore.EditorLayoutType.P_1X_1X);
        assertEquals(2, designLayers(activity.editor).size());
        View root = open(activity, R.id.llAddBackgroundFrame, "fragment_select_background_frame");
        final ListView categories = root.findViewById(R.id.lvBackgroundFrameCategories);
        Async.waitUntil("the server's categories", () -> rowNames(categories) != null && rowNames(categories).size() == 2);
        assertEquals(Arrays.asList("Simple Borders", "Bold Borders"), rowNames(categories));
        ((EditText) root.findViewById(R.id.etSearchTerm)).setText("simple");
        assertEquals(Collections.singletonList("Simple Borders"), rowNames(categories));

        clickItem(categories, 0);
        root.findViewById(R.id.llDownloadArchiveFileButton).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Async.waitUntil("the download", () -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        GridView grid = root.findViewById(R.id.gvBackgroundFrames);
        assertEquals(3, grid.getAdapter().getCount());
        // the folder also holds the icon the picker saved: with a fourth on the server, the category is to download again
        assertFalse(new BackgroundFrameCategory(301, "Simple Borders", 4, 1, "", "", 0).isComplete());
        clickItem(grid, 0);
        root.findViewById(R.id.llConfirmImageButton).performClick();
        // The frame takes index 0, below both existing layers, so the last design layer is still
        // not a frame.
        Async.waitUntil("the frame layer", () -> designLayers(activity.editor).size() == 3);
        EditorLayer first = designLayers(activity.editor).get(0);
        assertTrue(first instanceof BackgroundFrameLayer);
        assertFalse(designLayers(activity.editor).get(2) instanceof BackgroundFrameLayer);

        // a second frame goes above the first frame, still below the images
        root = open(activity, R.id.llAddBackgroundFrame, "fragment_select_background_frame");
        // The reopened picker still holds the downloaded category, so its grid can be clicked
        // directly, here on the third frame.
        clickItem((GridView) root.findViewById(R.id.gvBackgroundFrames), 2);
        root.findViewById(R.id.llConfirmImageButton).performClick();
        Async.waitUntil("the second frame", () -> designLayers(activity.editor).size() == 4);
        // assertSame shows the first frame kept index 0, so the second frame went in at index 1,
        // between it and the image layers.
        assertSame(first, designLayers(activity.editor).get(0));
        assertTrue(designLayers(activity.editor).get(1) instanceof BackgroundFrameLayer);
        assertTrue(designLayers(activity.editor).get(2) instanceof ImageLayer);
    }

    @Test
    public void taggedImageIsSearchedByTagsAndAddedAsLayer() {
        final EditorActivity activity = openEditor(EditorCore.EditorLayoutType.P);
        // The test waits until the repository holds synced persons, so the picker opens with names
        // and tags to suggest.
        Async.waitUntil("the tag sync", () -> !TaggedImageRepository.getInstance(activity).getPersons().isEmpty());
        View root = open(activity, R.id.llAddTaggedImage, "fragment_select_tagged_image");
        final TaggedImageFilterCompletionView search = root.findViewById(R.id.taggedImageFilterCompletionView);
        List<String> suggestions = new ArrayList<>();
        // The suggestions adapter starts with every person and tag. containsAll is used so that
        // extra entries do not fail the test.
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            suggestions.add(search.getAdapter().getItem(i).toString());
        }
        assertTrue(suggestions.toString(), suggestions.containsAll(Arrays.asList(
                "Kumar", "Meena", "Comedy", "Reaction", "laugh", "shock")));

        search.requestFocus();
        // Text is inserted at the cursor, as typing would, so the completion view's filter runs
        // and narrows the suggestions to the single match for "Kum".
        search.getText().insert(search.getSelectionEnd(), "Kum");
        Async.waitUntil("the suggestion", () -> search.getAdapter().getCount() == 1);
        // Completing turns the suggestion into a token object, which must be a Person.
        search.performCompletion();
        assertEquals(1, search.getObjects().size());
        assertTrue(search.getObjects().get(0) instanceof Person);
        root.findViewById(R.id.imgSearchButton).performClick();
        final GridView grid = root.findViewById(R.id.gvTaggedImages);
        Async.waitUntil("the search", () -> grid.getAdapter().getCount() == 2);
        // The search request's persons field carries the chosen person, here the single value 1.
        assertEquals("1", TestFbbApplication.server.lastRequest("getTaggedImages").optString("persons"));

        // Tapping the second result loads its picture behind an overlay. Once the overlay is GONE,
        // the detail view shows the image's category name.
        clickItem(grid, 1);
        final View overlay = root.findViewById(R.id.flLoadingOverlay);
        Async.waitUntil("the picture", () -> overlay.getVisibility() == View.GONE);
        assertEquals("Reaction", ((TextView) root.findViewById(R.id.tvCategoryDisplayName)).getText().toString());
        root.findViewById(R.id.llConfirmImageButton).performClick();
        Async.waitUntil("the layer", () -> !designLayers(activity.editor).isEmpty());
        TaggedImageLayer layer = (TaggedImageLayer) designLayers(activity.editor).get(0);
        assertTrue(layer.getFile().isFile());
    }

    @Test
    public void failedDownloadLeavesTheCategoryNotDownloaded() {
        // Requests for the Hearts archive fail until clearFailures is called, so the first
        // download attempt fails.
        TestFbbApplication.server.failPath("/tamil/archives/clipArts/hearts.zip");
        final EditorActivity activity = openEditor(EditorCore.EditorLayoutType.P);
        View root = open(activity, R.id.llAddClipArt, "fragment_select_clip_art");
        // the download's progress shows the category's icon: once it is saved whole
        final ListView categories = root.findViewById(R.id.lvClipArtCategories);
        Async.waitUntil("the category icons", () -> rowNames(categories) != null);
        // the first category, Hearts, is not bundled: its download is offered
        View panel = root.findViewById(R.id.llDownloadClipArtCategory);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.llDownloadArchiveFileButton).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Async.waitUntil("the failed download", () -> !progress.isShowing());
        // the picker says nothing; the offer stays and the category is still not downloaded
        assertEquals(View.VISIBLE, panel.getVisibility());
        final GridView grid = root.findViewById(R.id.gvClipArts);
        // No archive was extracted, so the clip art grid stays empty.
        assertEquals(0, grid.getAdapter().getCount());
        // The repository's own entry for 201 is checked rather than a new object, so the failed
        // attempt must have left the stored category incomplete.
        assertFalse(ClipArtRepository.getInstance(activity).findById(201).isComplete());

        TestFbbApplication.server.clearFailures();
        // The same panel button retries. With failures cleared, the download completes and the
        // grid fills with the three clip arts.
        panel.findViewById(R.id.llDownloadArchiveFileButton).performClick();
        final ProgressDialog retry = (ProgressDialog) ShadowDialog.getLatestDialog();
        Async.waitUntil("the second download", () -> !retry.isShowing());
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void editorFetchesTheShortcutTaggedImagesAfterTheTagSync() {
        // The preference holds a JSON array of two shortcut images, the second built from the
        // first by replacing 501 with 502 in its text.
        AppUtils.putStringPreference(RuntimeEnvironment.getApplication(), "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT",
                "[" + StartNewDesignTest.SHORTCUT_501 + "," + StartNewDesignTest.SHORTCUT_501.replace("501", "502") + "]");
        final EditorActivity activity = openEditor(EditorCore.EditorLayoutType.P);
        // The list is read once and the same two entries are polled for isDownloaded, which must
        // become true after the tag sync.
        final List<TaggedImage> shortcut = TaggedImageRepository.getInstance(activity).getShortcutTaggedImages();
        assertEquals(2, shortcut.size());
        Async.waitUntil("the shortcut images", () -> shortcut.get(0).isDownloaded() && shortcut.get(1).isDownloaded());
    }

    /** A flat zip as the server sends it, saved where the download saves it. */
    private static void writeArchive(File zip, String... names) throws Exception {
        // Parent folders are created first, because FileOutputStream cannot create a file in a
        // missing folder.
        zip.getParentFile().mkdirs();
        // Closing the stream through try-with-resources finishes the zip, so the archive is
        // complete before extraction reads it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as UTF-8 bytes, which keeps every entry non-empty
                // and distinct.
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }

    @Test
    public void archivesExtractUnderCacheNamesAndNeverOutsideTheirFolder() throws Exception {
        // The first category in the bundled template configuration asset supplies real paths for
        // the temporary zip and the extraction folder.
        TemplateCategory templates = TemplateCategory.fromJson(new JSONArray(AppUtils.readAsset(
                RuntimeEnvironment.getApplication(), "editor/templates/configuration.json")).getJSONObject(0));
        // The archive mixes a configuration file, an icon, one image and an entry whose name
        // climbs two folders up.
        writeArchive(templates.getTempZipFile(), "configuration.json", "icon.png", "card.png", "../../escaped.png");
        assertTrue(templates.extractTemplates());
        // Only card.png is stored under the .mtmi name, configuration.json and icon.png keep their
        // names, and the climbing entry is absent from the folder.
        assertEquals(new TreeSet<>(Arrays.asList("configuration.json", "icon.png", "card.mtmi")),
                new TreeSet<>(Arrays.asList(templates.getDirectory().list())));
        // The climbing entry must not appear under the cache extension beside the templates folder
        // either.
        assertFalse(new File(FileUtils.getTemplatesDir().getParentFile(), "escaped.mtmi").exists());

        ClipArtCategory clipArts = templates.getClipArtCategory();
        writeArchive(clipArts.getTempZipFile(), "heart.png", "../escaped.png");
        // Here heart.png becomes heart.mtmi and is the only file. The entry climbing one folder
        // must not land in the clip arts folder.
        assertTrue(clipArts.extractFromAssets());
        assertEquals(Collections.singletonList("heart.mtmi"), Arrays.asList(clipArts.getDirectory().list()));
        assertFalse(new File(FileUtils.getClipArtsDir(), "escaped.mtmi").exists());
    }
}
