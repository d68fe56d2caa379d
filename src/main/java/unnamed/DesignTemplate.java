/*
 * Wraps one template's JSON and its category, and turns that JSON into editor layers, a scaled
 * canvas size, background settings and a preview bitmap. setEditor stores the editor and derives
 * one scale factor from the editor's maximum size and the template's size. scaleWidth,
 * scaleHeight, scaleSize and getScaledSize then apply that factor. Layers are built one at a time
 * from the layers array by class name. Previews are read from a file named after the template,
 * either on the calling thread or in a background task.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A template whose layers and size come from JSON, scaled to fit the editor set by setEditor.
 */
public class DesignTemplate {
    String name;

    JSONObject json;

    TemplateCategory category;

    EditorCore editor;

    /**
     * Both factors start at 1, so sizes scaled before setEditor come back unchanged. computeScale
     * always gives the two factors the same value.
     */
    double scaleX = 1, scaleY = 1;

    public DesignTemplate(String title, JSONObject json, TemplateCategory category) {
        this.name = title;
        this.json = json;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public JSONObject getJson() {
        return json;
    }

    public TemplateCategory getCategory() {
        return category;
    }

    /**
     * The file is the template name plus .mtmi inside the category directory, so the name Wedding
     * gives Wedding.mtmi.
     */
    public File getFile() {
        return new File(category.getDirectory(), name+".mtmi");
    }

    public Bitmap renderPreview(Context context, Size maxSize) {
        return ThumbnailLoader.loadThumbnailFile(context, getFile(), true, maxSize);
    }
    /**
     * Runs renderPreview on the shared AsyncTask thread pool. The callback gets onLoaded for a
     * non-null bitmap and onFailed for null, and it is not called at all once the task is
     * cancelled.
     */
    public void renderAsync(final Context context, final Size maxSize, final ThumbnailLoader.ThumbnailLoadListener callback){
        new BackgroundTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                return renderInBackground((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                deliverResult((Bitmap) result);
            }

            protected Bitmap renderInBackground(String... params) {
                return renderPreview(context, maxSize);
            }

            @Override
            protected Executor getExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            protected void deliverResult(Bitmap result) {
                if(!isCancelled()){
                    if(result != null){
                        callback.onLoaded(result);
                    } else{
                        callback.onFailed();
                    }
                }
            }
        }.start(new String[0]);
    }
    /**
     * Falls back to PORTRAIT when the stored type is CUSTOM and when the editorSizeType key is
     * missing or not a string, so this method never returns CUSTOM.
     */
    public EditorCore.EditorSizeType getEditorSizeType(){
        EditorCore.EditorSizeType type;
        try {
            type = EditorCore.EditorSizeType.fromString(json.getString("editorSizeType"));
            if(type == EditorCore.EditorSizeType.CUSTOM){
                type = EditorCore.EditorSizeType.PORTRAIT;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            type = EditorCore.EditorSizeType.PORTRAIT;
        }
        return type;
    }

    /**
     * Must be called before scaling or createLayer. Until then the scale is 1 and the layers get a
     * null editor.
     */
    public void setEditor(EditorCore editor) throws JSONException {
        this.editor = editor;
        computeScale();
    }
    /**
     * Takes the smaller of the two axis ratios so the scaled template fits inside the editor on
     * both axes. For example, a max of 1000x1000 and a template of 500x250 give ratios 2 and 4,
     * both scales become 2, and getScaledSize returns 1000x500. A missing size object throws
     * JSONException.
     */
    private void computeScale() throws JSONException {
        Size max = editor.getMaxSize();
        Size tempSize = Size.fromJson(json.getJSONObject("size"));
        double widthScale = (max.getWidth() * 1d)/tempSize.getWidth();
        double heightScale = (max.getHeight() * 1d)/tempSize.getHeight();
        // Same scale on both axes so the template keeps its aspect ratio
        widthScale = Math.min(widthScale, heightScale);
        heightScale = widthScale;
        scaleX = widthScale;
        scaleY = heightScale;
    }
    /**
     * The cast truncates toward zero after scaling, so 333 at scale 1.5 gives 499, not 500.
     */
    public int scaleWidth(int width){
        return (int)(width * scaleX);
    }
    public int scaleHeight(int height){
        return (int)(height * scaleY);
    }
    public Size scaleSize(Size size){
        return new Size(scaleWidth(size.getWidth()), scaleHeight(size.getHeight()));
    }
    /**
     * Reads the size object again on every call and applies whatever scale is current.
     */
    public Size getScaledSize() throws JSONException {
        return scaleSize(Size.fromJson(json.getJSONObject("size")));
    }

    public boolean hasBackgroundPattern(){
        return json.has("backgroundPattern");
    }
    public String getBackgroundPattern() throws JSONException {
        return json.getString("backgroundPattern");
    }

    public boolean hasBackgroundColor(){
        return json.has("backgroundColor");
    }
    public int getBackgroundColor() throws JSONException {
        return json.getInt("backgroundColor");
    }


    /**
     * Throws JSONException when the layers key is missing. Each getLayer call parses its entry
     * anew and returns a new layer object.
     */
    public int getLayerCount() throws JSONException {
        return json.getJSONArray("layers").length();
    }
    public EditorLayer getLayer(int index, EditorLayer.LayerListener listener) throws JSONException {
        return createLayer(json.getJSONArray("layers").getJSONObject(index), listener);
    }

    /**
     * The parameter json here is one layer's object, not the template's JSON. The method returns
     * null when className is absent or names none of the six handled layer types.
     */
    public EditorLayer createLayer(JSONObject json, EditorLayer.LayerListener listener) throws JSONException {
        EditorLayer l = null;
        if(json.has("className")) {
            switch (json.getString("className")) {
                case "TextLayer":
                    l = new TextLayer(editor, json, null, listener);
                    break;
                case "CharacterLayer":
                    l = new CharacterLayer(editor, json, null, listener);
                    break;
                case "ClipArtLayer":
                    l = new ClipArtLayer(editor, json, null, listener);
                    break;
                case "BackgroundFrameLayer":
                    l = new BackgroundFrameLayer(editor, json, null, listener);
                    break;
                case "ImageLayer":
                    l = new ImageLayer(editor, json, null, listener);
                    break;
                case "TaggedImageLayer":
                    l = new TaggedImageLayer(editor, json, null, listener);
                    break;
            }
        }
        return l;
    }
}
