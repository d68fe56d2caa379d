/*
 * Shows a source bitmap in an OK/Cancel alert dialog and lets the user choose a blur radius with a
 * seek bar. Releasing the seek bar starts a background blur of the original bitmap while the host
 * activity shows a progress dialog. On success the result replaces the preview and is kept as the
 * pending result. OK hands the last kept result to the BlurResultCallback, or reports failure if
 * no blur has succeeded, and Cancel reports nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.concurrent.Executor;

public class BlurImageDialog extends BaseDialogFragment {

    /**
     * callback and sourceBitmap are set only through newInstance, so a dialog created any other
     * way has both null.
     */
    BlurResultCallback callback;
    Bitmap sourceBitmap, blurredBitmap;
    ImageView imageView;
    SeekBar radiusSeekBar;

    public static BlurImageDialog newInstance(Bitmap sourceBitmap, BlurResultCallback callback) {
        BlurImageDialog dialog = new BlurImageDialog();
        dialog.callback = callback;
        dialog.sourceBitmap = sourceBitmap;
        dialog.blurredBitmap = null;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle("Blur Image")
            .setPositiveButton("OK", new PositiveClickListener())
            .setNegativeButton("Cancel", new NegativeClickListener());
        // inflateView must run before setView because it assigns rootView, and setupViews then
        // looks up the preview and seek bar inside that same view.
        inflateView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);
        setupViews();
        return builder.create();
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_simple_image_blur, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        bindViews();
        setupImageView();
        setupSeekBar();
    }

    @Override
    protected void bindViews() {

    }

    private void setupImageView() {
        imageView = (ImageView)rootView.findViewById(R.id.imageView);
        imageView.setImageBitmap(sourceBitmap);
    }

    private void setupSeekBar() {
        radiusSeekBar = (SeekBar)rootView.findViewById(R.id.sbBlurRadius);
        radiusSeekBar.setOnSeekBarChangeListener(new BlurSeekBarListener());
    }

    /**
     * The host activity must implement ActivityCallbacks, or this cast throws ClassCastException
     * before any work starts.
     */
    protected void blurImage(final int radius) {
        final ActivityCallbacks callbacks = (ActivityCallbacks)getActivity();
        callbacks.showProgressDialog("Blurring Image", "Please wait...");
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return blurInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onBlurResult((Bitmap) result);
            }

            protected Bitmap blurInBackground(String... strings) {
                // Every run blurs sourceBitmap, never the previous result, so going from radius 40
                // to 10 gives a radius-10 blur of the original, not a stacked one.
                return BlurHelper.blur(sourceBitmap, radius);
            }

            @Override
            protected Executor getExecutor() {
                return BackgroundTask.TaskExecutors.DEFAULT_EXECUTOR;
            }

            // The progress dialog is hidden for both outcomes; a null result leaves blurredBitmap
            // and the preview at the last successful blur.
            protected void onBlurResult(Bitmap result) {
                callbacks.hideProgressDialog();
                if (result != null) {
                    blurredBitmap = result;
                    imageView.setImageBitmap(blurredBitmap);
                }
            }
        }.executeTask(new String[0]);
    }

    public interface BlurResultCallback {
        void onBlurred(Bitmap blurredBitmap);
        void onBlurFailed();
    }

    /**
     * Only onStopTrackingTouch acts, so a drag starts one blur when the finger lifts, not one per
     * progress step.
     */
    class BlurSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // Blur radius is kept within 1..250
            int radius = 0;
            // For example, progress 300 gives 250, progress 0 gives 1, and progress 40 stays 40.
            if (progress > 250) {
                radius = 250;
            } else if (progress <= 0) {
                radius = 1;
            } else {
                radius = progress;
            }
            blurImage(radius);
        }
    }

    class PositiveClickListener implements DialogInterface.OnClickListener  {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // blurredBitmap stays null until a blur succeeds, so pressing OK before any blur has
            // finished reports onBlurFailed.
            if (blurredBitmap == null) {
                callback.onBlurFailed();
            } else {
                callback.onBlurred(blurredBitmap);
            }
        }
    }

    class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }
}
