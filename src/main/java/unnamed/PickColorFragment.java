/*
 * Shows a dialog where the user taps an image to sample a colour, with a swatch previewing the
 * pick. OK passes the colour to the callback and Cancel dismisses the dialog. onCreateDialog
 * inflates and wires the views before building the AlertDialog. The source bitmap is shrunk
 * through ThumbnailLoader when that succeeds. The first touch captures the ImageView as drawn into
 * a bitmap, and every touch reads its pixel from that capture, so a touch point maps to what is on
 * screen rather than to source coordinates.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

public class PickColorFragment extends BaseDialogFragment {

    /**
     * White is returned if OK is pressed before any touch.
     */
    int selectedColor = Color.WHITE;
    ImageView imageView;
    View colorPreview;
    Bitmap snapshot, source;
    ColorPickCallback callback;
    public static PickColorFragment newInstance(Bitmap source, ColorPickCallback callback) {

        PickColorFragment fragment = new PickColorFragment();
        fragment.callback = callback;
        fragment.source = source;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle("Pick Color From Image")
            .setPositiveButton("OK", new PositiveClickListener())
            .setNegativeButton("Cancel", new NegativeClickListener());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // There is no parent yet, so a null container is used. rootView must exist before
        // builder.setView and setupViews read it.
        inflateView(inflater, null);

        builder.setView(rootView);
        setupViews();

        return builder.create();
    }

    @Override protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_pick_color_from_image, container, false);
        return rootView;
    }

    @Override protected void setupViews() {
        findViews();
        setupImageView();
        // resizeToPreferred can return null, and then the original source is kept.
        Bitmap bitmap = ThumbnailLoader.resizeToPreferred(source, ThumbnailLoader.ThumbnailSizes.sizeLarge);
        if (bitmap != null) {
            source = bitmap;
        }
        imageView.setImageBitmap(source);
        // The capture is cleared so the next touch snapshots the image just set.
        snapshot = null;
    }

    @Override protected void findViews() {

        colorPreview = rootView.findViewById(R.id.tvSelectedColor);
    }

    public Bitmap captureImage(){

        // The bitmap takes the view's current size. A view not yet laid out has width 0, and
        // createBitmap then throws, which the touch listener catches.
        Bitmap returnedBitmap = Bitmap.createBitmap(imageView.getWidth(),
            imageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // Draw the image view as shown into the bitmap
        imageView.layout(0,0, imageView.getWidth(),imageView.getHeight() );
        imageView.draw(canvas);
        return returnedBitmap;
    }


    private void setupImageView() {
        imageView = (ImageView)rootView.findViewById(R.id.imageView);
        imageView.setOnTouchListener(new ImageTouchListener());
    }

    public interface ColorPickCallback {
        void onColorPicked(int color);

    }

    class ImageTouchListener implements View.OnTouchListener {
        @Override public boolean onTouch(View view, MotionEvent event) {

            try {
                if (snapshot == null){
                    snapshot = captureImage();
                }
                // Touch coordinates are relative to the view, so they index the capture directly.
                // A point outside it makes getPixel throw; onTouch then returns false and the
                // previous colour stays.
                int color = snapshot.getPixel((int)event.getX(), (int)event.getY());
                int r = Color.red(color);
                int b = Color.blue(color);
                int g = Color.green(color);
                // Only the red, green and blue channels are passed on; the pixel's alpha is not
                // used.
                selectedColor = AppUtils.makeColor(r, g, b);
                colorPreview.setBackgroundColor(selectedColor);
            } catch (Exception e) {
                return false;
            }

            return true;
        }
    }

    class PositiveClickListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            callback.onColorPicked(selectedColor);
        }
    }

    class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

}
