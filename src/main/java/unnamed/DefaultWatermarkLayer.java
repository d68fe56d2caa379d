/*
 * Shows a watermark layer that the editor builds fresh each time, with no saved file. Its image
 * comes from a cached watermark bitmap or from a WatermarkItem picked in a dialog. The layer can
 * only be moved: its rotate, resize and options handles and most panel buttons are hidden, and one
 * extra panel button opens the picker. Picking an item stores it and reruns loadThumbnail, which
 * settles the image, sets the size and re-clamps the position. Each onUpdate may show a
 * ShowcaseView tutorial pointing at that button, and dismissing it records a time in preferences
 * that holds it back for a day.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.Date;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class DefaultWatermarkLayer extends WatermarkLayer {

    /**
     * tutorialTarget is set to the panel button in addWatermarkButton, so showTutorial depends on
     * the button panel having been built first.
     */
    protected View watermarkButton, tutorialTarget;
    boolean selected2;
    /**
     * Preference key holding the time in milliseconds when the tutorial was last dismissed; a
     * value of 0 or no value means it was never dismissed.
     */
    String tutorialPrefKey = "DEFAULT_WATERMARK_TUTORIAL_DISMISSED_AT";
    /**
     * Null until the user picks an item from the picker; loadThumbnail chooses its branch on this
     * field.
     */
    WatermarkItem watermarkItem;

    /**
     * Non-null only while a tutorial is on screen, which keeps repeated onUpdate calls from
     * stacking a second one; onShowcaseViewDidHide clears it.
     */
    private ShowcaseView tutorial;

    public Size watermarkSize;


    @Override
    protected void loadThumbnail() {

        // Full opacity, unlike the 0.9 the parent WatermarkLayer uses for file-backed watermarks.
        opacity = 1f;
        getImageView().setAlpha(opacity);

        if (watermarkItem == null) {

            Bitmap logo;
            // With no item picked, the layer gets a fixed 100 by 102 dp box showing the cached
            // watermark bitmap; if nothing is cached, the image is left as it was but the size is
            // still applied below.
            watermarkSize = new Size(AppUtils.dpToPx(editor.context, 100), AppUtils.dpToPx(editor.context, 102));
            if ((logo = WatermarkManager.getInstance(context).getCachedWatermarkBitmap()) != null) {
                Log.e("mine", "defaultWatermarkLogo is not null");
                imageView.setImageBitmap(logo);
            } else {
                Log.e("mine", "defaultWatermarkLogo is null");
            }
        } else {
            Bitmap thumbnail;
            // The thumbnail is rejected when it fails to load or when its pixel size differs from
            // the size the item records, for example a 300 by 200 thumbnail for an item sized 300
            // by 180.
            if ((thumbnail = watermarkItem.getThumbnailSync(context)) == null || !Size.fromBitmap(thumbnail).equals(watermarkItem.getSize())) {
                log("Invalid size found : setting default thumbnail " + thumbnail);
                if (thumbnail != null) {
                    log("Invalid : " + watermarkItem.getSize() + " , " + Size.fromBitmap(thumbnail));
                    // A thumbnail of the wrong size has its item's file deleted, and the layer
                    // falls back to the cached logo in a 120 by 74 dp box.
                    watermarkItem.getFile().delete();
                }

                Bitmap logo;
                watermarkSize = new Size(AppUtils.dpToPx(editor.context, 120), AppUtils.dpToPx(editor.context, 74));
                if ((logo = WatermarkManager.getInstance(context).getCachedWatermarkBitmap()) != null) {
                    imageView.setImageBitmap(logo);
                }
            } else {
                imageView.setImageBitmap(thumbnail);
                // A valid thumbnail's size is passed, with a 160 by 160 dp bound, to
                // computeScaledSize to get the layer size.
                watermarkSize = ThumbnailLoader.computeScaledSize(Size.fromBitmap(thumbnail), new Size(AppUtils.dpToPx(editor.context, 160), AppUtils.dpToPx(editor.context, 160)));
            }
        }
        // The size is set first, then the bounds, then moveToClamped with the current position, so
        // a layer enlarged by the new size is pulled back inside the allowed area.
        setSize(watermarkSize);
        updateBounds();
        moveToClamped(getPosition().x, getPosition().y);
        log("set default size for w layer : " + getSize());
        removePlaceholderIcon();
    }

    @Override
    protected int getPadding() {
        return AppUtils.dpToPx(context, 16f);
    }

    @Override
    protected void addInlineButtons() {
        super.addInlineButtons();
    }

    @Override
    protected void showInlineButtons() {
        // The four handles are hidden after super runs, so whatever the parent shows, these end up
        // gone and the layer can only be dragged.
        super.showInlineButtons();
        rotateHandle.setVisibility(View.GONE);
        heightHandle.setVisibility(View.GONE);
        widthHandle.setVisibility(View.GONE);
        optionsHandle.setVisibility(View.GONE);
    }

    @Override
    protected void hideInlineButtons() {
        // The same four handles are forced off after the parent hides its own set.
        super.hideInlineButtons();
        rotateHandle.setVisibility(View.GONE);
        heightHandle.setVisibility(View.GONE);
        widthHandle.setVisibility(View.GONE);
        optionsHandle.setVisibility(View.GONE);
    }

    @Override
    protected void initButtonPanel() {
        super.initButtonPanel();

        // Every inherited panel button is hidden, so the only control left is the one that
        // addWatermarkButton adds next.
        optionsButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        cropButton.setVisibility(View.GONE);
        eraseButton.setVisibility(View.GONE);
        changeImageButton.setVisibility(View.GONE);
        imageOptionsButton.setVisibility(View.GONE);
        duplicateButton.setVisibility(View.GONE);
        panelDuplicateButton.setVisibility(View.GONE);
        borderButton.setVisibility(View.GONE);
        blurButton.setVisibility(View.GONE);
        panelDeleteButton.setVisibility(View.GONE);

        addWatermarkButton();
    }

    @Override
    protected void addBackgroundColorButton() {
        super.addBackgroundColorButton();
        backgroundColorButton.setVisibility(View.GONE);
    }

    protected void addWatermarkButton() {
        // Inflated with a null parent and then added to buttonPanelControls, which gives it
        // default layout params.
        watermarkButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_default_watermark, null);
        buttonPanelControls.addView(watermarkButton);
        watermarkButton.setOnClickListener(new PickImageClickListener());
        tutorialTarget = watermarkButton;
    }

    /**
     * Nothing is restored: the default watermark is left out of drafts and saved state, and the
     * editor adds a new one each time it is built.
     */
    public DefaultWatermarkLayer(EditorCore editor, LayerListener listener) {

        super(editor, null, null, listener);
    }

    class PickImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            log("showSelectDefaultWatermarkImage : " + DefaultWatermarkLayer.this);
            openImagePicker();
        }
    }


    private void openImagePicker() {

        // Shows the picker dialog through the activity's support fragment manager; a selection
        // comes back through WatermarkSelectedListener.
        WatermarkPickerFragment.newInstance(new WatermarkSelectedListener()).show(editor.activity.getSupportFragmentManager(), "fragment_select_default_watermark_image");
    }


    class WatermarkSelectedListener implements WatermarkPickerFragment.WatermarkSelectListener {
        @Override
        public void onItemSelected(WatermarkItem watermark) {

            setWatermarkItem(watermark);
        }
    }

    private void setWatermarkItem(WatermarkItem watermark) {

        log("Default Watermark Item : " + watermark);
        // A newly picked item goes through the same sizing path as the first load, so it resets
        // the size and re-clamps the position.
        watermarkItem = watermark;
        loadThumbnail();
    }

    @Override
    protected Size getDefaultSize() {
        if (cachedSize == null) {
            // Built once on the first request and reused after that.
            cachedSize = new Size(89, 50);
        }

        return cachedSize;
    }

    public boolean getSelected() {
        return selected2;
    }


    @Override
    public void onUpdate() {

        // Runs on every update of the layer; showTutorial itself filters out repeat showings.
        showTutorial();
    }


    public boolean isTutorialShown() {
        // Reads the dismissal time with 0 as the default, so a fresh install counts as not shown.
        long ms = AppUtils.getLongPreference(editor.activity, tutorialPrefKey, 0);
        // counts as shown for one day after it was dismissed
        return ms != 0 && (new Date().getTime() - ms) <= 86400000L;
    }


    private void showTutorial() {

        // Both checks are needed: the preference covers earlier dismissals, and the field covers a
        // tutorial that is still open.
        if (!isTutorialShown() && tutorial == null) {

            tutorial = new ShowcaseView.Builder(editor.activity)
                    .setTarget(new ViewTarget(tutorialTarget))
                    .hideOnTouchOutside()
                    .setContentTitle(editor.activity.getString(R.string.useDefaultWatermarkLayerOptionButtonsTutorialTitle))
                    .setContentText(editor.activity.getString(R.string.useDefaultWatermarkLayerOptionButtonsTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new ShowcaseEventListener())
                    .build();

            // The tutorial's dismiss button is 120 by 40 dp, with 20 dp margins on every side.
            RelativeLayout.LayoutParams showcaseButtonPosition = new RelativeLayout.LayoutParams(AppUtils.dpToPx(editor.activity, 120), AppUtils.dpToPx(editor.activity, 40));
            showcaseButtonPosition.addRule(RelativeLayout.CENTER_IN_PARENT);
            showcaseButtonPosition.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            int margin = AppUtils.dpToPx(editor.activity, 20);
            showcaseButtonPosition.setMargins(margin, margin, margin, margin);

            tutorial.setButtonPosition(showcaseButtonPosition);

            tutorial.forceTextPosition(1);
        }
    }

    class ShowcaseEventListener implements OnShowcaseEventListener {

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {

            log("onShowcaseViewHide");
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

            // Storing the current time here is what makes isTutorialShown true for the next day;
            // clearing the field lets a later onUpdate show the tutorial again once that day has
            // passed.
            AppUtils.putLongPreference(editor.activity, tutorialPrefKey, new Date().getTime());
            log("onShowcaseViewDidHide");
            tutorial = null;
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {

            log("onShowcaseViewShow");
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

        }
    }
}
