/*
 * Builds and runs a layered image editor inside a zoomable Android view: the FrameLayout at child
 * 0 of the ZoomLayout holds one child view per EditorLayer, and the layers list is kept in the
 * same order, so later entries draw on top. The constructor records its inputs, then initialize
 * sizes the root view and builds the button bar with its options popups. It then fills the canvas
 * from a saved config, else a template, else a default collage layout, and adds the watermark
 * layer last. Width, height and aspect-ratio choices end in updateRootViewSize, which changes the
 * shared editorSize, and background choices end in the colour and pattern setters that paint the
 * canvas container. Export, draft saving and instance-state saving read the same layers back,
 * either as a captured bitmap or as JSON that restoreFromSavedConfig can rebuild.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.widgets.zoomablelayout.ZoomLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorCore {

    /**
     * Set by each constructor call, so getInstance returns the most recently built editor; it is
     * null before any editor has been built.
     */
    private static EditorCore instance = null;
    /**
     * Layers from bottom to top. insertLayer and removeLayer keep this list in step with the
     * children of canvasContainer, so a list index is also a child-view index.
     */
    ArrayList <EditorLayer> layers = new ArrayList<>();
    Context context;
    /**
     * Watermark layer added last in initialize. It stays null when the device has the watermark
     * removed, and refreshCanvasLayer then does nothing.
     */
    DefaultWatermarkLayer canvasLayer;
    FrameLayout rootFrame;
    /**
     * The FrameLayout at child 0 of zoomLayout; layer views, the background colour or pattern, and
     * captureEditor all go through it.
     */
    FrameLayout canvasContainer;
    // Layout Variables
    protected View backgroundButton;
    protected View commonOptionsButton;
    protected View exportButton;
    protected View exportAsDraftButton;
    protected View exportAsTemplateButton;
    protected LinearLayout buttonContainer;
    protected FrameLayout.LayoutParams rootLayoutParams;
    /**
     * Current canvas size in pixels, replaced by updateRootViewSize and, for CUSTOM sizing, by
     * configureRootView.
     */
    Size editorSize;
    /**
     * Upper bound that the width and height seek bars scale against, e.g. progress 50 on a 1080-px
     * maximum width gives 540 px. It starts as the constructor's size object and is not reassigned
     * anywhere in this class.
     */
    Size maxSize;
    /**
     * Milliseconds at construction, or the restored sessionId when a draft is reopened; it names
     * the draft folder and is the key string passed to AesCrypto.encrypt.
     */
    protected long creationTime;
    ActivityCallbacks activity;
    Popup commonOptionsPopup;
    Popup backgroundPopup;

    // Background Variables
    protected int backgroundColor = Color.WHITE;
    /**
     * Pattern file name under FileUtils.patternsPath, or null for a plain colour.
     * setBackgroundColor clears it, and a non-empty value takes precedence over backgroundColor in
     * updateBackgroundState.
     */
    protected String backgroundPattern = null;
    /**
     * Lets showResetTutorial show its toast at most once per editor.
     */
    boolean resetTutorialShown = false;
    /**
     * True only while saveAsDraft builds the config and captures the editor; it is reset on
     * success and on failure.
     */
    public boolean savingAsDraft = false;
    /**
     * 0 unless restoreFromSavedConfig reads a sessionId from a config flagged as a draft;
     * isFromDraft tests it.
     */
    protected long sessionId;
    /**
     * How configureRootView chooses the canvas size: LANDSCAPE uses a 4:3 ratio, PORTRAIT takes
     * the ZoomLayout's current size, and CUSTOM is derived from baseBitmap.
     */
    public enum EditorSizeType {
        PORTRAIT,
        LANDSCAPE,
        CUSTOM
        ;
        /**
         * Fields on an enum constant are shared by every user of that constant, so the imagePath
         * and baseBitmap stored on CUSTOM apply to every editor; addBaseBitmapLayerIfRequired and
         * configureRootView read them.
         */
        public String imagePath;

        public Bitmap baseBitmap;


        /**
         * Maps a stored name back to a constant and returns null for any other string. s must be
         * non-null, because a switch on a null String throws NullPointerException.
         */
        public static EditorSizeType fromString(String s) {
            EditorSizeType type = null;
            switch (s) {
                case "PORTRAIT":
                    type = PORTRAIT;
                    break;
                case "LANDSCAPE":
                    type = LANDSCAPE;
                    break;
                case "CUSTOM":
                    type = CUSTOM;
                    break;
            }
            return type;
        }



        @Override
        public String toString() {
            // The constant names are already upper case, so this yields name(), which is the form
            // fromString and the saved configs use.
            return name().toUpperCase();
        }
    }

    /**
     * Collage presets. toSizeType maps each one to a canvas orientation, and applyLayout turns the
     * suffix into a grid of image layers: for example, P_2X_2X_1X is two rows of two cells above
     * one full-width row, and L_3X is three side-by-side columns. P and L add no layers.
     */
    public enum EditorLayoutType {
        P,
        P_1X_1X,
        P_1X_1X_1X,
        P_2X_2X_1X,
        P_2X_2X_2X,
        L,
        L_2X,
        L_3X,
        S_2X_2X;

        /**
         * Null or unrecognised strings return null rather than throwing.
         */
        public static EditorLayoutType fromString(String s) {
            EditorLayoutType type = null;
            if (s!=null) {
            switch (s) {
                case "P":
                    type = P;
                    break;
                case "P_1X_1X_1X":
                    type = P_1X_1X_1X;
                    break;
                case "P_2X_2X_1X":
                    type = P_2X_2X_1X;
                    break;
                case "P_2X_2X_2X":
                    type = P_2X_2X_2X;
                    break;
                case "P_1X_1X":
                    type = P_1X_1X;
                    break;
                case "S_2X_2X":
                    type = S_2X_2X;
                    break;
                case "L_3X":
                    type = L_3X;
                    break;
                case "L":
                    type = L;
                    break;
                case "L_2X":
                    type = L_2X;
                    break;
            }
        }
            return type;
        }

        /**
         * S_2X_2X and any value not listed fall back to PORTRAIT.
         */
        public EditorSizeType toSizeType() {
            switch (this) {
                case P:
                case P_2X_2X_1X:
                case P_1X_1X:
                case P_1X_1X_1X:
                case P_2X_2X_2X:
                    return EditorSizeType.PORTRAIT;
                case L_2X:
                case L:
                case L_3X:
                    return EditorSizeType.LANDSCAPE;
                case S_2X_2X:
                    return EditorSizeType.PORTRAIT;
                default:
                    return EditorSizeType.PORTRAIT;
            }
        }

        @Override
        public String toString() {
            return name().toUpperCase();
        }

        /**
         * Splits the current editor size into equal cells and adds one ImageLayer per cell, placed
         * at the cell's top-left corner and added in reading order, so the last cell is topmost.
         * The first layer's computeFittedSize result is reused for every cell of the same shape,
         * and P and L have no case, so they add nothing. Example for P_2X_2X_1X on 1080x1500: the
         * cells are 540x500 at (0,0), (540,0), (0,500) and (540,500), and the fifth uses a
         * 1080x500 cell at (0,1000).
         */
        public void applyLayout(EditorCore editor) {
            Size editorSize = editor.getEditorSize();
            switch (this) {
                case P_1X_1X: {
                    // Integer division drops an odd pixel, e.g. a height of 1501 gives two 750-px
                    // rows starting at y 0 and 750.
                    Size cellSize = new Size(editorSize.getWidth(),editorSize.getHeight()/2);
                    ImageLayer layerOne = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    Size adjustedSize = layerOne.computeFittedSize(cellSize);
                    layerOne.setSize(adjustedSize);
                    layerOne.setPosition(new Point(0, 0));
                    ImageLayer layerTwo = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerTwo.setSize(adjustedSize);
                    layerTwo.setPosition(new Point(0, cellSize.getHeight()));
                    editor.addLayer(layerOne);
                    editor.addLayer(layerTwo);

                }
                break;
                case P_1X_1X_1X: {
                    // Thirds also use integer division, e.g. a height of 1500 gives 500-px rows at
                    // y 0, 500 and 1000.
                    Size cellSize = new Size(editorSize.getWidth(),editorSize.getHeight()/3);
                    ImageLayer layerOne = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    Size adjustedSize = layerOne.computeFittedSize(cellSize);
                    layerOne.setSize(adjustedSize);
                    layerOne.setPosition(new Point(0, 0));
                    ImageLayer layerTwo = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerTwo.setSize(adjustedSize);
                    layerTwo.setPosition(new Point(0, cellSize.getHeight()));
                    ImageLayer layerThree = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerThree.setSize(adjustedSize);
                    layerThree.setPosition(new Point(0, cellSize.getHeight()*2));
                    editor.addLayer(layerOne);
                    editor.addLayer(layerTwo);
                    editor.addLayer(layerThree);
                }
                break;
                case P_2X_2X_1X: {
                    Size cellSize = new Size(editorSize.getWidth()/2,editorSize.getHeight()/3);
                    ImageLayer layerOne = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    Size adjustedSize = layerOne.computeFittedSize(cellSize);
                    layerOne.setSize(adjustedSize);
                    layerOne.setPosition(new Point(0, 0));
                    ImageLayer layerTwo = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerTwo.setSize(adjustedSize);
                    layerTwo.setPosition(new Point(cellSize.getWidth(), 0));
                    ImageLayer layerThree = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerThree.setSize(adjustedSize);
                    layerThree.setPosition(new Point(0, +cellSize.getHeight()));
                    ImageLayer layerFour = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerFour.setSize(adjustedSize);
                    layerFour.setPosition(new Point(cellSize.getWidth(), cellSize.getHeight()));
                    ImageLayer layerFive = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    // The bottom row spans the full width, so it gets its own fitted size instead
                    // of the half-width one shared by the four cells above.
                    Size layerFiveCellSize = new Size(editorSize.getWidth(),editorSize.getHeight()/3);
                    Size bottomAdjustedSize = layerFive.computeFittedSize(layerFiveCellSize);
                    layerFive.setSize(bottomAdjustedSize);
                    layerFive.setPosition(new Point(0, layerFiveCellSize.getHeight() * 2));
                    editor.addLayer(layerOne);
                    editor.addLayer(layerTwo);
                    editor.addLayer(layerThree);
                    editor.addLayer(layerFour);
                    editor.addLayer(layerFive);

                }
                break;
                case P_2X_2X_2X: {
                    Size cellSize = new Size(editorSize.getWidth()/2,editorSize.getHeight()/3);
                    ImageLayer layerOne = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    Size adjustedSize = layerOne.computeFittedSize(cellSize);
                    layerOne.setSize(adjustedSize);
                    layerOne.setPosition(new Point(0, 0));
                    ImageLayer layerTwo = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerTwo.setSize(adjustedSize);
                    layerTwo.setPosition(new Point(cellSize.getWidth(), 0));
                    ImageLayer layerThree = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerThree.setSize(adjustedSize);
                    layerThree.setPosition(new Point(0, cellSize.getHeight()));
                    ImageLayer layerFour = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerFour.setSize(adjustedSize);
                    layerFour.setPosition(new Point(cellSize.getWidth(), cellSize.getHeight()));
                    ImageLayer layerFive = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerFive.setSize(adjustedSize);
                    layerFive.setPosition(new Point(0, cellSize.getHeight() * 2));
                    ImageLayer layerSix = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerSix.setSize(adjustedSize);
                    layerSix.setPosition(new Point(cellSize.getWidth(), cellSize.getHeight() * 2));
                    editor.addLayer(layerOne);
                    editor.addLayer(layerTwo);
                    editor.addLayer(layerThree);
                    editor.addLayer(layerFour);
                    editor.addLayer(layerFive);
                    editor.addLayer(layerSix);

                }
                break;
                case L_2X: {
                    // Landscape columns are full height and half width, e.g. 1200x900 gives
                    // 600x900 cells at x 0 and 600.
                    Size cellSize = new Size(editorSize.getWidth()/2,editorSize.getHeight());
                    ImageLayer layerOne = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    Size adjustedSize = layerOne.computeFittedSize(cellSize);
                    layerOne.setSize(adjustedSize);
                    layerOne.setPosition(new Point(0, 0));
                    ImageLayer layerTwo = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerTwo.setSize(adjustedSize);
                    layerTwo.setPosition(new Point(cellSize.getWidth(), 0));
                    editor.addLayer(layerOne);
                    editor.addLayer(layerTwo);
                }
                break;
                case L_3X: {
                    Size cellSize = new Size(editorSize.getWidth()/3,editorSize.getHeight());
                    ImageLayer layerOne = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    Size adjustedSize = layerOne.computeFittedSize(cellSize);
                    layerOne.setSize(adjustedSize);
                    layerOne.setPosition(new Point(0, 0));
                    ImageLayer layerTwo = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerTwo.setSize(adjustedSize);
                    layerTwo.setPosition(new Point(cellSize.getWidth(), 0));
                    ImageLayer layerThree = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerThree.setSize(adjustedSize);
                    layerThree.setPosition(new Point(cellSize.getWidth()*2, 0));
                    editor.addLayer(layerOne);
                    editor.addLayer(layerTwo);
                    editor.addLayer(layerThree);
                }
                break;
                case S_2X_2X: {
                    Size cellSize = new Size(editorSize.getWidth()/2,editorSize.getHeight()/2);
                    ImageLayer layerOne = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    Size adjustedSize = layerOne.computeFittedSize(cellSize);
                    layerOne.setSize(adjustedSize);
                    layerOne.setPosition(new Point(0, 0));
                    ImageLayer layerTwo = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerTwo.setSize(adjustedSize);
                    layerTwo.setPosition(new Point(cellSize.getWidth(), 0));
                    ImageLayer layerThree = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerThree.setSize(adjustedSize);
                    layerThree.setPosition(new Point(0, cellSize.getHeight()));
                    ImageLayer layerFour = new ImageLayer(editor,null,EditorLayoutType.createBaseBitmap(editor),(EditorLayer.LayerListener) editor.activity);
                    layerFour.setSize(adjustedSize);
                    layerFour.setPosition(new Point(cellSize.getWidth(), cellSize.getHeight()));
                    editor.addLayer(layerOne);
                    editor.addLayer(layerTwo);
                    editor.addLayer(layerThree);
                    editor.addLayer(layerFour);
                }
                break;
            }
        }

        /**
         * Reads the asset editor/layoutTypes/collages/<NAME>.png. Any failure is printed and
         * yields null, so callers must handle a missing preview.
         */
        public Bitmap loadPreview(Context context) {
            Bitmap previewImage = null;
            try {
                previewImage = BitmapFactory.decodeStream(context.getAssets().open( "editor/layoutTypes/collages/"+name()+".png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return previewImage;
        }

        public static Bitmap createBaseBitmap(EditorCore editorCore) {
            return null;
        }
    }

    /**
     * Callbacks run from the positive buttons of the save, draft and template dialogs; the
     * implementer performs the actual work.
     */
    public interface EditorActions {
        void onConfirmSave();

        void onSaveAsDraft();

        void onExportAsTemplate();
    }

    EditorActions actions;
    /**
     * Both types drive configureRootView and applyDefaultLayout, and both are written into every
     * saved config under their toString names.
     */
    EditorSizeType editorSizeType;
    EditorLayoutType editorLayoutType;

    /**
     * The layer currently in edit mode, or null. selectLayer and deselectLayer are the only
     * methods that assign this field.
     */
    EditorLayer selectedLayer;
    /**
     * When non-null, initialize rebuilds the editor from it and ignores the template.
     */
    JSONObject savedConfig;
    DesignTemplate template;
    protected LinearLayout backgroundOptionsLayout;
    protected LinearLayout commonOptionsLayout;
    ZoomLayout zoomLayout;


    protected boolean active;
    /**
     * Stores the inputs and builds the whole editor through initialize, so zoomLayout must already
     * hold its canvas FrameLayout at child 0. The activity must implement both ActivityCallbacks
     * and EditorLayer.LayerListener, because the code makes both casts on it. editorSize and
     * maxSize start as the same Size object.
     */
    public EditorCore(Activity activity, ZoomLayout zoomLayout, DesignTemplate template, JSONObject savedConfig, EditorSizeType editorSizeType, EditorLayoutType editorLayoutType, FrameLayout rootFrame, Size size, EditorActions actions) {
        EditorCore.instance = this;
        this.activity = (ActivityCallbacks) activity;
        // The application context is used for inflating and resources, while dialogs, popups and
        // fragments go through the activity field.
        this.context = activity.getApplicationContext();
        this.template = template;
        this.savedConfig = savedConfig;
        this.zoomLayout = zoomLayout;
        this.editorSizeType = editorSizeType;
        this.editorLayoutType = editorLayoutType;
        this.rootFrame = rootFrame;
        this.editorSize = size;
        this.maxSize = size;
        this.actions = actions;
        // 0 marks a fresh editor; restoreFromSavedConfig replaces it for reopened drafts.
        sessionId = 0l;
        active = true;
        creationTime = new Date().getTime();
        initialize();
    }

    public static EditorCore getInstance(){
        return instance;
    }

    /**
     * Order matters here. The root view is sized and the button bar built first, which also
     * creates the seek bars and option layouts. canvasContainer is fetched before any content
     * loads, because the background setters and insertLayer write into it. A failing restore or
     * template load is logged, and the editor keeps whatever layers were added before the failure.
     */
    private void initialize() {
        layers = new ArrayList<>();
        configureRootView();
        createButtonBar();
        // Assumes the ZoomLayout's first child is a FrameLayout; any other type throws
        // ClassCastException here.
        canvasContainer = (FrameLayout) zoomLayout.getChildAt(0);
        // Children are not clipped, so layer views that extend past the canvas edge still draw.
        canvasContainer.setClipChildren(false);
        canvasContainer.setClipToPadding(false);
        canvasContainer.setBackgroundColor(Color.WHITE);
        // A saved config takes precedence over a template, and the default layout runs only when
        // neither is given.
        if (savedConfig != null) {
            try {
                restoreFromSavedConfig();
            } catch (Exception e) {
                logDebug("Error initialing editor from savedInstanceStateConfiguration " + e);
                e.printStackTrace();
            }
        }else if (template != null) {
            try {
                initializeFromTemplate();
            } catch (Exception e) {
                logDebug("Error initialing editor from template " + e);
                e.printStackTrace();
            }
        }else {
            // For a fresh CUSTOM editor, the chosen image becomes the bottom layer before the
            // collage cells are added.
            addBaseBitmapLayerIfRequired();
            applyDefaultLayout();
        }
        // The watermark is added after all content, so it is the topmost layer.
        if (!UserRegistrationManager.getInstance(context).isWatermarkRemovedForDevice()) {
            canvasLayer = new DefaultWatermarkLayer(this, (EditorLayer.LayerListener) activity);
            addLayer(canvasLayer);
        }
        resetTutorialShown = false;
    }


    /**
     * Loads a DesignTemplate: it resizes the canvas to the template's scaled size, applies the
     * template's pattern or else its colour, and refreshes the background label. It then adds each
     * layer the template produces, in index order, skipping nulls. When a template has both a
     * pattern and a colour, the pattern wins.
     */
    protected void initializeFromTemplate() throws JSONException {
        template.setEditor(this);
        logDebug("initializeFromTemplate : " + template.getJson());
        updateRootViewSize(template.getScaledSize());
        if (template.hasBackgroundPattern()) {
            setBackgroundPattern(template.getBackgroundPattern());
        } else {
            if (template.hasBackgroundColor()) {
                setBackgroundColor(template.getBackgroundColor());
            }
        }
        try {
            updateBackgroundState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < template.getLayerCount(); i++) {
            EditorLayer layer = template.getLayer(i,(EditorLayer.LayerListener) activity);
            if (layer != null) {
                addLayer(layer);
            }
        }
    }

    /**
     * editorLayoutType must be non-null here, because the call is made on it directly and
     * initialize does not catch errors on this path.
     */
    protected void applyDefaultLayout() {
        editorLayoutType.applyLayout(this);
    }

    /**
     * Applies only to CUSTOM sizing: wraps the shared enum's imagePath and baseBitmap in an
     * ImageLayer and sizes it to the full editor size, which configureRootView has already derived
     * from that bitmap.
     */
    protected void addBaseBitmapLayerIfRequired() {
        if (editorSizeType == EditorSizeType.CUSTOM) {
            logDebug("addBaseBitmapAsLayerIfRequired : " + editorSizeType.imagePath);
            ImageLayer imageLayer = new ImageLayer(this,editorSizeType.imagePath,editorSizeType.baseBitmap,  (EditorLayer.LayerListener) activity);
            addLayer(imageLayer);
            logDebug("Setting size of base Layer : " + getEditorSize());
            imageLayer.setSize(getEditorSize());
        }
    }

    /**
     * Sets the ZoomLayout's layout params from the size type. LANDSCAPE goes through
     * setAspectRatio("4:3"), which runs before the seek bars exist, hence that method's null
     * checks. CUSTOM repeats updateRootViewSize's gravity rule inline, and no watermark refresh is
     * needed because the watermark is not created yet. PORTRAIT takes the ZoomLayout's current
     * size as it is.
     */
    protected void configureRootView() {
        zoomLayout.setClipChildren(true);
        zoomLayout.setClipToPadding(true);
        // Must be read before any branch below, because updateRootViewSize and the CUSTOM branch
        // write into these params.
        rootLayoutParams = (FrameLayout.LayoutParams) zoomLayout.getLayoutParams();
        if (editorSizeType == EditorSizeType.LANDSCAPE) {
            setAspectRatio("4:3");
        } else if (editorSizeType == EditorSizeType.CUSTOM) {
            // Scales the base bitmap against the ZoomLayout's current size through ThumbnailLoader
            // and uses the result as the editor size; maxSize keeps the constructor's value.
            Size baseBitmapSize = ThumbnailLoader.computeScaledSize(editorSizeType.baseBitmap, new Size(zoomLayout.getWidth(),zoomLayout.getHeight()));
            editorSize = baseBitmapSize;
            // Same 350-px threshold as updateRootViewSize: a canvas clearly shorter than the
            // maximum is centred, and a taller one is pinned to the top.
            if (baseBitmapSize.getHeight() < getMaxSize().getHeight()-350) {
                rootLayoutParams.gravity= Gravity.CENTER;
            }else {
                rootLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            rootLayoutParams.width = baseBitmapSize.width;
            rootLayoutParams.height = baseBitmapSize.height;
            zoomLayout.setLayoutParams(rootLayoutParams);
        } else if (editorSizeType == EditorSizeType.PORTRAIT) {
            updateRootViewSize(new Size(zoomLayout.getWidth(), zoomLayout.getHeight()));
        }
        // MotionUpListener deselects whatever layer is selected whenever the ZoomLayout invokes
        // it.
        zoomLayout.setOnMotionEventUpListener(new MotionUpListener());
    }

    class MotionUpListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            deselectLayer();
        }
    }

    /**
     * Builds the floating button row, left to right: common options, background, export, draft,
     * and template export when allowed. Building the first two buttons also creates their popup
     * contents and seek bars, which setAspectRatio, syncCommonOptionsWithSize and exportAsBitmap
     * read later.
     */
    protected void createButtonBar() {
        buttonContainer = new LinearLayout(activity);
        buttonContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        createCommonOptionsButton();
        createBackgroundButton();
        createExportButton();
        createExportAsDraftButton();
        createExportAsTemplateButton();

        rootFrame.addView(buttonContainer);
        buttonContainer.setVisibility(View.VISIBLE);
    }

    protected void createExportButton() {
        exportButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_button, null);
        buttonContainer.addView(exportButton);
        exportButton.setOnClickListener(new ExportClickListener());
    }

    class ExportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showSaveConfirmDialog();
        }
    }
    /**
     * Only the Save button reaches actions.onConfirmSave; the Cancel listener does nothing, so the
     * dialog simply closes.
     */
    protected void showSaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity );
        builder.setTitle("Confirm Save?");
        builder.setMessage("All layers will be merged to a single image.");
        builder.setPositiveButton("Save", new SaveConfirmListener());
        builder.setNegativeButton("Cancel", new SaveCancelListener());
        builder.show();
    }
    class SaveConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            actions.onConfirmSave();
        }
    }
    class SaveCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    protected void createExportAsDraftButton() {
        exportAsDraftButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_as_draft_button, null);
        buttonContainer.addView(exportAsDraftButton);
        exportAsDraftButton.setOnClickListener(new ExportAsDraftClickListener());
    }

    class ExportAsDraftClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showSaveAsDraftDialog();
        }
    }

    /**
     * Adds an overwrite warning when a draft folder for this creationTime already exists; Save
     * delegates to actions.onSaveAsDraft.
     */
    protected void showSaveAsDraftDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity );
        builder.setTitle("Save As Draft/Template?");
        String message = "You will be able to reuse the current editor as a template from New Editor Window.";
        if (getDraftDirectory().exists()) {
            message += "\n This will overwrite the last saved draft of the same session";
        }
        builder.setMessage(message);
        builder.setPositiveButton("Save", new DraftSaveListener());
        builder.setNegativeButton("Cancel", new DraftCancelListener());
        builder.show();
    }
    class DraftSaveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            actions.onSaveAsDraft();
        }
    }
    class DraftCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    /**
     * The button is always inflated, but it is added and wired only when UserRegistrationManager
     * reports the template admin file; otherwise it never appears.
     */
    protected void createExportAsTemplateButton() {
        exportAsTemplateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_as_template_button, null);
        if (UserRegistrationManager.getInstance(activity).hasTemplateAdminFile()) {
            buttonContainer.addView(exportAsTemplateButton);
            exportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showExportAsTemplateDialog();
                }
            });
        }
    }
    protected void showExportAsTemplateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity );
        builder.setTitle("Confirm Export As Template");
        builder.setMessage("Export as Template...");
        builder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actions.onExportAsTemplate();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    protected void createCommonOptionsButton() {
        commonOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_common_options_button, null);
        buttonContainer.addView(commonOptionsButton);
        commonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommonOptionsPopup();
            }
        });
        createCommonOptionsDialog();
    }


    protected SeekBar heightSeekBar = null;
    protected SeekBar scalingSeekBar = null;
    protected SeekBar widthSeekBar = null;

    SegmentedGroup aspectRatioGroup;
    protected String aspectRatio = null;

    /**
     * Inflates the options layout and appends its rows in the order width, height, aspect ratio
     * and scaling. The same layout object is reused each time the popup is shown.
     */
    protected void createCommonOptionsDialog() {
        commonOptionsLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_options, null);
        addWidthOption();
        addHeightOption();
        addAspectRatioOption();
        addScalingOption();
    }


    /**
     * Width row: dragging the bar, or pressing the minus and plus buttons, sets the canvas width
     * to that percentage of maxSize while keeping the current height, e.g. 50 on a 1080-px maximum
     * gives 540 px. Any manual width change drops the chosen aspect ratio.
     */
    protected void addWidthOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_width, null);
        final TextView valueLabel = (TextView) view.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (valueLabel != null) {
            // Keeps the label's original text in its tag, so setValueLabelText can rebuild the
            // title-plus-value text on every change.
            valueLabel.setTag(valueLabel.getText());
        }
        widthSeekBar = (SeekBar) view.findViewById(R.id.sbWidth);
        widthSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        undimForPopup(commonOptionsPopup, view);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // While the thumb is dragged, the popup fades to half opacity;
                        // onStopTrackingTouch restores it.
                        dimForPopup(commonOptionsPopup, view);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        setValueLabel(valueLabel, progress);
                        // Programmatic setProgress calls, such as those from
                        // syncCommonOptionsWithSize or setAspectRatio, arrive with fromUser false
                        // and only update the label, so they do not resize the canvas.
                        if (fromUser) {
                            // Progress below 10% snaps back to 10. That setProgress call comes
                            // back with fromUser false, so it only relabels and the canvas keeps
                            // its last width.
                            if (progress < 10) {
                                widthSeekBar.setProgress(10);
                            } else {
                                updateRootViewSize(new Size(getMaxSize().getWidth()*progress/100, getEditorSize().getHeight()));
                                if (aspectRatio!=null) {
                                    // clearCheck fires the group's listener with -1, which
                                    // addAspectRatioOption ignores, so clearing the selection does
                                    // not resize.
                                    clearAspectRatioSelection();
                                    aspectRatio = null;
                                }
                            }
                        }
                    }
                });

        // incrementProgressBy raises the current progress by 2 here; the buttons below step by
        // getKeyProgressIncrement instead.
        widthSeekBar.setMax(100);
        widthSeekBar.incrementProgressBy(2);
        addSeekBarButtons(widthSeekBar,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newProgress = widthSeekBar.getProgress() - widthSeekBar.getKeyProgressIncrement();
                // The minus button does not go to 10 or below, e.g. with a step of 2 a progress of
                // 12 stays at 12.
                if (newProgress > 10) {
                    widthSeekBar.setProgress(newProgress);
                    updateRootViewSize(new Size(newProgress * getMaxSize().getWidth() / 100, getEditorSize().getHeight()));
                    if (aspectRatio!=null) {
                        clearAspectRatioSelection();
                        aspectRatio = null;
                    }
                }
            }
        },new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newProgress = widthSeekBar.getProgress() + widthSeekBar.getKeyProgressIncrement();
                // The plus button moves only while the result stays under the maximum, so it stops
                // one step short of 100.
                if (newProgress < widthSeekBar.getMax()) {
                    widthSeekBar.setProgress(newProgress);
                    updateRootViewSize(new Size(newProgress * getMaxSize().getWidth() / 100, getEditorSize().getHeight()));
                    if (aspectRatio!=null) {
                        clearAspectRatioSelection();
                        aspectRatio = null;
                    }
                }
            }
        });
        commonOptionsLayout.addView(view);
    }


    /**
     * Each radio button's tag is read as the ratio string passed to setAspectRatio.
     */
    protected void addAspectRatioOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_aspect_ratio, null);
        aspectRatioGroup = (SegmentedGroup) view.findViewById(R.id.sgAspectRatio);
        aspectRatioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck reports -1; skipping that value keeps clearAspectRatioSelection from
                // resizing the canvas.
                if (checkedId > -1) {
                    RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    if (radioButton != null) {
                        String selectedAspectRatio = radioButton.getTag().toString();
                        setAspectRatio(selectedAspectRatio);
                    }
                }
            }
        });
        commonOptionsLayout.addView(view);
    }

    protected void clearAspectRatioSelection() {
        aspectRatioGroup.clearCheck();
    }

    /**
     * Computes the largest canvas of the given ratio within maxSize, shrinking it through
     * scaleToFit when one side overflows, then moves both seek bars to match and resizes. With
     * maxSize 1080x1500: "1:1" gives 1080x1080, "4:3" gives 1080x810, and "3:4" gives 1125x1500,
     * which overflows and is fitted by the factor 0.96 to about 1080x1440. Any other tag yields
     * 0x0.
     */
    protected void setAspectRatio(String tag) {
        logDebug("setSelectedAspectRatio : " + tag);
        double width;
        double height;
        // Recorded so that a later manual width or height change knows to clear the radio
        // selection.
        aspectRatio = tag;
        Size maxSize = getMaxSize();
        switch (tag) {
            case "1:1":
                if (maxSize.getHeight()<=maxSize.getWidth()) {
                    width =  maxSize.getHeight();
                    height = maxSize.getHeight();
                }else {
                   width = maxSize.getWidth();
                   height = maxSize.getWidth();
                }
                break;
            case "3:4":
                height = maxSize.getHeight();
                width = height *0.75;
                break;
            case "4:3":
                width = maxSize.getWidth();
                height = width * 0.75;
                break;
            default:
                width = 0;
                height = 0;
        }
        Size newSize = new Size((int) width, (int) height);
        if (width > maxSize.getWidth() || height > maxSize.getHeight()) {
            newSize = scaleToFit(new Size((int) width, (int) height), maxSize);
        }
        // The bars are null on the LANDSCAPE call from configureRootView, which runs before
        // createButtonBar builds them. These calls are not from the user, so they only relabel;
        // for example, 1440 of 1500 sets the height bar to 96.
        if (widthSeekBar != null) {
            widthSeekBar.setProgress((int)(newSize.getWidth()*1.0 / maxSize.getWidth()*100));
        }
        if (heightSeekBar != null) {
            heightSeekBar.setProgress((int)(newSize.getHeight()*1.0 / maxSize.getHeight()*100));
        }
        updateRootViewSize(newSize);
    }

    /** The largest size of size's proportions that fits inside bounds. */
    static Size scaleToFit(Size size, Size bounds) {
        // Uses the smaller of the two axis ratios so that neither side exceeds bounds, e.g.
        // 1125x1500 inside 1080x1500 uses min(0.96, 1.0) = 0.96.
        return Size.scale(size, Math.min(bounds.getWidth() * 1f / size.getWidth(), bounds.getHeight() * 1f / size.getHeight()));
    }

    /**
     * Height counterpart of addWidthOption: keeps the current width and sets the height to the
     * progress percentage of maxSize's height, e.g. 80 of 1500 gives 1200. It has the same 10%
     * floor and also clears the aspect ratio.
     */
    protected void addHeightOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_height, null);
        final TextView valueLabel = (TextView) view.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (valueLabel != null) {
            valueLabel.setTag(valueLabel.getText());
        }
        heightSeekBar = (SeekBar) view.findViewById(R.id.sbHeight);
        heightSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        undimForPopup(commonOptionsPopup, view);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        dimForPopup(commonOptionsPopup, view);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        setValueLabel(valueLabel, progress);
                        if (fromUser) {
                            if (progress < 10) {
                                heightSeekBar.setProgress(10);
                            } else {
                                updateRootViewSize(new Size(getEditorSize().getWidth(), getMaxSize().getHeight()*progress/100));
                                if (aspectRatio!=null) {
                                    clearAspectRatioSelection();
                                    aspectRatio = null;
                                }
                            }
                        }
                    }
                });
        heightSeekBar.setMax(100);
        heightSeekBar.incrementProgressBy(2);
        addSeekBarButtons(heightSeekBar,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newProgress = heightSeekBar.getProgress() - heightSeekBar.getKeyProgressIncrement();
                if (newProgress > 10) {
                    heightSeekBar.setProgress(newProgress);
                    updateRootViewSize(new Size(getEditorSize().getWidth(), newProgress * getMaxSize().getHeight() / 100));
                    if (aspectRatio!=null) {
                        clearAspectRatioSelection();
                        aspectRatio = null;
                    }
                }
            }
        },new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newProgress = heightSeekBar.getProgress() + heightSeekBar.getKeyProgressIncrement();
                if (newProgress < heightSeekBar.getMax()) {
                    heightSeekBar.setProgress(newProgress);
                    updateRootViewSize(new Size(getEditorSize().getWidth(), newProgress * getMaxSize().getHeight() / 100));
                    if (aspectRatio!=null) {
                        clearAspectRatioSelection();
                        aspectRatio = null;
                    }
                }
            }
        });
        commonOptionsLayout.addView(view);
    }

    /**
     * Export scaling row with levels up to 8. The chosen level is stored through
     * EditorImageManager, and exportAsBitmap later turns the bar's progress into a scale factor.
     */
    protected void addScalingOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_scaling_during_export, null);
        final TextView valueLabel = (TextView) view.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (valueLabel != null) {
            valueLabel.setTag(valueLabel.getText());
        }
        scalingSeekBar = (SeekBar) view.findViewById(R.id.sbScalingDuringExport);
        scalingSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        undimForPopup(commonOptionsPopup, view);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        dimForPopup(commonOptionsPopup, view);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (progress < 0) progress = 1;
                        setValueLabel(valueLabel, progress);
                        if (fromUser) {
                            // A user move to 0 is reset to 1, and level 1 is what gets stored.
                            if (progress < 1) {
                                scalingSeekBar.setProgress(progress = 1);
                            }
                            EditorImageManager.getInstance(activity).setScalingLevel(progress);
                        }
                    }
                });

        scalingSeekBar.setMax(8);
        scalingSeekBar.incrementProgressBy(1);
        // This call happens after the listener is attached but with fromUser false, so it labels
        // the stored level (truncated to int) without writing it back.
        scalingSeekBar.setProgress((int) EditorImageManager.getInstance(activity).getScalingLevel());
        addSeekBarButtons(scalingSeekBar,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newProgress = scalingSeekBar.getProgress() - scalingSeekBar.getKeyProgressIncrement();
                // A step below 1 is set to 1.
                if (newProgress < 1) {
                    newProgress = 1;
                }
                scalingSeekBar.setProgress(newProgress);
                EditorImageManager.getInstance(activity).setScalingLevel(newProgress);
            }
        },new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newProgress = scalingSeekBar.getProgress() + scalingSeekBar.getKeyProgressIncrement();
                // As with width, the plus button stops one step below the maximum of 8.
                if (newProgress < scalingSeekBar.getMax()) {
                    scalingSeekBar.setProgress(newProgress);
                    EditorImageManager.getInstance(activity).setScalingLevel(newProgress);
                }
            }
        });
        commonOptionsLayout.addView(view);
    }

    /**
     * At most one popup is open at a time: the field stays set until dismissal, so a second tap
     * while the popup is open is only logged. Showing the popup syncs the seek bars with the
     * current size. Dismissing it detaches the shared layout from its parent so the next popup can
     * attach it again, then clears the field.
     */
    protected void showCommonOptionsPopup() {
        if (commonOptionsPopup == null) {
            commonOptionsPopup = new Popup(activity)
                    .setContentView(commonOptionsLayout)
                    .setDimColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setAnchorView(commonOptionsButton)
                    .setAnimationStyle(0)
                    .setEnterAnimation(200, 0.3f, 1f)
                    .setExitAnimation(200, 1f, 0f)
                    .setDismissOnOutsideTouch(true)
                    .setFocusable(false)
                    .setOnShowListener(new Popup.OnPopupShowListener() {
                        @Override
                        public void onShow() {
                            syncCommonOptionsWithSize();
                        }
                    })
                    .setOnDismissListener(new Popup.OnPopupDismissListener() {
                        @Override
                        public void onDismiss() {
                            logDebug("showChangeCommonOptionsPopup : onDismissed");
                            ((ViewGroup) commonOptionsLayout.getParent()).removeView(commonOptionsLayout);
                            commonOptionsPopup = null;
                        }
                    })
                    .setOffset(24, 24)
                    .setRippleColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent))
                    .show();
        } else {
            logDebug("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Integer percentages of maxSize, e.g. 540 of 1080 gives 50. Because these calls are
     * programmatic, they only update the labels.
     */
    protected void syncCommonOptionsWithSize() {
        widthSeekBar.setProgress(getEditorSize().getWidth() * 100 /  getMaxSize().getWidth());
        heightSeekBar.setProgress(getEditorSize().getHeight() * 100 /  getMaxSize().getHeight());
    }


    protected void createBackgroundButton() {
        backgroundButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_background_options_button, null);
        buttonContainer.addView(backgroundButton);
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundOptionsPopup();
            }
        });
        createBackgroundOptionsDialog();
    }

    /**
     * Background rows in order: default white, transparent, pattern, colour picker, and pick from
     * canvas. Each choice ends in updateBackgroundState.
     */
    protected void createBackgroundOptionsDialog() {
        backgroundOptionsLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_options, null);
        addDefaultBackgroundOption();
        addTransparentBackgroundOption();
        addPatternBackgroundOption();
        addColorBackgroundOption();
        addPickColorFromEditorOption();
    }


    protected void addTransparentBackgroundOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_set_transparent_background, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Transparent is stored as Color.TRANSPARENT with no pattern, which is the
                // combination isTransparentBackground checks.
                setBackgroundColor(Color.TRANSPARENT);
                updateBackgroundState();
            }
        });
        backgroundOptionsLayout.addView(view);
    }

    protected void addDefaultBackgroundOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_set_default_background, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackgroundColor(Color.WHITE);
                updateBackgroundState();
            }
        });
        backgroundOptionsLayout.addView(view);
    }

    /**
     * The picker opens at the current background colour; cancelling leaves everything unchanged.
     */
    protected void showColorPicker() {
        new ColorPickerView(this,backgroundColor,false,  new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorSelected(ColorPicker picker, int color) {
                setBackgroundColor(color);
                updateBackgroundState();
            }

            @Override
            public void onCancel(ColorPicker picker) {

            }
        }).styleColorSquare();
    }

    /**
     * Switches off the selected layer's selected background around captureEditor, so the capture
     * is taken without it, then lets the user pick a colour from that image for the background.
     * Errors, such as running out of memory for the capture bitmap, are caught and printed, and
     * the background is left as it was.
     */
    protected void pickColorFromEditor() {
        EditorLayer selectedLayer = getSelectedLayer();
        if (selectedLayer != null) {
            selectedLayer.setSelectedBackground(false);
        }
        try {
            Bitmap bitmap = captureEditor();
            if (selectedLayer != null) {
                selectedLayer.setSelectedBackground(true);
            }
            // The picked colour is applied the same way as a colour from the picker: stored,
            // painted, then the label is refreshed.
            PickColorFragment pickColorFragment = PickColorFragment.newInstance(bitmap, new PickColorFragment.ColorPickCallback() {
                @Override
                public void onColorPicked(int color) {
                    setBackgroundColor(color);
                    updateBackgroundState();
                }
            });
            pickColorFragment.setStyle(0, R.style.Theme_FbbApp);
            pickColorFragment.show(getActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");
        }catch (Error error){
            error.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void addColorBackgroundOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_color, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        backgroundOptionsLayout.addView(view);
    }

    /**
     * Choosing a colour clears any pattern. Choosing a pattern later leaves this colour stored,
     * but the pattern then takes precedence.
     */
    protected void setBackgroundColor(int color) {
        this.backgroundColor = color;
        this.backgroundPattern = null;
        logDebug("onOK : " + color);
        canvasContainer.setBackgroundColor(color);
    }

    protected void addPatternBackgroundOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_pattern, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPatternPicker();
            }
        });
        backgroundOptionsLayout.addView(view);
    }

    protected void addPickColorFromEditorOption() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_pick_color_from_editor, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColorFromEditor();
            }
        });
        backgroundOptionsLayout.addView(view);
    }

    /**
     * Passes the current pattern, if there is one, as the preselected item; the chosen item's file
     * name becomes the new pattern.
     */
    protected void showPatternPicker() {
        PatternFragment fragment = PatternFragment.newInstance(!TextUtils.isEmpty(backgroundPattern) ? PatternItem.fromFileName(context, backgroundPattern) : null, new PatternFragment.PatternSelectListener() {
            @Override
            public void onPatternSelected(PatternItem selectedPatternItem) {
                setBackgroundPattern(selectedPatternItem.getFile().getName());
                updateBackgroundState();
            }
        });
        fragment.show(activity.getSupportFragmentManager(), "fragment_select_pattern");
    }

    /**
     * Looks up the named file under FileUtils.patternsPath, extracting the bundled patterns from
     * assets if the file is missing, then tiles the image across the canvas in both directions.
     * backgroundColor is left untouched, but while a pattern is set it decides the label and makes
     * isTransparentBackground return false.
     */
    protected void setBackgroundPattern(String file) {
        this.backgroundPattern = file;
        logDebug("onOK backgroundPattern : " + backgroundPattern);
        File patternFile = new File(FileUtils.patternsPath, backgroundPattern);
        if (!patternFile.exists()) {
            FileUtils.extractPatternsFromAssets(activity);
            patternFile = new File(FileUtils.patternsPath, backgroundPattern);
        }
        Bitmap patternBitmap = ThumbnailLoader.loadThumbnailFile(context, patternFile, true);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), patternBitmap);
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        drawable.setTileModeY(Shader.TileMode.REPEAT);
        canvasContainer.setBackground(drawable);
    }

    /**
     * Follows the same single-popup rule as the options popup. On show it refreshes the
     * current-background label, and on dismiss it detaches the reused layout.
     */
    protected void showBackgroundOptionsPopup() {
        if (backgroundPopup == null) {
            backgroundPopup = new Popup(activity)
                    .setContentView(backgroundOptionsLayout)
                    .setDimColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setAnchorView(backgroundButton)
                    .setAnimationStyle(0)
                    .setEnterAnimation(200, 0.3f, 1f)
                    .setExitAnimation(200, 1f, 0f)
                    .setDismissOnOutsideTouch(true)
                    .setFocusable(false)
                    .setOnShowListener(new Popup.OnPopupShowListener() {
                        @Override
                        public void onShow() {
                            onBackgroundOptionsDismissed();
                        }
                    })
                    .setOnDismissListener(new Popup.OnPopupDismissListener() {
                        @Override
                        public void onDismiss() {
                            logDebug("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) backgroundOptionsLayout.getParent()).removeView(backgroundOptionsLayout);
                            backgroundPopup = null;
                        }
                    })
                    .setOffset(24, 24)
                    .setRippleColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent))
                    .show();
        } else {
            logDebug("Ignoring double click on show  backgroundOptionsPopup ");
        }
    }


    protected void onBackgroundOptionsDismissed() {
        updateBackgroundState();
    }

    /**
     * Chooses the label from the stored state: pattern first, then transparent, then white shown
     * as "default", else the RGBA string of the colour. It also gives the ZoomLayout a
     * transparent-mode or card frame with 1 dp of padding. Any failure, such as a missing label
     * view, is printed and ignored.
     */
    protected void updateBackgroundState() {
        try {
            String type = "";

            if (!TextUtils.isEmpty(backgroundPattern)) {
                type = "pattern";
            } else if (backgroundColor == Color.TRANSPARENT) {
                type = "transparent";
            }else if (backgroundColor == Color.WHITE) {
                type = "default";
            } else {
                type = AppUtils.colorToRgbaString(new ColorDrawable(backgroundColor));
            }
            TextView backgroundTypeTextView = (TextView) backgroundOptionsLayout.findViewById(R.id.tvCurrentEditorBackgroundType);
            backgroundTypeTextView.setText(type);

            if (type == "transparent") {
                zoomLayout.setBackgroundResource(R.drawable.bg_editor_in_transparent_mode);
            } else {
                zoomLayout.setBackgroundResource(R.drawable.bg_card_material_normal);
            }
            int padding = AppUtils.dpToPx(activity, 1);
            zoomLayout.setPadding(padding, padding, padding, padding);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only when the popup's window holds a LinearLayout with id llContent. Its background is
     * recoloured in place when it is a GradientDrawable and replaced by a plain colour otherwise,
     * and the whole window drops to half opacity.
     */
    protected void dimForPopup(final Popup popup, final View view) {
        if (popup != null) {
            final LinearLayout content = (LinearLayout) popup.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable drawable = (GradientDrawable) content.getBackground();
            if (drawable != null) {
                drawable.setColor(context.getResources().getColor(R.color.blackWithOpacity));
            } else {
                content.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));
            }
            view.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            popup.getDialog().getWindow().getDecorView().setAlpha(0.5f);
        }
    }

    /**
     * Reverses dimForPopup: the darkest content colour, a transparent row background and full
     * opacity.
     */
    protected void undimForPopup(final Popup popup, final View view) {
        if (popup != null) {
            final LinearLayout content = (LinearLayout) popup.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable drawable = (GradientDrawable) content.getBackground();
            if (drawable != null) {
                drawable.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            } else {
                content.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            }
            view.setBackgroundColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent));
            popup.getDialog().getWindow().getDecorView().setAlpha(1f);
        }
    }


    protected void setValueLabel(TextView valueLabel, int value) {
        setValueLabelText(valueLabel, String.valueOf(value));
    }

    /**
     * Renders the original label kept in the tag at 7 dp, followed by " (value) " at 6 dp; for
     * example, a width row at 50 shows its title and then " (50) ".
     */
    protected void setValueLabelText(TextView valueLabel, String valueText) {
        if (valueLabel != null) {
            String title = "" + valueLabel.getTag();
            final SpannableString sTitle = new SpannableString(title);
            sTitle.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(context, 7)), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            String valueTitle = " (" + valueText + ") ";
            final SpannableString sValueTitle = new SpannableString(valueTitle);
            sValueTitle.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(context, 6)), 0, valueTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            valueLabel.setText(TextUtils.concat(sTitle, " ", sValueTitle));
        }
    }

    /**
     * Builds a copy of a layer from its JSON with a new id, shifted 50 px up and left but not
     * below 0 on either axis; for example, (120, 30) becomes (70, 0), and coordinates already at 0
     * or below are left as they are. Watermark, default watermark, background frame and pencil
     * sketch layers, and any unlisted type, give null. The copy is not added to the editor, and a
     * JSONException also yields null.
     */
    public EditorLayer duplicateLayer(EditorLayer layer) {
        EditorLayer newLayer = null;
        try {
            if (layer instanceof WatermarkLayer||layer instanceof DefaultWatermarkLayer||layer instanceof BackgroundFrameLayer||layer instanceof PencilSketchLayer) {
            }else if (layer instanceof CharacterLayer) {
                newLayer = copyCharacterLayer(((CharacterLayer) layer));
            } else if (layer instanceof TextLayer) {
                newLayer = copyTextLayer((TextLayer) layer);
            } else if (layer instanceof TaggedImageLayer) {
                newLayer = copyTaggedImageLayer((TaggedImageLayer) layer);
            } else if (layer instanceof ClipArtLayer) {
                newLayer = copyClipArtLayer(((ClipArtLayer) layer));
            } else if (layer instanceof ImageLayer) {
                newLayer = copyImageLayer(((ImageLayer) layer));
            }
            if (newLayer != null) {
                int newX;
                int newY;
                Point position = newLayer.getPosition();
                if (position.x > 0) {
                    newX = position.x - 50;
                    if (newX < 0) {
                        newX = 0;
                    }
                } else {
                    newX = position.x;
                }
                if (position.y > 0) {
                    newY = position.y - 50;
                    if (newY < 0) {
                        newY = 0;
                    }
                } else {
                    newY = position.y;
                }
                newLayer.setPosition(new Point(newX, newY));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            newLayer = null;
        }

        return newLayer;
    }


    /**
     * Copies the bitmap as a new mutable bitmap so the duplicate's pixels are separate from the
     * source's, and gives the copy its own id.
     */
    public ClipArtLayer copyClipArtLayer(ClipArtLayer layer) throws JSONException {
        ClipArtLayer newLayer = new ClipArtLayer(this, null,layer.toJson(),(EditorLayer.LayerListener) activity);
        newLayer.generateId();
        newLayer.bitmap = layer.bitmap.copy(layer.bitmap.getConfig(), true);
        newLayer.getImageView().setImageBitmap(newLayer.bitmap);
        return newLayer;
    }

    /**
     * Same steps as copyImageLayer, but the copy keeps the TaggedImageLayer class.
     */
    public ImageLayer copyTaggedImageLayer(TaggedImageLayer layer) throws JSONException {
        TaggedImageLayer newLayer = new TaggedImageLayer(this, null, layer.toJson(),layer.bitmap.copy(layer.bitmap.getConfig(),true),  (EditorLayer.LayerListener) activity);
        newLayer.generateId();
        newLayer.getImageView().setImageBitmap(newLayer.bitmap);
        return newLayer;
    }


    /**
     * Rebuilds the layer from toJson plus a mutable copy of the bitmap, then assigns a new id and
     * shows the copied bitmap.
     */
    public ImageLayer copyImageLayer(ImageLayer layer) throws JSONException {
        ImageLayer newLayer = new ImageLayer(this, null, layer.toJson(),layer.bitmap.copy(layer.bitmap.getConfig(),true),  (EditorLayer.LayerListener) activity);
        newLayer.generateId();
        newLayer.getImageView().setImageBitmap(newLayer.bitmap);
        return newLayer;
    }

    /**
     * Text-based layers are rebuilt from JSON alone; only the new id distinguishes the copy from
     * the source.
     */
    public TextLayer copyCharacterLayer(CharacterLayer layer) throws JSONException {
        CharacterLayer newLayer = new CharacterLayer(this, null,layer.toJson(),(EditorLayer.LayerListener) activity);
        newLayer.generateId();
        return newLayer;
    }

    public TextLayer copyTextLayer(TextLayer layer) throws JSONException {
        TextLayer newLayer = new TextLayer(this, null,layer.toJson(),(EditorLayer.LayerListener) activity);
        newLayer.generateId();
        return newLayer;
    }

    /**
     * Appends above every existing layer.
     */
    public void addLayer(EditorLayer layer) {
        insertLayer(layer, layers.size());
    }


    /**
     * Inserts at the same index in the list and in canvasContainer, keeping the two in step. index
     * must be in 0..size; otherwise layers.add throws, the exception is swallowed and nothing is
     * added.
     */
    public void insertLayer(EditorLayer layer, int index) {
        try {
            Log.w("msg", "addLayer (" + index + ") : (" + layers.size() + ") " + (layers.size() - index));
            layers.add(index, layer);
            // Passing the same index to addView keeps child order equal to list order, so higher
            // indexes draw on top.
            canvasContainer.addView(layer.getContainer(), index);
        } catch (Exception e) {

        }
    }

    public int indexOfLayer(EditorLayer layer) {
        return layers.indexOf(layer);
    }

    /**
     * Removes the layer from both the list and the canvas so the two stay aligned.
     */
    public void removeLayer(EditorLayer layer) {
        layers.remove(layer);
        canvasContainer.removeView(layer.getContainer());
    }

    /**
     * Returns the live list itself; a change made through it bypasses the canvas views.
     */
    public ArrayList<EditorLayer> getLayers() {
        return layers;
    }



    /**
     * Linear scan that returns the first layer with the given id, or null when none matches.
     */
    public EditorLayer findLayerById(int id) {
        for (EditorLayer layer: layers) {
            if (layer.getId() == id) {
                return layer;
            }
        }
        return null;
    }

    public ActivityCallbacks getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }


    public Size getEditorSize() {
        return editorSize;
    }

    public Size getMaxSize() {
        return maxSize;
    }

    /**
     * Stores the new size, writes it into the ZoomLayout's params, picks the gravity and asks the
     * watermark to stay inside. With a maximum height of 1500, heights under 1150 are centred and
     * heights of 1150 or more are pinned to the top.
     */
    protected void updateRootViewSize(Size size) {
        this.editorSize = size;
        rootLayoutParams.width = size.getWidth();
        rootLayoutParams.height = size.getHeight();
        logDebug("updateRootViewSize "+size.getHeight()+","+getMaxSize().getHeight()+" ,, "+(size.getHeight()<getMaxSize().getHeight()-200));
        if (size.getHeight()<getMaxSize().getHeight()-350) {
            logDebug("Setting to CENTER ");
            rootLayoutParams.gravity= Gravity.CENTER;
        }else {
            logDebug("Setting to CENTER Gravity.TOP|Gravity.CENTER_HORIZONTAL");
            rootLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        zoomLayout.setLayoutParams(rootLayoutParams);
        // Runs after the new params and editorSize are set, so the watermark is checked against
        // the updated size.
        refreshCanvasLayer();
    }

    /**
     * Moves the watermark back inside the canvas when it no longer fits, but leaves it alone while
     * the user has it selected.
     */
    protected void refreshCanvasLayer() {
        if (canvasLayer != null) {
            if (!canvasLayer.getSelected()) {
                if (!canvasLayer.fitsInEditor()) {
                    canvasLayer.keepInsideEditor();
                }
            }
        }
    }


    /**
     * Puts one layer into edit mode: it clears any previous selection, hides the button bar, and
     * makes only this layer's container clickable. 100 ms later the layer's onUpdate runs, but
     * only if the layer is still selected by then. layer must be non-null.
     */
    public void selectLayer(EditorLayer layer) {
        deselectLayer();
        selectedLayer = layer;
        selectedLayer.setSelected(true);
        buttonContainer.setVisibility(View.INVISIBLE);
        for (EditorLayer eLayer : layers) {
            if (eLayer != null) {
                eLayer.getContainer().setClickable(false);
            }
        }
        layer.getContainer().setClickable(true);
        // new Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (layer != null) {
                        if (layer.selected) {
                            layer.onUpdate();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },100);
    }
    public boolean hasSelectedLayer() {
        return selectedLayer != null;
    }

    /**
     * Makes every layer clickable again and shows the button bar, even when nothing was selected.
     */
    public void deselectLayer() {
        for (EditorLayer layer: layers) {
            if (layer != null) {
                layer.getContainer().setClickable(true);
            }
        }
        if (selectedLayer != null) {
            selectedLayer.setSelected(false);
            selectedLayer = null;
        }
        buttonContainer.setVisibility(View.VISIBLE);
    }

    public EditorLayer getSelectedLayer() {
        return selectedLayer;
    }




    /**
     * Draws canvasContainer at its current on-screen size into a new ARGB_8888 bitmap, so
     * transparent areas keep their alpha. A container with zero width or height makes createBitmap
     * throw.
     */
    public Bitmap captureEditor() {
        Bitmap bitmap = Bitmap.createBitmap(
                canvasContainer.getWidth(),
                canvasContainer.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Lays the container out at its own size first, so the draw uses exactly those bounds.
        canvasContainer.layout(0, 0, canvasContainer.getWidth(), canvasContainer.getHeight());
        canvasContainer.draw(canvas);
        return bitmap;
    }

    /**
     * Hands the callback a bitmap of the canvas. With a transparent background or a factor of 1,
     * the canvas is captured directly. Otherwise the canvas is enlarged on screen and captured one
     * second later, and the editor stays at the scaled size afterwards.
     */
    public void exportAsBitmap(final ThumbnailLoader.ThumbnailLoadListener callback) {
        // The scale comes from the scaling seek bar's current progress (1 while the server turns
        // scaling off), so the common options dialog must have been built before export. createButtonBar does this during initialize.
        final float scale = !EditorImageManager.getInstance(activity).isUseScalingInEditor() ? 1f : EditorImageManager.getInstance(activity).getScalingFactor(scalingSeekBar.getProgress());
        if (isTransparentBackground()) {
            logDebug(" Using transparent background, not using scaling in view");
            // With a transparent background the scale factor is not applied, so the export keeps
            // the on-screen canvas size.
            callback.onLoaded(captureEditor());
        } else if (scale == 1.0f) {
            logDebug("Scale factor is 1, not using scaling in view");
            callback.onLoaded(captureEditor());
        } else {
            Size size = getEditorSize();
            // The target is the canvas minus 1 dp per axis, multiplied by the scale; for example,
            // a 1000-px width with 1 dp = 3 px and a scale of 2 gives about 1994 px.
            final Size scaled = Size.scale(new Size(size.getWidth() - AppUtils.dpToPx(context, 1), size.getHeight() - AppUtils.dpToPx(context, 1)), scale);
            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) canvasContainer.getLayoutParams();
            layoutParams1.width = size.getWidth();
            layoutParams1.height = size.getHeight();
            // setScaleX and setScaleY scale around the view's centre, so these margins move the
            // unscaled container's centre to the centre of the scaled root. For widths of 1000 and
            // 1994, the left margin is 997 - 500 = 497.
            layoutParams1.leftMargin = (scaled.getWidth() / 2 - (size.getWidth() / 2)) + 0;
            layoutParams1.topMargin = (scaled.getHeight() / 2 - (size.getHeight() / 2)) + 0;
            layoutParams1.rightMargin = 0;
            layoutParams1.bottomMargin = 0;
            // Removes the frame and padding set by updateBackgroundState so they do not appear in
            // the exported image.
            zoomLayout.setBackgroundColor(Color.TRANSPARENT);
            zoomLayout.setPadding(0,0,0,0);
            canvasContainer.setLayoutParams(layoutParams1);
            canvasContainer.setScaleX(scale);
            canvasContainer.setScaleY(scale);
            updateRootViewSize(scaled);
            logDebug("Set scale factor : " + scale + " ,, " + size + " ,, " + scaled);
            // Drawing waits one second after the new params and scale are set, so the callback
            // runs on the Handler's thread after exportAsBitmap has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        Bitmap bitmap = Bitmap.createBitmap(
                                scaled.getWidth(),
                                scaled.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        zoomLayout.layout(0, 0, scaled.getWidth(), scaled.getHeight());
                        zoomLayout.draw(canvas);
                        logDebug("exportAsBitmapWithScale : " + scale + ", " + scaled.getWidth() + "," + scaled.getHeight());
                        callback.onLoaded(bitmap);
                }
            },1000);
        }
    }


    /**
     * Writes the current editor to its draft folder: a PNG capture, and config.dat holding the
     * encrypted draft config. It returns whether the config file was written; any exception shows
     * a toast and returns false. Both the capture and the config are taken while savingAsDraft is
     * true.
     */
    public boolean saveAsDraft() {
        logDebug("saveAsDraft : "+savingAsDraft);
        boolean saved = false;
        try {
            savingAsDraft = true;
            File draftDirectory = getDraftDirectory();
            // mkdirs leaves an existing folder in place, so repeated saves in one session target
            // the same folder.
            draftDirectory.mkdirs();
            JSONObject config = createDraftConfig();
            AppUtils.saveBitmap(
                    new File(draftDirectory,
                    ThumbnailLoader.cacheFileName("editor.png")),
                    captureEditor(),
                    Bitmap.CompressFormat.PNG,
                    100);
            // The key string equals the draft folder's name, since both come from creationTime.
            String encryptedConfig = AesCrypto.encrypt(config.toString(),creationTime+"");
            savingAsDraft=false;
            saved = AppUtils.writeTextFile(new File(draftDirectory,"config.dat").getAbsolutePath(),encryptedConfig);
        } catch (Exception e) {
            savingAsDraft=false;
            AppUtils.showShortToast(activity, "Failed to save as template");
        }
        return saved;
    }

    /**
     * Like createEditorConfig, but it adds sessionId (this editor's creationTime) and serialises
     * layers with toJsonForSave. Pencil-sketch and default-watermark layers are skipped, and
     * layerIndex advances only for kept layers, so the array has no gaps.
     */
    protected JSONObject createDraftConfig() throws JSONException {
        JSONObject config = new JSONObject();
        config.put("sessionId",creationTime);
        config.put("maxSize", getMaxSize().toJson());
        config.put("size", getEditorSize().toJson());
        config.put("editorSizeType", editorSizeType.toString());
        config.put("editorLayoutType", editorLayoutType.toString());
        config.put("backgroundColor", backgroundColor);
        // A null pattern removes the key, as JSONObject.put does with null values, so
        // restoreFromSavedConfig falls through to backgroundColor.
        config.put("backgroundPattern", backgroundPattern);
        JSONArray layerConfigurations = new JSONArray();
        int layerIndex = 0;
        for (EditorLayer layer : getLayers()) {
            if (layer instanceof PencilSketchLayer) {
            } else if (layer instanceof DefaultWatermarkLayer) {
            } else {
                layerConfigurations.put(layerIndex, layer.toJsonForSave());
                layerIndex++;
            }
        }
        config.put("layers", layerConfigurations);
        return config;
    }

    /**
     * There is one draft folder per editor creation time (a reopened draft's own), so saving again
     * overwrites it. The dialog warns about this when the folder exists.
     */
    public File getDraftDirectory() {
        return new File(FileUtils.getDraftWorksDir(), creationTime + "");
    }

    /**
     * Uses the same folder naming as getDraftDirectory, but for any session id rather than this
     * editor's own.
     */
    public File getDraftDirectoryById(long id) {
        return new File(FileUtils.getDraftWorksDir(), id + "");
    }

    /**
     * Places a minus button before the seek bar and a plus button after it in the same parent,
     * each 24 dp wide and full height, and narrows the bar by the 48 dp the buttons take. The plus
     * button is inserted first at index + 1, so seekBarIndex still points just before the bar when
     * the minus button goes in.
     */
    protected void addSeekBarButtons(SeekBar seekBar, View.OnClickListener decrementListener, View.OnClickListener incrementListener) {
        ViewGroup parent = ((ViewGroup) seekBar.getParent());
        int seekBarIndex = parent.indexOfChild(seekBar);
        ViewGroup.LayoutParams seekBarParams = seekBar.getLayoutParams();
        seekBarParams.width = seekBarParams.width - (AppUtils.dpToPx(context, 24 * 2));
        seekBar.setLayoutParams(seekBarParams);
        final View incrementButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
        incrementButton.setOnClickListener(incrementListener);
        parent.addView(incrementButton, seekBarIndex + 1);
        ViewGroup.LayoutParams incrementButtonLayoutParams = incrementButton.getLayoutParams();
        incrementButtonLayoutParams.width = AppUtils.dpToPx(context, 24);
        incrementButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        incrementButton.setLayoutParams(incrementButtonLayoutParams);
        final View decrementButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
        decrementButton.setOnClickListener(decrementListener);
        parent.addView(decrementButton, seekBarIndex);
        ViewGroup.LayoutParams decrementButtonLayoutParams = decrementButton.getLayoutParams();
        decrementButtonLayoutParams.width = AppUtils.dpToPx(context, 24);
        decrementButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        decrementButton.setLayoutParams(decrementButtonLayoutParams);
    }

    /**
     * Both conditions are needed: choosing a pattern leaves backgroundColor as it was, so a
     * transparent colour combined with a pattern does not count as transparent.
     */
    public boolean isTransparentBackground() {
        return backgroundColor == Color.TRANSPARENT && backgroundPattern == null;
    }

    public void logDebug(String log) {
        AppUtils.logValues(getClass().getSimpleName(), new String[]{log});
    }


    /**
     * Returns true when a selection was cleared and false when there was none.
     */
    public boolean deselectIfSelected() {
        if (getSelectedLayer() != null) {
            deselectLayer();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the editor from a config made by createEditorConfig or createDraftConfig, in this
     * order: size, then pattern or colour, then each layer by its className. Only configs flagged
     * isFromDraftTemplate restore sessionId, which also makes isFromDraft true. maxSize is not
     * read back, so it keeps the constructor's value. A missing size or layers entry throws
     * JSONException, which initialize logs.
     */
    public void restoreFromSavedConfig() throws JSONException {
        boolean isFromDraftTemplate = savedConfig.optBoolean("isFromDraftTemplate",false);
        if (isFromDraftTemplate) {
            sessionId = savedConfig.getLong("sessionId");
            // saving again writes the reopened draft's own folder, under its own key
            creationTime = sessionId;
        }
        updateRootViewSize(Size.fromJson(savedConfig.getJSONObject("size")));
        // The pattern key is present only when a pattern was set, because put with a null value
        // drops the key; otherwise the stored colour applies.
        if (savedConfig.has("backgroundPattern")) {
            setBackgroundPattern(savedConfig.getString("backgroundPattern"));
        } else if (savedConfig.has("backgroundColor")) {
            setBackgroundColor(savedConfig.getInt("backgroundColor"));
        }
        try {
            updateBackgroundState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray layerConfigurations = savedConfig.getJSONArray("layers");
        EditorLayer.LayerListener listener = (EditorLayer.LayerListener) activity;
        for (int i=0;i<layerConfigurations.length();i++) {
            JSONObject layerConfiguration = layerConfigurations.getJSONObject(i);
            logDebug("layerConfiguration : " + layerConfiguration);
            // Entries without a className are skipped.
            if (layerConfiguration.has("className")) {
                String className = layerConfiguration.getString("className");
                EditorLayer layer = null;
                switch (className) {
                    // unknown class names are restored as clip art layers
                    case "ClipArtLayer":
                    default:
                        layer = new ClipArtLayer(this,null,layerConfiguration,listener);
                        break;
                    case "CharacterLayer":
                        layer = new CharacterLayer(this,null,layerConfiguration,listener);
                        break;

                    case "WatermarkLayer":
                        layer = new WatermarkLayer(this,null,layerConfiguration,listener);
                        break;

                    case "BackgroundFrameLayer":
                        layer = new BackgroundFrameLayer(this,null,layerConfiguration,listener);
                        break;

                    case "ImageLayer": {
                        layer = new ImageLayer(this,null,layerConfiguration,listener);
                        break;
                    }

                    case "TextLayer": {
                        layer = new TextLayer(this,null,layerConfiguration,listener);
                        break;
                    }
                    case "TaggedImageLayer": {
                        layer = new TaggedImageLayer(this,null,layerConfiguration,listener);
                        break;
                    }
                }
                logDebug("Added layer "+layer);
                if (layer != null) {
                    addLayer(layer);
                }
            }
        }
    }

    /**
     * Stores the live-session config under "editorConfiguration"; if a JSONException occurs, it is
     * printed and nothing is stored.
     */
    public void saveInstanceState(Bundle outState) {
        try {
            outState.putString("editorConfiguration", createEditorConfig().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getEditorConfig() throws JSONException{
        return createEditorConfig();
    }

    /**
     * Serialises the size, the type names, the background and each layer's toJson in list order,
     * bottom first, so a restore re-adds the layers with the same stacking. Default watermark and
     * pencil-sketch layers are left out; initialize adds a fresh watermark when one is needed.
     */
    protected JSONObject createEditorConfig() throws JSONException {
        JSONObject config = new JSONObject();
        config.put("maxSize", getMaxSize().toJson());
        config.put("size", getEditorSize().toJson());
        config.put("editorSizeType", editorSizeType.toString());
        config.put("editorLayoutType", editorLayoutType.toString());
        config.put("backgroundColor", backgroundColor);
        config.put("backgroundPattern", backgroundPattern);
        JSONArray layerConfigurations = new JSONArray();
        int layerIndex = 0;
        for (EditorLayer layer : getLayers()) {
            if (layer instanceof DefaultWatermarkLayer) {
            } else if (layer instanceof PencilSketchLayer) {
            } else {
                layerConfigurations.put(layerIndex, layer.toJson());
                layerIndex++;
            }
        }
        config.put("layers", layerConfigurations);
        return config;
    }


    /**
     * Shows the reset-to-default hint at most once per editor.
     */
    public void showResetTutorial(){
        if(!resetTutorialShown) {
            resetTutorialShown = true;
            AppUtils.showLongToast(activity, activity.getResources().getString(R.string.resetDefaultValueOfLayerOptionTutorialTitle));
        }
    }

    /**
     * A boolean shared preference that defaults to false and is not tied to any editor instance.
     */
    public static Boolean isMemeImagesDisabled(Context context) {
        return AppUtils.getBooleanPreference(context, "IS_MEME_IMAGES_DISABLED_STR", false);
    }

    public static void setMemeImagesDisabled(Context context, boolean isDisabled) {
        AppUtils.putBooleanPreference(context, "IS_MEME_IMAGES_DISABLED_STR", isDisabled);
    }

    public void setActive(boolean active) {
        this.active = active;
        if (this.active) {
            instance = null;
        }
    }

    public boolean isActive() {
        return active;
    }


    /**
     * True only for editors restored from a config flagged isFromDraftTemplate that carries a
     * positive sessionId.
     */
    public boolean isFromDraft() {
        return sessionId>0;
    }
}
