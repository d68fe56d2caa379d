/*
 * Shared app-wide state with no methods: callers add to and read the four static lists by the same
 * index, so each list must grow in step with the others.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The promoted apps the promo grid items show, one entry per index in every list: title, subtitle,
 * background image URL and package name.
 */
public class PromoAppData {
    public static final List<String> titles = new ArrayList<>();
    public static final List<String> subtitles = new ArrayList<>();
    public static final List<String> backgroundImages = new ArrayList<>();
    public static final List<String> packageNames = new ArrayList<>();
}
