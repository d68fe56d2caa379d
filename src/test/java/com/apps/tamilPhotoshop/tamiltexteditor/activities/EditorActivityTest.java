/*
 * Drives the editor activity under Robolectric as a user would: static helpers start it and wait
 * for its asynchronously built editor, find buttons by their visible label, tap through the
 * window's hit-testing, drag with a real pause, and press the +/- buttons beside seek bars. Every
 * helper that clicks idles the main looper afterwards so posted work has run before the next
 * assertion. Tests then check the resulting layers, canvas size, background, exported files and
 * result intents, reading the test application's server records where the editor talks to the
 * network; start and designLayers are public for reuse elsewhere.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DefaultWatermarkLayer;
import unnamed.DesignTemplate;
import unnamed.EditorCore;
import unnamed.EditorImageManager;
import unnamed.EditorLayer;
import unnamed.ExportedEditorImage;
import unnamed.FileUtils;
import unnamed.ImageLayer;
import unnamed.PatternItem;
import unnamed.PatternManager;
import unnamed.Size;
import unnamed.TemplateCategory;
import unnamed.TemplateRepository;
import unnamed.UserRegistrationManager;
import unnamed.WatermarkItem;

/** The editor's jobs, each started with the intent the home screen builds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditorActivityTest {

    /**
     * setup runs create, start and resume; the editor field is filled later by background work, so
     * callers must not touch it before the wait ends.
     */
    public static EditorActivity start(Intent intent) {
        final EditorActivity a = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        Async.waitUntil("editor", () -> a.editor != null);
        return a;
    }

    static EditorActivity startBlank() {
        // The plain portrait canvas with layout P has no image cells, only the default watermark
        // unless the device has it removed.
        return start(EditorActivity.createEditorIntent(RuntimeEnvironment.getApplication(), EditorCore.EditorSizeType.PORTRAIT, EditorCore.EditorLayoutType.P));
    }

    static File picture(int w, int h) throws Exception {
        return picture(w, h, Color.RED);
    }

    static File picture(int w, int h, int color) throws Exception {
        // A solid colour fill; the file name depends only on the size, so two pictures of the same
        // size but different colours overwrite one file.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(Environment.getExternalStorageDirectory(), "pic" + w + "x" + h + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    /** The visible view showing this text, or its clickable parent (the editor's buttons are labelled layouts). */
    static View find(View root, String text) {
        // A hidden subtree is never searched, so a hidden button counts as absent.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                // Applied at each level on the way back up, this returns the nearest clickable
                // ancestor of the matching label, or the label itself when none is clickable; the
                // first match in child order wins.
                if (v != null) return v.isClickable() || !g.isClickable() ? v : g;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no visible " + text, v);
        v.performClick();
        // Idling runs whatever the click posted, such as showing a dialog, before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends EditorLayer> T layerOf(EditorActivity a, Class<T> type) {
        // isInstance also accepts subclasses; the lowest-indexed match is returned, or null.
        for (EditorLayer l : a.editor.getLayers()) if (type.isInstance(l)) return type.cast(l);
        return null;
    }

    /** The design's layers: all but the default watermark the editor adds itself (a saved design leaves it out too). */
    public static List<EditorLayer> designLayers(EditorCore editor) {
        // A copy, so removing the watermark does not change the editor's own list.
        List<EditorLayer> layers = new ArrayList<>(editor.getLayers());
        layers.removeIf(l -> l instanceof DefaultWatermarkLayer);
        return layers;
    }

    static View decor(EditorActivity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void defaultWatermarkIsAddedKeptAndChangedFromTheServersList() {
        EditorActivity a = startBlank();
        DefaultWatermarkLayer watermark = layerOf(a, DefaultWatermarkLayer.class);
        assertNotNull(watermark);
        File logo = new File(FileUtils.getWatermarksDir(), "mtm.mtmi");
        // The watermark's image is fetched in the background after the editor opens.
        Async.waitUntil("default watermark downloaded", logo::exists);

        watermark.getContainer().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(watermark, a.editor.getSelectedLayer());
        // The selection panel shows no Delete for this layer, so onDelete is called directly to
        // check the refusal.
        assertNull("no delete button", find(decor(a), "Delete"));
        a.onDelete(watermark);
        assertEquals("Can't delete this watermark. Thanks", ShadowToast.getTextOfLatestToast());
        assertTrue(a.editor.getLayers().contains(watermark));

        click(decor(a), "Watermark");
        DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_select_default_watermark_image");
        GridView grid = picker.getView().findViewById(R.id.gvWatermarkItems);
        // The picker fills its grid once the server's list arrives; the test server offers two
        // watermarks.
        Async.waitUntil("server watermarks listed", () -> grid.getAdapter().getCount() == 2);
        // the visible cells load their images a moment later; a loaded one can be chosen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Position 0 is the item clicked below.
        WatermarkItem stamp = (WatermarkItem) grid.getItemAtPosition(0);
        // A decoded file whose size matches the item's recorded size means the download finished,
        // not just started.
        Async.waitUntil("watermark image downloaded", () -> {
            Bitmap file = BitmapFactory.decodeFile(stamp.getFile().getPath());
            return file != null && Size.fromBitmap(file).equals(stamp.getSize());
        });
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isAdded());
        // The layer takes the chosen image's shape; the assertion expects it about three times as
        // wide as tall.
        assertEquals(3f, watermark.getSize().getWidth() / (float) watermark.getSize().getHeight(), 0.05);

        // the next editor shows the downloaded logo
        EditorActivity next = startBlank();
        // A new editor loads the saved choice from disk, so its watermark view already has a
        // drawable.
        assertNotNull(((ImageView) layerOf(next, DefaultWatermarkLayer.class).getContentView()).getDrawable());
    }

    @Test
    public void watermarkRemovedForDeviceAddsNoWatermark() {
        // The per-device flag, set before the editor starts, keeps the watermark layer out.
        UserRegistrationManager.getInstance(RuntimeEnvironment.getApplication()).setWatermarkRemovedForDevice(true);
        assertNull(layerOf(startBlank(), DefaultWatermarkLayer.class));
    }

    @Test
    public void refusedPurchaseReplayKeepsTheWatermark() {
        // A pending purchase stored under the key the editor reads at start; the editor sends it
        // to the server as a watermark removal.
        AppUtils.putStringPreference(RuntimeEnvironment.getApplication(), "CURRENT_CONSUME_ITEM_TO_PROCESS",
                "{\"developerPayload\":\"BUY_PREMIUM_FOR_LIFE_TIME\",\"orderId\":\"o-1\"}");
        EditorActivity a = startBlank();
        Async.waitUntil("purchase sent", () -> TestFbbApplication.server.records("watermarkRemovals").size() == 1);
        // The pending item is cleared once the answer is handled, and since the server refuses,
        // neither this editor nor the next drops the watermark.
        Async.waitUntil("answer handled", () -> UserRegistrationManager.getInstance(a).getCurrentConsumeItem() == null);
        assertFalse(UserRegistrationManager.getInstance(a).isWatermarkRemovedForDevice());
        assertNotNull(layerOf(a, DefaultWatermarkLayer.class));
        assertNotNull(layerOf(startBlank(), DefaultWatermarkLayer.class));
    }

    static int cells(EditorActivity a) {
        int n = 0;
        // Exact class compare: subclasses of ImageLayer are not counted as cells.
        for (EditorLayer l : a.editor.getLayers()) if (l.getClass() == ImageLayer.class) n++;
        return n;
    }

    @Test
    public void blankCanvasesAndCollageLayoutsOpenWithTheirImageCells() {
        EditorActivity portrait = startBlank();
        Size max = portrait.editor.getMaxSize();
        assertEquals(max, portrait.editor.getEditorSize());
        assertEquals(0, cells(portrait));
        EditorActivity landscape = start(EditorActivity.createEditorIntent(RuntimeEnvironment.getApplication(), EditorCore.EditorSizeType.LANDSCAPE, EditorCore.EditorLayoutType.L));
        Size size = landscape.editor.getEditorSize();
        assertEquals(max.getWidth(), size.getWidth());
        // Landscape keeps the maximum width and takes a 4:3 height, e.g. 1080 wide gives 810 high.
        assertEquals(size.getWidth() * 3 / 4, size.getHeight());

        EditorCore.EditorLayoutType[] types = {EditorCore.EditorLayoutType.P_1X_1X, EditorCore.EditorLayoutType.P_1X_1X_1X,
                EditorCore.EditorLayoutType.P_2X_2X_1X, EditorCore.EditorLayoutType.P_2X_2X_2X, EditorCore.EditorLayoutType.L_2X,
                EditorCore.EditorLayoutType.L_3X, EditorCore.EditorLayoutType.S_2X_2X};
        // Cell counts, paired by index with the layout types above; each layout's size type comes
        // from toSizeType.
        int[] expected = {2, 3, 5, 6, 2, 3, 4};
        for (int i = 0; i < types.length; i++) {
            EditorActivity a = start(EditorActivity.createEditorIntent(RuntimeEnvironment.getApplication(), types[i].toSizeType(), types[i]));
            assertEquals(types[i].toString(), expected[i], cells(a));
            HashSet<Point> corners = new HashSet<>();
            for (EditorLayer l : a.editor.getLayers()) {
                if (l.getClass() != ImageLayer.class) continue;
                Point p = l.getPosition();
                corners.add(p);
                assertTrue(types[i] + " cell inside", p.x + l.getSize().getWidth() <= a.editor.getEditorSize().getWidth()
                        && p.y + l.getSize().getHeight() <= a.editor.getEditorSize().getHeight());
            }
            // Cells are told apart by their top-left corners: two cells starting at the same point
            // collapse in the set and fail this count.
            assertEquals(types[i] + " cells do not overlap", expected[i], corners.size());
        }
    }

    static View latestDialog() {
        // Idles first so a dialog the last click posted exists before taking the newest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Presses the + (or -) button the editor puts beside a seek bar. */
    static void step(View root, int seekBarId, int by) {
        View bar = root.findViewById(seekBarId);
        ViewGroup parent = (ViewGroup) bar.getParent();
        // The + button must be the seek bar's next sibling and the - button its previous one; by 0
        // presses nothing.
        View button = parent.getChildAt(parent.indexOfChild(bar) + (by > 0 ? 1 : -1));
        for (int i = 0; i < Math.abs(by); i++) tap(button);
    }

    /** Touches the view where it is drawn, through its window: a view outside the window's bounds is not reached. */
    static void tap(View v) {
        // A button squeezed narrower than its minimum width fails here, catching rows too wide for
        // their dialog.
        assertTrue("squeezed below its minimum width", v.getWidth() >= v.getMinimumWidth());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Window coordinates sent to the root view, so the event reaches whichever view is on top
        // at that point, as a finger would.
        touch(v.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        touch(v.getRootView(), MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View v, int action, float x, float y) {
        // Both the down time and the event time are 0; only the action and position vary.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A drag lasts longer than a tap (the editor times touches with the wall clock). */
    static void drag(View v, int dx, int dy) throws InterruptedException {
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        // The pause falls between the move and the lift; without it the gesture ends fast enough
        // to be taken as a tap.
        Thread.sleep(250);
        touch(v, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, which size the options popup's button row
    public void selectedLayerIsMovedResizedStyledOrderedCopiedAndDeleted() throws Exception {
        EditorActivity a = start(EditorActivity.createCustomImageIntent(RuntimeEnvironment.getApplication(), picture(300, 400).getAbsolutePath()));
        ImageLayer photo = (ImageLayer) a.editor.getLayers().get(0);
        photo.getContainer().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(photo, a.editor.getSelectedLayer());

        // resize by the side handles (the photo fills the canvas)
        Size full = photo.getSize();
        ViewGroup box = photo.getContainer();
        // The container's third-last and second-last children are the width and height handles;
        // dragging each by half the full size shrinks the photo.
        drag(box.getChildAt(box.getChildCount() - 3), -full.getWidth() / 2, 0);
        drag(box.getChildAt(box.getChildCount() - 2), 0, -full.getHeight() / 2);
        Size half = photo.getSize();
        assertTrue(half.getWidth() < full.getWidth() && half.getHeight() < full.getHeight());
        // move: the photo follows the finger
        drag(box, 20, 30);
        // The photo starts at the origin, so the drag offset becomes its position.
        assertEquals(new Point(20, 30), photo.getPosition());

        click(decor(a), "Options");
        View options = latestDialog();
        step(options, R.id.sbOpacity, -2);
        // Two minus steps from full opacity give 0.9, so each step is 0.05.
        assertEquals(0.9f, photo.getContentView().getAlpha(), 0.001);
        click(options, "Rotate");
        step(latestDialog(), R.id.sbRotation, 1);
        // One plus step on rotation turns the layer 18 degrees.
        assertEquals(18f, box.getRotation(), 0.001);
        click(decor(a), "Options");
        click(latestDialog(), "Border");
        View border = latestDialog();
        step(border, R.id.sbBorderWidth, 2);
        step(border, R.id.sbBorderCornerRadius, 3);
        GradientDrawable frame = (GradientDrawable) photo.getContentView().getBackground();
        // Each border step is one unit: 3 corner-radius steps give radius 3 and 2 width steps give
        // 2 px padding, the border shown around the content.
        assertEquals(3f, frame.getCornerRadius(), 0.001);
        assertEquals(2, photo.getContentView().getPaddingLeft());
        click(decor(a), "Options");
        click(latestDialog(), "Fill");
        View picker = latestDialog();
        ((ViewGroup) picker.findViewById(R.id.llRecentlySelectedColors)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The third recent colour, at index 2, becomes the border's fill colour.
        assertEquals(0xFF0482C3, ((GradientDrawable) photo.getContentView().getBackground()).getColor().getDefaultColor());

        // copy, then order: the copy is on top, "send backward" puts it under the photo
        click(decor(a), "Copy");
        // The copy is made asynchronously; the wait ends when a different layer is selected.
        Async.waitUntil("copy selected", () -> a.editor.getSelectedLayer() != photo && a.editor.getSelectedLayer() != null);
        EditorLayer copy = a.editor.getSelectedLayer();
        assertEquals(ImageLayer.class, copy.getClass());
        // The copy is placed at the origin rather than at the photo's moved position.
        assertEquals(new Point(0, 0), copy.getPosition());
        int top = a.editor.getLayers().size() - 1;
        assertEquals(top, a.editor.indexOfLayer(copy));
        click(decor(a), "Options");
        click(latestDialog(), "Send backward");
        // Send backward swaps the copy with the photo below it; Bring forward swaps it back to the
        // top.
        assertEquals(top - 1, a.editor.indexOfLayer(copy));
        click(decor(a), "Options");
        click(latestDialog(), "Bring forward");
        assertEquals(top, a.editor.indexOfLayer(copy));

        // delete (in the options or on the panel) asks first: cancel keeps the copy, delete removes it
        click(decor(a), "Options");
        // tap also checks that this Delete button is not squeezed below its minimum width.
        tap(find(latestDialog(), "Delete"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Image Layer?", shadowOf(confirm).getTitle());
        // Cancel leaves the layer in place; the panel's Delete then asks again.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(a.editor.getLayers().contains(copy));
        click(decor(a), "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.editor.getLayers().contains(copy));
        assertNull(a.editor.getSelectedLayer());

        // a double tap opens the layer's editor (for a photo, the image picker)
        photo.getContainer().performClick();
        // The click above and this down-up pair make the two taps.
        touch(box, MotionEvent.ACTION_DOWN, 100, 100);
        touch(box, MotionEvent.ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("fragment_select_image"));
    }

    @Test
    public void canvasWidthHeightAspectRatioAndExportScaling() {
        EditorActivity a = startBlank();
        Size max = a.editor.getMaxSize();
        click(decor(a), "Size");
        View options = latestDialog();
        step(options, R.id.sbWidth, -3);
        step(options, R.id.sbHeight, -2);
        step(options, R.id.sbWidth, 1);
        step(options, R.id.sbHeight, 1);
        // Each step is 5% of the maximum: width -3 then +1 leaves 90%, height -2 then +1 leaves
        // 95%; e.g. a 1080 wide maximum gives 972.
        assertEquals(new Size(max.getWidth() * 90 / 100, max.getHeight() * 95 / 100), a.editor.getEditorSize());
        options.findViewById(R.id.rbAspectRatio1x1).performClick();
        // 1:1 keeps the maximum width and sets the height to match.
        assertEquals(new Size(max.getWidth(), max.getWidth()), a.editor.getEditorSize());
        tap(options.findViewById(R.id.rbAspectRatio4x3));
        assertEquals(new Size(max.getWidth(), max.getWidth() * 3 / 4), a.editor.getEditorSize());
        tap(options.findViewById(R.id.rbAspectRatio3x4));
        Size portrait = a.editor.getEditorSize();
        // 3:4 is checked by ratio only, with 0.01 tolerance, so rounding of either side does not
        // fail it.
        assertEquals(3 / 4f, portrait.getWidth() / (float) portrait.getHeight(), 0.01);

        EditorImageManager images = EditorImageManager.getInstance(a);
        long level = images.getScalingLevel();
        step(options, R.id.sbScalingDuringExport, 1);
        // The export scaling level lives in EditorImageManager, so the seek bar writes through to
        // it at once.
        assertEquals(level + 1, images.getScalingLevel());
        // the lowest level is 1 ("no scaling"); 0 would mean "never chosen" and be reset
        step(options, R.id.sbScalingDuringExport, -9);
        // Nine minus steps from level+1 would go below 1; the bar stops at 1.
        assertEquals(1, images.getScalingLevel());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundWhiteTransparentColourPickedColourAndPattern() throws Exception {
        EditorActivity a = start(EditorActivity.createCustomImageIntent(RuntimeEnvironment.getApplication(), picture(300, 400, Color.WHITE).getAbsolutePath()));
        // The canvas is the view that holds the layer containers.
        View canvas = (View) a.editor.getLayers().get(0).getContainer().getParent();
        click(decor(a), "Background");
        View options = latestDialog();
        TextView state = options.findViewById(R.id.tvCurrentEditorBackgroundType);
        click(options, "Transparent");
        // The dialog's state text names the current background type.
        assertEquals("transparent", state.getText().toString());
        assertTrue(a.editor.isTransparentBackground());
        click(options, "Default (white)");
        assertEquals("default", state.getText().toString());

        click(options, "Colour…");
        ((ViewGroup) latestDialog().findViewById(R.id.llRecentlySelectedColors)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fourth recent colour, index 3, becomes a plain ColorDrawable on the canvas.
        assertEquals(0xFFC80B0B, ((ColorDrawable) canvas.getBackground()).getColor());

        // the photo covering the canvas is white: picking white from it works
        click(options, "Pick colour from editor…");
        DialogFragment pick = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_pick_color_from_image");
        View image = pick.getDialog().findViewById(R.id.imageView);
        // A touch at the centre of the preview samples the white photo underneath.
        touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f);
        ((AlertDialog) pick.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, ((ColorDrawable) canvas.getBackground()).getColor());
        // Picking white sets the state back to default, not to a colour.
        assertEquals("default", state.getText().toString());

        // patterns: the bundled one, then the server's list (downloaded on display)
        click(options, "Pattern…");
        DialogFragment patterns = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_select_pattern");
        GridView grid = patterns.getView().findViewById(R.id.gvItems);
        // Waits until the server's category 401 is loaded and the grid shows two patterns.
        Async.waitUntil("server patterns", () -> PatternManager.getInstance(a).getPatternCategoryById(401) != null && grid.getCount() == 2);
        PatternItem first = (PatternItem) grid.getItemAtPosition(0);
        // The first item's file must be on disk before it is clicked.
        Async.waitUntil("pattern downloaded", first::isDownloaded);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pattern", state.getText().toString());
        // A pattern background is a BitmapDrawable, unlike the colour backgrounds above.
        assertTrue(canvas.getBackground() instanceof BitmapDrawable);
    }

    /** Home, Start, a layout type: the intent MainActivity starts the editor with (request 2001). */
    static ShadowActivity.IntentForResult editorFromHome(MainActivity home, EditorCore.EditorLayoutType type) {
        // The home screen's start button opens the new-editor dialog as a fragment.
        home.findViewById(R.id.start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_start_new_editor");
        GridView layouts = dialog.getView().findViewById(R.id.gvPortraitLayoutTypes);
        // The grid position is the type's index in the enum; no item view is passed.
        layouts.performItemClick(null, Arrays.asList(EditorCore.EditorLayoutType.values()).indexOf(type), 0);
        // Takes the launch the item click recorded, so the intent can be replayed into a real
        // editor.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2001, started.requestCode);
        return started;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveExportsToMyWorksAndHomeOpensTheImage() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started = editorFromHome(home, EditorCore.EditorLayoutType.P);
        EditorActivity a = start(started.intent);
        click(decor(a), "Background");
        click(latestDialog(), "Colour…");
        ((ViewGroup) latestDialog().findViewById(R.id.llRecentlySelectedColors)).getChildAt(3).performClick();
        // Called only to idle the looper and apply the colour choice.
        latestDialog();

        click(decor(a), "Save");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Save?", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // a scaled export is drawn a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The editor finishes itself once the exported file is written and the result is set.
        Async.waitUntil("exported", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        long id = shadowOf(a).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);

        ExportedEditorImage image = EditorImageManager.getInstance(a).getImageById(id);
        File file = image.getImageFile();
        assertEquals(new File(FileUtils.getRootDir(), "My_Works"), file.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Up to 2 pixels narrower than the canvas is allowed for rounding.
        assertTrue(saved.getWidth() >= a.editor.getEditorSize().getWidth() - 2);
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The centre pixel carries the chosen background colour, within 2 per channel since the
        // file is JPEG, as isPng being false confirms.
        assertEquals(0xC8, Color.red(pixel), 2);
        assertEquals(0x0B, Color.green(pixel), 2);
        assertFalse(image.isPng());

        // Feeding the editor's result back to home makes it open the viewer for the same image id.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewExportedImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(id, viewer.getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -2));
    }

    @Test
    public void backDeselectsThenAsksBeforeLeavingWithoutSaving() {
        EditorActivity a = startBlank();
        // The default watermark is the blank canvas's only layer, so it is the one selected.
        EditorLayer watermark = a.editor.getLayers().get(0);
        watermark.getContainer().performClick();
        // With a layer selected, back only clears the selection and stays open.
        a.onBackPressed();
        assertNull(a.editor.getSelectedLayer());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit without saving...", shadowOf(exit).getTitle());
        // The negative answer keeps editing; the positive one below finishes with RESULT_CANCELED.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void backIconShowsTheStartDialogWhoseChoiceReplacesThisEditor() {
        EditorActivity a = startBlank();
        a.findViewById(R.id.imgBackButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_start_new_editor");
        GridView layouts = dialog.getView().findViewById(R.id.gvPortraitLayoutTypes);
        // L_2X, a landscape layout, is chosen by its ordinal as the grid position.
        layouts.performItemClick(null, EditorCore.EditorLayoutType.L_2X.ordinal(), 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        // The layout and size type travel as their enum names under keys made from the enum class
        // names.
        assertEquals("L_2X", next.getStringExtra(EditorCore.EditorLayoutType.class.getName()));
        assertEquals("LANDSCAPE", next.getStringExtra(EditorCore.EditorSizeType.class.getName()));
        // FORWARD_RESULT passes the home's pending request on to the new editor, which replaces
        // this one.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void templateAdminExportsTheCanvasAsATemplateOfACategory() throws Exception {
        // Without the admin flag file the Template button is not shown.
        assertNull("only template admins export templates", find(decor(startBlank()), "Template"));
        // An empty file under this name is enough to make the next editor show the Template
        // button.
        File admin = new File(FileUtils.getRootDir(), "templateAdmin.per");
        admin.getParentFile().mkdirs();
        assertTrue(admin.createNewFile());
        EditorActivity a = start(EditorActivity.createEditorIntent(RuntimeEnvironment.getApplication(), EditorCore.EditorSizeType.PORTRAIT, EditorCore.EditorLayoutType.P_1X_1X));
        // Waits for the app's registration to finish before the upload.
        TestFbbApplication.awaitRegistration();

        click(decor(a), "Template");
        // Confirms the prompt that opens the upload dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment upload = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_export_as_template");
        Spinner categories = upload.getDialog().findViewById(R.id.spTemplateCategory);
        // The category spinner is filled from the server asynchronously.
        Async.waitUntil("categories", () -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);
        TemplateCategory category = (TemplateCategory) categories.getSelectedItem();
        // this device has the category already, with the icon the app saves there when it shows it
        download(category);
        category.saveIcon(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        ((EditText) upload.getDialog().findViewById(R.id.etTemplateDisplayName)).setText("Festive card");
        ((AlertDialog) upload.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Async.waitUntil("uploaded", a::isFinishing);
        // The server received the chosen category id as a string.
        assertEquals(String.valueOf(category.getId()), TestFbbApplication.server.lastRequest("uploadTemplate").getString("templateCategoryId"));

        // the category's next download holds the new template
        final TemplateCategory[] fresh = new TemplateCategory[1];
        TemplateRepository.getInstance(a).fetchTemplateCategories(new TemplateRepository.TemplatesCallback() {
            @Override public void onError(String message) { }
            @Override public void onSuccess(ArrayList<TemplateCategory> list) {
                // Picks the fetched entry with the uploaded category's id; the earlier object is
                // not reused.
                for (TemplateCategory c : list) if (c.getId() == category.getId()) fresh[0] = c;
            }
        });
        Async.waitUntil("categories again", () -> fresh[0] != null);
        // The new template makes the category incomplete on this device until downloaded again.
        assertFalse("the new template is offered for download", fresh[0].isComplete());
        download(fresh[0]);
        // Called after the download and before findTemplate looks the template up by its display
        // name.
        fresh[0].loadTemplates();
        DesignTemplate template = fresh[0].findTemplate("Festive card");
        assertNotNull(template);
        // Two layers: the P_1X_1X layout's two image cells, with the default watermark left out of
        // the saved design.
        assertEquals(2, template.getJson().getJSONArray("layers").length());
    }

    private static void download(TemplateCategory category) {
        final boolean[] done = new boolean[1];
        // Only success sets done; on failure the wait runs out after 15 seconds and fails.
        category.download(new TemplateCategory.DownloadCallback() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onProgress(int progress) { }
            @Override public void onFailure(String error) { }
        });
        Async.waitUntil("category downloaded", () -> done[0]);
    }

    static ExportedEditorImage saveAndWait(EditorActivity a) {
        click(decor(a), "Save");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Async.waitUntil("exported", a::isFinishing);
        // -1 is the fallback when the result has no id.
        return EditorImageManager.getInstance(a).getImageById(shadowOf(a).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void transparentCanvasExportsAnUnscaledPngAndScalingOffByTheServerExportsUnscaled() {
        EditorImageManager images = EditorImageManager.getInstance(RuntimeEnvironment.getApplication());
        // Level 6 is set so that an unscaled result below shows scaling was skipped.
        images.setScalingLevel(6);
        EditorActivity a = startBlank();
        View canvas = (View) a.editor.getLayers().get(0).getContainer().getParent();
        click(decor(a), "Background");
        click(latestDialog(), "Transparent");
        ExportedEditorImage png = saveAndWait(a);
        assertTrue(png.isPng());
        Bitmap saved = BitmapFactory.decodeFile(png.getImageFile().getAbsolutePath());
        // A transparent canvas exports as PNG at the canvas's own width despite level 6.
        assertEquals(canvas.getWidth(), saved.getWidth());
        assertEquals(0, Color.alpha(saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1)));

        // With scaling in the editor turned off, an opaque canvas exports as JPEG, still at canvas
        // width.
        images.setUseScalingInEditor(false);
        images.setScalingLevel(6);
        EditorActivity b = startBlank();
        ExportedEditorImage jpeg = saveAndWait(b);
        assertFalse(jpeg.isPng());
        assertEquals(((View) b.editor.getLayers().get(0).getContainer().getParent()).getWidth(),
                BitmapFactory.decodeFile(jpeg.getImageFile().getAbsolutePath()).getWidth());
    }
}
