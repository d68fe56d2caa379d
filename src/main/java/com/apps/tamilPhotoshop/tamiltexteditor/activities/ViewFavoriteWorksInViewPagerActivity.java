/*
 * Shows the stored favourites from TrendingFavoriteManager one per page in a ViewPager, starting
 * at the favourite whose id came in the intent. A header (position, hashtags, favourite count) and
 * a loading overlay over the button panel are kept in step with the page shown. A page change
 * updates currentPosition, runs moveWindow over the adapter and refreshes the header. The pages
 * call back through FavoriteFragmentEvents to re-run moveWindow and to toggle the overlay. The
 * screen is closed only through finishWithResult, which picks RESULT_OK only when an Intent is
 * given.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;

import unnamed.ActivityCallbacks;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.FavoritePagerAdapter;
import unnamed.FavoritePhotoFragment;
import unnamed.FavoriteWork;
import unnamed.HashtagManager;
import unnamed.ShareApps;
import unnamed.TrendingFavoriteManager;

/**
 * Pager over the stored favourites, opened at the tapped one (request 2006). Share, delete and
 * edit act on the favourite shown; delete and edit end the screen with IS_FAVORITE_WORK_DELETED or
 * OPEN_FAVORITE_WORK_IN_EDITOR for MainActivity.
 */
public class ViewFavoriteWorksInViewPagerActivity extends ActivityCallbacks implements View.OnClickListener, FavoritePhotoFragment.FavoriteFragmentEvents {
    /**
     * Shared by the pager setup and the delete path; taken from the application context in
     * initializeActivity.
     */
    TrendingFavoriteManager favoriteManager;
    ViewPager viewPager;
    TextView titleView, positionStatusView;
    FavoritePagerAdapter pagerAdapter;
    ArrayList<FavoriteWork> works;
    ViewGroup favoriteContainer;
    View buttonPanelLoadingOverlay;
    /**
     * Index of the page last reported by the pager. setupPager sets it to the start page,
     * onPageSelected moves it, and onItemSet compares against it.
     */
    int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in the page posts viewer, the framework restores no pages here: they hold their
        // favourite only in a field, so the pager makes them again (the shown page comes back
        // with the pager's own saved state).
        super.onCreate(null);
        // The favourites viewer has the trending viewer's panel: its heart removes the favourite.
        setContentView(R.layout.activity_view_trending_works_in_view_pager);
        initializeActivity();
    }

    @Override
    protected void initializeActivity() {
        favoriteManager = TrendingFavoriteManager.getInstance(getApplicationContext());
        buttonPanelLoadingOverlay = findViewById(R.id.flButtonPanelLoadingOverlay);
        favoriteContainer = findViewById(R.id.llAddOrRemoveFavoriteButton);
        favoriteContainer.setOnClickListener(this);
        findViewById(R.id.llShareButton).setOnClickListener(this);
        findViewById(R.id.llEditImageButton).setOnClickListener(this);
        findViewById(R.id.imgBackButton).setOnClickListener(this);
        titleView = findViewById(R.id.tvTitle);
        positionStatusView = findViewById(R.id.tvCurrentItemPositionStatus);
        setupPager();
    }

    @Override
    protected void setupPager() {
        works = favoriteManager.getFavorites();
        // With no favourites the screen closes as cancelled before the adapter or pager is made.
        // pagerAdapter and viewPager then stay null, which onItemSet and getCurrentPosition allow
        // for.
        if (works.size() == 0) {
            finishWithResult(null);
            return;
        }
        pagerAdapter = new FavoritePagerAdapter(getSupportFragmentManager(), works);
        currentPosition = -1;
        // The id is looked up through the manager, then searched for in this same list by indexOf,
        // so a missing extra or an id not in the list leaves -1.
        String workId = getIntent().getStringExtra("TRENDING_WORK_UNIQUE_ID");
        if (workId != null) {
            currentPosition = works.indexOf(favoriteManager.getFavoriteByUniqueId(workId));
        }
        // An unknown start falls back to the first favourite; a stale or absent id opens page 0.
        if (currentPosition == -1) {
            currentPosition = 0;
        }
        viewPager = findViewById(R.id.vpTrendingWorks);
        viewPager.setAdapter(pagerAdapter);
        // Pages within 20 of the shown one keep their fragments, so which of them hold a picture
        // is set by moveWindow rather than by the pager.
        viewPager.setOffscreenPageLimit(20);
        // The listener is added only after setCurrentItem, and the header is filled here by hand,
        // so no onPageSelected runs for the start page. Its moveWindow comes only from onItemSet.
        viewPager.setCurrentItem(currentPosition);
        updateCurrentItemUi();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                moveWindow();
                updateCurrentItemUi();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBackButton:
                finishWithResult(null);
                break;
            case R.id.llEditImageButton:
                Intent data = new Intent();
                data.putExtra("OPEN_FAVORITE_WORK_IN_EDITOR", true);
                // MainActivity receives the shown favourite's file path to open in the editor; the
                // favourite itself stays stored.
                data.putExtra("OPEN_FAVORITE_WORK_IN_EDITOR_FILE_ABSOLUTE_PATH", currentWork().getFile().getAbsolutePath());
                finishWithResult(data);
                break;
            case R.id.llAddOrRemoveFavoriteButton:
                deleteCurrentWork();
                break;
            case R.id.llShareButton:
                showShareMenu(currentWork());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult(null);
    }

    private void finishWithResult(Intent data) {
        // Null data means a plain close, which is RESULT_CANCELED with no extras; any given Intent
        // is returned with RESULT_OK.
        setResult(data == null ? RESULT_CANCELED : RESULT_OK, data);
        finish();
        // Called after finish so the screen closes without a transition animation.
        overridePendingTransition(0, 0);
    }

    private FavoriteWork currentWork() {
        // Reads the pager's own current item rather than currentPosition, so it may only be called
        // once setupPager has made the pager.
        return pagerAdapter.getWork(viewPager.getCurrentItem());
    }

    /** As the favourites list's heart: unmarked on the server, then its row and file removed. */
    private void deleteCurrentWork() {
        // The work is captured before the async calls, so a swipe while they run doesn't change
        // which favourite is removed.
        final FavoriteWork work = currentWork();
        // The overlay blocks the panel until a callback answers; each failure path hides it again.
        buttonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        favoriteManager.setTrendingWorkFavoriteStatus(work, false, new TrendingFavoriteManager.FavoriteCallback() {
            @Override
            public void onSuccess() {
                // The local row and file are removed only after the server call succeeded. A
                // server error leaves the favourite stored and shows its message.
                favoriteManager.removeFavoriteAsync(work, new TrendingFavoriteManager.RemoveFavoriteCallback() {
                    @Override
                    public void onSuccess() {
                        finishWithResult(new Intent().putExtra("IS_FAVORITE_WORK_DELETED", true));
                    }

                    @Override
                    public void onFailure() {
                        // A failed local removal only uncovers the panel, with no message.
                        buttonPanelLoadingOverlay.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(String error) {
                buttonPanelLoadingOverlay.setVisibility(View.GONE);
                AppUtils.showShortToast(getApplicationContext(), error);
            }
        });
    }

    private void updateCurrentItemUi() {
        FavoriteWork work = currentWork();
        // For example, page index 0 of 5 favourites reads 1/5.
        positionStatusView.setText((viewPager.getCurrentItem() + 1) + "/" + pagerAdapter.getCount());
        ((TextView) favoriteContainer.getChildAt(1)).setText(String.valueOf(work.getNumberOfFavorites()));
        ((ImageView) favoriteContainer.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
        titleView.setText(HashtagManager.joinHashtagNames(work.getHashtags()));
        // A favourite whose file isn't on disk keeps the panel covered until onImageShown uncovers
        // it.
        buttonPanelLoadingOverlay.setVisibility(work.getFile().exists() ? View.GONE : View.VISIBLE);
    }

    /** The current page shows its picture, its neighbours get theirs ready, pages further off drop theirs. */
    private void moveWindow() {
        pagerAdapter.pauseItem(currentPosition - 2);
        pagerAdapter.startItem(currentPosition - 1);
        pagerAdapter.resumeItem(currentPosition);
        pagerAdapter.stopItem(currentPosition + 1);
        pagerAdapter.detachItem(currentPosition + 2);
    }

    @Override
    public void onItemSet(BaseFragment fragment, int index) {
        // Only a report from the page at the current position re-runs the window, and only once
        // the adapter exists.
        if (currentPosition == index && pagerAdapter != null) {
            moveWindow();
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns -1 while the pager isn't set, as when the list was empty.
        return viewPager == null ? -1 : viewPager.getCurrentItem();
    }

    @Override
    public void onImageShown(FavoriteWork work) {
        // Only the shown favourite's picture toggles the overlay; neighbouring pages that load or
        // drop theirs leave it alone.
        if (currentWork().equals(work)) {
            buttonPanelLoadingOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onImageHidden(FavoriteWork work) {
        if (currentWork().equals(work)) {
            buttonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void showShareMenu(final FavoriteWork work) {
        // The sheet starts from an empty menu that ShareApps fills below, and a click maps the
        // item id back to its share target.
        BottomSheet actionMenu = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ShareApps.ShareTarget shareTarget = ShareApps.findShareTargetById(item.getItemId());
                // An id with no matching target does nothing, yet the click is still consumed by
                // returning true.
                if (shareTarget != null) {
                    // Grouped targets go through share and the others through shareWithThisApp;
                    // both get the file path and the favourite's share message.
                    if (shareTarget.grouped) {
                        shareTarget.share(getApplicationContext(), work.getFile().getAbsolutePath(), work.getShareMessage(), true);
                    } else {
                        shareTarget.shareWithThisApp(getApplicationContext(), work.getFile().getAbsolutePath(), work.getShareMessage(), true);
                    }
                }
                return true;
            }
        }).title("Share Favorite Image").build();
        ShareApps.addShareMenuItems(getApplicationContext(), actionMenu.getMenu());
        actionMenu.show();
    }
}
