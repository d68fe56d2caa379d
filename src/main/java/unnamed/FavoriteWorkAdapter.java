/*
 * Shows favorite works in a staggered grid. When ads are on, an ad row sits at every position
 * whose remainder by ten is 2, and while an error is shown a single retry row replaces the whole
 * list. getItemViewType picks the row type, createHolder inflates the matching holder, and
 * bindViewHolder fills it, calling getWork to turn a row position back into a list index by
 * subtracting the ad rows before it. errorShown changes only through showError and clearError,
 * which notify the RecyclerView so every row is rebuilt.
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
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class FavoriteWorkAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference; changes made by its owner show up only after a notify call.
     */
    private ArrayList<FavoriteWork> works;
    Activity activity;
    public boolean showAds = true;
    /**
     * While true, the list has exactly one row, the error row, and getWork returns null.
     */
    boolean errorShown = false;

    private FavoriteListener listener;

    RecyclerView recyclerView;

    private LayoutInflater inflater;
    private final int cacheSize;

    public FavoriteWorkAdapter(Activity activity, ArrayList<FavoriteWork> works, RecyclerView recyclerView, int itemCacheSize, FavoriteListener listener) {
        this.works = works;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.cacheSize = itemCacheSize;
        inflater = LayoutInflater.from(activity);
        this.listener = listener;
        // Ads are shown unless interstitials are removed for this device; nothing else in this
        // class changes showAds.
        showAds = !UserRegistrationManager.getInstance(activity).isInterstitialRemovedForDevice();

        // Passing -1 keeps the RecyclerView's default number of cached off-screen views.
        if (itemCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemCacheSize);
    }

    // library callbacks forwarded to the typed holder methods
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder createHolder builds extends FavoriteBaseViewHolder, so the cast holds for
        // rows this adapter made.
        bindViewHolder((FavoriteBaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    // view types: 1 work, 2 ad, 4 error
    @Override
    public int getItemViewType(int position) {
        // In the error state every position, including 0, is the error row.
        if (errorShown) return 4;
        // Positions past the count fall back to the work type.
        if (position > getItemCount()) return 1;//should not be

        // With ads on, rows 2, 12, 22 and so on are ads: position 12 gives 12 % 10 = 2, an ad,
        // while 13 is a work.
        if (!showAds || position % 10 != 2) {
            return 1;
        } else {
            return 2;
        }
    }

    public FavoriteBaseViewHolder createHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new FavoriteWorkViewHolder(this, inflater.inflate(R.layout.item_favorite_work, parent, false), listener);
            case 2:
                return new FavoriteAdViewHolder(this, inflater.inflate(R.layout.item_favorite_work_ad, parent, false), listener);
            case 4:
                return new FavoriteErrorViewHolder(this, inflater.inflate(R.layout.item_favorite_work_error, parent, false), listener);
            default:
                // Any other type yields no holder.
                return null;
        }
    }

    public void bindViewHolder(FavoriteBaseViewHolder holder, int position) {

        // The layout params casts need a StaggeredGridLayoutManager on the RecyclerView; works
        // take one column while ad and error rows span the full width.
        if (holder instanceof FavoriteWorkViewHolder) {
            ((FavoriteWorkViewHolder) holder).bindWork(getWork(position));
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(false);
        } else if (holder instanceof FavoriteAdViewHolder) {
            ((FavoriteAdViewHolder) holder).loadAd();
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        } else if (holder instanceof FavoriteErrorViewHolder) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    /**
     * One ad per ten rows, i.e. per started block of nine works past its slot at 2. For example, 25
     * works gives 25 + 2 + 1 = 28 rows (ads at 2, 12 and 22); an empty list gives 0.
     */
    @Override
    public int getItemCount() {
        if (errorShown) {
            return 1; //error view type
        }
        int size = works.size();
        if (!showAds || size <= 0) return size;
        int rem = (size % 9);
        size += size / 9;
        // A last partial block gets its ad only when it reaches past slot 2: 20 works give rem 2
        // and 20 + 2 = 22 rows, while 21 works give rem 3 and 21 + 2 + 1 = 24, with the ad at 22
        // and work 20 at 23.
        if (rem > 2) size += 1;
        return size;
    }

    public FavoriteWork getWork(int position) {
        if (errorShown) return null;
        int i;
        // Without ads, and for row 0, the position is the list index.
        if (!showAds || position <= 0) {
            i = position;
        } else if (position % 10 > 2) {
            // Past this block's ad: subtract one ad per earlier block plus this block's own, so
            // position 13 gives 13 - 1 - 1 = 11 and position 23 gives 23 - 2 - 1 = 20.
            i = position - (position / 10) - 1;
        } else {
            // Rows 0 and 1 of a block follow only the earlier blocks' ads, so position 11 gives 11
            // - 1 = 10; remainder 2 is an ad row and is never bound as a work.
            i = position - (position / 10);
        }
        // ArrayList.get throws IndexOutOfBoundsException if the mapped index is past the end of
        // the list.
        return works.get(i);
    }

    public void showError() {
        // Repeated calls return early without redrawing the list.
        if (errorShown) return;
        errorShown = true;
        notifyDataSetChanged();
    }

    public void clearError() {
        errorShown = false;
        // Notifies even when no error was shown, which redraws every row.
        notifyDataSetChanged();
    }

    /**
     * Callbacks raised by the rows: onRetry from the error row, onItemClick from a work's image or
     * view button, and onFavoriteClick from its favorite button, passing the holder so the caller
     * can update that row.
     */
    public interface FavoriteListener {
        void onRetry();

        void onItemClick(FavoriteWork work);

        void onFavoriteClick(FavoriteWork work, FavoriteWorkViewHolder sender);
    }

    public abstract static class FavoriteBaseViewHolder extends BaseViewHolder {
        public FavoriteWorkAdapter adapter;
        FavoriteListener listener;

        public FavoriteBaseViewHolder(FavoriteWorkAdapter adapter, View itemView, FavoriteListener listener) {
            super(itemView);
            this.adapter = adapter;
            this.listener = listener;
        }
    }

    public static class FavoriteErrorViewHolder extends FavoriteBaseViewHolder {
        public FavoriteErrorViewHolder(FavoriteWorkAdapter adapter, View view, FavoriteListener listener) {
            super(adapter, view, listener);
            setUp();
        }

        @Override
        protected void setUp() {
            findViews();
        }

        @Override
        protected void findViews() {
            // The whole error row is the retry target.
            itemView.setOnClickListener(new ErrorRetryClickListener());
        }

        class ErrorRetryClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                listener.onRetry();
            }
        }
    }

    public static class FavoriteAdViewHolder extends FavoriteBaseViewHolder {
        /**
         * Set once the panel has been prepared and never cleared, so later binds of this holder
         * skip the setup.
         */
        boolean adLoaded;

        View adPanel;
        LinearLayout adContainer;
        GoogleProgressBar progressBar;

        public FavoriteAdViewHolder(FavoriteWorkAdapter adapter, View view, FavoriteListener listener) {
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
            // Offline binds leave adLoaded false, so the next bind of this row tries again.
            if (!NetworkUtils.isConnected(adapter.activity)) return;

            if (adLoaded) return;

            // Views are looked up on the first call that gets this far and are kept afterwards.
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

    public static class FavoriteWorkViewHolder extends FavoriteBaseViewHolder {
        FavoriteWork work;
        ImageView image;
        TextView hashtags;
        ViewGroup favoriteButton;
        View viewButton;

        public FavoriteWorkViewHolder(FavoriteWorkAdapter adapter, View view, FavoriteListener listener) {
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
        }

        public void bindWork(FavoriteWork favoriteWork) {
            // Rebinding an equal work does nothing, which keeps the image already shown instead of
            // clearing and reloading it.
            if (work != null && work.equals(favoriteWork)) {
                return;
            }
            work = favoriteWork;

            hashtags.setText(HashtagManager.joinHashtagNames(favoriteWork.getHashtags()));

            // The old bitmap is cleared first, so a reused row does not show the previous work
            // while the new thumbnail loads.
            image.setImageBitmap(null);

            // Portrait works reserve at least 225dp of height and others 150dp, so the row has
            // height before the bitmap arrives.
            if (favoriteWork.getOrientation() == Orientation.PORTRAIT) {
                image.setMinimumHeight(AppUtils.dpToPx(adapter.activity, 225f));
            } else {
                image.setMinimumHeight(AppUtils.dpToPx(adapter.activity, 150f));
            }

            // The load starts after work is set, because the callback captures the current work
            // when it is created.
            loadImage();

            refreshFavorite();
        }

        private void loadImage() {
            work.loadThumbnailAsync(adapter.activity, new ImageLoadCallback());
        }

        /**
         * Expects the favorite button's second child to be a TextView, which gets the favorite
         * count; then stops any animation running on the button.
         */
        public void refreshFavorite() {
            ((TextView) favoriteButton.getChildAt(1)).setText(String.valueOf(work.getNumberOfFavorites()));
            clearFavoritePending();
        }

        public void clearFavoritePending() {
            favoriteButton.clearAnimation();
        }


        class ImageLoadCallback implements ThumbnailLoader.ThumbnailLoadListener {
            /**
             * Captures the work bound when the load started; onLoaded compares it by reference and
             * drops the bitmap if the holder was rebound in the meantime.
             */
            private final FavoriteWork requested = work;

            @Override
            public void onLoaded(Bitmap bitmap) {
                if (work != requested) return;
                Animation fadeIn = AnimationUtils.loadAnimation(adapter.activity, android.R.anim.fade_in);
                image.setImageBitmap(bitmap);
                image.startAnimation(fadeIn);
            }

            @Override
            public void onFailed() {

            }
        }

        class DetailsClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // The image and the view button raise the same item click.
                listener.onItemClick(work);
            }
        }

        class FavoriteClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                listener.onFavoriteClick(work, FavoriteWorkViewHolder.this);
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
