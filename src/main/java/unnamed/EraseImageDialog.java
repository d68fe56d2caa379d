/*
 * Runs a full-screen image cutout editor: it pads the given bitmap with a transparent border,
 * hands it to an EditorView for auto, erase, restore, lasso and zoom editing, and on save undoes
 * the padding and returns a masked bitmap. newInstance stores the bitmap and callback.
 * onCreateView then runs initViews, which finds views, reads the tutorial flag, measures the
 * screen and starts ImageImportTask on a worker thread. Dismissing the import progress dialog
 * hands control to DismissListener, which builds the editor and selects auto mode. Import size,
 * result bitmap and step counter live in static fields shared by every instance, and a stored
 * tutorial flag decides whether mode buttons unlock one at a time through ButtonStateUpdater.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import java.io.File;
import java.util.Date;

/**
 * Dialog fragment that owns the editing session; newInstance must supply the bitmap and callback,
 * because save, exit confirmation and a failed import call listener without a null check.
 */
public class EraseImageDialog extends BaseDialogFragment implements View.OnClickListener {

	private ImageView backgroundImage;
	private RelativeLayout mainLayout, downButtonsLayout, offsetSeekLayout, outsideCutLayout,
			insideCutLayout;
	private LinearLayout thresholdLayout, offsetControlLayout,
			lassoCutLayout;
	private ImageButton lassoButton,autoButton, restoreButton, zoomButton, eraseButton,
			undoButton, redoButton, saveImageButton, backButton,backgroundButton;
	private TextView headerText, descriptionText, redoText, undoText,descriptionHeader;
	private SeekBar offsetSeekBar, radiusSeekBar, thresholdSeekBar,lassoSeekBar,autoSeekBar;
	private RelativeLayout zoomLayout, arrowUpLayout, autoLayout, colorLayout,
			bwLayout, lassoLayout, descLayout;
	private LinearLayout instructionLayout;
	private RelativeLayout instruction1Layout, instruction2Layout;
	private Animation slideUpAnimation, slideDownAnimation, scaleAnimation;

	/**
	 * Null until setupEditor runs after the import finishes; onClick tests it and answers every
	 * button except back with a warning toast until then.
	 */
	private EditorView editorView;
	/**
	 * Tinted copy of the padded image placed under the editor and made visible only while restore
	 * mode is selected.
	 */
	private ImageView previewImage;

	/**
	 * Screen height minus 120 dp; together with screenWidth it bounds every fit done at import, in
	 * the preview and for the backdrop.
	 */
	private int availableHeight;
	/**
	 * Written by the import worker thread and read on the UI thread by DismissListener once the
	 * progress dialog is dismissed.
	 */
	private boolean imageLoadFailed;
	/**
	 * Read from the stored "needForTut" preference; when true the mode buttons start disabled and
	 * are enabled one step at a time.
	 */
	private boolean tutorialEnabled;

	/**
	 * Five mode-button containers in the order auto, erase, restore, lasso, zoom; selectMode
	 * highlights the one whose id matches.
	 */
	private View[] buttonLayouts;
	/**
	 * originalBitmap is a mutable copy taken after the first fit and before padding, later used as
	 * the preview source and the save mask; sourceBitmap is replaced by its padded, screen-fitted
	 * version during import.
	 */
	private Bitmap originalBitmap, sourceBitmap;
	private int screenWidth;
	private RelativeLayout seekContainerLayout, downLayout;

	/**
	 * Static, so the last saved result stays reachable from any instance until onDestroy clears
	 * it.
	 */
	public static Bitmap resultBitmap = null;
	SharedPreferences prefs;
	public static Uri pickedUri;

	private View autoButtonLayout;

	private View eraseButtonLayout;

	private View restoreButtonLayout;

	private View lassoButtonLayout;

	private View zoomButtonLayout;

	EditCallback listener;
	/**
	 * Static size of the imported image after its first fit and before padding; buildPreview and
	 * save rely on it to remove the border, and each new import overwrites it for every instance.
	 */
	public static int width, height;

	/**
	 * Stores the references as given, with no copy; a null bitmap ends as a failed import, because
	 * the worker either throws reading its size or meets the null check, and both paths set
	 * imageLoadFailed.
	 */
	public static EraseImageDialog newInstance(Bitmap bitmap,
			EditCallback listener) {
		EraseImageDialog cutImageDialog = new EraseImageDialog();
		cutImageDialog.listener = listener;
		cutImageDialog.sourceBitmap = bitmap;
		return cutImageDialog;
	}

	/**
	 * The dialog window exists only from this point on, so the full-screen size is applied after
	 * super.onStart.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	/**
	 * Back presses open the exit confirmation instead of closing; the title feature must be
	 * requested before the window gets its content, which is why it is done here and not after the
	 * view is attached.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// creating the fullscreen dialog
		final Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				showExitDialog();
			}
		};
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		return dialog;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		inflateView(inflater, container);
		initViews();
		return rootView;
	}

	@Override
	protected View inflateView(final LayoutInflater inflater,
			final ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_erase_image, container,
				false);
		return rootView;
	}

	/**
	 * initAnimations must run before importImage, because the import thread reads screenWidth,
	 * availableHeight and the views looked up there; the two empty hooks do nothing here.
	 */
	@Override
	protected void initViews() {
		onInitData();
		onInitLayout();
		initAnimations();
		importImage();
	}

	@Override
	protected void onInitLayout() {

	}

	@Override
	protected void onInitData() {

	}

	protected void initAnimations() {
		buttonLayouts = new View[5];
		imageLoadFailed = false;
		tutorialEnabled = false;
		slideUpAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_up);
		slideDownAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_down);
		scaleAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale_anim);
		findViews();
		prefs = getActivity().getSharedPreferences("MyPrefs",
				Context.MODE_PRIVATE);
		tutorialEnabled = prefs.getBoolean("needForTut", false);

		DisplayMetrics dm = FbbApplication.getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		// Example: if the screen is 1920 px tall and dpToPx returns 360 for 120 dp, images are
		// fitted into a box 1560 px tall.
		availableHeight = screenHeight - AppUtils.dpToPx(getActivity(), 120);

		currentStep = 1;

		// The backdrop decode is posted one second later onto the main layout's message queue, so
		// it does not run during view setup.
		mainLayout.postDelayed(new BackgroundLoader(), 1000);

		// Tutorial mode disables every mode button plus back and save; ButtonStateUpdater
		// re-enables them in sequence and the zoom step restores back and save.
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
	 * Must run after rootView is inflated; besides each mode button, its grandparent view also
	 * gets this as click listener, and onClick acts on such a tap only if that view's id matches
	 * one of its case ids.
	 */
	protected void findViews() {
		arrowUpLayout = (RelativeLayout) rootView
				.findViewById(R.id.rel_arrow_up);
		autoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_auto);
		colorLayout = (RelativeLayout) rootView.findViewById(R.id.rel_color);
		bwLayout = (RelativeLayout) rootView.findViewById(R.id.rel_bw);
		lassoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_lasso);
		zoomLayout = (RelativeLayout) rootView.findViewById(R.id.rel_zoom);
		descLayout = (RelativeLayout) rootView.findViewById(R.id.rel_desc);
		instructionLayout = (LinearLayout) rootView
				.findViewById(R.id.rel_instr);
		instruction1Layout = (RelativeLayout) rootView
				.findViewById(R.id.rel_instr1);
		instruction2Layout = (RelativeLayout) rootView
				.findViewById(R.id.rel_instr2);
		offsetSeekLayout = (RelativeLayout) rootView
				.findViewById(R.id.offset_seekbar_lay);
		seekContainerLayout = (RelativeLayout) rootView
				.findViewById(R.id.rel_seek_container);
		autoButtonLayout = rootView.findViewById(R.id.auto_btn_rel);
		eraseButtonLayout = rootView.findViewById(R.id.erase_btn_rel);
		restoreButtonLayout = rootView.findViewById(R.id.restore_btn_rel);
		lassoButtonLayout = rootView.findViewById(R.id.lasso_btn_rel);
		zoomButtonLayout = rootView.findViewById(R.id.zoom_btn_rel);
		headerText = (TextView) rootView.findViewById(R.id.headertext);
		descriptionHeader=(TextView) rootView.findViewById(R.id.headerDescription);
		descriptionText = (TextView) rootView.findViewById(R.id.txt_desc);
		mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_rel);
		thresholdLayout = (LinearLayout) rootView
				.findViewById(R.id.lay_threshold_seek);
		offsetControlLayout = (LinearLayout) rootView
				.findViewById(R.id.lay_offset_seek);
		lassoCutLayout = (LinearLayout) rootView
				.findViewById(R.id.lay_lasso_cut);
		insideCutLayout = (RelativeLayout) rootView
				.findViewById(R.id.inside_cut_lay);
		outsideCutLayout = (RelativeLayout) rootView
				.findViewById(R.id.outside_cut_lay);
		undoButton = (ImageButton) rootView.findViewById(R.id.btn_undo);
		redoButton = (ImageButton) rootView.findViewById(R.id.btn_redo);
		downButtonsLayout = (RelativeLayout) rootView
				.findViewById(R.id.rel_down_btns);
		downLayout = (RelativeLayout) rootView.findViewById(R.id.rel_down);
		autoButton = (ImageButton) rootView.findViewById(R.id.auto_btn);
		eraseButton = (ImageButton) rootView.findViewById(R.id.erase_btn);
		restoreButton = (ImageButton) rootView.findViewById(R.id.restore_btn);
		lassoButton = (ImageButton) rootView.findViewById(R.id.lasso_btn);
		zoomButton = (ImageButton) rootView.findViewById(R.id.zoom_btn);
		backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
		saveImageButton = (ImageButton) rootView.findViewById(R.id.save_image_btn);
		backgroundButton = (ImageButton) rootView.findViewById(R.id.btn_bg);
		backgroundImage = (ImageView) rootView.findViewById(R.id.tbg_img);
		undoText = (TextView) rootView.findViewById(R.id.txt_undo);
		redoText = (TextView) rootView.findViewById(R.id.txt_redo);
		
		
		downLayout.setOnClickListener(this);
		
		backButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);

		// Undo and redo stay disabled until the editor's UndoRedoListener first reports a change.
		undoButton.setEnabled(false);
		redoButton.setEnabled(false);

		saveImageButton.setOnClickListener(this);
		backgroundButton.setOnClickListener(this);
		eraseButton.setOnClickListener(this);
		autoButton.setOnClickListener(this);
		lassoButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		zoomButton.setOnClickListener(this);
		
		((View) eraseButton.getParent().getParent()).setOnClickListener(this);

		((View) autoButton.getParent().getParent()).setOnClickListener(this);

		((View) lassoButton.getParent().getParent()).setOnClickListener(this);
		((View) restoreButton.getParent().getParent()).setOnClickListener(this);
		((View) zoomButton.getParent().getParent()).setOnClickListener(this);
		
		insideCutLayout.setOnClickListener(this);
		outsideCutLayout.setOnClickListener(this);
		
		// The order here is the order selectMode walks; each entry's id is what the mode cases
		// pass to selectMode.
		buttonLayouts[0] = rootView.findViewById(R.id.auto_btn_lay);
		buttonLayouts[1] = rootView.findViewById(R.id.erase_btn_lay);
		buttonLayouts[2] = rootView.findViewById(R.id.restore_btn_lay);
		buttonLayouts[3] = rootView.findViewById(R.id.lasso_btn_lay);
		buttonLayouts[4] = rootView.findViewById(R.id.zoom_btn_lay);
		offsetSeekBar = (SeekBar) rootView
				.findViewById(R.id.offset_seekbar);
		autoSeekBar=(SeekBar) rootView
				.findViewById(R.id.offset_seekbar1);
		lassoSeekBar=(SeekBar) rootView
				.findViewById(R.id.offset_seekbar2);
		
		// One listener serves all three offset bars, so moving any of them writes the same editor
		// offset.
		OffsetSeekListener offsetSeekListener=new OffsetSeekListener();
		offsetSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
		autoSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
		lassoSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
		radiusSeekBar = (SeekBar) rootView
				.findViewById(R.id.radius_seekbar);
		radiusSeekBar
				.setOnSeekBarChangeListener(new RadiusSeekListener());
		thresholdSeekBar = (SeekBar) rootView
				.findViewById(R.id.threshold_seekbar);

		thresholdSeekBar
				.setOnSeekBarChangeListener(new ThresholdSeekListener());

	}

	/**
	 * Static step counter, reset to 1 whenever initAnimations runs.
	 */
	public static int currentStep = 1;


	@Override
	public void onClick(View v) {
		// Only the back button works before the editor exists; any other click shows the import
		// warning and does nothing else.
		if(editorView==null &&v.getId() != R.id.btn_back){
			AppUtils.showShortToast(
					getActivity(),
					getActivity().getResources().getString(
							R.string.import_img_warning));
		}else{
		switch (v.getId()) {

		
		case R.id.btn_back:
			showExitDialog();
			break;
		case R.id.save_image_btn:
			resultBitmap = editorView.getFinalBitmap();
			if (resultBitmap != null) {
				try {
					// The editor returns the padded image at screen-fit size, so save reverses
					// import: fit back to padded import size, crop stroke from each side, force
					// exact width by height, then mask with originalBitmap. Example: a 600x800
					// import with stroke 126 fits into 852x1052, cropping leaves about 600x800,
					// and createScaledBitmap removes any rounding gap.
					int stroke = AppUtils.dpToPx(getActivity(), 42);

					resultBitmap = BitmapUtils.scaleToFit(resultBitmap, width + stroke
							+ stroke, height + stroke + stroke);

					// crop away the transparent border added on import
					resultBitmap = Bitmap.createBitmap(resultBitmap,
							stroke, stroke,
							resultBitmap.getWidth() - (stroke + stroke),
							resultBitmap.getHeight()
									- (stroke + stroke));

					resultBitmap = Bitmap.createScaledBitmap(resultBitmap,
							width, height, true);
					resultBitmap = BitmapUtils.applyMask(
							originalBitmap, resultBitmap);
					
					File file=FileUtils.getRootDir();
					 file.mkdirs();
					  File dir = new File(file, "test"
		                     + "_" + new Date().getTime() + ".png");
					
					// The callback gets the bitmap before this dialog is dismissed.
					listener.onImageReady(resultBitmap);
					dismiss();
				} catch (Exception e) {
					// Both Exception and Error, such as OutOfMemoryError, land in these handlers;
					// the toast shows the message and the dialog stays open.
					e.printStackTrace();
					AppUtils.showShortToast(getActivity(), "Exception : "
							+ e.toString());
				} catch (Error e) {
					e.printStackTrace();
					AppUtils.showShortToast(getActivity(), "Error : "
							+ e.toString());
				}
			}

			break;

		// Picking either lasso side shows the offset bar again, which the lasso-closed action hid,
		// and stops the tutorial pulse on both choices.
		case R.id.outside_cut_lay:
			offsetSeekLayout.setVisibility(View.VISIBLE);
			editorView.setInsideCut(false);
			insideCutLayout.clearAnimation();
			outsideCutLayout.clearAnimation();
			break;
		case R.id.inside_cut_lay:
			offsetSeekLayout.setVisibility(View.VISIBLE);
			editorView.setInsideCut(true);
			insideCutLayout.clearAnimation();
			outsideCutLayout.clearAnimation();
			break;

		case R.id.btn_undo:

			// The worker thread only posts the undo back to the UI thread, then holds the
			// non-cancelable dialog for 500 ms before dismissing it.
			final ProgressDialog progressDialog1 = ProgressDialog.show(
					getActivity(), "",
					getString(R.string.undoing) + "...", true);
			progressDialog1.setCancelable(false);

			Thread undoThread = new Thread(new UndoTask(progressDialog1));
			undoThread.start();
			break;

		case R.id.btn_bg:
			onBackgroundClick();
			break;
		// Container, wrapper and icon ids all lead to the same mode switch, so a tap anywhere on
		// the button area selects the mode.
		case R.id.auto_btn_lay:
		case R.id.auto_btn_rel:
		case R.id.auto_btn:

			selectMode(R.id.auto_btn_lay);

			
			editorView.setTouchEnabled(true);	
			// Clearing the layout's touch listener ends pinch-zoom handling so touches reach the
			// editor again.
			mainLayout.setOnTouchListener(null);
			editorView.setMode(EditorView.MODE_AUTO);
			editorView.invalidate();
			if (tutorialEnabled) {
				autoLayout.setVisibility(View.GONE);
				autoLayout.clearAnimation();
				descriptionText.setText(getResources().getString(
						R.string.targate_drag));
				descLayout.setVisibility(View.VISIBLE);
				descLayout.startAnimation(scaleAnimation);
				instructionLayout.setVisibility(View.GONE);
				autoButtonLayout.clearAnimation();
			}
			break;
		case R.id.lasso_btn_lay:
		case R.id.lasso_btn_rel:
		case R.id.lasso_btn:
			offsetSeekLayout.setVisibility(View.VISIBLE);
			selectMode(R.id.lasso_btn_lay);
			
			editorView.setTouchEnabled(true);		
			mainLayout.setOnTouchListener(null);
			editorView.setMode(EditorView.MODE_LASSO);
			editorView.invalidate();
			if (tutorialEnabled) {
				lassoLayout.setVisibility(View.GONE);
				lassoLayout.clearAnimation();
				descriptionText.setText(getResources().getString(
						R.string.draw_lasso));
				descLayout.setVisibility(View.VISIBLE);
				descLayout.startAnimation(scaleAnimation);
				lassoButtonLayout.clearAnimation();
			}
			break;
		case R.id.erase_btn_lay:
		case R.id.erase_btn_rel:
		case R.id.erase_btn:
			selectMode(R.id.erase_btn_lay);
			
			editorView.setTouchEnabled(true);
			mainLayout.setOnTouchListener(null);
			editorView.setMode(EditorView.MODE_ERASE);
			editorView.invalidate();
			if (tutorialEnabled) {
				colorLayout.setVisibility(View.GONE);
				colorLayout.clearAnimation();
				descriptionText.setText(getResources().getString(
						R.string.drag_color));
				descLayout.setVisibility(View.VISIBLE);
				descLayout.startAnimation(scaleAnimation);
				eraseButtonLayout.clearAnimation();
			}
			break;
		case R.id.restore_btn_lay:
		case R.id.restore_btn_rel:
		case R.id.restore_btn:
			selectMode(R.id.restore_btn_lay);
			
			editorView.setTouchEnabled(true);
			mainLayout.setOnTouchListener(null);
			editorView.setMode(EditorView.MODE_RESTORE);
			editorView.invalidate();
			if (tutorialEnabled) {

				bwLayout.setVisibility(View.GONE);
				bwLayout.clearAnimation();
				descriptionText.setText(getResources().getString(
						R.string.drag_bw));
				descLayout.setVisibility(View.VISIBLE);
				descLayout.startAnimation(scaleAnimation);
				restoreButtonLayout.clearAnimation();
			}
			break;
		case R.id.zoom_btn_lay:
		case R.id.zoom_btn_rel:
		case R.id.zoom_btn:
			// Zoom is the reverse of the drawing modes: editor touch is off and the parent layout
			// takes touches through ZoomTouchListener.
			editorView.setTouchEnabled(false);								
			mainLayout.setOnTouchListener(new ZoomTouchListener());			
			selectMode(R.id.zoom_btn_lay);			
			editorView.setMode(EditorView.MODE_ZOOM);
			editorView.invalidate();
			if (tutorialEnabled) {

				zoomLayout.setVisibility(View.GONE);
				zoomLayout.clearAnimation();
				descriptionText.setText(getResources().getString(
						R.string.zoom_pinch));
				descLayout.setVisibility(View.VISIBLE);
				descLayout.startAnimation(scaleAnimation);
				zoomButtonLayout.clearAnimation();
				// The zoom step is the last in the tutorial chain, so back and save are enabled
				// again here.
				backButton.setEnabled(true);
				saveImageButton.setEnabled(true);
			}
			break;
		case R.id.btn_redo:
			final ProgressDialog progressDialog = ProgressDialog.show(
					getActivity(), "",
					getString(R.string.redoing) + "...", true);
			progressDialog.setCancelable(false);

			Thread redoThread = new Thread(new RedoTask(progressDialog));
			redoThread.start();
			break;
			
		// The handler for this view has an empty body, so the click changes nothing.
		case R.id.rel_down:
			onRelDown(false);
			break;
			
		default:
			break;
		}
		}
	}
	
	class CancelListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			dialog.cancel();
		}
	}

	/**
	 * Tells the caller the edit was cancelled, then closes this dialog.
	 */
	class ExitConfirmListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			listener.onCancel();
			dismiss();
		}
	}

	/**
	 * The "yes" label sits on the negative button and carries the exit action, while "no" sits on
	 * the positive button and only cancels; swapping the listeners changes which answer leaves.
	 */
	private void showExitDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				android.R.style.Theme_DeviceDefault_Dialog);
		builder.setTitle(getResources().getString(R.string.alert));
		builder.setMessage(getResources().getString(R.string.exit_cut_page));
		builder.setNegativeButton(getResources().getString(R.string.yes),
				new ExitConfirmListener());
		builder.setPositiveButton(getResources().getString(R.string.no),
				new CancelListener());
		final AlertDialog createAlert = builder.create();
		// The window animation is set on the attributes before show so it applies to this dialog's
		// entrance.
		createAlert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;

		createAlert.show();
	}

	private void onBackgroundClick() {

	}

	private void onRelDown(boolean clicked) {
		
	}


	
	/**
	 * The progress dialog is non-cancelable and its dismissal is the hand-off point:
	 * DismissListener then checks imageLoadFailed and builds the editor or reports the error.
	 */
	private void importImage() {
		pickedUri = null;
		imageLoadFailed = false;

		final ProgressDialog progressDialog = ProgressDialog
				.show(getActivity(),
						"",
						getResources()
								.getString(R.string.importing_image), true);
		progressDialog.setCancelable(false);

		Thread importThread = new Thread(new ImageImportTask(progressDialog));
		importThread.start();
		progressDialog.setOnDismissListener(new DismissListener());
	}

	/**
	 * Runs on the UI thread after import; the editor starts in zoom mode with touch off, and
	 * AutoModeClick switches it to auto right after.
	 */
	private void setupEditor() {
		editorView = new EditorView(getActivity());
		previewImage = new ImageView(getActivity());
		editorView.setImageBitmap(sourceBitmap);
		previewImage.setImageBitmap(buildPreview(sourceBitmap));
		editorView.setTouchEnabled(false);
		editorView.setMode(EditorView.MODE_ZOOM);
		editorView.invalidate();
		// setProgress fires the listeners when the value changes: offset 225 gives 225 - 150 = 75
		// and radius 18 gives 20, but threshold 20 only reaches the editor as 30 once the user
		// releases that bar.
		offsetSeekBar.setProgress(225);
		radiusSeekBar.setProgress(18);
		thresholdSeekBar.setProgress(20);
		RelativeLayout scroll = (RelativeLayout) rootView
				.findViewById(R.id.main_rel_parent);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll
				.getLayoutParams();
		// Old views are removed and the scale reset to 1, since zoom mode may have scaled this
		// layout; the preview is added first so the editor draws above it.
		mainLayout.removeAllViews();
		mainLayout.setScaleX(1);
		mainLayout.setScaleY(1);
		mainLayout.addView(previewImage);
		mainLayout.addView(editorView);
		// Setting the same params again asks for a new layout pass with the new children.
		scroll.setLayoutParams(params);
		editorView.invalidate();
		previewImage.setVisibility(View.GONE);
		editorView.setUndoRedoListener(new UndoRedoListener());
		// Tutorial mode uses ToggleActionListener so editor actions drive the step chain;
		// otherwise ProgressActionListener only adjusts the seek bars.
		if (tutorialEnabled) {
			editorView.setActionListener(new ToggleActionListener());			
		} else {
			editorView.setActionListener(new ProgressActionListener());
		}
	}

	/**
	 * Posts to the UI thread, so the editor may report actions from any thread.
	 */
	private void notifyAction(final int type) {

		getActivity().runOnUiThread(new ButtonStateUpdater(type));

	}

	public void updateUndoRedoUi(final TextView text, final int count,
			final ImageView button, final int drawable, final boolean enabled) {
		getActivity().runOnUiThread(
				new UiUpdater(button, drawable, enabled, text, count));

	}

	/**
	 * Recreates the padded geometry of the imported image: originalBitmap is drawn at the offset
	 * and a green tint at alpha 80 of 255 covers only the image area. Example: width 600 with
	 * offset 126 gives 852 px before the fit; source supplies only the pixel config.
	 */
	public Bitmap buildPreview(final Bitmap source) {
		Paint p = new Paint();
		p.setColor(Color.GREEN);
		p.setAlpha(80);

		int offset = AppUtils.dpToPx(getActivity(), 42);

		int w = width + offset + offset;
		int h = height + offset + offset;

		Bitmap result = Bitmap.createBitmap(w, h, source.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(originalBitmap, offset, offset, null);
		canvas.drawRect(offset, offset, offset + width, offset + height, p);
		return BitmapUtils.scaleToFit(result,
						screenWidth, availableHeight);

	}

	/**
	 * Tutorial listener: each action start advances the step chain through ButtonStateUpdater, and
	 * each completion toggles the seek bars.
	 */
	class ToggleActionListener implements EditorView.ActionListener {

		@Override
		public void onActionStart(final int type) {
			notifyAction(type);
		}

		@Override
		
		public void onActionDone(final int type) {
			
			getActivity().runOnUiThread(new ShowSeekContainer(type));
		}
		

		/**
		 * Hides the seek bars while a finger is down and shows them on lift; any other action type
		 * leaves them unchanged.
		 */
		class ShowSeekContainer implements Runnable {

			private final int type;

			ShowSeekContainer(final int type) {
				this.type = type;
			}

			@Override
			public void run() {
				if (type == EditorView.TOUCH_DOWN) {
					seekContainerLayout.setVisibility(View.GONE);
				}

				if (type == EditorView.TOUCH_UP) {
					seekContainerLayout.setVisibility(View.VISIBLE);
				}

			}
		}
	}

	/**
	 * This is the normal-mode listener. A closed lasso hides the offset bar when an action starts.
	 * On completion, a finger down hides and a finger up shows the seek container, and other types
	 * change nothing.
	 */
	class ProgressActionListener implements EditorView.ActionListener {

		@Override
		public void onActionStart(final int type) {
			getActivity().runOnUiThread(new HideOffsetRunnable(type));
		}

		@Override
		public void onActionDone(final int type) {
			getActivity().runOnUiThread(new SeekContainerToggle(type));
		}

		class SeekContainerToggle implements Runnable {

			private final int type;

			SeekContainerToggle(final int type) {
				this.type = type;
			}

			@Override
			public void run() {
				if (type == EditorView.TOUCH_DOWN) {
					seekContainerLayout.setVisibility(View.GONE);
				}

				if (type == EditorView.TOUCH_UP) {
					seekContainerLayout.setVisibility(View.VISIBLE);
				}

			}
		}

		class HideOffsetRunnable implements Runnable {

			private final int type;

			HideOffsetRunnable(final int type) {
				this.type = type;
			}

			@Override
			public void run() {

				if (type == EditorView.ACTION_LASSO_CLOSED) {
					offsetSeekLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Runs on a worker thread; the redo itself is posted to the UI thread, and the 500 ms sleep
	 * keeps the progress dialog up at least that long. The catch mainly covers an interrupted
	 * sleep.
	 */
	class RedoTask implements Runnable {

		private final ProgressDialog progressDialog;

		RedoTask(final ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		public void run() {

			try {
				getActivity().runOnUiThread(new RedoEditorTask());
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Dialog.dismiss may be called from this worker thread; the dialog posts the dismissal
			// to its own thread.
			progressDialog.dismiss();

		}

		class RedoEditorTask implements Runnable {
			@Override
			public void run() {
				editorView.redo();
			}
		}
	}

	/**
	 * Same timing as RedoTask but calls undo on the UI thread.
	 */
	class UndoTask implements Runnable {

		private final ProgressDialog progressDialog;

		UndoTask(final ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		public void run() {

			try {
				getActivity().runOnUiThread(new UndoEditorTask());
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog.dismiss();

		}

		class UndoEditorTask implements Runnable {
			@Override
			public void run() {
				editorView.undo();
			}
		}
	}

	/**
	 * Applies a background drawable, enabled state and count text in one UI-thread pass so the
	 * button and its counter change together.
	 */
	class UiUpdater implements Runnable {
		private final ImageView image;
		private final int drawable;
		private final boolean enabled;
		private final TextView t;
		private final int count;

		UiUpdater(final ImageView image, final int drawable,
				final boolean enabled, final TextView t, final int count) {
			this.image = image;
			this.drawable = drawable;
			this.enabled = enabled;
			this.t = t;
			this.count = count;
		}

		@Override
		public void run() {
			image.setBackgroundResource(drawable);
			image.setEnabled(enabled);
			t.setText(String.valueOf(count));
		}
	}

	class ImageImportTask implements Runnable {

		private final ProgressDialog progressDialog;

		ImageImportTask(final ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		public void run() {

			try {
				// The fit runs only outside the tutorial. It fires when the image is larger in
				// either dimension or smaller in both. Example with a 1080x1560 box: 2000x1000
				// shrinks, 500x700 grows, and 1080x700 stays as is.
				if (!tutorialEnabled) {
					Log.i("texting", sourceBitmap.getWidth() + " " + screenWidth
							+ " Resizing Image "
							+ (sourceBitmap.getWidth() > screenWidth || sourceBitmap.getHeight() > availableHeight) + " "
							+ sourceBitmap.getHeight() + " " + availableHeight);
					if (sourceBitmap.getWidth() > screenWidth || sourceBitmap.getHeight() > availableHeight ||
							(sourceBitmap.getWidth() < screenWidth && sourceBitmap.getHeight() < availableHeight) ) {
						sourceBitmap = BitmapUtils
								.scaleToFit(sourceBitmap, screenWidth,
										availableHeight);
					}
				}
				if (sourceBitmap == null) {
					imageLoadFailed = true;
				} else {

					// Mutable copy taken before padding; it is the unpadded image that
					// buildPreview draws and that save uses as the mask.
					originalBitmap = sourceBitmap.copy(
							sourceBitmap.getConfig(), true);
					int offset = AppUtils.dpToPx(getActivity(), 42);

					// These static fields record the unpadded size, which save needs to crop the
					// border back off.
					width = sourceBitmap.getWidth();
					height = sourceBitmap.getHeight();

					// pad the image with a transparent border on every side
					Bitmap result = Bitmap.createBitmap(width + offset + offset, height
							+ offset
							+ offset, sourceBitmap.getConfig());
					
					// The padded canvas stays transparent except where the image is drawn at
					// offset, offset.
					Canvas canvas = new Canvas(result);
					canvas.drawColor(Color.TRANSPARENT);
					canvas.drawBitmap(sourceBitmap, offset, offset, null);

					sourceBitmap = result;

					// The border adds 2 x offset to each side length, so this second fit usually
					// shrinks the padded image; from here on its size differs from width and
					// height, which is why save scales back.
					if (sourceBitmap.getWidth() > screenWidth || sourceBitmap.getHeight() > availableHeight ||
							(sourceBitmap.getWidth() < screenWidth && sourceBitmap.getHeight() < availableHeight)) {
						sourceBitmap = BitmapUtils
								.scaleToFit(sourceBitmap, screenWidth,
										availableHeight);
					}

				}

				// The one-second pause keeps the progress dialog visible, and DismissListener only
				// acts after it.
				Thread.sleep(1000);

			} catch (Throwable e) {
				// Any Throwable, including OutOfMemoryError, marks the import as failed; the later
				// dismiss on an already dismissed dialog has no effect.
				e.printStackTrace();
				imageLoadFailed = true;
				progressDialog.dismiss();
			}

			progressDialog.dismiss();
		}

	}

	/**
	 * Both branches pass the flag and count through unchanged with the same drawable, so the
	 * button's enabled state simply follows the editor.
	 */
	class UndoRedoListener implements EditorView.UndoRedoListener {

		@Override
		public void onUndoChanged(final boolean enabled, final int count) {
			
			if(enabled){
				updateUndoRedoUi(undoText, count, undoButton,
						R.drawable.ic_undo, true);
			} else {
				updateUndoRedoUi(undoText, count, undoButton,
						R.drawable.ic_undo, enabled);
			}
		}

		@Override
		public void onRedoChanged(final boolean enabled, final int count) {
						
			if(enabled){
				updateUndoRedoUi(redoText, count, redoButton, R.drawable.ic_redo,
						true);
			} else {								
				updateUndoRedoUi(redoText, count, redoButton, R.drawable.ic_redo,
						enabled);
			}
			
		}

	}

	/**
	 * Either branch decodes the same drawable sized to the screen width and available height.
	 */
	class BackgroundLoader implements Runnable {

		@Override
		public void run() {

			if (tutorialEnabled) {
				backgroundImage.setImageBitmap(BitmapUtils
						.decodeResource(getActivity(), R.drawable.tbg,
								screenWidth, availableHeight));
			}

			else
				backgroundImage.setImageBitmap(BitmapUtils.decodeResource(
						getActivity(), R.drawable.tbg,
						screenWidth, availableHeight));
		}
	}

	/**
	 * Runs when the import dialog is dismissed. On failure it only toasts and calls onCancel and
	 * does not dismiss this dialog; on success it builds the editor first.
	 */
	class DismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(final DialogInterface dialog) {

			if (imageLoadFailed) {
				AppUtils.showShortToast(getActivity(), getResources()
						.getString(R.string.import_error));
				listener.onCancel();
			} else {
				setupEditor();
				// onClick is called directly rather than through the button, so it runs even while
				// the tutorial keeps autoButton disabled, and editorView is already set.
				getActivity().runOnUiThread(new AutoModeClick());
			}

		}

		class AutoModeClick implements Runnable {

			@Override
			public void run() {
				onClick(autoButton);
			}
		}
	}

	/**
	 * The bar maps progress to offset by subtracting 150: 225 gives 75 and 0 gives -150.
	 * selectMode writes getOffset() + 150 back, so the round trip keeps the same offset.
	 */
	class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int seek, boolean fromUser) {
			if (editorView != null) {
				editorView.setOffset(seek - 150);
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


	/**
	 * Radius is progress plus 2, so the smallest brush is 2 and the default progress of 18 gives
	 * 20.
	 */
	class RadiusSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int seek, boolean fromUser) {
			if (editorView != null) {
				editorView.setRadius(seek + 2);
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

	// threshold_seekbar
	class ThresholdSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int seek, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * The threshold applies only when the finger lifts, so one drag triggers a single
		 * applyThreshold; progress 20 becomes 30.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (editorView != null) {
				editorView.setThreshold(seekBar.getProgress() + 10);
				editorView.applyThreshold();
			}
		}
	}

	/**
	 * Needs a non-null editorView and previewImage, which onClick's guard ensures; it highlights
	 * the matching container and shows that mode's panel, with erase and restore sharing the
	 * offset panel.
	 */
	public void selectMode(int id) {
		for (int i = 0; i < buttonLayouts.length; i++) {
			if (buttonLayouts[i].getId() == id) {
				buttonLayouts[i].setBackgroundColor(getResources().getColor(
						R.color.primary_darkest));
			} else {
				buttonLayouts[i].setBackgroundColor(Color.TRANSPARENT);
			}
		}		
		// Setting a bar's progress here triggers OffsetSeekListener, which writes the same offset
		// straight back, so each panel opens showing the editor's current value.
		if(id==R.id.erase_btn_lay){
			offsetSeekBar.setProgress(editorView.getOffset() + 150);
			offsetControlLayout.setVisibility(View.VISIBLE);
			thresholdLayout.setVisibility(View.GONE);
			lassoCutLayout.setVisibility(View.GONE);
			headerText.setText(getResources().getString(
					R.string.erase));
			descriptionHeader.setText(getResources().getString(R.string.eraseDescription));
		}
		if(id==R.id.auto_btn_lay){
			autoSeekBar.setProgress(editorView.getOffset() + 150);
			offsetControlLayout.setVisibility(View.GONE);
			thresholdLayout.setVisibility(View.VISIBLE);
			lassoCutLayout.setVisibility(View.GONE);
			headerText.setText(getResources().getString(
					R.string.auto));
			descriptionHeader.setText(getResources().getString(R.string.autoDescription));
		}
		if(id==R.id.lasso_btn_lay){
			lassoSeekBar.setProgress(editorView.getOffset() + 150);	
			offsetControlLayout.setVisibility(View.GONE);
			thresholdLayout.setVisibility(View.GONE);
			lassoCutLayout.setVisibility(View.VISIBLE);
			headerText.setText(getResources().getString(
					R.string.lasso));
			descriptionHeader.setText(getResources().getString(R.string.lassoDescription));
		}
		if(id==R.id.restore_btn_lay){
			offsetSeekBar.setProgress(editorView.getOffset() + 150);
			offsetControlLayout.setVisibility(View.VISIBLE);
			thresholdLayout.setVisibility(View.GONE);
			lassoCutLayout.setVisibility(View.GONE);
			headerText.setText(getResources().getString(
					R.string.restore));
			descriptionHeader.setText(getResources().getString(R.string.restoreDescription));
		}

		if(id==R.id.zoom_btn_lay){
			offsetControlLayout.setVisibility(View.GONE);
			thresholdLayout.setVisibility(View.GONE);
			lassoCutLayout.setVisibility(View.GONE);
			headerText.setText(getResources().getString(
					R.string.zoom));
			descriptionHeader.setText(getResources().getString(R.string.zoomDescription));
		}
		// The tinted preview is shown under the editor only in restore mode and hidden for every
		// other mode.
		if (id == R.id.restore_btn_lay) {
			previewImage.setVisibility(View.VISIBLE);
		} else {
			previewImage.setVisibility(View.GONE);
		}

		// Leaving zoom for any drawing mode hands the editor the layout's current scale; zoom
		// itself skips this because its listener is still changing the scale.
		if (id != R.id.zoom_btn_lay) {
			editorView.setZoomScale(mainLayout.getScaleX());
		}

	}

	/**
	 * Drops references to the source and the static result without recycling them, then closes the
	 * editor's loading dialog if one is still showing.
	 */
	@Override
	public void onDestroy() {
		try {
			if (sourceBitmap != null){
				sourceBitmap = null;				
			}
				
			if (resultBitmap != null){
				resultBitmap = null;				
			}
			// onDestroy can run before editorView exists, so it is checked before use.
			if (!isActivityFinishing() && editorView != null && editorView.loadingDialog != null && editorView.loadingDialog.isShowing())
				editorView.loadingDialog.dismiss();

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * Tutorial chain: auto unlocks lasso; closing the lasso shows the inside and outside choices;
	 * cutting unlocks erase, erase unlocks restore, and restore unlocks zoom. Each step enables
	 * the next button and disables the one just used.
	 */
	class ButtonStateUpdater implements Runnable {

		private final int type;

		ButtonStateUpdater(final int type) {
			this.type = type;
		}

		@Override
		public void run() {
			if (type == EditorView.ACTION_AUTO) {

				descLayout.setVisibility(View.GONE);
				descLayout.clearAnimation();
				lassoLayout.setVisibility(View.VISIBLE);
				lassoLayout.startAnimation(scaleAnimation);
				lassoButtonLayout.startAnimation(scaleAnimation);
				lassoButton.setEnabled(true);
				autoButton.setEnabled(false);
			}
			if (type == EditorView.ACTION_ERASE) {
				descLayout.setVisibility(View.GONE);
				descLayout.clearAnimation();
				bwLayout.setVisibility(View.VISIBLE);
				bwLayout.startAnimation(scaleAnimation);
				restoreButtonLayout.startAnimation(scaleAnimation);
				restoreButton.setEnabled(true);
				eraseButton.setEnabled(false);
			}
			if (type == EditorView.ACTION_RESTORE) {
				descLayout.setVisibility(View.GONE);
				descLayout.clearAnimation();
				zoomLayout.setVisibility(View.VISIBLE);
				zoomLayout.startAnimation(scaleAnimation);
				zoomButtonLayout.startAnimation(scaleAnimation);
				zoomButton.setEnabled(true);
				restoreButton.setEnabled(false);
			}
			if (type == EditorView.ACTION_LASSO_CUT) {
				instructionLayout.setVisibility(View.GONE);
				instruction1Layout.clearAnimation();
				instruction2Layout.clearAnimation();
				outsideCutLayout.clearAnimation();
				insideCutLayout.clearAnimation();
				colorLayout.setVisibility(View.VISIBLE);
				colorLayout.startAnimation(scaleAnimation);
				eraseButtonLayout.startAnimation(scaleAnimation);
				eraseButton.setEnabled(true);
				lassoButton.setEnabled(false);
			}
			if (type == EditorView.ACTION_LASSO_CLOSED) {
				descLayout.setVisibility(View.GONE);
				descLayout.clearAnimation();
				instructionLayout.setVisibility(View.VISIBLE);
				instruction1Layout.startAnimation(scaleAnimation);
				instruction2Layout.startAnimation(scaleAnimation);
				outsideCutLayout.startAnimation(scaleAnimation);
				insideCutLayout.startAnimation(scaleAnimation);
				offsetSeekLayout.setVisibility(View.GONE);
				zoomLayout.setVisibility(View.GONE);
				zoomButton.clearAnimation();
			}
		}
	}

	/**
	 * onCancel comes from the exit confirmation or a failed import; onImageReady receives the
	 * masked result at the imported width and height.
	 */
	public interface EditCallback {
		void onCancel();

		void onImageReady(Bitmap firstImage);
	}
}
