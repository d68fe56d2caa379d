/*
 * Displays one FavoriteWork as a pager page: a photo made zoomable with PhotoViewAttacher, and a
 * caption that either collapses to 35 characters plus " ..." or expands in full with clickable web
 * links. onCreateView inflates the layout once, wires the caption and photo views through
 * initViews, and reports the page to the host through onItemSet. The pager callbacks onSelected,
 * onActivated and onPrepareImage call loadImage. Its async callback passes the bitmap to
 * setCurrentImage and then tells the host onImageShown or onImageHidden. The shared imageLoading
 * flag stays true after a successful load; only releaseImage, the nearby callbacks, a failed load,
 * or a load that lands after the view is destroyed clear it so a new load can start.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.R;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The hosting activity must implement FavoriteFragmentEvents, which onAttach checks, because every
 * load result and the neighbour check go through it.
 */
public class FavoritePhotoFragment extends BaseFragment {

    ImageView photoView;
    /**
     * Created when the first bitmap is shown successfully; later successful loads only refresh it
     * with update.
     */
    PhotoViewAttacher photoAttacher;
    public FavoriteWork work;
    protected TrendingFavoriteManager workManager;

    View captionContainer;
    TextView caption;
    ImageView expandButton;
    /**
     * True while the full caption is shown; setupCaption forces it true for captions shorter than
     * 35 characters, whose expand button is hidden.
     */
    boolean captionExpanded = false;
    /**
     * Set when an async load starts and left true once the bitmap is shown, so loadImage starts no
     * second load while a bitmap is pending or displayed.
     */
    public boolean imageLoading = false;

    /**
     * Bound in onAttach; getCurrentPosition from it decides which pages may keep a bitmap.
     */
    FavoritePhotoFragment.FavoriteFragmentEvents events;

    Handler handler = null;
    Runnable pendingRunnable = null;
    /**
     * Created by loadImage when it is called again while a load is running; releaseImage cleans it
     * up and clears it.
     */
    PhotoViewAttacher pendingAttacher;

    /**
     * The pager position and the work are stored directly in fields; the arguments bundle is
     * attached but carries nothing about them.
     */
    public static FavoritePhotoFragment newInstance(int tabPosition, FavoriteWork work) {
        FavoritePhotoFragment f = new FavoritePhotoFragment();
        Bundle bundle = new Bundle();
        f.setArguments(bundle);
        f.position = tabPosition;
        f.work = work;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused fragment keeps its inflated views. Only the image is cleared, and onItemSet is
        // not called again.
        if (rootView != null) {
            photoView.setImageResource(R.color.transparent);
            return rootView;
        }
        // Order matters: initViews looks views up through rootView, so rootView must be assigned
        // first, and onItemSet is reported only after the views exist.
        rootView = inflateView(inflater, container);
        initViews();
        events.onItemSet(this, position);
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(com.apps.tamilPhotoshop.tamiltexteditor.R.layout.fragment_view_favorite_work_for_view_pager,
                container, false);
    }

    @Override
    protected void initViews() {
        viewsInitialized = true;
        initWorkManager();
        // Must run before setupCaption, because updateCaption reads expandButton and
        // captionContainer.
        findCaptionViews();
        initPhotoView();
        setupCaption();
    }

    @Override
    protected void findCaptionViews() {
        captionContainer = rootView.findViewById(com.apps.tamilPhotoshop.tamiltexteditor.R.id.flCaptionContainer);
        expandButton = (ImageView) rootView.findViewById(com.apps.tamilPhotoshop.tamiltexteditor.R.id.imgExpandCaption);
        expandButton.setOnClickListener(new FavoriteExpandListener());
    }

    @Override
    protected void setupCaption() {
        caption = (TextView) rootView.findViewById(com.apps.tamilPhotoshop.tamiltexteditor.R.id.tvCaption);
        caption.setOnClickListener(new FavoriteCaptionListener());

        // A null or empty caption hides the caption's parent view and skips updateCaption, leaving
        // captionExpanded false.
        if (TextUtils.isEmpty(work.getCaption())) {
            ((View) caption.getParent()).setVisibility(View.GONE);
        } else {
            caption.setMovementMethod(LinkMovementMethod.getInstance());
            caption.setLinksClickable(true);
            // Example: a 20-character caption starts expanded with no button. A 50-character
            // caption starts collapsed. A caption of exactly 35 characters also starts collapsed
            // but is shown whole, because truncation needs more than 35.
            if (work.getCaption().length() < 35) {
                expandButton.setVisibility(View.GONE);
                captionExpanded = true;
            }
            updateCaption();
        }
    }

    /**
     * Renders the caption for the current captionExpanded state. Expanded shows the full text in
     * the primary color on the darker background, with a 40dp down-arrow button. Collapsed shows
     * the text in the secondary color with a 20dp button. Both build a fresh linkified
     * SpannableString, which the LinkMovementMethod set in setupCaption makes clickable.
     */
    protected void updateCaption() {
        String captionText = work.getCaption();
        if (captionExpanded) {
            SpannableString spannable = new SpannableString(captionText);
            Linkify.addLinks(spannable, Linkify.WEB_URLS);
            caption.setText(spannable);
            expandButton.setImageResource(com.apps.tamilPhotoshop.tamiltexteditor.R.drawable.ic_arrow_down_black);
            ViewGroup.LayoutParams params = expandButton.getLayoutParams();
            params.height = AppUtils.dpToPx(getActivity(), 40.0F);
            params.width = AppUtils.dpToPx(getActivity(), 40.0F);
            expandButton.setLayoutParams(params);
            caption.setTextColor(getResources().getColor(com.apps.tamilPhotoshop.tamiltexteditor.R.color.primary_text));
            captionContainer.setBackgroundColor(getResources().getColor(com.apps.tamilPhotoshop.tamiltexteditor.R.color.whiteWithOpacityDarkestForCaptionExpandedView));
        } else {
            // Example: a 60-character caption becomes its first 35 characters followed by " ...",
            // and only on this branch does the button switch to the plus icon.
            if (captionText.length() > 35) {
                captionText = captionText.substring(0, 35) + " ...";
                expandButton.setImageResource(com.apps.tamilPhotoshop.tamiltexteditor.R.drawable.ic_plus_black);
            }
            ViewGroup.LayoutParams params = expandButton.getLayoutParams();
            params.height = AppUtils.dpToPx(getActivity(), 20.0F);
            params.width = AppUtils.dpToPx(getActivity(), 20.0F);
            expandButton.setLayoutParams(params);

            SpannableString spannable = new SpannableString(captionText);
            Linkify.addLinks(spannable, Linkify.WEB_URLS);
            caption.setText(spannable);
            caption.setTextColor(getResources().getColor(com.apps.tamilPhotoshop.tamiltexteditor.R.color.secondary_text));
            captionContainer.setBackgroundColor(getResources().getColor(com.apps.tamilPhotoshop.tamiltexteditor.R.color.whiteWithOpacity));
        }
    }

    @Override
    protected void initWorkManager() {
        workManager = TrendingFavoriteManager.getInstance(getActivity());
    }

    private void initPhotoView() {
        photoView = (ImageView) rootView.findViewById(com.apps.tamilPhotoshop.tamiltexteditor.R.id.imgPreview);
        photoView.setImageBitmap(null);
    }

    /**
     * Shows a bitmap and returns true only when it is actually displayed. When recycling is
     * enabled in TrendingFavoriteManager, the currently shown bitmap is detached first. A null
     * image then only clears the view and returns false, which is how releaseImage and the nearby
     * callbacks drop a bitmap. Failures in the view steps are logged and give false instead of
     * propagating.
     */
    public boolean setCurrentImage(final Bitmap image) {
        if (TrendingFavoriteManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {
            try {
                Drawable d = photoView.getDrawable();
                if (d != null && d instanceof BitmapDrawable) {
                    Bitmap oldBitmap = ((BitmapDrawable) d).getBitmap();
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        // The view is cleared before any recycle so it never tries to draw a
                        // recycled bitmap.
                        photoView.setImageResource(android.R.color.transparent);
                        // A bitmap within sizeMedium in both width and height is only detached;
                        // exceeding either dimension gets it recycled.
                        if (oldBitmap.getWidth() <= ThumbnailLoader.ThumbnailSizes.sizeMedium.getWidth() && oldBitmap.getHeight() <= ThumbnailLoader.ThumbnailSizes.sizeMedium.getHeight()) {
                            log("\n ** skipping old bitmap recycle : " + oldBitmap + " || " + Size.describe(oldBitmap));
                        } else {
                            log("\n ** old bitmap recycled : " + oldBitmap + " || " + work.getUniqueId() + " -- " + position + " : " + Size.describe(oldBitmap));
                            oldBitmap.recycle();
                        }
                    }
                }
            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + image + " || " + e);
                e.printStackTrace();
            }
        }

        if (image == null) {
            try {
                photoView.setImageResource(android.R.color.transparent);
                return false;
            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + image + " || " + e);
                e.printStackTrace();
            }
        }

        boolean isImageSet = false;
        try {
            // only the current page and its direct neighbours keep a bitmap
            int offset = Math.abs(events.getCurrentPosition() - this.position);
            // Example: with the host on page 5, pages 4, 5 and 6 may show a bitmap. Page 7 has
            // offset 2, so its view is cleared and false is returned, which makes the load
            // callback recycle the new bitmap.
            if (offset > 1) {
                photoView.setImageResource(android.R.color.transparent);
                isImageSet = false;
                log("setCurrentImageIfNecessary ignoring : " + offset);
            } else {
                if (image == null || image.isRecycled()) {
                    photoView.setImageResource(android.R.color.transparent);
                    isImageSet = false;
                } else {
                    isImageSet = true;
                    photoView.setImageBitmap(image);
                }
            }
        } catch (Exception e) {
            log("Excep : setCurrentImageIfNecessary  : " + image + " || " + e);
            e.printStackTrace();
            isImageSet = false;
        }
        return isImageSet;
    }

    /**
     * Returns true only when a new async load was started. It returns false when the photo view is
     * not created yet or imageLoading is already set; in the latter case it also creates
     * pendingAttacher once.
     */
    public boolean loadImage() {
        boolean imageLoadTriggered = false;
        if (photoView != null) {
            if (!imageLoading) {
                imageLoading = true;
                work.getOriginalImageAsync(getActivity(), new FavoritePhotoLoadCallback());
                imageLoadTriggered = true;
            } else {
                if (pendingAttacher == null) {
                    pendingAttacher = new PhotoViewAttacher(photoView);
                }
            }
        }
        return imageLoadTriggered;
    }

    private void notifyImageLoaded() {
        events.onImageShown(work);
    }

    private void notifyImageUnloaded() {
        events.onImageHidden(work);
    }


    /**
     * Receives the result of getOriginalImageAsync. A bitmap that does not end up shown is
     * recycled here, and except after view destruction the host is told through onFailed.
     */
    class FavoritePhotoLoadCallback implements ThumbnailLoader.ThumbnailLoadListener {
        @Override
        public void onLoaded(Bitmap image) {
            // A load that finishes after the view is gone cannot be shown, so the bitmap is freed
            // and the flag cleared to allow a later load.
            if (isViewDestroyed()) {
                if (!image.isRecycled()) {
                    image.recycle();
                }
                imageLoading = false;
                return;
            }

            if (setCurrentImage(image)) {
                // The first shown bitmap creates the zoom attacher; later ones refresh the
                // existing attacher for the new drawable.
                if (photoAttacher != null) {
                    photoAttacher.update();
                } else {
                    photoAttacher = new PhotoViewAttacher(photoView);
                }
                notifyImageLoaded();
            } else {
                if (!image.isRecycled()) {
                    image.recycle();
                }
                onFailed();
            }
        }

        @Override
        public void onFailed() {
            imageLoading = false;
            notifyImageUnloaded();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host that does not implement the interface fails here with a ClassCastException
            // naming the activity, before onCreateView can call onItemSet.
            events = (FavoritePhotoFragment.FavoriteFragmentEvents) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FbbFragmentEvents");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("onDestroyView tw : " + position);
        // Frees the shown bitmap and pending attacher, then drops any messages queued on the
        // handler.
        releaseImage();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Clears the view through setCurrentImage(null), which with recycling on also recycles a
     * bitmap larger than sizeMedium. It then resets imageLoading so the next loadImage starts a
     * fresh load, and cleans up the pending attacher.
     */
    public void releaseImage() {
        try {
            setCurrentImage(null);
            imageLoading = false;
            if (pendingAttacher != null) {
                pendingAttacher.cleanup();
                pendingAttacher = null;
            }
        } catch (Exception e) {
            log("Error in cleanupPhotoViewIfExists : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Acts only when imageLoading is set and the view holds a live bitmap larger than sizeGrid in
     * width or height. It drops that bitmap and clears the flag so a later loadImage reloads it;
     * grid-sized bitmaps are kept.
     */
    @Override
    public void onNearByBeforeFirst() {
        log("onNearByBeforeFirst : " + imageLoading);
        if (imageLoading) {
            Drawable drawable = photoView.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap currentContent = ((BitmapDrawable) drawable).getBitmap();
                    if (currentContent != null && !currentContent.isRecycled()) {
                        if (currentContent.getWidth() > ThumbnailLoader.ThumbnailSizes.sizeGrid.getWidth() || currentContent.getHeight() > ThumbnailLoader.ThumbnailSizes.sizeGrid.getHeight()) {
                            log("onNearByBeforeFirst going to recycle : " + imageLoading);
                            setCurrentImage(null);
                            imageLoading = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * onPrepareImage, onSelected and onActivated all just request a load, and loadImage ignores
     * the repeats while imageLoading is set.
     */
    @Override
    public void onPrepareImage() {
        loadImage();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        log("onSelected : " + position);

        loadImage();
    }

    @Override
    public void onUnselected() {
        super.onUnselected();
    }

    @Override
    public void onActivated() {
        loadImage();
    }

    /**
     * Same rule as the before-first case: only a live bitmap exceeding sizeGrid in either
     * dimension is released, and imageLoading is cleared so it can be loaded again.
     */
    @Override
    public void onNearByAfterFirst() {
        log("onNearByAfterFirst : " + imageLoading);
        if (imageLoading) {
            Drawable drawable = photoView.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap currentContent = ((BitmapDrawable) drawable).getBitmap();
                    if (currentContent != null && !currentContent.isRecycled()) {
                        if (currentContent.getWidth() > ThumbnailLoader.ThumbnailSizes.sizeGrid.getWidth() || currentContent.getHeight() > ThumbnailLoader.ThumbnailSizes.sizeGrid.getHeight()) {
                            log("onNearByAfterFirst going to recycle : " + imageLoading);
                            setCurrentImage(null);
                            imageLoading = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Fragment " +
                "@ " + position + " : " + work;
    }

    /**
     * onImageShown and onImageHidden report load results; getCurrentPosition gives the pager's
     * current page for the neighbour check in setCurrentImage.
     */
    public static interface FavoriteFragmentEvents extends BaseFragment.BasePageListener {
        public void onImageShown(FavoriteWork work);

        public void onImageHidden(FavoriteWork work);

        public int getCurrentPosition();
    }


    /**
     * The expand button always flips the state, whatever the caption length.
     */
    class FavoriteExpandListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            captionExpanded = !captionExpanded;
            updateCaption();
        }
    }

    class FavoriteCaptionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap always expands a collapsed caption, but it collapses an expanded one only when
            // the text is under 300 characters. Example: a 120-character caption toggles on every
            // tap, while a 400-character one stays expanded until the expand button is used.
            if (!captionExpanded) {
                captionExpanded = !captionExpanded ? true : false;
                updateCaption();
            } else {
                String caption = "" + work.getCaption();
                if (caption.length() < 300) {
                    captionExpanded = !captionExpanded ? true : false;
                    updateCaption();
                }
            }
        }
    }

}
