/*
 * A plain mutable bean with a no-argument constructor, so each field stays null until it is set.
 * BannerAdapter reads the banner URL and the app name, and its click listener receives the whole
 * item.
 */
package unnamed;

/**
 * One promo banner of the home screen's card slider, as the banner service sends it.
 */
public class BannerItem {

    private String id;
    private String appName;
    private String bannerUrl;
    private String packageName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
