/*
 * Holds one promo grid entry's context, index and image URL for subclasses that build its view.
 * The setters return the item, so calls chain, as in setUrl(u).setItemIndex(2).
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A promo grid item: which entry it shows (its index into the promo lists and its image URL) and
 * the view it builds for that entry.
 */
public abstract class GridItemBase {

    private final Context context;
    private String url;
    /**
     * Stays 0 until setItemIndex is called, so an unset item points at the first entry.
     */
    private int itemIndex;

    public GridItemBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public GridItemBase setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public GridItemBase setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
        return this;
    }

    /** Builds the item's view for its entry. */
    public abstract View createView();

    /** Shows the built view with its image once its content is set. */
    protected void bindAndShow(View view, ImageView imageView) {
        // Only visibility changes here; the image content must already be set by the caller.
        imageView.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
    }
}
