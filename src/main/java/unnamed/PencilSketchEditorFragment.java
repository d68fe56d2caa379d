/*
 * Lets the user draw a pencil sketch on a DrawableView canvas, either to insert a new layer or to
 * redraw an existing PencilSketchLayer. onCreateView builds every view and the brush config.
 * startEditing must come after that, because it sets the mode and callback and then switches the
 * header, buttons and canvas for INSERT or UPDATE. The colour preview, the stroke size text field
 * and the seek bar all feed setStrokeColor or setStrokeSize, which keep brushConfig and the other
 * controls in step. Insert, update and cancel each report to the EditCallback, call onFinish and
 * set the mode back to NONE.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

public class PencilSketchEditorFragment extends BaseFragment {

    /**
     * Layer being redrawn in UPDATE mode; prepareInsert sets it to null.
     */
    PencilSketchLayer editingLayer;

    TextView headerTitle;
    ImageView strokeColorPreview;
    EditText strokeSizeInput;
    SeekBar strokeSizeSeekBar;
    DrawableView drawView;

    private View backButton, insertButton, updateButton, undoButton;

    /**
     * Last colour set, passed to the colour picker as its starting value.
     */
    int selectedColor = Color.TRANSPARENT;
    float strokeSize = 8;
    /**
     * Set on drawView in initCanvas; setStrokeColor and setStrokeSize later write into this same
     * object.
     */
    DrawableViewConfig brushConfig;

    /**
     * NONE means no session is open, which makes handleBack pass the back press on.
     */
    EditMode mode;
    /**
     * Null until startEditing sets it; cancel, insert and update all call it.
     */
    EditCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflateLayout(inflater, container);

        setup();

        return rootView;
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_add_or_edit_pencil_sketch, parent, false);
    }

    @Override
    protected void setup() {
        initAll();
    }

    @Override
    protected void initAll() {

        // Starts in NONE, so a back press before startEditing is not consumed.
        mode = EditMode.NONE;

        findHeader();
        // The canvas is set up before the colour and size controls because their reset calls write
        // into brushConfig, which initCanvas creates.
        initCanvas();
        initColorPreview();
        initStrokeSize();
        initButtons();
    }

    @Override
    protected void findHeader() {

        headerTitle = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    protected void initCanvas() {

        drawView = (DrawableView) rootView.findViewById(R.id.dvCanvas);

        brushConfig = new DrawableViewConfig();
        brushConfig.setStrokeColor(Color.BLACK);
        brushConfig.setShowCanvasBounds(true);
        brushConfig.setStrokeWidth(20f);
        brushConfig.setMinZoom(1f);
        brushConfig.setMaxZoom(3f);
        // The drawing surface is fixed at 240 by 240 dp and can be zoomed from 1x to 3x.
        brushConfig.setCanvasWidth(AppUtils.dpToPx(getActivity(), 240));
        brushConfig.setCanvasHeight(AppUtils.dpToPx(getActivity(), 240));

        drawView.setConfig(brushConfig);
    }

    private void clearCanvas() {

        drawView.undo();
    }

    protected void initColorPreview() {

        strokeColorPreview = (ImageView) rootView.findViewById(R.id.imgStrokeColorPreview);
        strokeColorPreview.setOnClickListener(new ColorClickListener());
        resetStrokeColor();
    }

    class ColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            openColorPicker();
        }
    }

    private void openColorPicker() {

        // Opens the picker seeded with the current colour; cancelling leaves the colour unchanged
        // because onCancel does nothing.
        new ColorPickerView(EditorCore.getInstance(), selectedColor, false, new ColorPickerListener()).styleColorSquare();
    }

    class ColorPickerListener implements ColorPicker.OnColorChangedListener {

        @Override
        public void onColorSelected(ColorPicker picker, int color) {

            setStrokeColor(color);
        }

        @Override
        public void onCancel(ColorPicker picker) {

        }
    }

    private void resetStrokeColor() {

        // Called at setup and at the start of every insert or update, so each session starts from
        // this colour rather than from the last one picked.
        setStrokeColor((int) (255f / 100f * 90) << 24 | Color.BLACK);
    }

    private void setStrokeColor(int color) {

        selectedColor = color;
        logMessage("setSelectedStrokeColor : " + color);
        // The preview swatch and the brush are updated together so they never disagree.
        strokeColorPreview.setBackgroundColor(selectedColor);
        brushConfig.setStrokeColor(color);
    }

    protected void initStrokeSize() {

        // set stroke size
        strokeSizeInput = (EditText) rootView.findViewById(R.id.etStrokeSize);
        strokeSizeInput.addTextChangedListener(new StrokeSizeWatcher());
        strokeSizeSeekBar = (SeekBar) rootView.findViewById(R.id.sbStrokeSize);
        // The seek bar runs from 0 to 100 in steps of 2; setStrokeSize lifts values below 10 and
        // then moves the thumb back to 10.
        strokeSizeSeekBar.setMax(100);
        strokeSizeSeekBar.incrementProgressBy(2);
        strokeSizeSeekBar.setOnSeekBarChangeListener(new StrokeSizeSeekBarListener());
        resetStrokeSize();
    }

    class StrokeSizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only user drags are acted on, because setStrokeSize moves the bar itself and that
            // programmatic change would otherwise call back in here.
            if (fromUser) {
                setStrokeSize(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    class StrokeSizeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Text that does not parse as a number is ignored, and so is a number below 10,
                // the first digit of a longer one, so partial input such as an empty field or the
                // "3" of "30" leaves the stroke size unchanged.
                float typed = Float.parseFloat(strokeSizeInput.getText().toString());
                if (typed >= 10) {
                    // setStrokeSize may write the size back into this field as text such as
                    // "20.0", which fires this watcher once more. The re-parsed value then matches
                    // the text shown, so no further setText happens and the chain stops.
                    setStrokeSize(typed);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void resetStrokeSize() {

        // 20 is also the first value the text field shows, as "20.0".
        setStrokeSize(20);
    }

    private void setStrokeSize(float size) {

        // Odd whole numbers are rounded up to the next even one, so 21 becomes 22; fractional
        // values such as 21.5 pass unchanged because 21.5 % 2 is 1.5.
        if (size % 2 == 1) {
            size += 1;
        }
        // The size is clamped to 10 through 100 after rounding: 101 becomes 102 and then 100, and
        // a drag to 5 becomes 6 and then 10.
        if (size < 10) {
            size = 10;
        } else if (size > 100) {
            size = 100;
        }

        strokeSize = size;

        // Progress is an int, so a fractional size such as 21.5 sets the bar to 21.
        if (strokeSizeSeekBar.getProgress() != size) {
            strokeSizeSeekBar.setProgress((int) size);
        }
        // String.valueOf of a float gives "20.0"; a typed "20" shows the same size and is kept.
        String shown = strokeSizeInput.getText().toString();
        if (!shown.equals(String.valueOf(size)) && !shown.equals(String.valueOf((int) size))) {
            strokeSizeInput.setText(String.valueOf(size));
        }

        // The width goes to the brush config last, after both controls show the settled value.
        brushConfig.setStrokeWidth(size);
    }

    @Override
    protected void initButtons() {

        backButton = rootView.findViewById(R.id.imgBackButton);
        backButton.setOnClickListener(new CancelClickListener());

        insertButton = rootView.findViewById(R.id.llInsertButton);
        insertButton.setOnClickListener(new InsertClickListener());

        updateButton = rootView.findViewById(R.id.llUpdateButton);
        updateButton.setOnClickListener(new UpdateClickListener());

        undoButton = rootView.findViewById(R.id.llUndoButton);
        undoButton.setOnClickListener(new UndoClickListener());
    }

    @Override
    public boolean handleBack() {

        // With no session open, the back press is left for others to handle.
        if (mode == EditMode.NONE) {
            return false;
        }

        cancelEdit();
        return true;
    }

    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            cancelEdit();
        }
    }

    private void cancelEdit() {

        logMessage("doCancel");
        // Cancel runs first, then finish, then the mode is reset; insert and update follow the
        // same finish-then-reset order.
        callback.onCancel();
        callback.onFinish();
        mode = EditMode.NONE;
    }

    class InsertClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            insertLayer();
        }
    }

    private void insertLayer() {

        logMessage("doInsert : ");

        // onInsert receives the canvas bitmap before onFinish is called.
        callback.onInsert(drawView.obtainBitmap());
        callback.onFinish();
        mode = EditMode.NONE;
    }

    class UpdateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            updateLayer();
        }
    }

    private void updateLayer() {
        logMessage("doUpdate");

        // The layer's current bitmap is passed to obtainBitmap, and the result goes to onUpdate
        // with the same layer; editingLayer is set only by prepareUpdate, so this path relies on
        // an UPDATE session.
        callback.onUpdate(editingLayer, drawView.obtainBitmap(editingLayer.getBitmap()));

        callback.onFinish();
        mode = EditMode.NONE;
    }

    class UndoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            clearCanvas();
        }
    }

    public void startEditing(EditMode mode, PencilSketchLayer layer, EditCallback callback) {

        // The mode and callback are stored before updateForMode, which reads the mode.
        this.mode = mode;
        this.callback = callback;

        updateForMode(layer);
    }

    private void updateForMode(PencilSketchLayer layer) {

        // Both action buttons are hidden first, and only the one matching the mode is shown again;
        // NONE leaves both hidden.
        insertButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);

        switch (mode) {

            case INSERT:
                prepareInsert();
                break;
            case UPDATE:
                prepareUpdate(layer);
                break;
            default:
                // no mode is set
        }
    }

    private void prepareInsert() {

        editingLayer = null;

        headerTitle.setText("Add Pencil Sketch");
        insertButton.setVisibility(View.VISIBLE);

        resetStrokeColor();
        resetStrokeSize();

        // Clears the strokes and removes any background left over from an earlier update session.
        drawView.clear();
        drawView.setBackground(null);
    }

    private void prepareUpdate(PencilSketchLayer layer) {

        editingLayer = layer;

        headerTitle.setText("Update Pencil Sketch");
        updateButton.setVisibility(View.VISIBLE);

        resetStrokeColor();
        resetStrokeSize();
        drawView.clear();
        // The layer's bitmap becomes the canvas background, so new strokes are drawn over the
        // existing sketch.
        drawView.setBackground(new BitmapDrawable(getActivity().getResources(), layer.getBitmap()));
    }

    public enum EditMode {
        INSERT, UPDATE, NONE;
    }

    public interface EditCallback {
        public void onCancel();

        public void onFinish();

        public void onInsert(Bitmap bitmap);

        public void onUpdate(PencilSketchLayer layer, Bitmap bitmap);
    }

    public static PencilSketchEditorFragment newInstance() {

        return new PencilSketchEditorFragment();
    }
}
