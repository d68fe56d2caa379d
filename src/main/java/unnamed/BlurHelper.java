/*
 * Stack-blurs either a whole bitmap, working on a mutable copy, or one rectangle of a bitmap,
 * writing the blurred pixels back into that same bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

import net.qiujuer.genius.graphics.Blur;

public class BlurHelper {

    public static Bitmap blur(Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        return Blur.onStackBlur(bitmap, radius);
    }

    /**
     * Works in place on sentBitmap, so that bitmap must be mutable. The rectangle's float edges
     * are truncated to ints and must lie inside the bitmap, or getPixels throws.
     */
    public static Bitmap blurRegion(Bitmap sentBitmap, RectF area, int radius) {
        int width = (int) area.width();
        int height = (int) area.height();
        int[] pix = new int[(width * height)];
        sentBitmap.getPixels(pix, 0, width, (int) area.left, (int) area.top, width, height);
        sentBitmap.setPixels(Blur.onStackBlurPixels(pix, width, height, radius), 0, width, (int) area.left, (int) area.top, width, height);
        return sentBitmap;
    }

}
