/*
 * An image layer placed from a clip-art record, kept so it can be serialized under the clipArt key
 * and rebuilt on restore from its file name and category id. Thumbnails load at half size, and a
 * view still at its default size is resized to the bitmap before it is shown. The image choose and
 * change buttons are hidden while duplication stays visible. toJson is routed to toJsonFull, so
 * the short form also carries the clip-art record.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtLayer extends ImageLayer {

    /**
     * Null after the JSON constructor until a restore method finds a clipArt object; toJson and
     * toJsonFull call toJson on it.
     */
    protected ClipArt clipArt;

    public ClipArtLayer(EditorCore editor, ClipArt clipArt, EditorLayer.LayerListener listener) {
        super(editor, clipArt.getFile().getAbsolutePath(), listener);
        this.clipArt = clipArt;
    }

    public ClipArtLayer(EditorCore editor, JSONObject editorInstanceStateJson, JSONObject restoreJson, LayerListener listener) {
        super(editor, editorInstanceStateJson, restoreJson, listener);
        log("New ClipArtLayer " + editorInstanceStateJson);
    }

    @Override
    protected Size getThumbnailSize(){
        return ThumbnailLoader.ThumbnailSizes.sizeHalf;
    }

    @Override
    protected void loadThumbnail() {
        File clipArtFile = null;
        // The clip art's file is preferred; otherwise getFile() is used only when filePath is
        // non-empty, and with neither no loader starts.
        if (this.clipArt != null) {
            clipArtFile = this.clipArt.getFile();
        } else if (!TextUtils.isEmpty(this.filePath)) {
            clipArtFile = getFile();
        }
        if (clipArtFile != null) {
            // A final copy so the anonymous listener can include the file in its failure log.
            final File file = clipArtFile;
            new ThumbnailLoader(context, clipArtFile, new ThumbnailLoader.ThumbnailLoadListener() {
                public void onLoaded(Bitmap bitmap) {
                    // Only a view still at the default size is fitted to the bitmap, so a view
                    // already sized otherwise keeps its size.
                    if (imageView.getHeight() == defaultViewSize.height && defaultViewSize.getWidth() == imageView.getWidth()) {
                        updateViewSizeToBitmap(bitmap);
                    }
                    ClipArtLayer.this.bitmap = bitmap;
                    removePlaceholderIcon();
                    imageView.setImageBitmap(bitmap);
                }

                public void onFailed() {
                    // Clears the view on failure; the bitmap field keeps its previous value.
                    imageView.setImageBitmap(null);
                    log("onFileIconLoadingError in clipArt : " + filePath + "," + file);
                }
            }, true, getThumbnailSize()).start(new String[0]);
        }
    }

    @Override
    protected void addChooseImageButton() {
        super.addChooseImageButton();
        chooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initButtonPanel() {
        super.initButtonPanel();
        changeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void addDuplicateButton() {
        super.addDuplicateButton();
        duplicateButton.setVisibility(View.VISIBLE);
        panelDuplicateButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean restoreFromSavedState() throws JSONException {
        // A failed base restore returns false before any clip-art field is touched.
        if (super.restoreFromSavedState() == false) {
            return false;
        }
        JSONObject layerConfiguration = this.savedInstanceJson;
        if (layerConfiguration.has("clipArt")) {
            JSONObject clipArtJson = layerConfiguration.getJSONObject("clipArt");
            // A missing filename or clipArtCategoryId key throws JSONException out of this method.
            this.clipArt = new ClipArt(clipArtJson.getString("filename"), ClipArtRepository.getInstance(editor.activity).findById(clipArtJson.getLong("clipArtCategoryId")));
            this.filePath = this.clipArt.getFile().getAbsolutePath();
            // For drafts the path becomes getImagePath() inside the session's draft directory,
            // replacing the clip art's own file path.
            if (editor.isFromDraft()) {
                this.filePath = new File(editor.getDraftDirectoryById(editor.sessionId), getImagePath()).getAbsolutePath();
            }
            log("layerConfiguration setting new clipArt file path : " + filePath);
            this.loadThumbnail();
        }
        return true;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Serializes the full form, so clipArt must be set here as well.
        return toJsonFull();
    }

    @Override
    protected boolean restoreFromSnapshot() throws JSONException {
        if (super.restoreFromSnapshot() == false) {
            return false;
        }
        JSONObject layerConfiguration = this.restoreJson;
        if (layerConfiguration.has("clipArt")) {
            JSONObject clipArtJson = layerConfiguration.getJSONObject("clipArt");
            this.clipArt = new ClipArt(clipArtJson.getString("filename"), ClipArtRepository.getInstance(editor.activity).findById(clipArtJson.getLong("clipArtCategoryId")));
            // The snapshot restore keeps the clip art's own path even for drafts, unlike
            // restoreFromSavedState.
            this.filePath = this.clipArt.getFile().getAbsolutePath();
            log("layerConfiguration setting new clipArt file path : " + filePath);
            this.loadThumbnail();
        }
        return true;
    }

    @Override
    protected JSONObject toJsonFull() throws JSONException {
        JSONObject jsonObject = super.toJsonFull();
        jsonObject.put("clipArt", this.clipArt.toJson());
        return jsonObject;
    }
}
