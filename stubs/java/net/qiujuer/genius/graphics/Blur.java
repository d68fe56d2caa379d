package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

/**
 * Stand-in for Genius' Blur (net.qiujuer.genius is not served): a stack blur, whose kernel weighs
 * a neighbour at distance d by (radius + 1 - d). That kernel is two box filters of radius + 1
 * pixels in a row, one looking ahead and one looking back, which is how it is computed here: one
 * running sum each, per row and then per column, with the edge pixels repeated.
 */
public class Blur {

    /** Blurs a mutable bitmap in place and returns it. */
    public static Bitmap onStackBlur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        onStackBlurPixels(pixels, width, height, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Blurs ARGB pixels (width x height, row by row) in place and returns the same array. */
    public static int[] onStackBlurPixels(int[] pixels, int width, int height, int radius) {
        if (radius < 1 || width < 1 || height < 1) {
            return pixels;
        }
        int count = width * height;
        int[][] channels = new int[4][count];
        for (int i = 0; i < count; i++) {
            int p = pixels[i];
            channels[0][i] = (p >>> 24) & 0xff;
            channels[1][i] = (p >> 16) & 0xff;
            channels[2][i] = (p >> 8) & 0xff;
            channels[3][i] = p & 0xff;
        }
        int longest = Math.max(width, height);
        int[] ahead = new int[longest];
        int[] line = new int[longest];
        for (int[] channel : channels) {
            for (int y = 0; y < height; y++) {
                blurLine(channel, y * width, 1, width, radius, line, ahead);
            }
            for (int x = 0; x < width; x++) {
                blurLine(channel, x, width, height, radius, line, ahead);
            }
        }
        for (int i = 0; i < count; i++) {
            pixels[i] = (channels[0][i] << 24) | (channels[1][i] << 16) | (channels[2][i] << 8) | channels[3][i];
        }
        return pixels;
    }

    /** Blurs the length values of a channel at start, start + step, ... in place. */
    private static void blurLine(int[] channel, int start, int step, int length, int radius, int[] line, int[] ahead) {
        int last = length - 1;
        for (int i = 0; i < length; i++) {
            line[i] = channel[start + i * step];
        }
        // ahead[i] = line[i] + ... + line[i + radius]
        int sum = 0;
        for (int k = 0; k <= radius; k++) {
            sum += line[Math.min(k, last)];
        }
        for (int i = 0; i < length; i++) {
            ahead[i] = sum;
            sum += line[Math.min(i + 1 + radius, last)] - line[i];
        }
        // result[i] = (ahead[i - radius] + ... + ahead[i]) / (radius + 1)^2
        int divisor = (radius + 1) * (radius + 1);
        sum = (radius + 1) * ahead[0];
        for (int i = 0; i < length; i++) {
            channel[start + i * step] = (sum + divisor / 2) / divisor;
            if (i < last) {
                sum += ahead[i + 1] - ahead[Math.max(i - radius, 0)];
            }
        }
    }
}
