/*
 * Shows an image on the editor as a layer: an ImageView in the layer container displays a bitmap
 * that was passed in, or one loaded as a thumbnail from filePath, and a placeholder icon and
 * choose-image button stand in while there is neither. Each constructor sets the shared default
 * view size and calls init, which builds the view in onCreate, restores from saved-instance or
 * snapshot JSON, then starts a thumbnail load if no bitmap exists yet. Button-panel taps open
 * popups holding color-filter seek bars or blur choices, or dialogs (crop, erase, blur) whose
 * results replace the bitmap. Edge handles and the resize methods change the view size within the
 * editor bounds, and toJsonFull writes the path, original size and filter values that the restore
 * methods read back.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * An image layer in the editor.
 */
public class ImageLayer extends EditorLayer {
    /**
     * Read by getFile and loadThumbnail and written to JSON; the restore methods may overwrite it,
     * and in a draft it is pointed at the saved PNG.
     */
    protected String filePath; // The file path of the image
    /**
     * Null until a constructor receives one or a thumbnail load finishes; the crop, erase and blur
     * actions do nothing while it is null, and their results replace it.
     */
    protected Bitmap bitmap;
    protected ImageView imageView;
    /**
     * Built lazily by getFile from filePath and replaced by setFilePath, so the two stay in step
     * only through those methods.
     */
    protected File file;
    /**
     * Only filled from the imageOriginalSize key when restoring, and written back out by
     * toJsonFull.
     */
    protected Size originalSize; // The original size of the image
    /**
     * Created once by addChooseImageButton; removePlaceholderIcon hides it once a picture arrives.
     */
    TextView chooseImageButton;
    /**
     * Non-null only from build until dismiss, which is what lets showImageOptionsPopup ignore a
     * second tap while the popup is up.
     */
    Popup imageOptionsPopup;
    /**
     * Adds the icon only when there is neither a bitmap nor a file path. A restore record whose
     * className is not ImageLayer returns with no icon; a record without className makes getString
     * throw, and that is only printed, so the icon is still added. The null check keeps repeated
     * calls from stacking icons.
     */
    protected void addPlaceholderIcon() {
        if (bitmap==null && TextUtils.isEmpty(filePath)) {
            if (restoreJson != null) {
                try {
                    // An ImageLayer record falls through to the icon code below; every other class
                    // name takes the return in the else branch.
                    if (restoreJson.getString("className").equals("ImageLayer")) {
                    } else {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (placeholderIcon == null) {
                log("addImageIconIfNoImageIsSelected");
                placeholderIcon = new ImageView(context);
                placeholderIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                placeholderIcon.setImageResource(R.drawable.bg_image_black_small);
                // WRAP_CONTENT with CENTER gravity keeps the drawable at its own size in the
                // middle of the container, whatever size the layer has.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                placeholderIcon.setLayoutParams(layoutParams);
                container.addView(placeholderIcon);
            }
        }
    }
    /**
     * Called from loadThumbnail once a bitmap arrives. Nulling the field lets addPlaceholderIcon
     * add a fresh icon later, and it makes addChooseImageButton keep the button hidden.
     */
    protected void removePlaceholderIcon() {
        if (placeholderIcon != null) {
            container.removeView(placeholderIcon);
            placeholderIcon = null;
        }
        if (chooseImageButton != null) {
            chooseImageButton.setVisibility(View.GONE);
        }
    }
    /**
     * Non-null exactly while the icon is in the container; addChooseImageButton reads it to decide
     * whether the choose-image button shows.
     */
    ImageView placeholderIcon = null;
    /**
     * Built once by addImageOptionsPanel and handed to every new image-options popup; the dismiss
     * listener detaches it so that the next popup can take it again.
     */
    protected LinearLayout imageOptionsPanel = null;
    /**
     * Built once by addBlurOptionsPanel and reused by every blur popup in the same way as
     * imageOptionsPanel.
     */
    protected LinearLayout blurOptionsPanel = null;
    Popup blurOptionsPopup;
    /**
     * Each time the popup opens, the seek bars are moved to the stored filter values, so values
     * applied by a restore or a reset while the popup was closed show correctly.
     */
    class PopupShowListener implements Popup.OnPopupShowListener {
        @Override
        public void onPopupShown() {
            syncSeekBars();
        }
    }
    /**
     * Removes the panel from whatever parent the popup gave it, because Android refuses to add a
     * view that still has a parent, and the same panel goes into the next popup. Clearing the
     * field lets showImageOptionsPopup build again.
     */
    class PopupDismissListener implements Popup.OnPopupDismissListener {
        @Override
        public void onPopupDismissed() {
            log("showChangeImageOptionsPopup : onDismissed");
            ((ViewGroup)(imageOptionsPanel.getParent())).removeView(imageOptionsPanel);
            imageOptionsPopup=null;
        }
    }
    /**
     * Steps the bar down by its key increment and applies the new value at once. setProgress from
     * code reports fromUser as false, so the bar's own listener only relabels and this method must
     * call applyColorFilter itself. With progress 50 and a step of 5, progress becomes 45 and
     * brightness becomes -5; at 0 nothing happens.
     */
    class BrightnessDecrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int progress = brightnessSeekBar.getProgress();
            if (progress != 0) {
                int newProgress = progress - brightnessSeekBar.getKeyProgressIncrement();
                brightnessSeekBar.setProgress(newProgress);
                applyColorFilter(newProgress - 50, contrast, saturation, hue);
            }
        }
    }
    /**
     * The filter is applied with brightness 0 first; the progress of 50 is the midpoint that maps
     * back to 0, and because it is set from code the bar listener does not apply the filter a
     * second time.
     */
    class BrightnessResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            applyColorFilter(0, contrast, saturation, hue);
            brightnessSeekBar.setProgress(50);
        }
    }
    class ImageOptionsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            log("initializeButtonPanelControls_ImageOptionsButton : " + ImageLayer.this);
            showImageOptionsPopup();
        }
    }
    /**
     * These views are kept as fields because the popups anchor to blurButton and
     * imageOptionsButton, and the tutorial targets imageOptionsButton.
     */
    protected View changeImageButton;
    protected View cropButton;
    protected View eraseButton;
    protected View blurButton;
    protected View imageOptionsButton;
    /**
     * Static, so it is shared by every image layer, and every constructor reassigns it to the size
     * AppUtils.dpToPx gives for 150 by 150. onCreate uses it as the first layout size, and
     * loadThumbnail compares the view against it.
     */
    static Size defaultViewSize;

    /**
     * The fields must be set before init, because onCreate reads bitmap and defaultViewSize; a
     * non-null bitmap is shown at once and no thumbnail load starts.
     */
    public ImageLayer(EditorCore editor, String filePath, Bitmap bitmap, LayerListener listener) {
        super(editor, LayerType.IMAGE, listener);
        defaultViewSize = new Size(AppUtils.dpToPx(context, 150), AppUtils.dpToPx(context, 150));
        this.filePath = filePath;
        this.bitmap = bitmap;
        init();
    }

    /**
     * With bitmap null, init starts a thumbnail load from filePath.
     */
    public ImageLayer(EditorCore editor, String filePath, LayerListener listener) {
        super(editor, LayerType.IMAGE, listener);
        defaultViewSize = new Size(AppUtils.dpToPx(context, 150), AppUtils.dpToPx(context, 150));
        this.filePath = filePath;
        bitmap = null;
        init();
    }
    /**
     * The restore constructors take no path; filePath comes from the JSON inside
     * restoreFromSavedState or restoreFromSnapshot, which init runs after onCreate.
     */
    public ImageLayer(EditorCore editor, JSONObject restoreJson, JSONObject restoreInstanceJson, Bitmap bitmap, LayerListener listener) {
        super(editor, LayerType.IMAGE, restoreJson, restoreInstanceJson, listener);
        defaultViewSize = new Size(AppUtils.dpToPx(context, 150), AppUtils.dpToPx(context, 150));
        this.bitmap = bitmap;
        init();
    }
    public ImageLayer(EditorCore editor, JSONObject restoreJson, JSONObject restoreInstanceJson, LayerListener listener) {
        super(editor, LayerType.IMAGE, restoreJson, restoreInstanceJson, listener);
        defaultViewSize = new Size(AppUtils.dpToPx(context, 150), AppUtils.dpToPx(context, 150));
        init();
    }
    /**
     * Creates the File on first use. new File throws NullPointerException when filePath is null,
     * so callers such as loadThumbnail check the path first.
     */
    public File getFile() {
        if (file == null) {
            file=new File(filePath);
        }
        return file;
    }
    /**
     * Updates the path and file together but starts no reload; the view keeps its current bitmap
     * until loadThumbnail or refreshBackground runs.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        this.file=new File(filePath);
    }
    public ImageView getImageView() {
        return this.imageView;
    }

    /**
     * The 26 by 26 value is passed through AppUtils.dpToPx by resizeBy and resizeTo, and it serves
     * as the smallest size they accept.
     */
    @Override
    protected Size getDefaultSize() {
        if (cachedSize == null) {
            cachedSize = new Size(26, 26);
        }
        return cachedSize;
    }

    /**
     * Grows the view by one step when by is above 1 and shrinks it when by is below -1; -1, 0 and
     * 1 keep the current size. The step is ceil(side / 100 * multiplier) per side. For a 400 by 50
     * view the multiplier is 2, so the step is 8 on width and 1 on height, and growing gives 408
     * by 51.
     */
    @Override
    protected void resizeBy(int by) {
        int current_width = imageView.getWidth();
        int current_height = imageView.getHeight();
        int new_width = imageView.getWidth();
        int new_height = imageView.getHeight();
        // Raise the step until one percent of each side covers at least one pixel
        int multiplier = 1;
        if (new_height / 100.0f * 1.0f < 1f) {
            multiplier = 1;
            while (new_height / 100.0f * multiplier < 1f) {
                multiplier++;
            }
        }
        // The width loop starts from the multiplier the height needed, so that one multiplier
        // gives both sides a step of at least one pixel.
        if (new_width / 100.0f * multiplier < 1f) {
            while (new_width / 100.0f * multiplier < 1f) {
                multiplier++;
            }
        }
        if (by > 1) {
            new_height = (int) (new_height + Math.ceil(new_height / 100f * multiplier));
            new_width = (int) (Math.ceil(new_width / 100f * multiplier) + new_width);
        } else if (by < -1) {
            new_height = (int) (new_height - Math.ceil(new_height / 100f * multiplier));
            new_width = (int) (new_width - Math.ceil(new_width / 100f * multiplier));
        }
        // A side passes if it stays at or above the minimum, or if it does not shrink; growing is
        // therefore always allowed, even below the minimum, and shrinking stops once a side would
        // drop under it.
        if ((new_width >= AppUtils.dpToPx(context, getDefaultSize().getWidth()) || current_width <= new_width) && (new_height >= AppUtils.dpToPx(context, getDefaultSize().getHeight()) || current_height <= new_height)) {
            if (canGoOutsideEditor) {
                setSize(new Size(new_width, new_height));
            } else {
                // The space left from the layer's position to the editor's right and bottom edges.
                // A step that would pass it is dropped whole rather than clamped, unlike in
                // resizeTo.
                Size maxSize = new Size(editor.getEditorSize().getWidth() - getPosition().x, editor.getEditorSize().getHeight() - getPosition().y);
                if (new_width <= maxSize.getWidth() && new_height <= maxSize.getHeight()) {
                    setSize(new Size(new_width, new_height));
                }
            }
        }
    }

    /**
     * Treats the arguments as deltas to add to the current size, as the drag listeners send them,
     * and clamps the result between the minimum and the editor edge. Example: at 300 by 200 with a
     * minimum of 52 px, resizeTo(-20, 0) gives 280 by 200, and resizeTo(-300, 0) gives 52 by 200.
     */
    @Override
    protected void resizeTo(int currentWidth, int currentHeight) {
        int new_width = getSize().getWidth() + currentWidth;
        int new_height = getSize().getHeight() + currentHeight;
        if (new_width < AppUtils.dpToPx(context, getDefaultSize().getWidth()))
            new_width = AppUtils.dpToPx(context, getDefaultSize().getWidth());
        if (new_height < AppUtils.dpToPx(context, getDefaultSize().getHeight()))
            new_height = AppUtils.dpToPx(context, getDefaultSize().getHeight());
        if (canGoOutsideEditor) {
            setSize(new Size(new_width, new_height));
        } else {
            Size maxSize = new Size(editor.getEditorSize().getWidth() - getPosition().x, editor.getEditorSize().getHeight() - getPosition().y);
            new_width = new_width > maxSize.getWidth() ? maxSize.getWidth() : new_width;
            new_height = new_height > maxSize.getHeight() ? maxSize.getHeight() : new_height;
            setSize(new Size(new_width, new_height));
        }
    }


    @Override
    public View getContentView() {
        return getImageView();
    }
    /**
     * Each filter value comes from the seek bars as progress minus 50, so values set through the
     * controls lie from -50 to 50; the restore methods take whatever integers the JSON holds. The
     * bar position is always the value plus 50.
     */
    protected SeekBar brightnessSeekBar = null;
    protected int brightness = 0;
    protected int contrast = 0;
    protected int hue = 0;
    protected int saturation = 0;

    /**
     * The handles and the choose-image button are added after the base buttons; a FrameLayout
     * draws later children over earlier ones.
     */
    @Override
    protected void addInlineButtons() {
        super.addInlineButtons();
        addResizeHandles();
        addChooseImageButton();
    }

    /**
     * The handles must already exist from addResizeHandles, or this call fails on a null view.
     */
    @Override
    protected void showInlineButtons() {
        super.showInlineButtons();
        heightHandle.setVisibility(View.VISIBLE);
        widthHandle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideInlineButtons() {
        super.hideInlineButtons();
        heightHandle.setVisibility(View.GONE);
        widthHandle.setVisibility(View.GONE);
    }

    ImageView heightHandle;
    ImageView widthHandle;

    /**
     * Both handles are inflated without a parent, so the layout's own root params are dropped and
     * the container supplies fresh ones on addView. The casts rely on those being
     * FrameLayout.LayoutParams. The right-edge handle drives width through HorizontalDragListener
     * and the bottom-edge handle drives height through VerticalDragListener.
     */
    protected void addResizeHandles() {
        /* Add Width Handle */
        widthHandle = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
        container.addView(widthHandle);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) widthHandle.getLayoutParams();
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutParams.width = handleSize;
        layoutParams.height = handleSize;
        layoutParams.rightMargin = AppUtils.dpToPx(context, 0);
        widthHandle.setLayoutParams(layoutParams);
        widthHandle.setOnTouchListener(new HorizontalDragListener());


        heightHandle = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
        container.addView(heightHandle);

        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) heightHandle.getLayoutParams();
        layoutParams1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams1.width = handleSize;
        layoutParams1.height = handleSize;
        layoutParams1.bottomMargin = AppUtils.dpToPx(context, 0);
        heightHandle.setLayoutParams(layoutParams1);
        heightHandle.setOnTouchListener(new VerticalDragListener());
    }

    /**
     * The choose-image button shows only while the layer has no picture (an empty collage cell).
     * A tap reports the layer as selected to the listener, which is the same action as the
     * change-image button.
     */
    protected void addChooseImageButton() {
        if (chooseImageButton == null) {
        chooseImageButton = (TextView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_choose_image_button, null, false);
        container.addView(chooseImageButton);
        chooseImageButton.setOnClickListener(new ChooseImageClickListener());
        }
        // Runs on every call, so the button follows whether a placeholder icon is present at that
        // moment.
        chooseImageButton.setVisibility(placeholderIcon != null ? View.VISIBLE : View.GONE);
    }

    class ChooseImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Hands this layer to the listener, the same call the change-image button makes.
            listener.onSelected(ImageLayer.this);
        }
    }

    /**
     * The crop, erase, image-options and blur buttons are appended in that order, then the
     * change-image button is inserted at index 1 of buttonPanelControls, directly after the first
     * child that is already there.
     */
    @Override
    protected void initButtonPanel() {
        super.initButtonPanel();
        // Initialize ButtonPanel
        addCropButton();
        addEraseButton();
        addImageOptionsButton();
        addBlurButton();
        addChangeImageButton();
    }

    protected void addImageOptionsButton() {
        imageOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_image_options_button, null);
        buttonPanelControls.addView(imageOptionsButton);
        imageOptionsButton.setOnClickListener(new ImageOptionsClickListener());
        // The panel and its four seek bars are built here, before any popup can open, because
        // syncSeekBars and the reset buttons need them.
        addImageOptionsPanel();
    }

    /**
     * The builder chain configures and shows a popup anchored to imageOptionsButton, dismissed by
     * a touch outside it. The null check drops a second tap while a popup exists, and the field is
     * cleared only in PopupDismissListener.
     */
    protected void showImageOptionsPopup() {
        if (imageOptionsPopup == null) {
            imageOptionsPopup = new Popup(editor.activity).setContentView(imageOptionsPanel).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(imageOptionsButton).setOffset(0).setShowAnimation(200, 0.3f, 1.0f).setDismissAnimation(200, 1.0f, 0.0f).setDismissOnTouchOutside(true).setFocusable(false).setOnShowListener(new PopupShowListener()).setOnDismissListener(new PopupDismissListener()).setArrowSize(24, 24).setArrowColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent)).build();
        } else {
            log("Ignoring double click on show imageOptionsPopup popup ");
        }
    }

    SeekBar contrastSeekBar, saturationSeekBar, hueSeekBar;

    /**
     * Maps each stored value back to a bar position, for example contrast -10 to progress 40.
     * These changes come from code, so the bar listeners only update the labels and apply no
     * filter.
     */
    protected void syncSeekBars() {
        brightnessSeekBar.setProgress(brightness + 50);
        contrastSeekBar.setProgress(contrast + 50);
        saturationSeekBar.setProgress(saturation + 50);
        hueSeekBar.setProgress(hue + 50);
    }

    /**
     * The controls stack in the panel in the order added here. Each add call fills one seek bar
     * field, and syncSeekBars needs all four.
     */
    protected void addImageOptionsPanel() {
        imageOptionsPanel = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_options, null);
        addBrightnessControl();
        addContrastControl();
        addSaturationControl();
        addHueControl();
    }

    /**
     * The label's tag keeps the layout's original text before setLabel first changes it. Only a
     * drag by the user applies brightness and calls showResetTutorial; progress set from code only
     * relabels. While a drag is in progress, the popup and this control go to dimForPopup, and
     * undimForPopup gets them on release.
     */
    protected void addBrightnessControl() {
        final View brightessControl = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_brightness, null);
        final TextView label = (TextView) brightessControl.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }
        brightnessSeekBar = (SeekBar) brightessControl.findViewById(R.id.sbColorFilter);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setLabel(label, String.valueOf(progress - 50));
                if (fromUser) {
                    applyColorFilter(progress - 50, contrast, saturation, hue);
                    editor.showResetTutorial();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimForPopup(imageOptionsPopup, brightessControl);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(imageOptionsPopup, brightessControl);
            }
        });
        brightnessSeekBar.setMax(100);
        brightnessSeekBar.incrementProgressBy(2);
        brightessControl.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new BrightnessResetListener());
        // The increment handler is the mirror image of BrightnessDecrementListener: it stops at
        // the bar's max and applies progress plus one key increment minus 50.
        addSeekBarButtons(brightnessSeekBar, new BrightnessDecrementListener(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = brightnessSeekBar.getProgress();
                if (progress != brightnessSeekBar.getMax()) {
                    int newProgress = progress + brightnessSeekBar.getKeyProgressIncrement();
                    brightnessSeekBar.setProgress(newProgress);
                    applyColorFilter(newProgress - 50, contrast, saturation, hue);
                }
            }
        });
        imageOptionsPanel.addView(brightessControl);
    }

    /**
     * Works like the brightness control, but its value takes the contrast position in each
     * applyColorFilter call, and the other three arguments are the stored fields.
     */
    protected void addContrastControl() {
        final View contrastControl = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_contrast, null);
        final TextView label = (TextView) contrastControl.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }
        contrastSeekBar = (SeekBar) contrastControl.findViewById(R.id.sbColorFilter);
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setLabel(label, String.valueOf(progress - 50));
                if (fromUser) {
                    applyColorFilter(brightness, progress - 50, saturation, hue);
                    editor.showResetTutorial();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimForPopup(imageOptionsPopup, contrastControl);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(imageOptionsPopup, contrastControl);
            }
        });
        contrastSeekBar.setMax(100);
        contrastSeekBar.incrementProgressBy(2);
        // Reset applies contrast 0, then centers the bar at 50; because that progress is set from
        // code, the listener does not apply it again.
        contrastControl.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorFilter(brightness, 0, saturation, hue);
                contrastSeekBar.setProgress(50);
            }
        });
        // The minus handler stops at 0 and the plus handler at max; each applies the new contrast
        // itself, because the listener ignores progress set from code.
        addSeekBarButtons(contrastSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = contrastSeekBar.getProgress();
                if (progress != 0) {
                    int newProgress = progress - contrastSeekBar.getKeyProgressIncrement();
                    contrastSeekBar.setProgress(newProgress);
                    applyColorFilter(brightness, newProgress - 50, saturation, hue);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = contrastSeekBar.getProgress();
                if (progress != contrastSeekBar.getMax()) {
                    int newProgress = progress + contrastSeekBar.getKeyProgressIncrement();
                    contrastSeekBar.setProgress(newProgress);
                    applyColorFilter(brightness, newProgress - 50, saturation, hue);
                }
            }
        });
        imageOptionsPanel.addView(contrastControl);
    }

    /**
     * The same pattern as the brightness control for saturation; drags pass progress minus 50 as
     * the third argument of applyColorFilter.
     */
    protected void addSaturationControl() {
        final View saturationControl = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_saturation, null);
        final TextView label = (TextView) saturationControl.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }
        saturationSeekBar = (SeekBar) saturationControl.findViewById(R.id.sbColorFilter);
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setLabel(label, String.valueOf(progress - 50));
                if (fromUser) {
                    applyColorFilter(brightness, contrast, progress - 50, hue);
                    editor.showResetTutorial();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimForPopup(imageOptionsPopup, saturationControl);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(imageOptionsPopup, saturationControl);
            }
        });
        saturationSeekBar.setMax(100);
        saturationSeekBar.incrementProgressBy(2);
        // Sets saturation to 0, then puts the bar at its midpoint so that the label reads 0 as
        // well.
        saturationControl.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorFilter(brightness, contrast, 0, hue);
                saturationSeekBar.setProgress(50);
            }
        });
        // The step buttons do not go past 0 or max and apply the stepped saturation directly,
        // keeping brightness, contrast and hue as stored.
        addSeekBarButtons(saturationSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = saturationSeekBar.getProgress();
                if (progress != 0) {
                    int newProgress = progress - saturationSeekBar.getKeyProgressIncrement();
                    saturationSeekBar.setProgress(newProgress);
                    applyColorFilter(brightness, contrast, newProgress - 50, hue);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = saturationSeekBar.getProgress();
                if (progress != saturationSeekBar.getMax()) {
                    int newProgress = progress + saturationSeekBar.getKeyProgressIncrement();
                    saturationSeekBar.setProgress(newProgress);
                    applyColorFilter(brightness, contrast, newProgress - 50, hue);
                }
            }
        });
        imageOptionsPanel.addView(saturationControl);
    }

    /**
     * The same pattern for hue, which is the last argument of applyColorFilter; the bar again runs
     * 0 to 100 and maps to -50 to 50.
     */
    protected void addHueControl() {
        final View hueControl = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_hue, null);
        final TextView label = (TextView) hueControl.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (label != null) {
            label.setTag(label.getText());
        }
        hueSeekBar = (SeekBar) hueControl.findViewById(R.id.sbColorFilter);
        hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setLabel(label, String.valueOf(progress - 50));
                if (fromUser) {
                    applyColorFilter(brightness, contrast, saturation, progress - 50);
                    editor.showResetTutorial();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dimForPopup(imageOptionsPopup, hueControl);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                undimForPopup(imageOptionsPopup, hueControl);
            }
        });
        hueSeekBar.setMax(100);
        hueSeekBar.incrementProgressBy(2);
        // Hue reset: the filter is applied with hue 0 and the bar is set to 50, which relabels it
        // as 0.
        hueControl.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColorFilter(brightness, contrast, saturation, 0);
                hueSeekBar.setProgress(50);
            }
        });
        // The hue step buttons update the bar and then apply the filter with the new hue and the
        // other three stored values.
        addSeekBarButtons(hueSeekBar, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = hueSeekBar.getProgress();
                if (progress != 0) {
                    int newProgress = progress - hueSeekBar.getKeyProgressIncrement();
                    hueSeekBar.setProgress(newProgress);
                    applyColorFilter(brightness, contrast, saturation, newProgress - 50);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = hueSeekBar.getProgress();
                if (progress != hueSeekBar.getMax()) {
                    int newProgress = progress + hueSeekBar.getKeyProgressIncrement();
                    hueSeekBar.setProgress(newProgress);
                    applyColorFilter(brightness, contrast, saturation, newProgress - 50);
                }
            }
        });
        imageOptionsPanel.addView(hueControl);
    }

    /**
     * Every filter change goes through here. Storing all four values lets the next control pass
     * the untouched ones unchanged, and toJsonFull saves these fields. It needs imageView to
     * exist, which is why init runs onCreate before any restore.
     */
    protected void applyColorFilter(int brightness, int contrast, int saturation, int hue) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        getImageView().setColorFilter(ColorFilterUtils.create(brightness, contrast, saturation, hue));
    }

    /**
     * The blur options panel is built as soon as the button exists, so a popup never opens without
     * content.
     */
    protected void addBlurButton() {
        blurButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_blur_options_button, null);
        buttonPanelControls.addView(blurButton);
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("initializeButtonPanelControls_BlurOptionsButton : " + ImageLayer.this);
                showBlurOptionsPopup();
            }
        });
        addBlurOptionsPanel();
    }


    /**
     * Mirrors showImageOptionsPopup for blurButton: a tap while the popup exists is ignored, and
     * dismissal detaches blurOptionsPanel and clears the field. Showing calls the onBlurPopupShown
     * hook rather than syncing bars.
     */
    protected void showBlurOptionsPopup() {
        if (blurOptionsPopup == null) {
            blurOptionsPopup = new Popup(editor.activity).setContentView(blurOptionsPanel).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setAnchorView(blurButton).setOffset(0).setShowAnimation(200, 0.3f, 1.0f).setDismissAnimation(200, 1.0f, 0.0f).setDismissOnTouchOutside(true).setFocusable(false).setOnShowListener(new Popup.OnPopupShowListener() {
                @Override
                public void onPopupShown() {
                    onBlurPopupShown();
                }
            }).setOnDismissListener(new Popup.OnPopupDismissListener() {
                @Override
                public void onPopupDismissed() {
                    log("showChangeBlurOptionsPopup : onDismissed");
                    ((ViewGroup)(blurOptionsPanel.getParent())).removeView(blurOptionsPanel);
                    blurOptionsPopup=null;
                }
            }).setArrowSize(24, 24).setArrowColor(context.getResources().getColor(com.balysv.materialripple.R.color.transparent)).build();
        } else {
            log("Ignoring double click on show blurOptionsPopup popup ");
        }
    }
    /**
     * Does nothing here; an override can react to the blur popup opening.
     */
    protected void onBlurPopupShown() {
    }

    /**
     * Inflates its own instance of the same layout used for the image-options panel, then adds the
     * two blur entries in order.
     */
    protected void addBlurOptionsPanel() {
        blurOptionsPanel = (LinearLayout) editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_options, null);
        addSimpleBlurOption();
        addAdvancedBlurOption();
    }

    protected void addSimpleBlurOption() {
        View simpleBlurOption = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_blur_option_simple_blur, null);
        simpleBlurOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSimpleBlurDialog();
            }
        });
        blurOptionsPanel.addView(simpleBlurOption);
    }

    /**
     * Like crop, erase and advanced blur, this does nothing without a bitmap (an empty cell has
     * nothing to blur). The result replaces the bitmap without resizing the view. A failure only
     * logs.
     */
    protected void showSimpleBlurDialog() {
        if (bitmap == null) {
            return;
        }
        BlurImageDialog blurDialog = BlurImageDialog.newInstance(bitmap, new BlurImageDialog.BlurResultCallback() {
            @Override
            public void onBlurred(Bitmap blurredBitmap) {
                log("onImageBlurred Simple : " + blurredBitmap);
                bitmap = blurredBitmap;
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBlurFailed() {
                log("onImageBlurringCancelled Simple");
            }
        });
        // The fragment tag names this dialog inside the activity's support fragment manager.
        blurDialog.setStyle(0, R.style.Theme_FbbApp);
        blurDialog.show(editor.activity.getSupportFragmentManager(), "fragment_simple_image_blur");
    }

    protected void addAdvancedBlurOption() {
        View advancedBlurOption = editor.activity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_blur_option_advanced_blur, null);
        advancedBlurOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdvancedBlurDialog();
            }
        });
        blurOptionsPanel.addView(advancedBlurOption);
    }

    /**
     * Does nothing without a bitmap. The CutImageDialog result replaces the bitmap and is shown at
     * the current view size; a cancel only logs.
     */
    protected void showAdvancedBlurDialog() {
        if (bitmap != null) {
            CutImageDialog cutDialog = CutImageDialog.newInstance(bitmap, new CutImageDialog.ResultCallback() {
                @Override
                public void onResult(Bitmap resultBitmap) {
                    log("onImageBlurred : " + resultBitmap);
                    bitmap = resultBitmap;
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onCancelled() {
                    log("onBackgroundBlurrFragmentCancelled");
                }
            });
            cutDialog.setStyle(0, R.style.Theme_FbbApp);
            cutDialog.show(editor.activity.getSupportFragmentManager(), "fragment_blur_image");
        }
    }

    /**
     * The size limit handed to ThumbnailLoader; an override can request a different thumbnail
     * size.
     */
    protected Size getThumbnailSize() {
        return ThumbnailLoader.ThumbnailSizes.sizeMax;
    }

    /**
     * Forces both duplicate buttons visible after the base class adds them.
     */
    @Override
    protected void addDuplicateButton() {
        super.addDuplicateButton();
        duplicateButton.setVisibility(View.VISIBLE);
        panelDuplicateButton.setVisibility(View.VISIBLE);
    }

    protected void addChangeImageButton() {
        changeImageButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_image_button, null);
        buttonPanelControls.addView(changeImageButton, 1);
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The change-image tap reports this layer through listener.onSelected.
                listener.onSelected(ImageLayer.this);
            }
        });
    }

    protected void addCropButton() {
        cropButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_crop_image_button, null);
        buttonPanelControls.addView(cropButton);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCropDialog();
            }
        });
    }

    /**
     * Does nothing without a bitmap. After a crop, updateSizeToBitmap refits the view, because a
     * crop can change the aspect ratio; a cancel only logs.
     */
    protected void showCropDialog() {
        if (bitmap != null) {
            CropImageDialogFragment cropDialog = CropImageDialogFragment.newInstance(bitmap, new CropImageDialogFragment.CropCallback() {
                @Override
                public void onCropped(Bitmap croppedBitmap) {
                    bitmap = croppedBitmap;
                    imageView.setImageBitmap(bitmap);
                    updateSizeToBitmap();
                }

                @Override
                public void onCancel() {
                    log("onImageCroppingCancelled");
                }
            });
            cropDialog.setStyle(0, R.style.Theme_FbbApp);
            cropDialog.show(editor.activity.getSupportFragmentManager(), "fragment_crop_image");
        }
    }

    /**
     * Starts from the size Size.getSize reports for the new bitmap. It then stretches only the
     * longer side from the old view size by the aspect ratio, and falls back to
     * ThumbnailLoader.computeScaledSize within the old size if either side outgrows it. Example:
     * old view 300 by 300 and bitmap 400 by 200 give a width of 600, which is too wide, so the
     * scaled size is used. commitState then records the view size.
     */
    protected void updateSizeToBitmap() {
        Size oldSize = getSize();
        Size newBitmapSize = Size.getSize(bitmap);
        int newWidth = newBitmapSize.getWidth(), newHeight = newBitmapSize.getHeight();
        if (bitmap.getWidth() > bitmap.getHeight()) {
            newWidth = (int) (oldSize.getWidth() * (1.0 * bitmap.getWidth() / bitmap.getHeight()));
        } else {
            newHeight = (int) (oldSize.getHeight() * (1.0 * bitmap.getHeight() / bitmap.getWidth()));
        }
        log("\n\nupdateElementViewSizeInAccordanceWithNewBitmap ");
        log("oldSize : " + oldSize);
        log("New : " + newWidth + ", " + newHeight);
        if (newWidth> oldSize.getWidth() || newHeight>oldSize.getHeight()) {
            Size newElementViewSize = ThumbnailLoader.computeScaledSize(bitmap, oldSize);
            newWidth = newElementViewSize.getWidth();
            newHeight = newElementViewSize.getHeight();
            log("Bigger than current view : " + newWidth + ", " + newHeight);
        }
        log("onFileIconLoadingComplete (" + bitmap.getWidth() + " , " + bitmap.getHeight() + ") calculation : " + newWidth + ", " + newHeight + ", " + (1.0 * bitmap.getWidth() / bitmap.getHeight()) + " , " + (1.0 * bitmap.getHeight() / bitmap.getWidth()));
        // sizeLayoutParams is the object onCreate gave the view; it is changed in place and
        // applied again so the new size takes effect.
        sizeLayoutParams.width = newWidth;
        sizeLayoutParams.height = newHeight;
        imageView.setLayoutParams(sizeLayoutParams);
        commitState();
    }

    protected void addEraseButton() {
        eraseButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_erase_image_background_button, null);
        buttonPanelControls.addView(eraseButton);
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEraseDialog();
            }
        });
    }

    /**
     * Does nothing without a bitmap. The edited bitmap replaces the old one at the same view size,
     * and a cancel only logs.
     */
    protected void showEraseDialog() {
        if (bitmap != null) {
            EraseImageDialog eraseDialog = EraseImageDialog.newInstance(bitmap, new EraseImageDialog.EditCallback() {
                @Override
                public void onImageReady(Bitmap editedBitmap) {
                    log("onImageErased : " + editedBitmap);
                    bitmap = editedBitmap;
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onCancel() {
                    log("onBackgroundEraserFragmentCancelled");
                }
            });
            eraseDialog.setStyle(0, R.style.Theme_FbbApp);
            eraseDialog.show(editor.activity.getSupportFragmentManager(), "fragment_erase_image");
        }
    }

    /**
     * Order matters: onCreate creates imageView before the restore methods call applyColorFilter
     * on it. A saved instance takes priority over a snapshot. A JSONException is only printed, so
     * a layer that is partly restored still shows. With still no bitmap, refreshBackground loads a
     * thumbnail now that restore may have set filePath.
     */
    @Override
    protected void init() {
        super.init();
        onCreate();
        try {
            if (savedInstanceJson != null) {
                restoreFromSavedState();
            } else {
                restoreFromSnapshot();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            refreshBackground();
        }
    }

    /**
     * FIT_XY stretches the bitmap to the whole view, so the aspect ratio is kept only through the
     * layout size that the sizing methods set. The imageView is added after the placeholder icon
     * and draws over it, but with no drawable it leaves the icon visible. The margins from
     * getPadding surround the view on all four sides.
     */
    @Override
    protected void onCreate() {

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(false);
        addPlaceholderIcon();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(defaultViewSize.width, defaultViewSize.height);
        Log.w("layoutParams", "layoutParams" + layoutParams);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.leftMargin = getPadding();
        layoutParams.topMargin = getPadding();
        layoutParams.rightMargin = getPadding();
        layoutParams.bottomMargin = getPadding();
        // Kept so that updateViewSizeToBitmap and updateSizeToBitmap can change this same params
        // object later.
        sizeLayoutParams = layoutParams;
        imageView.setLayoutParams(layoutParams);

        if (bitmap == null) {
            loadThumbnail();
        } else {
            imageView.setImageBitmap(bitmap);
        }
        container.addView(imageView);
    }

    /**
     * Widens a landscape bitmap's view from the default width, or heightens a portrait or square
     * one from the default height, and keeps the view's current size on the other side. Example: a
     * default of 300 px and a bitmap of 800 by 400 give a width of 600. If that passes the editor
     * size, computeScaledSize fits the bitmap to the editor instead.
     */
    protected void updateViewSizeToBitmap(Bitmap bitmap) {
        int newWidth = imageView.getWidth(), newHeight = imageView.getHeight();
        if (bitmap.getWidth() > bitmap.getHeight()) {
            newWidth = (int) (defaultViewSize.getWidth() * (1.0 * bitmap.getWidth() / bitmap.getHeight()));
        } else {
            newHeight = (int) (defaultViewSize.getHeight() * (1.0 * bitmap.getHeight() / bitmap.getWidth()));
        }
        if (newWidth > editor.getEditorSize().getWidth() || newHeight>editor.getEditorSize().getHeight()) {
            Size scaledSize = ThumbnailLoader.computeScaledSize(bitmap, editor.getEditorSize());
            newWidth = scaledSize.getWidth();
            newHeight = scaledSize.getHeight();
        }
        sizeLayoutParams.width = newWidth;
        sizeLayoutParams.height = newHeight;
        imageView.setLayoutParams(sizeLayoutParams);
    }

    /**
     * Does nothing for an empty path. On success the view is sized, the bitmap is stored, the
     * placeholder is removed and the bitmap is shown. On failure the view is cleared, while the
     * bitmap field and any placeholder stay as they were.
     */
    protected void loadThumbnail() {
        if (!TextUtils.isEmpty(filePath)) {
            log("updateThumbnail in ImageLayer : " + filePath);
            new ThumbnailLoader(context, getFile(), new ThumbnailLoader.ThumbnailLoadListener() {
                @Override
                public void onLoaded(Bitmap loadedBitmap) {
                    // Only fit the view to the bitmap while it still has its default size
                    boolean isChanged = imageView.getHeight() == defaultViewSize.height && defaultViewSize.getWidth() == imageView.getWidth();
                    if (isChanged) {
                        updateViewSizeToBitmap(loadedBitmap);
                    }
                    bitmap = loadedBitmap;
                    removePlaceholderIcon();
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailed() {
                    imageView.setImageBitmap(null);
                    log("onFileIconLoadingError in ImageLayer : " + filePath);
                }
            }, true, getThumbnailSize()).start(new String[0]);
        }
    }

    /**
     * Records the view's laid-out size; getWidth and getHeight are 0 until Android has laid the
     * view out.
     */
    @Override
    protected void commitState() {
        layerSize = new Size(imageView.getWidth(), imageView.getHeight());
    }

    /**
     * Reloads the thumbnail from filePath and records the size after the base class has refreshed.
     */
    @Override
    public void refreshBackground() {
        super.refreshBackground();
        loadThumbnail();
        commitState();
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        return toJsonFull();
    }

    /**
     * Writes the bitmap as a PNG into the draft directory under getImagePath(); a PNG ignores the
     * quality value of 100. A null or recycled bitmap writes no file but still returns JSON. Any
     * exception is logged and makes the method return null.
     */
    @Override
    protected JSONObject toJsonForSave() {
        JSONObject restoreJson = null;
        try {
            File backgroundFile = new File(editor.getDraftDirectory(), getImagePath());
            if (bitmap != null && !bitmap.isRecycled()) {
                AppUtils.saveBitmap(backgroundFile, bitmap, Bitmap.CompressFormat.PNG, 100);
            }
            restoreJson = toJsonFull();
        } catch (Exception e) {
            log("Failed to toDraftJsonObject : " + e);
            e.printStackTrace();
        }
        return restoreJson;
    }

    /**
     * Runs only when the base restore succeeds. In a draft, filePath is replaced with the PNG that
     * toJsonForSave wrote for this session. A filter key that is missing reads as 0; a value that
     * getInt cannot read stops the reads, so that value and the ones after it stay 0 (a bad
     * contrast leaves contrast, saturation and hue at 0). The filter is applied even when all four
     * are 0.
     */
    @Override
    protected boolean restoreFromSavedState() throws JSONException {
        boolean restored = false;
        if (super.restoreFromSavedState()) {
            JSONObject json = savedInstanceJson;
            // At this point, we get the file path
            if (json.has("filePath"))
                filePath = json.getString("filePath");
            if (editor.isFromDraft()) {
                File file = new File(editor.getDraftDirectoryById(editor.sessionId), getImagePath());
                filePath = file.getAbsolutePath();
            }
            int brightness = 0;
            int contrast = 0;
            int saturation = 0;
            int hue = 0;
            try {
                brightness = json.has("colorFilterBrightness") ? json.getInt("colorFilterBrightness") : 0;
                contrast = json.has("colorFilterContrast") ? json.getInt("colorFilterContrast") : 0;
                saturation = json.has("colorFilterSaturation") ? json.getInt("colorFilterSaturation") : 0;
                hue = json.has("colorFilterHue") ? json.getInt("colorFilterHue") : 0;
            } catch (Exception e) {
            }
            applyColorFilter(brightness, contrast, saturation, hue);
            if (json.has("imageOriginalSize")) {
                originalSize = Size.fromJson(json.getJSONObject("imageOriginalSize"));
            }
            restored = true;
        }
        return restored;
    }

    /**
     * filePath is taken from the snapshot only when its className is something other than
     * ImageLayer; for an ImageLayer record the path stays as it was. The filter and original-size
     * handling match restoreFromSavedState.
     */
    @Override
    protected boolean restoreFromSnapshot() throws JSONException {
        boolean restored = false;
        if (super.restoreFromSnapshot()) {
            JSONObject json = restoreJson;
            // At this point, we get the file path
            if (!json.getString("className").equals("ImageLayer")) {
                if (json.has("filePath"))
                    filePath = json.getString("filePath");
            }
            int brightness = 0;
            int contrast = 0;
            int saturation = 0;
            int hue = 0;
            try {
                brightness = json.has("colorFilterBrightness") ? json.getInt("colorFilterBrightness") : 0;
                contrast = json.has("colorFilterContrast") ? json.getInt("colorFilterContrast") : 0;
                saturation = json.has("colorFilterSaturation") ? json.getInt("colorFilterSaturation") : 0;
                hue = json.has("colorFilterHue") ? json.getInt("colorFilterHue") : 0;
            } catch (Exception e) {
            }
            applyColorFilter(brightness, contrast, saturation, hue);
            if (json.has("imageOriginalSize")) {
                originalSize = Size.fromJson(json.getJSONObject("imageOriginalSize"));
            }
            restored = true;
        }
        return restored;
    }

    /**
     * The keys written here are the ones both restore methods read back, so renaming one breaks
     * restoring that value.
     */
    @Override
    protected JSONObject toJsonFull() throws JSONException {
        JSONObject json = super.toJsonFull();
        json.put("filePath", filePath);
        json.put("imageOriginalSize", originalSize);
        json.put("colorFilterBrightness", brightness);
        json.put("colorFilterContrast", contrast);
        json.put("colorFilterHue", hue);
        json.put("colorFilterSaturation", saturation);
        return json;
    }

    /**
     * Non-null from build until the showcase has fully hidden, which keeps repeated updates from
     * building a second one.
     */
    private ShowcaseView tutorialShowcase;
    /**
     * The preference key that records that the tutorial was dismissed; it is set only after the
     * showcase has fully hidden.
     */
    String tutorialShownKey = "IS_USE_IMAGE_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY";

    @Override
    public void onUpdate() {
        showTutorialIfNeeded();
    }

    /**
     * Reads the preference with a default of false, so the tutorial appears until it has been
     * dismissed once. The showcase targets imageOptionsButton. Its button is placed at the right
     * of the centre line, 120 by 40 dp with 20 dp margins.
     */
    private void showTutorialIfNeeded() {
        Boolean isTutorialShown = AppUtils.getBooleanPreference(editor.activity, tutorialShownKey, false);
        if (!isTutorialShown) {
            if (tutorialShowcase == null) {
                tutorialShowcase = new ShowcaseView.Builder(editor.activity).setTarget(new ViewTarget(imageOptionsButton)).hideOnTouchOutside().setContentTitle(editor.activity.getString(R.string.useImageLayerOptionButtonsTutorialTitle)).setContentText(editor.activity.getString(R.string.useImageLayerOptionButtonsTutorialDescription)).setStyle(R.style.CustomShowcaseTheme)
                        .setShowcaseEventListener(new OnShowcaseEventListener() {
                            @Override
                            public void onShowcaseViewHide(ShowcaseView showcase) {
                                log("onShowcaseViewHide");
                            }

                            @Override
                            public void onShowcaseViewDidHide(ShowcaseView showcase) {
                                AppUtils.putBooleanPreference(editor.activity, tutorialShownKey, true);
                                log("onShowcaseViewDidHide");
                                tutorialShowcase = null;
                            }

                            @Override
                            public void onShowcaseViewShow(ShowcaseView showcase) {
                                log("onShowcaseViewShow");
                            }

                            @Override
                            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                            }
                        }).build();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(editor.activity, 120), AppUtils.dpToPx(editor.activity, 40));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int margin = AppUtils.dpToPx(editor.activity, 20);
                params.setMargins(margin, margin, margin, margin);
                tutorialShowcase.setButtonPosition(params);
                tutorialShowcase.forceTextPosition(1);
            }
        }
    }

    /**
     * Converts drags on the bottom handle into height deltas for resizeTo. Raw screen coordinates
     * do not change when the handle moves with the resize. Example: down at 500 and a move to
     * 512.7 give resizeTo(0, 12), and lastY becomes 512.7.
     */
    class VerticalDragListener implements View.OnTouchListener {
        private float lastY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getRawY();
                    return true;              // Return true because we handled this down event
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The int cast drops the fraction, and lastY then takes the full raw value, so
                    // that fraction is not carried to the next move.
                    int deltaY = (int) (event.getRawY() - lastY);
                    resizeTo(0, deltaY);
                    lastY = event.getRawY();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * The same scheme on the x axis for the right-edge handle: each move sends the whole-pixel
     * change since the last event as a width delta.
     */
    class HorizontalDragListener implements View.OnTouchListener {
        private float lastX;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getRawX() ;
                    return true;              // Return true because we handled this down event
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int deltaX = (int) (event.getRawX() - lastX);
                    resizeTo(deltaX, 0);
                    lastX = event.getRawX() ;
                    return true;
                default:
                    return false;
            }
        }
    }
}
