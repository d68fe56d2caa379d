/*
 * Shows one feed post as a page in a pager: a preview image loaded on demand, a caption that
 * collapses and expands, an optional read-more button, an admin-only verified checkbox and
 * favourite toggling. The pager drives the page through hooks: onSelected, onActivated and
 * onPrepareImage call loadPreviewIfNeeded, while onNearByBeforeFirst and onNearByAfterFirst
 * release oversized bitmaps. The previewRequested flag is shared state that decides whether a load
 * may start, and it is reset whenever the image is dropped or a load fails. setPreviewBitmap is
 * the one place that swaps the image, recycling the old bitmap when the manager enables it.
 * Results go to the host activity through PostFragmentEvents, which onAttach requires it to
 * implement.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import org.json.JSONException;
import org.json.JSONObject;
import uk.co.senab.photoview.PhotoViewAttacher;

public class WorkPageFragment extends BaseFragment {

    /**
     * Set by newInstance; every caption, image, verified and favourite action reads this post.
     */
    public FeedPost work;
    protected TrendingFavoriteManager favoriteManager;

    /**
     * photoAttacher is created or updated after a successful image load; zoomAttacher is created
     * on a later loadPreviewIfNeeded call and released in cleanupPhotoView.
     */
    PhotoViewAttacher photoAttacher, zoomAttacher;
    PostFragmentEvents listener;

    TextView readMoreText, captionText;
    View readMoreContainer, captionContainer;
    ImageView previewImage;
    ImageView expandIcon;
    CheckBox verifiedCheckBox;

    /**
     * True while the full caption is shown; short captions start out true.
     */
    boolean captionExpanded = false;

    /**
     * True once a preview load has been started for the current view; loadPreviewIfNeeded starts a
     * load only while it is false.
     */
    public boolean previewRequested = false;
    /**
     * True while a favourite change is waiting for the server; it is passed to the host with each
     * favourite event.
     */
    public boolean favoriteInProgress = false;

    Handler handler = null;
    Runnable pendingRunnable = null;

    /**
     * The position and post are stored straight on the instance; the arguments bundle stays empty.
     */
    public static WorkPageFragment newInstance(int position, FeedPost work) {
        WorkPageFragment fragment = new WorkPageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.position = position;
        fragment.work = work;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        if (getArguments() == null) {
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view that is kept is reused: its image is cleared and previewRequested reset so the
        // next pager hook loads the preview again. onItemSet is sent only when the view is first
        // built.
        if (rootView != null) {
            previewImage.setImageBitmap(null);
            previewRequested = false;
        } else {
            rootView = inflateView(inflater, container);
            setupFragment();
            listener.onItemSet(this, position);
        }
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_view_facebook_page_post_for_view_pager, container, false);
    }

    @Override
    protected void setupFragment() {
        // Marks the page as set up before data and views are prepared.
        initialized = true;
        initData();
        setupReadMore();
        setupPreviewImage();
        setupCaption();
		setupVerifiedCheckBox();
    }

	private void setupVerifiedCheckBox() {
		// The checkbox is shown and wired only when hasTrendingAdminFile is true; otherwise
		// verifiedCheckBox stays null.
		if(UserRegistrationManager.getInstance(getActivity()).hasTrendingAdminFile()){
			verifiedCheckBox = (CheckBox) rootView.findViewById(R.id.chkEnableDisableVerifiedStatus);
			verifiedCheckBox.setVisibility(View.VISIBLE);
			// The initial state is set before the listener is attached, so filling it in does not
			// send a server request.
			verifiedCheckBox.setChecked(work.isVerified());

			verifiedCheckBox.setOnCheckedChangeListener(new VerifiedCheckListener());
		}
	}

	private void toggleVerifiedStatus() {
		// The requested value is the inverse of the post's current state, captured for both the
		// request and the callbacks.
		final boolean verified = !work.isVerified();
		final ActivityCallbacks activityCallbacks = (ActivityCallbacks) getActivity();

		// The progress dialog is hidden in onDone, which the callbacks handle separately from
		// success and error.
		activityCallbacks.showProgressDialog("Updating Verified Status", "Setting to " +  verified);

		ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
			@Override
			public void onSuccess(JSONObject data) {
				log("onApiRequestDone : " + data);
				// The post's local flag changes only after the server reports success.
				work.setVerified(verified);

				// The checkbox is touched only while the page is still active.
				if(!isInactive()) {
					verifiedCheckBox.setChecked(verified);
				}
			}

			@Override
			public void onError(String errorMessage) {
				log("onApiRequestError : " + errorMessage);
				if(!isInactive()) {
				}
			}

			@Override
			public void onDone(String result) {
				log("onApiRequestAlways : " + result);
				activityCallbacks.hideProgressDialog();
			}

			@Override
			public JSONObject getParams() throws JSONException {
				JSONObject params = new JSONObject();
				// The request carries the new state and both identifiers of the post.
				params.put("setAsVerified", verified);
				params.put("uniqueId", work.getUniqueId());
				params.put("rowId", work.getId());
				return params;
			}

			@Override
			public ApiClient.ApiEndpoint getEndpoint() {
				return ApiClient.ApiEndpoint.TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK;
			}
		});
	}

	@Override
    protected void setupReadMore() {
        captionContainer = rootView.findViewById(R.id.flCaptionContainer);

        expandIcon = (ImageView) rootView.findViewById(R.id.imgExpandCaption);
        expandIcon.setOnClickListener(new ExpandClickListener());

        readMoreContainer = rootView.findViewById(R.id.flReadMoreContainer);
        readMoreText = (TextView) rootView.findViewById(R.id.tvReadMoreButtonText);

        // The read-more row is shown and clickable only when the post has button text.
        if (work.hasReadMoreButtonText()) {
            readMoreText.setText(work.getReadMoreButtonText());
            readMoreContainer.setOnClickListener(new ReadMoreClickListener());

            readMoreContainer.setVisibility(View.VISIBLE);
        } else {
            readMoreContainer.setVisibility(View.GONE);
        }
    }
    @Override
    protected void setupCaption() {
        captionText = (TextView) rootView.findViewById(R.id.tvCaption);
        captionText.setOnClickListener(new CaptionClickListener());

        // With an empty caption the caption's parent view is hidden and no text is set.
        if (TextUtils.isEmpty(work.getCaption())) {
            ((View) captionText.getParent()).setVisibility(View.GONE);

        } else {
            captionText.setMovementMethod(LinkMovementMethod.getInstance());
            captionText.setLinksClickable(true);

            // short captions are always shown in full
            if(work.getCaption().length() < 35) {
                expandIcon.setVisibility(View.GONE);
                // 35 is the same cut-off updateCaptionDisplay uses, so these captions never get
                // truncated and the expand icon stays hidden.
                captionExpanded = true;
            }

            updateCaptionDisplay();
        }
    }

    class CaptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A collapsed caption always expands on tap; an expanded one collapses only if shorter
            // than 300 characters, so longer ones collapse through the expand icon. Concatenating
            // with "" turns a null caption into "null" instead of throwing.
            if(!captionExpanded) {
                captionExpanded = captionExpanded ? false : true;
                updateCaptionDisplay();
            } else if(((""+work.getCaption())).length() < 300) {
                captionExpanded = captionExpanded ? false : true;
                updateCaptionDisplay();
            }
        }
    }

    class ReadMoreClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onReadMoreClicked(work);
        }
    }

    class VerifiedCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			toggleVerifiedStatus();
		}
	}

    class ExpandClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The icon toggles in both directions, whatever the caption length.
            captionExpanded = !captionExpanded;
            updateCaptionDisplay();
        }
    }

    protected void updateCaptionDisplay() {
        String text = work.getCaption();
        expandIcon.setImageResource(R.drawable.ic_arrow_down_black);

        FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams)expandIcon.getLayoutParams();
        if(captionExpanded) {
            SpannableString spannableString = new SpannableString(text);
            // WEB_URLS linking, together with the LinkMovementMethod set in setupCaption, makes
            // web addresses in the caption clickable.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            captionText.setText(spannableString);

            expandIcon.setImageResource(R.drawable.ic_arrow_down_black);
            parentParams = (FrameLayout.LayoutParams)expandIcon.getLayoutParams();
            // Expanded: full text, a 40dp icon, primary text colour and the darker caption
            // background.
            parentParams.height = AppUtils.dpToPx(getActivity(), 40f);
            parentParams.width = AppUtils.dpToPx(getActivity(), 40f);
            expandIcon.setLayoutParams(parentParams);

            captionText.setTextColor(getResources().getColor(R.color.primary_text));
            captionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacityDarkestForCaptionExpandedView));

        } else {
            // Example: a 50-character caption shows its first 35 characters plus " ..." and a plus
            // icon; one of exactly 35 characters is not cut and keeps the arrow icon.
            if(text.length() > 35) {
                text = text.substring(0,35) + " ...";
                expandIcon.setImageResource(R.drawable.ic_plus_black);
            }

            // Collapsed: a 20dp icon, secondary text colour and the lighter background.
            parentParams.height = AppUtils.dpToPx(getActivity(), 20f);
            parentParams.width = AppUtils.dpToPx(getActivity(), 20f);
            expandIcon.setLayoutParams(parentParams);

            SpannableString spannableString = new SpannableString(text);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            captionText.setText(spannableString);

            captionText.setTextColor(getResources().getColor(R.color.secondary_text));
            captionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacity));
        }
    }

    @Override
    protected void initData() {
        favoriteManager = TrendingFavoriteManager.getInstance(getActivity());
    }

    private void setupPreviewImage() {
        previewImage = (ImageView) rootView.findViewById(R.id.imgPreview);
        // Starts empty; the image arrives through setPreviewBitmap.
        previewImage.setImageBitmap(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState : " + work.getUniqueId() + " -- " + position);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Returns true only when the given bitmap ends up on screen; every false path leaves the view
     * transparent.
     */
    public boolean setPreviewBitmap(Bitmap bitmap) {
        if (TrendingWorksManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {
            try {
                Drawable oldDrawable = previewImage.getDrawable();
                if (oldDrawable != null && (oldDrawable instanceof BitmapDrawable)) {
                    Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {

                        // The view is detached from the old bitmap before any recycling, so it
                        // never draws a recycled bitmap.
                        previewImage.setImageResource(android.R.color.transparent);
                        // Only bitmaps larger than ThumbnailSizes.sizeMax in either dimension are
                        // recycled. Smaller ones are left alone.
                        if(oldBitmap.getWidth() > ThumbnailLoader.ThumbnailSizes.sizeMax.getWidth()
                                || oldBitmap.getHeight() > ThumbnailLoader.ThumbnailSizes.sizeMax.getHeight()) {

                            log("\n ** old bitmap recycled : " + oldBitmap + " || " + work.getUniqueId() + " -- " + position + " : " + Size.describe(oldBitmap));
                            oldBitmap.recycle();

                        } else {
                            log("\n ** skipping old bitmap recycle : " + oldBitmap + " || " + Size.describe(oldBitmap));
                        }
                    }
                }
            } catch (Exception ex) {
                log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + ex);
                ex.printStackTrace();
            }
        }

        // A null bitmap only clears the view; if that throws, the next block still sees null and
        // returns false.
        if (bitmap == null) {
            try {
                previewImage.setImageResource(android.R.color.transparent);
                return false;
            } catch (Exception ex) {
                log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + ex);
                ex.printStackTrace();
            }
        }

        try {
            // only the current page and its direct neighbours keep a bitmap
            int currentPosition = listener.getCurrentPosition();
            // Example: with current position 5, page 7 is 2 away and is cleared, while pages 4 and
            // 6 keep their image.
            if (Math.abs(currentPosition - position) > 1) {
                previewImage.setImageResource(android.R.color.transparent);
                log("setCurrentImageIfNecessary ignoring : " + (Math.abs(currentPosition - position)));
                return false;
            }

            // A bitmap recycled meanwhile, for example by another page, is not shown.
            if (bitmap == null || bitmap.isRecycled()) {
                previewImage.setImageResource(android.R.color.transparent);
                return false;
            }

            previewImage.setImageBitmap(bitmap);

        } catch (Exception ex) {
            log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + ex);
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The first call requests the full image (cached in the post's file, which share and edit use)
     * and returns true. Later calls only make sure a zoom attacher exists. previewRequested is reset
     * on failure or release so the next call can load again.
     */
    public boolean loadPreviewIfNeeded() {
        // previewImage is null until setupPreviewImage has run, and then nothing is requested.
        if (previewImage != null) {
            if (!previewRequested) {
                // Set before the async call so repeated pager hooks do not start more loads for
                // the same page.
                previewRequested = true;

                // If the thumbnail file is not on disk but the URL cache holds the image, it is
                // shown at once while the full image still loads.
                if(!work.getFile().exists() && Downloader.isInUrlCache(work.getThumbnailUrl())){
                    // setPreviewBitmap does the work here; the log only records its result.
                    log("set has in url cache getThumbnailUrl " + setPreviewBitmap(Downloader.getFromUrlCache(work.getThumbnailUrl())));
                }

                // The full image is requested every time; ImageLoadCallback shows it or reports
                // failure.
                work.getOriginalImageAsync(getActivity(), new ImageLoadCallback());
                return true;

            } else {
                if(zoomAttacher == null){
                    // The zoom attacher is created once per view, on the first call after the load
                    // was started.
                    zoomAttacher = new PhotoViewAttacher(previewImage);
                }
            }
        }
        return false;
    }

    private void notifyPreviewLoaded() {
        listener.onPreviewLoaded(work);
    }

    private void notifyPreviewFailed() {
        listener.onPreviewFailed(work);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a clearer message when the host does not implement PostFragmentEvents.
            listener = (PostFragmentEvents) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FbbFragmentEvents");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the image and the zoom attacher, then drops any queued handler work.
        cleanupPhotoView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void cleanupPhotoView() {
        try {
            // Passing null clears the view and, with recycling enabled, recycles an oversized old
            // bitmap first.
            setPreviewBitmap(null);
            if (zoomAttacher != null) {
                zoomAttacher.cleanup();
                zoomAttacher = null;
            }
        } catch (Exception ex) {
            log("Error in cleanupPhotoViewIfExists : " + ex.toString());
            ex.printStackTrace();
        }
    }

    class ImageLoadCallback implements ThumbnailLoader.ThumbnailLoadListener {
        @Override
        public void onLoaded(Bitmap bitmap) {
            // If the page is gone when the image arrives, the bitmap is recycled and
            // previewRequested reset so a later visit loads again.
            if (isInactive()) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                previewRequested = false;
                return;
            }

            // setPreviewBitmap returns false when the page is too far from the current one or the
            // bitmap was recycled; then the bitmap is recycled and treated as a failed load.
            if (setPreviewBitmap(bitmap)) {
                if (photoAttacher != null) {
                    // An existing attacher is updated so it picks up the new drawable's size.
                    photoAttacher.update();
                } else {
                    photoAttacher = new PhotoViewAttacher(previewImage);
                }
                notifyPreviewLoaded();
            } else {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                onFailed();
            }
        }
        @Override
        public void onFailed() {
            // Resetting the flag lets the next pager hook retry the load.
            previewRequested = false;
            notifyPreviewFailed();
        }
    }

    /**
     * Drops the preview only if it exceeds ThumbnailSizes.sizeMax, and resets previewRequested so
     * it is loaded again when needed. Smaller previews are kept.
     */
    @Override
    public void onNearByBeforeFirst() {
        // Nothing to release when no preview was requested.
        if (!previewRequested) {
            return;
        }

        Drawable oldDrawable = previewImage.getDrawable();
        if (oldDrawable != null && (oldDrawable instanceof BitmapDrawable)) {
            Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                // Only bitmaps wider or taller than sizeMax are released; smaller ones stay on
                // screen and previewRequested stays true.
                if(oldBitmap.getWidth() > ThumbnailLoader.ThumbnailSizes.sizeMax.getWidth()
                        || oldBitmap.getHeight() > ThumbnailLoader.ThumbnailSizes.sizeMax.getHeight()) {

                    setPreviewBitmap(null);
                    previewRequested = false;
                }
            }
        }
    }

    @Override
    public void onPrepareImage() {
        // onPrepareImage, onSelected and onActivated all only ask for the preview;
        // loadPreviewIfNeeded decides whether to load.
        loadPreviewIfNeeded();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        log("onSelected : " + position);

        loadPreviewIfNeeded();
    }

    @Override
    public void onUnselected() {
        super.onUnselected();
    }

    @Override
    public void onActivated() {
        loadPreviewIfNeeded();
    }

    /**
     * Same release rule as onNearByBeforeFirst: only oversized previews are dropped when the
     * page stops.
     */
    @Override
    public void onNearByAfterFirst() {
        // Nothing to release when no preview was requested.
        if (!previewRequested) {
            return;
        }

        Drawable oldDrawable = previewImage.getDrawable();
        if (oldDrawable != null && (oldDrawable instanceof BitmapDrawable)) {
            Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                if(oldBitmap.getWidth() > ThumbnailLoader.ThumbnailSizes.sizeMax.getWidth() ||
                        oldBitmap.getHeight() > ThumbnailLoader.ThumbnailSizes.sizeMax.getHeight()) {

                    setPreviewBitmap(null);
                    previewRequested = false;
                }
            }
        }
    }

    /**
     * Marks the favourite as in progress and tells the host, then asks the server to flip the
     * post's state; success reports onFavoriteChanged with false, failure reports
     * onFavoriteStarted with false.
     */
    public void toggleFavorite() {
        favoriteInProgress = true;
        listener.onFavoriteStarted(work, favoriteInProgress);

        // The target state is the inverse of the current one, captured for both branches.
        final boolean favoriteNow = !work.isFavorite();
        favoriteManager.setTrendingWorkFavoriteStatus(work, favoriteNow, new TrendingFavoriteManager.FavoriteCallback() {
            @Override
            public void onSuccess() {
                favoriteInProgress = false;
                listener.onFavoriteChanged(work, favoriteInProgress);

                // After the server change, a new favourite is copied locally and the host gets
                // onWorkUpdated; a removal deletes the local copy and the host gets onWorkLoaded.
                if(favoriteNow){
                    TrendingFavoriteManager fm2 = TrendingFavoriteManager.getInstance(getActivity());
                    fm2.addTrendingWorkToFavoriteWork(work, new TrendingFavoriteManager.AddFavoriteCallback() {
                        @Override
                        public void onSuccess(FavoriteWork favoriteWork) {
                            listener.onWorkUpdated(work, favoriteWork);
                        }
                        @Override
                        public void onError(String errorMessage) {
                        }
                    });
                } else {
                    // The local favourite copy is found by the post's id before removal.
                    final FavoriteWork favoriteWork = favoriteManager.getFavoriteById(work.getId());
                    favoriteManager.removeFavoriteAsync(favoriteWork, new TrendingFavoriteManager.RemoveFavoriteCallback() {
                        public void onSuccess() {
                            listener.onWorkLoaded(work, favoriteWork);
                        }
                        public void onFailure() {
                        }
                    });
                }
            }
            @Override
            public void onError(String errorMessage) {
                favoriteInProgress = false;
                // On error the in-progress flag is cleared and reported through onFavoriteStarted,
                // followed by the server's message as a toast.
                listener.onFavoriteStarted(work, favoriteInProgress);
                AppUtils.showShortToast(getActivity(), errorMessage);
            }
        });
    }

    @Override
    public String toString() {
        return "Fragment @ " + position + " : " + work;
    }

    /**
     * Host activity contract for page events: preview results, favourite progress and results,
     * read-more taps and the pager's current position used by setPreviewBitmap.
     */
    public interface PostFragmentEvents extends BasePageListener {
        void onWorkLoaded(FeedPost post, FavoriteWork favoriteWork);
        void onFavoriteStarted(FeedPost post, boolean favoriteInProgress);
        void onWorkUpdated(FeedPost post, FavoriteWork favoriteWork);

        void onFavoriteChanged(FeedPost post, boolean inProgress);
        void onPreviewLoaded(FeedPost post);
        void onPreviewFailed(FeedPost post);
        void onReadMoreClicked(FeedPost work);
        int getCurrentPosition();
    }
}
