/*
 * Shows a full-screen, untitled dialog in which the user crops a bitmap, and reports the result
 * through a CropCallback. newInstance puts the bitmap and callback into fields. onCreateView then
 * inflates the layout and runs init, which finds the CropImageView, enlarges small images to
 * sizeXL and displays the bitmap. OK passes the cropped bitmap to onCropped. Back, Cancel and the
 * system back key all go through cancel, which calls onCancel; in each case the callback runs
 * before dismiss.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.edmodo.cropper.CropImageView;

public class CropImageDialogFragment extends BaseDialogFragment {

	CropImageView cropView;
	CropCallback cropCallback;

	Bitmap image;

	/**
	 * The bitmap and callback go straight into fields that init, cancel and OK depend on, so
	 * creating the fragment with its constructor leaves both null.
	 */
	public static CropImageDialogFragment newInstance(Bitmap bmp,
			CropCallback callback) {
		CropImageDialogFragment frag = new CropImageDialogFragment();
		frag.cropCallback = callback;
		frag.image = bmp;
		return frag;

	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// MATCH_PARENT in both directions stretches the dialog to fill the screen; this is
			// done in onStart because the window exists by then.
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;

			dialog.getWindow().setLayout(width, height);
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				// Sends the system back key through cancel, so the callback hears onCancel instead
				// of a silent dismissal.
				CropImageDialogFragment.this.cancel();
			}
		};
		// requestFeature has to run before any content is set on the dialog, which is why it
		// happens here while the dialog is new.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateView(inflater, container);
		init();
		return rootView;
	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate((R.layout.fragment_crop_image), container,
				false);
		return rootView;
	}

	@Override
	protected void init() {
		setupViews();
		setupListeners();
		setupCropView();
		// Scaling happens only when both dimensions are below sizeHalf. For example, if sizeHalf
		// were 500x500, a 300x200 bitmap would be resized but a 600x200 one would be shown as it
		// is.
		if (image.getWidth() < ThumbnailLoader.ThumbnailSizes.sizeHalf.getWidth()
				&& image.getHeight() < ThumbnailLoader.ThumbnailSizes.sizeHalf.getHeight()) {
			logMessage(" scaling image" + Size.describe(image));
			image = ThumbnailLoader.resizeToPreferred(image, ThumbnailLoader.ThumbnailSizes.sizeXL);
			logMessage(" scaled image" + Size.describe(image));
		} else {
			logMessage("Not scaling image" + Size.describe(image));

		}
		cropView.setImageBitmap(image);
	}

	@Override
	protected void setupListeners() {
		rootView.findViewById(R.id.imgBackButton).setOnClickListener(
				new BackClickListener());
		rootView.findViewById(R.id.llCancelButton).setOnClickListener(
				new CancelClickListener());
		rootView.findViewById(R.id.llOkButton).setOnClickListener(
				new OkClickListener());
	}

	private void cancel() {
		cropCallback.onCancel();
		dismiss();

	}

	class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			cancel();
		}

	}

	class OkClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// getCroppedImage reads the current crop window, so the callback receives only the
			// selected region; dismiss runs after the callback.
			cropCallback.onCropped(cropView.getCroppedImage());
			dismiss();
		}

	}

	class CancelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			cancel();
		}

	}

	@Override
	protected void setupViews() {

	}

	private void setupCropView() {
		cropView = (CropImageView) rootView.findViewById(R.id.cropImageView);
		cropView.setGuidelines(1);
	}

	/**
	 * For each OK, Cancel, Back button or back-key press, exactly one of these two methods is
	 * called.
	 */
	public static interface CropCallback {
		void onCropped(Bitmap bmp);

		void onCancel();
	}

}
