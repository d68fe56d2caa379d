/*
 * Turns saved text presets, stored as JSON objects, into preview tiles. getView builds a TextLayer
 * on the editor, applies the preset, cuts its text to four characters and places the layer inside
 * an inflated frame that also holds a delete button. Finished tiles are cached under the preset's
 * "timestamp" string and returned unchanged on later calls, so convertView is never reused. A tap
 * arrives as the layer's onBack event, which the inner listener turns into
 * PresetActionListener.onSelect with the layer's current preset, while the delete button calls
 * onDelete.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TextPresetAdapter extends BaseAdapter {

    Context context;
    ArrayList<JSONObject> presets;
    LayoutInflater inflater;
    PresetActionListener listener;
    EditorCore editor;
    CustomFont defaultFont;
    EditorLayer.LayerListener layerListener;

    /**
     * Keyed by each preset's "timestamp"; presets sharing a timestamp get the same view. Entries
     * are only ever added here.
     */
    HashMap<String, FrameLayout> layoutCache = new HashMap<>();

    public TextPresetAdapter(Context context, EditorCore editor, ArrayList<JSONObject> presets, PresetActionListener listener) {
        this.context = context;
        this.editor = editor;
        this.listener = listener;
        this.presets = presets;
        inflater = LayoutInflater.from(context);
        defaultFont = CustomFontsManager.getInstance(context, FontCategory.TAMIL).getDefaultFont();
        layerListener = new LayerEventListener();
    }

    @Override
    public int getCount() {
        return presets.size();
    }

    @Override
    public Object getItem(int i) {
        return presets.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final JSONObject preset = (JSONObject) getItem(i);

        try {
            // If "timestamp" is missing, the JSONException is printed and the tile is built
            // anyway, but the put further down throws the same way, so such a tile is rebuilt on
            // every call.
            if (layoutCache.containsKey(preset.getString("timestamp"))) {
                return layoutCache.get(preset.getString("timestamp"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.item_tv_text_preset, parent, false);

        layout.findViewById(R.id.imgDeleteTextPresetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete(preset);
            }
        });

        try {
            //creating preview
            TextLayer textLayer = new TextLayer(editor, "A", "a", Color.BLACK, 10, defaultFont, layerListener);
            textLayer.applyPreset(preset);

            // show at most the first four characters of the preset text
            String ucText = preset.getString("textContentInUnicode");
            // Each text keeps at most its first four UTF-16 characters, e.g. a 7-character string
            // is cut to 4, while shorter strings pass through unchanged.
            if (ucText.length() > 4) {
                ucText = ucText.substring(0, 4);
            }
            String asText = preset.getString("textContentInAscii");
            if (asText.length() > 4) {
                asText = asText.substring(0, 4);
            }
            textLayer.setTextContent(ucText, asText);


            // Index 0 places the layer beneath the delete button, which the inflated layout
            // already contains.
            layout.addView(textLayer.getContainer(), 0);

            // The tile is cached before its background and layout params are adjusted; those later
            // steps change the same view objects, so the cached tile includes them.
            layoutCache.put(preset.getString("timestamp"), layout);

            textLayer.refreshBackground();

            // make the layer fill the preview item
            textLayer.getContainer().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            textLayer.getContainer().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            // center the text
            ((FrameLayout.LayoutParams) textLayer.getTextView().getLayoutParams()).gravity = Gravity.CENTER;
            ((FrameLayout.LayoutParams) textLayer.getTextView().getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return layout;
    }

    public void log(String message) {
        AppUtils.logValues(getClass().getSimpleName(), new String[]{message});
    }


    class LayerEventListener implements EditorLayer.LayerListener {

        @Override
        public void onSelected(EditorLayer layer) {
            log("onDoubleTap : text preset layer : " + layer);
        }

        @Override
        public void onDuplicate(EditorLayer layer) {

        }

        @Override
        public void onDelete(EditorLayer layer) {

        }

        @Override
        public void onBack(EditorLayer layer) {
            log("onClick : text preset layer : " + layer);
            listener.onSelect(layer.getCurrentPreset());
        }
    }

    public interface PresetActionListener {

        void onSelect(JSONObject preset);

        void onDelete(JSONObject preset);
    }
}
