/*
 * Manages an image layer whose source is a TaggedImage rather than a bare path. It takes the
 * tagged image's file path, hides the change-image and choose-image buttons and shows both
 * duplicate buttons. toJsonFull writes the TaggedImage under "taggedImage", and both restore paths
 * read it back and reset filePath from it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImageLayer extends ImageLayer {

    protected TaggedImage taggedImage;

    public TaggedImageLayer(EditorCore editor, TaggedImage taggedImage, LayerListener listener) {

        super(editor, taggedImage.getFile().getAbsolutePath(), listener);

        // Set only after the parent constructor returns, so any code run from that constructor
        // sees this field as null.
        this.taggedImage = taggedImage;
    }

    public TaggedImageLayer(EditorCore editor, JSONObject savedLayer, JSONObject draftTaggedImage, LayerListener listener) {

        super(editor, savedLayer, draftTaggedImage, listener);
    }

    public TaggedImageLayer(EditorCore editor, JSONObject savedLayer, JSONObject draftTaggedImage, Bitmap saveThumbnail, LayerListener listener) {

        super(editor, savedLayer, draftTaggedImage, saveThumbnail, listener);
    }

    @Override
    protected void addDuplicateButton() {
        super.addDuplicateButton();
        duplicateButton.setVisibility(View.VISIBLE);
        panelDuplicateButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initButtonPanel() {
        super.initButtonPanel();
        changeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected boolean restoreFromSavedState() throws JSONException {

        if (!super.restoreFromSavedState()) {
            return false;
        }

        JSONObject savedInstance = savedInstanceJson;

        // A saved layer without "taggedImage" keeps the path that the parent restored.
        if (savedInstance.has("taggedImage")) {
            taggedImage = TaggedImage.fromJson(savedInstance.getJSONObject("taggedImage"));
            filePath = taggedImage.getFile().getAbsolutePath();
            // When editing a draft, the file is looked up by getImagePath under the session's
            // draft directory instead, replacing the tagged image's own path.
            if (editor.isFromDraft()) {
                filePath = new File(editor.getDraftDirectoryById(editor.sessionId), getImagePath()).getAbsolutePath();
            }
            log("layerConfiguration setting new taggedImage file path : " + filePath);
        }

        return true;
    }

    @Override
    protected boolean restoreFromSnapshot() throws JSONException {

        if (!super.restoreFromSnapshot()) {
            return false;
        }

        JSONObject restore = restoreJson;

        // Unlike the saved-state path, a snapshot always uses the tagged image's own file, with no
        // draft remapping.
        if (restore.has("taggedImage")) {

            taggedImage = TaggedImage.fromJson(restore.getJSONObject("taggedImage"));
            filePath = taggedImage.getFile().getAbsolutePath();
            log("layerConfiguration setting new taggedImage file path : " + filePath);
        }

        return true;
    }

    @Override
    protected void addChooseImageButton() {
        super.addChooseImageButton();
        chooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected JSONObject toJsonFull() throws JSONException {

        JSONObject obj = super.toJsonFull();

        // Stores the current taggedImage so both restore methods can rebuild it.
        obj.put("taggedImage", taggedImage.toJson());

        return obj;
    }
}
