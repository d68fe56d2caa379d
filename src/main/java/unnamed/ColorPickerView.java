/*
 * Extends the color picker dialog with a row of recently used colors, a button that picks a color
 * from a snapshot of the editor, and a text label showing the current color. When the square is
 * styled, the recent-color row is inflated into the dialog's container, and if extras are on, the
 * saturation square, hue bar and alpha checker are resized. Show, color-change and close events
 * each refresh the label after a short delay. Choosing a recent swatch or a color from the image
 * dismisses the dialog and passes the color to the listener given at construction. The recent list
 * is static, so every instance shares it, and addRecentColor fills it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaSquare;

public class ColorPickerView extends ColorPicker {

    protected EditorCore editor;
    protected TextView selectedColorView = null;
    protected View newColorView = null;
    protected OnColorChangedListener listener;
    protected boolean showExtras;
    /**
     * Shared by all picker instances and ordered most recent first. It is seeded with four
     * defaults when found empty and capped at 15 entries by addRecentColor.
     */
    private static ArrayList<Integer> recentColors = new ArrayList<>();

    public ColorPickerView(EditorCore editor, int initialColor, boolean showExtras, OnColorChangedListener defaultListener) {
        super(editor.getActivity(), initialColor, showExtras, defaultListener);
        this.editor = editor;
        this.showExtras = showExtras;
        this.listener = defaultListener;
    }

    /**
     * Runs the base styling first so the dialog's views exist, then adds the recent-color row
     * before any resizing. Any exception, such as a view id that is missing from the layout or a
     * failed cast, is logged and swallowed, so the dialog still opens with the base styling.
     */
    @Override
    public void styleColorSquare() {
        super.styleColorSquare();
        try {
            Context context = getDialog().getContext();

            populateRecentColors();

            if (showExtras) {

                AmbilWarnaSquare vSatVal = (AmbilWarnaSquare) getDialog().findViewById(R.id.ambilwarna_viewSatBri);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vSatVal.getLayoutParams();
                // The square's width is the screen width minus 140 dp, clamped to 190–230 dp, all
                // in pixels. At density 1, a 360 px screen gives 220, which is kept, and a 320 px
                // screen gives 180, which is raised to 190.
                layoutParams.width = FbbApplication.getDisplayMetrics().widthPixels - AppUtils.dpToPx(context, 140.0F);
                if (layoutParams.width > AppUtils.dpToPx(context, 230.0F)) {
                    layoutParams.width = AppUtils.dpToPx(context, 230.0F);
                } else if (layoutParams.width < AppUtils.dpToPx(context, 190.0F)) {
                    layoutParams.width = AppUtils.dpToPx(context, 190.0F);
                }
                vSatVal.setLayoutParams(layoutParams);


                // The hue bar and the alpha checker are both fixed at 30 dp wide, so they line up
                // beside the square.
                int width = AppUtils.dpToPx(context, 30.0F);
                View viewHue = getDialog().findViewById(R.id.ambilwarna_viewHue);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) viewHue.getLayoutParams();
                layoutParams2.width = width;
                viewHue.setLayoutParams(layoutParams2);

                ImageView mAlphaChecker = (ImageView) getDialog().findViewById(R.id.ambilwarna_alphaCheckered);
                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) mAlphaChecker.getLayoutParams();
                layoutParams3.width = AppUtils.dpToPx(context, 30.0F);
                mAlphaChecker.setLayoutParams(layoutParams3);

                // The checkerboard is set as both image and background, with FIT_CENTER, so it
                // still shows after the width change.
                mAlphaChecker.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mAlphaChecker.setImageResource(R.drawable.bg_transparent);
                mAlphaChecker.setBackgroundResource(R.drawable.bg_transparent);


            }
        } catch (Exception e) {
            AppUtils.logError("Error in AmbiWarna " + e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh row of swatches from recentColors and attaches it below the library's state
     * view. Each swatch keeps its color as its view tag, which the shared click listener reads
     * back.
     */
    public void populateRecentColors() {

        // The defaults are added only while the list is empty. Once addRecentColor has stored
        // anything, the list is no longer empty and they are not added again.
        if (recentColors.size() == 0) {
            recentColors.add(Color.BLACK);
            recentColors.add(0x80181F22);
            recentColors.add(0xFF0482C3);
            recentColors.add(0xFFC80B0B);
        }

        final Context context = getDialog().getContext();
        RelativeLayout viewContainer = (RelativeLayout) getDialog().findViewById(R.id.ambilwarna_viewContainer);

        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int paddingMain = AppUtils.dpToPx(context, 10.0F);
        final int margin = AppUtils.dpToPx(context, 3.0F);
        layoutParams1.topMargin = paddingMain;
        layoutParams1.bottomMargin = paddingMain;
        // Places the row under the state view, with 10 dp of space above and below it.
        layoutParams1.addRule(RelativeLayout.BELOW, yuku.ambilwarna.R.id.ambilwarna_state);

        //inflating partial
        final View partialRecentlySelected = LayoutInflater.from(context).inflate(R.layout.partial_hsv_recently_selected_colors,
                null, false);
        LinearLayout llContainerRecentlySelectedColors = (LinearLayout) partialRecentlySelected.findViewById(R.id.llRecentlySelectedColors);

        // A single listener instance serves every swatch and tells them apart only by their tags.
        View.OnClickListener recentColorClickListener = new RecentColorClickListener();
        for (Integer colorz : recentColors) {
            logMessage("adding color : " + colorz);
            View colorView = LayoutInflater.from(context).inflate(R.layout.partial_ll_recently_selected_color, null, false);
            // Each swatch is 50×35 dp with a 3 dp margin on every side.
            int w = AppUtils.dpToPx(context, 50.0F);
            int h = AppUtils.dpToPx(context, 35.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
            params.setMargins(margin, margin, margin, margin);
            colorView.setLayoutParams(params);
            colorView.findViewById(R.id.vColor).setBackgroundColor(colorz);
            // The tag holds the boxed Integer color, which RecentColorClickListener casts back
            // when the swatch is tapped.
            colorView.setTag(colorz);
            colorView.setOnClickListener(recentColorClickListener);
            llContainerRecentlySelectedColors.addView(colorView);
        }
        logMessage("colors size : " + recentColors.size() + " , " + llContainerRecentlySelectedColors.getChildCount());

        //clicker to open image color picker
        partialRecentlySelected.findViewById(R.id.btnPickColorFromEditor).setOnClickListener(new OpenImagePickerListener());

        viewContainer.addView(partialRecentlySelected, layoutParams1);

    }

    class OpenImagePickerListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            openImagePicker();
        }
    }

    /**
     * Turns off the selected layer's selection background before the capture so the highlight is
     * not part of the snapshot, then restores it and opens PickColorFragment on that bitmap. If
     * the capture throws, including an OutOfMemoryError caught as Error, the trace is printed and
     * no fragment is shown.
     */
    protected void openImagePicker() {

        EditorLayer selected = editor.getSelectedLayer();
        if (selected != null) {
            selected.setSelectedBackground(false);
        }


        Bitmap bitmap = null;
        try {
            bitmap = editor.captureEditor();

            if (selected != null) {
                selected.setSelectedBackground(true);
            }
            PickColorFragment fnPick = PickColorFragment.newInstance(bitmap, new ImagePickedListener());
            fnPick.setStyle(0, R.style.Theme_FbbApp);
            fnPick.show(editor.getActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");

        } catch (Error outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onShow() {
        super.onShow();
        refreshSelectedColor();
    }

    @Override
    protected void onColorChanged() {
        super.onColorChanged();
        refreshSelectedColor();
    }

    @Override
    protected void onClose() {
        super.onClose();
        refreshSelectedColor();
    }

    /**
     * Looks up the new-color swatch and the label once and caches them in fields. It then posts
     * RefreshSelectedColorTask to the calling thread's looper 50 ms later, so the label is read
     * after the current event has finished.
     */
    protected void refreshSelectedColor() {
        if (newColorView == null) {
            newColorView = getDialog().findViewById(R.id.ambilwarna_newColor);
        }

        if (selectedColorView == null) {
            selectedColorView = (TextView) getDialog().findViewById(R.id.tvSelectedColor);
        }

        Handler handler = new Handler();
        handler.postDelayed(new RefreshSelectedColorTask(), 50);

    }

    /**
     * Moves an existing color to the front or inserts a new one there, then trims the list to 15
     * entries. For example, [A,B,C] plus B gives [B,A,C]. A new color added to a 15-entry list
     * goes in at index 0 and the last entry is dropped. indexOf returns an int, so remove here
     * removes by index rather than by value.
     */
    public static void addRecentColor(int colorToAdd) {
        if (recentColors.contains(colorToAdd)) {
            recentColors.remove(recentColors.indexOf(colorToAdd));
        }
        recentColors.add(0, colorToAdd);
        if (recentColors.size() > 15) {
            recentColors.remove(recentColors.size() - 1);
        }
    }

    public void logMessage(String message) {
        AppUtils.logValues("AmbilWarnaV2", message);
    }


    class RefreshSelectedColorTask implements Runnable {

        @Override
        public void run() {
            try {
                // The label changes only when the swatch background is a ColorDrawable. Any other
                // exception is printed and leaves the text as it was, including a null view from
                // an earlier lookup.
                if (newColorView.getBackground() != null && newColorView.getBackground() instanceof ColorDrawable) {
                    selectedColorView.setText(AppUtils.colorToRgbaString((ColorDrawable) newColorView.getBackground()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class RecentColorClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The dialog is dismissed before the listener is notified. The color comes from the
            // tapped swatch's tag.
            getDialog().dismiss();
            listener.onColorSelected(ColorPickerView.this, (Integer) view.getTag());
        }
    }

    class ImagePickedListener implements PickColorFragment.ColorPickCallback {

        @Override
        public void onColorPicked(int color) {

            // Handles a color picked from the editor snapshot the same way as a swatch tap:
            // dismiss first, then notify the listener.
            getDialog().dismiss();
            listener.onColorSelected(ColorPickerView.this, color);

        }
    }
}
