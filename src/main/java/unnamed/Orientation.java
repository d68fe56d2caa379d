/*
 * Two-valued image orientation read from text: fromString("LANDSCAPE") gives LANDSCAPE, while null
 * or "square" give PORTRAIT.
 */
package unnamed;

/**
 * Whether an image is taller (or square) or wider, as the server and the app write it:
 * "portrait" or "landscape".
 */
public enum Orientation {
    PORTRAIT, LANDSCAPE;

    /** Case-insensitive; anything but "landscape" reads as PORTRAIT. */
    public static Orientation fromString(String value) {
        return "landscape".equalsIgnoreCase(value) ? LANDSCAPE : PORTRAIT;
    }
}
