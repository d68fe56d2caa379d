/*
 * Displays a fixed bitmap in an ImageView stretched to fill the editor layer. The constructor
 * records the bitmap and its size; init then creates the view, and refreshBackground applies the
 * bitmap and commits the view's current size as the layer size. Two inline handles resize the
 * layer through resizeTo by horizontal or vertical drag, while resizeBy changes both sides by a
 * percentage step. Both resize methods enforce a minimum of the default size in dp and, unless
 * canGoOutsideEditor is set, require the result to fit in the space to the right of and below the
 * layer's position. The panel's edit button reports the layer as selected to the listener.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

public class PencilSketchLayer extends EditorLayer {

    /**
     * setBitmap only replaces the field; the view shows the new bitmap after applyBitmapToView or
     * refreshBackground runs.
     */
    protected Bitmap bitmap;
    protected ImageView layerImage;

    /**
     * Pixel size of the bitmap passed to the constructor.
     */
    Size originalSize;

    ImageView widthResizeHandle, heightResizeHandle;


    @Override
    public View getContentView() {
        return getLayerImage();
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public ImageView getLayerImage() {
        return layerImage;
    }

    @Override
    protected Size getDefaultSize() {

        if (cachedSize == null) {
            // Minimum size in dp; the resize methods convert it to pixels before comparing.
            cachedSize = new Size(40, 40);
        }

        return cachedSize;
    }

    @Override
    protected void resizeBy(int by) {

        int w = layerImage.getWidth();
        int h = layerImage.getHeight();

        // smallest percentage step that changes each side by at least one pixel
        int maxRange;
        if (h / 100f * 1f < 1) {
            // For h = 50, each percent is 0.5 px, so this loop stops at maxRange = 2.
            for (maxRange = 1; (h / 100f) * maxRange < 1; maxRange++) {
            }
        } else {
            maxRange = 1;
        }

        // The width can raise the step further, starting from where the height left it: for w =
        // 30, 0.3 × 3 is still below 1, so the step becomes 4.
        if ((w / 100f) * maxRange < 1) {
            for (; (w / 100f) * maxRange < 1; maxRange++) {
            }
        }

        // A by above 1 grows the layer and a by below -1 shrinks it; -1, 0 and 1 leave the size as
        // it is but still go through the checks below. With h = 50, w = 300 and maxRange = 2,
        // growing adds 1 px to h and 6 px to w.
        if (by > 1) {
            h += Math.ceil((h / 100f) * maxRange);
            w += Math.ceil((w / 100f) * maxRange);
        } else if (by < -1) {
            h -= Math.ceil((h / 100f) * maxRange);
            w -= Math.ceil((w / 100f) * maxRange);
        }

        // A shrink that would pass below the minimum is dropped entirely rather than clamped,
        // unlike in resizeTo.
        if (w < AppUtils.dpToPx(context, getDefaultSize().getWidth())) {
            return;
        }

        if (h < AppUtils.dpToPx(context, getDefaultSize().getHeight())) {
            return;
        }

        // resize beyond the bounds
        if (canGoOutsideEditor) {
            setSize(new Size(w, h));
        } else {

            // Space from the layer's position to the editor's right and bottom edges; a size that
            // does not fit is ignored.
            Size remainingSpace = new Size(editor.getEditorSize().getWidth() - getPosition().x, editor.getEditorSize().getHeight() - getPosition().y);
            if (w <= remainingSpace.getWidth() && h <= remainingSpace.getHeight()) {
                setSize(new Size(w, h));
            }
        }
    }

    @Override
    protected void resizeTo(int dx, int dy) {

        // dx and dy are pixel deltas from a handle drag, added to the current size.
        int w = getSize().getWidth() + dx;
        int h = getSize().getHeight() + dy;

        // Here a size that is too small is raised to the minimum instead of being refused.
        if (w < AppUtils.dpToPx(context, getDefaultSize().getWidth())) {
            w = AppUtils.dpToPx(context, getDefaultSize().getWidth());
        }

        if (h < AppUtils.dpToPx(context, getDefaultSize().getHeight())) {
            h = AppUtils.dpToPx(context, getDefaultSize().getHeight());
        }

        if (canGoOutsideEditor) {
            setSize(new Size(w, h));
        } else {

            Size remainingSpace = new Size(editor.getEditorSize().getWidth() - getPosition().x, editor.getEditorSize().getHeight() - getPosition().y);
            if (w <= remainingSpace.getWidth() && h <= remainingSpace.getHeight()) {
                setSize(new Size(w, h));
            }
        }
    }

    @Override
    protected void addInlineButtons() {
        super.addInlineButtons();

        addResizeHandles();
    }

    protected void addResizeHandles() {

        // The width handle sits on the right edge, vertically centred, and the height handle sits
        // at the bottom centre; both are handleSize square.
        widthResizeHandle = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
        container.addView(widthResizeHandle);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) widthResizeHandle.getLayoutParams();
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.width = handleSize;
        lp.height = handleSize;
        lp.rightMargin = AppUtils.dpToPx(context, 0);
        widthResizeHandle.setLayoutParams(lp);
        widthResizeHandle.setOnTouchListener(new WidthTouchListener());

        heightResizeHandle = (ImageView) editor.activity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
        container.addView(heightResizeHandle);
        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) heightResizeHandle.getLayoutParams();
        lp2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp2.width = handleSize;
        lp2.height = handleSize;
        lp2.bottomMargin = AppUtils.dpToPx(context, 0);
        heightResizeHandle.setLayoutParams(lp2);
        heightResizeHandle.setOnTouchListener(new HeightTouchListener());
    }

    @Override
    protected void showInlineButtons() {
        super.showInlineButtons();

        // The resize handles follow the parent's inline buttons on both show and hide.
        heightResizeHandle.setVisibility(View.VISIBLE);
        widthResizeHandle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideInlineButtons() {
        super.hideInlineButtons();

        heightResizeHandle.setVisibility(View.GONE);
        widthResizeHandle.setVisibility(View.GONE);
    }

    @Override
    protected void initButtonPanel() {
        super.initButtonPanel();

        addEditButton();
    }

    protected View editButton;

    protected void addEditButton() {
        editButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_edit_pencil_sketch_button, null);
        buttonPanelControls.addView(editButton);
        editButton.setOnClickListener(new EditClickListener());
    }

    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Edit opens nothing itself; it only reports this layer as selected to the listener.
            listener.onSelected(PencilSketchLayer.this);
        }
    }

    class WidthTouchListener implements View.OnTouchListener {

        private float lastX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    // Raw screen coordinates are used, so the delta is not thrown off by the
                    // handle moving as the layer grows.
                    lastX = event.getRawX();

                    break;
                case MotionEvent.ACTION_MOVE:

                    resizeTo((int) (event.getRawX() - lastX), 0);

                    // Taking a new reference after each move makes every delta incremental; the
                    // fraction dropped by the int cast is lost, so a 2.7 px move resizes by 2.
                    lastX = event.getRawX();

                    break;
                case MotionEvent.ACTION_UP:

                    break;
                default:
                    // Other actions, such as a cancel, are reported as unhandled.
                    return false;
            }

            return true;
        }
    }

    class HeightTouchListener implements View.OnTouchListener {

        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    lastY = event.getRawY();

                    break;
                case MotionEvent.ACTION_MOVE:

                    // Works like the width handle, but vertically only.
                    resizeTo(0, (int) (event.getRawY() - lastY));

                    lastY = event.getRawY();

                    break;
                case MotionEvent.ACTION_UP:

                    break;
                default:
                    return false;
            }

            return true;
        }
    }

    public PencilSketchLayer(EditorCore editor, Bitmap b, LayerListener listener) {
        super(editor, LayerType.TEXT, listener);

        bitmap = b;
        // The size is read from the bitmap directly, so b must not be null.
        originalSize = new Size(b.getWidth(), b.getHeight());
        init();
    }

    @Override
    protected void init() {
        super.init();

        // onCreate builds and adds the view before refreshBackground, which needs layerImage.
        onCreate();

        refreshBackground();
    }

    @Override
    protected void onCreate() {

        layerImage = new ImageView(context);
        layerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        layerImage.setAdjustViewBounds(false);

        applyBitmapToView();

        // The initial view size comes from originalSize, with the same padding on every side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(originalSize.height, originalSize.width);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = getPadding();
        params.topMargin = getPadding();
        params.rightMargin = getPadding();
        params.bottomMargin = getPadding();
        sizeLayoutParams = params;
        layerImage.setLayoutParams(params);
        container.addView(layerImage);
    }

    protected void applyBitmapToView() {

        layerImage.setImageBitmap(bitmap);
    }


    @Override
    protected void commitState() {
        // The layer size is read from the view's current width and height, which are zero before
        // the first layout.
        layerSize = new Size(layerImage.getWidth(), layerImage.getHeight());
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
        applyBitmapToView();
        commitState();
    }
}
