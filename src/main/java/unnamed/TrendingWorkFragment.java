/*
 * Displays one TrendingWork as a pager page: a zoomable photo, a caption that collapses to 35
 * characters or expands with clickable web links, and controls that change the work's state
 * remotely. The pager callbacks call loadImage, the async result goes through setCurrentImage,
 * which keeps bitmaps only on the current page and its neighbours, and the host hears onImageShown
 * or onImageHidden. toggleSaved first flips the favorite status through TrendingFavoriteManager,
 * then adds or removes the matching FavoriteWork, reporting each stage to the host. For users with
 * the trending admin file, a checkbox sends a verified-status request through ApiClient behind a
 * progress dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.R;

import org.json.JSONException;
import org.json.JSONObject;
import uk.co.senab.photoview.PhotoViewAttacher;

public class TrendingWorkFragment extends BaseFragment {

    public TrendingWork work;
    ImageView photoView;
    /**
     * Created on the first successfully shown bitmap; later loads only call update on it.
     */
    PhotoViewAttacher photoAttacher;
    protected TrendingFavoriteManager workManager;

    View captionContainer;
    TextView caption;
    ImageView expandButton;
    /**
     * True while the full caption is shown; forced true at setup for captions under 35 characters,
     * whose expand button is hidden.
     */
    boolean captionExpanded = false;
    /**
     * Set when a load starts and kept true once the bitmap is shown. loadImage refuses new loads
     * while it is set, and releaseImage does not clear it.
     */
    public boolean imageLoading = false;
    /**
     * True from the start of toggleSaved until its status request succeeds or fails; the value is
     * passed along in the host callbacks.
     */
    public boolean requestInProgress = false;

    /**
     * Bound in onAttach; supplies getCurrentPosition and receives every image and favorite event.
     */
    TrendingWorkFragment.TrendingFragmentEvents events;

    Handler handler = null;
    Runnable pendingRunnable = null;
    /**
     * Created by loadImage on a repeated call during a running load; releaseImage cleans it up.
     */
    PhotoViewAttacher pendingAttacher;
    /**
     * Looked up only when the admin file exists, so it stays null for other users.
     */
    CheckBox verifiedCheckbox;

    /**
     * Position and work are kept in fields; the attached arguments bundle is empty.
     */
    public static TrendingWorkFragment newInstance(int tabPosition, TrendingWork work) {
        TrendingWorkFragment f = new TrendingWorkFragment();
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
        // A reused view skips initViews and onItemSet and only clears the image.
        if (rootView != null) {
            photoView.setImageResource(R.color.transparent);
            return rootView;
        }
        // rootView must be set before initViews looks views up in it, and onItemSet is reported
        // only once the views are ready.
        rootView = inflateView(inflater, container);
        initViews();
        events.onItemSet(this, position);
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(com.apps.tamilPhotoshop.tamiltexteditor.R.layout.fragment_view_trending_work_for_view_pager,
                container, false);
    }

    @Override
    protected void initViews() {
        viewsInitialized = true;
        initWorkManager();
        findCaptionViews();
        initPhotoView();
        setupCaption();
        initVerifiedToggle();
    }

    private void initVerifiedToggle() {
        // Only users with the trending admin file get the checkbox. Its listener is attached after
        // setChecked, so mirroring the current verified state does not send a request.
        if (UserRegistrationManager.getInstance(getActivity()).hasTrendingAdminFile()) {
            verifiedCheckbox = (CheckBox) rootView.findViewById(com.apps.tamilPhotoshop.tamiltexteditor.R.id.chkEnableDisableVerifiedStatus);
            verifiedCheckbox.setVisibility(View.VISIBLE);
            verifiedCheckbox.setChecked(work.isVerified());
            verifiedCheckbox.setOnCheckedChangeListener(new VerifiedToggleListener());
        }
    }

    /**
     * The target state is the inverse of the model's flag, not the checkbox value. The model and
     * the checkbox are updated only in onSuccess, and the progress dialog is hidden in onDone. The
     * hosting activity must implement ActivityCallbacks, since getActivity() is cast to it.
     */
    private void toggleVerifiedStatus() {
        final boolean verified = !work.isVerified();
        final ActivityCallbacks activityCallbacks = (ActivityCallbacks) getActivity();
        activityCallbacks.showProgressDialog("Updating Verified Status", "Setting to " + verified);

        ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                log("onApiRequestDone : " + response);

                //Update model
                work.setVerified(verified);

                if (!isViewDestroyed()) {
                    // After a user tap the box already shows this state, so setChecked changes
                    // nothing and does not fire the listener again; it is skipped once the view is
                    // gone.
                    verifiedCheckbox.setChecked(verified);
                }
            }

            @Override
            public void onError(String error) {
                log("onApiRequestError : " + error);
                if (!isViewDestroyed()) {
                }
            }

            @Override
            public void onDone(String message) {
                log("onApiRequestAlways : " + message);
                activityCallbacks.hideProgressDialog();
            }

            @Override
            public JSONObject getParams() throws JSONException {
                // The request body carries the target state and both identifiers of the work, its
                // unique id and its row id.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("setAsVerified", verified);
                jsonObject.put("uniqueId", work.getUniqueId());
                jsonObject.put("rowId", work.getId());
                return jsonObject;
            }

            @Override
            public ApiClient.ApiEndpoint getEndpoint() {
                return ApiClient.ApiEndpoint.TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK;
            }
        });
    }

    @Override
    protected void findCaptionViews() {
        // Must precede setupCaption, because updateCaption uses expandButton and captionContainer.
        captionContainer = rootView.findViewById(com.apps.tamilPhotoshop.tamiltexteditor.R.id.flCaptionContainer);
        expandButton = (ImageView) rootView.findViewById(com.apps.tamilPhotoshop.tamiltexteditor.R.id.imgExpandCaption);
        expandButton.setOnClickListener(new TrendingExpandListener());
    }

    @Override
    protected void setupCaption() {
        caption = (TextView) rootView.findViewById(com.apps.tamilPhotoshop.tamiltexteditor.R.id.tvCaption);
        caption.setOnClickListener(new TrendingCaptionListener());

        // A null or empty caption hides the caption's parent view and never calls updateCaption.
        if (TextUtils.isEmpty(work.getCaption())) {
            ((View) caption.getParent()).setVisibility(View.GONE);
        } else {
            caption.setMovementMethod(LinkMovementMethod.getInstance());
            caption.setLinksClickable(true);
            // Example: a 30-character caption is shown whole with no expand button. A 90-character
            // one starts collapsed to 35 characters plus " ...".
            if (work.getCaption().length() < 35) {
                expandButton.setVisibility(View.GONE);
                captionExpanded = true;
            }
            updateCaption();
        }
    }

    /**
     * Expanded: full linkified text, primary color, darker background and a 40dp down-arrow
     * button. Collapsed: text cut after 35 characters, secondary color, lighter background and a
     * 20dp button. The spannable keeps web links clickable through the LinkMovementMethod set in
     * setupCaption.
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
            // Exactly 35 characters is not cut; the plus icon is set only when text is actually
            // truncated.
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
     * Returns true only when the bitmap ends up displayed. The recycling switch here is read from
     * TrendingWorksManager. A null image just clears the view and returns false, which
     * releaseImage and the nearby callbacks rely on. Exceptions in the view steps are logged and
     * turn into false.
     */
    public boolean setCurrentImage(final Bitmap image) {
        if (TrendingWorksManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {
            try {
                Drawable d = photoView.getDrawable();
                if (d != null && d instanceof BitmapDrawable) {
                    Bitmap oldBitmap = ((BitmapDrawable) d).getBitmap();
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        // Detach before recycling so the view never draws a recycled bitmap.
                        photoView.setImageResource(android.R.color.transparent);
                        // Bitmaps no larger than sizeMedium in both dimensions are only detached,
                        // not recycled.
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
            // Example: if the host is on page 3, page 5 has offset 2, so its view is cleared and
            // the callback then recycles the freshly loaded bitmap.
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
     * Starts a load only when the photo view exists and imageLoading is clear, returning true in
     * that case only. A call while loading or loaded only creates pendingAttacher once.
     */
    public boolean loadImage() {
        boolean imageLoadTriggered = false;
        if (photoView != null) {
            if (!imageLoading) {
                imageLoading = true;
                work.getOriginalImageAsync(getActivity(), new TrendingPhotoLoadCallback());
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
     * Handles the async result. A bitmap that is not shown is recycled, and the host hears
     * onImageHidden unless the view is already destroyed.
     */
    class TrendingPhotoLoadCallback implements ThumbnailLoader.ThumbnailLoadListener {
        @Override
        public void onLoaded(Bitmap image) {
            // The view is gone, so the bitmap is freed and the flag cleared without notifying the
            // host.
            if (isViewDestroyed()) {
                if (!image.isRecycled()) {
                    image.recycle();
                }
                imageLoading = false;
                return;
            }

            if (setCurrentImage(image)) {
                // Reuses the existing attacher for later bitmaps, creating it only the first time.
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
            // A host that is not a TrendingFragmentEvents fails here with a ClassCastException,
            // before onCreateView calls onItemSet.
            events = (TrendingWorkFragment.TrendingFragmentEvents) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FbbFragmentEvents");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("onDestroyView tw : " + position);
        releaseImage();
        // releaseImage does not clear imageLoading, so it is reset here to let a recreated view
        // start a new load.
        imageLoading = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Clears the view through setCurrentImage(null), which with recycling on recycles a shown
     * bitmap larger than sizeMedium. It then cleans up the pending attacher. imageLoading keeps
     * its value, so a caller other than onDestroyView leaves further loads blocked until the flag
     * is cleared elsewhere.
     */
    public void releaseImage() {
        try {
            setCurrentImage(null);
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
     * Releases a live bitmap larger than sizeGrid in either dimension only while imageLoading is
     * set, and clears the flag so a later loadImage reloads it; smaller bitmaps are kept.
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
     * onPrepareImage, onSelected and onActivated each just request a load; repeats are ignored
     * while imageLoading is set.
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
     * Same release rule as the before-first case: only a live bitmap bigger than sizeGrid is
     * dropped, and the flag is reset.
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

    /**
     * Two stages: TrendingFavoriteManager first sets the trending work's favorite status, and only
     * after that succeeds is the local FavoriteWork added or removed. The host sees
     * onSaveToggleStarted with true at the start and onSaveStateChanged with false on success. On
     * error, onSaveToggleStarted is called again with false and the message is shown as a toast.
     */
    public void toggleSaved() {
        requestInProgress = true;
        events.onSaveToggleStarted(work, requestInProgress);
        // Decided from the model before the request; for example, a work that is not yet a
        // favorite gives true, meaning add.
        final boolean shouldAdd = !work.isFavorite();
        workManager.setTrendingWorkFavoriteStatus(work, shouldAdd, new TrendingFavoriteManager.FavoriteCallback() {
            @Override
            public void onSuccess() {
                requestInProgress = false;
                events.onSaveStateChanged(work, requestInProgress);

                if (shouldAdd) {
                    TrendingFavoriteManager.getInstance(getActivity()).addTrendingWorkToFavoriteWork(work, new SavedWorkCallback());
                } else {
                    // The local favorite is looked up with the trending work's id, and
                    // onFavoriteRemoved reports both objects once the asynchronous removal
                    // succeeds.
                    final FavoriteWork favoriteWork = workManager.getFavoriteById(work.getId());
                    workManager.removeFavoriteAsync(favoriteWork, new TrendingFavoriteManager.RemoveFavoriteCallback() {
                        @Override
                        public void onSuccess() {
                            events.onFavoriteRemoved(work, favoriteWork);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                requestInProgress = false;
                events.onSaveToggleStarted(work, requestInProgress);
                AppUtils.showShortToast(getActivity(), error);
            }


            // Reports the newly created FavoriteWork to the host together with the trending work
            // it came from.
            class SavedWorkCallback implements TrendingFavoriteManager.AddFavoriteCallback {
                @Override
                public void onSuccess(FavoriteWork favoriteWork) {
                    events.onFavoriteAdded(work, favoriteWork);
                }

                @Override
                public void onError(String error) {

                }
            }

        });
    }

    @Override
    public String toString() {
        return "Fragment " +
                "@ " + position + " : " + work;
    }

    /**
     * Host callbacks for the save toggle, the favorite add and remove results and image
     * visibility; getCurrentPosition feeds the neighbour check in setCurrentImage.
     */
    public static interface TrendingFragmentEvents extends BasePageListener {
        public void onFavoriteRemoved(TrendingWork work, FavoriteWork favoriteWork);

        public void onSaveToggleStarted(TrendingWork work, boolean requestInProgress);

        public void onImageShown(TrendingWork work);

        public void onFavoriteAdded(TrendingWork work, FavoriteWork favoriteWork);

        public void onSaveStateChanged(TrendingWork work, boolean requestInProgress);

        public void onImageHidden(TrendingWork work);

        public int getCurrentPosition();
    }


    /**
     * The expand button flips the state whatever the caption length.
     */
    class TrendingExpandListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            captionExpanded = !captionExpanded;
            updateCaption();
        }
    }

    class TrendingCaptionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap always expands a collapsed caption, but collapses an expanded one only if its
            // text is under 300 characters. For example, a 250-character caption toggles, while a
            // 500-character one stays open until the expand button is pressed.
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

    /**
     * Every checked change sends one toggle request regardless of isChecked, because
     * toggleVerifiedStatus takes its target state from the model.
     */
    class VerifiedToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggleVerifiedStatus();
        }
    }


}
