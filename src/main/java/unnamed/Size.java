/*
 * Value type for a pixel width and height, made from two ints, a bitmap or JSON and turned back
 * into JSON or WxH text; two sizes are equal when both numbers match.
 */
package unnamed;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A width and height in pixels, as the editor, the layers and the server's image records carry
 * them. Stored as JSON with the keys "width" and "height".
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        return json;
    }

    /** Reads "width" and "height" from a size object or from an image record that holds them. */
    public static Size fromJson(JSONObject json) throws JSONException {
        // getInt throws JSONException when either key is missing or cannot be read as an int, so a
        // record without both fails rather than giving zero.
        return new Size(json.getInt("width"), json.getInt("height"));
    }

    /** Parses the text toJson().toString() wrote. */
    public static Size fromString(String text) throws JSONException {
        return fromJson(new JSONObject(text));
    }

    public static Size fromBitmap(Bitmap bitmap) {
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Returns exactly what fromBitmap returns.
     */
    public static Size getSize(Bitmap bitmap) {
        return fromBitmap(bitmap);
    }

    /** Width by height of a bitmap, for logs; tells a null or recycled bitmap apart. */
    public static String describe(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        if (bitmap.isRecycled()) {
            return "recycled";
        }
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The size multiplied by a factor, rounded to whole pixels. */
    public static Size scale(Size size, float factor) {
        // Each side rounds on its own: 101x50 at 0.5 gives 51x25, since Math.round(50.5) is 51.
        return new Size(Math.round(size.width * factor), Math.round(size.height * factor));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Size)) {
            return false;
        }
        Size size = (Size) other;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // Equal sizes give equal hashes, e.g. 2x3 gives 65; the fields are public and mutable, so
        // a Size must not change while it is a key in a hash set or map.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
