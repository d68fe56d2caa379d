/*
 * A read-only value for the promoted-apps grid: the constructor takes the ten values the ads
 * service sends, and the getters expose the name, icon URL, package, size and rating that the grid
 * uses.
 */
package unnamed;

/**
 * One entry of the promoted-apps grid: what the ads service sends (name, icon, banner, package,
 * description, tag) plus the display size, rating, download count and version picked for it.
 * The grid shows the name, icon, size and rating and opens the package's store page.
 */
public class AppInfo {

    /**
     * All fields are final, so an entry is fixed once built; any of them may be null, because the
     * constructor passes its arguments through unchecked.
     */
    private final String name;
    private final String iconUrl;
    private final String packageName;
    private final String size;
    private final String rating;

    public AppInfo(String name, String iconUrl, String bannerUrl, String packageName, String description, String tag,
                   String size, String rating, String downloads, String version) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.packageName = packageName;
        this.size = size;
        this.rating = rating;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSize() {
        return size;
    }

    public String getRating() {
        return rating;
    }
}
