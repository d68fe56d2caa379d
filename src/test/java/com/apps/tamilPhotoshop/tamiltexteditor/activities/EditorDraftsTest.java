/*
 * Covers saving drafts from the editor and managing them from the home screen's start dialog under
 * Robolectric. saveDraft taps the editor's Draft action, confirms the dialog and idles the main
 * looper so the save finishes before returning. draftsInStartDialog opens the start dialog on
 * MainActivity and returns its drafts grid. The tests read the saved draft folder directly,
 * decrypting its config with the folder name as the key. They then reopen a draft through the
 * intent the grid starts, and delete drafts one at a time and all at once.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.click;
import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.decor;
import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.latestDialog;
import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.picture;
import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import unnamed.AesCrypto;
import unnamed.AppUtils;
import unnamed.EditorLayer;
import unnamed.FileUtils;
import unnamed.ImageLayer;

/**
 * A fixed 360 by 640 dp screen gives every run the same configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditorDraftsTest {

    static void saveDraft(EditorActivity a) {
        click(decor(a), "Draft");
        // Confirming the newest alert dialog's positive button accepts the save prompt. The idle
        // then runs the queued main-thread work so the draft is on disk when this returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GridView draftsInStartDialog(MainActivity home) {
        // The start button shows the dialog fragment, which can be found by its tag only after the
        // looper idles.
        home.findViewById(R.id.start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_start_new_editor");
        return dialog.getView().findViewById(R.id.gvYourOwnDraftsAndTemplates);
    }

    @Test
    public void savedDraftIsListedAndReopensWithItsLayersAndIsOverwrittenWhenSavedAgain() throws Exception {
        // The editor opens on a 300 by 400 picture, whose image layer is index 0.
        EditorActivity a = start(EditorActivity.createCustomImageIntent(RuntimeEnvironment.getApplication(), picture(300, 400).getAbsolutePath()));
        ImageLayer photo = (ImageLayer) a.editor.getLayers().get(0);
        click(decor(a), "Background");
        click(latestDialog(), "Colour…");
        ((ViewGroup) latestDialog().findViewById(R.id.llRecentlySelectedColors)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        saveDraft(a);

        File[] drafts = FileUtils.getDraftWorksDir().listFiles();
        assertEquals(1, drafts.length);
        File folder = drafts[0];
        // config.dat is decrypted with the draft folder's name as the key, so reading it depends
        // on that name.
        String config = AesCrypto.decrypt(AppUtils.readFile(new File(folder, "config.dat")), folder.getName());
        assertEquals(0xFF0482C3, new JSONObject(config).getInt("backgroundColor"));
        assertTrue(new File(folder, "editor.mtmi").exists());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = draftsInStartDialog(home);
        assertEquals(1, grid.getAdapter().getCount());
        // Tapping the only draft starts the editor for a result. Its intent carries the folder
        // name parsed as a long, so draft folders are named by number.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent reopen = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Long.parseLong(folder.getName()), reopen.getLongExtra("DRAFT_TEMPLATE_ID_TO_USE", 0));

        EditorActivity again = start(reopen);
        ImageLayer restored = (ImageLayer) again.editor.getLayers().get(0);
        assertEquals(ImageLayer.class, restored.getClass());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the restored content view has the original layer's size, and its
        // container's parent carries the saved background colour.
        assertEquals(photo.getSize().getWidth(), restored.getContentView().getWidth());
        assertEquals(photo.getSize().getHeight(), restored.getContentView().getHeight());
        assertNotNull(((android.widget.ImageView) restored.getContentView()).getDrawable());
        assertEquals(0xFF0482C3, ((android.graphics.drawable.ColorDrawable) ((View) restored.getContainer().getParent()).getBackground()).getColor());
        // saving the reopened draft writes its own folder again
        saveDraft(again);
        // There is still one folder, because saving the reopened draft reuses its folder rather
        // than adding one.
        assertEquals(1, FileUtils.getDraftWorksDir().listFiles().length);
    }

    @Test
    public void longPressDeletesOneDraftAndDeleteAllDeletesTheRest() throws Exception {
        for (int i = 0; i < 3; i++) {
            saveDraft(start(EditorActivity.createCustomImageIntent(RuntimeEnvironment.getApplication(), picture(300, 400).getAbsolutePath())));
            // The short pause between saves lets each draft get its own numbered folder, giving
            // three folders.
            Thread.sleep(2);
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = draftsInStartDialog(home);
        assertEquals(3, grid.getAdapter().getCount());
        File first = (File) grid.getItemAtPosition(0);
        // The long-click listener is called directly and its confirmation accepted. The file at
        // position 0 must then be gone and the adapter down to two.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        assertEquals(2, grid.getAdapter().getCount());

        View dialogView = grid.getRootView();
        // Delete all is found on the dialog's root view. After confirming, the drafts folder is
        // empty and the drafts section is hidden.
        dialogView.findViewById(R.id.tvDeleteAllYourOwnDraftsAndTemplates).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, FileUtils.getDraftWorksDir().list().length);
        assertEquals(View.GONE, dialogView.findViewById(R.id.llYourOwnDraftsAndTemplates).getVisibility());
    }
}
