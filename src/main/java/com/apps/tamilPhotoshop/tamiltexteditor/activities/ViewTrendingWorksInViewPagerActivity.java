/*
 * Shows the trending works held by a shared manager as swipeable pages in a ViewPager, starting on
 * the work whose id arrives in the launching intent, with a button panel for favoriting, sharing
 * and opening the image in the editor. Each page selection refreshes the title, the position
 * counter, the favorite icon and count, and a loading overlay that covers the buttons. Selecting
 * the last page asks the manager for another page and refills the local list in place. Fragments
 * report image loading and favorite toggling through the TrendingFragmentEvents callbacks, which
 * only touch the UI when they concern the current page; any favorite change marks the result so
 * the caller can reload. A one-time pinch-to-zoom showcase is shown half a second after setup, and
 * leaving the activity returns RESULT_OK with editor or reload extras, or RESULT_CANCELED when
 * neither applies.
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

import com.cocosw.bottomsheet.BottomSheet;
import unnamed.ActivityCallbacks;
import unnamed.BaseFragment;
import unnamed.FavoriteWork;
import unnamed.ApiClient;
import unnamed.HashtagManager;
import unnamed.NetworkUtils;
import unnamed.AppUtils;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.Target;
import unnamed.ShareApps;
import unnamed.TrendingWork;
import unnamed.TrendingWorkFragment;
import unnamed.TrendingWorksManager;
import unnamed.UserRegistrationManager;
import unnamed.WorkPagerAdapter;

/**
 * Also acts as the fragments' event sink: each TrendingWorkFragment calls back here to report load
 * and favorite progress for its own work.
 */
public class ViewTrendingWorksInViewPagerActivity extends  ActivityCallbacks implements View.OnClickListener, TrendingWorkFragment.TrendingFragmentEvents {
    TrendingWorksManager trendingManager;
    ViewPager viewPager;
    TextView titleView,positionStatusView;
    WorkPagerAdapter pagerAdapter;
    ArrayList<TrendingWork> works;
    ViewGroup favoriteContainer;
    View shareButton,editImageButton;
    View buttonPanelLoadingOverlay,nextPageIndicator;
    int currentPosition;
    /**
     * Written with the pager index in finishWithResult, so it is -1 until a first exit; being
     * static, it is shared by every instance and outlives this activity.
     */
    public static int lastViewedPosition = -1;
    /**
     * Preference key set to true both when the tutorial is built and when it is hidden, so later
     * launches skip the tutorial while the stored flag stays true.
     */
    String pinchTutorialKey = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";
    /**
     * Non-null only while the tutorial is on screen; onBackPressed uses it to hide the tutorial
     * instead of finishing, and onShowcaseViewDidHide clears it.
     */
    private ShowcaseView showcaseView;

    /**
     * Set only by finishAndOpenEditor, right before finishWithResult reads it to add the editor
     * extras.
     */
    boolean openInEditor = false;
    /**
     * Set by any favorite callback for the current work and read in finishWithResult to decide
     * between RESULT_OK and RESULT_CANCELED.
     */
    boolean favoritesChanged = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_trending_works_in_view_pager);
  favoritesChanged = false;
        logMessage("onCreate : "+currentPosition);
        // Everything the pager needs is looked up in initializeActivity, so setupPager sees the
        // manager and views already assigned.
        initializeActivity();
    }



    @Override
    protected void initializeActivity() {
        // Order matters: initButtons assigns trendingManager and favoriteContainer, and the
        // loading and title views must exist, before setupPager reads the manager and calls
        // updateCurrentItemUi.
        findLoadingViews();
        initButtons();
        findTitleViews();
        setupPager();
        // The 500 ms delay lets the pager lay out first; the runnable checks isFinishing so a
        // quickly closed activity builds no tutorial.
        new Handler().postDelayed(new TutorialShowRunnable(),500);
    }

    private void showPinchToZoomTutorial() {
        if(AppUtils.getBooleanPreference(this,pinchTutorialKey,false)){
            // ignore tutorial
        }else {
            if(showcaseView == null) {
                // The flag is stored before the showcase is built, so even if the activity closes
                // mid-tutorial it will not be shown again.
                AppUtils.putBooleanPreference(getApplicationContext(),pinchTutorialKey,true);
                showcaseView = new ShowcaseView.Builder(this)
                        .setTarget(new ShowcasePositionProvider())
                        .setContentTitle(getResources().getString(R.string.pinchToZoomTutorialTitle))
                        .setContentText(getResources().getString(R.string.pinchToZoomTutorialDescription))
                        .setStyle(R.style.CustomShowcaseTheme)
                        .blockAllTouches()
                        .setShowcaseEventListener(new ShowcaseListenerImpl()).build();
                // position the showcase button
                RelativeLayout.LayoutParams params  = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getApplicationContext(),120),AppUtils.dpToPx(this,40));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                int margin = AppUtils.dpToPx(this,30);
                params.setMargins(margin,margin,margin,margin);
                showcaseView.setButtonPosition(params);
             }else{
                // already showing
            }
        }
    }



    /**
     * Highlights the point at the horizontal center and one third down the screen; for a 1080x1920
     * display that is (540, 640).
     */
    class ShowcasePositionProvider implements Target{

        @Override
        public Point getPoint() {
            DisplayMetrics metrics = FbbApplication.getDisplayMetrics();
            return new Point(metrics.widthPixels/2,metrics.heightPixels/3);
        }
    }


    class TutorialShowRunnable implements Runnable{

        @Override
        public void run() {
            if(!isFinishing()) {
                showPinchToZoomTutorial();
            }
        }
    }

    class ShowcaseListenerImpl implements OnShowcaseEventListener {

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            logMessage("onShowcaseViewHide");
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            // Stores the flag again on hide, keeping it set even if the earlier write was lost.
            AppUtils.putBooleanPreference(getApplicationContext(),pinchTutorialKey,true);
            logMessage("onShowcaseViewDidHide");
            // Clearing the field lets the next back press finish the activity instead of trying to
            // hide a tutorial that is gone.
            ViewTrendingWorksInViewPagerActivity.this.showcaseView = null;
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            logMessage("onShowcaseViewShow");
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent event) {

        }
    }
    @Override
    protected void initButtons() {
        // The manager is a shared instance, so the works list and paging state seen here are the
        // same ones other screens load into.
        trendingManager = TrendingWorksManager.getInstance(getApplicationContext());
        favoriteContainer = findViewById(R.id.llAddOrRemoveFavoriteButton);
        favoriteContainer.setOnClickListener(this);
        shareButton = findViewById(R.id.llShareButton);
        shareButton.setOnClickListener(this);
        editImageButton = findViewById(R.id.llEditImageButton);
        editImageButton.setOnClickListener(this);
        findViewById(R.id.imgBackButton).setOnClickListener(this);

    }

    @Override
    protected void findLoadingViews() {
        buttonPanelLoadingOverlay = findViewById(R.id.flButtonPanelLoadingOverlay);
        nextPageIndicator = findViewById(R.id.flLoadingNextPageIndicator);
    }

    @Override
    protected void findTitleViews() {
        titleView = findViewById(R.id.tvTitle);
        positionStatusView = findViewById(R.id.tvCurrentItemPositionStatus);
    }

    @Override
    protected void setupPager() {
      // A copy of the manager's works; this same list object goes to the adapter, and loadNextPage
      // refills it with clear and addAll rather than replacing it.
      works = new ArrayList<>();
      works.addAll(trendingManager.getWorks());
      pagerAdapter = new WorkPagerAdapter(getSupportFragmentManager(),works);
        currentPosition = -1;
      if(getIntent() != null){
          if(getIntent().hasExtra("TRENDING_WORK_UNIQUE_ID")) {
              String workId = getIntent().getStringExtra("TRENDING_WORK_UNIQUE_ID");
              if(workId != null){
                  // indexOf returns -1 when the id is not found in the list, which the check below
                  // turns into page 0.
                  currentPosition = works.indexOf(trendingManager.getWorkById(workId));
              }
          }
      }
      if(currentPosition == -1){
          currentPosition = 0;
      }
        viewPager = findViewById(R.id.vpTrendingWorks);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to 20 pages on each side of the current one alive, so fragments other than the
        // visible one keep sending events here.
        viewPager.setOffscreenPageLimit(20);
        // The page is chosen before the change listener is attached, so onPageSelected does not
        // fire for it; updateCurrentItemUi is called directly instead.
        viewPager.setCurrentItem(currentPosition);
        updateCurrentItemUi();
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setOnTouchListener(new PagerTouchListener());
        DisplayMetrics metrics = FbbApplication.getDisplayMetrics();
        // The pager height is the screen height minus 130 dp when interstitials are removed, or
        // minus 200 dp otherwise; if 200 dp converts to 600 px on a 1920 px screen, the pager gets
        // 1320 px. The cast assumes the pager sits in a LinearLayout.
        if(UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemovedForDevice()){
            int maxHeight  = metrics.heightPixels - AppUtils.dpToPx(getApplicationContext(),130);
            logMessage(maxHeight+" ==  max Height :   -- no ads ");
            ((LinearLayout.LayoutParams) viewPager.getLayoutParams()).height = maxHeight;
        }else{
            int maxHeight  = metrics.heightPixels - AppUtils.dpToPx(getApplicationContext(),200);
            logMessage(maxHeight+" ==  max Height :   -- with ads");
            ((LinearLayout.LayoutParams) viewPager.getLayoutParams()).height = maxHeight;

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
       // Disabling the view blocks a second tap while the action runs; each case except back
       // re-enables it, and back does not need to because the activity finishes.
       view.setClickable(false);
        switch (view.getId()){
            case R.id.imgBackButton:
                finishWithResult();
                break;
            case R.id.llEditImageButton:
                finishAndOpenEditor();
                view.setClickable(true);
                break;
            case R.id.llAddOrRemoveFavoriteButton:
                favoriteCurrentWork();
                view.setClickable(true);
                break;
            case R.id.llShareButton:
                shareCurrentWork();
                view.setClickable(true);
                break;
        }

    }
    @Override
    public void onBackPressed() {
        // While the tutorial is showing, back only dismisses it.
        if(showcaseView != null){
            showcaseView.hide();
        }else {
            finishWithResult();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {


    }

    private void finishAndOpenEditor(){
        openInEditor = true;
        finishWithResult();
    }
    private void finishWithResult(){
        // Stored before finishing so the caller can later read which page was last shown.
        lastViewedPosition = viewPager.getCurrentItem();
        // RESULT_OK is sent only when there is something for the caller to do: open the current
        // work's file in the editor, reload favorites, or both.
        if(favoritesChanged || openInEditor ) {
            Intent data = new Intent();
            if(openInEditor){
                // The editor receives the absolute path of the file behind the page that is
                // visible at exit.
                TrendingWork work = pagerAdapter.getWork(viewPager.getCurrentItem());
                data.putExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR",openInEditor);
                data.putExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH",work.getFile().getAbsolutePath());
            }
            if(favoritesChanged){
                data.putExtra("RELOAD_FAVORITES_ON_EXIT", favoritesChanged);
            }
            setResult(RESULT_OK, data);
            finish();
            // overridePendingTransition(0, 0) right after finish turns off the exit animation in
            // both branches.
            overridePendingTransition(0,0);
        }else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }


    }
    /**
     * Expects the favorite container's first child to be the heart ImageView and its second child
     * the count TextView.
     */
    public void updateFavoriteState(TrendingWork trendingWork){

       ((TextView) favoriteContainer.getChildAt(1)).setText(String.valueOf(trendingWork.getNumberOfFavorites()));
        if(trendingWork.isFavorite()){
            ((ImageView)favoriteContainer.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
        }else{
            ((ImageView)favoriteContainer.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
        }
    }
    public void favoriteCurrentWork(){

        // The adapter's fragment for the current page does the toggling; its progress comes back
        // through onSaveToggleStarted and onSaveStateChanged.
        TrendingWorkFragment currentFragment = (TrendingWorkFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                 if(currentFragment != null){
                     currentFragment.toggleSaved();
                 }
    }

    public void shareCurrentWork(){
        TrendingWork work = pagerAdapter.getWork(viewPager.getCurrentItem());
        showShareMenu(work);
    }

    private void updateCurrentItemUi(){
        // Refreshes the panel for the current page; for the third of 25 pages the status reads
        // "3/25".
        TrendingWork trendingWork = pagerAdapter.getWork(viewPager.getCurrentItem());
        if(positionStatusView != null){
            positionStatusView.setText((viewPager.getCurrentItem()+1)+"/"+pagerAdapter.getCount());
        }
        updateFavoriteState(trendingWork);
        titleView.setText(HashtagManager.joinHashtagNames(trendingWork.getHashtags()));
        // The overlay stays up while the image file is missing or the fragment still has a request
        // running, so the buttons cannot act on a work that is not ready.
        if(trendingWork.getFile().exists()){
          TrendingWorkFragment currentFragment = (TrendingWorkFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            if(currentFragment != null && currentFragment.requestInProgress){
                buttonPanelLoadingOverlay.setVisibility(View.VISIBLE);
            }else{
                buttonPanelLoadingOverlay.setVisibility(View.GONE);

            }
        }else{
            buttonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public int getCurrentPosition() {
        // Returns -1 before setupPager has assigned the pager.
        return viewPager == null ? -1 : viewPager.getCurrentItem();
    }

    @Override
    public void onImageShown(TrendingWork work) {
          // Callbacks from offscreen fragments are ignored here; only the work on the visible page
          // changes the overlay.
          if(pagerAdapter.getWork(viewPager.getCurrentItem()).equals(work)){
              buttonPanelLoadingOverlay.setVisibility(View.GONE);
          }
    }

    @Override
    public void onImageHidden(TrendingWork work) {
        logMessage("onOriginalImageLoadingErrorForTrendingWork : "+work);
        if(pagerAdapter.getWork(viewPager.getCurrentItem()).equals(work)) {
            buttonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFavoriteRemoved(TrendingWork work, FavoriteWork favoriteWork) {
        if(pagerAdapter.getWork(viewPager.getCurrentItem()).equals(work)) {
           // Redraws the favorite count and icon for the current work and marks the result so the
           // caller reloads favorites.
           updateCurrentItemUi();
            favoritesChanged = true;
        }
    }

    @Override
    public void onSaveToggleStarted(TrendingWork work, boolean makeFavorite) {
        if(pagerAdapter.getWork(viewPager.getCurrentItem()).equals(work)) {
            // Adding a favorite covers the buttons until onSaveStateChanged arrives, while
            // removing one leaves them usable at once.
            if(makeFavorite) {
                buttonPanelLoadingOverlay.setVisibility(View.VISIBLE);
            }else{
                buttonPanelLoadingOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveStateChanged(TrendingWork work, boolean isMadeFavorite) {
        if(pagerAdapter.getWork(viewPager.getCurrentItem()).equals(work)) {
                // The toggle finished, so the overlay is removed and the result is marked as
                // changed.
                buttonPanelLoadingOverlay.setVisibility(View.GONE);
                favoritesChanged = true;
        }
    }

    @Override
    public void onFavoriteAdded(TrendingWork work, FavoriteWork favoriteWork) {
        if(pagerAdapter.getWork(viewPager.getCurrentItem()).equals(work)) {
            updateCurrentItemUi();
            favoritesChanged = true;

        }
    }


    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateCurrentItemUi();
            // Selecting the last page starts the next page load; with 20 works, reaching index 19
            // triggers it.
            if(position+1 == pagerAdapter.getCount()){
                loadNextPage();
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public void onItemSet(BaseFragment fragment,int index) {
        super.onItemSet(fragment,index);
        if(currentPosition == index) {
            if (pagerAdapter != null) {
                pagerAdapter.pauseItem(currentPosition - 2);
                pagerAdapter.startItem(currentPosition - 1);
                pagerAdapter.resumeItem(currentPosition);
                pagerAdapter.stopItem(currentPosition + 1);
                pagerAdapter.detachItem(currentPosition + 2);

            }
        }
    }
    ApiClient.JsonApiTask nextPageRequest;
    boolean loadingNextPage = false;

    class PagerTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Stops parent views from taking over the touch stream so swipes and pinches reach the
            // pager; returning false leaves the event to the pager's own handling.
            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }
    private void loadNextPage(){
       // Does nothing when the manager reports no more pages or the network is unavailable.
       if(!trendingManager.hasMorePages() || !NetworkUtils.isNetworkAvailable(getApplicationContext())){

       }else {
           showLoadingIndicator();
           // Captured before the request so the success handler knows where the old pages ended;
           // with 20 pages before, shiftItemIds receives 19.
           final int pageCountBefore = pagerAdapter.getCount();
           nextPageRequest = trendingManager.loadNextPage(new TrendingWorksManager.TrendingListener() {
               @Override
               public void onSuccess(ArrayList<TrendingWork> works, int fetchedRecords, int nextPageIndex) {

                   if (!isFinishing()) {
                       hideLoadingIndicator();
                      // Refilled in place so the adapter, which holds this list, sees the new
                      // works.
                      ViewTrendingWorksInViewPagerActivity.this.works.clear();
                      ViewTrendingWorksInViewPagerActivity.this.works.addAll(trendingManager.getWorks());
                       pagerAdapter.shiftItemIds(pageCountBefore - 1);
                       nextPageRequest = null;
                       // After 500 ms the neighbors around the current page are restarted and the
                       // panel is refreshed for the enlarged list.
                       new Handler().postDelayed(new ReloadAfterLoadRunnable(),500);
                   }
               }

               @Override
               public void onError(String message) {
                   // Unlike onSuccess, this path does not check isFinishing before touching the
                   // indicator.
                   hideLoadingIndicator();
                   AppUtils.showShortToast(getApplicationContext(), "Error loading next page data : " + message);
                   nextPageRequest = null;
               }
               class ReloadAfterLoadRunnable implements Runnable{

                   @Override
                   public void run() {
                       if(!isFinishing()) {
                           pagerAdapter.startItem(viewPager.getCurrentItem() - 1);
                           pagerAdapter.resumeItem(viewPager.getCurrentItem());
                           pagerAdapter.stopItem(viewPager.getCurrentItem() + 1);
                           updateCurrentItemUi();
                       }
                   }
               }
           });
       }
    }

    private void showLoadingIndicator() {
        // loadingNextPage mirrors the visibility of the next-page indicator.
        loadingNextPage = true;
        nextPageIndicator.setVisibility(View.VISIBLE);
    }

    private void hideLoadingIndicator() {
        loadingNextPage =  false;
        nextPageIndicator.setVisibility(View.GONE);
    }

    private void showShareMenu(final TrendingWork work){
        // The sheet starts from an empty menu; ShareApps fills it with share targets before it is
        // shown, and each click is matched back to a target by its item id.
        BottomSheet actionMenu = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(work != null) {
                    logMessage("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- " + work);
                    ShareApps.ShareTarget shareTarget = ShareApps.findShareTargetById(item.getItemId());
                    if (shareTarget != null) {
                        // Grouped targets go through share, the others through shareWithThisApp;
                        // both receive the work's file path and share message.
                        if (shareTarget.grouped) {
                            shareTarget.share(getApplicationContext(), work.getFile().getAbsolutePath(), work.getShareMessage(), true);
                        } else {
                            shareTarget.shareWithThisApp(getApplicationContext(), work.getFile().getAbsolutePath(), work.getShareMessage(), true);
                        }
                    }
                }
                return true;
            }
        }).title("Share Trending Image").build();
        ShareApps.addShareMenuItems(getApplicationContext(),actionMenu.getMenu());
        actionMenu.show();
    }
}
