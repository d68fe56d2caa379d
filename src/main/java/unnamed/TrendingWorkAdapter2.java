/*
 * Feeds a staggered-grid RecyclerView with trending works mixed with ad rows, plus an optional
 * loading row at the end, or a single error row that replaces the whole list. Row positions and
 * list indices differ: getItemCount, getItemViewType and getWork all assume one ad slot per block
 * of ten rows at offset 2, so they must change together. showLoading, showError and
 * clearLoadingOrError set the flags that change what those three methods return, then notify the
 * RecyclerView. Each holder gets the adapter, for its activity, and the listener, and forwards
 * taps to the listener.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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

public class TrendingWorkAdapter2 extends RecyclerView.Adapter<TrendingWorkAdapter2.TrendingViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int typeAd = 2;
    private final int typeError = 4;
    private final int typeItem = 1;
    private final int typeLoading = 3;
    Activity activity;
    /**
     * Set once in the constructor; when false, no ad slots are counted and row positions equal
     * list indices.
     */
    boolean adsEnabled = true;
    /**
     * When true, the list collapses to one error row and no works are shown.
     */
    boolean errorShown = false;
    /**
     * When true, one extra row at the end shows the loading indicator.
     */
    boolean loadingShown = false;
    RecyclerView recyclerView;
    private final int cacheSize;
    private LayoutInflater inflater;
    private TrendingListener listener;
    /**
     * Kept by reference, so changes the caller makes to this list show up only after a notify
     * call.
     */
    private ArrayList<TrendingWork> works;

    public TrendingWorkAdapter2(Activity activity, ArrayList<TrendingWork> items, RecyclerView recyclerView, int cacheSize, TrendingListener listener) {
        this.works = items;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.cacheSize = cacheSize;
        inflater = LayoutInflater.from(activity);
        this.listener = listener;
        // Devices with interstitials removed get no ad rows.
        adsEnabled = !UserRegistrationManager.getInstance(activity).isInterstitialRemovedForDevice();
        // Passing RecyclerView.NO_POSITION leaves the RecyclerView's own cache size unchanged.
        if (cacheSize != RecyclerView.NO_POSITION) {
            recyclerView.setItemViewCacheSize(cacheSize);
        }
    }

    @Override
    public TrendingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TrendingViewHolder holder = null;
        // Each type code from getItemViewType gets its own layout and holder class.
        switch (viewType) {
            case typeItem:
                holder = new WorkViewHolder(this, inflater.inflate(R.layout.item_trending_work, parent, false), listener);
                break;

            case typeAd:
                holder = new AdViewHolder(this, inflater.inflate(R.layout.item_trending_work_ad, parent, false), listener);
                break;

            case typeLoading:
                holder = new LoadingViewHolder(this, inflater.inflate(R.layout.item_trending_work_loading, parent, false), listener);
                break;

            case typeError:
                holder = new ErrorViewHolder(this, inflater.inflate(R.layout.item_trending_work_error, parent, false), listener);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(TrendingViewHolder holder, int position) {
        // Work rows get their data through getWork, which turns the row position into a list index
        // that skips ad slots.
        if (holder instanceof WorkViewHolder) {
            ((WorkViewHolder) holder).bind(getWork(position));
        } else if (holder instanceof AdViewHolder) {
            // get the layout params, they tell the staggeredgridlayout how to position this view
            ((AdViewHolder) holder).loadAd();
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

            // set it to take up the full width within the span of the staggered grid
            layoutParams.setFullSpan(true);
        } else if (holder instanceof LoadingViewHolder) {
            // get the layout params, they tell the staggeredgridlayout how to position this view
            ((LoadingViewHolder) holder).showLoadingAnimation();
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

            // set it to take up the full width within the span of the staggered grid
            layoutParams.setFullSpan(true);
        } else if (holder instanceof ErrorViewHolder) {
            // get the layout params, they tell the staggeredgridlayout how to position this view
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

            // set it to take up the full width within the span of the staggered grid
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int typeValue;

        // The error state overrides everything, matching the single row that getItemCount reports.
        if (errorShown) {
            typeValue = typeError;
        } else if (position <= getItemCount()) {
            // The loading check comes before the ad check, so the last row stays the loading
            // indicator even when it falls on an ad offset.
            if (loadingShown && position == getItemCount() - 1) {
                typeValue = typeLoading;
            } else if (adsEnabled && (position % 10 == 2)) {
                typeValue = typeAd;
            } else {
                typeValue = typeItem;
            }
        } else {
            typeValue = typeItem;
        }
        return typeValue;
    }

    @Override
    public int getItemCount() {
        // Adds the ad slots (one per ten rows, so one per nine works) to the content count. For
        // example, 5 works gives 5 + 0 + 1 = 6, and 25 works gives 25 + 2 + 1 = 28, because the
        // partial last block gets an ad only when it reaches past its slot at index 2.
        int count;
        // Only the error row, whatever the list holds.
        if (errorShown) {
            count = 1;
        } else {
            count = works.size();
            if (loadingShown) {
                count++;
            }
            if (adsEnabled && count > 0) {
                // The loading row is counted before ad slots are added, so it can bring in an ad
                // slot of its own: 9 works plus loading gives 10, then 10 + 1 = 11 with remainder
                // 1 adding nothing.
                int remainder = count % 9;
                count = count + (count / 9);
                if (remainder > 2) {
                    count++;
                }
            }
        }
        return count;
    }

    public TrendingWork getWork(int position) {
        TrendingWork returnData;
        if (errorShown) {
            returnData = null;
        } else {
            // Positions 0 and 1 skip the adjustment because no ad slot comes before them.
            if (adsEnabled && position > 0) {
                // one ad slot in every ten positions, the first one at position 2
                int remainder = position % 10;
                // Position 13: remainder 3 and one earlier block give 13 - 1 = 12, then this
                // block's slot gives index 11, since rows 2 and 12 were ads; position 10 gives 9.
                int fixedNumberOfPrecedingAds = position / 10;
                position = position - fixedNumberOfPrecedingAds;
                // the ad slot of the current block of ten also comes before this position
                if (remainder > 2) {
                    position = position - 1;
                }
            }
            returnData = works.get(position);
        }
        return returnData;
    }

    public boolean isLoadingShown() {
        return loadingShown;
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    public void showError() {
        // Repeated calls do nothing.
        if (!errorShown) {
            // remove the loading if it's showing
            errorShown = true;
            loadingShown = false;
            // A full refresh is needed because the row count drops to one and every row changes
            // type.
            notifyDataSetChanged();
        }
    }

    public void showLoading() {
        if (!loadingShown) {
            // check if there's stuff in the array
            // if there is, we'll do some fancy magic to animate the loading view coming in smoothly
            // if there's no stuff though, we'll just say fuck it and show it immediately
            if (errorShown || getItemCount() < 3) {
                // From the error row or a short list, every row is redrawn at once.
                errorShown = false;
                loadingShown = true;
                notifyDataSetChanged();
            } else {
                // the rows appended at the end: the loading row, and the ad slot it may bring
                int oldCount = getItemCount();
                errorShown = false;
                loadingShown = true;
                // For example, 5 works give 6 rows; with loading, 6 entries give 6 + 0 + 1 = 7, so
                // one row is inserted at position 6.
                notifyItemRangeInserted(oldCount, getItemCount() - oldCount);
            }
        }
    }

    public boolean clearLoadingOrError() {
        // Returns true only when a flag was cleared and the list was refreshed.
        if (loadingShown || errorShown) {
            errorShown = false;
            loadingShown = false;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }


    /**
     * Ad row whose views are looked up on the first loadAd call.
     */
    public static class AdViewHolder extends TrendingViewHolder {

        View adPanel;
        LinearLayout adContainer;
        GoogleProgressBar progressBar;

        /**
         * Once true it stays true, so binding the same holder again does not repeat the load.
         */
        boolean adLoaded;

        public AdViewHolder(TrendingWorkAdapter2 adapter, View itemView, TrendingListener listener) {
            super(adapter, itemView, listener);
            initView();
        }

        @Override
        protected void initView() {
            bindViews();
        }

        @Override
        protected void bindViews() {
        }

        private void loadAd() {
            // An offline bind returns early without setting adLoaded, so the holder tries again on
            // its next bind.
            if (!NetworkUtils.isConnected(adapter.activity) || adLoaded) {
                return;
            }
            // Views are looked up once per holder.
            if (adPanel == null) {
                adPanel = itemView.findViewById(R.id.admobAdViewPanel);
                adContainer = (LinearLayout) adPanel.findViewById(R.id.adViewPanelAdContainer);
                progressBar = (GoogleProgressBar) adPanel.findViewById(R.id.gpbAdView);
            }
            adLoaded = true;
            // The panel is faded slightly and shifted 30 px right, with the progress bar visible.
            adPanel.setAlpha(0.9f);
            adPanel.setTranslationX(30.0f);
            progressBar.setVisibility(View.VISIBLE);
            log("admob loadAd");
        }
    }

    public static class LoadingViewHolder extends TrendingViewHolder {
        public LoadingViewHolder(TrendingWorkAdapter2 adapter, View itemView, TrendingListener listener) {
            super(adapter, itemView, listener);
            initView();
        }

        @Override
        protected void initView() {
            bindViews();
        }

        @Override
        protected void bindViews() {
        }

        public void showLoadingAnimation() {
            log("TrendingWorkViewHolderForLoading showLoadingAnimation");
        }
    }

    public static class ErrorViewHolder extends TrendingViewHolder {
        public ErrorViewHolder(TrendingWorkAdapter2 adapter, View itemView, TrendingListener listener) {
            super(adapter, itemView, listener);
            initView();
        }

        @Override
        protected void initView() {
            bindViews();
        }

        @Override
        protected void bindViews() {
            // A tap anywhere on the error row asks the listener to retry.
            itemView.setOnClickListener(new RetryClickListener());
        }

        class RetryClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                listener.onRetryClicked();
            }
        }
    }

    /**
     * One trending work card; it keeps the bound work so the click listeners and the image
     * callback act on the current one.
     */
    public static class WorkViewHolder extends TrendingViewHolder {
        ImageView imageView;
        ViewGroup favoriteButton;
        View viewButton;
        public TrendingWork work;
        TextView hashtags;
        TextView actionButton;

        public WorkViewHolder(TrendingWorkAdapter2 adapter, View itemView, TrendingListener listener) {
            super(adapter, itemView, listener);

            initView();
        }

        @Override
        protected void initView() {
            // The views must be found before listeners can be attached to them.
            bindViews();
            imageView.setOnClickListener(new ImageClickListener());
            favoriteButton.setOnClickListener(new FavoriteClickListener());
            viewButton.setOnClickListener(new ViewButtonClickListener());
        }

        @Override
        protected void bindViews() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            viewButton = itemView.findViewById(R.id.llViewButton);
            favoriteButton = (ViewGroup) itemView.findViewById(R.id.llAddOrRemoveFavoriteButton);
            hashtags = (TextView) itemView.findViewById(R.id.tvHashtags);
            actionButton = (TextView) itemView.findViewById(R.id.tvTrendingWorkActionButton);
        }

        public void bind(TrendingWork work) {
            // The layout setup is skipped when the same work is bound again; the favorite state
            // and the image still refresh on every bind.
            if (this.work == null || !this.work.equals(work)) {
                this.work = work;

                // Clears the previous work's image so a reused holder does not show it while the
                // new thumbnail loads.
                setImage(null);

                final int height = FbbApplication.getDisplayMetrics().heightPixels;
                if (work.getOrientation() == Orientation.PORTRAIT) {
                    // On a screen 1920 pixels tall, portrait thumbnails get 600 to 872 pixels and
                    // landscape ones 457 to 600.
                    imageView.setMinimumHeight((int) (height / 3.2d));
                    imageView.setMaxHeight((int) (height / 2.2d));
                } else {
                    imageView.setMinimumHeight((int) (height / 4.2d));
                    imageView.setMaxHeight((int) (height / 3.2d));
                }

                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                if (work.isFullWidth()) {
                    layoutParams.bottomMargin = AppUtils.dpToPx(adapter.activity, 14.0f);
                    layoutParams.setFullSpan(true);
                } else {
                    // Set explicitly because layout params stay with a reused item view, which
                    // would otherwise keep a full span from an earlier work.
                    layoutParams.setFullSpan(false);
                }
                hashtags.setText(HashtagManager.joinHashtagNames(work.getHashtags()));

                if (work.getErpUpdate() != null) {
                    actionButton.setText(work.getErpUpdate().getPrimaryActionText());
                } else {
                    actionButton.setText("View");
                }
            }

            updateFavoriteState();
            loadImage();
        }

        public void updateFavoriteState() {
            // Depends on the favorite button's layout: child 0 is the icon and child 1 is the
            // count text.
            TextView favoriteCountTextView = (TextView) favoriteButton.getChildAt(1);
            favoriteCountTextView.setText(String.valueOf(this.work.getNumberOfFavorites()));
            if (this.work.isFavorite()) {
                ((ImageView) this.favoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
            } else {
                ((ImageView) this.favoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
            }
            // Ends any pulse from a favorite toggle and makes the button tappable again.
            stopFavoritePulse();
        }

        private void setImage(Bitmap bitmap) {
            if (bitmap == null) {
                imageView.setImageBitmap(null);
            } else if (bitmap.isRecycled()) {
                imageView.setImageBitmap(null);
            } else {
                // Only real images fade in.
                Animation imageFadeAnimation = AnimationUtils.loadAnimation(adapter.activity, android.R.anim.fade_in);
                imageView.setImageBitmap(bitmap);
                imageView.startAnimation(imageFadeAnimation);
            }
        }

        private void loadImage() {
            // Each bind starts a new load; the callback discards results for a work that is no
            // longer bound.
            work.loadThumbnailAsync(adapter.activity, new ImageLoadCallback());
        }

        public void startFavoritePulse() {
            Animation animation;
            // Taps are blocked while the pulse runs, until stopFavoritePulse or
            // updateFavoriteState enables them again.
            this.favoriteButton.setClickable(false);
            animation = AnimationUtils.loadAnimation(adapter.activity, R.anim.pulse);
            this.favoriteButton.startAnimation(animation);
        }

        public void stopFavoritePulse() {
            this.favoriteButton.setClickable(true);
            this.favoriteButton.clearAnimation();
        }

        class ImageLoadCallback implements ThumbnailLoader.ThumbnailLoadListener {
            /**
             * Captured when the callback is created, that is, when loadImage runs for the work
             * bound at that moment.
             */
            private final TrendingWork loadedWork = work;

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

        class ViewButtonClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                listener.onWorkClicked(work);
            }
        }

        class FavoriteClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Passes this holder as well, which gives the listener access to
                // startFavoritePulse and updateFavoriteState.
                listener.onFavoriteClicked(work, WorkViewHolder.this);
            }
        }

        class ImageClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // A tap on the image does the same as the view button.
                listener.onWorkClicked(work);
            }
        }
    }

    /**
     * Shared base that gives every row the adapter, whose activity the holders use, and the
     * listener.
     */
    public static abstract class TrendingViewHolder extends BaseViewHolder {
        public TrendingWorkAdapter2 adapter;
        TrendingListener listener;

        public TrendingViewHolder(TrendingWorkAdapter2 adapter, View itemView, TrendingListener listener) {
            super(itemView);

            this.adapter = adapter;
            this.listener = listener;
        }
    }

    /**
     * Row events go out only through this listener; the adapter changes no state of its own in
     * response.
     */
    public interface TrendingListener {
        void onFavoriteClicked(TrendingWork work, WorkViewHolder workViewHolder);

        void onRetryClicked();

        void onWorkClicked(TrendingWork work);
    }
}
