/*
 * Shows a watermark loaded from a file as an image layer. A non-empty filePath starts an
 * asynchronous full-size thumbnail load at 0.9 opacity, and the result becomes the layer's bitmap
 * and image. Restoring from saved state reads "filePath", moves it into the draft directory when
 * editing a draft, and reloads. The change-image, choose-image and inline duplicate buttons are
 * hidden.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkLayer extends ImageLayer {

    public WatermarkLayer(EditorCore editor, JSONObject savedLayer, JSONObject savedDraft, LayerListener listener) {

        super(editor, savedLayer, savedDraft, listener);

        log("New WatermarkLayer " + savedLayer);
    }

    @Override
    protected void loadThumbnail() {

        if (!TextUtils.isEmpty(filePath)) {

            opacity = 0.9f;
            getImageView().setAlpha(opacity);
            new ThumbnailLoader(context, getFile(), new IconLoadListener(), true, ThumbnailLoader.ThumbnailSizes.sizeFull).start(new String[0]);
        }
    }

    class IconLoadListener implements ThumbnailLoader.ThumbnailLoadListener {

        @Override
        public void onLoaded(Bitmap icon) {

            // The view is resized to the bitmap only when its current size matches defaultViewSize
            // by this check; otherwise the existing size is kept.
            if (imageView.getHeight() == defaultViewSize.width && imageView.getWidth() == defaultViewSize.getWidth()) {

                updateViewSizeToBitmap(icon);
            }

            bitmap = icon;
            removePlaceholderIcon();
            imageView.setImageBitmap(icon);
        }

        @Override
        public void onFailed() {

            // A failed load clears the image, while bitmap keeps its previous value.
            imageView.setImageBitmap(null);
            log("onFileIconLoadingError in WatermarkLayer");
        }
    }

    @Override
    protected void initButtonPanel() {

        super.initButtonPanel();

        changeImageButton.setVisibility(View.GONE);
        duplicateButton.setVisibility(View.GONE);
        panelDuplicateButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean restoreFromSavedState() throws JSONException {

        if (!super.restoreFromSavedState()) {
            return false;
        }

        JSONObject restore = savedInstanceJson;

        if (restore.has("filePath")) {
            filePath = restore.getString("filePath");
            if (editor.isFromDraft()) {
                // Draft remapping: the saved path is replaced by one under the session's draft
                // directory, built from getImagePath.
                filePath = new File(editor.getDraftDirectoryById(editor.sessionId), getImagePath()).getAbsolutePath();
            }
            // The image is reloaded only when a path was saved; without one it stays unloaded.
            loadThumbnail();
        }

        return true;
    }

    @Override
    protected void addChooseImageButton() {
        super.addChooseImageButton();
        chooseImageButton.setVisibility(View.GONE);
    }
}
