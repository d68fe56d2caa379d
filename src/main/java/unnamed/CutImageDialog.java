/*
 * Lets the user cut a subject out of a bitmap in a full-screen dialog, then hands the result back
 * through a ResultCallback. On a background thread the image is fitted to the screen and padded
 * with a 42 dp transparent margin. When the import spinner closes, an EditorView and a
 * green-tinted preview are built over that padded image. Tool buttons set the editor's mode and
 * pick which seekbar row is shown, and the seekbar listeners push offset, radius, blur radius and
 * threshold into the editor. Undo and redo run behind a short spinner. Save removes the margin,
 * rescales to the imported size and reports the bitmap before dismissing; a stored tutorial flag
 * locks the tools and unlocks them one step at a time.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

public class CutImageDialog extends BaseDialogFragment implements View.OnClickListener {


    /**
     * Read once in initState for the "needForTut" flag that turns the tutorial on.
     */
    SharedPreferences preferences;

    private RelativeLayout descLayout;
    private RelativeLayout colorLayout;
    private RelativeLayout bwLayout;
    private RelativeLayout lassoLayout;
    private RelativeLayout arrowUpLayout;
    /**
     * When true, initState disables the tools and ToolPanelUpdater unlocks them one by one. The
     * import task also skips its first screen fit.
     */
    private boolean tutorialEnabled;
    private ImageView tutorialBackground;
    private TextView undoText;
    private TextView redoText;
    private RelativeLayout downLayout;
    private ImageButton eraseButton;
    private View eraseButtonRel;
    private View restoreButtonRel;
    private ImageButton restoreButton;
    private RelativeLayout autoLayout;
    private View autoButtonRel;
    private ImageButton autoButton;
    private View lassoButtonRel;
    private ImageButton lassoButton;
    private RelativeLayout zoomLayout;
    private View zoomButtonRel;
    private ImageButton zoomButton;
    /**
     * The layout having bottom panel.
     */
    private RelativeLayout downButtonsLayout;
    /**
     * Button used to save image.
     */
    private ImageButton saveImageButton;

    /**
     * Copy of the imported image before the margin is added.
     */
    private Bitmap originalBitmap;
    /**
     * Display width in pixels. Together with availableHeight it bounds every scaleToFit call:
     * source, preview and tutorial background.
     */
    private int screenWidth;
    /**
     * The image being cut.
     */
    private Bitmap sourceBitmap;
    /**
     * Display height minus the pixel value of 120 dp, set in initState. For example, if 120 dp is
     * 360 px, a 1920 px tall screen leaves 1560.
     */
    private int availableHeight;
    /**
     * Set when importing the image failed.
     */
    private boolean loadFailed;
    /**
     * Static, and reset to 1 every time initState runs.
     */
    public static int editMode = 1;
    /**
     * Seekbar used to control the offset value.
     */
    private SeekBar offsetSeekBar;
    /**
     * Seekbar used to control threshold.
     */
    private SeekBar thresholdSeekBar;
    /**
     * Seekbar used to control draw radius.
     */
    private SeekBar radiusSeekBar;
    /**
     * Seekbar used to control the blur radius value.
     */
    protected SeekBar blurRadiusSeekBar;
    /**
     * Shows the original image with a green tint, visible in restore mode.
     */
    private ImageView previewImage;
    /**
     * Calculated width of the image.
     */
    public static int imageWidth;
    /**
     * Calculated height of the image.
     */
    public static int imageHeight;
    /**
     * Final image.
     */
    public static Bitmap resultBitmap = null;
    private ImageButton backButton;
    private ImageButton undoButton;
    private ImageButton redoButton;

    /**
     * Holds the preview and editor views.
     */
    private RelativeLayout mainLayout;

    /**
     * Static; importImage sets it to null at the start of every import.
     */
    public static Uri           savedUri;

    private RelativeLayout offsetSeekContainer;
    private LinearLayout   offsetSeekLayout;
    private LinearLayout   thresholdSeekLayout;
    private LinearLayout   lassoCutLayout;
    private RelativeLayout outsideCutLayout;
    private SeekBar        autoOffsetSeekBar;
    private SeekBar        lassoOffsetSeekBar;
    private TextView       headerText;
    private TextView       descriptionText;
    private TextView       headerDescriptionText;
    private RelativeLayout instruction1Layout;
    private RelativeLayout instruction2Layout;
    private LinearLayout   instructionLayout;
    private ImageButton    bgButton;
    private Animation      slideUpAnimation;
    private Animation      slideDownAnimation;
    /**
     * Set by newInstance. Save calls onResult on it, while the exit prompt and a failed import
     * call onCancelled; none of these paths checks it for null first.
     */
    ResultCallback resultCallback;
    private Animation      scaleAnimation;
    private RelativeLayout seekContainer;
    /**
     * Null until a successful import reaches setupEditor. Until then onClick refuses every click
     * except back, and the seekbar listeners skip their updates.
     */
    private EditorView     editorView;
    private RelativeLayout insideCutLayout;


    /**
     * An array to give a list of tools e.g erase, regain etc.
     */
    private View[] toolPanelViews;

    /**
     * Creates the dialog for the given bitmap.
     */
    public static CutImageDialog newInstance(Bitmap toCut,ResultCallback resultCallback) {
        // The bitmap is kept as given; the import task later replaces sourceBitmap with fitted and
        // padded versions.
        CutImageDialog dialogFragment = new CutImageDialog();
        dialogFragment.resultCallback = resultCallback;
        dialogFragment.sourceBitmap = toCut;
        return dialogFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the dialog window match its parent in both directions so the editor fills the
        // screen. The null check covers the case where the fragment has no dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int fullLength = RelativeLayout.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(fullLength, fullLength);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle oState) {
        // The back key calls confirmExit instead of closing, so leaving by back always passes
        // through the Yes/No prompt.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                confirmExit();
            }
        };
        Window window = dialog.getWindow();
        // requestFeature has to be called before the dialog gets any content, which is why the
        // title is removed while the dialog is being built.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        // inflateView must run before setUp, because findViews reads every view from rootView.
        inflateView(inflater, parent);
        setUp();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.fragment_blur_image, parent, false);
        return rootView;
    }

    @Override
    protected void setUp() {
        // The order matters. initState finds the views and measures the screen, and importImage
        // then relies on screenWidth, availableHeight and the seekbars it found.
        onPreSetup();
        onPostSetup();
        initState();
        importImage();
    }

    @Override
    protected void onPostSetup() {

    }

    @Override
    protected void onPreSetup() {

    }

    protected void initState() {
        // Five slots that must exist before findViews fills them, in the order auto, erase,
        // restore, lasso, zoom; selectTool walks all five.
        toolPanelViews = new View[5];
        loadFailed = false;
        tutorialEnabled = false;
        slideUpAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_down);
        scaleAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.scale_anim);
        findViews();
        preferences = getActivity().getSharedPreferences("MyPrefs",
                getActivity().MODE_PRIVATE);
        // The default is false, so the tutorial runs only when the flag was stored as true.
        tutorialEnabled = preferences.getBoolean("needForTut", false);
        DisplayMetrics dimen = FbbApplication.getDisplayMetrics();
        int availableHeight = dimen.heightPixels;
        screenWidth = dimen.widthPixels;
        // Reserves 120 dp of the height for the panels, so fitted images leave room for the
        // controls.
        availableHeight -= AppUtils.dpToPx(getActivity(), 120);
        this.availableHeight = availableHeight;
        editMode = 1;
        // The tutorial background is decoded one second after setup, through a runnable posted on
        // mainLayout.
        mainLayout.postDelayed(new TutorialBackgroundLoader(), 1000);
        // In the tutorial the bottom panel and the up-arrow hint are shown, and the five tools,
        // back and save are disabled. ToolPanelUpdater re-enables the tools step by step as editor
        // actions arrive.
        if (tutorialEnabled) {
            downButtonsLayout.setVisibility(View.VISIBLE);
            arrowUpLayout.setVisibility(View.VISIBLE);
            arrowUpLayout.startAnimation(scaleAnimation);
            autoButton.setEnabled(false);
            eraseButton.setEnabled(false);
            restoreButton.setEnabled(false);
            lassoButton.setEnabled(false);
            zoomButton.setEnabled(false);
            backButton.setEnabled(false);
            saveImageButton.setEnabled(false);
        }
    }

    /**
     * Looks up every view from rootView and registers this fragment as their click listener, so
     * onClick handles all of them by view id.
     */
    protected void findViews() {
        arrowUpLayout = (RelativeLayout) rootView.findViewById(R.id.rel_arrow_up);
        autoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_auto);
        colorLayout = (RelativeLayout) rootView.findViewById(R.id.rel_color);
        bwLayout = (RelativeLayout) rootView.findViewById(R.id.rel_bw);
        lassoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_lasso);
        zoomLayout = (RelativeLayout) rootView.findViewById(R.id.rel_zoom);
        descLayout = (RelativeLayout) rootView.findViewById(R.id.rel_desc);
        instructionLayout = (LinearLayout) rootView.findViewById(R.id.rel_instr);
        instruction1Layout = (RelativeLayout) rootView.findViewById(R.id.rel_instr1);
        instruction2Layout = (RelativeLayout) rootView.findViewById(R.id.rel_instr2);
        offsetSeekContainer = (RelativeLayout) rootView.findViewById(R.id.offset_seekbar_lay);
        seekContainer = (RelativeLayout) rootView.findViewById(R.id.rel_seek_container);
        autoButtonRel = rootView.findViewById(R.id.auto_btn_rel);
        eraseButtonRel = rootView.findViewById(R.id.erase_btn_rel);
        restoreButtonRel = rootView.findViewById(R.id.restore_btn_rel);
        lassoButtonRel = rootView.findViewById(R.id.lasso_btn_rel);
        zoomButtonRel = rootView.findViewById(R.id.zoom_btn_rel);
        headerText = (TextView) rootView.findViewById(R.id.headertext);
        headerDescriptionText = (TextView) rootView.findViewById(R.id.headerDescription);
        descriptionText = (TextView) rootView.findViewById(R.id.txt_desc);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_rel);
        thresholdSeekLayout = (LinearLayout) rootView.findViewById(R.id.lay_threshold_seek);
        offsetSeekLayout = (LinearLayout) rootView.findViewById(R.id.lay_offset_seek);
        lassoCutLayout = (LinearLayout) rootView.findViewById(R.id.lay_lasso_cut);
        insideCutLayout = (RelativeLayout) rootView.findViewById(R.id.inside_cut_lay);
        outsideCutLayout = (RelativeLayout) rootView.findViewById(R.id.outside_cut_lay);
        undoButton = (ImageButton) rootView.findViewById(R.id.btn_undo);
        redoButton = (ImageButton) rootView.findViewById(R.id.btn_redo);
        downButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.rel_down_btns);
        downLayout = (RelativeLayout) rootView.findViewById(R.id.rel_down);
        autoButton = (ImageButton) rootView.findViewById(R.id.auto_btn);
        eraseButton = (ImageButton) rootView.findViewById(R.id.erase_btn);
        restoreButton = (ImageButton) rootView.findViewById(R.id.restore_btn);
        lassoButton = (ImageButton) rootView.findViewById(R.id.lasso_btn);
        zoomButton = (ImageButton) rootView.findViewById(R.id.zoom_btn);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        saveImageButton = (ImageButton) rootView.findViewById(R.id.save_image_btn);
        bgButton = (ImageButton) rootView.findViewById(R.id.btn_bg);
        tutorialBackground = (ImageView) rootView.findViewById(R.id.tbg_img);
        undoText = (TextView) rootView.findViewById(R.id.txt_undo);
        redoText = (TextView) rootView.findViewById(R.id.txt_redo);
        // Apply listeners.
        downLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        // Undo and redo start disabled. EditorUndoRedoListener turns them on and off as the editor
        // reports history changes.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        saveImageButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);
        // Buttons to control selection mode.
        eraseButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        lassoButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        ((View) eraseButton.getParent().getParent()).setOnClickListener(this);
        ((View) zoomButton.getParent().getParent()).setOnClickListener(this);
        // Cut.
        insideCutLayout.setOnClickListener(this);
        outsideCutLayout.setOnClickListener(this);
        // Store tool panel views.
        toolPanelViews[0] = rootView.findViewById(R.id.auto_btn_lay);
        toolPanelViews[1] = rootView.findViewById(R.id.erase_btn_lay);
        toolPanelViews[2] = rootView.findViewById(R.id.restore_btn_lay);
        toolPanelViews[3] = rootView.findViewById(R.id.lasso_btn_lay);
        toolPanelViews[4] = rootView.findViewById(R.id.zoom_btn_lay);
        offsetSeekBar = (SeekBar) rootView.findViewById(R.id.offset_seekbar);
        autoOffsetSeekBar = (SeekBar) rootView.findViewById(R.id.offset_seekbar1);
        lassoOffsetSeekBar = (SeekBar) rootView.findViewById(R.id.offset_seekbar2);
        // A single listener instance serves all three offset bars, so each bar writes the same
        // editor offset. selectTool copies the current offset into whichever bar it shows.
        OffsetSeekListener offsetSeekListener = new OffsetSeekListener();
        offsetSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
        autoOffsetSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
        lassoOffsetSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
        radiusSeekBar = (SeekBar) rootView.findViewById(R.id.radius_seekbar);
        radiusSeekBar.setOnSeekBarChangeListener(new RadiusSeekListener());
        blurRadiusSeekBar = (SeekBar) rootView.findViewById(R.id.blur_radius_seekbar);
        blurRadiusSeekBar.setOnSeekBarChangeListener(new BlurRadiusSeekListener());
        thresholdSeekBar = (SeekBar) rootView.findViewById(R.id.threshold_seekbar);
        thresholdSeekBar.setOnSeekBarChangeListener(new ThresholdSeekListener());
    }

    class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (editorView != null) {
                // Turns progress into a signed offset by subtracting 150: progress 225 gives 75,
                // 150 gives 0 and 0 gives -150.
                editorView.setOffset(progress - 150);
                editorView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    class RadiusSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (editorView != null) {
                // Adds 2, so progress 0 gives radius 2. The import later sets progress 36, which
                // gives 38.
                editorView.setRadius(progress + 2);
                editorView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    class BlurRadiusSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (editorView != null) {
                // Adds 1, so progress 0 gives blur radius 1. Unlike the offset and radius bars, no
                // invalidate follows the change.
                editorView.setBlurRadius(progress + 1);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Ignores progress while the bar is being dragged. The threshold is applied once, when the
     * finger lifts, so a whole drag triggers a single applyThreshold call.
     */
    class ThresholdSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (editorView != null) {
                // Applied when the finger lifts, as progress plus 10, so progress 20 gives 30.
                editorView.setThreshold(seekBar.getProgress() + 10);
                editorView.applyThreshold();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Until the import has built editorView, any click other than back shows a warning toast
        // and returns. This keeps the cases below from using a null editor.
        if (editorView == null && v.getId() != R.id.btn_back) {
            AppUtils.showShortToast(getActivity(), getActivity().getResources().getString(R.string.import_img_warning));
            return;
        }
        switch (v.getId()) {
            case R.id.btn_back:
                confirmExit();
                break;
            case R.id.save_image_btn:
                // getFinalBitmap returns the padded image; if it is null, the save is skipped with
                // no message.
                resultBitmap=editorView.getFinalBitmap();
                if (resultBitmap != null) {
                    // Any Exception or Error while scaling or cropping, including running out of
                    // memory, is shown as a toast. The editor, the callback and the dialog are
                    // then left untouched.
                    try {
                        // The same 42 dp margin that the import task added around the image.
                        int padding = AppUtils.dpToPx(getActivity(), 42);
                        // Scales to the padded size first so the margin can then be cut off at
                        // fixed offsets. For example, with padding 126 and imageWidth 600 the
                        // target width is 852, and cropping 126 from each edge leaves 600,
                        // provided scaleToFit returns that width.
                        resultBitmap = BitmapUtils.scaleToFit(resultBitmap, imageWidth + (padding + padding), imageHeight + (padding + padding));
                        // Crop to normal image.
                        resultBitmap = Bitmap.createBitmap(resultBitmap, padding, padding, resultBitmap.getWidth() - (padding + padding), resultBitmap.getHeight() - (padding + padding));
                        // Scale to proper image.
                        resultBitmap = Bitmap.createScaledBitmap(resultBitmap, imageWidth, imageHeight, true);
                        if (editorView != null) {
                            // The editor is released before the callback receives the bitmap and
                            // the dialog closes.
                            editorView.release();
                        }
                        resultCallback.onResult(resultBitmap);
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showShortToast(getActivity(), "Exception : " + e.toString());
                    } catch (Error e1) {
                        e1.printStackTrace();
                        AppUtils.showShortToast(getActivity(), "Error : " + e1.toString());
                    }
                }
                break;
            case R.id.outside_cut_lay:
            case R.id.inside_cut_lay:
                // The picked side cuts the closed lasso and shows the offset bar that the lasso hid.
                offsetSeekContainer.setVisibility(View.VISIBLE);
                // The clicked layout's id selects inside or outside cutting; the hint animations
                // on both choices stop either way.
                editorView.setInsideCut(v.getId() == R.id.inside_cut_lay);
                insideCutLayout.clearAnimation();
                outsideCutLayout.clearAnimation();
                break;
            case R.id.btn_undo:
                // Undo runs behind a spinner that cannot be cancelled. UndoTask posts the undo to
                // the UI thread and dismisses the spinner about half a second later.
                final ProgressDialog undoDialog = ProgressDialog.show(getActivity(), "", getString(R.string.undoing) + "...", true);
                undoDialog.setCancelable(false);
                Thread undoThread = new Thread(new UndoTask(undoDialog));
                undoThread.start();
                break;
            case R.id.btn_bg:
                onBackgroundClick();
                break;
            // Every drawing tool follows the same order. selectTool highlights the tool and swaps
            // the panel, editor touches are switched back on and the zoom touch listener is
            // removed, then the mode is set and the view redrawn. In the tutorial the case also
            // hides that step's hint and shows the next instruction.
            case R.id.auto_btn_rel:
            case R.id.auto_btn:
                selectTool(R.id.auto_btn_lay);
                editorView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                // Mode for auto.
                editorView.setMode(EditorView.MODE_AUTO);
                editorView.invalidate();
                if (tutorialEnabled) {
                    autoLayout.setVisibility(View.GONE);
                    autoLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.targate_drag));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    instructionLayout.setVisibility(View.GONE);
                    autoButtonRel.clearAnimation();
                }
                break;
            case R.id.lasso_btn_rel:
            case R.id.lasso_btn:
                // Shows the offset bar again, since closing a lasso hides it.
                offsetSeekContainer.setVisibility(View.VISIBLE);
                selectTool(R.id.lasso_btn_lay);
                editorView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                // Mode for lasso.
                editorView.setMode(EditorView.MODE_LASSO);
                editorView.invalidate();
                if (tutorialEnabled) {
                    lassoLayout.setVisibility(View.GONE);
                    lassoLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.draw_lasso));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    lassoButtonRel.clearAnimation();
                }
                break;
            // Besides its button and wrapper, the erase case also answers to its panel layout id.
            case R.id.erase_btn_lay:
            case R.id.erase_btn_rel:
            case R.id.erase_btn:
                selectTool(R.id.erase_btn_lay);
                editorView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                editorView.setMode(EditorView.MODE_ERASE);
                editorView.invalidate();
                if (tutorialEnabled) {
                    colorLayout.setVisibility(View.GONE);
                    colorLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.drag_color));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    eraseButtonRel.clearAnimation();
                }
                break;
            case R.id.restore_btn_rel:
            case R.id.restore_btn:
                selectTool(R.id.restore_btn_lay);
                editorView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                editorView.setMode(EditorView.MODE_RESTORE);
                editorView.invalidate();
                if (tutorialEnabled) {
                    bwLayout.setVisibility(View.GONE);
                    bwLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.drag_bw));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    restoreButtonRel.clearAnimation();
                }
                break;
            case R.id.zoom_btn_lay:
            case R.id.zoom_btn_rel:
            case R.id.zoom_btn:
                // The reverse of the drawing tools: editor touches are turned off and mainLayout
                // receives gestures through ZoomTouchListener. selectTool later passes
                // mainLayout's scale to the editor.
                editorView.setTouchEnabled(false);
                mainLayout.setOnTouchListener(new ZoomTouchListener());
                selectTool(R.id.zoom_btn_lay);
                // Mode for zoom.
                editorView.setMode(EditorView.MODE_ZOOM);
                editorView.invalidate();
                if (tutorialEnabled) {
                    zoomLayout.setVisibility(View.GONE);
                    zoomLayout.clearAnimation();
                    descriptionText.setText(getResources().getString(R.string.zoom_pinch));
                    descLayout.setVisibility(View.VISIBLE);
                    descLayout.startAnimation(scaleAnimation);
                    zoomButtonRel.clearAnimation();
                }
                break;
            case R.id.btn_redo:
                // Mirrors undo: RedoTask posts the redo to the UI thread and closes this spinner
                // after about half a second.
                final ProgressDialog redoDialog = ProgressDialog.show(getActivity(), "", getString(R.string.redoing) + "...", true);
                redoDialog.setCancelable(false);
                Thread redoThread = new Thread(new RedoTask(redoDialog));
                redoThread.start();
                break;
            case R.id.rel_down:
                setPanelExpanded(false);
                break;
        }
    }

    /**
     * Yes sits on the negative button and No on the positive one. Yes runs ConfirmExitListener
     * (release, onCancelled, dismiss), while No only cancels the prompt.
     */
    private void confirmExit() {
        AlertDialog alertDialog1 = new AlertDialog.Builder(
                getActivity(), android.R.style.Theme_DeviceDefault_Dialog).setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.exit_cut_page)).setNegativeButton(
                        getResources().getString(R.string.yes),
                        new ConfirmExitListener()).setPositiveButton(
                        getResources().getString(R.string.no),
                        new CancelDialogListener()).create();
        // The window animation is set on the attributes before show, so the prompt opens with it.
        alertDialog1.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alertDialog1.show();
    }

    /**
     * Handles background button click.
     */
    private void onBackgroundClick() {

    }

    private void setPanelExpanded(boolean isExpand) {
    }

    /**
     * Clears the static savedUri and the failure flag, then fits and pads the image off the UI
     * thread behind a spinner. Everything after the import happens in ImportDismissListener when
     * the task dismisses that spinner.
     */
    private void importImage() {
        savedUri = null;
        loadFailed = false;
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.importing_image), true);
        progressDialog.setCancelable(false);
        Thread movePathThread = new Thread(new ImageImportTask(progressDialog));
        movePathThread.start();

        // The spinner's dismissal is the only route from the import task to setupEditor or to the
        // failure toast.
        progressDialog.setOnDismissListener(new ImportDismissListener());
    }

    /**
     * Runs only after a successful import. It builds a new editor and preview from the padded
     * sourceBitmap, sets every seekbar to its start value and places both views in mainLayout.
     */
    private void setupEditor() {
        editorView = new EditorView(getActivity());
        previewImage = new ImageView(getActivity());
        editorView.setImageBitmap(sourceBitmap);
        previewImage.setImageBitmap(createPreview(sourceBitmap));
        editorView.setTouchEnabled(false);
        // Start in zoom mode.
        editorView.setMode(EditorView.MODE_ZOOM);
        editorView.invalidate();
        // editorView already exists here, so each setProgress that changes a bar's value reaches
        // its listener: offset 225 becomes 75 and radius 18 becomes 20. The threshold bar only
        // stores 20, because its listener acts when a finger lifts.
        offsetSeekBar.setProgress(225);
        radiusSeekBar.setProgress(18);
        thresholdSeekBar.setProgress(20);
        // Progress 12 gives a blur radius of 13, so erased parts show blurred from the start.
        blurRadiusSeekBar.setProgress(12);
        // The outer container's current layout params are read here and set back below, after the
        // children are replaced, so the container lays out again.
        RelativeLayout boxRel = (RelativeLayout) rootView.findViewById(R.id.main_rel_parent);
        RelativeLayout.LayoutParams mainRelParams = (RelativeLayout.LayoutParams) boxRel.getLayoutParams();
        // Refresh.
        mainLayout.removeAllViews();
        // Reset scale.
        mainLayout.setScaleX(1);
        // Resetting both scales to 1 means selectTool reads a zoom of 1 until the user zooms.
        mainLayout.setScaleY(1);
        // Add the views again.
        mainLayout.addView(previewImage);
        // Views added later draw on top, so the editor sits above the preview. The preview stays
        // hidden until restore mode shows it underneath.
        mainLayout.addView(editorView);
        // Commit the parameters to update view.
        boxRel.setLayoutParams(mainRelParams);
        editorView.invalidate();
        previewImage.setVisibility(View.GONE);
        // Add listener to buttons.
        editorView.setUndoRedoListener(new EditorUndoRedoListener());
        // Add listener to the necessary routes.
        if (tutorialEnabled) {
            // The tutorial listener steps through ToolPanelUpdater, while the plain listener only
            // toggles the seek containers.
            editorView.setActionListener(new TutorialActionListener());
        } else {
            editorView.setActionListener(new PlainActionListener());
        }
    }

    /**
     * The step change is posted with runOnUiThread because it changes views, whatever thread the
     * editor callback arrives on.
     */
    private void updateToolPanel(int action) {
        // Switch to the UI thread.
        getActivity().runOnUiThread(new ToolPanelUpdater(action));
    }

    public void updateUndoRedoButton(final TextView txtView, final int count, final ImageView undoRedoView, final int resId, final boolean status) {
        // Posts the icon, enabled state and count update to the UI thread.
        getActivity().runOnUiThread(new UndoButtonUpdater(undoRedoView, resId, status, txtView, count));
    }

    /**
     * Rebuilds the padded layout from the unscaled originalBitmap: the same 42 dp margin and the
     * same imageWidth by imageHeight area, fitted to the same screen bounds. The preview therefore
     * has the same size as the editor image and lines up under it in restore mode.
     */
    public Bitmap createPreview(Bitmap source) {
        Paint mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setAlpha(80);
        int margin = AppUtils.dpToPx(getActivity(), 42);
        // Add space to the images.
        Bitmap finalBitmap = Bitmap.createBitmap((margin + imageWidth) + margin, (margin + imageHeight) + margin, source.getConfig());
        Canvas c = new Canvas(finalBitmap);
        // Color 0 is fully transparent, so only the image area shows through the margin.
        c.drawColor(0);
        c.drawBitmap(originalBitmap, (float) margin, (float) margin, null);
        // The green tint covers only the image rectangle, at alpha 80 out of 255, leaving the
        // margin clear.
        c.drawRect((float) margin, (float) margin, (float) (margin + imageWidth), (float) (margin + imageHeight), mPaint);
        return BitmapUtils.scaleToFit(finalBitmap, screenWidth, availableHeight);
    }

    /**
     * Highlights the panel whose id matches and clears the others, then shows only the control row
     * that belongs to that tool and sets the header text.
     */
    public void selectTool(int id) {
        for (int i = 0; i < toolPanelViews.length; i++) {
            View v = toolPanelViews[i];
            if (v.getId() == id) {
                v.setBackgroundColor(getResources().getColor(R.color.primary_darkest));
            } else {
                v.setBackgroundColor(0);
            }
        }
        if (id == R.id.erase_btn_lay) {
            // Offset bars show offset + 150, the inverse of OffsetSeekListener; an offset of 75
            // sets progress 225. That setProgress passes through the listener, which writes the
            // same offset back.
            offsetSeekBar.setProgress(editorView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.VISIBLE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.erase));
            headerDescriptionText.setText(getResources().getString(R.string.eraseDescription));
        }
        if (id == R.id.auto_btn_lay) {
            // The auto tool shows the threshold row, but its own offset bar is still synced from
            // the shared offset.
            autoOffsetSeekBar.setProgress(editorView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.VISIBLE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.auto));
            headerDescriptionText.setText(getResources().getString(R.string.autoDescription));
        }
        if (id == R.id.lasso_btn_lay) {
            lassoOffsetSeekBar.setProgress(editorView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.VISIBLE);
            headerText.setText(getResources().getString(R.string.lasso));
            headerDescriptionText.setText(getResources().getString(R.string.lassoDescription));
        }
        if (id == R.id.restore_btn_lay) {
            offsetSeekBar.setProgress(editorView.getOffset() + 150);
            offsetSeekLayout.setVisibility(View.VISIBLE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.restore));
            headerDescriptionText.setText(getResources().getString(R.string.restoreDescription));
        }
        if (id == R.id.zoom_btn_lay) {
            offsetSeekLayout.setVisibility(View.GONE);
            thresholdSeekLayout.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.zoom));
            headerDescriptionText.setText(getResources().getString(R.string.zoomDescription));
        }
        if (id == R.id.restore_btn_lay) {
            // Only restore shows the green preview beneath the editor; every other tool hides it.
            previewImage.setVisibility(View.VISIBLE);
        } else {
            previewImage.setVisibility(View.GONE);
        }
        // Outside zoom mode, pass the current zoom scale to the editor.
        if (id != R.id.zoom_btn_lay) {
            // Passes the container scale left by zoom mode to the editor, for use while drawing.
            editorView.setZoomScale(mainLayout.getScaleX());
        }
    }

    @Override
    public void onDestroy() {
        // Drops this dialog's bitmap references, including the static result shared with callers.
        // While isHostFinishing reports false, it also closes the editor's loading dialog if that
        // dialog is showing.
        try {
            if (sourceBitmap != null) {
                sourceBitmap = null;
            }
            if (resultBitmap != null) {
                resultBitmap = null;
            }
            if (!isHostFinishing() && editorView != null) {
                if (editorView.loadingDialog != null && editorView.loadingDialog.isShowing()) {
                    editorView.loadingDialog.dismiss();
                }
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class ConfirmExitListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On Yes, the editor is released if it exists, the caller is told the cut was
            // cancelled, and the dialog closes.
            if (editorView != null) {
                editorView.release();
            }
            resultCallback.onCancelled();
            dismiss();
        }
    }

    class CancelDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Closes only the prompt; the cut dialog stays open.
            dialog.cancel();
        }
    }

    class TutorialBackgroundLoader implements Runnable {
        @Override
        public void run() {
            // Decodes the tutorial drawable, bounded by screen width and available height, into
            // tutorialBackground; both branches do this, tutorial or not.
            if (tutorialEnabled) {
                tutorialBackground.setImageBitmap(BitmapUtils.decodeResource(getActivity(), R.drawable.tbg, screenWidth, availableHeight));
            } else {
                tutorialBackground.setImageBitmap(BitmapUtils.decodeResource(getActivity(), R.drawable.tbg, screenWidth, availableHeight));
            }
        }
    }

    class ImportDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // After a failed import, a toast is shown and the caller gets onCancelled. The dialog
            // is not dismissed here, and no editor exists yet to receive clicks.
            if (loadFailed) {
                AppUtils.showShortToast(getActivity(), getResources().getString(R.string.import_error));
                // Cancel process too.
                if (editorView != null) {
                    editorView.release();
                }
                resultCallback.onCancelled();
            } else {
                // Create the editor.
                setupEditor();
                // Set slider for the imported image.
                getActivity().runOnUiThread(new ImportDoneRunnable());
            }

        }

        class ImportDoneRunnable implements Runnable {
            @Override
            public void run() {
                // Raises progress to 36 (radius 38). The onClick call below then selects the erase
                // tool as if tapped, which calls onClick directly and so works even while the
                // tutorial has the button disabled.
                radiusSeekBar.setProgress(36);
                onClick(eraseButton);
            }
        }
    }

    /**
     * Listens to undo, redo action.
     */
    class EditorUndoRedoListener implements EditorView.UndoRedoListener {

        /**
         * Both branches pass the same icon. The status alone enables or disables the button, and
         * the count goes to its label.
         */
        @Override
        public void onUndoChanged(boolean status, int undoCount) {
            if (status) {
                updateUndoRedoButton(undoText, undoCount, undoButton, R.drawable.ic_undo, status);
            } else {
                updateUndoRedoButton(undoText, undoCount, undoButton, R.drawable.ic_undo, status);
            }

        }

        @Override
        public void onRedoChanged(boolean status, int redoCount) {
            // Same handling for redo, with the redo icon, button and label.
            if (status) {
                updateUndoRedoButton(redoText, redoCount, redoButton, R.drawable.ic_redo, status);
            } else {
                updateUndoRedoButton(redoText, redoCount, redoButton, R.drawable.ic_redo, status);
            }

        }
    }

    /**
     * Listens to action in editor view.
     */
    class PlainActionListener implements EditorView.ActionListener {

        @Override
        public void onActionStart(int tool) {
            // Posted to the UI thread because it changes view visibility.
            getActivity().runOnUiThread(new OffsetLayerHider(tool));
        }

        @Override
        public void onActionDone(int type) {
            // Touch down and touch up from the editor toggle the seekbar container so it does not
            // cover the image while drawing.
            getActivity().runOnUiThread(new SeekContainerVisibility(type));
        }

        class SeekContainerVisibility implements Runnable {
            final int action;

            SeekContainerVisibility(int act) {
                action = act;
            }

            @Override
            public void run() {
                // A finger down hides and a finger up shows the seek container.
                if (action == EditorView.TOUCH_DOWN) {
                    // Any other action value leaves the container as it is.
                    seekContainer.setVisibility(View.GONE);
                }
                if (action == EditorView.TOUCH_UP) {
                    seekContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        class OffsetLayerHider implements Runnable {

            final int action;

            OffsetLayerHider(int act) {
                action = act;
            }

            @Override
            public void run() {
                // Only a closed lasso hides the offset seekbar; other actions are ignored here.
                if (action == EditorView.ACTION_LASSO_CLOSED) {
                    offsetSeekContainer.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Listens to tutorial action in editor view.
     */
    class TutorialActionListener implements EditorView.ActionListener {

        @Override
        public void onActionDone(int type) {
            // Same touch down and touch up toggling as the plain listener.
            getActivity().runOnUiThread(new TutorialSeekVisibility(type));
        }

        @Override
        public void onActionStart(int toolId) {
            // Each started action moves the tutorial on through ToolPanelUpdater.
            updateToolPanel(toolId);
        }

        class TutorialSeekVisibility implements Runnable {
            final int action;

            TutorialSeekVisibility(int act) {
                action = act;
            }

            @Override
            public void run() {
                // Any other action value leaves the container as it is.
                if (action == EditorView.TOUCH_DOWN) {
                    seekContainer.setVisibility(View.GONE);
                }
                if (action == EditorView.TOUCH_UP) {
                    seekContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runnable class to run on UI thread to mark(show as done) the steps as done in tutorial.
     */
    class ToolPanelUpdater implements Runnable {
        /**
         * The editor action that decides which tutorial step comes next.
         */
        final int toolId;

        ToolPanelUpdater(int tool) {
            toolId = tool;
        }

        /**
         * Advances one step per action. Auto unlocks lasso, a closed lasso shows the
         * inside/outside choice, a lasso cut unlocks erase, erase unlocks restore and restore
         * unlocks zoom. Each step disables the tool just used, so the tools are taken in order.
         */
        @Override
        public void run() {
            if (toolId == EditorView.ACTION_AUTO) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                lassoLayout.setVisibility(View.VISIBLE);
                lassoLayout.startAnimation(scaleAnimation);
                lassoButtonRel.startAnimation(scaleAnimation);
                lassoButton.setEnabled(true);
                autoButton.setEnabled(false);
            }
            if (toolId == EditorView.ACTION_ERASE) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                bwLayout.setVisibility(View.VISIBLE);
                bwLayout.startAnimation(scaleAnimation);
                restoreButtonRel.startAnimation(scaleAnimation);
                restoreButton.setEnabled(true);
                eraseButton.setEnabled(false);
            }
            if (toolId == EditorView.ACTION_RESTORE) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                zoomLayout.setVisibility(View.VISIBLE);
                zoomLayout.startAnimation(scaleAnimation);
                zoomButtonRel.startAnimation(scaleAnimation);
                zoomButton.setEnabled(true);
                restoreButton.setEnabled(false);
            }
            // After the cut, the inside/outside hints stop and erase becomes the only enabled
            // tool.
            if (toolId == EditorView.ACTION_LASSO_CUT) {
                instructionLayout.setVisibility(View.GONE);
                instruction1Layout.clearAnimation();
                instruction2Layout.clearAnimation();
                outsideCutLayout.clearAnimation();
                insideCutLayout.clearAnimation();
                colorLayout.setVisibility(View.VISIBLE);
                colorLayout.startAnimation(scaleAnimation);
                eraseButtonRel.startAnimation(scaleAnimation);
                eraseButton.setEnabled(true);
                lassoButton.setEnabled(false);

            }
            // A closed lasso hides the offset bar until the user picks a cut side in onClick,
            // which shows it again.
            if (toolId == EditorView.ACTION_LASSO_CLOSED) {
                descLayout.setVisibility(View.GONE);
                descLayout.clearAnimation();
                instructionLayout.setVisibility(View.VISIBLE);
                instruction1Layout.startAnimation(scaleAnimation);
                instruction2Layout.startAnimation(scaleAnimation);
                outsideCutLayout.startAnimation(scaleAnimation);
                insideCutLayout.startAnimation(scaleAnimation);
                offsetSeekContainer.setVisibility(View.GONE);
                zoomLayout.setVisibility(View.GONE);
                zoomButton.clearAnimation();
            }
        }
    }

    /**
     * Updates undo/redo button state.
     */
    class UndoButtonUpdater implements Runnable {
        final ImageView target;
        final int backgroundResId;
        final boolean enabledState;
        final TextView label;
        final int value;

        UndoButtonUpdater(ImageView imageView, int bgid, boolean enabled, TextView lbl, int v) {
            target = imageView;
            backgroundResId = bgid;
            enabledState = enabled;
            label = lbl;
            value = v;
        }

        @Override
        public void run() {
            // The same icon is set on every update; only the enabled state and the label change
            // with the history.
            target.setBackgroundResource(backgroundResId);
            target.setEnabled(enabledState);
            // The label shows the raw count, so zero prints as "0".
            label.setText(String.valueOf(value));
        }
    }

    /**
     * Imports the image on a background thread.
     */
    class ImageImportTask implements Runnable {

        final ProgressDialog dialog;

        ImageImportTask(ProgressDialog progressDialog) {
            dialog = progressDialog;
        }

        /**
         * Runs on its own thread and shares its results through fields: sourceBitmap,
         * originalBitmap, imageWidth, imageHeight and loadFailed. The dismiss listener reads them
         * on the UI thread.
         */
        @Override
        public void run() {
            try {
                // Outside the tutorial, the raw bitmap is first fitted to the screen when it is
                // larger in either dimension or smaller in both. An image that matches one bound
                // exactly and is smaller in the other is left as it is.
                if (!tutorialEnabled) {
                    Log.i("texting", "" + sourceBitmap.getWidth() + " " + screenWidth + " Resizing Image " + (sourceBitmap.getWidth() > screenWidth || sourceBitmap.getHeight() > availableHeight) + " " + sourceBitmap.getHeight() + " " + availableHeight);
                    if (sourceBitmap.getWidth() > screenWidth || sourceBitmap.getHeight() > availableHeight || (sourceBitmap.getWidth() < screenWidth && sourceBitmap.getHeight() < availableHeight)) {
                        sourceBitmap = BitmapUtils.scaleToFit(sourceBitmap, screenWidth, availableHeight);
                    }
                }
                // Failure case.
                if (sourceBitmap == null) {
                    loadFailed = true;
                } else {
                    // Keep a copy of the original image.
                    originalBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
                    // Margin added on all four sides.
                    int margin = AppUtils.dpToPx(getActivity(), 42);

                    imageWidth = sourceBitmap.getWidth();
                    imageHeight = sourceBitmap.getHeight();
                    // Pads by the margin on all four sides. For example, a 1080x810 image with a
                    // 126 px margin becomes 1332x1062.
                    Bitmap finalBitmap = Bitmap.createBitmap(margin + sourceBitmap.getWidth() + margin, margin + sourceBitmap.getHeight() + margin, sourceBitmap.getConfig());
                    Canvas c = new Canvas(finalBitmap);
                    c.drawColor(Color.TRANSPARENT);
                    c.drawBitmap(sourceBitmap, (float) margin, (float) margin, null);
                    sourceBitmap=finalBitmap;
                    // The padded image is fitted again with the same rule, so the border fits
                    // inside the screen bounds. The 1332 px wide example exceeds a 1080 px screen
                    // and is scaled down.
                    if (sourceBitmap.getWidth() > screenWidth || sourceBitmap.getHeight() > availableHeight ||
                            (sourceBitmap.getWidth() < screenWidth && sourceBitmap.getHeight() < availableHeight)) {
                        sourceBitmap = BitmapUtils.scaleToFit(sourceBitmap, screenWidth, availableHeight);
                    }
                }
                // Keeps the spinner visible for at least one second before it is dismissed.
                Thread.sleep(1000);
            } catch (Throwable thr) {
                thr.printStackTrace();
                // Any Throwable, including running out of memory, marks the load as failed. The
                // dismiss listener then reports the error and cancels instead of building the
                // editor.
                loadFailed = true;
                dialog.dismiss();
            }
            // This dismissal fires ImportDismissListener on the UI thread.
            dialog.dismiss();
        }
    }

    /**
     * Performs redo on the UI thread while the progress dialog is shown.
     */
    class RedoTask implements Runnable {
        final ProgressDialog dialog;

        RedoTask(ProgressDialog pDialog) {
            dialog = pDialog;
        }

        @Override
        public void run() {
            try {
                // Redo changes the editor view, so it is posted to the UI thread. This thread only
                // keeps the spinner up for about 500 ms, then dismisses it.
                getActivity().runOnUiThread(new RedoApplyRunnable());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }

        class RedoApplyRunnable implements Runnable {
            @Override
            public void run() {
                editorView.redo();
            }
        }
    }

    /**
     * Performs undo on the UI thread while the progress dialog is shown.
     */
    class UndoTask implements Runnable {
        final ProgressDialog dialog;

        UndoTask(ProgressDialog pDialog) {
            dialog = pDialog;
        }

        @Override
        public void run() {
            try {
                // Same pattern as RedoTask: the undo runs on the UI thread, and the spinner closes
                // after about 500 ms.
                getActivity().runOnUiThread(new UndoApplyRunnable());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }

        class UndoApplyRunnable implements Runnable {
            @Override
            public void run() {
                editorView.undo();
            }
        }

    }

    /**
     * Receives the cut image or the cancellation.
     */
    public interface ResultCallback{
        /**
         * Called after the user confirms exit or when the import fails.
         */
        public void onCancelled();
        /**
         * Receives the cut image, cropped out of its margin and scaled to imageWidth by
         * imageHeight.
         */
        public void onResult(Bitmap result);
    }



}
