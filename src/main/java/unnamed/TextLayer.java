/*
 * Implements an editor layer that shows styled, optionally curved text in a CurvedTextView. Users
 * edit its colour, font, size, outline, shadow, spacing, alignment and curve through four anchored
 * popups, whose containers are built once per layer and attached to a new Popup each time one is
 * shown. Each edit stores a value in a field and pushes it to the view, and refreshBackground
 * reapplies every field at once; init calls it after restoring from a saved state or a snapshot.
 * toJsonFull and toPresetJson write the same fields, and the restore methods and applyPreset read
 * them back. Several setters also write static defaults that later layers copy. The preset grid,
 * its adapter and the preset list are static, shared by all text layers, and stored as one JSON
 * string in preferences.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * A text layer keeps its whole style in plain fields so that refreshBackground, the JSON writers
 * and the popups all read one source. The static fields carry the last chosen style over to layers
 * created later.
 */
public class TextLayer extends EditorLayer
{

    /**
     * Written by the font picker's selection listener, one per FontCategory, so a Tamil choice and
     * a non-Tamil choice are remembered separately.
     */
    public static CustomFont defaultLatinFont = null;
    public static CustomFont defaultTamilFont = null;


    /**
     * Shadow defaults copied by the first constructor. setShadowColor, setShadowRadius, setShadowX
     * and setShadowY write back here, but the restore paths and applyPreset assign the shadow
     * fields directly and leave these untouched.
     */
    public static int defaultShadowColor = Color.BLACK;
    public static int defaultShadowRadius = 0;
    public static int defaultShadowX = 0;
    public static int defaultShadowY = 0;

    /**
     * setOutlineColor, setOutlineWidth and setTextColor write these, so restoring a layer or
     * applying a preset through those setters also changes what the next new layer starts with.
     */
    public static int defaultOutlineColor = Color.BLACK;
    public static int defaultOutlineWidth = 0;
    public static int defaultTextColor = Color.BLACK;
    /**
     * Shared by every text layer: the grid is moved into whichever layer's presets popup is open,
     * and its tag names that layer.
     */
    public static GridView presetsGrid = null;
    public static TextPresetAdapter presetsAdapter = null;
    public static ArrayList<JSONObject> presets;
    /**
     * Preference key set to true once the tutorial showcase has finished hiding, so the tutorial
     * appears at most until the user dismisses it once.
     */
    String tutorialShownKey = "IS_USE_TEXT_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY";

    /**
     * Created in onCreate and added to the layer container; every style setter and
     * refreshBackground act on this one view.
     */
    CurvedTextView textView;


    /**
     * Hands the base class the CurvedTextView as the layer's visible content.
     */
    @Override
    public View getContentView()
    {
        return getTextView();
    }


    protected View changeTextButton;
    protected CheckBox strikeThroughCheck = null;
    protected CheckBox underlineCheck = null;

    /**
     * Kept apart from the checkboxes so refreshBackground and the JSON writers can read them even
     * when the advanced popup has never been opened.
     */
    public boolean strikeThrough = false;
    public boolean underlined = false;


    /**
     * Each container is inflated once by its create method and filled with rows. On dismiss it is
     * removed from its parent so the next Popup can adopt it again.
     */
    protected LinearLayout advancedContainer = null;
    protected LinearLayout shadowContainer = null;
    protected LinearLayout textOptionsContainer = null;
    protected LinearLayout presetsContainer = null;

    protected View outerShadowButton;

    protected View textOptionsButton;
    protected View presetsButton;
    View curvingAngleRow;


    /**
     * The shadow seek bars keep radius in 0 to 20 and the X and Y offsets in -20 to 20, but JSON
     * input is assigned without range checks.
     */
    int shadowColor = Color.BLACK;
    int shadowRadius = 0;
    protected int shadowX = 0;
    int shadowY = 0;
    /**
     * Starts from whatever defaultTextColor is when the object is built. The first constructor
     * replaces it with defaultOutlineColor, while the JSON constructor keeps it unless the JSON
     * has an outlineColor.
     */
    int outlineColor = defaultTextColor;
    protected View advancedButton;
    protected SeekBar curvingAngleSeekBar = null;
    protected SeekBar letterSpacingSeekBar = null;
    protected SeekBar lineSpacingSeekBar = null;


    protected SeekBar shadowRadiusSeekBar = null;
    protected SeekBar shadowXSeekBar = null;
    protected SeekBar shadowYSeekBar = null;
    protected SeekBar outlineWidthSeekBar = null;
    protected SeekBar textSizeSeekBar = null;
    /**
     * From the seek bars: curvingAngle lies in -360 to 360 degrees, letterSpacing in -0.09 to
     * 0.10, and lineSpacing is a multiplier in 0.1 to 2.0. JSON values are not range checked.
     */
    protected int curvingAngle = 0;
    protected float letterSpacing = 0.0F;
    protected float lineSpacing = 1.0F;
    protected int outlineWidth = 0;


    /**
     * Must be one of the strings that the refreshBackground switches and the radio button tags
     * use: left, center or right, and top, center or bottom. Any other value leaves the view's
     * gravity as it was.
     */
    protected String horizontalAlignment = "center";
    protected String verticalAlignment = "center";


    protected CustomFont font;
    protected int textColor;
    /**
     * Whole dp value. The seek bar, resizeBy and the step buttons keep it near the 14 to 120
     * range, and JSON values are taken as given.
     */
    protected int textSize;
    /**
     * refreshBackground shows textContent when the font supports Unicode and textContentAscii
     * otherwise, so both must be set before the first refresh.
     */
    protected String textContent;
    protected String textContentAscii;


    /**
     * Copies the static outline and shadow defaults before init, because init ends in
     * refreshBackground, which reads every style field. A null textContentAscii fails later, in
     * setTextContent, when a restore calls it.
     */
    public TextLayer(EditorCore editor, String textContent, String textContentAscii, int textColor, int textSize, CustomFont font, LayerListener listener)
    {
        super(editor, LayerType.TEXT, listener);
        this.textColor = textColor;
        this.textSize = textSize;
        this.textContent = textContent;
        this.textContentAscii = textContentAscii;
        this.font = font;
        log("TextLayer textSize : " + textSize + " ,, " + textContentAscii + " ,, " + textContent);
        this.outlineColor = defaultOutlineColor;
        this.outlineWidth = defaultOutlineWidth;
        this.shadowRadius = defaultShadowRadius;
        this.shadowColor = defaultShadowColor;
        this.shadowX = defaultShadowX;
        this.shadowY = defaultShadowY;
        init();
    }


    /**
     * Style comes from the JSON during init. Any key the JSON lacks leaves the field at its
     * initializer rather than at the static defaults.
     */
    public TextLayer(EditorCore editor, JSONObject savedInstanceJson, JSONObject restoreJson, LayerListener listener)
    {
        super(editor, LayerType.TEXT, savedInstanceJson, restoreJson, listener);
        init();
    }


    public String getTextContent()
    {
        return this.textContent;
    }


    /**
     * Only the ASCII form is trimmed. Nothing is redrawn here, so callers rely on a later
     * refreshBackground, as init and the restore paths provide.
     */
    public void setTextContent(String textContent, String textContentAscii)
    {
        this.textContent = textContent;
        this.textContentAscii = textContentAscii.trim();
        log("setTextContent : " + textContent + ", -- ; (" + textContentAscii + ") ");
    }


    public CustomFont getFont()
    {
        return this.font;
    }


    /**
     * Stores the font without redrawing; the picker listener and init follow up with
     * refreshBackground.
     */
    public void setFont(CustomFont font)
    {
        this.font = font;
    }


    /**
     * Updates only the field; the view's size changes at the next refreshBackground.
     */
    public void setTextSize(int textSize)
    {
        this.textSize = textSize;
    }


    /**
     * Also becomes the default colour recorded for later layers.
     */
    public void setTextColor(int textColor)
    {
        TextLayer.defaultTextColor = textColor;
        this.textColor = textColor;
    }


    public TextView getTextView()
    {
        return this.textView;
    }


    /**
     * Records the view's current measured width and height as the layer size. Before layout both
     * are 0.
     */
    @Override
    protected void commitState()
    {
        this.layerSize = new Size(textView.getWidth(), textView.getHeight());
    }


    /**
     * Reapplies the current size before adding handles so the container matches it, and adds the
     * two resize handles beside the base inline buttons.
     */
    @Override
    protected void addInlineButtons()
    {
        super.addInlineButtons();
        setSize(getSize());
        addResizeHandles();
    }


    /**
     * The handles exist only after addResizeHandles, so this and hideInlineButtons depend on
     * addInlineButtons having run first.
     */
    @Override
    protected void showInlineButtons()
    {
        super.showInlineButtons();
        heightHandle.setVisibility(View.VISIBLE);
        widthHandle.setVisibility(View.VISIBLE);
    }


    @Override
    protected void hideInlineButtons()
    {
        super.hideInlineButtons();
        heightHandle.setVisibility(View.GONE);
        widthHandle.setVisibility(View.GONE);
    }


    ImageView widthHandle;
    ImageView heightHandle;


    /**
     * Inflates the width and height handles into the layer container, pinned to the middle of the
     * right edge and the middle of the bottom edge with zero margins. Each gets a touch listener
     * that turns drags into resizeTo calls.
     */
    protected void addResizeHandles()
    {
        this.widthHandle = ((ImageView) this.editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false));
        this.container.addView(this.widthHandle);
        FrameLayout.LayoutParams widthHandleParams = (FrameLayout.LayoutParams) this.widthHandle.getLayoutParams();
        widthHandleParams.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        widthHandleParams.width = this.handleSize;
        widthHandleParams.height = this.handleSize;
        widthHandleParams.rightMargin = AppUtils.dpToPx(this.context, 0.0F);
        this.widthHandle.setLayoutParams(widthHandleParams);
        this.widthHandle.setOnTouchListener(new HorizontalResizeTouchListener());
        this.heightHandle = ((ImageView) this.editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false));
        this.container.addView(this.heightHandle);
        FrameLayout.LayoutParams heightHandleParams = (FrameLayout.LayoutParams) this.heightHandle.getLayoutParams();
        heightHandleParams.gravity = (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        heightHandleParams.width = this.handleSize;
        heightHandleParams.height = this.handleSize;
        heightHandleParams.bottomMargin = AppUtils.dpToPx(this.context, 0.0F);
        this.heightHandle.setLayoutParams(heightHandleParams);
        this.heightHandle.setOnTouchListener(new VerticalResizeTouchListener());
    }


    /**
     * Built once and cached. The 40 by 40 values are dp, since resizeTo converts them with dpToPx
     * before using them as the minimum box size.
     */
    @Override
    protected Size getDefaultSize()
    {
        if (this.cachedSize == null)
        {
            this.cachedSize = new Size(40, 40);
        }
        return this.cachedSize;
    }


    /**
     * Steps the text size by 2 dp when the direction is above 1 or below -1. Directions -1, 0 and
     * 1 leave the size unchanged, but it is still clamped and reapplied.
     */
    @Override
    protected void resizeBy(int resizeDirection)
    {
        float targetSize = this.textSize;
        // For example, with textSize 30, a direction of 2 gives 32 and a direction of -2 gives 28.
        if (resizeDirection > 1)
        {
            targetSize += 2.0F;
        }
        else if (resizeDirection < -1)
        {
            targetSize -= 2.0F;
        }
        // Clamps to the range from getMinTextSize() to getMaxTextSize(), which is 14 to 120 here.
        // For example, a size of 13 becomes 14 and 121 becomes 120.
        if (targetSize < getMinTextSize())
        {
            targetSize = getMinTextSize();
        }
        else if (targetSize > getMaxTextSize())
        {
            targetSize = getMaxTextSize();
        }
        // targetSize started from an int and moved by whole steps, so the cast loses nothing.
        this.textSize = ((int) targetSize);
        // textSize is kept in dp here, matching the seek bar value.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, targetSize);
    }


    /**
     * Adds a drag delta in pixels to the current box size. The result is first raised to at least
     * the default size in pixels, then limited to the editor bounds unless the layer may leave the
     * editor.
     */
    @Override
    protected void resizeTo(int x, int y)
    {
        int newWidth = getSize().getWidth() + x;
        int newHeight = getSize().getHeight() + y;
        // For example, at a density of 2, the 40 dp floor is 80 px, so a drag that would shrink
        // the width to 60 px leaves it at 80.
        if (newWidth < AppUtils.dpToPx(this.context, getDefaultSize().getWidth()))
        {
            newWidth = AppUtils.dpToPx(this.context, getDefaultSize().getWidth());
        }
        if (newHeight < AppUtils.dpToPx(this.context, getDefaultSize().getHeight()))
        {
            newHeight = AppUtils.dpToPx(this.context, getDefaultSize().getHeight());
        }
        if (this.canGoOutsideEditor)
        {
            setSize(new Size(newWidth, newHeight));
        }
        else
        {
            // The room left is the editor size minus the layer's top-left position. For example,
            // with an editor 1000 px wide and the layer at x 700, a width of 400 is cut to 300.
            Size maxSize = new Size(this.editor.getEditorSize().getWidth() - this.getPosition().x, this.editor.getEditorSize().getHeight() - this.getPosition().y);
            int w = newWidth > maxSize.getWidth() ? maxSize.getWidth() : newWidth;
            int h = newHeight > maxSize.getHeight() ? maxSize.getHeight() : newHeight;
            this.setSize(new Size(w, h));
        }
    }


    /**
     * Bounds used by resizeBy, by the size bar's snap and by its minus button; the bar's own
     * maximum comes from getMaxTextSize.
     */
    protected int getMinTextSize()
    {
        return 14;
    }


    protected int getMaxTextSize()
    {
        return 120;
    }


    /**
     * The base panel is built first, then the text buttons in this order. The order matters
     * because two of them are inserted at fixed indexes.
     */
    @Override
    protected void initButtonPanel()
    {
        super.initButtonPanel();
        addOuterShadowButton();
        addAdvancedButton();
        addTextOptionsButton();
        addPresetsButton();
        addChangeTextButton();
    }


    /**
     * Both the duplicate button and the panel's duplicate button are forced visible for text
     * layers.
     */
    @Override
    protected void addDuplicateButton()
    {
        super.addDuplicateButton();
        this.duplicateButton.setVisibility(View.VISIBLE);
        this.panelDuplicateButton.setVisibility(View.VISIBLE);
    }


    /**
     * Adds the presets button and builds its popup content at once, so the container exists before
     * the first click.
     */
    protected void addPresetsButton()
    {
        this.opacity = 1.0F;
        this.presetsButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_layer_text_presets_button, null);
        this.buttonPanelControls.addView(this.presetsButton);
        this.presetsButton.setOnClickListener(new PresetsButtonClickListener());
        createPresetsPopup();
    }


    Popup presetsPopup;


    /**
     * The popup field is non-null from show until dismiss, so a second click while it is open only
     * logs.
     */
    protected void showPresetsPopup()
    {
        if (this.presetsPopup == null)
        {
            // The popup is anchored to the presets button and is cancelled only by touches outside
            // it. Its show and dismiss listeners attach and detach the shared grid.
            this.presetsPopup = new Popup(this.editor.activity).setContentView(this.presetsContainer).setOverlayColor(this.context.getResources().getColor(R.color.blackWithOpacity)).setAnchorView(this.presetsButton).setPosition(0)
                .setShowAnimation(200, 0.3F, 1.0F).setDismissAnimation(200, 1.0F, 0.0F).setCancelOnTouchOutside(true).setCancelOnTouchInside(false).setOnShowListener(new PresetsPopupShowListener()).setOnDismissListener(new PresetsPopupDismissListener()).setArrowSize(24, 24)
                .setArrowColor(this.context.getResources().getColor(com.balysv.materialripple.R.color.transparent)).show();
        }
        else
        {
            log("Ignoring double click on show textPresetsPopup  popup ");
        }
    }


    /**
     * Opens the presets popup for the layer that owns this button.
     */
    class PresetsButtonClickListener implements View.OnClickListener
    {
        PresetsButtonClickListener()
        {
        }


        public void onClick(View view)
        {
            TextLayer.this.log("imgButtonPanelTextPresetsButtonClicked : " + TextLayer.this);
            TextLayer.this.showPresetsPopup();
        }
    }


    /**
     * Fires after the popup is visible, which is when the shared grid is moved into this layer's
     * container.
     */
    class PresetsPopupShowListener implements Popup.OnPopupShowListener
    {
        PresetsPopupShowListener()
        {
        }


        public void onShown()
        {
            TextLayer.this.onPresetsPopupShown();
        }
    }


    class PresetsPopupDismissListener implements Popup.OnPopupDismissListener
    {
        PresetsPopupDismissListener()
        {
        }


        /**
         * Detaches the container first so it can be reused, then clears the popup field to allow
         * the next show, then releases the shared grid.
         */
        public void onDismissed()
        {
            log("showChangeTextPresetsPopup : onDismissed");
            ((ViewGroup) TextLayer.this.presetsContainer.getParent()).removeView(TextLayer.this.presetsContainer);
            TextLayer.this.presetsPopup = null;
            TextLayer.this.removePresetsGrid();
        }
    }


    /**
     * Clears the tag before detaching, so a late selection is not applied to a layer whose popup
     * has closed.
     */
    protected void removePresetsGrid()
    {
        if ((presetsGrid != null) && (presetsGrid.getParent() != null))
        {
            presetsGrid.setTag(null);
            ((ViewGroup) presetsGrid.getParent()).removeView(presetsGrid);
        }
    }


    /**
     * Places the shared grid into this layer's container and marks this layer as its owner, so
     * selections apply here.
     */
    protected void onPresetsPopupShown()
    {
        log("onTextPresetsPopupShown textSize : " + this.textSize);
        // The grid is given a fixed height of screen height divided by 1.75. For example, a 1920
        // px display gives 1097 px.
        presetsGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (FbbApplication.getDisplayMetrics().heightPixels / 1.75D)));
        // Index 0 puts the grid above the save-style row added earlier by addSaveStyleButton.
        this.presetsContainer.addView(presetsGrid, 0);
        // The shared grid remembers which layer it is currently shown for
        presetsGrid.setTag(this);
    }


    /**
     * Builds the container, makes sure the shared grid exists, and adds the save-style row. The
     * grid itself is added to the container only when the popup is shown.
     */
    protected void createPresetsPopup()
    {
        this.presetsContainer = ((LinearLayout) this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_presets, null));
        createPresetsGrid();
        addSaveStyleButton();
    }


    /**
     * The grid is rebuilt when it belongs to another activity, because a view is tied to the
     * context it was created with.
     */
    protected void createPresetsGrid()
    {
        // The grid, adapter and preset list are static, so only the first text layer of each
        // activity builds them.
        // The adapter listener created here therefore belongs to that first layer.
        if ((presetsGrid == null) || (presetsGrid.getContext() != this.editor.activity))
        {
            // Two columns with 2 dp gaps both ways.
            presetsGrid = new GridView(this.editor.activity);
            presetsGrid.setNumColumns(2);
            presetsGrid.setHorizontalSpacing(AppUtils.dpToPx(this.editor.activity, 2.0F));
            presetsGrid.setVerticalSpacing(AppUtils.dpToPx(this.editor.activity, 2.0F));
            // Replaces the static list with a fresh load, which the new adapter then shows.
            presets = loadPresets(this.editor.activity);
            presetsAdapter = new TextPresetAdapter(this.editor.activity, this.editor, presets, new PresetsAdapterListener());
            presetsGrid.setAdapter(presetsAdapter);
        }
    }


    class PresetsAdapterListener implements TextPresetAdapter.PresetActionListener
    {
        PresetsAdapterListener()
        {
        }


        /**
         * Applies the preset to the layer named in the grid tag, not to the layer that created
         * this listener, then closes that layer's popup. Failures are printed and leave the popup
         * open.
         */
        public void onSelect(JSONObject presetJson)
        {
            Object tag = TextLayer.presetsGrid.getTag();
            // A null tag means no presets popup is showing, so the tap does nothing.
            if (tag != null)
            {
                try
                {
                    ((TextLayer) tag).applyPreset(presetJson);
                    if (((TextLayer) tag).presetsPopup != null)
                    {
                        ((TextLayer) tag).presetsPopup.dismiss();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Removes the preset matched by timestamp and saves the list. The activity used is the one
         * the grid was built for, since the grid is rebuilt per activity.
         */
        public void onDelete(JSONObject presetJson)
        {
            try
            {
                TextLayer.removePreset(TextLayer.this.editor.activity, presetJson);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Adds a tappable row that asks whether to save the current style as a new preset.
     */
    protected void addSaveStyleButton()
    {
        View presetTextStyleView = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_preset_save_current_style, null);
        presetTextStyleView.setOnClickListener(new SaveStyleClickListener());
        this.presetsContainer.addView(presetTextStyleView);
    }


    class SaveStyleClickListener implements View.OnClickListener
    {
        SaveStyleClickListener()
        {
        }


        /**
         * Goes through the confirmation dialog and the 20-preset limit instead of saving directly.
         */
        public void onClick(View view)
        {
            TextLayer.this.showSaveStyleDialog();
        }
    }


    /**
     * Writes the whole list as one JSON array string under a single preference key, replacing what
     * was stored before.
     */
    protected static void savePresets(Context context, ArrayList<JSONObject> presets)
    {
        JSONArray textPresetJsonArray = new JSONArray();
        for (JSONObject item : presets)
        {
            textPresetJsonArray.put(item);
        }
        AppUtils.putStringPreference(context, "LIST_OF_TEXTVIEW_PRESETS_V1", textPresetJsonArray.toString());
    }


    /**
     * Returns the stored presets, falling back to the bundled configuration asset on first use.
     * Any read or parse error is printed and the entries parsed so far are returned, possibly
     * none.
     */
    protected static ArrayList<JSONObject> loadPresets(Context context)
    {
        ArrayList<JSONObject> presets = new ArrayList<>();
        try
        {
            String jsonString = AppUtils.getStringPreference(context, "LIST_OF_TEXTVIEW_PRESETS_V1", null);
            // A missing or empty preference means first use: the asset text is read and also
            // stored, so later loads read the preference.
            if (TextUtils.isEmpty(jsonString))
            {
                jsonString = AppUtils.readAsset(context, "editor" + File.separator + "textPresets" + File.separator + "configuration.json");
                AppUtils.putStringPreference(context, "LIST_OF_TEXTVIEW_PRESETS_V1", jsonString);
            }
            JSONArray textPresetArray = new JSONArray(jsonString);
            for (int i = 0; i < textPresetArray.length(); i++)
            {
                JSONObject preset = textPresetArray.getJSONObject(i);
                // removePreset identifies presets by timestamp, so each entry without one gets a
                // random value from 100 to 100000.
                if (!preset.has("timestamp")) preset.put("timestamp", AppUtils.randomInt(100, 100000));
                presets.add(preset);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return presets;
    }


    /**
     * Appends this layer's style to the shared list, saves the list, and refreshes the grid. The
     * static list and adapter must already exist, which createPresetsGrid ensures.
     */
    protected static void saveCurrentStyleToPresets(Context context, TextLayer textLayer) throws JSONException
    {
        JSONObject preset = textLayer.toPresetJson();
        AppUtils.logError("\n\nExported doSaveCurrentStyleToPresets : " + preset);
        presets.add(preset);
        savePresets(context, presets);
        presetsAdapter.notifyDataSetChanged();
    }


    /**
     * Finds the first preset whose timestamp matches and removes it. The list is saved and the
     * grid refreshed even when no match is found.
     */
    protected static void removePreset(Context context, JSONObject preset) throws JSONException
    {
        AppUtils.logError("\n\n removeTextPresetConfiguration : " + preset);
        int index = -1;
        for (int i = 0; i < presets.size(); i++)
        {
            JSONObject p = presets.get(i);
            // getString turns a numeric timestamp into text, so 4521 and "4521" compare as equal.
            // A preset without a timestamp throws JSONException.
            if (p.getString("timestamp").equals(preset.getString("timestamp")))
            {
                index = i;
                break;
            }
        }
        if (index != -1)
        {
            presets.remove(index);
        }
        savePresets(context, presets);
        presetsAdapter.notifyDataSetChanged();
    }


    /**
     * With 20 or more saved presets only a toast is shown. Otherwise a Yes or Cancel dialog asks
     * before saving. A null list counts as room left.
     */
    protected void showSaveStyleDialog()
    {
        if ((presets != null) && (presets.size() >= 20))
        {
            AppUtils.showShortToast(this.editor.activity, "Maximum 20 Styles are allowed. Please delete some styles you are not using often.");
        }
        else
        {
            AppUtils.createDialog(this.editor.activity, "Save Current Style", "The current style will be saved to the presets.", true, "Yes", new SaveStyleConfirmListener(), "Cancel", new NoOpDialogListener()).show();
        }
    }


    class SaveStyleConfirmListener implements DialogInterface.OnClickListener
    {
        SaveStyleConfirmListener()
        {
        }


        /**
         * Saves this layer's current style; a JSON error is printed and nothing is saved.
         */
        public void onClick(DialogInterface dialog, int id)
        {
            TextLayer.this.log("onClick save yes ");
            try
            {
                TextLayer.saveCurrentStyleToPresets(TextLayer.this.editor.activity, TextLayer.this);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }


    class NoOpDialogListener implements DialogInterface.OnClickListener
    {
        NoOpDialogListener()
        {
        }


        /**
         * Cancel needs no action beyond closing the dialog.
         */
        public void onClick(DialogInterface dialog, int id)
        {
        }
    }


    /**
     * Adds the text options button and builds its popup content up front, so the seek bars exist
     * before onTextOptionsPopupShown uses them.
     */
    protected void addTextOptionsButton()
    {
        this.opacity = 1.0F;
        this.textOptionsButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_layer_text_options_button, null);
        // Index 3 is counted among the children present at this point, including those from
        // super.initButtonPanel and the shadow and advanced buttons. addChangeTextButton, which
        // runs later, inserts at index 1 and shifts this button one place right.
        this.buttonPanelControls.addView(this.textOptionsButton, 3);
        this.textOptionsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.log("imgButtonPanelTextOptionsButtonClicked : " + TextLayer.this);
                TextLayer.this.showTextOptionsPopup();
            }
        });
        createTextOptionsPopup();
    }


    Popup textOptionsPopup;


    /**
     * Same single-popup guard as the presets popup: the field is cleared only on dismiss.
     */
    protected void showTextOptionsPopup()
    {
        if (this.textOptionsPopup == null)
        {
            this.textOptionsPopup = new Popup(this.editor.activity).setContentView(this.textOptionsContainer).setOverlayColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(this.textOptionsButton).setPosition(0)
                .setShowAnimation(200, 0.3F, 1.0F).setDismissAnimation(200, 1.0F, 0.0F).setCancelOnTouchOutside(true).setCancelOnTouchInside(false).setOnShowListener(new Popup.OnPopupShowListener()
            {
                public void onShown()
                {
                    TextLayer.this.onTextOptionsPopupShown();
                }
            }).setOnDismissListener(new Popup.OnPopupDismissListener()
            {
                public void onDismissed()
                {
                    // Detaching the container lets the next popup adopt it; clearing the field
                    // lets the button open a new popup.
                    TextLayer.this.log("showChangeTextOptionsPopup : onDismissed");
                    ((ViewGroup) TextLayer.this.textOptionsContainer.getParent()).removeView(TextLayer.this.textOptionsContainer);
                    TextLayer.this.textOptionsPopup = null;
                }
            }).setArrowSize(24, 24).setArrowColor(this.context.getResources().getColor(com.balysv.materialripple.R.color.transparent)).show();
        }
        else
        {
            log("Ignoring double click on show textOptionsPopup  popup ");
        }
    }


    /**
     * Syncs the bars to the current fields. These setProgress calls are not from the user, so the
     * listeners only update labels and do not apply values again.
     */
    protected void onTextOptionsPopupShown()
    {
        log("onTextOptionsPopupShown textSize : " + this.textSize);
        this.outlineWidthSeekBar.setProgress(this.outlineWidth);
        this.textSizeSeekBar.setProgress(this.textSize);
    }


    /**
     * Rows appear top to bottom in this call order.
     */
    protected void createTextOptionsPopup()
    {
        this.textOptionsContainer = ((LinearLayout) this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_options, null));
        addColorRow();
        addFontFamilyRow();
        addOutlineColorRow();
        addOutlineWidthRow();
        addTextSizeRow();
    }


    protected void addColorRow()
    {
        View row = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_color, null);
        row.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.pickTextColor();
            }
        });
        this.textOptionsContainer.addView(row);
    }


    /**
     * Opens a colour picker seeded with the current text colour. A chosen colour is added to the
     * recents, stored as the new default, and redrawn; cancel changes nothing.
     */
    protected void pickTextColor()
    {
        new ColorPickerView(this.editor, this.textColor, true, new ColorPicker.OnColorChangedListener()
        {
            public void onColorSelected(ColorPicker picker, int newColor)
            {
                ColorPickerView.addRecentColor(newColor);
                TextLayer.this.setTextColor(newColor);
                TextLayer.this.refreshBackground();
            }


            public void onCancel(ColorPicker c)
            {
            }
        }).styleColorSquare();
    }


    protected View fontFamilyRow;
    FontSelectDialog fontDialog;


    /**
     * Tapping anywhere on the row opens the font picker.
     */
    protected void addFontFamilyRow()
    {
        this.fontFamilyRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_font_family, null);
        this.fontFamilyRow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.pickFont();
            }
        });
        this.textOptionsContainer.addView(this.fontFamilyRow);
    }


    /**
     * Opens the font picker with preview text in both forms and the current font's category.
     * Picking a font stores it, records it as the default for its category, and redraws.
     */
    protected void pickFont()
    {
        String textContent = TextLayer.this.textContent.toString();
        // Previews longer than 40 characters are cut to 40 and followed by two dots. For example,
        // a 50-character text shows its first 40.
        textContent = textContent.length() > 40 ? textContent.substring(0, 40) + ".." : textContent;
        String textContentAscii = TextLayer.this.textContentAscii.toString();
        textContentAscii = textContentAscii.length() > 40 ? textContentAscii.substring(0, 40) + ".." : textContentAscii;
        // The current font must not be null, since its category chooses where the picker starts.
        this.fontDialog = FontSelectDialog.newInstance(this.font.getCategory(), textContent, textContentAscii, new FontSelectDialog.FontSelectListener()
        {
            public void onFontSelected(CustomFont font)
            {
                TextLayer.this.setFont(font);
                // Tamil picks go to the Tamil default; every other category goes to the Latin
                // default.
                if (font.getCategory() == FontCategory.TAMIL)
                {
                    TextLayer.defaultTamilFont = font;
                }
                else
                {
                    TextLayer.defaultLatinFont = font;
                }
                TextLayer.this.refreshBackground();
            }


            // Leads to the font browser, which refreshes this picker's list when it closes.
            public void onCustomFontRequested()
            {
                TextLayer.this.showFontDownloadDialog();
            }
        });
        this.fontDialog.show(this.editor.activity.getSupportFragmentManager(), "fragment_select_font_family");
    }


    /**
     * Builds the size row: a 0 to 120 bar with snap at the minimum, a reset to the font's default
     * size, and minus and plus buttons that step by the bar's key increment.
     */
    protected void addTextSizeRow()
    {
        final View row = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_size, null);
        final TextView label = (TextView) row.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null)
        {
            // The tag keeps the label's text from the layout before setLabelValue first changes
            // it.
            label.setTag(label.getText());
        }
        this.textSizeSeekBar = ((SeekBar) row.findViewById(R.id.sbTextSize));
        this.textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The label follows every change, including programmatic ones from
                // onTextOptionsPopupShown and the buttons.
                TextLayer.this.setLabelValue(label, progress);
                if (fromUser)
                {
                    // Sizes below the minimum that getMinTextSize returns are not applied. The
                    // bar snaps back to that minimum, and that setProgress call is not from the
                    // user, so it does not come back through this branch.
                    if (progress < TextLayer.this.getMinTextSize())
                    {
                        TextLayer.this.textSizeSeekBar.setProgress(TextLayer.this.getMinTextSize());
                    }
                    else
                    {
                        // The seek bar value is treated as dp and converted to pixels, because
                        // setTextSize is given pixels.
                        int val = AppUtils.dpToPx(TextLayer.this.context, progress);
                        // Keeps the field in dp, the unit refreshBackground and JSON use, while
                        // the view gets pixels.
                        TextLayer.this.textSize = progress;
                        TextLayer.this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, val);
                    }
                    // Every user change, including a snap to the minimum, also calls
                    // showResetTutorial.
                    TextLayer.this.editor.showResetTutorial();
                }
            }


            public void onStartTrackingTouch(SeekBar p1)
            {
                // dimForPopup and undimForPopup are paired on touch start and stop, with the popup
                // and row that the drag belongs to.
                TextLayer.this.dimForPopup(TextLayer.this.textOptionsPopup, row);
            }


            public void onStopTrackingTouch(SeekBar p1)
            {
                TextLayer.this.undimForPopup(TextLayer.this.textOptionsPopup, row);
            }
        });
        // The bar tops out at the maximum text size, so the user cannot drag past 120.
        this.textSizeSeekBar.setMax(getMaxTextSize());
        this.textSizeSeekBar.incrementProgressBy(2);
        row.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Resets to the font's own default size, converted from dp to pixels for the view,
                // then moves the bar to match.
                int val = AppUtils.dpToPx(TextLayer.this.context, TextLayer.this.getFont().getDefaultFontSize());
                TextLayer.this.textSize = TextLayer.this.getFont().getDefaultFontSize();
                TextLayer.this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, val);
                TextLayer.this.textSizeSeekBar.setProgress(TextLayer.this.textSize);
            }
        });
        addSeekBarButtons(this.textSizeSeekBar, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Does nothing once the bar is at or below the minimum size; otherwise steps down
                // one key increment and applies it in pixels.
                int v = TextLayer.this.textSizeSeekBar.getProgress();
                if (v > TextLayer.this.getMinTextSize())
                {
                    v -= TextLayer.this.textSizeSeekBar.getKeyProgressIncrement();
                    TextLayer.this.textSizeSeekBar.setProgress(v);
                    TextLayer.this.textSize = v;
                    TextLayer.this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.dpToPx(TextLayer.this.context, v));
                }
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Does nothing at the bar's maximum; otherwise steps up one key increment.
                int v = TextLayer.this.textSizeSeekBar.getProgress();
                if (v != TextLayer.this.textSizeSeekBar.getMax())
                {
                    v += TextLayer.this.textSizeSeekBar.getKeyProgressIncrement();
                    TextLayer.this.textSizeSeekBar.setProgress(v);
                    TextLayer.this.textSize = v;
                    TextLayer.this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.dpToPx(TextLayer.this.context, v));
                }
            }
        });
        this.textOptionsContainer.addView(row);
    }


    /**
     * Opens the font browser as a non-cancellable fragment in the app theme.
     */
    protected void showFontDownloadDialog()
    {
        FontBrowserDialogFragment fontDialogFragment = FontBrowserDialogFragment.newInstance(new FontBrowserDialogFragment.DismissListener()
        {
            public void onDismiss()
            {
                // Refreshes the picker's downloaded list only when the picker is still open, so
                // new fonts can be chosen without reopening it.
                if ((TextLayer.this.fontDialog != null) && (TextLayer.this.fontDialog.isVisible()))
                {
                    TextLayer.this.fontDialog.refreshDownloadedFonts();
                }
            }
        });
        fontDialogFragment.setCancelable(false);
        fontDialogFragment.setStyle(0, R.style.Theme_FbbApp);
        fontDialogFragment.show(this.editor.activity.getSupportFragmentManager(), "fragment_browse_new_fonts");
    }


    View horizontalAlignRow;
    SegmentedGroup horizontalAlignGroup;


    /**
     * Builds the horizontal alignment segment row for the advanced popup; each radio button's tag
     * is the alignment string it sets.
     */
    protected void addHorizontalAlignRow()
    {
        this.horizontalAlignRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_horizontal, null);
        this.horizontalAlignGroup = ((SegmentedGroup) this.horizontalAlignRow.findViewById(R.id.sgTextAlignment));
        this.horizontalAlignGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // clearCheck reports -1 through this listener, so that case is skipped and the
                // alignment keeps its value.
                if (checkedId > -1)
                {
                    RadioButton button = (RadioButton) group.findViewById(checkedId);
                    if (button != null)
                    {
                        // The tag text must match a case in refreshBackground, or gravity stays
                        // unchanged.
                        TextLayer.this.setHorizontalAlignment(button.getTag().toString());
                    }
                }
            }
        });
        this.advancedContainer.addView(this.horizontalAlignRow);
    }


    /**
     * Stores the alignment and redraws, which maps the pair of strings to a Gravity.
     */
    protected void setHorizontalAlignment(String alignment)
    {
        this.horizontalAlignment = alignment;
        refreshBackground();
    }


    View verticalAlignRow;
    SegmentedGroup verticalAlignGroup;


    /**
     * Mirrors the horizontal row for top, center or bottom.
     */
    protected void addVerticalAlignRow()
    {
        this.verticalAlignRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_vertical, null);
        this.verticalAlignGroup = ((SegmentedGroup) this.verticalAlignRow.findViewById(R.id.sgTextAlignment));
        this.verticalAlignGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId > -1)
                {
                    RadioButton button = (RadioButton) group.findViewById(checkedId);
                    if (button != null)
                    {
                        TextLayer.this.setVerticalAlignment(button.getTag().toString());
                    }
                }
            }
        });
        this.advancedContainer.addView(this.verticalAlignRow);
    }


    /**
     * Redraws so the new vertical value is combined with the current horizontal one.
     */
    protected void setVerticalAlignment(String alignment)
    {
        this.verticalAlignment = alignment;
        refreshBackground();
    }


    /**
     * Adds the shadow button and builds the shadow popup content at once.
     */
    protected void addOuterShadowButton()
    {
        this.outerShadowButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_layer_outer_shadow_options_button, null);
        this.buttonPanelControls.addView(this.outerShadowButton);
        this.outerShadowButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.log("imgButtonPanelOuterShadowOptionsButtonClicked : " + TextLayer.this);
                TextLayer.this.showShadowPopup();
            }
        });
        createShadowOptionsLayout();
    }


    Popup shadowPopup;


    /**
     * Same single-popup guard, anchored to the shadow button.
     */
    protected void showShadowPopup()
    {
        if (this.shadowPopup == null)
        {
            this.shadowPopup = new Popup(this.editor.activity).setContentView(this.shadowContainer).setOverlayColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(this.outerShadowButton).setPosition(0)
                .setShowAnimation(200, 0.3F, 1.0F).setDismissAnimation(200, 1.0F, 0.0F).setCancelOnTouchOutside(true).setCancelOnTouchInside(false).setOnShowListener(new Popup.OnPopupShowListener()
            {
                public void onShown()
                {
                    TextLayer.this.onShadowPopupShown();
                }
            }).setOnDismissListener(new Popup.OnPopupDismissListener()
            {
                public void onDismissed()
                {
                    TextLayer.this.log("outerShadowOptionsPopup : onDismissed");
                    ((ViewGroup) TextLayer.this.shadowContainer.getParent()).removeView(TextLayer.this.shadowContainer);
                    TextLayer.this.shadowPopup = null;
                }
            }).setArrowSize(24, 24).setArrowColor(this.context.getResources().getColor(com.balysv.materialripple.R.color.transparent)).show();
        }
        else
        {
            log("Ignoring double click on show outerShadowOptionsPopup  popup ");
        }
    }


    /**
     * Syncs the three bars to the current shadow fields without applying them again.
     */
    protected void onShadowPopupShown()
    {
        log("outerShadowOptionsPopup textSize : " + this.shadowRadius);
        this.shadowRadiusSeekBar.setProgress(this.shadowRadius);
        // Offset seek bars: progress 20 means an offset of 0
        this.shadowXSeekBar.setProgress(this.shadowX + 20);
        this.shadowYSeekBar.setProgress(this.shadowY + 20);
    }


    /**
     * Shadow rows appear in this call order: colour, radius, X, then Y.
     */
    protected void createShadowOptionsLayout()
    {
        this.shadowContainer = ((LinearLayout) this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_storke_options, null));
        addShadowColorRow();
        addShadowRadiusRow();
        addShadowXRow();
        addShadowYRow();
    }


    /**
     * Updates only the shadow, not the whole view, and records the colour as the default for new
     * layers.
     */
    protected void setShadowColor(int shadowColor)
    {
        this.shadowColor = shadowColor;
        TextLayer.defaultShadowColor = shadowColor;
        applyShadow();
    }


    protected void addShadowColorRow()
    {
        View row = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_color, null);
        row.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.pickShadowColor();
            }
        });
        this.shadowContainer.addView(row);
    }


    /**
     * Opens a colour picker seeded with the current shadow colour; cancel leaves it unchanged.
     */
    protected void pickShadowColor()
    {
        new ColorPickerView(this.editor, this.shadowColor, true, new ColorPicker.OnColorChangedListener()
        {
            public void onColorSelected(ColorPicker picker, int newColor)
            {
                ColorPickerView.addRecentColor(newColor);
                TextLayer.this.setShadowColor(newColor);
            }


            public void onCancel(ColorPicker c)
            {
            }
        }).styleColorSquare();
    }


    /**
     * Unlike the other shadow setters, this one redraws the whole view, and that redraw reapplies
     * the shadow.
     */
    protected void setShadowRadius(int shadowRadius)
    {
        this.shadowRadius = shadowRadius;
        TextLayer.defaultShadowRadius = shadowRadius;
        refreshBackground();
    }


    /**
     * Radius row: a 0 to 20 bar with reset to 0 and step buttons. A radius of 0 means no shadow.
     */
    protected void addShadowRadiusRow()
    {
        final View row = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_radius, null);
        final TextView label = (TextView) row.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null)
        {
            label.setTag(label.getText());
        }
        this.shadowRadiusSeekBar = ((SeekBar) row.findViewById(R.id.sbRadius));
        this.shadowRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                TextLayer.this.setLabelValue(label, progress);
                if (fromUser)
                {
                    TextLayer.this.setShadowRadius(progress);
                    TextLayer.this.editor.showResetTutorial();
                }
            }


            public void onStartTrackingTouch(SeekBar p1)
            {
                TextLayer.this.dimForPopup(TextLayer.this.shadowPopup, row);
            }


            public void onStopTrackingTouch(SeekBar p1)
            {
                TextLayer.this.undimForPopup(TextLayer.this.shadowPopup, row);
            }
        });
        // Caps the blur radius at 20.
        this.shadowRadiusSeekBar.setMax(20);
        this.shadowRadiusSeekBar.incrementProgressBy(1);
        row.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Resetting to 0 removes the shadow, because applyShadow draws one only for a
                // positive radius.
                TextLayer.this.setShadowRadius(0);
                TextLayer.this.shadowRadiusSeekBar.setProgress(TextLayer.this.shadowRadius);
            }
        });
        addSeekBarButtons(this.shadowRadiusSeekBar, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.shadowRadiusSeekBar.getProgress();
                // No step below 0; otherwise moves one key increment down and applies it.
                if (v != 0)
                {
                    v -= TextLayer.this.shadowRadiusSeekBar.getKeyProgressIncrement();
                    TextLayer.this.shadowRadiusSeekBar.setProgress(v);
                    TextLayer.this.setShadowRadius(v);
                }
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.shadowRadiusSeekBar.getProgress();
                // No step past the bar's maximum of 20.
                if (v != TextLayer.this.shadowRadiusSeekBar.getMax())
                {
                    v += TextLayer.this.shadowRadiusSeekBar.getKeyProgressIncrement();
                    TextLayer.this.shadowRadiusSeekBar.setProgress(v);
                    TextLayer.this.setShadowRadius(v);
                }
            }
        });
        this.shadowContainer.addView(row);
    }


    /**
     * Records the offset as the new default and reapplies the shadow. With a radius of 0 the
     * change is stored but not visible.
     */
    protected void setShadowX(int shadowX)
    {
        this.shadowX = shadowX;
        TextLayer.defaultShadowX = shadowX;
        applyShadow();
    }


    /**
     * The X bar runs from 0 to 40 and stands for -20 to 20.
     */
    protected void addShadowXRow()
    {
        final View row = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_x, null);
        final TextView label = (TextView) row.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null)
        {
            label.setTag(label.getText());
        }
        this.shadowXSeekBar = ((SeekBar) row.findViewById(R.id.sbValue));
        this.shadowXSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The label shows the offset rather than the raw progress. For example, progress
                // 27 shows 7.
                TextLayer.this.setLabelValue(label, progress - 20);
                TextLayer.this.log("sbOuterShadowX onProgressChanged : " + progress + " , " + fromUser);
                if (fromUser)
                {
                    TextLayer.this.setShadowX(progress - 20);
                    TextLayer.this.editor.showResetTutorial();
                }
            }


            public void onStartTrackingTouch(SeekBar p1)
            {
                TextLayer.this.dimForPopup(TextLayer.this.shadowPopup, row);
            }


            public void onStopTrackingTouch(SeekBar p1)
            {
                TextLayer.this.undimForPopup(TextLayer.this.shadowPopup, row);
            }
        });
        // 40 steps give offsets from -20 to 20.
        this.shadowXSeekBar.setMax(40);
        this.shadowXSeekBar.incrementProgressBy(1);
        row.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TextLayer.this.setShadowX(0);
                // Progress 20 is an offset of 0.
                TextLayer.this.shadowXSeekBar.setProgress(20);
            }
        });
        addSeekBarButtons(this.shadowXSeekBar, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Steps down unless the bar is at 0, which is an offset of -20.
                int v = TextLayer.this.shadowXSeekBar.getProgress();
                if (v != 0)
                {
                    v -= TextLayer.this.shadowXSeekBar.getKeyProgressIncrement();
                    TextLayer.this.shadowXSeekBar.setProgress(v);
                    TextLayer.this.setShadowX(v - 20);
                }
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Steps up unless the bar is at 40, which is an offset of 20.
                int v = TextLayer.this.shadowXSeekBar.getProgress();
                if (v != TextLayer.this.shadowXSeekBar.getMax())
                {
                    v += TextLayer.this.shadowXSeekBar.getKeyProgressIncrement();
                    TextLayer.this.shadowXSeekBar.setProgress(v);
                    TextLayer.this.setShadowX(v - 20);
                }
            }
        });
        this.shadowContainer.addView(row);
    }


    /**
     * Same as setShadowX for the vertical offset.
     */
    protected void setShadowY(int shadowY)
    {
        this.shadowY = shadowY;
        TextLayer.defaultShadowY = shadowY;
        applyShadow();
    }


    /**
     * Mirrors the X row: progress 0 to 40 maps to -20 to 20, and progress 20 is the centre.
     */
    protected void addShadowYRow()
    {
        final View row = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_y, null);
        final TextView label = (TextView) row.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null)
        {
            label.setTag(label.getText());
        }
        this.shadowYSeekBar = ((SeekBar) row.findViewById(R.id.sbValue));
        this.shadowYSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                TextLayer.this.setLabelValue(label, progress - 20);
                TextLayer.this.log("sbOuterShadowY onProgressChanged : " + progress + " , " + fromUser);
                if (fromUser)
                {
                    TextLayer.this.setShadowY(progress - 20);
                    TextLayer.this.editor.showResetTutorial();
                }
            }


            public void onStartTrackingTouch(SeekBar p1)
            {
                TextLayer.this.dimForPopup(TextLayer.this.shadowPopup, row);
            }


            public void onStopTrackingTouch(SeekBar p1)
            {
                TextLayer.this.undimForPopup(TextLayer.this.shadowPopup, row);
            }
        });
        this.shadowYSeekBar.setMax(40);
        this.shadowYSeekBar.incrementProgressBy(1);
        row.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TextLayer.this.setShadowY(0);
                TextLayer.this.shadowYSeekBar.setProgress(20);
            }
        });
        addSeekBarButtons(this.shadowYSeekBar, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.shadowYSeekBar.getProgress();
                if (v != 0)
                {
                    v -= TextLayer.this.shadowYSeekBar.getKeyProgressIncrement();
                    TextLayer.this.shadowYSeekBar.setProgress(v);
                    TextLayer.this.setShadowY(v - 20);
                }
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.shadowYSeekBar.getProgress();
                if (v != TextLayer.this.shadowYSeekBar.getMax())
                {
                    v += TextLayer.this.shadowYSeekBar.getKeyProgressIncrement();
                    TextLayer.this.shadowYSeekBar.setProgress(v);
                    TextLayer.this.setShadowY(v - 20);
                }
            }
        });
        this.shadowContainer.addView(row);
    }


    /**
     * Clears any old shadow first, so a radius of 0 leaves the text without one even if X, Y or
     * colour are set.
     */
    protected void applyShadow()
    {
        this.textView.clearOuterShadow();
        if (this.shadowRadius > 0)
        {
            this.textView.setOuterShadow(this.shadowRadius, this.shadowX, this.shadowY, this.shadowColor);
            this.textView.invalidate();
        }
    }


    /**
     * Adds the advanced button and builds its popup content up front; onAdvancedPopupShown needs
     * the rows it creates.
     */
    protected void addAdvancedButton()
    {
        this.opacity = 1.0F;
        this.advancedButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_layer_advanced_text_options_button, null);
        this.buttonPanelControls.addView(this.advancedButton);
        this.advancedButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.log("imgButtonPanelAdvancedTextOptionsButtonClicked : " + TextLayer.this);
                TextLayer.this.showAdvancedPopup();
            }
        });
        createAdvancedPopup();
    }


    Popup advancedPopup;


    /**
     * Same single-popup guard, anchored to the advanced button.
     */
    protected void showAdvancedPopup()
    {
        if (this.advancedPopup == null)
        {
            this.advancedPopup = new Popup(this.editor.activity).setContentView(this.advancedContainer).setOverlayColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(this.advancedButton).setPosition(0)
                .setShowAnimation(200, 0.3F, 1.0F).setDismissAnimation(200, 1.0F, 0.0F).setCancelOnTouchOutside(true).setCancelOnTouchInside(false).setOnShowListener(new Popup.OnPopupShowListener()
            {
                public void onShown()
                {
                    TextLayer.this.onAdvancedPopupShown();
                }
            }).setOnDismissListener(new Popup.OnPopupDismissListener()
            {
                public void onDismissed()
                {
                    TextLayer.this.log("showChangeAdvancedTextOptionsPopup : onDismissed");
                    ((ViewGroup) TextLayer.this.advancedContainer.getParent()).removeView(TextLayer.this.advancedContainer);
                    TextLayer.this.advancedPopup = null;
                }
            }).setArrowSize(24, 24).setArrowColor(this.context.getResources().getColor(com.balysv.materialripple.R.color.transparent)).show();
        }
        else
        {
            log("Ignoring double click on show advancedTextOptionsPopup  popup ");
        }
    }


    /**
     * Checks the radio buttons whose tags match the stored alignments, so each alignment must
     * match a button tag. Also syncs both checkboxes and both spacing bars.
     */
    protected void onAdvancedPopupShown()
    {
        log("onAdvancedTextOptionsPopupShown textSize : " + this.textSize);
        // Clearing first makes the next setChecked fire a change even when the same button was
        // checked before.
        this.horizontalAlignGroup.clearCheck();
        ((RadioButton) this.horizontalAlignGroup.findViewWithTag(this.horizontalAlignment)).setChecked(true);
        this.verticalAlignGroup.clearCheck();
        ((RadioButton) this.verticalAlignGroup.findViewWithTag(this.verticalAlignment)).setChecked(true);

        this.strikeThroughCheck.setChecked(this.strikeThrough);
        this.underlineCheck.setChecked(this.underlined);
        // Inverse of the bar mapping. For example, a spacing of 1.5 gives (0.5 times 10) plus 10,
        // which is 15.
        this.lineSpacingSeekBar.setProgress((int) ((this.lineSpacing - 1.0F) * 10.0F + 10.0F));
        // For example, a letter spacing of 0.05 gives 5 plus 10, which is 15.
        this.letterSpacingSeekBar.setProgress((int) (100.0F * this.letterSpacing + 10.0F));
    }


    /**
     * Rows appear top to bottom in this call order.
     */
    protected void createAdvancedPopup()
    {
        this.advancedContainer = ((LinearLayout) this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_advanced_text_options, null));
        addUnderlineRow();
        addStrikeThroughRow();
        addHorizontalAlignRow();
        addVerticalAlignRow();
        addLineSpacingRow();
        addLetterSpacingRow();
        addCurvingAngleRow();
    }


    View underlineRow;


    /**
     * Tapping the whole row toggles underline; the checkbox is then set from the field rather than
     * from the click.
     */
    protected void addUnderlineRow()
    {
        this.underlineRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_underline, null);
        this.underlineCheck = ((CheckBox) this.underlineRow.findViewById(R.id.cbSetUnderline));
        this.underlineRow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.setUnderline(!TextLayer.this.underlined);
            }
        });
        TextView textView = (TextView) this.underlineRow.findViewById(R.id.textView);
        // The row's own label is drawn underlined as a preview of the option.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.advancedContainer.addView(this.underlineRow);
    }


    /**
     * Sets or clears only the underline bit of the paint flags, so strike-through and other flags
     * stay as they are.
     */
    protected void setUnderline(boolean underlined)
    {
        this.underlined = underlined;
        if (this.underlined)
        {
            this.textView.setPaintFlags(this.textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else
        {
            this.textView.setPaintFlags(this.textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        // Needs the checkbox from addUnderlineRow; this keeps it matched to the field when the
        // change comes from JSON.
        this.underlineCheck.setChecked(this.underlined);
    }


    View strikeThroughRow;


    /**
     * Same structure as the underline row, for strike-through.
     */
    protected void addStrikeThroughRow()
    {
        this.strikeThroughRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_strike_through, null);
        this.strikeThroughCheck = ((CheckBox) this.strikeThroughRow.findViewById(R.id.cbSetStrikeThrough));
        this.strikeThroughRow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.setStrikeThrough(!TextLayer.this.strikeThrough);
            }
        });
        TextView textView = (TextView) this.strikeThroughRow.findViewById(R.id.textView);
        // Previews the option by striking through the row's own label.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.advancedContainer.addView(this.strikeThroughRow);
    }


    /**
     * Toggles only the strike-through bit and keeps the checkbox in step.
     */
    protected void setStrikeThrough(boolean strikeThrough)
    {
        this.strikeThrough = strikeThrough;
        if (this.strikeThrough)
        {
            this.textView.setPaintFlags(this.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            this.textView.setPaintFlags(this.textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        this.strikeThroughCheck.setChecked(this.strikeThrough);
    }


    /**
     * Tapping the row opens a picker for the outline colour.
     */
    protected void addOutlineColorRow()
    {
        View row = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_outline_color, null);
        row.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.pickOutlineColor();
            }
        });
        this.textOptionsContainer.addView(row);
    }


    /**
     * Seeds the picker with the current outline colour; cancel changes nothing.
     */
    protected void pickOutlineColor()
    {
        new ColorPickerView(this.editor, this.outlineColor, true, new ColorPicker.OnColorChangedListener()
        {
            public void onColorSelected(ColorPicker picker, int newColor)
            {
                ColorPickerView.addRecentColor(newColor);
                TextLayer.this.setOutlineColor(newColor);
            }


            public void onCancel(ColorPicker c)
            {
            }
        }).styleColorSquare();
    }


    /**
     * Also sets the static default and redraws. refreshBackground uses this colour only when the
     * outline width is not 0.
     */
    public void setOutlineColor(int outlineColor)
    {
        this.outlineColor = outlineColor;
        TextLayer.defaultOutlineColor = outlineColor;
        refreshBackground();
    }


    View outlineWidthRow;


    /**
     * Outline width row: a 0 to 18 bar with reset to 0 and step buttons.
     */
    protected void addOutlineWidthRow()
    {
        this.outlineWidthRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_outline_width, null);
        final TextView label = (TextView) this.outlineWidthRow.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null)
        {
            label.setTag(label.getText());
        }
        this.outlineWidthSeekBar = ((SeekBar) this.outlineWidthRow.findViewById(R.id.sbOutlineWidth));
        this.outlineWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (progress >= 0)
                {
                    TextLayer.this.setLabelValue(label, progress);
                }
                if (fromUser)
                {
                    // SeekBar progress cannot fall below 0, so the else branch handles every user
                    // change.
                    if (progress < 0)
                    {
                        TextLayer.this.outlineWidthSeekBar.setProgress(0);
                    }
                    else
                    {
                        TextLayer.this.setOutlineWidth(progress);
                    }
                    TextLayer.this.editor.showResetTutorial();
                }
            }


            public void onStartTrackingTouch(SeekBar p1)
            {
                TextLayer.this.dimForPopup(TextLayer.this.textOptionsPopup, TextLayer.this.outlineWidthRow);
            }


            public void onStopTrackingTouch(SeekBar p1)
            {
                TextLayer.this.undimForPopup(TextLayer.this.textOptionsPopup, TextLayer.this.outlineWidthRow);
            }
        });
        // Widths run from 0 to 18; 0 means the near-invisible outline in the text colour drawn by
        // refreshBackground.
        this.outlineWidthSeekBar.setMax(18);
        this.outlineWidthSeekBar.incrementProgressBy(1);
        this.outlineWidthSeekBar.setProgress(0);
        this.outlineWidthRow.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TextLayer.this.outlineWidthSeekBar.setProgress(0);
                TextLayer.this.setOutlineWidth(0);
            }
        });
        addSeekBarButtons(this.outlineWidthSeekBar, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.outlineWidthSeekBar.getProgress();
                // Steps down unless at 0.
                if (v != 0)
                {
                    v -= TextLayer.this.outlineWidthSeekBar.getKeyProgressIncrement();
                    TextLayer.this.outlineWidthSeekBar.setProgress(v);
                    TextLayer.this.setOutlineWidth(v);
                }
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.outlineWidthSeekBar.getProgress();
                if (v != TextLayer.this.outlineWidthSeekBar.getMax())
                {
                    v += TextLayer.this.outlineWidthSeekBar.getKeyProgressIncrement();
                    TextLayer.this.outlineWidthSeekBar.setProgress(v);
                    TextLayer.this.setOutlineWidth(v);
                }
            }
        });
        this.textOptionsContainer.addView(this.outlineWidthRow);
    }


    /**
     * Records the width as the default for new layers and redraws.
     */
    public void setOutlineWidth(int outlineWidth)
    {
        TextLayer.defaultOutlineWidth = outlineWidth;
        this.outlineWidth = outlineWidth;
        refreshBackground();
    }


    View lineSpacingRow;


    /**
     * Line spacing row: progress 1 to 20 maps to a multiplier of 0.1 to 2.0, with progress 10
     * meaning 1.0.
     */
    protected void addLineSpacingRow()
    {
        this.lineSpacingRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_line_spacing, null);
        final TextView label = (TextView) this.lineSpacingRow.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null)
        {
            label.setTag(label.getText());
        }
        this.lineSpacingSeekBar = ((SeekBar) this.lineSpacingRow.findViewById(R.id.sbLineSpacing));
        this.lineSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The mapping is (progress minus 10) divided by 10, plus 1. For example, progress
                // 15 gives 1.5 and progress 1 gives 0.1.
                if (progress >= 1)
                {
                    TextLayer.this.setLabelValue(label, (progress - 10) / 10.0F + 1.0F);
                }
                if (fromUser)
                {
                    // Progress 0 would mean a multiplier of 0, so the bar snaps to 1 instead.
                    if (progress < 1)
                    {
                        TextLayer.this.lineSpacingSeekBar.setProgress(1);
                    }
                    else
                    {
                        TextLayer.this.setLineSpacing((progress - 10) / 10.0F + 1.0F);
                    }
                    TextLayer.this.editor.showResetTutorial();
                }
            }


            public void onStartTrackingTouch(SeekBar p1)
            {
                TextLayer.this.dimForPopup(TextLayer.this.advancedPopup, TextLayer.this.lineSpacingRow);
            }


            public void onStopTrackingTouch(SeekBar p1)
            {
                TextLayer.this.undimForPopup(TextLayer.this.advancedPopup, TextLayer.this.lineSpacingRow);
            }
        });
        this.lineSpacingSeekBar.setMax(20);
        this.lineSpacingSeekBar.incrementProgressBy(1);
        // Starts at 1.0; onAdvancedPopupShown later moves the bar to the layer's own value.
        this.lineSpacingSeekBar.setProgress(10);
        this.lineSpacingRow.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TextLayer.this.lineSpacingSeekBar.setProgress(10);
                TextLayer.this.setLineSpacing(1.0F);
            }
        });
        addSeekBarButtons(this.lineSpacingSeekBar, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.lineSpacingSeekBar.getProgress();
                // Progress 1 is the lowest allowed value, so the minus button stops there.
                if (v != 1)
                {
                    TextLayer.this.lineSpacingSeekBar.setProgress(v - TextLayer.this.lineSpacingSeekBar.getKeyProgressIncrement());
                    TextLayer.this.setLineSpacing((TextLayer.this.lineSpacingSeekBar.getProgress() - 10) / 10.0F + 1.0F);
                }
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.lineSpacingSeekBar.getProgress();
                if (v != TextLayer.this.lineSpacingSeekBar.getMax())
                {
                    TextLayer.this.lineSpacingSeekBar.setProgress(TextLayer.this.lineSpacingSeekBar.getKeyProgressIncrement() + v);
                    TextLayer.this.setLineSpacing((TextLayer.this.lineSpacingSeekBar.getProgress() - 10) / 10.0F + 1.0F);
                }
            }
        });
        this.advancedContainer.addView(this.lineSpacingRow);
    }


    /**
     * No extra spacing is added; the multiplier alone scales line height.
     */
    protected void setLineSpacing(float lineSpacing)
    {
        this.lineSpacing = lineSpacing;
        this.textView.setLineSpacing(0.0F, this.lineSpacing);
    }


    View letterSpacingRow;


    /**
     * Letter spacing row: progress 0 to 20 maps to (progress minus 10) divided by 100, so progress
     * 10 is no extra spacing.
     */
    protected void addLetterSpacingRow()
    {
        this.letterSpacingRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_letter_spacing, null);
        final TextView label = (TextView) this.letterSpacingRow.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null)
        {
            label.setTag(label.getText());
        }
        this.letterSpacingSeekBar = ((SeekBar) this.letterSpacingRow.findViewById(R.id.sbLetterSpacing));
        this.letterSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // For example, progress 15 is shown as 0.05 and progress 5 as -0.05.
                TextLayer.this.setLabelValue(label, (progress - 10) / 100.0F);
                if (fromUser)
                {
                    // A drag to 0 snaps back to 1, so the lowest value applied is -0.09.
                    if (progress < 1)
                    {
                        TextLayer.this.letterSpacingSeekBar.setProgress(1);
                    }
                    else
                    {
                        TextLayer.this.setLetterSpacing((progress - 10) / 100.0F);
                    }
                    TextLayer.this.editor.showResetTutorial();
                }
            }


            public void onStartTrackingTouch(SeekBar p1)
            {
                TextLayer.this.dimForPopup(TextLayer.this.advancedPopup, TextLayer.this.letterSpacingRow);
            }


            public void onStopTrackingTouch(SeekBar p1)
            {
                TextLayer.this.undimForPopup(TextLayer.this.advancedPopup, TextLayer.this.letterSpacingRow);
            }
        });
        this.letterSpacingSeekBar.setMax(20);
        this.letterSpacingSeekBar.incrementProgressBy(1);
        this.letterSpacingSeekBar.setProgress(10);
        this.letterSpacingRow.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TextLayer.this.letterSpacingSeekBar.setProgress(10);
                TextLayer.this.setLetterSpacing(0.0F);
            }
        });
        addSeekBarButtons(this.letterSpacingSeekBar, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.letterSpacingSeekBar.getProgress();
                if (v != 1)
                {
                    TextLayer.this.letterSpacingSeekBar.setProgress(v - TextLayer.this.letterSpacingSeekBar.getKeyProgressIncrement());
                    TextLayer.this.setLetterSpacing((TextLayer.this.letterSpacingSeekBar.getProgress() - 10) / 100.0F);
                }
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.letterSpacingSeekBar.getProgress();
                if (v != TextLayer.this.letterSpacingSeekBar.getMax())
                {
                    TextLayer.this.letterSpacingSeekBar.setProgress(TextLayer.this.letterSpacingSeekBar.getKeyProgressIncrement() + v);
                    TextLayer.this.setLetterSpacing((TextLayer.this.letterSpacingSeekBar.getProgress() - 10) / 100.0F);
                }
            }
        });
        this.advancedContainer.addView(this.letterSpacingRow);
    }


    /**
     * TextView.setLetterSpacing exists from API 21, and the value is in ems.
     */
    @TargetApi(value = 21)
    protected void setLetterSpacing(float letterSpacing)
    {
        this.letterSpacing = letterSpacing;
        this.textView.setLetterSpacing(this.letterSpacing);
    }


    /**
     * Curving row: progress 0 to 720 maps to -360 to 360 degrees, and progress 360 means no curve.
     */
    protected void addCurvingAngleRow()
    {
        this.curvingAngleRow = this.editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_curving_angle, null);
        final TextView label = (TextView) this.curvingAngleRow.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null)
        {
            label.setTag(label.getText());
        }
        this.curvingAngleSeekBar = ((SeekBar) this.curvingAngleRow.findViewById(R.id.sbCurvingAngle));
        this.curvingAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // For example, progress 400 gives 40 degrees and progress 300 gives -60.
                int realAngle = progress - 360;
                TextLayer.this.setLabelValue(label, realAngle);
                if (fromUser)
                {
                    TextLayer.this.setCurvingAngle(realAngle);
                    TextLayer.this.editor.showResetTutorial();
                }
            }


            public void onStartTrackingTouch(SeekBar p1)
            {
                TextLayer.this.dimForPopup(TextLayer.this.advancedPopup, TextLayer.this.curvingAngleRow);
            }


            public void onStopTrackingTouch(SeekBar p1)
            {
                TextLayer.this.undimForPopup(TextLayer.this.advancedPopup, TextLayer.this.curvingAngleRow);
            }
        });
        this.curvingAngleSeekBar.setMax(720);
        this.curvingAngleSeekBar.incrementProgressBy(10);
        this.curvingAngleSeekBar.setProgress(360);
        this.curvingAngleRow.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                TextLayer.this.curvingAngleSeekBar.setProgress(360);
                TextLayer.this.setCurvingAngle(0);
            }
        });
        addSeekBarButtons(this.curvingAngleSeekBar, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.curvingAngleSeekBar.getProgress();
                // setProgress clamps at both ends, so a step past 0 or 720 leaves the angle at
                // -360 or 360.
                if (v >= 0)
                {
                    TextLayer.this.curvingAngleSeekBar.setProgress(v - TextLayer.this.curvingAngleSeekBar.getKeyProgressIncrement());
                    TextLayer.this.setCurvingAngle(TextLayer.this.curvingAngleSeekBar.getProgress() - 360);
                }
            }
        }, new View.OnClickListener()
        {
            public void onClick(View view)
            {
                int v = TextLayer.this.curvingAngleSeekBar.getProgress();
                if (v <= TextLayer.this.curvingAngleSeekBar.getMax())
                {
                    TextLayer.this.curvingAngleSeekBar.setProgress(TextLayer.this.curvingAngleSeekBar.getKeyProgressIncrement() + v);
                    TextLayer.this.setCurvingAngle(TextLayer.this.curvingAngleSeekBar.getProgress() - 360);
                }
            }
        });
        this.advancedContainer.addView(this.curvingAngleRow);
    }


    /**
     * Pushes the angle to the view, then redraws everything. refreshBackground sets the angle
     * again as its last step.
     */
    protected void setCurvingAngle(int angle)
    {
        this.curvingAngle = angle;
        this.textView.setCurvingAngle(this.curvingAngle);
        refreshBackground();
    }


    /**
     * The change-text button hands this layer to the listener's onSelected.
     */
    protected void addChangeTextButton()
    {
        this.changeTextButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_layer_change_text_button, null);
        // Inserted last among the text buttons, at index 1 of the panel.
        this.buttonPanelControls.addView(this.changeTextButton, 1);
        this.changeTextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextLayer.this.listener.onSelected(TextLayer.this);
            }
        });
    }


    /**
     * Order matters: the base init runs first, then onCreate makes the view, then restore fills
     * the fields. A restore JSON error is printed and the layer is still built. The final refresh
     * applies all fields to the view.
     */
    @Override
    protected void init()
    {
        super.init();
        onCreate();
        try
        {
            // A saved instance takes precedence. Without one, the snapshot path runs, and the
            // first constructor relies on its base result to decide whether anything is read.
            if (this.savedInstanceJson != null)
            {
                restoreFromSavedState();
            }
            else
            {
                restoreFromSnapshot();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        refreshBackground();
    }


    /**
     * Creates the text view with wrap-content size at the top left, with margins equal to
     * getPadding, which is 0 here.
     */
    @Override
    protected void onCreate()
    {
        this.textView = new CurvedTextView(this.context, this);


        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP | Gravity.LEFT;
        tlp.leftMargin = getPadding();
        tlp.topMargin = getPadding();
        tlp.rightMargin = getPadding();
        tlp.bottomMargin = getPadding();
        // Kept as the size params, so the base class can resize the view through them.
        this.sizeLayoutParams = tlp;
        this.textView.setLayoutParams(tlp);
        this.container.addView(this.textView);
    }


    /**
     * Rebuilds the whole look from fields: the text to show, typeface, size, line spacing, shadow,
     * outline, colour, paint flags, gravity and curve. Each setter's change ends up here too.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void refreshBackground()
    {
        super.refreshBackground();

        // Fonts without Unicode support show the ASCII form.
        if (this.font.isUnicodeSupported())
        {
            // The three replace calls run in sequence, each on the previous result, so the last
            // one decides the form displayed. The stored textContent is not changed.
            if (this.font.getCategory() == FontCategory.TAMIL)
            {
                // Unifies the differently encoded forms of the same ligature
                this.textView.setText(this.textContent.replace("\u0d7b\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46")
                    .replace("\u0d28\u0d4d\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46").replace("\u0d28\u0d4d\u200d\u0d31\u0d46", "\u0d28\u0d4d\u0d31\u0d46"));

            }
            else if (this.font.isUpperCaseOnly())
            {
                // Only the displayed text is upper-cased, using the app's locale; the stored text
                // keeps its case.
                this.textView.setText(this.textContent.toUpperCase(AppUtils.getLocale()));
            }
            else
            {
                this.textView.setText(this.textContent);
            }
        }
        else
        {
            this.textView.setText(this.textContentAscii);
        }
        // The font must be non-null here; init relies on the constructor or the restore to have
        // set it.
        this.textView.setTypeface(this.font.getTypeface(this.context));
        // The size is in dp. This matches the dpToPx plus pixel path the seek bar uses, so both
        // give the same visual size.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
        this.textView.setLineSpacing(0.0F, this.lineSpacing);
        applyShadow();

        // A width of 0 is drawn as a 0.1 outline in the text's own colour, so no outline colour
        // shows.
        if (this.outlineWidth == 0)
        {
            this.textView.setOutline(0.1F, this.textColor);
        }
        else
        {
            this.textView.setOutline(this.outlineWidth, this.outlineColor);
        }

        this.textView.setTextColor(this.textColor);
        // Both flags are rebuilt from the fields on every refresh, overriding any bits left by
        // earlier calls.
        if (this.underlined)
        {
            this.textView.setPaintFlags(this.textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else
        {
            this.textView.setPaintFlags(this.textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        if (this.strikeThrough)
        {
            this.textView.setPaintFlags(this.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            this.textView.setPaintFlags(this.textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // Maps the pair of alignment strings to one of nine gravities. An unknown value in either
        // string skips setGravity and keeps the old gravity.
        switch (this.horizontalAlignment)
        {
            case "left":
                switch (this.verticalAlignment)
                {
                    case "top":
                        this.textView.setGravity(Gravity.LEFT | Gravity.TOP);
                        break;
                    case "center":
                        this.textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                    case "bottom":
                        this.textView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                        break;
                }
                break;
            case "center":
                switch (this.verticalAlignment)
                {
                    case "top":
                        this.textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        break;
                    case "center":
                        this.textView.setGravity(Gravity.CENTER);
                        break;
                    case "bottom":
                        this.textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                        break;
                }
                break;
            case "right":
                switch (this.verticalAlignment)
                {
                    case "top":
                        this.textView.setGravity(Gravity.RIGHT | Gravity.TOP);
                        break;
                    case "center":
                        this.textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        break;
                    case "bottom":
                        this.textView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                        break;
                }
                break;
        }
        this.textView.setCurvingAngle(this.curvingAngle);
    }


    /**
     * A padding of -1 means not yet set; text layers use 0, so the view fills the container edge
     * to edge.
     */
    @Override
    protected int getPadding()
    {
        if (this.padding == -1)
        {
            this.padding = 0;
        }
        return this.padding;
    }


    /**
     * Runs only when the base class accepts the saved state. The text keys and customFont are
     * required, and a missing one throws. Other keys are optional and keep the current value when
     * absent.
     */
    @Override
    protected boolean restoreFromSavedState() throws JSONException
    {
        boolean ret = false;
        if (super.restoreFromSavedState())
        {
            JSONObject json = this.savedInstanceJson;
            setTextContent(json.getString("textContentInUnicode"), json.getString("textContentInAscii"));

            JSONObject fontConfig = json.getJSONObject("customFont");
            FontCategory fontCategory = FontCategory.fromName(fontConfig.getString("language"));
            // Looks the font up by id inside its language's manager and falls back to that
            // manager's default when the id is unknown, for example a font that is no longer
            // installed.
            CustomFont font = CustomFontsManager.getInstance(this.editor.activity, fontCategory).findFont(fontConfig.getString("id"));
            setFont(font == null ? CustomFontsManager.getInstance(this.editor.activity, fontCategory).getDefaultFont() : font);

            if (json.has("textSize"))
            {
                setTextSize(json.getInt("textSize"));
            }

            if (json.has("selectedLineSpacing"))
            {
                setLineSpacing((float) json.getDouble("selectedLineSpacing"));
            }
            if (json.has("selectedLetterSpacing"))
            {
                setLetterSpacing((float) json.getDouble("selectedLetterSpacing"));
            }
            if (json.has("textColor"))
            {
                setTextColor(json.getInt("textColor"));
            }
            // When the radius key is present, the X, Y and colour keys must be too, or getInt
            // throws. These are assigned directly, so the static shadow defaults stay as they
            // were.
            if (json.has("outerShadowRadius"))
            {
                this.shadowRadius = json.getInt("outerShadowRadius");
                this.shadowY = json.getInt("outerShadowY");
                this.shadowX = json.getInt("outerShadowX");
                this.shadowColor = json.getInt("outerShadowColor");
                applyShadow();
            }
            // Goes through the setter, so restoring also changes the default outline colour for
            // new layers.
            if (json.has("outlineColor"))
            {
                setOutlineColor(json.getInt("outlineColor"));
            }
            if (json.has("isUnderline"))
            {
                setUnderline(json.getBoolean("isUnderline"));
            }
            if (json.has("isStrikeThrough"))
            {
                setStrikeThrough(json.getBoolean("isStrikeThrough"));
            }

            // Accepts the words none, thin and thick, giving 0, 3 and 6, or any integer text.
            // toJsonFull writes a number, which getString reads as text such as 5. Unparseable
            // text becomes 0.
            if (json.has("selectedOutlineWidth"))
            {
                String newOutlineWidthStr = json.getString("selectedOutlineWidth");
                int newOutlineWidthParsed = 0;
                switch (newOutlineWidthStr)
                {
                    case "none":
                        newOutlineWidthParsed = 0;
                        break;
                    case "thin":
                        newOutlineWidthParsed = 3;
                        break;
                    case "thick":
                        newOutlineWidthParsed = 6;
                        break;
                    default:
                        try
                        {
                            newOutlineWidthParsed = Integer.parseInt(newOutlineWidthStr);
                        }
                        catch (Exception e)
                        {
                            log("Error parsing newOutlineWidthParsed " + newOutlineWidthStr);
                            e.printStackTrace();
                        }
                        break;
                }
                setOutlineWidth(newOutlineWidthParsed);
            }
            if (json.has("selectedTextAlignmentHorizontal"))
            {
                setHorizontalAlignment(json.getString("selectedTextAlignmentHorizontal"));
            }
            if (json.has("selectedTextAlignmentVertical"))
            {
                setVerticalAlignment(json.getString("selectedTextAlignmentVertical"));
            }
            // An absent angle resets the curve to 0 rather than keeping the current one.
            setCurvingAngle(json.optInt("selectedCurvingAngle", 0));

            ret = true;
        }
        return ret;
    }


    /**
     * Saved state uses the same full form as snapshots.
     */
    @Override
    protected JSONObject toJson() throws JSONException
    {
        return toJsonFull();
    }


    /**
     * Same steps as restoreFromSavedState but reading restoreJson; init uses it when no saved
     * instance exists.
     */
    @Override
    protected boolean restoreFromSnapshot() throws JSONException
    {
        boolean ret = false;
        if (super.restoreFromSnapshot())
        {
            JSONObject json = this.restoreJson;
            setTextContent(json.getString("textContentInUnicode"), json.getString("textContentInAscii"));

            JSONObject fontConfig = json.getJSONObject("customFont");
            FontCategory fontCategory = FontCategory.fromName(fontConfig.getString("language"));
            CustomFont font = CustomFontsManager.getInstance(this.editor.activity, fontCategory).findFont(fontConfig.getString("id"));
            setFont(font == null ? CustomFontsManager.getInstance(this.editor.activity, fontCategory).getDefaultFont() : font);

            if (json.has("textSize"))
            {
                setTextSize(json.getInt("textSize"));
            }

            if (json.has("selectedLineSpacing"))
            {
                setLineSpacing((float) json.getDouble("selectedLineSpacing"));
            }
            if (json.has("selectedLetterSpacing"))
            {
                setLetterSpacing((float) json.getDouble("selectedLetterSpacing"));
            }
            if (json.has("textColor"))
            {
                setTextColor(json.getInt("textColor"));
            }
            if (json.has("outerShadowRadius"))
            {
                this.shadowRadius = json.getInt("outerShadowRadius");
                this.shadowY = json.getInt("outerShadowY");
                this.shadowX = json.getInt("outerShadowX");
                this.shadowColor = json.getInt("outerShadowColor");
                applyShadow();
            }
            if (json.has("outlineColor"))
            {
                setOutlineColor(json.getInt("outlineColor"));
            }
            if (json.has("isUnderline"))
            {
                setUnderline(json.getBoolean("isUnderline"));
            }
            if (json.has("isStrikeThrough"))
            {
                setStrikeThrough(json.getBoolean("isStrikeThrough"));
            }

            if (json.has("selectedOutlineWidth"))
            {
                String newOutlineWidthStr = json.getString("selectedOutlineWidth");
                int newOutlineWidthParsed = 0;
                switch (newOutlineWidthStr)
                {
                    case "none":
                        newOutlineWidthParsed = 0;
                        break;
                    case "thin":
                        newOutlineWidthParsed = 3;
                        break;
                    case "thick":
                        newOutlineWidthParsed = 6;
                        break;
                    default:
                        try
                        {
                            newOutlineWidthParsed = Integer.parseInt(newOutlineWidthStr);
                        }
                        catch (Exception e)
                        {
                            log("Error parsing newOutlineWidthParsed " + newOutlineWidthStr);
                            e.printStackTrace();
                        }
                        break;
                }
                setOutlineWidth(newOutlineWidthParsed);
            }
            if (json.has("selectedTextAlignmentHorizontal"))
            {
                setHorizontalAlignment(json.getString("selectedTextAlignmentHorizontal"));
            }
            if (json.has("selectedTextAlignmentVertical"))
            {
                setVerticalAlignment(json.getString("selectedTextAlignmentVertical"));
            }
            setCurvingAngle(json.optInt("selectedCurvingAngle", 0));

            ret = true;
        }
        return ret;
    }


    /**
     * Adds every style field plus both text forms and the font to the base JSON. The restore
     * methods read back each key written here.
     */
    @Override
    protected JSONObject toJsonFull() throws JSONException
    {
        JSONObject json = super.toJsonFull();
        json.put("textSize", this.textSize);
        json.put("textColor", this.textColor);
        json.put("outlineColor", this.outlineColor);
        json.put("isUnderline", this.underlined);
        json.put("isStrikeThrough", this.strikeThrough);
        // Written as a number; the readers parse it back through its text form.
        json.put("selectedOutlineWidth", this.outlineWidth);
        json.put("selectedLineSpacing", this.lineSpacing);
        json.put("selectedLetterSpacing", this.letterSpacing);
        json.put("outerShadowX", this.shadowX);
        json.put("outerShadowY", this.shadowY);
        json.put("outerShadowColor", this.shadowColor);
        json.put("outerShadowRadius", this.shadowRadius);
        json.put("selectedTextAlignmentHorizontal", this.horizontalAlignment);
        json.put("selectedTextAlignmentVertical", this.verticalAlignment);
        json.put("textContentInUnicode", this.textContent);
        json.put("textContentInAscii", this.textContentAscii);
        json.put("customFont", this.font.toJson());
        json.put("selectedCurvingAngle", this.curvingAngle);
        return json;
    }


    /**
     * Writes the same keys as toJsonFull, text included, but applyPreset reads none of the text
     * keys, so applying a preset keeps the layer's own words.
     */
    @Override
    protected JSONObject toPresetJson() throws JSONException
    {
        JSONObject json = super.toPresetJson();
        json.put("textSize", this.textSize);
        json.put("textColor", this.textColor);
        json.put("outlineColor", this.outlineColor);
        json.put("isUnderline", this.underlined);
        json.put("isStrikeThrough", this.strikeThrough);
        json.put("selectedOutlineWidth", this.outlineWidth);
        json.put("selectedLineSpacing", this.lineSpacing);
        json.put("selectedLetterSpacing", this.letterSpacing);
        json.put("outerShadowX", this.shadowX);
        json.put("outerShadowY", this.shadowY);
        json.put("outerShadowColor", this.shadowColor);
        json.put("outerShadowRadius", this.shadowRadius);
        json.put("selectedTextAlignmentHorizontal", this.horizontalAlignment);
        json.put("selectedTextAlignmentVertical", this.verticalAlignment);
        json.put("textContentInUnicode", this.textContent);
        json.put("textContentInAscii", this.textContentAscii);
        json.put("customFont", this.font.toJson());
        json.put("selectedCurvingAngle", this.curvingAngle);
        return json;
    }


    /**
     * Applies a preset's style on top of the base result and leaves the text content alone. As in
     * the restore paths, a missing customFont throws, and shadow values bypass the static
     * defaults.
     */
    @Override
    public boolean applyPreset(JSONObject json) throws JSONException
    {
        boolean ret = false;
        if (super.applyPreset(json))
        {
            JSONObject fontConfig = json.getJSONObject("customFont");
            FontCategory fontCategory = FontCategory.fromName(fontConfig.getString("language"));
            CustomFont font = CustomFontsManager.getInstance(this.editor.activity, fontCategory).findFont(fontConfig.getString("id"));
            setFont(font == null ? CustomFontsManager.getInstance(this.editor.activity, fontCategory).getDefaultFont() : font);

            if (json.has("textSize"))
            {
                setTextSize(json.getInt("textSize"));
            }
            if (json.has("selectedLineSpacing"))
            {
                setLineSpacing((float) json.getDouble("selectedLineSpacing"));
            }
            if (json.has("selectedLetterSpacing"))
            {
                setLetterSpacing((float) json.getDouble("selectedLetterSpacing"));
            }
            if (json.has("textColor"))
            {
                setTextColor(json.getInt("textColor"));
            }
            if (json.has("outerShadowRadius"))
            {
                this.shadowRadius = json.getInt("outerShadowRadius");
                this.shadowY = json.getInt("outerShadowY");
                this.shadowX = json.getInt("outerShadowX");
                this.shadowColor = json.getInt("outerShadowColor");
                applyShadow();
            }
            if (json.has("outlineColor"))
            {
                setOutlineColor(json.getInt("outlineColor"));
            }
            if (json.has("isUnderline"))
            {
                setUnderline(json.getBoolean("isUnderline"));
            }
            if (json.has("isStrikeThrough"))
            {
                setStrikeThrough(json.getBoolean("isStrikeThrough"));
            }
            if (json.has("selectedOutlineWidth"))
            {
                String newOutlineWidthStr = json.getString("selectedOutlineWidth");
                int newOutlineWidthParsed = 0;
                switch (newOutlineWidthStr)
                {
                    case "none":
                        newOutlineWidthParsed = 0;
                        break;
                    case "thin":
                        newOutlineWidthParsed = 3;
                        break;
                    case "thick":
                        newOutlineWidthParsed = 6;
                        break;
                    default:
                        try
                        {
                            newOutlineWidthParsed = Integer.parseInt(newOutlineWidthStr);
                        }
                        catch (Exception e)
                        {
                            log("Error parsing newOutlineWidthParsed " + newOutlineWidthStr);
                            e.printStackTrace();
                        }
                        break;
                }
                setOutlineWidth(newOutlineWidthParsed);
            }

            if (json.has("selectedTextAlignmentHorizontal"))
            {
                setHorizontalAlignment(json.getString("selectedTextAlignmentHorizontal"));
            }
            if (json.has("selectedTextAlignmentVertical"))
            {
                setVerticalAlignment(json.getString("selectedTextAlignmentVertical"));
            }
            // A preset without an angle straightens the text.
            setCurvingAngle(json.optInt("selectedCurvingAngle", 0));

            ret = true;
        }
        return ret;
    }


    /**
     * Each update may show the first-run tutorial.
     */
    @Override
    public void onUpdate()
    {
        showTutorial();
    }


    private ShowcaseView tutorialShowcase;


    /**
     * Shows a showcase on the text options button at most until it has been dismissed once; the
     * key is stored only after it finishes hiding.
     */
    private void showTutorial()
    {

        // The null check stops a second showcase while one is on screen.
        if (!AppUtils.getBooleanPreference(this.editor.activity, this.tutorialShownKey, false) && this.tutorialShowcase == null)
        {

            this.tutorialShowcase = new ShowcaseView.Builder(this.editor.activity).setTarget(new ViewTarget(this.textOptionsButton)).hideOnTouchOutside().setContentTitle(this.editor.activity.getString(R.string.useTextLayerOptionButtonsTutorialTitle)).setContentText(this.editor.activity.getString(R.string.useTextLayerOptionButtonsTutorialDescription)).setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new OnShowcaseEventListener()
            {


                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent)
                {
                }


                public void onShowcaseViewHide(ShowcaseView showcase)
                {
                    TextLayer.this.log("onShowcaseViewHide");
                }


                public void onShowcaseViewDidHide(ShowcaseView showcase)
                {
                    // Saving here, not on show, means an app closed mid-tutorial shows it again
                    // next time.
                    AppUtils.putBooleanPreference(TextLayer.this.editor.activity, TextLayer.this.tutorialShownKey, true);
                    TextLayer.this.log("onShowcaseViewDidHide");
                    TextLayer.this.tutorialShowcase = null;
                }


                public void onShowcaseViewShow(ShowcaseView showcase)
                {
                    TextLayer.this.log("onShowcaseViewShow");
                }
            }).build();
            // Places the showcase's button, 120 by 40 dp, on the right edge, vertically centred,
            // with 20 dp margins.
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(this.editor.activity, 120.0F), AppUtils.dpToPx(this.editor.activity, 40.0F));
            buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int margin = AppUtils.dpToPx(this.editor.activity, 20.0F);
            buttonParams.setMargins(margin, margin, margin, margin);
            this.tutorialShowcase.setButtonPosition(buttonParams);
            this.tutorialShowcase.forceTextPosition(1);
        }
    }


    /**
     * Turns vertical drags on the height handle into height changes.
     */
    class VerticalResizeTouchListener implements View.OnTouchListener
    {
        private float startY;


        VerticalResizeTouchListener()
        {
        }


        public boolean onTouch(View v, MotionEvent e)
        {
            switch (e.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the handle itself moves as the layer
                    // grows, which would skew view-relative ones.
                    this.startY = e.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Passes only the movement since the last event, then resets the start. For
                    // example, moving from 300 to 312 adds 12 px, and a next move to 315 adds 3.
                    TextLayer.this.resizeTo(0, (int) (e.getRawY() - this.startY));
                    this.startY = e.getRawY();
                    break;
                default:
                    // Other actions, such as cancel, are not handled, so the touch is reported as
                    // not consumed.
                    return false;
            }
            return true;
        }
    }


    /**
     * Turns horizontal drags on the width handle into width changes, using the same incremental
     * deltas as the vertical listener.
     */
    class HorizontalResizeTouchListener implements View.OnTouchListener
    {
        private float startX;


        HorizontalResizeTouchListener()
        {
        }


        public boolean onTouch(View v, MotionEvent e)
        {
            switch (e.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    this.startX = e.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move adds the horizontal movement since the previous event; the height
                    // is passed as 0 so it is left unchanged.
                    TextLayer.this.resizeTo((int) (e.getRawX() - this.startX), 0);
                    this.startX = e.getRawX();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
