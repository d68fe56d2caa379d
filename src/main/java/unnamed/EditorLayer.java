/*
 * Abstract base for one movable layer on an editor canvas. Each layer owns a FrameLayout container
 * that is positioned by its left and top margins and holds a content view supplied by a subclass,
 * plus a button panel that is added to the editor's root frame. Selecting a layer attaches the
 * drag listener, shows the inline handles and panel, and opens option popups for opacity, border,
 * rotation and position; each popup is built once and its field is non-null only while it is
 * showing. Style state (background, border, opacity, rotations) is applied to the content view and
 * written to JSON, and the restore and preset methods read the same keys back. A subclass must
 * call init() after construction and assign sizeLayoutParams before setSize runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold both the views this class builds and the style state that applyBackground,
 * the setters and the JSON methods share.
 */
public abstract class EditorLayer {
    /**
     * Shared by every layer: setBorderColor writes it, and borderColor copies it when a layer is
     * constructed, so a new layer starts with the last border color picked on any layer.
     */
    public static int defaultBorderColor = Color.BLACK;
    EditorCore editor;
    FrameLayout container;
    protected Context context;
    protected LayerType layerType;
    /**
     * Random id from generateId, replaced by the saved id in restoreFromSavedState and
     * restoreFromSnapshot; equals compares layers only by this value.
     */
    protected int id;
    protected boolean selected;

    LayerListener listener;
    protected View buttonPanel;
    protected LinearLayout buttonPanelControls;
    protected LinearLayout commonOptionsControls;
    FrameLayout.LayoutParams containerLayoutParams;
    /**
     * When true, moveToClamped skips the editor bounds, but setPosition still raises negative
     * coordinates to 0.
     */
    protected boolean canGoOutsideEditor = false;
    protected FrameLayout.LayoutParams sizeLayoutParams;
    protected ImageView resizeHandle;
    protected ImageView optionsHandle;
    /**
     * Static, so it is shared by all layers and recomputed as 30dp by each constructor.
     */
    protected static int handleSize;
    protected ImageView rotateHandle;
    View.OnTouchListener touchListener;
    /**
     * Largest left and top margins that keep the layer inside the editor, computed by
     * updateBounds; null until first computed, and it goes stale after a resize until a drag
     * starts or the position popup opens.
     */
    Point bounds = null;
    /**
     * Container rotation in degrees; float because the rotate handle reads it back from
     * container.getRotation().
     */
    float rotation = 0;
    protected View backButton;
    protected View optionsButton;
    protected LinearLayout commonOptionsContainer = null;

    protected SeekBar opacitySeekBar = null;
    /**
     * Alpha in the range 0 to 1, applied only to the content view.
     */
    protected float opacity = 1f;
    Popup commonOptionsPopup;
    View rotationXView;
    View rotationYView;
    protected View backgroundColorButton;
    /**
     * Starting background color; showBackgroundColorPicker checks for this exact value to choose
     * the picker's initial color.
     */
    protected int backgroundColor = 0x591818;

    protected LinearLayout borderOptionsContainer = null;
    protected SeekBar borderWidthSeekBar = null;
    /**
     * Stroke width in pixels, 0 to 24 on the seek bar; 0 makes applyBackground use a plain color
     * instead of a stroked drawable.
     */
    protected int borderWidth = 0;

    protected SeekBar cornerRadiusSeekBar = null;
    /**
     * Corner radius in pixels, 0 to 16 on the seek bar; only drawn when borderWidth is not 0.
     */
    protected int cornerRadius = 0;

    Popup borderPopup;
    protected int borderColor = defaultBorderColor;
    protected View borderButton;
    protected LinearLayout rotationOptionsContainer = null;
    protected SeekBar rotationSeekBar = null;

    Popup rotationPopup;
    View fullSizeView;
    protected View rotationButton;
    protected LinearLayout positionOptionsContainer = null;
    Popup positionPopup;
    protected View positionButton;
    /**
     * moveHandler, moveRunnable and longClickOngoing are shared between the arrow-button touch
     * listener and the position popup's dismiss listener so either can stop a held move.
     */
    Handler moveHandler;
    Runnable moveRunnable;
    boolean longClickOngoing = false;
    protected View duplicateButton;
    protected View deleteButton;
    protected View panelDuplicateButton;
    View panelDeleteButton;
    protected Size initialSize;


    /**
     * Draws a random id; if the editor already holds a layer with that id, one more id is drawn.
     */
    public void generateId() {
        this.id = AppUtils.randomInt(100, 10000);
        if (editor.findLayerById(this.id) != null) {
            this.id = AppUtils.randomInt(100, 10000);
        }
    }

    /**
     * editor is assigned before generateId because generateId asks the editor for an existing
     * layer with the drawn id.
     */
    public EditorLayer(EditorCore editor, LayerType layerType, LayerListener listener) {
        this.editor = editor;
        generateId();
        this.context = editor.getContext();
        this.layerType = layerType;
        this.listener = listener;
        this.canGoOutsideEditor = false;
        handleSize = AppUtils.dpToPx(this.context, 30);
    }

    protected JSONObject restoreJson;
    protected JSONObject savedInstanceJson;


    /**
     * Only stores the two JSON objects; nothing is applied here, restoreFromSnapshot and
     * restoreFromSavedState read them later.
     */
    public EditorLayer(EditorCore editor, LayerType layerType, JSONObject restoreJson, JSONObject serializeJson, LayerListener listener) {
        this(editor, layerType, listener);
        this.restoreJson = restoreJson;
        this.savedInstanceJson = serializeJson;

    }

    /**
     * Builds the container first and then the panel with all popup contents; the panel is attached
     * to editor.rootFrame, while the container is not added to any parent in this class.
     */
    protected void init() {
        createContainer();
        initButtonPanel();
    }

    /**
     * The same containerLayoutParams instance is later changed by setPosition and read by
     * getPosition, so its margins are the layer's position. The drag listener is only created
     * here; applySelection attaches it while the layer is selected, and the click listener handles
     * taps otherwise.
     */
    protected void createContainer() {
        container = new FrameLayout(context);
        containerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerLayoutParams);
        container.setClipChildren(true);
        container.setClipToPadding(true);
        touchListener = new MoveTouchListener();
        container.setOnClickListener(new ContainerClickListener());
    }

    /**
     * Example: editor 1080x1920, layer 400x200, padding 0 gives bounds (680, 1720). If the layer
     * is larger than the editor, a component goes negative.
     */
    protected void updateBounds() {
        this.bounds = new Point(editor.getEditorSize().getWidth() - getSize().getWidth() - getPadding() * 2, editor.getEditorSize().getHeight() - getSize().getHeight() - getPadding() * 2);
    }

    /**
     * Clamps x to [0, bounds.x] and y to [0, bounds.y]. If a bound is negative, the first branch
     * moves the value to that negative bound and setPosition then raises it to 0; for example
     * bounds.x = -100 and x = 50 ends at x = 0.
     */
    protected void moveToClamped(int x, int y) {
        if (bounds == null) updateBounds();
        if (canGoOutsideEditor) {
            setPosition(new Point(x, y));
        } else {
            if (x > bounds.x) {
                x = bounds.x;
            } else if (x < 0) {
                x = 0;
            }
            if (y > bounds.y) {
                y = bounds.y;
            } else if (y < 0) {
                y = 0;
            }
            setPosition(new Point(x, y));
        }
    }

    /**
     * Returns a new Point on each call, so callers may change it before passing it to setPosition.
     */
    public Point getPosition() {
        return new Point(containerLayoutParams.leftMargin, containerLayoutParams.topMargin);
    }

    /**
     * Negative values are raised to 0 in the Point passed in, then the margins are written and the
     * params are set again so the container is laid out at the new spot.
     */
    public void setPosition(Point position) {
        if (position.x < 0) position.x = 0;
        if (position.y < 0) position.y = 0;
        containerLayoutParams.leftMargin = position.x;
        containerLayoutParams.topMargin = position.y;
        container.setLayoutParams(containerLayoutParams);
    }

    /**
     * Order of addView sets the drawing order inside the container: the resize handle, added last,
     * draws above the other two. setSelected calls this lazily the first time.
     */
    protected void addInlineButtons() {
        addOptionsHandle();
        addRotateHandle();
        addResizeHandle();
    }

    /**
     * Shows the resize and options handles; the rotate handle is set GONE here just as in
     * hideInlineButtons.
     */
    protected void showInlineButtons() {
        rotateHandle.setVisibility(View.GONE);
        resizeHandle.setVisibility(View.VISIBLE);
        optionsHandle.setVisibility(View.VISIBLE);
    }

    protected void hideInlineButtons() {
        rotateHandle.setVisibility(View.GONE);
        resizeHandle.setVisibility(View.GONE);
        optionsHandle.setVisibility(View.GONE);
    }

    /**
     * A square of handleSize pinned to the container's top right corner, driven by
     * RotateTouchListener.
     */
    protected void addRotateHandle() {
        rotateHandle = new ImageView(context);
        FrameLayout.LayoutParams rotationLayoutParams = new FrameLayout.LayoutParams(handleSize, handleSize);
        rotationLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        rotateHandle.setLayoutParams(rotationLayoutParams);
        rotateHandle.setBackgroundResource(R.drawable.ic_rotate_black);
        container.addView(rotateHandle);
        rotateHandle.setOnTouchListener(new RotateTouchListener());
    }

    /**
     * Layout params are read after addView because inflating with a null root leaves them unset,
     * and FrameLayout supplies default FrameLayout.LayoutParams when the view is added. The handle
     * is a 24dp square at the top left that opens the common options popup.
     */
    protected void addOptionsHandle() {
        optionsHandle = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_common_options_button, null, false);
        container.addView(optionsHandle);
        FrameLayout.LayoutParams resizeLayoutParams = (FrameLayout.LayoutParams) optionsHandle.getLayoutParams();
        resizeLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        resizeLayoutParams.width = AppUtils.dpToPx(context, 24);
        resizeLayoutParams.height = AppUtils.dpToPx(context, 24);
        resizeLayoutParams.leftMargin = 0;
        resizeLayoutParams.topMargin = 0;
        optionsHandle.setLayoutParams(resizeLayoutParams);
        optionsHandle.setOnClickListener(new OpacityClickListener());
    }

    /**
     * A square of handleSize at the bottom right corner; its touch listener feeds drag distances
     * to resizeBy.
     */
    protected void addResizeHandle() {
        resizeHandle = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_button, null, false);
        container.addView(resizeHandle);
        FrameLayout.LayoutParams resizeLayoutParams = (FrameLayout.LayoutParams) resizeHandle.getLayoutParams();
        resizeLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        resizeLayoutParams.width = handleSize;
        resizeLayoutParams.height = handleSize;
        resizeLayoutParams.rightMargin = AppUtils.dpToPx(context, 0);
        resizeLayoutParams.bottomMargin = AppUtils.dpToPx(context, 0);
        resizeHandle.setLayoutParams(resizeLayoutParams);
        resizeHandle.setOnTouchListener(new ResizeTouchListener());
    }

    /**
     * The panel starts hidden and is shown by applySelection. commonOptionsControls must exist
     * before addOptionsButton, because initCommonOptionsPopup adds it to the popup container; the
     * buttons added after that call still land in the same row. The call order sets the button
     * order in buttonPanelControls and in commonOptionsControls.
     */
    protected void initButtonPanel() {
        buttonPanel = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_button_panel, null);
        buttonPanel.setVisibility(View.GONE);
        buttonPanelControls = (LinearLayout) buttonPanel.findViewById(R.id.llLayerButtonPanelControls);

        commonOptionsControls = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_common_option_popup_controls_, null, false);
        addBackButton();
        addPanelDeleteButton();
        addPanelDuplicateButton();
        addOptionsButton();
        addBackgroundColorButton();
        addBorderButton();
        addRotationOptionsButton();
        addPositionOptionsButton();
        addDuplicateButton();
        addDeleteButton();
        addDuplicateButtonToPanel();
        editor.rootFrame.addView(buttonPanel);
    }

    /**
     * Reports the back action to the listener; the layer itself changes nothing.
     */
    protected void addBackButton() {
        backButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_back_button, null);
        buttonPanelControls.addView(backButton);

        backButton.setOnClickListener(new BackButtonListener());
    }

    /**
     * The button's layout params exist only after addView, so the 5dp left margin is set
     * afterwards.
     */
    protected void addDeleteButton() {
        deleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button_inside_popup1, null);
        commonOptionsControls.addView(deleteButton);
        LinearLayout.LayoutParams widthLayoutParams = (LinearLayout.LayoutParams) deleteButton.getLayoutParams();
        widthLayoutParams.leftMargin = AppUtils.dpToPx(context, 5);
        deleteButton.setMinimumWidth(AppUtils.dpToPx(context, 50));
        deleteButton.setOnClickListener(new DeleteClickListener());
    }

    /**
     * Added hidden (GONE), like the panel duplicate button.
     */
    protected void addDuplicateButton() {
        duplicateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button_inside_popup1, null);
        duplicateButton.setVisibility(View.GONE);
        commonOptionsControls.addView(duplicateButton);
        LinearLayout.LayoutParams widthLayoutParams = (LinearLayout.LayoutParams) duplicateButton.getLayoutParams();
        widthLayoutParams.leftMargin = AppUtils.dpToPx(context, 5);
        duplicateButton.setMinimumWidth(AppUtils.dpToPx(context, 50));
        duplicateButton.setOnClickListener(new DuplicateClickListener());
    }

    /**
     * Adds a second hidden duplicate button to commonOptionsControls with the same listener;
     * afterwards duplicateButton refers to this one.
     */
    protected void addDuplicateButtonToPanel() {
        duplicateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button_inside_popup1, null);
        duplicateButton.setVisibility(View.GONE);
        commonOptionsControls.addView(duplicateButton);
        LinearLayout.LayoutParams widthLayoutParams = (LinearLayout.LayoutParams) duplicateButton.getLayoutParams();
        widthLayoutParams.leftMargin = AppUtils.dpToPx(context, 5);
        duplicateButton.setMinimumWidth(AppUtils.dpToPx(context, 50));
        duplicateButton.setOnClickListener(new DuplicateClickListener());
    }

    /**
     * Opens the background color picker after closing the common options popup.
     */
    protected void addBackgroundColorButton() {
        backgroundColorButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_background_color_button1, null);
        commonOptionsControls.addView(backgroundColorButton);
        LinearLayout.LayoutParams widthLayoutParams = (LinearLayout.LayoutParams) backgroundColorButton.getLayoutParams();
        widthLayoutParams.leftMargin = AppUtils.dpToPx(context, 5);
        backgroundColorButton.setMinimumWidth(AppUtils.dpToPx(context, 50));
        backgroundColorButton.setOnClickListener(new BackgroundColorClickListener());
    }


    /**
     * Resets opacity to 1 before the popup contents are built, so the opacity seek bar starts at
     * full when first shown.
     */
    protected void addOptionsButton() {
        opacity = 1f;
        optionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_common_options_button, null);
        buttonPanelControls.addView(optionsButton);

        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("imgButtonPanelOpacityButtonClicked : " + EditorLayer.this);
                showCommonOptionsPopup();
            }
        });

        initCommonOptionsPopup();
    }

    /**
     * Rows stack in call order: opacity, bring to front or send to back, full width or height,
     * then the button row from commonOptionsControls.
     */
    protected void initCommonOptionsPopup() {
        commonOptionsContainer = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_options, null);
        addOpacityOption();
        addBringFrontBackOptions();
        addFullSizeOptions();
        commonOptionsContainer.addView(commonOptionsControls);
    }

    protected void addBringFrontBackOptions() {
        View view = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_bring_to_front_and_send_to_back, null);
        view.findViewById(R.id.tvLayerOptionItemBringToFront).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.w("msg", "bringToFront");
                bringToFront();

            }
        });
        view.findViewById(R.id.tvLayerOptionItemSendToBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("msg", "sendToBack");
                sendToBack();
            }
        });


        commonOptionsContainer.addView(view);
    }

    /**
     * Moves the layer one step up in editor.layers, not straight to the top. Example with 5
     * layers: index 2 is removed and reinserted at 3. Index+1 stays valid after removal because
     * index is below size-1; a layer already last is left as is. The layer is reselected after the
     * move.
     */
    public void bringToFront() {
        int index = editor.indexOfLayer(this);
        Log.w("msg", "bringToFront " + index);
        Log.w("msg", "bringToFront " + editor.layers.size());
        if (index != editor.layers.size() - 1) {
            editor.removeLayer(this);
            editor.insertLayer(this, index+1);
            editor.selectLayer(this);
        }
    }

    /**
     * Moves the layer one step down; example: index 3 is removed and reinserted at 2. A layer at
     * index 0 is left in place.
     */
    public void sendToBack() {
        int index = editor.indexOfLayer(this);
        Log.w("msg", "sendToBack " + index);
        if (index != 0) {
            editor.removeLayer(this);
            editor.insertLayer(this, index-1);
            editor.selectLayer(this);
        }
    }

    /**
     * The label's original text is kept in its tag so setLabel can rebuild "name (value)" on each
     * change. Progress 0 to 100 maps to opacity progress/100, for example 40 gives 0.4.
     */
    protected void addOpacityOption() {
        final View view = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_opacity, null);
        final TextView label = (TextView) view.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }

        opacitySeekBar = (SeekBar) view.findViewById(R.id.sbOpacity);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setLabel(label, String.valueOf(progress / 100f));

                // Only user drags change the opacity; programmatic setProgress calls, such as from
                // onOpacityPopupShown, update the label alone.
                if (fromUser) {
                    setOpacity(progress / 100f);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dims the popup while dragging so the layer behind it stays visible.
                dimForPopup(commonOptionsPopup, view);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(commonOptionsPopup, view);
            }
        });
        opacitySeekBar.setMax(100);
        opacitySeekBar.incrementProgressBy(5);
        view.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setProgress fires the listener with fromUser false, so setOpacity is called
                // directly to apply the reset.
                opacitySeekBar.setProgress(100);
                setOpacity(1f);
            }
        });

        addSeekBarButtons(opacitySeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The minus and plus buttons step by the seek bar's key increment and return early
                // at 0 or at the maximum.
                int currentValue = opacitySeekBar.getProgress();
                if (currentValue == 0) return;
                int newValue = currentValue - opacitySeekBar.getKeyProgressIncrement();
                opacitySeekBar.setProgress(newValue);
                setOpacity(newValue / 100f);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = opacitySeekBar.getProgress();
                if (currentValue == opacitySeekBar.getMax()) return;
                int newValue = currentValue + opacitySeekBar.getKeyProgressIncrement();
                opacitySeekBar.setProgress(newValue);
                setOpacity(newValue / 100f);

            }
        });


        commonOptionsContainer.addView(view);
    }

    protected abstract void onCreate();

    /**
     * Alpha goes on the content view, not the container, so the handles and selection frame keep
     * full opacity.
     */
    protected void setOpacity(float newOpacity) {
        this.opacity = newOpacity;
        log("Setting new alpha (" + newOpacity + ") : " + opacity);
        getContentView().setAlpha(opacity);
    }

    /**
     * Progress 0 to 360 maps to -180 to 180 degrees by subtracting 180; for example progress 270
     * gives 90 degrees, and the reset button puts progress at 180 for 0 degrees.
     */
    protected void addRotationOption() {
        final View view = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation, null);
        final TextView label = (TextView) view.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }

        rotationSeekBar = (SeekBar) view.findViewById(R.id.sbRotation);
        rotationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int actualProgress = progress - 180;
                setLabel(label, String.valueOf(actualProgress));

                if (fromUser) {
                    setRotation(actualProgress);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimForPopup(rotationPopup, view);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(rotationPopup, view);
            }
        });
        rotationSeekBar.setMax(360);
        rotationSeekBar.incrementProgressBy(2);
        view.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotationSeekBar.setProgress(180);
                setRotation(0);
            }
        });

        addSeekBarButtons(rotationSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = rotationSeekBar.getProgress();
                if (currentValue == 0) return;
                int newValue = currentValue - rotationSeekBar.getKeyProgressIncrement();
                rotationSeekBar.setProgress(newValue);
                setRotation(newValue - 180);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = rotationSeekBar.getProgress();
                if (currentValue == rotationSeekBar.getMax()) return;
                int newValue = currentValue + rotationSeekBar.getKeyProgressIncrement();
                rotationSeekBar.setProgress(newValue);
                setRotation(newValue - 180);

            }
        });

        rotationOptionsContainer.addView(view);
    }

    /**
     * Rotates the whole container, so the handles and selection frame turn with the content,
     * unlike setRotationX and setRotationY which tilt only the content view.
     */
    protected void setRotation(int newRotation) {
        rotation = newRotation;
        log("Setting new rotation (" + newRotation + ") : " + newRotation);
        container.setRotation(rotation);
    }


    /**
     * Tilt around the horizontal axis in degrees, -180 to 180 from its seek bar.
     */
    protected int rotationX = 0;
    protected SeekBar rotationXSeekBar;

    /**
     * Same mapping as addRotationOption; the row view is kept in rotationXView so the dimming
     * calls can highlight it.
     */
    protected void addRotationXOption() {
        rotationXView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_x, null);
        final TextView label = (TextView) rotationXView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }

        rotationXSeekBar = (SeekBar) rotationXView.findViewById(R.id.sbRotationX);
        rotationXSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int actualProgress = progress - 180;
                setLabel(label, String.valueOf(actualProgress));

                if (fromUser) {
                    setRotationX(actualProgress);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimForPopup(rotationPopup, rotationXView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(rotationPopup, rotationXView);
            }
        });
        rotationXSeekBar.setMax(360);
        rotationXSeekBar.incrementProgressBy(2);
        rotationXView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotationXSeekBar.setProgress(180);
                setRotationX(0);
            }
        });

        addSeekBarButtons(rotationXSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = rotationXSeekBar.getProgress();
                if (currentValue == 0) return;
                int newValue = currentValue - rotationXSeekBar.getKeyProgressIncrement();
                rotationXSeekBar.setProgress(newValue);
                setRotationX(newValue - 180);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = rotationXSeekBar.getProgress();
                if (currentValue == rotationXSeekBar.getMax()) return;
                int newValue = currentValue + rotationXSeekBar.getKeyProgressIncrement();
                rotationXSeekBar.setProgress(newValue);
                setRotationX(newValue - 180);

            }
        });

        rotationOptionsContainer.addView(rotationXView);
    }

    /**
     * Tilts only the content view; the container and its handles stay flat.
     */
    protected void setRotationX(int newRotationX) {
        rotationX = newRotationX;
        log("Setting new newRotationX (" + rotationX + ") : " + newRotationX);
        getContentView().setRotationX(rotationX);
    }

    protected int rotationY = 0;
    protected SeekBar rotationYSeekBar;

    /**
     * Same mapping as the X option, applied through setRotationY.
     */
    protected void addRotationYOption() {
        rotationYView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_y, null);
        final TextView label = (TextView) rotationYView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }

        rotationYSeekBar = (SeekBar) rotationYView.findViewById(R.id.sbRotationY);
        rotationYSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int actualProgress = progress - 180;
                setLabel(label, String.valueOf(actualProgress));

                if (fromUser) {
                    setRotationY(actualProgress);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimForPopup(rotationPopup, rotationYView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(rotationPopup, rotationYView);
            }
        });
        rotationYSeekBar.setMax(360);
        rotationYSeekBar.incrementProgressBy(2);
        rotationYView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotationYSeekBar.setProgress(180);
                setRotationY(0);
            }
        });

        addSeekBarButtons(rotationYSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = rotationYSeekBar.getProgress();
                if (currentValue == 0) return;
                int newValue = currentValue - rotationYSeekBar.getKeyProgressIncrement();
                rotationYSeekBar.setProgress(newValue);
                setRotationY(newValue - 180);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = rotationYSeekBar.getProgress();
                if (currentValue == rotationYSeekBar.getMax()) return;
                int newValue = currentValue + rotationYSeekBar.getKeyProgressIncrement();
                rotationYSeekBar.setProgress(newValue);
                setRotationY(newValue - 180);

            }
        });

        rotationOptionsContainer.addView(rotationYView);
    }

    protected void setRotationY(int newRotationY) {
        rotationY = newRotationY;
        log("Setting new newRotationX (" + newRotationY + ") : " + newRotationY);
        getContentView().setRotationY(rotationY);
    }

    /**
     * The subclass's view inside the container; it carries the size, alpha, background, padding
     * and 3D tilt, and placePopup anchors popups to it.
     */
    protected abstract View getContentView();


    protected abstract Size getDefaultSize();

    /**
     * Each row calls the matching full-size method, which saves state before changing geometry.
     */
    protected void addFullSizeOptions() {
        fullSizeView = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_use_full_width_or_height, null);
        fullSizeView.findViewById(R.id.tvLayerOptionItemUseFullWidth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                useFullWidth();

            }
        });
        fullSizeView.findViewById(R.id.tvLayerOptionItemUseFullHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                useFullHeight();

            }
        });
        commonOptionsContainer.addView(fullSizeView);
    }

    /**
     * commitState runs before the change. x becomes 0 and the width becomes the editor width while
     * the height is kept, for example a 400x300 layer in a 1080-wide editor becomes 1080x300 at x
     * 0.
     */
    public void useFullWidth() {
        commitState();
        Point pos = getPosition();
        pos.x = 0;
        setPosition(pos);
        setSize(new Size(editor.getEditorSize().getWidth(), getSize().getHeight()));
    }

    /**
     * Same as useFullWidth on the vertical axis: y becomes 0 and the height becomes the editor
     * height.
     */
    public void useFullHeight() {
        commitState();
        Point pos = getPosition();
        pos.y = 0;
        setPosition(pos);
        setSize(new Size(getSize().getWidth(), editor.getEditorSize().getHeight()));
    }

    /**
     * While backgroundColor still holds its starting value, the picker opens on 0xff2e94b8. A
     * selection equal to 0xff2e94b8 is neither applied nor added to recent colors, and cancel
     * changes nothing.
     */
    protected void showBackgroundColorPicker() {
        int color = backgroundColor;
        if (color == 0x591818) color = 0xff2e94b8;
        new ColorPickerView(editor, color, true, new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorSelected(ColorPicker picker, int color) {
                if (color != 0xff2e94b8) {
                    ColorPickerView.addRecentColor(color);

                    setBackgroundColor(color);

                }
            }

            @Override
            public void onCancel(ColorPicker picker) {

            }
        }).styleColorSquare();
    }

    protected void setBackgroundColor(int background) {
        this.backgroundColor = background;
        applyBackground();
    }


    /**
     * Dismisses only the common options popup and reports whether it was showing; its dismiss
     * listener then sets the field to null.
     */
    protected boolean dismissPopups() {
        boolean result = false;
        if (commonOptionsPopup != null) {
            commonOptionsPopup.dismiss();
            result = true;
        }
        return result;
    }

    /**
     * commonOptionsPopup is non-null only while shown, so a second click while it is open is
     * ignored. On dismiss the container is removed from its parent so the same view can be added
     * to the next popup, since a view can have only one parent.
     */
    protected void showCommonOptionsPopup() {

        if (commonOptionsPopup == null) {
            commonOptionsPopup = new Popup(editor.activity)
                    .setContentView(commonOptionsContainer)
                    .setDimColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setShowAnimation(200, 0.3f, 1f).setDismissAnimation(200, 1f, 0.0f)
                    .setDismissOnTouchOutside(true)
                    .setFocusable(false)
                    .setOnShowListener(new Popup.OnPopupShowListener() {
                        @Override
                        public void onShow() {
                            onOpacityPopupShown();
                        }

                    })
                    .setOnDismissListener(new Popup.OnPopupDismissListener() {
                        @Override
                        public void onDismiss() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) commonOptionsContainer.getParent()).removeView(commonOptionsContainer);

                            commonOptionsPopup = null;
                        }
                    })
                    .setOffset(0, 0)
                    .setMargin(0, 0)
                    .setBackgroundColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent));
            placePopup(commonOptionsPopup, AppUtils.dpToPx(context, 240));

            commonOptionsPopup.show();

        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Finds the container's visible rect on screen and anchors the popup to the content view on
     * side 1 when more than desiredHeight is free below, else on side 0 when that much is free
     * above. Example: screen height 1920 and rect bottom 1000 leave 920 below, enough for 720. If
     * neither side fits, a fixed spot is used: x is the layer x plus two handle sizes and y is
     * handleSize plus desiredHeight.
     */
    protected void placePopup(Popup popup, int desiredHeight) {
        Rect imgRect = new Rect();
        container.getGlobalVisibleRect(imgRect);
        int spaceBelow = FbbApplication.getDisplayMetrics().heightPixels - imgRect.bottom;
        if (spaceBelow > desiredHeight) {
            popup.setAnchorSide(1);
            popup.setAnchor(getContentView());
        } else if (imgRect.top > desiredHeight) {
            popup.setAnchorSide(0);
            popup.setAnchor(getContentView());
        } else {
            popup.setAnchorSide(1);
            popup.setLocation(new int[]{getPosition().x + handleSize * 2, handleSize + desiredHeight});
        }
    }

    /**
     * Syncs the seek bar to the current opacity, truncating: 0.5 becomes progress 50. The listener
     * sees fromUser false, so only the label changes.
     */
    protected void onOpacityPopupShown() {
        log("sbOpacity : onShow : " + (int) (opacity * 100f));
        opacitySeekBar.setProgress((int) (opacity * 100f));
    }

    /**
     * The border button sits in the common options popup's button row, so that popup is closed
     * before the border popup opens.
     */
    protected void addBorderButton() {
        final View view = borderButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_border_options_button, null);
        commonOptionsControls.addView(view);
        LinearLayout.LayoutParams widthLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        widthLayoutParams.leftMargin = AppUtils.dpToPx(context, 5);
        view.setMinimumWidth(AppUtils.dpToPx(context, 50));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // dismiss first if popup already shown
                dismissPopups();
                showBorderPopup();
            }
        });
        initBorderOptions();
    }


    /**
     * Rows are added in order: width, corner radius, then color.
     */
    protected void initBorderOptions() {
        borderOptionsContainer = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_options, null);
        addBorderWidthOption();
        addCornerRadiusOption();
        addBorderColorOption();
    }

    /**
     * Border width runs from 0 to 24 pixels; the label shows the raw progress value.
     */
    protected void addBorderWidthOption() {

        final View view = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_width, null);
        final TextView label = (TextView) view.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }

        borderWidthSeekBar = (SeekBar) view.findViewById(R.id.sbBorderWidth);
        borderWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setLabelValue(label, progress);

                if (fromUser) {
                    setBorderWidth(progress);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dims the border popup while the width is being dragged.
                dimForPopup(borderPopup, view);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(borderPopup, view);
            }
        });
        borderWidthSeekBar.setMax(24);
        borderWidthSeekBar.incrementProgressBy(2);
        view.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                borderWidthSeekBar.setProgress(0);
                setBorderWidth(0);
            }
        });

        addSeekBarButtons(borderWidthSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = borderWidthSeekBar.getProgress();
                if (currentValue == 0) return;
                int newValue = currentValue - borderWidthSeekBar.getKeyProgressIncrement();
                borderWidthSeekBar.setProgress(newValue);
                setBorderWidth(newValue);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = borderWidthSeekBar.getProgress();
                if (currentValue == borderWidthSeekBar.getMax()) return;
                int newValue = currentValue + borderWidthSeekBar.getKeyProgressIncrement();
                borderWidthSeekBar.setProgress(newValue);
                setBorderWidth(newValue);

            }
        });


        borderOptionsContainer.addView(view);
    }

    /**
     * Rebuilds the whole background, since width, radius, color and fill share one drawable.
     */
    protected void setBorderWidth(int newBorderWidth) {
        borderWidth = newBorderWidth;
        log("Setting newBorderWidth (" + newBorderWidth + ") : " + borderWidth);
        applyBackground();
    }

    /**
     * Corner radius runs from 0 to 16 pixels and shows only while borderWidth is above 0, as
     * applyBackground uses a plain color at width 0.
     */
    protected void addCornerRadiusOption() {
        final View view = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_corner_radius, null);
        final TextView label = (TextView) view.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }

        cornerRadiusSeekBar = (SeekBar) view.findViewById(R.id.sbBorderCornerRadius);
        cornerRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setLabelValue(label, progress);

                if (fromUser) {
                    setCornerRadius(progress);
                    editor.showResetTutorial();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimForPopup(borderPopup, view);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(borderPopup, view);
            }
        });
        cornerRadiusSeekBar.setMax(16);
        cornerRadiusSeekBar.incrementProgressBy(2);
        view.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cornerRadiusSeekBar.setProgress(0);
                setCornerRadius(0);
            }
        });

        addSeekBarButtons(cornerRadiusSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = cornerRadiusSeekBar.getProgress();
                if (currentValue == 0) return;
                int newValue = currentValue - cornerRadiusSeekBar.getKeyProgressIncrement();
                cornerRadiusSeekBar.setProgress(newValue);
                setCornerRadius(newValue);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int currentValue = cornerRadiusSeekBar.getProgress();
                if (currentValue == cornerRadiusSeekBar.getMax()) return;
                int newValue = currentValue + cornerRadiusSeekBar.getKeyProgressIncrement();
                cornerRadiusSeekBar.setProgress(newValue);
                setCornerRadius(newValue);

            }
        });

        borderOptionsContainer.addView(view);
    }

    protected void setCornerRadius(int newCornerRadius) {
        cornerRadius = newCornerRadius;
        log("Setting newBorderWidth (" + newCornerRadius + ") : ");
        applyBackground();
    }

    /**
     * With width 0 the content view gets a plain color and zero padding, so radius and border
     * color are not drawn. Otherwise a new GradientDrawable combines stroke, radius and fill, and
     * padding equal to the width keeps the content inside the stroke: width 6 gives a 6px stroke
     * and 6px padding on each side. Callers set all four fields before calling.
     */
    private void applyBackground() {
        if (borderWidth == 0) {
            getContentView().setBackgroundColor(backgroundColor);
            getContentView().setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        } else {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setStroke(borderWidth, borderColor);
            gradientDrawable.setCornerRadius(cornerRadius);
            gradientDrawable.setColor(backgroundColor);
            getContentView().setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
            getContentView().setBackground(gradientDrawable);
        }
    }

    /**
     * The whole row opens the border color picker when tapped.
     */
    protected void addBorderColorOption() {
        View colorSelection = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_border_option_color, null);
        borderOptionsContainer.addView(colorSelection);

        colorSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBorderColorPicker();
            }
        });
    }

    /**
     * The picker opens on the current border color; each pick is applied at once and added to
     * recent colors.
     */
    protected void showBorderColorPicker() {
        new ColorPickerView(editor, borderColor, true, new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorSelected(ColorPicker picker, int color) {

                ColorPickerView.addRecentColor(color);
                setBorderColor(color);
            }

            @Override
            public void onCancel(ColorPicker picker) {
            }
        }).styleColorSquare();
    }

    /**
     * Also writes the static defaultBorderColor, so layers created later start with this color.
     */
    protected void setBorderColor(int color) {
        this.borderColor = color;
        defaultBorderColor = color;
        applyBackground();
    }

    /**
     * Same pattern as showCommonOptionsPopup: the field is non-null only while shown, and on
     * dismiss borderOptionsContainer is detached so it can be reused. The show listener is
     * attached before show so the seek bars sync on display.
     */
    protected void showBorderPopup() {
        if (borderPopup == null) {
            borderPopup = new Popup(editor.activity)
                    .setContentView(borderOptionsContainer)
                    .setDimColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setShowAnimation(200, 0.3f, 1f).setDismissAnimation(200, 1f, 0.0f)
                    .setDismissOnTouchOutside(true)
                    .setFocusable(false)
                    .setOnDismissListener(new Popup.OnPopupDismissListener() {
                        @Override
                        public void onDismiss() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) borderOptionsContainer.getParent()).removeView(borderOptionsContainer);
                            borderPopup = null;
                        }
                    })
                    .setOffset(24, 24)
                    .setBackgroundColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent));

            borderPopup.setOnShowListener(new Popup.OnPopupShowListener() {
                @Override
                public void onShow() {
                    onBorderPopupShown();
                }

            });
            placePopup(borderPopup, AppUtils.dpToPx(context, 140));
            borderPopup.show();

        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Moves both seek bars to the current values; the listeners see fromUser false and only
     * refresh the labels.
     */
    protected void onBorderPopupShown() {
        log("sbOpacity : onShow : " + borderWidth);
        borderWidthSeekBar.setProgress(borderWidth);
        log("sbRotation : onShow : " + cornerRadius);
        cornerRadiusSeekBar.setProgress(cornerRadius);
    }


    /**
     * Closes the common options popup first, since this button sits in that popup's row, and
     * builds the rotation rows once.
     */
    protected void addRotationOptionsButton() {
        final View view = rotationButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_rotation_options_button, null);
        commonOptionsControls.addView(view);
        LinearLayout.LayoutParams widthLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        widthLayoutParams.leftMargin = AppUtils.dpToPx(context, 5);
        view.setMinimumWidth(AppUtils.dpToPx(context, 50));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // dismiss first if popup already shown
                dismissPopups();
                showRotationPopup();
            }
        });
        initRotationOptions();
    }


    /**
     * Rows for container rotation, X tilt and Y tilt, in that order.
     */
    protected void initRotationOptions() {
        rotationOptionsContainer = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_rotation_options, null);
        addRotationOption();
        addRotationXOption();
        addRotationYOption();
    }

    /**
     * Same show and dismiss pattern as the border popup, with 180dp of space requested from
     * placePopup.
     */
    protected void showRotationPopup() {
        if (rotationPopup == null) {
            rotationPopup = new Popup(editor.activity)
                    .setContentView(rotationOptionsContainer)
                    .setDimColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setShowAnimation(200, 0.3f, 1f).setDismissAnimation(200, 1f, 0.0f)
                    .setDismissOnTouchOutside(true)
                    .setFocusable(false)
                    .setOnDismissListener(new Popup.OnPopupDismissListener() {
                        @Override
                        public void onDismiss() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) rotationOptionsContainer.getParent()).removeView(rotationOptionsContainer);
                            rotationPopup = null;
                        }
                    })
                    .setOffset(24, 24)
                    .setBackgroundColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent));

            rotationPopup.setOnShowListener(new Popup.OnPopupShowListener() {
                @Override
                public void onShow() {
                    onRotationPopupShown();
                }

            });
            placePopup(rotationPopup, AppUtils.dpToPx(context, 180));
            rotationPopup.show();

        } else {
            log("Ignoring double click on show rotation options popup ");
        }
    }


    /**
     * Inverse of the seek bar mapping: degrees plus 180 give the progress, and the float rotation
     * is truncated to an int.
     */
    protected void onRotationPopupShown() {
        rotationSeekBar.setProgress((int) (rotation + 180));
        rotationXSeekBar.setProgress(rotationX + 180);
        rotationYSeekBar.setProgress(rotationY + 180);
    }


    /**
     * Closes the common options popup first, since this button sits in that popup's row, and
     * builds the arrow buttons once.
     */
    protected void addPositionOptionsButton() {
        final View view = positionButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_position_options_button, null);
        commonOptionsControls.addView(view);
        LinearLayout.LayoutParams widthLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        widthLayoutParams.leftMargin = AppUtils.dpToPx(context, 5);
        view.setMinimumWidth(AppUtils.dpToPx(context, 50));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // dismiss first if popup already shown
                dismissPopups();
                showPositionPopup();
            }
        });

        initPositionOptions();
    }

    /**
     * The Handler is created on the thread running this method, so the move runnables run on that
     * thread's looper.
     */
    protected void initPositionOptions() {
        positionOptionsContainer = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_position_options, null);

        moveHandler = new Handler();
        // Holding an arrow button keeps moving the layer by one pixel every 10 ms until released
        View.OnTouchListener moveTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // The runnable is chosen from the id of the pressed arrow and posted at
                        // once, so a short tap still moves the layer one pixel.
                        moveRunnable = null;
                        switch (view.getId()) {
                            case R.id.imgMoveButton_Up:
                                moveRunnable = new MoveUpRunnable();
                                break;
                            case R.id.imgMoveButton_Left:
                                moveRunnable = new MoveLeftRunnable();
                                break;
                            case R.id.imgMoveButton_Right:
                                moveRunnable = new MoveRightRunnable();
                                break;
                            case R.id.imgMoveButton_Down:
                                moveRunnable = new MoveDownRunnable();
                                break;
                            default:
                                break;
                        }
                        longClickOngoing = true;
                        moveHandler.post(moveRunnable);



                        break;
                    case MotionEvent.ACTION_UP:
                        // STOP your process here
                        if (longClickOngoing) {
                            log("isLongClickRunnableOngoing is true : removing callbacks " + moveRunnable);
                            longClickOngoing = false;
                            moveHandler.removeCallbacks(moveRunnable);
                            moveRunnable = null;
                        }
                        break;
                    default:
                        break;
                }
                // Returning true for every action consumes the gesture, so the same button
                // receives its ACTION_UP.
                return true;
            }

            // Each runnable re-posts itself through the moveRunnable field before moving, so
            // removeCallbacks(moveRunnable) on release or popup dismiss ends the chain. Moves go
            // through moveToClamped, which uses the bounds computed when the popup opened.
            class MoveRightRunnable implements Runnable {
                @Override
                public void run() {
                    Point pos = getPosition();
                    pos.x++;
                    moveHandler.postDelayed(moveRunnable, 10);
                    moveToClamped(pos.x, pos.y);
                }
            }

            class MoveLeftRunnable implements Runnable {
                @Override
                public void run() {
                    Point pos = getPosition();
                    pos.x--;
                    moveHandler.postDelayed(moveRunnable, 10);
                    moveToClamped(pos.x, pos.y);
                }
            }

            class MoveDownRunnable implements Runnable {
                @Override
                public void run() {
                    Point pos = getPosition();
                    pos.y++;
                    moveHandler.postDelayed(moveRunnable, 10);
                    moveToClamped(pos.x, pos.y);
                }
            }

            class MoveUpRunnable implements Runnable {
                @Override
                public void run() {
                    Point pos = getPosition();
                    pos.y--;
                    moveHandler.postDelayed(moveRunnable, 10);
                    moveToClamped(pos.x, pos.y);

                }
            }


        };
        positionOptionsContainer.findViewById(R.id.imgMoveButton_Up).setOnTouchListener(moveTouchListener);
        positionOptionsContainer.findViewById(R.id.imgMoveButton_Down).setOnTouchListener(moveTouchListener);
        positionOptionsContainer.findViewById(R.id.imgMoveButton_Left).setOnTouchListener(moveTouchListener);
        positionOptionsContainer.findViewById(R.id.imgMoveButton_Right).setOnTouchListener(moveTouchListener);

    }

    /**
     * The popup is first anchored to positionButton on side 0, but placePopup then anchors it to
     * the content view or gives it a fixed location. Dismissing it also stops a held arrow move.
     */
    protected void showPositionPopup() {
        if (positionPopup == null) {
            positionPopup = new Popup(editor.activity)
                    .setContentView(positionOptionsContainer)
                    .setDimColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setAnchor(positionButton)
                    .setAnchorSide(0)
                    .setShowAnimation(200, 0.3f, 1f).setDismissAnimation(200, 1f, 0.0f)
                    .setDismissOnTouchOutside(true)
                    .setFocusable(false)
                    .setOnDismissListener(new Popup.OnPopupDismissListener() {
                        @Override
                        public void onDismiss() {
                            log("showChangePositionOptionsPopup (move) : onDismissed");
                            ((ViewGroup) positionOptionsContainer.getParent()).removeView(positionOptionsContainer);
                            positionPopup = null;
                            if (longClickOngoing) {
                                log("isLongClickRunnableOngoing is true : removing callbacks " + moveRunnable);
                                longClickOngoing = false;
                                moveHandler.removeCallbacks(moveRunnable);

                            }
                        }
                    })
                    .setOffset(24, 24)
                    .setBackgroundColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent));

            positionPopup.setOnShowListener(new Popup.OnPopupShowListener() {
                @Override
                public void onShow() {
                    onPositionPopupShown();
                }

            });
            placePopup(positionPopup, AppUtils.dpToPx(context, 140));
            positionPopup.show();

        } else {
            log("Ignoring double click on show position (move) options popup ");
        }
    }

    /**
     * Recomputes bounds for the current size so the arrow moves clamp correctly.
     */
    protected void onPositionPopupShown() {
        log("onPositionOptionsPopupShown (move) : onShow : ");
        updateBounds();
    }

    /**
     * Reports deletion straight to the listener.
     */
    protected void addPanelDeleteButton() {
        panelDeleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button, null);
        buttonPanelControls.addView(panelDeleteButton);
        panelDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete(EditorLayer.this);
            }
        });
    }

    /**
     * Added hidden (GONE); it reports duplication to the listener when shown.
     */
    protected void addPanelDuplicateButton() {
        panelDuplicateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button, null);
        panelDuplicateButton.setVisibility(View.GONE);
        buttonPanelControls.addView(panelDuplicateButton);
        panelDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDuplicate(EditorLayer.this);
            }
        });
    }

    protected void setLabelValue(TextView label, int value) {
        setLabel(label, String.valueOf((value)));
    }

    /**
     * Cuts the text to 4 characters without rounding, for example 0.123456 becomes "0.12" and 12.5
     * stays "12.5".
     */
    protected void setLabelValue(TextView label, float value) {
        String text = String.valueOf(value);
        if (text.length() > 4) {
            text = text.substring(0, 4);
        }
        setLabel(label, text);
    }

    /**
     * The name comes from the tag set when the row was built; with no tag, the concatenation
     * yields the text "null". For tag "Width" and value 6 the label reads "Width  (6) ".
     * AbsoluteSizeSpan treats the int as pixels, so the dp values are converted first.
     */
    protected void setLabel(TextView label, String value) {
        if (label != null) {
            String name = label.getTag() + "";
            SpannableString s1 = new SpannableString(name);
            s1.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(context, 7)), 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            String percentage = " (" + value + ") ";
            SpannableString s2 = new SpannableString(percentage);
            s2.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(context, 6)), 0, percentage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            label.setText(TextUtils.concat(s1, " ", s2));
        }

    }

    /**
     * Reports the back action to the listener.
     */
    class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onBack(EditorLayer.this);

        }
    }

    /**
     * Used by the inline options handle to open the common options popup.
     */
    class OpacityClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showCommonOptionsPopup();
        }
    }

    /**
     * Closes the common options popup before reporting deletion.
     */
    class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissPopups();
            listener.onDelete(EditorLayer.this);
        }
    }

    /**
     * Closes the common options popup before reporting duplication.
     */
    class DuplicateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissPopups();
            listener.onDuplicate(EditorLayer.this);
        }
    }

    /**
     * Closes the common options popup, then opens the background color picker.
     */
    class BackgroundColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissPopups();
            showBackgroundColorPicker();
        }
    }

    protected void showButtonPanel() {
        buttonPanel.setVisibility(View.VISIBLE);
    }

    protected void hideButtonPanel() {
        buttonPanel.setVisibility(View.GONE);
    }


    /**
     * Called before each user change begins: selection, drag start, full width or height, and both
     * JSON builders.
     */
    protected abstract void commitState();

    /**
     * Receives a pixel delta from each resize-handle move, positive or negative.
     */
    protected abstract void resizeBy(int dim);

    protected abstract void resizeTo(int x, int y);

    /**
     * Null until setSize runs; getSize, updateBounds and keepInsideEditor read it directly.
     */
    protected Size layerSize;

    // the default size a subclass computes once in getDefaultSize()
    protected Size cachedSize;

    public Size getSize() {
        return layerSize;
    }

    /**
     * Writes into the shared sizeLayoutParams, which must be assigned before the first call, and
     * sets it on the content view.
     */
    public void setSize(Size size) {
        this.layerSize = size;
        sizeLayoutParams.width = size.getWidth();
        sizeLayoutParams.height = size.getHeight();
        getContentView().setLayoutParams(sizeLayoutParams);
    }

    /**
     * Uses strict less-than, so a layer exactly filling the editor reports false: width 1080 at x
     * 0 in a 1080-wide editor fails.
     */
    protected boolean fitsInEditor() {
        Size editorSize = editor.getEditorSize();
        Size layerSize = getSize();
        Point layerPosition = getPosition();
        int bottom = layerSize.getHeight() + layerPosition.y + (getPadding() * 2);
        if (layerSize.getWidth() + layerPosition.x + (getPadding() * 2) < editorSize.getWidth() && bottom < editorSize.getHeight()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Moves but never resizes. Example: editor 1080x1920, layer 400x300 at (800, 100): right edge
     * 1200 passes 1080, so x becomes 680 and y stays 100. A layer larger than the editor is placed
     * at 0 on that axis.
     */
    protected void keepInsideEditor() {
        Size editorSize = editor.getEditorSize();
        Size layerSize = getSize();
        Point layerPosition = getPosition();
        int right = layerSize.getWidth() + layerPosition.x + getPadding() * 2;
        int bottom = layerSize.getHeight() + layerPosition.y + getPadding() * 2;
        int newX = layerPosition.x;
        int newY = layerPosition.y;
        log(" \n\n================================ ");
        log("editor size : " + editorSize + ", Layer size : " + layerSize);
        if (right > editorSize.getWidth()) {
            newX = editorSize.getWidth() - layerSize.getWidth() - getPadding() * 2;
            if (newX < 0) newX = 0;
            log(" new X : " + right + " , " + editorSize.getWidth() + " -- " + newX);
        } else {
            log(" old X : " + right);

        }
        if (bottom > editorSize.getHeight()) {
            newY = editorSize.getHeight() - layerSize.getHeight() - getPadding() * 2;
            if (newY < 0) newY = 0;
            log(" new Y : " + bottom + " , " + editorSize.getHeight() + " -- " + newY);
        } else {
            log(" old Y : " + bottom);

        }
        setPosition(new Point(newX, newY));
    }

    public int getId() {
        return this.id;
    }

    /**
     * Layers are equal when their ids match, regardless of type or content.
     */
    @Override
    public boolean equals(Object obj) {
        EditorLayer other = (EditorLayer) obj;
        return (this.id == other.getId());
    }

    /**
     * Used in log lines; shows type, id and concrete class name.
     */
    @Override
    public String toString() {
        String name = "---" + (this.layerType) + " (" + this.id + ") ---" + this.getClass().getSimpleName();
        return name + "";
    }

    public FrameLayout getContainer() {
        return container;
    }

    /**
     * Also removes the handles, but resizeHandle stays set, so setSelected will not add them
     * again.
     */
    public void clearContainer() {
        container.removeAllViews();
    }

    /**
     * commitState runs only when selecting. The inline handles are created the first time this
     * runs, while resizeHandle is still null.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            commitState();
        }
        if (resizeHandle == null) {
            addInlineButtons();
        }
        this.selected = selected;
        applySelection();
    }

    /**
     * The drag listener is attached only while selected; unselected taps reach
     * ContainerClickListener instead.
     */
    protected void applySelection() {
        if (selected) {
            setSelectedBackground(true);
            container.setOnTouchListener(touchListener);
            showInlineButtons();
            showButtonPanel();
        } else {
            setSelectedBackground(false);
            container.setOnTouchListener(null);
            hideInlineButtons();
            hideButtonPanel();
        }
    }

    /**
     * Fades the container from transparent to opaque over 500 ms.
     */
    public void fadeIn() {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(500L);
        container.startAnimation(anim);
    }


    /**
     * Resource 0 clears the container background.
     */
    public void setSelectedBackground(boolean show) {
        if (show) {
            container.setBackgroundResource(R.drawable.bg_selection_layer);
        } else {
            container.setBackgroundResource(0);
        }
    }

    /**
     * -1 marks an unset value; getPadding turns it into 0 on first use. Every geometry method
     * subtracts twice this value, one for each side.
     */
    protected int padding = -1;

    protected int getPadding() {
        if (padding == -1) {
            padding = 0;
        }
        return padding;
    }

    /**
     * Public access to applyBackground for callers outside this class.
     */
    public void refreshBackground() {
        applyBackground();
    }

    /**
     * Drags with raw screen coordinates and the margins from touch-down, because the container
     * moves under the finger and local coordinates would shift with it. Example: start margins
     * (100, 200) and a finger moved by (+30, -50) give moveToClamped(130, 150).
     */
    class MoveTouchListener implements View.OnTouchListener {
        private float startRawX, startRawY;
        private int startMarginX, startMarginY;

        long downTime = -1;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startMarginX = containerLayoutParams.leftMargin;
                    startMarginY = containerLayoutParams.topMargin;
                    // State is saved and bounds refreshed for the current size before any move.
                    commitState();
                    updateBounds();
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    downTime = new Date().getTime();
                    return true;
                case MotionEvent.ACTION_UP:
                    // a short touch counts as a tap
                    long ms = new Date().getTime() - downTime;
                    if (ms < 200) {
                        // a second tap right after the one before opens the layer's editor
                        if (downTime - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
                            listener.onSelected(EditorLayer.this);
                        } else {
                            listener.onBack(EditorLayer.this);
                        }
                        lastTapTime = downTime;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int offsetX = (int) (event.getRawX() - startRawX);
                    int offsetY = (int) (event.getRawY() - startRawY);
                    moveToClamped(startMarginX + offsetX, startMarginY + offsetY);
                    return true;

            }
            // Other actions, such as cancel, are not consumed.
            return false;
        }
    }

    /**
     * Each move reports only the change since the previous event, taken from the axis that moved
     * more: (+12, +4) gives resizeBy(12), and (-3, -9) gives resizeBy(-9). The last position is
     * updated after every move so the deltas do not add up twice.
     */
    class ResizeTouchListener implements View.OnTouchListener {
        private float lastRawX, lastRawY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int offsetX = (int) (event.getRawX() - lastRawX);
                    int offsetY = (int) (event.getRawY() - lastRawY);
                    int dim;
                    if (Math.abs(offsetX) > Math.abs(offsetY)) {
                        dim = offsetX;
                    } else {
                        dim = offsetY;
                    }
                    resizeBy(dim);
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;

            }
            return false;
        }
    }

    /**
     * Each move whose larger axis changes by more than 1 pixel turns the container 3 degrees,
     * right or down adding and left or up subtracting, whatever the size of the move. Reaching 360
     * or -360 resets to 0, and negatives wrap: 0 minus 3 gives 357. The result is written back to
     * the outer rotation field.
     */
    class RotateTouchListener implements View.OnTouchListener {
        private float lastRawX, lastRawY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float rotation = container.getRotation();
                    int offsetX = (int) (event.getRawX() - lastRawX);
                    int offsetY = (int) (event.getRawY() - lastRawY);
                    int precision = 1;
                    if (Math.abs(offsetX) > Math.abs(offsetY)) {
                        if (offsetX > precision) {
                            rotation += 3;
                        } else if (offsetX < -precision) {
                            rotation -= 3;
                        }
                    } else {
                        if (offsetY > precision) {
                            rotation += 3;
                        } else if (offsetY < -precision) {
                            rotation -= 3;
                        }
                    }
                    log("ACTION_MOVE : " + rotation + " => " + offsetX + "," + offsetY);

                    if (rotation >= 360 || rotation <= -360) {
                        rotation = 0;
                    }
                    if (rotation < 0) {
                        rotation += 360;
                    }
                    container.setRotation(rotation);
                    EditorLayer.this.rotation = container.getRotation();
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;

            }
            return false;
        }
    }

    /**
     * Removes the padding on both sides: 1080x1920 with padding 10 gives 1060x1900.
     */
    public Size computeFittedSize(Size size) {
        return new Size(size.getWidth() - getPadding() - getPadding(), size.getHeight() - getPadding() - getPadding());
    }

    /**
     * Written by ContainerClickListener and MoveTouchListener, read by MoveTouchListener to spot a
     * quick second tap.
     */
    long lastTapTime;

    /**
     * Fires only while no touch listener consumes the touch, which means while the layer is
     * unselected. It records the tap time so a following tap can count as a double tap.
     */
    class ContainerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            lastTapTime = new Date().getTime();
            listener.onBack(EditorLayer.this);
        }
    }

    /**
     * Both toJson and toJsonForSave return the full form here; subclasses may override either one.
     */
    protected JSONObject toJson() throws JSONException {
        return toJsonFull();
    }

    protected JSONObject toJsonForSave() throws JSONException {
        return toJsonFull();
    }

    /**
     * Names the layer's cached image after its id, so a new id changes the file.
     */
    protected String getImagePath() {
        return ThumbnailLoader.cacheFileName(id + ".png");
    }



    /**
     * The last preset passed to applyPreset, or null before any.
     */
    public JSONObject getCurrentPreset() {
        return currentPreset;
    }

    protected JSONObject currentPreset;

    /**
     * Returns false for null. Missing keys keep current values. The four background fields are set
     * first and applied once; opacity and rotations go through their setters so the views update.
     * Size, position and id are left untouched. getInt truncates the double rotation written by
     * toPresetJson, for example 90.0 becomes 90.
     */
    protected boolean applyPreset(JSONObject json) throws JSONException {
        log("setCurrentPreset : " + json);
        if (json == null) return false;
        this.currentPreset = json;
        if (json.has("selectedBackgroundColor")) {
            backgroundColor = json.getInt("selectedBackgroundColor");
        }
        if (json.has("selectedBorderCornerRadius")) {
            cornerRadius = json.getInt("selectedBorderCornerRadius");
        }
        if (json.has("selectedBorderColor")) {
            borderColor = json.getInt("selectedBorderColor");
        }
        if (json.has("selectedBorderWidth")) {
            borderWidth = json.getInt("selectedBorderWidth");
        }
        applyBackground();

        if (json.has("selectedOpacity")) {
            setOpacity((float) json.getDouble("selectedOpacity"));
        }
        if (json.has("selectedRotation")) {
            setRotation(json.getInt("selectedRotation"));
        }

        if (json.has("selectedRotationX")) {
            setRotationX(json.getInt("selectedRotationX"));
        }
        if (json.has("selectedRotationY")) {
            setRotationY(json.getInt("selectedRotationY"));
        }
        return true;
    }


    /**
     * Restores exact saved values without scaling, including the saved id. size and position must
     * be present, since getJSONObject throws JSONException when a key is missing; negative
     * coordinates are raised to 0 by setPosition.
     */
    protected boolean restoreFromSavedState() throws JSONException {
        log("parseSavedInstanceStateConfiguration : " + savedInstanceJson);

        if (savedInstanceJson == null) return false;
        this.id = savedInstanceJson.getInt("id");
        if (savedInstanceJson.has("selectedBackgroundColor")) {
            backgroundColor = savedInstanceJson.getInt("selectedBackgroundColor");
        }
        if (savedInstanceJson.has("selectedBorderCornerRadius")) {
            cornerRadius = savedInstanceJson.getInt("selectedBorderCornerRadius");
        }
        if (savedInstanceJson.has("selectedBorderColor")) {
            borderColor = savedInstanceJson.getInt("selectedBorderColor");
        }
        if (savedInstanceJson.has("selectedBorderWidth")) {
            borderWidth = savedInstanceJson.getInt("selectedBorderWidth");
        }
        applyBackground();
        if (savedInstanceJson.has("selectedOpacity")) {
            setOpacity((float) savedInstanceJson.getDouble("selectedOpacity"));
        }
        if (savedInstanceJson.has("selectedRotation")) {
            setRotation(savedInstanceJson.getInt("selectedRotation"));
        }
        if (savedInstanceJson.has("selectedRotationX")) {
            setRotationX(savedInstanceJson.getInt("selectedRotationX"));
        }
        if (savedInstanceJson.has("selectedRotationY")) {
            setRotationY(savedInstanceJson.getInt("selectedRotationY"));
        }
        if (savedInstanceJson.has("canGoOutsideEditor")) {
            this.canGoOutsideEditor = savedInstanceJson.getBoolean("canGoOutsideEditor");
        }
        setSize(Size.fromJson(savedInstanceJson.getJSONObject("size")));
        JSONObject pos = savedInstanceJson.getJSONObject("position");
        setPosition(new Point(pos.getInt("x"), pos.getInt("y")));

        return true;
    }

    /**
     * Needs both restoreJson and editor.template and returns false without them. Style keys are
     * read as in restoreFromSavedState.
     */
    protected boolean restoreFromSnapshot() throws JSONException {
        if (restoreJson == null || editor.template == null) return false;

        this.id = restoreJson.getInt("id");
        if (restoreJson.has("selectedBackgroundColor")) {
            backgroundColor = restoreJson.getInt("selectedBackgroundColor");
        }
        if (restoreJson.has("selectedBorderCornerRadius")) {
            cornerRadius = restoreJson.getInt("selectedBorderCornerRadius");
        }
        if (restoreJson.has("selectedBorderColor")) {
            borderColor = restoreJson.getInt("selectedBorderColor");
        }
        if (restoreJson.has("selectedBorderWidth")) {
            borderWidth = restoreJson.getInt("selectedBorderWidth");
        }
        applyBackground();
        if (restoreJson.has("selectedOpacity")) {
            setOpacity((float) restoreJson.getDouble("selectedOpacity"));
        }
        if (restoreJson.has("selectedRotation")) {
            setRotation(restoreJson.getInt("selectedRotation"));
        }
        if (restoreJson.has("selectedRotationX")) {
            setRotationX(restoreJson.getInt("selectedRotationX"));
        }
        if (restoreJson.has("selectedRotationY")) {
            setRotationY(restoreJson.getInt("selectedRotationY"));
        }
        if (restoreJson.has("canGoOutsideEditor")) {
            this.canGoOutsideEditor = restoreJson.getBoolean("canGoOutsideEditor");
        }
        // size and position are stored for the template and scaled to the current editor
        Size s = Size.fromJson(restoreJson.getJSONObject("size"));
        s = editor.template.scaleSize(s);
        setSize(s);

        JSONObject pos = restoreJson.getJSONObject("position");
        int x = editor.template.scaleWidth(pos.getInt("x"));
        int y = editor.template.scaleHeight(pos.getInt("y"));
        setPosition(new Point(x, y));

        return true;
    }


    /**
     * commitState runs first so the snapshot includes pending subclass state. Rotation is stored
     * as a double while the tilts are ints; the restore methods read all three with getInt.
     */
    protected JSONObject toJsonFull() throws JSONException {
        commitState();
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("layerType", layerType);

        jsonObject.put("selectedBackgroundColor", backgroundColor);
        jsonObject.put("selectedBorderCornerRadius", cornerRadius);
        jsonObject.put("selectedBorderColor", borderColor);
        jsonObject.put("selectedBorderWidth", borderWidth);

        jsonObject.put("selectedOpacity", (double) opacity);
        jsonObject.put("selectedRotation", (double) rotation);

        jsonObject.put("selectedRotationX", rotationX);
        jsonObject.put("selectedRotationY", rotationY);

        jsonObject.put("size", getSize().toJson());
        jsonObject.put("canGoOutsideEditor", this.canGoOutsideEditor);
        jsonObject.put("className", getClass().getSimpleName());
        JSONObject position = new JSONObject();
        position.put("x", getPosition().x);
        position.put("y", getPosition().y);
        jsonObject.put("position", position);

        return jsonObject;
    }

    /**
     * Holds only style values plus a creation timestamp and the type, with no id, size, position
     * or canGoOutsideEditor, so applying it restyles a layer without moving it.
     */
    protected JSONObject toPresetJson() throws JSONException {
        commitState();
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("selectedBackgroundColor", backgroundColor);
        jsonObject.put("selectedBorderCornerRadius", cornerRadius);
        jsonObject.put("selectedBorderColor", borderColor);
        jsonObject.put("selectedBorderWidth", borderWidth);
        jsonObject.put("selectedOpacity", (double) opacity);
        jsonObject.put("selectedRotation", (double) rotation);
        jsonObject.put("selectedRotationX", rotationX);
        jsonObject.put("selectedRotationY", rotationY);
        jsonObject.put("timestamp", new Date().getTime());
        jsonObject.put("layerType", layerType);
        return jsonObject;
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onUpdate() {

    }

    /**
     * Tags each message with the concrete class name.
     */
    public void log(String msg) {
        AppUtils.logValues(this.getClass().getSimpleName(), new String[]{
                msg
        });
    }

    /**
     * Needs the popup's window to contain an llContent LinearLayout whose background is a
     * GradientDrawable or null, since the cast fails for other drawable types. The popup turns
     * half transparent and the dragged row is highlighted; a null popup does nothing.
     */
    protected void dimForPopup(Popup popup, View view) {
        if (popup != null) {
            LinearLayout parentLayout = (LinearLayout) popup.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable drawable = ((GradientDrawable) parentLayout.getBackground());
            if (drawable != null) {
                drawable.setColor(context.getResources().getColor(R.color.blackWithOpacity));
            } else {
                parentLayout.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));
            }
            view.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            popup.getDialog().getWindow().getDecorView().setAlpha(0.5f);
        }
    }

    /**
     * Reverses dimForPopup: darkest background, transparent row and full window alpha.
     */
    protected void undimForPopup(Popup popup, View view) {
        if (popup != null) {
            LinearLayout parentLayout = (LinearLayout) popup.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable drawable = ((GradientDrawable) parentLayout.getBackground());
            if (drawable != null) {
                drawable.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            } else {
                parentLayout.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            }
            view.setBackgroundColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent));
            popup.getDialog().getWindow().getDecorView().setAlpha(1f);
        }
    }

    /**
     * Expects the seek bar's width to be a fixed pixel value, since 48dp is subtracted from it to
     * fit two 24dp buttons. The plus button goes in at index+1 first and the minus button at index
     * afterwards, which shifts the others right and gives the order minus, seek bar, plus.
     */
    protected void addSeekBarButtons(SeekBar seekBar, View.OnClickListener minusListener, View.OnClickListener plusListener) {

        ViewGroup parent = (ViewGroup) seekBar.getParent();
        int index = parent.indexOfChild(seekBar);

        ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
        lp.width = lp.width - AppUtils.dpToPx(context, 48);
        seekBar.setLayoutParams(lp);


        View plusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
        plusButton.setOnClickListener(plusListener);
        parent.addView(plusButton, index + 1);

        lp = plusButton.getLayoutParams();
        lp.width = AppUtils.dpToPx(context, 24);
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        plusButton.setLayoutParams(lp);


        View minusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
        minusButton.setOnClickListener(minusListener);
        parent.addView(minusButton, index);


        lp = minusButton.getLayoutParams();
        lp.width = AppUtils.dpToPx(context, 24);
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        minusButton.setLayoutParams(lp);
    }


    /**
     * Stored in the JSON output and shown by toString.
     */
    public enum LayerType {
        IMAGE,
        TEXT,
        SMILEY,
        MEME
    }

    /**
     * Callbacks to the layer's owner: onBack for the back button and single taps, onSelected for a
     * double tap, and onDelete and onDuplicate from both the panel and the popup buttons.
     */
    public interface LayerListener {
        void onBack(EditorLayer layer);
        void onSelected(EditorLayer layer);
        void onDelete(EditorLayer layer);
        void onDuplicate(EditorLayer layer);
    }
}
