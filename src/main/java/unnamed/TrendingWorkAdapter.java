/*
 * Feeds trending posts into a staggered grid. When ads are on, ad rows take every position whose
 * remainder by ten is 2; an optional loading footer takes the last row, and an error state
 * replaces everything with one retry row. getItemViewType picks one of the four view type
 * constants, createHolder inflates the matching holder, and bindViewHolder fills it, using getWork
 * to map a row back to a list index. In this class the two state flags change only in showError,
 * showLoadingFooter and clearLoadingState, each of which sends the RecyclerView a matching
 * notification. Showing the error hides the footer, and showing the footer clears the error.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class TrendingWorkAdapter extends RecyclerView.Adapter {

    /**
     * View type ids returned by getItemViewType and switched on in createHolder; each one must
     * match a case there, or no holder is created.
     */
    private final int viewTypeWork = 1;
    private final int viewTypeAd = 2;
    private final int viewTypeLoading = 3;
    private final int viewTypeError = 4;

    private ArrayList<FeedPost> works;
    Activity activity;
    /**
     * Set in the constructor; false when interstitials are removed for the device.
     */
    boolean showAds = true;
    boolean errorShown = false;
    /**
     * When true, one extra row is counted before the ad rows are added, and the last row is the
     * footer.
     */
    boolean loadingFooterShown = false;

    private TrendingListener listener;

    RecyclerView recyclerView;

    private LayoutInflater inflater;
    private final int cacheSize;

    public TrendingWorkAdapter(Activity activity, ArrayList<FeedPost> works, RecyclerView recyclerView, int itemCacheSize, TrendingListener listener) {
        this.works = works;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.cacheSize = itemCacheSize;
        inflater = LayoutInflater.from(activity);
        this.listener = listener;
        showAds = !UserRegistrationManager.getInstance(activity).isInterstitialRemovedForDevice();

        // -1 keeps the RecyclerView's default cache of off-screen views.
        if (itemCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemCacheSize);
    }

    // library callbacks forwarded to the typed holder methods
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TrendingBaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The error state takes precedence over the footer and the ads.
        if (errorShown) return viewTypeError;
        if (position > getItemCount()) return viewTypeWork;//should not be

        // The footer is always the last row: with 20 works and the footer there are 24 rows, with
        // the ad at 22 and the footer at 23.
        if (loadingFooterShown && position == getItemCount() - 1) {
            return viewTypeLoading;
        } else if (!showAds || position % 10 != 2) {
            return viewTypeWork;
        } else {
            return viewTypeAd;
        }
    }

    public TrendingBaseViewHolder createHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case viewTypeWork:
                return new TrendingWorkViewHolder(this, inflater.inflate(R.layout.item_trending_work, parent, false), listener);
            case viewTypeAd:
                return new TrendingAdViewHolder(this, inflater.inflate(R.layout.item_trending_work_ad, parent, false), listener);
            case viewTypeLoading:
                return new TrendingLoadingViewHolder(this, inflater.inflate(R.layout.item_trending_work_loading, parent, false), listener);
            case viewTypeError:
                return new TrendingErrorViewHolder(this, inflater.inflate(R.layout.item_trending_work_error, parent, false), listener);
            default:
                // Unknown types yield no holder.
                return null;
        }
    }

    public void bindViewHolder(TrendingBaseViewHolder holder, int position) {

        // Work rows set their own span inside bindWork, since it depends on the post; ad, loading
        // and error rows are forced to full width. These casts need a StaggeredGridLayoutManager.
        if (holder instanceof TrendingWorkViewHolder) {
            ((TrendingWorkViewHolder) holder).bindWork(getWork(position));
        } else if (holder instanceof TrendingAdViewHolder) {
            ((TrendingAdViewHolder) holder).loadAd();
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        } else if (holder instanceof TrendingLoadingViewHolder) {
            ((TrendingLoadingViewHolder) holder).showLoadingAnimation();
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        } else if (holder instanceof TrendingErrorViewHolder) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    /**
     * Count of works plus footer plus one ad per ten rows (nine works). For example, 25 works with
     * no footer: 25 + 25/9 = 27, remainder 7 > 2 adds one more, giving 28 rows (ads at 2, 12 and
     * 22). An empty list returns 0 and gets no ad.
     */
    @Override
    public int getItemCount() {
        if (errorShown) return 1; //error view type
        int size = works.size();
        // The footer is counted before the ad rows, so it can bring an extra ad slot: 20 works
        // make 22 rows, and 24 with the footer.
        if (loadingFooterShown) size++;
        if (!showAds || size <= 0) return size;
        int rem = (size % 9);
        size += size / 9;
        if (rem > 2) size += 1;
        return size;
    }

    public FeedPost getWork(int position) {
        if (errorShown) return null;
        int i;
        // Same mapping as the ad layout in getItemCount: position 13 gives 13 - 1 - 1 = 11, and
        // position 11 gives 11 - 1 = 10.
        if (!showAds || position <= 0) {
            i = position;
        } else if (position % 10 > 2) {
            i = position - (position / 10) - 1;
        } else {
            i = position - (position / 10);
        }
        return works.get(i);
    }

    public boolean isLoadingFooterShown() {
        return loadingFooterShown;
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    public void showError() {
        // Repeated calls return early without redrawing.
        if (errorShown) return;
        errorShown = true;
        // The footer is dropped, since the error row replaces every row.
        loadingFooterShown = false;
        notifyDataSetChanged();
    }

    /**
     * A footer request clears the error state. Small lists (under 3 rows) and the error state
     * redraw everything; otherwise only the rows appended at the end are signalled: the footer,
     * and the ad slot it may bring with it.
     */
    public void showLoadingFooter() {
        if (loadingFooterShown) return;
        if (errorShown || getItemCount() < 3) {
            errorShown = false;
            loadingFooterShown = true;
            notifyDataSetChanged();
        } else {
            // The count is read before the flags change, so the difference is the number of rows
            // appended: 25 works go from 28 to 29 rows, an insert of one row at 28, while 20 works
            // go from 22 to 24, inserting the ad at 22 and the footer at 23.
            int oldCount = getItemCount();
            errorShown = false;
            loadingFooterShown = true;
            notifyItemRangeInserted(oldCount, getItemCount() - oldCount);
        }
    }

    public boolean clearLoadingState() {
        // Returns true only when a footer or error was cleared, so callers can tell whether the
        // list was redrawn.
        if (loadingFooterShown || errorShown) {
            errorShown = false;
            loadingFooterShown = false;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * onRetry comes from the error row; the two item callbacks come from a work row, and
     * onFavoriteClick passes that row's holder so the caller can show or hide its pending state.
     */
    public interface TrendingListener {
        void onRetry();

        void onItemClick(FeedPost work);

        void onFavoriteClick(FeedPost work, TrendingWorkViewHolder sender);
    }

    public abstract static class TrendingBaseViewHolder extends BaseViewHolder {
        public TrendingWorkAdapter adapter;
        TrendingListener listener;

        public TrendingBaseViewHolder(TrendingWorkAdapter adapter, View itemView, TrendingListener listener) {
            super(itemView);
            this.adapter = adapter;
            this.listener = listener;
        }
    }

    public static class TrendingLoadingViewHolder extends TrendingBaseViewHolder {

        public TrendingLoadingViewHolder(TrendingWorkAdapter adapter, View view, TrendingListener listener) {
            super(adapter, view, listener);
            setUp();
        }

        @Override
        protected void setUp() {
            findViews();
        }

        @Override
        protected void findViews() {

        }

        /**
         * Called on every bind of the footer; it only writes a log line.
         */
        public void showLoadingAnimation() {
            logMessage("FacebookPagePostViewHolderForLoading showLoadingAnimation");
        }
    }

    public static class TrendingErrorViewHolder extends TrendingBaseViewHolder {
        public TrendingErrorViewHolder(TrendingWorkAdapter adapter, View view, TrendingListener listener) {
            super(adapter, view, listener);
            setUp();
        }

        @Override
        protected void setUp() {
            findViews();
        }

        @Override
        protected void findViews() {
            // The whole error row triggers a retry.
            itemView.setOnClickListener(new ErrorRetryClickListener());
        }

        class ErrorRetryClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                listener.onRetry();
            }
        }
    }

    public static class TrendingAdViewHolder extends TrendingBaseViewHolder {
        /**
         * Set on the first prepare while online and never reset, so later binds of this holder
         * skip the setup.
         */
        boolean adLoaded;

        View adPanel;
        LinearLayout adContainer;
        GoogleProgressBar progressBar;

        public TrendingAdViewHolder(TrendingWorkAdapter adapter, View view, TrendingListener listener) {
            super(adapter, view, listener);
            setUp();
        }

        @Override
        protected void setUp() {
            findViews();

        }

        @Override
        protected void findViews() {

        }

        private void loadAd() {
            // Offline binds leave adLoaded false, so a later bind retries.
            if (!NetworkUtils.isConnected(adapter.activity)) return;

            if (adLoaded) return;

            // The panel's views are looked up once and kept.
            if (adPanel == null) {
                adPanel = itemView.findViewById(R.id.admobAdViewPanel);
                adContainer = (LinearLayout) adPanel.findViewById(R.id.adViewPanelAdContainer);
                progressBar = (GoogleProgressBar) adPanel.findViewById(R.id.gpbAdView);
            }

            adLoaded = true;
            adPanel.setAlpha(0.9f);
            adPanel.setTranslationX(30f);

            progressBar.setVisibility(View.VISIBLE);

            logMessage("admob loadAd");
        }
    }

    public static class TrendingWorkViewHolder extends TrendingBaseViewHolder {
        public FeedPost work;
        ImageView image;
        TextView hashtags;
        TextView actionButton;
        ViewGroup favoriteButton;
        View viewButton;

        public TrendingWorkViewHolder(TrendingWorkAdapter adapter, View view, TrendingListener listener) {
            super(adapter, view, listener);
            setUp();
        }

        @Override
        protected void setUp() {
            findViews();
            image.setOnClickListener(new DetailsClickListener());
            favoriteButton.setOnClickListener(new FavoriteClickListener());
            viewButton.setOnClickListener(new ViewButtonClickListener());
        }

        @Override
        protected void findViews() {
            image = (ImageView) itemView.findViewById(R.id.imageView);
            viewButton = itemView.findViewById(R.id.llViewButton);
            favoriteButton = (ViewGroup) itemView.findViewById(R.id.llAddOrRemoveFavoriteButton);
            hashtags = (TextView) itemView.findViewById(R.id.tvHashtags);
            actionButton = (TextView) itemView.findViewById(R.id.tvTrendingWorkActionButton);
        }

        public void bindWork(FeedPost trendingWork) {
            // An equal post only refreshes its favorite state and reloads its thumbnail; sizing,
            // span and texts stay as first bound.
            if (work != null && work.equals(trendingWork)) {
                refreshFavorite();
                loadImage();
                return;
            }
            work = trendingWork;

            // Clears the old bitmap so a reused row does not show the previous post while loading.
            setImage(null);

            DisplayMetrics displayMetrics = FbbApplication.getDisplayMetrics();
            int h = displayMetrics.heightPixels;

            // Any post that is not portrait, or one flagged full width, spans every column.
            boolean isFullWidth = trendingWork.getOrientation() != Orientation.PORTRAIT;
            isFullWidth = isFullWidth || trendingWork.isFullWidth();

            if (isFullWidth) {
                // Height limits scale with the screen height in both branches: on a display 1920px
                // tall the image gets at least 600px and at most 872px.
                image.setMinimumHeight((int) (h / 3.2));
                image.setMaxHeight((int) (h / 2.2));

                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                // The 14dp bottom margin is set only for posts flagged full width, not for those
                // spanning because of their orientation.
                if (trendingWork.isFullWidth()) {
                    layoutParams.bottomMargin = AppUtils.dpToPx(adapter.activity, 14f);
                }
                layoutParams.setFullSpan(true);
            } else {

                image.setMinimumHeight((int) (h / 3.2));
                image.setMaxHeight((int) (h / 2.2));

                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                layoutParams.setFullSpan(false);
            }

            hashtags.setText(HashtagManager.joinHashtagNames(trendingWork.getHashtags()));

            // Posts whose getErpUpdate is non-null show its primary action text; others show the
            // text View.
            if (trendingWork.getErpUpdate() != null) {
                actionButton.setText(trendingWork.getErpUpdate().getPrimaryActionText());
            } else {
                actionButton.setText("View");
            }

            refreshFavorite();
            loadImage();
        }

        /**
         * Expects the favorite button's first child to be an ImageView, set to the filled or
         * border-only favorite icon, and its second child a TextView for the count; ends by
         * re-enabling the button.
         */
        public void refreshFavorite() {
            ((TextView) favoriteButton.getChildAt(1)).setText(String.valueOf(work.getNumberOfFavorites()));
            if (work.isFavorite()) {
                ((ImageView) favoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
            } else {
                ((ImageView) favoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
            }
            hideFavoritePending();
        }

        /**
         * Blocks further clicks on the favorite button and pulses it until refreshFavorite or
         * hideFavoritePending runs.
         */
        public void showFavoritePending() {
            favoriteButton.setClickable(false);
            favoriteButton.startAnimation(AnimationUtils.loadAnimation(adapter.activity, R.anim.pulse));
        }

        public void hideFavoritePending() {
            favoriteButton.setClickable(true);
            favoriteButton.clearAnimation();
        }

        private void setImage(Bitmap resource) {
            // Null and recycled bitmaps only clear the image, since a recycled bitmap cannot be
            // drawn.
            if (resource == null) {
                image.setImageBitmap(null);
                return;
            } else if (resource.isRecycled()) {
                image.setImageBitmap(null);
                return;
            }
            Animation fadeIn = AnimationUtils.loadAnimation(adapter.activity, android.R.anim.fade_in);
            image.setImageBitmap(resource);
            image.startAnimation(fadeIn);
        }

        private void loadImage() {
            // Clears the image first, so each load, including a rebind of the same post, starts
            // from an empty view.
            setImage(null);
            work.loadThumbnailAsync(adapter.activity, new ImageLoadCallback());
        }

        class ImageLoadCallback implements ThumbnailLoader.ThumbnailLoadListener {
            /**
             * Captured when loadImage builds the callback, after work has been set; onLoaded
             * compares it by reference to the holder's current work.
             */
            private final FeedPost loadedWork = work;

            @Override
            public void onLoaded(Bitmap bitmap) {
                // Set only if this holder still shows the work it was requested for.
                if (loadedWork != work) {
                    return;
                }
                setImage(bitmap);
            }

            @Override
            public void onFailed() {

            }
        }

        class DetailsClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // The image and the view button both raise the same item click.
                listener.onItemClick(work);
            }
        }

        class FavoriteClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                listener.onFavoriteClick(work, TrendingWorkViewHolder.this);
            }
        }

        class ViewButtonClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                listener.onItemClick(work);
            }
        }
    }
}
