/*
 * Robolectric tests that drive EditorActivity through its image features: picking pictures from
 * recents and from folders, filling a collage cell, crop, erase, the two blurs, colour adjustments
 * and pencil sketches. Each test first puts striped PNGs into the media store with media, then
 * opens the editor with startEditor or editorWithImage. Both store the editor in the activity
 * field that the other helpers read. Work the app finishes later or off the main thread is awaited
 * with Async.waitUntil, or with idle, which runs the main looper repeatedly. Touches are built as
 * MotionEvents and dispatched to views, and results are checked by reading pixels of the bitmaps
 * that layers and canvases show.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.designLayers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.cropwindow.edge.Edge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.BlurImageDialog;
import unnamed.CropImageDialogFragment;
import unnamed.CutImageDialog;
import unnamed.EditorCore;
import unnamed.EditorView;
import unnamed.EraseImageDialog;
import unnamed.FolderItem;
import unnamed.ImageLayer;
import unnamed.PencilSketchLayer;
import unnamed.SelectImageDialog;

/**
 * The editor's image jobs, started as the home screen starts the editor, on pictures put in the
 * device's media store.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorImagesTest {

    /**
     * Set by startEditor; every helper that looks up fragments, views or layers reads it.
     */
    private EditorActivity activity;

    @Test
    public void addImageFromRecentsNewestFirstByDayThenChangeIt() throws Exception {
        // The row order relied on below, newest day first: 0 is the later day's header, 1
        // newest.png, 2 newer.png, 3 the earlier day's header, 4 older.png.
        File older = media("Pictures/", "older.png", 40, 20, 1500000000L, Color.RED);
        media("DCIM/", "newer.png", 20, 40, 1600000000L, Color.BLUE);
        media("DCIM/", "newest.png", 20, 40, 1600000100L, Color.GREEN);
        startEditor(EditorCore.EditorLayoutType.P);

        activity.findViewById(R.id.llAddImage).performClick();
        SelectImageDialog dialog = shown(SelectImageDialog.class);
        View root = dialog.getView();
        // newest first; the two of one day under one header
        TextView day = row(root, R.id.rvImageInfos, 0).itemView.findViewById(R.id.tvHeaderName);
        // dateAdded is in seconds, so the header is checked against the same instant in
        // milliseconds (1600000000 × 1000). The two later pictures are 100 seconds apart and are
        // expected under that one header.
        assertEquals(new SimpleDateFormat("dd MMMM").format(new Date(1600000000000L)), day.getText().toString());
        assertEquals("2", ((TextView) row(root, R.id.rvImageInfos, 0).itemView.findViewById(R.id.tvNumberOfItems)).getText().toString());
        assertTrue(row(root, R.id.rvImageInfos, 3) instanceof unnamed.ImageGridAdapter.SectionHeaderHolder);
        // Row 2 is newer.png, which is all blue; picking it shows the confirm bar.
        row(root, R.id.rvImageInfos, 2).itemView.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.llConfirmImageContainer).getVisibility());
        root.findViewById(R.id.llConfirmImageButton).performClick();
        ImageLayer layer = newestImageLayer();
        assertEquals(Color.BLUE, shownBitmap(layer).getPixel(5, 5));
        // Confirming closes the dialog, so it no longer holds a Dialog.
        assertNull(dialog.getDialog());

        // the selected layer's change button replaces its picture
        clickText(activity.findViewById(R.id.flEditorButtonPanel), "Change");
        root = shown(SelectImageDialog.class).getView();
        // Row 4 is older.png, the red one. The same layer object takes the new file.
        row(root, R.id.rvImageInfos, 4).itemView.findViewById(R.id.imageView).performClick();
        root.findViewById(R.id.llConfirmImageButton).performClick();
        // The replacement arrives asynchronously, so the pixel is polled until it turns red.
        Async.waitUntil("the new picture", () -> shownBitmap(layer).getPixel(5, 5) == Color.RED);
        assertEquals(older.getAbsolutePath(), layer.getFile().getAbsolutePath());
    }

    @Test
    public void addImageFromAFolderWithBackClosingTheFolderThenTheDialog() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five yellow pictures one second apart fill Camera; Pictures gets a single cyan one.
            media("DCIM/Camera/", "c" + i + ".png", 10, 10, 1500000000L + i, Color.YELLOW);
        }
        media("Pictures/", "one.png", 10, 10, 1500000000L, Color.CYAN);
        startEditor(EditorCore.EditorLayoutType.P);
        int before = activity.editor.getLayers().size();

        activity.findViewById(R.id.llAddImage).performClick();
        SelectImageDialog dialog = shown(SelectImageDialog.class);
        View root = dialog.getView();
        ((TabLayout) root.findViewById(R.id.tlMain)).getTabAt(1).select();
        // the folders page's view, built again, lists the folders as well
        Fragment folders = dialog.getChildFragmentManager().getFragments().get(1);
        // Detaching and then attaching, each committed at once, rebuilds that page's view in
        // place.
        dialog.getChildFragmentManager().beginTransaction().detach(folders).commitNow();
        dialog.getChildFragmentManager().beginTransaction().attach(folders).commitNow();
        // folders by name: Camera (5 pictures, opens), then Pictures (1, only its preview strip)
        RecyclerView.ViewHolder camera = row(root, R.id.rvItemTypeFolders, 0);
        assertEquals("View All 5", ((TextView) camera.itemView.findViewById(R.id.tvItemTypeFolderListItemNoOfItems)).getText().toString());
        // The one-picture Pictures folder opens no contents when clicked, so the container stays
        // empty.
        row(root, R.id.rvItemTypeFolders, 1).itemView.performClick();
        ViewGroup contents = root.findViewById(R.id.frItemTypeFolderContentsContainer);
        assertEquals(0, contents.getChildCount());
        camera.itemView.performClick();
        // Lets queued main-thread work run for 300 ms before the folder's file list is read.
        idle(300);
        // The holder for row 2 is kept so that it can be clicked again after the folder is closed
        // and reopened.
        FolderItem.FileHolder file = (FolderItem.FileHolder) row(contents, R.id.rvItemTypeFilesInFolder, 2);

        // The first back closes the open folder, whose contents view goes GONE, while the dialog
        // stays open.
        dialog.getDialog().onBackPressed();
        idle(600);
        assertEquals(View.GONE, contents.getChildAt(0).getVisibility());
        assertNotNull(dialog.getDialog());
        camera.itemView.performClick();
        idle(300);
        file.itemView.performClick();
        root.findViewById(R.id.llConfirmImageButton).performClick();
        // The layer added last carries the file behind the kept holder.
        assertEquals(file.file.getAbsolutePath(), newestImageLayer().getFile().getAbsolutePath());

        // a folder's preview strip picks too; back drops the pick, then closes the dialog
        activity.findViewById(R.id.llAddImage).performClick();
        dialog = shown(SelectImageDialog.class);
        root = dialog.getView();
        ((TabLayout) root.findViewById(R.id.tlMain)).getTabAt(1).select();
        // Row 1 is Pictures; the first icon of its preview strip selects a picture and shows the
        // confirm bar.
        row(row(root, R.id.rvItemTypeFolders, 1).itemView, R.id.rvTopItemsInFolder, 0).itemView
                .findViewById(R.id.imgItemTypeFolderTopItemListItemIcon).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.llConfirmImageContainer).getVisibility());
        // The first back only drops the pending pick and hides the confirm bar; the second closes
        // the dialog.
        dialog.getDialog().onBackPressed();
        assertEquals(View.GONE, root.findViewById(R.id.llConfirmImageContainer).getVisibility());
        dialog.getDialog().onBackPressed();
        idle(100);
        assertNull(dialog.getDialog());
        // Only the first add confirmed a picture, so exactly one layer was added.
        assertEquals(before + 1, activity.editor.getLayers().size());
    }

    @Test
    public void anEmptyCollageCellOpensNoImageToolAndItsChooseButtonFillsIt() throws Exception {
        media("Pictures/", "photo.png", 30, 30, 1500000000L, Color.GREEN);
        startEditor(EditorCore.EditorLayoutType.P_1X_1X);
        // The P_1X_1X layout gives two design layers; index 1 is the empty cell, which shows no
        // bitmap.
        assertEquals(2, designLayers(activity.editor).size());
        ImageLayer cell = (ImageLayer) designLayers(activity.editor).get(1);
        assertNull(shownBitmap(cell));

        // With the empty cell selected, each image tool is clicked, including both blur options
        // from the popup. None of them may open a DialogFragment.
        cell.getContainer().performClick();
        View panel = activity.findViewById(R.id.flEditorButtonPanel);
        clickText(panel, "Crop");
        clickText(panel, "Erase BG");
        clickText(panel, "Blur");
        idle(300);
        clickText(popupRoot(), "Advanced Blur");
        clickText(popupRoot(), "Simple Blur");
        idle(300);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f.toString(), f instanceof DialogFragment);
        }

        clickText(cell.getContainer(), "Choose Image");
        View root = shown(SelectImageDialog.class).getView();
        // Row 1 is the only picture, under its day header at row 0.
        row(root, R.id.rvImageInfos, 1).itemView.findViewById(R.id.imageView).performClick();
        root.findViewById(R.id.llConfirmImageButton).performClick();
        Async.waitUntil("the cell's picture", () -> shownBitmap(cell) != null);
        assertEquals(Color.GREEN, shownBitmap(cell).getPixel(1, 1));
        // The cell is filled in place: its Choose Image text is gone and no design layer is added.
        assertNull(findText(cell.getContainer(), "Choose Image"));
        assertEquals(2, designLayers(activity.editor).size());
    }

    @Test
    public void cropKeepsTheChosenAreaOfTheLayersPicture() throws Exception {
        // A 600 by 300 picture, red on its left half and blue on its right.
        ImageLayer layer = editorWithImage(600, 300, Color.RED, Color.BLUE);
        clickText(activity.findViewById(R.id.flEditorButtonPanel), "Crop");
        View root = shown(CropImageDialogFragment.class).getView();
        CropImageView crop = root.findViewById(R.id.cropImageView);
        // Child 1 of the crop view is the window that takes the drag; Edge holds the window's
        // current coordinates.
        View window = crop.getChildAt(1);
        // drag the crop window's left edge past the middle of the picture
        float y = (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2;
        // Ten pixels right of the view's centre, so the window's left edge ends over the blue
        // half.
        float middle = crop.getWidth() / 2f + 10;
        touch(window, MotionEvent.ACTION_DOWN, Edge.LEFT.getCoordinate(), y);
        touch(window, MotionEvent.ACTION_MOVE, middle, y);
        touch(window, MotionEvent.ACTION_UP, middle, y);
        root.findViewById(R.id.llOkButton).performClick();
        idle(100);

        Bitmap cropped = shownBitmap(layer);
        // Narrower than 300 and blue at both ends means only part of the blue half was kept.
        assertTrue(cropped.getWidth() < 300);
        assertEquals(Color.BLUE, cropped.getPixel(0, cropped.getHeight() / 2));
        assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() - 1, cropped.getHeight() / 2));
    }

    /**
     * Native graphics mode makes drawing change real pixels, which the erase checks read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eraseAutoUndoEraseRestoreAndLassoChangeTheLayersPicture() throws Exception {
        ImageLayer layer = editorWithImage(200, 100, Color.RED, Color.BLUE);
        clickText(activity.findViewById(R.id.flEditorButtonPanel), "Erase BG");
        View root = shown(EraseImageDialog.class).getView();
        Rect picture = new Rect();
        EditorView canvas = eraserCanvas(root, picture);
        // Points are fractions of the picture's bounds: red is in the left half's middle, redEdge
        // near the left end, and blue in the right half.
        float[] red = at(picture, 0.25f, 0.5f), redEdge = at(picture, 0.05f, 0.5f), blue = at(picture, 0.75f, 0.5f);

        // auto (the first tool) erases the touched colour's area; undo brings it back
        draw(canvas, red);
        // The erase runs asynchronously. A transparent redEdge shows that the whole touched red
        // area went, while blue stays.
        Async.waitUntil("the red half erased", () -> Color.alpha(pixel(canvas, redEdge)) == 0);
        assertEquals(Color.BLUE, pixel(canvas, blue));
        root.findViewById(R.id.btn_undo).performClick();
        // Undo brings red back, and the test also waits until the latest shown dialog has closed
        // before going on.
        Async.waitUntil("the red half back", () -> pixel(canvas, redEdge) == Color.RED && !ShadowDialog.getLatestDialog().isShowing());

        // the brush erases along the stroke; restore paints the picture back where it passes
        root.findViewById(R.id.erase_btn).performClick();
        // A brush stroke from redEdge to red clears both points.
        draw(canvas, redEdge, red);
        assertEquals(0, Color.alpha(pixel(canvas, redEdge)));
        assertEquals(0, Color.alpha(pixel(canvas, red)));
        root.findViewById(R.id.restore_btn).performClick();
        // Restoring at red alone repaints it; redEdge is off that stroke and stays cleared.
        draw(canvas, red);
        assertEquals(Color.RED, pixel(canvas, red));
        assertEquals(0, Color.alpha(pixel(canvas, redEdge)));

        // a lasso round the middle, inside kept: all outside it goes
        root.findViewById(R.id.lasso_btn).performClick();
        draw(canvas, at(picture, 0.2f, 0.2f), at(picture, 0.8f, 0.2f), at(picture, 0.8f, 0.8f), at(picture, 0.2f, 0.8f));
        // Keeping the inside of the 20–80% square clears points outside it, such as 90% across.
        // Red at 25% across lies inside and stays.
        root.findViewById(R.id.inside_cut_lay).performClick();
        assertEquals(Color.RED, pixel(canvas, red));
        assertEquals(0, Color.alpha(pixel(canvas, at(picture, 0.9f, 0.5f))));

        root.findViewById(R.id.save_image_btn).performClick();
        idle(100);
        Bitmap result = shownBitmap(layer);
        int w = result.getWidth(), h = result.getHeight();
        // The saved picture keeps the 2:1 shape of the 200 by 100 source, so the checks go by
        // fractions. Red is at a quarter and blue at three quarters. The picture is clear at 5%
        // across (brushed and outside the lasso), and at 90% across and 10% down (both outside the
        // lasso).
        assertEquals(2.0, w / (double) h, 0.05);
        assertEquals(Color.RED, result.getPixel(w / 4, h / 2));
        assertEquals(Color.BLUE, result.getPixel(w * 3 / 4, h / 2));
        assertEquals(0, Color.alpha(result.getPixel(w / 20, h / 2)));
        assertEquals(0, Color.alpha(result.getPixel(w * 9 / 10, h / 2)));
        assertEquals(0, Color.alpha(result.getPixel(w / 2, h / 10)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void advancedBlurShowsABlurredCopyWhereErased() throws Exception {
        ImageLayer layer = editorWithImage(200, 100, Color.RED, Color.BLUE);
        View root = openAdvancedBlur();
        Rect picture = new Rect();
        EditorView canvas = eraserCanvas(root, picture);
        // Gives the dialog's queued main-thread work 300 ms before the stroke.
        idle(300);

        // the brush (the first tool) down the seam: there red and blue blur into each other
        draw(canvas, at(picture, 0.5f, 0.1f), at(picture, 0.5f, 0.9f));
        Async.waitUntil("the blurred seam", () -> {
            // Just left of the seam the pixel must be opaque yet hold both red and blue, which
            // only the blurred copy can show.
            int seam = pixel(canvas, at(picture, 0.49f, 0.5f));
            return Color.alpha(seam) == 255 && Color.red(seam) > 0 && Color.blue(seam) > 0;
        });
        // Far from the stroke the picture stays plain red.
        assertEquals(Color.RED, pixel(canvas, at(picture, 0.1f, 0.5f)));

        root.findViewById(R.id.save_image_btn).performClick();
        idle(100);
        Bitmap result = shownBitmap(layer);
        int w = result.getWidth(), h = result.getHeight();
        // w/2 - 1 is the last column of the red half in the saved picture; it must be mixed like
        // the canvas seam.
        int seam = result.getPixel(w / 2 - 1, h / 2);
        assertTrue(Color.alpha(seam) == 255 && Color.red(seam) > 0 && Color.blue(seam) > 0);
        assertEquals(Color.RED, result.getPixel(w / 10, h / 2));
        assertEquals(Color.BLUE, result.getPixel(w * 9 / 10, h / 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void advancedBlurAutoToolTakesTheThresholdOfItsSlider() throws Exception {
        // Two close reds, 255 and 200, so the auto tool's threshold decides whether one touch
        // takes in both halves.
        int darkRed = Color.rgb(200, 0, 0);
        editorWithImage(200, 100, Color.RED, darkRed);
        View root = openAdvancedBlur();
        Rect picture = new Rect();
        EditorView canvas = eraserCanvas(root, picture);
        root.findViewById(R.id.auto_btn).performClick();
        idle(300);
        // Sample points 3 pixels left and 2 pixels right of the picture's centre, on either side
        // of the seam.
        float[] redSide = {picture.centerX() - 3, picture.centerY()}, darkSide = {picture.centerX() + 2, picture.centerY()};

        // at the first threshold the red half alone goes blurred; raised, the dark red half joins it
        draw(canvas, at(picture, 0.25f, 0.5f));
        // Blurred with the dark half, the red side's red channel falls below 255, while the dark
        // side is still exact.
        Async.waitUntil("the red half blurred", () -> Color.red(pixel(canvas, redSide)) < 255);
        assertEquals(darkRed, pixel(canvas, darkSide));
        drag(root.findViewById(R.id.threshold_seekbar), 100);
        // Once the slider is at 100, the dark side is blurred with the bright half, so its red
        // channel rises above 200.
        Async.waitUntil("the dark red half blurred too", () -> Color.red(pixel(canvas, darkSide)) > 200);
    }

    @Test
    public void simpleBlurBlursTheLayersPictureByTheChosenRadius() throws Exception {
        ImageLayer layer = editorWithImage(200, 20, Color.RED, Color.BLUE);
        // The layer's bitmap before any blur, kept to compare by identity.
        Bitmap picture = shownBitmap(layer);
        clickText(activity.findViewById(R.id.flEditorButtonPanel), "Blur");
        idle(300);
        View options = popupRoot();
        // OK with no radius chosen keeps the picture
        clickText(options, "Simple Blur");
        BlurImageDialog dialog = shown(BlurImageDialog.class);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        // OK without touching the radius keeps the very same bitmap object on the layer.
        assertSame(picture, shownBitmap(layer));

        // Simple Blur is opened again through the popup view captured above.
        clickText(options, "Simple Blur");
        BlurImageDialog again = shown(BlurImageDialog.class);
        // Radius 10. The preview is then polled until its bitmap is no longer the original.
        drag(again.getDialog().findViewById(R.id.sbBlurRadius), 10);
        ImageView preview = again.getDialog().findViewById(R.id.imageView);
        Async.waitUntil("the blurred preview", () -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != picture);
        ((AlertDialog) again.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        // within 10 pixels of the seam red and blue mix; further off the picture is as it was
        Bitmap blurred = shownBitmap(layer);
        // The seam lies between x 99 and x 100. x 99 mixes, x 92 (8 pixels from the blue half)
        // still picks up blue, and x 85 and x 115, 15 pixels off, are unchanged.
        int seam = blurred.getPixel(99, 10);
        assertTrue(Color.red(seam) > 0 && Color.blue(seam) > 0);
        assertTrue(Color.blue(blurred.getPixel(92, 10)) > 0);
        assertEquals(Color.RED, blurred.getPixel(85, 10));
        assertEquals(Color.BLUE, blurred.getPixel(115, 10));
    }

    @Test
    public void imageOptionsChangeTheLayersColourFilter() throws Exception {
        // A 20 by 20 red picture. The checks go through filtered, so they test the layer's colour
        // filter rather than its bitmap.
        ImageLayer layer = editorWithImage(20, 20, Color.RED);
        clickText(activity.findViewById(R.id.flEditorButtonPanel), "Adjust");
        idle(300);
        List<View> plus = new ArrayList<>();
        findAll(popupRoot(), "+", plus);
        // The Adjust popup shows four + buttons, taken in tree order as brightness, contrast,
        // saturation and hue.
        assertEquals(4, plus.size());
        // A darkish grey, 100 on each channel, probes each step.
        int grey = Color.rgb(100, 100, 100);

        plus.get(0).performClick(); // brightness up: every channel gains
        int brighter = filtered(layer, grey);
        assertTrue(Color.red(brighter) > 100 && Color.red(brighter) == Color.blue(brighter));
        plus.get(1).performClick(); // contrast up: a dark grey gets darker again
        assertTrue(Color.red(filtered(layer, grey)) < Color.red(brighter));
        // Red through the filter before the saturation step, so its green channel can be compared
        // after it.
        int red = filtered(layer, Color.RED);
        plus.get(2).performClick(); // saturation up: red moves away from grey, grey stays grey
        assertTrue(Color.green(filtered(layer, Color.RED)) < Color.green(red));
        assertEquals(Color.green(filtered(layer, grey)), Color.red(filtered(layer, grey)));
        int beforeHue = filtered(layer, Color.RED);
        plus.get(3).performClick(); // hue turns: red takes on another colour
        assertNotEquals(beforeHue, filtered(layer, Color.RED));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pencilSketchDrawUndoInsertThenRedrawTheLayer() throws Exception {
        startEditor(EditorCore.EditorLayoutType.P);
        int before = activity.editor.getLayers().size();
        View sketch = activity.findViewById(R.id.flAddOrEditPencilSketchFragmentContainer);
        // a stroke size typed digit by digit is taken whole; back leaves the sketch without a layer
        activity.findViewById(R.id.llAddPencilSketch).performClick();
        idle(100);
        EditText size = sketch.findViewById(R.id.etStrokeSize);
        // The field is cleared and then typed one digit at a time, so the seek bar must end at
        // 100, not at the value of a single digit.
        size.setText("");
        for (String digit : new String[]{"1", "0", "0"}) {
            size.append(digit);
        }
        assertEquals("100", size.getText().toString());
        assertEquals(100, ((SeekBar) sketch.findViewById(R.id.sbStrokeSize)).getProgress());
        // Back with nothing inserted hides the sketch container; the count check after the later
        // insert shows it added no layer.
        activity.onBackPressed();
        assertEquals(View.GONE, sketch.getVisibility());

        activity.findViewById(R.id.llAddPencilSketch).performClick();
        idle(100);
        assertEquals(View.VISIBLE, sketch.getVisibility());
        View canvas = sketch.findViewById(R.id.dvCanvas);
        // Strokes are in canvas coordinates, which the checks below read at the same points of the
        // layer's bitmap.
        stroke(canvas, 20, 40, 200, 40);   // a line across the top
        stroke(canvas, 20, 200, 200, 200); // a line across the bottom, then undo it
        sketch.findViewById(R.id.llUndoButton).performClick();
        // Insert follows the undo, so the layer holds the top line (drawn at 100,40) but not the
        // bottom one (100,200).
        sketch.findViewById(R.id.llInsertButton).performClick();
        idle(100);
        assertEquals(View.GONE, sketch.getVisibility());
        assertEquals(before + 1, activity.editor.getLayers().size());
        // The new sketch layer sits at index before, the end of the list.
        PencilSketchLayer layer = (PencilSketchLayer) activity.editor.getLayers().get(before);
        assertTrue(drawn(layer.getBitmap(), 100, 40));
        assertFalse(drawn(layer.getBitmap(), 100, 200));

        // the layer's edit button opens a clear canvas over the drawing
        Async.waitUntil("the sketch layer selected", () -> activity.editor.getSelectedLayer() == layer);
        clickText(activity.findViewById(R.id.flEditorButtonPanel), "Edit");
        assertEquals(View.VISIBLE, sketch.getVisibility());
        // An upright line at x 100, running from y 20 to y 220.
        stroke(canvas, 100, 20, 100, 220); // an upright line
        sketch.findViewById(R.id.llUpdateButton).performClick();
        idle(100);
        // After the update the bitmap holds the old top line (50,40) and the new upright line
        // (100,150), but no undone bottom line (50,200). The unchanged count shows the layer was
        // updated, not added.
        assertTrue(drawn(layer.getBitmap(), 50, 40));
        assertTrue(drawn(layer.getBitmap(), 100, 150));
        assertFalse(drawn(layer.getBitmap(), 50, 200));
        assertEquals(before + 1, activity.editor.getLayers().size());
    }

    // --- the device, the editor and the user's hands

    /** A picture in the device's media store: a PNG in upright stripes of the given colours. */
    static File media(String relativePath, String name, int w, int h, long dateAdded, int... colors) throws Exception {
        // Inserting only the name and relative path lets the media store choose the file's path,
        // which is read back from the DATA column.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        // The parent folders may not exist yet, so they are made before the file is written.
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // The stripe index is x × colours / width. With width 200 and two colours, x 0–99
                // takes the first colour and 100–199 the second; a single colour fills the whole
                // picture.
                b.setPixel(x, y, colors[x * colors.length / w]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // DATE_ADDED, in seconds, is written in a second update once the file exists. The first
        // test's order and day headers follow these values.
        values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        resolver.update(uri, values, null, null);
        return file;
    }

    /** The editor as the home screen opens it for a layout. */
    void startEditor(EditorCore.EditorLayoutType layout) {
        // Reading the pictures needs READ_EXTERNAL_STORAGE, so it is granted before the activity
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.createEditorIntent(RuntimeEnvironment.getApplication(), layout.toSizeType(), layout)).setup().get();
        Async.waitUntil("the editor", () -> activity.editor != null);
    }

    /** The editor with one image layer of this picture, selected, its button panel shown. */
    ImageLayer editorWithImage(int w, int h, int... colors) throws Exception {
        // The only picture, so it is row 1, under the day header at row 0.
        media("Pictures/", "photo.png", w, h, 1500000000L, colors);
        startEditor(EditorCore.EditorLayoutType.P);
        activity.findViewById(R.id.llAddImage).performClick();
        View root = shown(SelectImageDialog.class).getView();
        row(root, R.id.rvImageInfos, 1).itemView.findViewById(R.id.imageView).performClick();
        root.findViewById(R.id.llConfirmImageButton).performClick();
        return newestImageLayer();
    }

    /** The image layer added last, once its picture shows and it is selected. */
    ImageLayer newestImageLayer() throws Exception {
        // Runs pending main-thread work first, so the new layer is in the list before the last one
        // is taken.
        idle(100);
        ImageLayer layer = (ImageLayer) activity.editor.getLayers().get(activity.editor.getLayers().size() - 1);
        Async.waitUntil("the picture on the layer", () -> shownBitmap(layer) != null && activity.editor.getSelectedLayer() == layer);
        return layer;
    }

    <T extends Fragment> T shown(Class<T> type) {
        // Waits until the fragment exists and has either a view or, as a dialog fragment, a
        // Dialog. Only fragments added directly to the activity's manager are seen.
        Async.waitUntil(type.getSimpleName(), () -> find(type) != null
                && (find(type).getView() != null || ((DialogFragment) find(type)).getDialog() != null));
        return find(type);
    }

    <T extends Fragment> T find(Class<T> type) {
        // Returns the first match in the order the manager lists its fragments, or null when none
        // matches.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static RecyclerView.ViewHolder row(View root, int recyclerId, int position) {
        RecyclerView list = root.findViewById(recyclerId);
        // Waits until the list has bound a holder at that adapter position.
        Async.waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The content of the shown option popup (a window of its own). */
    static View popupRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing, or the test fails here.
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    /** Clicks the shown control that carries this text (the view with the click listener). */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no visible \"" + text + "\"", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // performClick returns true only when a listener ran.
        assertTrue(v.performClick());
    }

    static View findText(View root, String text) {
        List<View> found = new ArrayList<>();
        findAll(root, text, found);
        // Returns the first match in depth-first tree order, or null.
        return found.isEmpty() ? null : found.get(0);
    }

    static void findAll(View v, String text, List<View> out) {
        // A view that is not VISIBLE hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return;
        // contentEquals compares characters, so styled or non-String text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findAll(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with equal down and event times and no meta state; it is recycled
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void stroke(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten evenly spaced moves, the last landing on the end point; for example, 20 to 200 goes
        // in steps of 18.
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Drags the seek bar's thumb to the given progress as a finger would. */
    static void drag(SeekBar bar, int progress) {
        // Starts on the thumb's current spot so the gesture is a drag, then checks that the
        // progress landed exactly.
        touch(bar, MotionEvent.ACTION_DOWN, thumbX(bar, bar.getProgress()), 0);
        touch(bar, MotionEvent.ACTION_MOVE, thumbX(bar, progress), 0);
        touch(bar, MotionEvent.ACTION_UP, thumbX(bar, progress), 0);
        assertEquals(progress, bar.getProgress());
    }

    static float thumbX(SeekBar bar, int progress) {
        // The track runs between the paddings. With width 300, padding 20 on each side and max
        // 100, progress 10 sits at 20 + 260 × 0.1 = 46.
        return bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
    }

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Runs at least once. Each pass drains the main looper, then sleeps 20 ms of real time so
        // other threads can post their results.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static Bitmap shownBitmap(ImageView view) {
        Drawable d = view.getDrawable();
        // Null for no drawable or for one that isn't a BitmapDrawable, which the waits read as not
        // loaded yet.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    static Bitmap shownBitmap(ImageLayer layer) {
        return shownBitmap(layer.getImageView());
    }

    static boolean drawn(Bitmap b, int x, int y) {
        // A pixel counts as drawn when it is more than half opaque.
        return Color.alpha(b.getPixel(x, y)) > 128;
    }

    /** The layer's colour filter applied to one colour, as the screen shows that pixel. */
    static int filtered(ImageLayer layer, int color) {
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) layer.getImageView().getColorFilter()).getColorMatrix(m);
        // The matrix is 4 rows of 5, row-major, in R, G, B, A order. Each output channel is the
        // row's dot product with the input plus the row's fifth entry.
        float[] a = m.getArray();
        int[] in = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
        int[] out = new int[4];
        for (int r = 0; r < 4; r++) {
            float v = a[r * 5 + 4];
            for (int c = 0; c < 4; c++) v += a[r * 5 + c] * in[c];
            // The result is rounded and clamped to 0–255; for example, an identity row with offset
            // 20 turns 100 into 120.
            out[r] = Math.max(0, Math.min(255, Math.round(v)));
        }
        // Color.argb takes alpha first, so out[3] leads.
        return Color.argb(out[3], out[0], out[1], out[2]);
    }

    /** The selected image layer's advanced blur (blur options, then Advanced Blur): its dialog's view. */
    View openAdvancedBlur() throws Exception {
        clickText(activity.findViewById(R.id.flEditorButtonPanel), "Blur");
        idle(300);
        clickText(popupRoot(), "Advanced Blur");
        return shown(CutImageDialog.class).getView();
    }

    /** The eraser's canvas once the imported picture is on it; picture receives its bounds there. */
    static EditorView eraserCanvas(View root, Rect picture) {
        ViewGroup main = root.findViewById(R.id.main_rel);
        // the dialogs load their background picture a second after they open, while still shown
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Once the picture is on it, the canvas is the second child of main_rel.
        Async.waitUntil("the imported picture", () -> main.getChildCount() == 2 && main.getChildAt(1) instanceof EditorView
                && shownBitmap((EditorView) main.getChildAt(1)) != null);
        EditorView canvas = (EditorView) main.getChildAt(1);
        Bitmap shown = shownBitmap(canvas);
        // The rect starts inverted (left = width, right = 0), so it is empty and the first union
        // replaces it with that pixel. Later unions grow it to the bounds of all non-transparent
        // pixels; a fully transparent bitmap leaves it inverted.
        picture.set(shown.getWidth(), shown.getHeight(), 0, 0);
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                if (Color.alpha(shown.getPixel(x, y)) != 0) picture.union(x, y, x + 1, y + 1);
            }
        }
        return canvas;
    }

    /** A point of the picture on the canvas, by fractions of its width and height. */
    static float[] at(Rect picture, float fx, float fy) {
        // For example, with bounds 10–210 across, fx 0.25 gives x = 10 + 0.25 × 200 = 60.
        return new float[]{picture.left + fx * picture.width(), picture.top + fy * picture.height()};
    }

    /** A finger stroke through these points; the tool works above the finger by the canvas's offset. */
    static void draw(EditorView canvas, float[]... points) {
        // Touches go offset pixels lower, so the tool, working above the finger by that offset,
        // acts on the given points.
        int offset = canvas.getOffset();
        for (int i = 0; i < points.length; i++) {
            // The first point is the down event and each later one a move; with a single point
            // there is only a down and an up at it.
            touch(canvas, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, points[i][0], points[i][1] + offset);
        }
        float[] last = points[points.length - 1];
        touch(canvas, MotionEvent.ACTION_UP, last[0], last[1] + offset);
    }

    static int pixel(EditorView canvas, float[] p) {
        // The point is truncated to whole pixels and used directly as coordinates in the canvas's
        // bitmap.
        return shownBitmap(canvas).getPixel((int) p[0], (int) p[1]);
    }
}
