/*
 * Looks up one exported image by the id in the launching intent and shows its info at once. The
 * bitmap loads asynchronously at the largest thumbnail size. One click handler dispatches share,
 * edit, delete and the trending action. Edit and delete end the screen with RESULT_OK and an extra
 * saying which happened, while back finishes with no result set. Publishing collects caption,
 * language and hashtags in a dialog, saves them, then submits. Unpublishing asks for confirmation
 * first, and both trending actions require a network connection.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;

import unnamed.ActivityCallbacks;
import unnamed.AddOrEditTrendingInfoDialog;
import unnamed.AppUtils;
import unnamed.EditorImageManager;
import unnamed.ExportedEditorImage;
import unnamed.FontCategory;
import unnamed.HashTag;
import unnamed.HashtagManager;
import unnamed.NetworkUtils;
import unnamed.ShareApps;
import unnamed.ThumbnailLoader;

/**
 * One exported image of My Works (MainActivity opens it with request 2003): share it, open it in
 * the editor, delete it, or publish it to / remove it from trending. The result tells MainActivity
 * that the image was deleted or is to be opened in the editor.
 */
public class ViewExportedImageActivity extends ActivityCallbacks implements View.OnClickListener {

    /**
     * The id must be an exported image's row id; onCreate reads it back under the same extra key
     * and closes the screen with a toast when no row matches.
     */
    public static Intent createIntent(Context context, long imageId) {
        Intent intent = new Intent(context, ViewExportedImageActivity.class);
        intent.putExtra("EXPORTED_EDITOR_IMAGE_ID", imageId);
        return intent;
    }

    EditorImageManager imageManager;
    /**
     * Set once in onCreate and non-null for the rest of the screen's life; every handler reads its
     * file, caption, tags and trending flag from it.
     */
    ExportedEditorImage image;
    ImageView imageView;
    View loadingView;
    TextView infoView;
    Button trendingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_exported_image);
        imageManager = EditorImageManager.getInstance(getApplicationContext());
        // A missing extra gives -1, which matches no row.
        image = findImage(getIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1));
        if (image == null) {
            AppUtils.showShortToast(getApplicationContext(), "Image not found");
            finish();
            // finish does not stop onCreate, so without this return updateInfo below would
            // dereference the null image.
            return;
        }
        imageView = (ImageView) findViewById(R.id.ivExportedImage);
        loadingView = findViewById(R.id.pbExportedImageLoading);
        infoView = (TextView) findViewById(R.id.tvExportedImageInfo);
        trendingButton = (Button) findViewById(R.id.btnTrendingExportedImage);
        findViewById(R.id.btnViewExportedBack).setOnClickListener(this);
        findViewById(R.id.btnShareExportedImage).setOnClickListener(this);
        findViewById(R.id.btnEditExportedImage).setOnClickListener(this);
        findViewById(R.id.btnDeleteExportedImage).setOnClickListener(this);
        trendingButton.setOnClickListener(this);
        // The info text appears before the bitmap arrives; the spinner stays visible until
        // onLoaded or onFailed hides it.
        updateInfo();
        image.loadBitmapAsync(this, ThumbnailLoader.ThumbnailSizes.sizeMax, new ThumbnailLoader.ThumbnailLoadListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                loadingView.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed() {
                // Both outcomes hide the spinner; on failure the image view simply stays empty.
                loadingView.setVisibility(View.GONE);
                AppUtils.showShortToast(getApplicationContext(), "Could not load the image file");
            }
        });
    }

    /** Null for an id without a row (the editor's -1 fallback, or an image deleted meanwhile). */
    private ExportedEditorImage findImage(long id) {
        return imageManager.getImageById(id);
    }

    /** Caption, language and hashtags, and the trending button's word for the current state. */
    private void updateInfo() {
        // An empty or null caption adds nothing, while a caption gets its own line: caption "Hi"
        // gives "Hi", a newline, then the language name, two spaces and the joined hashtags.
        String caption = TextUtils.isEmpty(image.getCaption()) ? "" : image.getCaption() + "\n";
        infoView.setText(caption + image.getLanguage().getDisplayName(this) + "  "
                + HashtagManager.joinHashtagNames(image.getTags()));
        // The row's is_shared_as_trending flag is read through isTransparent.
        trendingButton.setText(image.isTransparent() ? "Unpublish" : "Publish");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnViewExportedBack:
                finish();
                break;
            case R.id.btnShareExportedImage:
                showShareMenu();
                break;
            case R.id.btnEditExportedImage:
                finishAndOpenEditor();
                break;
            case R.id.btnDeleteExportedImage:
                confirmDelete();
                break;
            case R.id.btnTrendingExportedImage:
                // The connection is checked first, so offline neither dialog opens; otherwise the
                // current trending state picks unpublish with confirmation or publish through the
                // info dialog.
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    AppUtils.showShortToast(getApplicationContext(), "No internet connection");
                } else if (image.isTransparent()) {
                    confirmRemoveFromTrending();
                } else {
                    showTrendingInfoDialog();
                }
                break;
        }
    }

    private void showShareMenu() {
        // Path taken once when the menu opens; every pick from the sheet shares this file with the
        // image's share text.
        final String imagePath = image.getImageFile().getAbsolutePath();
        BottomSheet actionMenu = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu item ids are share-target ids; an id without a target is consumed with no
                // share, and returning true marks the click as handled either way.
                ShareApps.ShareTarget shareTarget = ShareApps.findShareTargetById(item.getItemId());
                if (shareTarget != null) {
                    shareTarget.share(getApplicationContext(), imagePath, image.getShareText(), true);
                }
                return true;
            }
        }).title("Share Image").build();
        // The share targets are added to the empty menu at run time, as in the trending viewer.
        ShareApps.addShareMenuItems(getApplicationContext(), actionMenu.getMenu());
        actionMenu.show();
    }

    private void finishAndOpenEditor() {
        // The image is left untouched; the caller receives the flag and the file's absolute path.
        Intent data = new Intent();
        data.putExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR", true);
        data.putExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH", image.getImageFile().getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("Delete Image")
                .setMessage("Delete this image from My Works?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteImage();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteImage() {
        showProgressDialog("Deleting Image", "Please wait");
        // On success the screen closes with IS_EXPORTED_EDITOR_IMAGE_DELETED so the caller can
        // drop the item; on error it stays open with the image unchanged.
        imageManager.deleteImageAsync(image, new EditorImageManager.DeleteCallback() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                Intent data = new Intent();
                data.putExtra("IS_EXPORTED_EDITOR_IMAGE_DELETED", true);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onError() {
                hideProgressDialog();
                AppUtils.showShortToast(getApplicationContext(), "Failed to delete the image");
            }
        });
    }

    private void showTrendingInfoDialog() {
        AddOrEditTrendingInfoDialog dialog = AddOrEditTrendingInfoDialog.newInstance(image.getTags(), image.getCaption(), image.getLanguage(),
                new AddOrEditTrendingInfoDialog.DialogListener() {
                    @Override
                    public void onSave(ArrayList<HashTag> selectedTags, String selectedText, FontCategory selectedLanguage) {
                        // The edits are saved and shown before the submit starts, so they remain
                        // even if publishing then fails.
                        imageManager.updateImageTags(image, selectedText, selectedLanguage, selectedTags);
                        updateInfo();
                        submitToTrending(true);
                    }

                    // Cancelling saves nothing and submits nothing.
                    @Override
                    public void onCancel() {
                    }
                });
        dialog.show(getSupportFragmentManager(), "fragment_add_or_edit_trending_info");
    }

    private void confirmRemoveFromTrending() {
        new AlertDialog.Builder(this)
                .setTitle("Unpublish")
                .setMessage("Remove this image from trending?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitToTrending(false);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * true publishes and false unpublishes; the same callback serves both and picks its messages
     * from the flag.
     */
    private void submitToTrending(final boolean trending) {
        showProgressDialog(trending ? "Publishing to Trending" : "Removing from Trending", "Please wait");
        imageManager.submitExportedImage(image, trending, new EditorImageManager.TrendingExportCallback() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                // The activity may have been closed while the request ran; the progress dialog is
                // hidden regardless, but the text and button are refreshed only while the screen
                // is still alive.
                if (!isFinishing()) {
                    updateInfo();
                    AppUtils.showShortToast(getApplicationContext(), trending ? "Published to trending" : "Removed from trending");
                }
            }

            @Override
            public void onError(String errorMessage) {
                // updateInfo is not called here, so the button keeps the label it had before the
                // attempt.
                hideProgressDialog();
                AppUtils.showShortToast(getApplicationContext(), "Failed : " + errorMessage);
            }
        });
    }
}
