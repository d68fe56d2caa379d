/*
 * Called with the tapped banner from BannerAdapter's card click.
 */
package unnamed;

/** A tap on a banner card. */
public interface BannerClickListener {
    void onBannerClicked(BannerItem item);
}
