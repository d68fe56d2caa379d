/*
 * An image layer whose picture comes from a background frame record, kept so the layer can be
 * serialized and rebuilt. The first constructor gives the frame's file path to the base image
 * layer. The JSON constructor leaves the frame null until restoreFromSavedState or
 * restoreFromSnapshot rebuilds it from a nested backgroundFrame object, sets filePath and reloads
 * the thumbnail. loadThumbnail starts a large-size ThumbnailLoader whose listener stores the
 * bitmap, removes the placeholder and shows the bitmap. Buttons the base panel creates for
 * changing, choosing and duplicating images are hidden.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFrameLayer extends ImageLayer {

    /**
     * Null after the JSON constructor until a restore method finds a backgroundFrame object;
     * toJsonFull calls toJson on it, so it must be set before serializing.
     */
    protected BackgroundFrame backgroundFrame;

    public BackgroundFrameLayer(EditorCore editor, BackgroundFrame backgroundFrame, LayerListener listener) {
        super(editor, backgroundFrame.getFile().getAbsolutePath(), listener);
        this.backgroundFrame = backgroundFrame;
    }

    public BackgroundFrameLayer(EditorCore editor, JSONObject editorInstanceStateJson, JSONObject restoreJson, LayerListener listener) {
        super(editor, editorInstanceStateJson, restoreJson, listener);
    }

    @Override
    protected void initButtonPanel() {
        super.initButtonPanel();
        // Runs after the base panel setup; GONE hides the button and also frees its space in the
        // layout.
        changeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void addDuplicateButton() {
        super.addDuplicateButton();
        duplicateButton.setVisibility(View.GONE);
        panelDuplicateButton.setVisibility(View.GONE);
    }

    @Override
    protected void addChooseImageButton() {
        super.addChooseImageButton();
        chooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected Size getThumbnailSize(){
        return ThumbnailLoader.ThumbnailSizes.sizeLarge;
    }

    @Override
    protected void loadThumbnail() {
        // The frame's own file is preferred; without a frame, getFile() is used only if filePath
        // is non-empty; with neither, no loader starts and the view keeps whatever it showed.
        File bgFrameFile = null;
        if (this.backgroundFrame != null) {
            bgFrameFile = this.backgroundFrame.getFile();
        } else if (!TextUtils.isEmpty(this.filePath)) {
            bgFrameFile = getFile();
        }
        log("updateThumbnail in BgFrameLayer : " + bgFrameFile);
        if (bgFrameFile != null) {
            // Results arrive on BackgroundFrameListener, which writes the bitmap back into this
            // layer's fields and view.
            new ThumbnailLoader(context, bgFrameFile, new BackgroundFrameListener(), true, getThumbnailSize()).start(new String[0]);
        }
    }

    @Override
    protected boolean restoreFromSavedState() throws JSONException {
        // The base restore runs first; if it reports failure, false is passed on and the frame
        // fields are not touched.
        if (super.restoreFromSavedState() == false) {
            return false;
        }
        JSONObject layerConfiguration = this.savedInstanceJson;
        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject bgFrameJson = layerConfiguration.getJSONObject("backgroundFrame");
            // The frame is rebuilt from its file name plus the category found by
            // backgroundFrameCategoryId; a missing key makes getString or getLong throw
            // JSONException out of this method.
            this.backgroundFrame = new BackgroundFrame(bgFrameJson.getString("filename"), BackgroundFrameRepository.getInstance(editor.activity).findById(bgFrameJson.getLong("backgroundFrameCategoryId")));
            this.filePath = this.backgroundFrame.getFile().getAbsolutePath();
            // For a draft, the path is replaced by getImagePath() inside the session's draft
            // directory; the snapshot restore below keeps the frame's own path instead.
            if (editor.isFromDraft()) {
                this.filePath = new File(editor.getDraftDirectoryById(editor.sessionId), getImagePath()).getAbsolutePath();
            }
            this.loadThumbnail();
        }
        return true;
    }

    @Override
    protected boolean restoreFromSnapshot() throws JSONException {
        if (super.restoreFromSnapshot() == false) {
            return false;
        }
        JSONObject layerConfiguration = this.restoreJson;
        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject bgFrameJson = layerConfiguration.getJSONObject("backgroundFrame");
            this.backgroundFrame = new BackgroundFrame(bgFrameJson.getString("filename"), BackgroundFrameRepository.getInstance(editor.activity).findById(bgFrameJson.getLong("backgroundFrameCategoryId")));
            this.filePath = this.backgroundFrame.getFile().getAbsolutePath();
            this.loadThumbnail();
        }
        return true;
    }

    @Override
    public JSONObject toJsonFull() throws JSONException {
        JSONObject jsonObject = super.toJsonFull();
        // Stored under the same backgroundFrame key that both restore methods read.
        jsonObject.put("backgroundFrame", this.backgroundFrame.toJson());
        return jsonObject;
    }

    class BackgroundFrameListener implements ThumbnailLoader.ThumbnailLoadListener {
        @Override
        public void onLoaded(Bitmap bitmap) {
            // Only a view still at its default size is adjusted: handlers on the current thread's
            // Looper run useFullWidth after 500 ms and useFullHeight 25 ms later, so width is
            // always applied first.
            if (imageView.getHeight() == defaultViewSize.height && imageView.getWidth() == defaultViewSize.getWidth()) {
                Handler handler = new Handler();
                Handler handler2 = new Handler();
                int delay = 500;
                handler.postDelayed(new RefreshLayerTask(), 500L);
                handler2.postDelayed(new ShowLayerTask(), delay + 25);
            }
            // The bitmap is stored and shown whether or not the size adjustment was scheduled.
            BackgroundFrameLayer.this.bitmap = bitmap;
            BackgroundFrameLayer.this.removePlaceholderIcon();
            BackgroundFrameLayer.this.imageView.setImageBitmap(bitmap);
        }

        @Override
        public void onFailed() {
            // On failure the view is cleared rather than left showing an older image; the bitmap
            // field is not changed.
            BackgroundFrameLayer.this.imageView.setImageBitmap(null);
            BackgroundFrameLayer.this.log("onFileIconLoadingError in BackgroundFrameLayer");
        }

        class ShowLayerTask implements Runnable {
            @Override
            public void run() {
                useFullHeight();
            }
        }

        class RefreshLayerTask implements Runnable {
            @Override
            public void run() {
                useFullWidth();
            }
        }
    }
}
