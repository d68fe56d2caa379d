/*
 * Three separate static helpers: one fits a bitmap into a box, one decodes a resource at a reduced
 * sample size, and one copies a mask's transparency onto a source. None of them changes the
 * bitmaps passed in. decodeResource reads the resource twice, first for its size and then for its
 * pixels.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers of the erase and cut tools. Sizes in dp and bitmap descriptions live in
 * AppUtils.dpToPx and Size.describe.
 */
public class BitmapUtils {

    /**
     * Scales the bitmap, keeping its aspect ratio, so that it just fits inside maxWidth by
     * maxHeight; smaller bitmaps are scaled up. For example, 1000x500 into 400x400 gives 400x200.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        // The smaller ratio keeps both sides inside the box: 1000x500 into 400x400 gives min(0.4,
        // 0.8) = 0.4.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // At least 1, because createScaledBitmap rejects a zero size, which rounding can produce:
        // 1000x1 into 400x400 scales the height to 0.4, which rounds to 0 and is raised to 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes a drawable resource, sampled down by powers of two while it stays at least
     * reqWidth by reqHeight.
     */
    public static Bitmap decodeResource(Context context, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        int sampleSize = 1;
        // Doubles while the next halving still meets both sizes. A 4000x3000 image asked for at
        // 1000x1000 reaches 2 (2000x1500) and stops there, because 4 would give 1000x750, which is
        // below the height.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        // Reset so that the second pass decodes pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * The source's pixels with the transparency of the mask: each pixel's alpha is multiplied by
     * the mask's alpha at the same place. A mask of another size is first scaled to the source.
     */
    public static Bitmap applyMask(Bitmap source, Bitmap mask) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The mask is stretched to the source's exact size without keeping its aspect ratio, so
        // the indices of the two pixel arrays match.
        if (mask.getWidth() != width || mask.getHeight() != height) {
            mask = Bitmap.createScaledBitmap(mask, width, height, true);
        }
        int[] pixels = new int[width * height];
        int[] maskPixels = new int[width * height];
        // Both arrays use a stride of width, so index i is the same x and y in both.
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // The rounded product of the two alphas stays in 0..255: a source alpha of 200 and a
            // mask alpha of 128 give (25600 + 127) / 255 = 100. The unsigned shift reads the top
            // byte as 0..255.
            int alpha = ((pixels[i] >>> 24) * (maskPixels[i] >>> 24) + 127) / 255;
            // The colour bits are copied as they are. getPixels returns unpremultiplied colour, so
            // lowering the alpha does not darken the pixel.
            pixels[i] = (alpha << 24) | (pixels[i] & 0xFFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
