/*
 * Drives the home screen's My Works list end to end under Robolectric on a fixed 360x640 dp
 * screen. exported() makes real exports through EditorImageManager so the list has rows to load,
 * and openMyWorks() taps the home's work button and drains the main looper before it looks up the
 * list. The single test walks one viewer round trip: it taps a tile, replays a delete result,
 * replays an edit result and then the editor's export result. After each step it checks that the
 * list was loaded again with the expected number of rows.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import unnamed.EditorImageManager;
import unnamed.ExportedEditorImage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MyWorksTest {

    /** What the editor's Save leaves behind: a file in My_Works and its row. */
    static ExportedEditorImage exported(int color) {
        Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // The returned row's id and image file are the values that the later Intent extras and
        // adapter rows are compared against.
        return (ExportedEditorImage) EditorImageManager.getInstance(RuntimeEnvironment.getApplication()).exportEditorAsImage(false, b);
    }

    static RecyclerView openMyWorks(MainActivity home) {
        home.findViewById(R.id.work).performClick();
        // Idling the main looper lets the work posted by the click run before rvMyWorks is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.rvMyWorks);
    }

    @Test
    public void myWorksListsExportsOpensOneAndReloadsAfterADeleteAndAnEdit() {
        ExportedEditorImage older = exported(Color.BLUE);
        ExportedEditorImage newer = exported(Color.GREEN);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView works = openMyWorks(home);
        // The list loads asynchronously, so the count is polled rather than asserted at once; 2
        // means both exports are listed.
        Async.waitUntil("works listed", () -> works.getAdapter().getItemCount() == 2);

        // Position 0 holds the newer export, as the id assertion below shows, so the list is
        // ordered newest first.
        works.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        ShadowActivity.IntentForResult viewer = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2003, viewer.requestCode);
        assertEquals(ViewExportedImageActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(newer.getId(), viewer.intent.getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1));

        // the viewer deleted the image: the list is loaded again
        EditorImageManager.getInstance(home).deleteExportedImage(newer);
        shadowOf(home).receiveResult(viewer.intent, Activity.RESULT_OK, new Intent().putExtra("IS_EXPORTED_EDITOR_IMAGE_DELETED", true));
        // After the reload only the older export is left, so the count drops to 1.
        Async.waitUntil("reloaded after delete", () -> works.getAdapter().getItemCount() == 1);

        // the viewer's "edit" opens the editor; its export is listed when it returns
        shadowOf(home).receiveResult(viewer.intent, Activity.RESULT_OK, new Intent().putExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR", true)
                .putExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH", older.getImageFile().getAbsolutePath()));
        // The edit result makes the home start the editor for a result, with request code 2001 and
        // the older export's file as the base image path.
        ShadowActivity.IntentForResult editor = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2001, editor.requestCode);
        assertEquals(older.getImageFile().getAbsolutePath(), editor.intent.getStringExtra("BASE_IMAGE_FILE_PATH"));
        // Exporting here plays the part of the editor's save; its id is what the editor's result
        // hands back to the home.
        ExportedEditorImage fresh = exported(Color.RED);
        shadowOf(home).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("EXPORTED_EDITOR_IMAGE_ID", fresh.getId()));
        // Two rows again: the fresh export plus the older one.
        Async.waitUntil("reloaded after export", () -> works.getAdapter().getItemCount() == 2);
        // Besides reloading, the home opens the viewer for the just-exported image with a plain
        // start, so getNextStartedActivity returns it.
        assertEquals(fresh.getId(), shadowOf(home).getNextStartedActivity().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1));
        // Newest first puts the fresh export at position 0 and the older one at position 1.
        assertEquals(older.getId(), ((unnamed.WorkGridAdapter) works.getAdapter()).getWork(1).getId());
    }
}
