/*
 * Robolectric tests, at 360dp by 640dp, for the screen that shows one exported image: sharing
 * through a bottom sheet, returning the image to the editor, deleting it, publishing it to
 * trending and removing it, and the cases where the server refuses or the image no longer exists.
 * Images come from MyWorksTest.exported with a given colour, and view builds the screen from
 * createIntent with the image's id. confirm presses the latest alert's positive button, and
 * publish fills in the trending dialog; both drain the main looper so queued UI work runs before
 * the next assertion. Server requests are checked through TestFbbApplication.server.lastRequest,
 * and the stored image's isTransparent flag is what the tests read as its trending state.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import static com.apps.tamilPhotoshop.tamiltexteditor.activities.MyWorksTest.exported;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.widgets.HashtagCompletionView;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.EditorImageManager;
import unnamed.ExportedEditorImage;
import unnamed.FontCategory;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ViewExportedImageActivityTest {

    /**
     * Builds and fully sets up the viewer for the given image's id.
     */
    static ViewExportedImageActivity view(ExportedEditorImage image) {
        return Robolectric.buildActivity(ViewExportedImageActivity.class,
                ViewExportedImageActivity.createIntent(RuntimeEnvironment.getApplication(), image.getId())).setup().get();
    }

    static void confirm() {
        // Clicking the button only queues work; idling the main looper runs it before the caller
        // asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSharesOpensInTheEditorAndDeletes() {
        ExportedEditorImage image = exported(Color.BLUE);
        ViewExportedImageActivity viewer = view(image);
        ImageView shown = viewer.findViewById(R.id.ivExportedImage);
        Async.waitUntil("image shown", () -> shown.getDrawable() != null);

        viewer.findViewById(R.id.btnShareExportedImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the last target in the share sheet; the app must then start a chooser whose
        // wrapped send intent streams the image file's Uri.
        AdapterView<?> targets = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        targets.performItemClick(null, targets.getCount() - 1, targets.getAdapter().getItemId(targets.getCount() - 1));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(image.getImageFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Edit finishes the viewer with a result that flags opening in the editor and gives the
        // file's absolute path.
        viewer.findViewById(R.id.btnEditExportedImage).performClick();
        assertTrue(viewer.isFinishing());
        Intent edit = shadowOf(viewer).getResultIntent();
        assertTrue(edit.getBooleanExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR", false));
        assertEquals(image.getImageFile().getAbsolutePath(), edit.getStringExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH"));

        // A fresh viewer is needed because the first one has finished; after delete and confirm it
        // finishes with RESULT_OK and the deleted flag, the file is gone and the manager holds no
        // images, which requires this image to be the only one stored.
        ViewExportedImageActivity again = view(image);
        again.findViewById(R.id.btnDeleteExportedImage).performClick();
        confirm();
        Async.waitUntil("deleted", again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("IS_EXPORTED_EDITOR_IMAGE_DELETED", false));
        assertFalse(image.getImageFile().exists());
        assertTrue(EditorImageManager.getInstance(again).getAllImages().isEmpty());
    }

    static void publish(ViewExportedImageActivity viewer, String caption, String tag) {
        // Registration is awaited before the trending button is pressed.
        TestFbbApplication.awaitRegistration();
        viewer.findViewById(R.id.btnTrendingExportedImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("fragment_add_or_edit_trending_info");
        Dialog dialog = info.getDialog();
        Spinner language = dialog.findViewById(R.id.spLanguage);
        // The spinner is set to ENGLISH's index in FontCategory.getLanguages(); the looper is
        // idled after each input so selection and tokens take effect.
        language.setSelection(FontCategory.getLanguages().indexOf(FontCategory.ENGLISH));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.etTextContent)).setText(caption);
        HashtagCompletionView tags = dialog.findViewById(R.id.hashtagCompletionView);
        tags.append(tag);
        // The trailing comma makes the completion view turn the typed tag into a token before OK
        // is pressed.
        tags.append(",");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.llOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void publishesToTrendingWithCaptionLanguageAndHashtagsThenRemoves() throws Exception {
        ExportedEditorImage image = exported(Color.GREEN);
        // turned while the publish dialog is open: the screen comes back without it
        ActivityController<ViewExportedImageActivity> screen = Robolectric.buildActivity(ViewExportedImageActivity.class,
                ViewExportedImageActivity.createIntent(RuntimeEnvironment.getApplication(), image.getId())).setup();
        TestFbbApplication.awaitRegistration();
        screen.get().findViewById(R.id.btnTrendingExportedImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreated while the publish dialog is open, the new instance has no dialog fragment
        // under its tag and still shows "Publish".
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ViewExportedImageActivity viewer = screen.get();
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("fragment_add_or_edit_trending_info"));
        Button trending = viewer.findViewById(R.id.btnTrendingExportedImage);
        assertEquals("Publish", trending.getText().toString());

        publish(viewer, "Good morning", "sunrise");
        // The button text switching between "Publish" and "Unpublish" is how the test knows a
        // request has finished.
        Async.waitUntil("published", () -> "Unpublish".contentEquals(trending.getText()));
        // The sent body must carry the caption, language name "ENGLISH", the hashtag and the
        // image's name as its unique id; the stored copy keeps the caption and is marked trending.
        JSONObject sent = TestFbbApplication.server.lastRequest("addExportedImageAsTrending");
        assertEquals("Good morning", sent.getString("caption"));
        assertEquals("ENGLISH", sent.getString("captionLanguage"));
        assertTrue(sent.getString("hashtags").contains("sunrise"));
        assertEquals(image.getName(), sent.getString("exportedEditorImageUniqueId"));
        ExportedEditorImage stored = EditorImageManager.getInstance(viewer).getImageById(image.getId());
        assertEquals("Good morning", stored.getCaption());
        assertTrue("stored as trending", stored.isTransparent());

        // Pressing the button while it reads "Unpublish" asks for confirmation; the removal
        // request sends the same unique id and the stored flag is cleared.
        trending.performClick();
        confirm();
        Async.waitUntil("removed", () -> "Publish".contentEquals(trending.getText()));
        assertEquals(image.getName(), TestFbbApplication.server.lastRequest("removeExportedImageFromTrending").getString("exportedEditorImageUniqueId"));
        assertFalse(EditorImageManager.getInstance(viewer).getImageById(image.getId()).isTransparent());

        // publishing again offers the stored caption's language, and sends it unchanged
        trending.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopened, the dialog preselects ENGLISH from the stored caption; pressing OK with no
        // edits still sends "ENGLISH".
        Dialog again = ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("fragment_add_or_edit_trending_info")).getDialog();
        assertEquals(FontCategory.ENGLISH, ((Spinner) again.findViewById(R.id.spLanguage)).getSelectedItem());
        again.findViewById(R.id.llOkButton).performClick();
        Async.waitUntil("published again", () -> "Unpublish".contentEquals(trending.getText()));
        assertEquals("ENGLISH", TestFbbApplication.server.lastRequest("addExportedImageAsTrending").getString("captionLanguage"));
    }

    @Test
    public void refusedPublishKeepsTheImageOffTrendingAndAMissingImageCloses() {
        ExportedEditorImage image = exported(Color.RED);
        ViewExportedImageActivity viewer = view(image);
        // The server fails this path, so the toast starts with "Failed : ", the button stays
        // "Publish" and the image is not marked trending; String.valueOf avoids a null before any
        // toast exists.
        TestFbbApplication.server.failPath("/tamilApiV1/addExportedImageAsTrending");
        publish(viewer, "Evening", "sunset");
        Async.waitUntil("error shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed : "));
        assertEquals("Publish", ((Button) viewer.findViewById(R.id.btnTrendingExportedImage)).getText().toString());
        assertFalse(EditorImageManager.getInstance(viewer).getImageById(image.getId()).isTransparent());

        // Once its image is deleted, a viewer opened on that id finishes at once and shows "Image
        // not found".
        EditorImageManager.getInstance(viewer).deleteExportedImage(image);
        ViewExportedImageActivity gone = view(image);
        assertTrue(gone.isFinishing());
        assertEquals("Image not found", ShadowToast.getTextOfLatestToast());
    }
}
