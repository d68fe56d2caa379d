/*
 * Builds one colour matrix from the four slider values of an image layer, so the whole adjustment
 * runs as a single filter. Each value is scaled from -50..50 to a matrix factor, and the steps are
 * chained with postConcat.
 */
package unnamed;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * The colour filter of an image layer's options: brightness, contrast, saturation and hue, each
 * -50..50 with 0 meaning no change.
 */
public class ColorFilterUtils {

    /**
     * Saturation is applied first, then the hue turn, contrast and brightness. Saturation runs
     * from grey (-50) to double (50); hue turns by up to half a circle either way; contrast scales
     * around mid grey from half to one and a half; brightness adds up to half the colour range.
     */
    public static ColorFilter create(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix matrix = new ColorMatrix();
        // -50 gives 0 (grey), 0 gives 1 and 50 gives 2.
        matrix.setSaturation(1f + saturation / 50f);
        // Maps -50..50 to -180..180 degrees; 25 gives 90.
        matrix.postConcat(hueMatrix(hue * 180f / 50f));
        // A contrast of 50 gives 1.5 and -50 gives 0.5.
        float scale = 1f + contrast / 100f;
        // The first term keeps mid grey fixed under the scale. With contrast 50 and brightness 0,
        // shift = 127.5 × (1 − 1.5) = −63.75, so 127.5 maps to 127.5 × 1.5 − 63.75 = 127.5. A
        // brightness of 50 adds 127.5.
        float shift = 127.5f * (1f - scale) + brightness * 255f / 100f;
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(matrix);
    }

    /** Turns the hue by the given degrees while keeping the luminance (the SVG hueRotate matrix). */
    private static ColorMatrix hueMatrix(float degrees) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // Luminance weights. In every row the cos and sin terms cancel for a grey input such as
        // (1, 1, 1), so greys stay grey at any angle.
        float lr = 0.213f;
        float lg = 0.715f;
        float lb = 0.072f;
        return new ColorMatrix(new float[]{
                lr + cos * (1 - lr) - sin * lr, lg - cos * lg - sin * lg, lb - cos * lb + sin * (1 - lb), 0, 0,
                lr - cos * lr + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb - cos * lb - sin * 0.283f, 0, 0,
                lr - cos * lr - sin * (1 - lr), lg - cos * lg + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                0, 0, 0, 1, 0});
    }
}
