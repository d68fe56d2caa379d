/*
 * Shows the posts held by FacebookPagePostsManager in a swipeable ViewPager, with a panel to
 * favorite, share, open or edit the current post. setupPager copies the repository's posts into a
 * list that the TrendingPagerAdapter shares, and reaching the last page loads the next page and
 * refills that same list. Page fragments report back through the PostFragmentEvents callbacks;
 * each acts only when the post is the current page's, updating the button panel and setting
 * dataChanged. finishWithResult turns dataChanged and editRequested into the activity result.
 * initButtons must run before setupPager, because it sets postsRepository.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.util.ArrayList;

import unnamed.ActivityCallbacks;
import unnamed.ApiClient;
import unnamed.ShareApps;
import unnamed.AppUtils;
import unnamed.UserRegistrationManager;
import unnamed.ErpUpdate;
import unnamed.FeedPost;
import unnamed.FacebookPagePostsManager;
import unnamed.FavoriteWork;
import unnamed.HashtagManager;
import unnamed.NetworkUtils;
import unnamed.BaseFragment;
import com.cocosw.bottomsheet.BottomSheet;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import unnamed.TrendingPagerAdapter;
import unnamed.WorkPageFragment;

public class ViewFacebookPagePostsInViewPagerActivity extends ActivityCallbacks implements View.OnClickListener, WorkPageFragment.PostFragmentEvents {

    /**
     * Static, so it outlives this activity; finishWithResult writes the pager index here when the
     * pager exists, and it stays -1 until then.
     */
    public static int lastViewedPosition = -1;
    /**
     * Preference key whose true value marks the pinch-to-zoom tutorial as already shown.
     */
    String pinchToZoomTutorialShownKey = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";
    FacebookPagePostsManager postsRepository;
    /**
     * This same list instance is handed to the adapter, so loadNextPage refills it in place rather
     * than replacing it.
     */
    ArrayList<FeedPost> posts;
    TrendingPagerAdapter pagerAdapter;
    ViewPager viewPager;
    TextView titleText;
    TextView positionStatusText;
    ViewGroup favoriteButtonLayout;
    View openPostButton;
    View shareButton;
    View editImageButton;
    /**
     * Start index, taken from the intent in setupPager and not changed on swipes; onItemSet
     * compares against it.
     */
    int currentPosition;
    /**
     * Covers the button panel while a favorite is in progress, the post's file is missing or its
     * preview failed.
     */
    View buttonPanelOverlay;
    View loadingNextPageIndicator;
    boolean isLoadingNextPage = false;
    /**
     * The running next-page request; both callbacks set it back to null.
     */
    ApiClient.JsonApiTask pageLoadRequest;
    /**
     * With dataChanged, decides in finishWithResult whether the result is RESULT_CANCELED or
     * RESULT_OK with extras.
     */
    boolean editRequested = false;
    boolean dataChanged = false;
    int restoredPagerIndex = -1;
    /**
     * Non-null only while the tutorial is showing; onBackPressed and showPinchToZoomTutorial both
     * test it.
     */
    private ShowcaseView showcaseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the framework restores no saved fragment state, so pages are rebuilt
        // from the repository.
        super.onCreate(null);
        setContentView(R.layout.activity_view_facebook_page_posts_in_view_pager);
        restoredPagerIndex = -1;
        // Reads back the index that onSaveInstanceState stored under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_VIEW_PAGER_INDEX"))
            restoredPagerIndex = savedInstanceState.getInt("CURRENT_VIEW_PAGER_INDEX");
        dataChanged = false;
        log("onCreate : " + currentPosition + " | " + restoredPagerIndex);
        initViews();
    }

    @Override
    protected void initViews() {
        initLoadingViews();
        initButtons();
        initTextViews();
        setupPager();

        // The 500 ms delay lets the pager lay out first; the runnable checks isFinishing because
        // setupPager may already have finished the activity.
        new Handler().postDelayed(new ShowTutorialRunnable(), 500);
    }

    class ShowTutorialRunnable implements Runnable {
        @Override
        public void run() {
            if (!isFinishing()) showPinchToZoomTutorial();
        }
    }


    @Override
    protected void initButtons() {
        // Set here because setupPager reads it, so initButtons has to run first.
        postsRepository = FacebookPagePostsManager.getInstance(getApplicationContext());
        favoriteButtonLayout = findViewById(R.id.llAddOrRemoveFavoriteButton);
        // All five buttons share onClick, which switches on the view id.
        favoriteButtonLayout.setOnClickListener(this);
        shareButton = findViewById(R.id.llShareButton);
        shareButton.setOnClickListener(this);
        openPostButton = findViewById(R.id.llOpenPostButton);
        openPostButton.setOnClickListener(this);
        editImageButton = findViewById(R.id.llEditImageButton);
        editImageButton.setOnClickListener(this);
        findViewById(R.id.imgBackButton).setOnClickListener(this);
    }

    @Override
    protected void initLoadingViews() {
        buttonPanelOverlay = findViewById(R.id.flButtonPanelLoadingOverlay);
        loadingNextPageIndicator = findViewById(R.id.flLoadingNextPageIndicator);
    }

    @Override
    protected void initTextViews() {
        titleText = findViewById(R.id.tvTitle);
        positionStatusText = findViewById(R.id.tvCurrentItemPositionStatus);
    }

    @Override
    protected void setupPager() {
        posts = new ArrayList<>();
        posts.addAll(postsRepository.getPagePosts());
        // With no posts the activity ends at once and viewPager stays null, so finishWithResult
        // leaves lastViewedPosition alone and returns RESULT_CANCELED.
        if (posts.size() == 0) {
            finishWithResult();
            return;
        }
        pagerAdapter = new TrendingPagerAdapter(getSupportFragmentManager(), posts);
        currentPosition = -1;
        if (getIntent() != null && getIntent().hasExtra("TRENDING_WORK_UNIQUE_ID")) {
            String uniqueId = getIntent().getStringExtra("TRENDING_WORK_UNIQUE_ID");
            if (uniqueId != null) {
                // indexOf gives -1 when the id matches no post in the list, which the next line
                // turns into page 0.
                currentPosition = posts.indexOf(postsRepository.getPagePostById(uniqueId));
            }
        }

        if (currentPosition == -1) currentPosition = 0;
        viewPager = findViewById(R.id.vpFacebookPagePosts);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to 20 pages on each side alive, so callbacks can arrive from fragments that are
        // not on screen.
        viewPager.setOffscreenPageLimit(20);
        viewPager.setCurrentItem(currentPosition);
        // Called directly because the page listener is added only after setCurrentItem, so the
        // first selection is never reported to it.
        refreshPageInfo();
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setOnTouchListener(new TouchInterceptListener());
        DisplayMetrics displayMetrics = FbbApplication.getDisplayMetrics();
        UserRegistrationManager deviceInfo = UserRegistrationManager.getInstance(getApplicationContext());
        // The pager height is the screen height minus 130 dp without ads or 200 dp with ads; on a
        // 1920 px screen where 130 dp is 390 px, the pager gets 1530 px. The cast requires the
        // pager's parent to be a LinearLayout.
        if (deviceInfo.isInterstitialRemovedForDevice()) {
            int maxHeight = displayMetrics.heightPixels - AppUtils.dpToPx(getApplicationContext(), 130f);
            log(maxHeight + " ==  max Height :   -- no ads ");
            ((LinearLayout.LayoutParams) (viewPager.getLayoutParams())).height = maxHeight;
        } else {
            int maxHeight = displayMetrics.heightPixels - AppUtils.dpToPx(getApplicationContext(), 200f);
            log(maxHeight + " ==  max Height :   -- with ads");
            ((LinearLayout.LayoutParams) (viewPager.getLayoutParams())).height = maxHeight;
        }
    }


    /**
     * Stops the parent from stealing swipes and pinches; returning false still lets the pager
     * handle the event itself.
     */
    class TouchInterceptListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // let the pager handle the gesture instead of its parent
            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    private void showPinchToZoomTutorial() {
        // Defaults to false, so the tutorial shows when the flag was never stored.
        boolean showTutorial = AppUtils.getBooleanPreference(ViewFacebookPagePostsInViewPagerActivity.this,
                pinchToZoomTutorialShownKey, false);
        if (!showTutorial && showcaseView == null) {
            // The flag is stored before the view is built, so an interrupted tutorial is not shown
            // again.
            AppUtils.putBooleanPreference(getApplicationContext(), pinchToZoomTutorialShownKey, true);
            Target target = new CenterPointProvider();
            showcaseView = new ShowcaseView.Builder(ViewFacebookPagePostsInViewPagerActivity.this)
                    .setTarget(target)
                    .setContentTitle(getResources().getString(R.string.pinchToZoomTutorialTitle))
                    .setContentText(getResources().getString(R.string.pinchToZoomTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .blockAllTouches()
                    .setShowcaseEventListener(new ShowcaseEventListener())
                    .build();

            // Places the tutorial's button at 120 by 40 dp, vertically centered against the left
            // edge with 30 dp margins on every side.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getApplicationContext(), 120f), AppUtils.dpToPx(ViewFacebookPagePostsInViewPagerActivity.this, 40f));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.setMargins(AppUtils.dpToPx(ViewFacebookPagePostsInViewPagerActivity.this, 30f), AppUtils.dpToPx(ViewFacebookPagePostsInViewPagerActivity.this, 30f), AppUtils.dpToPx(ViewFacebookPagePostsInViewPagerActivity.this, 30f), AppUtils.dpToPx(ViewFacebookPagePostsInViewPagerActivity.this, 30f));
            showcaseView.setButtonPosition(layoutParams);
        }
    }

    class ShowcaseEventListener implements OnShowcaseEventListener {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            log("onShowcaseViewHide");
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            // Clearing the field lets the next back press finish the activity instead of hiding
            // the tutorial.
            AppUtils.putBooleanPreference(getApplicationContext(), pinchToZoomTutorialShownKey, true);
            log("onShowcaseViewDidHide");
            ViewFacebookPagePostsInViewPagerActivity.this.showcaseView = null;
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            log("onShowcaseViewShow");
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent event) {

        }
    }

    /**
     * Points the tutorial at the horizontal center, one third down the screen; a 1080 by 1920
     * display gives (540, 640).
     */
    class CenterPointProvider implements Target {
        @Override
        public Point getPoint() {
            DisplayMetrics displayMetrics = FbbApplication.getDisplayMetrics();
            int x = displayMetrics.widthPixels / 2;
            int y = displayMetrics.heightPixels / 3;
            return new Point(x, y);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Blocks repeated taps while the action runs; every case except back makes the view
        // clickable again, and back finishes the activity.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.imgBackButton:
                finishWithResult();
                break;
            case R.id.llEditImageButton:
                requestEditAndFinish();
                v.setClickable(true);
                break;
            case R.id.llAddOrRemoveFavoriteButton:
                toggleFavorite();
                v.setClickable(true);
                break;
            case R.id.llShareButton:
                sharePost();
                v.setClickable(true);
                break;
            case R.id.llOpenPostButton:
                openPostOrLink();
                v.setClickable(true);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // While the tutorial is up, back only dismisses it.
        if (showcaseView != null) showcaseView.hide();
        else finishWithResult();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Stored under the key that onCreate reads back.
            outState.putInt("CURRENT_VIEW_PAGER_INDEX", viewPager.getCurrentItem());
        }
        log("onSaveInstanceState : " + outState);
    }

    private void requestEditAndFinish() {
        editRequested = true;
        finishWithResult();
    }

    private void finishWithResult() {

        if (viewPager != null) lastViewedPosition = viewPager.getCurrentItem();

        // With neither flag set, the activity ends with RESULT_CANCELED and no data. For example,
        // toggling a favorite and then pressing back gives RESULT_OK with RELOAD_FAVORITES_ON_EXIT
        // set to true.
        if (!dataChanged && !editRequested) {

            setResult(RESULT_CANCELED);
            finish();
            // Passing 0 for both animations closes the screen without a transition.
            overridePendingTransition(0, 0);
        } else {
            Intent result = new Intent();
            if (editRequested) {
                // Editing sends back the absolute path of the current post's file for the caller
                // to open.
                FeedPost work = pagerAdapter.getWork(viewPager.getCurrentItem());
                result.putExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR", editRequested);
                result.putExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH", work.getFile().getAbsolutePath());
            }
            if (dataChanged) {
                result.putExtra("RELOAD_FAVORITES_ON_EXIT", dataChanged);
            }
            setResult(RESULT_OK, result);
            finish();

            overridePendingTransition(0, 0);
        }
    }

    public void updateFavoriteButton(FeedPost post) {
        // Requires the favorite layout's child 0 to be an ImageView and child 1 to be a TextView.
        TextView favoriteCountText = (TextView) favoriteButtonLayout.getChildAt(1);
        favoriteCountText.setText(String.valueOf(post.getNumberOfFavorites()));

        if (post.isFavorite()) {
            ((ImageView) favoriteButtonLayout.getChildAt(0))
                    .setImageResource(R.drawable.ic_favorite_with_fill);
        } else {
            ((ImageView) favoriteButtonLayout.getChildAt(0))
                    .setImageResource(R.drawable.ic_favorite_border_only);
        }
    }

    public void toggleFavorite() {
        // The adapter may give no fragment for this index, hence the null check before delegating.
        WorkPageFragment fragment = (WorkPageFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment != null) fragment.toggleFavorite();
    }

    public void sharePost() {
        FeedPost post = pagerAdapter.getWork(viewPager.getCurrentItem());
        showShareMenu(post);
    }

    public void openReadMoreUrl(FeedPost post) {
        log("openReadMoreUrlOfFacebookPagePost : " + post);
        if (post.hasReadMoreButtonText()) {
            AppUtils.openUrl(getApplicationContext(), post.getReadMoreUrl());
        }
    }

    /**
     * Chooses in order: an app-update action, then the read-more link, then a facebook.com URL
     * opened as a Facebook post, and otherwise the URL in a browser.
     */
    public void openPostOrLink() {
        FeedPost post = pagerAdapter.getWork(viewPager.getCurrentItem());

        if (post.getErpUpdate() != null) {
            handleAppAction(post.getErpUpdate());
        } else if (post.hasReadMoreButtonText()) {
            openReadMoreUrl(post);
        } else if (post.getUrlToOpen().contains("facebook.com")) {
            AppUtils.openFacebookPost(getApplicationContext(),
                    post.getFacebookPostId(),
                    post.getUrlToOpen());
        } else {
            AppUtils.openUrl(getApplicationContext(), post.getUrlToOpen());
        }
    }

    private void handleAppAction(ErpUpdate update) {
        // Only these two update types lead to an action; any other type is just logged.
        switch (update.getType()) {
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                AppUtils.openPlayStore(getApplicationContext(), update.getAppPackageName());
                break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                AppUtils.openUrl(getApplicationContext(), update.getWebsiteUrl());
                break;
            default:
                log("doErpUpdateAction : default ");
                break;
        }
    }

    /**
     * Syncs the position label, favorite button, caption and overlay with the current page; on
     * page 3 of 10 the label reads 3/10.
     */
    private void refreshPageInfo() {
        FeedPost post = pagerAdapter.getWork(viewPager.getCurrentItem());
        if (positionStatusText != null)
            positionStatusText.setText((viewPager.getCurrentItem() + 1) + "/" + pagerAdapter.getCount());
        updateFavoriteButton(post);
        titleText.setText(HashtagManager.formatHashtagText(post.getCaption()));
        // A missing file keeps the overlay shown, since share and edit both use the file path.
        if (post.getFile().exists()) {
            WorkPageFragment fragment = (WorkPageFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment != null && fragment.favoriteInProgress) {
                buttonPanelOverlay.setVisibility(View.VISIBLE);
            } else {
                buttonPanelOverlay.setVisibility(View.GONE);
            }

        } else {
            buttonPanelOverlay.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public int getCurrentPosition() {
        // Returns -1 before the pager exists, for example when setupPager stopped early on an
        // empty list.
        return viewPager == null ? -1 : viewPager.getCurrentItem();
    }

    @Override
    public void onPreviewLoaded(FeedPost post) {
        // Each callback first checks the post against the current page, because offscreen
        // fragments report their own loads as well.
        if (pagerAdapter.getWork(viewPager.getCurrentItem()).equals(post)) {
            buttonPanelOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPreviewFailed(FeedPost post) {
        log("onOriginalImageLoadingErrorForFacebookPagePost : " + post);
        if (pagerAdapter.getWork(viewPager.getCurrentItem()).equals(post)) {
            buttonPanelOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWorkLoaded(FeedPost post, FavoriteWork work) {
        if (pagerAdapter.getWork(viewPager.getCurrentItem()).equals(post)) {
            refreshPageInfo();
            // Marks the data as changed so the caller gets RELOAD_FAVORITES_ON_EXIT when the
            // screen closes.
            dataChanged = true;
        }
    }

    @Override
    public void onFavoriteStarted(FeedPost post, boolean isFavorite) {
        // While a favorite is in progress, isFavorite true covers the panel and false uncovers it.
        if (pagerAdapter.getWork(viewPager.getCurrentItem()).equals(post)) {
            if (isFavorite) {
                buttonPanelOverlay.setVisibility(View.VISIBLE);
            } else {
                buttonPanelOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFavoriteChanged(FeedPost post, boolean isFavorite) {
        if (pagerAdapter.getWork(viewPager.getCurrentItem()).equals(post)) {
            buttonPanelOverlay.setVisibility(View.GONE);
            dataChanged = true;
        }
    }

    @Override
    public void onWorkUpdated(FeedPost post, FavoriteWork work) {
        if (pagerAdapter.getWork(viewPager.getCurrentItem()).equals(post)) {
            refreshPageInfo();
            dataChanged = true;
        }
    }

    @Override
    public void onReadMoreClicked(FeedPost post) {
        openReadMoreUrl(post);
    }

    @Override
    public void onItemSet(BaseFragment pageItem, int position) {
        super.onItemSet(pageItem, position);

        // Runs only for the start page. With currentPosition 5 it pauses page 3, starts page 4,
        // resumes page 5, stops page 6 and detaches page 7; indices below zero or past the end are
        // passed on unchanged.
        if (currentPosition == position && pagerAdapter != null) {
            pagerAdapter.pauseItem(currentPosition - 2);
            pagerAdapter.startItem(currentPosition - 1);
            pagerAdapter.resumeItem(currentPosition);
            pagerAdapter.stopItem(currentPosition + 1);
            pagerAdapter.detachItem(currentPosition + 2);
        }

    }


    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            refreshPageInfo();
            // Selecting the last page asks for more posts; with 10 posts, that is index 9.
            if (position + 1 == pagerAdapter.getCount()) {
                loadNextPage();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private void loadNextPage() {
        // No request starts when the repository reports no more pages or the network is down.
        if (postsRepository.hasMorePages() && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showLoadingIndicator();
            // Captured before the request, so the success callback knows how many pages existed
            // before the list grew.
            final int previousItemCount = pagerAdapter.getCount();
            pageLoadRequest = postsRepository.loadNextPagePosts(new FacebookPagePostsManager.PagePostsCallback() {
                @Override
                public void onSuccess(ArrayList<FeedPost> newPosts, int fetchedCount, int nextPageIndex) {
                    // Ignores a result that arrives after the screen has started closing.
                    if (!isFinishing()) {
                        hideLoadingIndicator();
                        // Refilling the shared list in place lets the adapter see the new posts.
                        posts.clear();
                        posts.addAll(postsRepository.getPagePosts());

                        // With 10 posts before loading, this passes 9, the index of the old last
                        // page.
                        pagerAdapter.shiftItemIds(previousItemCount - 1);

                        pageLoadRequest = null;
                        // Waits 500 ms before re-syncing the pages around the current one and the
                        // panel.
                        new Handler().postDelayed(new PagerRefreshRunnable(), 500);
                    }
                }

                @Override
                public void onError(String message) {
                    hideLoadingIndicator();
                    // The error message from the manager is shown in a short toast.
                    AppUtils.showShortToast(getApplicationContext(), "Error loading next page data : " + message);
                    pageLoadRequest = null;
                }

                class PagerRefreshRunnable implements Runnable {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            // Re-applies the start, resume and stop pattern that onItemSet uses,
                            // centered on the page now showing.
                            pagerAdapter.startItem(viewPager.getCurrentItem() - 1);
                            pagerAdapter.resumeItem(viewPager.getCurrentItem());
                            pagerAdapter.stopItem(viewPager.getCurrentItem() + 1);

                            refreshPageInfo();
                        }
                    }
                }
            });
        }
    }

    private void showLoadingIndicator() {
        isLoadingNextPage = true;
        loadingNextPageIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator() {
        isLoadingNextPage = false;
        loadingNextPageIndicator.setVisibility(View.GONE);
    }

    private void showShareMenu(FeedPost post) {
        // The sheet starts from an empty menu resource, and share targets are added to its menu
        // after build.
        BottomSheet.Builder builder = new BottomSheet.Builder(this)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each item id is mapped back to a share target; ids with no match do
                        // nothing.
                        if (post != null) {
                            log("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- " + String.valueOf(post));
                            ShareApps.ShareTarget target = ShareApps.findShareTargetById(item.getItemId());
                            if (target != null) {
                                // Grouped targets go through share, and the others through
                                // shareWithThisApp; both get the same file path and message.
                                if (target.grouped) {
                                    target.share(getApplicationContext(),
                                            post.getFile().getAbsolutePath(),
                                            post.getShareMessage(),
                                            true);

                                } else {
                                    target.shareWithThisApp(getApplicationContext(),
                                            post.getFile().getAbsolutePath(),
                                            post.getShareMessage(),
                                            true);
                                }
                            }
                        }
                        // Returning true marks the click as handled.
                        return true;
                    }
                })
                .title("Share Trending Image");

        BottomSheet dialog = builder.build();
        // Fills the built dialog's menu with the available share targets before it is shown.
        ShareApps.addShareMenuItems(getApplicationContext(), dialog.getMenu());
        dialog.show();
    }
}
