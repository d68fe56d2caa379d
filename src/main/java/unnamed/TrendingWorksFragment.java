/*
 * Shows trending works as a paged, two-column grid that can be filtered by hashtags, a date range
 * and a sort order. setupFragment builds the data, the grid and the filter bar in a fixed order,
 * then loadTrendingWorks fetches the first page through TrendingWorksManager. Scrolling to the
 * bottom calls loadNextPage, which copies the manager's accumulated list into the shared works
 * list. The filter dialog, the refresh button and pull-to-refresh all go through applyFilter,
 * which stores the filter and reloads from the first page. Taps on a work and favourite changes
 * are passed to the host activity through WorkCallbacks.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;

public class TrendingWorksFragment extends BaseFragment {

    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;

    /**
     * This same list instance is handed to the adapter, so clearing or filling it here changes
     * what the grid shows.
     */
    ArrayList<TrendingWork> works;
    TrendingWorkAdapter2 worksAdapter;
    TrendingWorksManager trendingManager;
    TrendingFavoriteManager favoriteManager;

    /**
     * Assigned in onAttach by casting the host activity, so the host must implement WorkCallbacks
     * or the cast throws ClassCastException.
     */
    WorkCallbacks callbacks;
    SearchFilterDialogFragment filterDialog;

    /**
     * The current filter, created in bindViews and sent both to the filter dialog and to
     * loadFirstPage.
     */
    ArrayList<HashTag> selectedTags;
    TrendingWorksManager.DateRange dateRange;
    TrendingWorksManager.SortOrder orderBy;
    boolean hasFilter;

    StaggeredGridLayoutManager layoutManager;
    /**
     * Non-null while a page request is in flight; each callback sets it back to null.
     */
    ApiClient.JsonApiTask pendingRequest;

    public TextView tagsText;
    TextView orderByText;
    TextView pagerInfoText;
    View searchIcon, refreshButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(inflater, container);
        setupFragment();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_trending_works, container, false);
        return rootView;
    }

    @Override
    protected void setupFragment() {
        // Order matters: initData creates works before the adapter takes it, and setupRecyclerView
        // and bindViews create swipeRefresh, worksAdapter and refreshButton, which
        // loadTrendingWorks uses at once.
        initData();
        setupReadMore();
        setupRecyclerView();
        bindViews();

        loadTrendingWorks();
    }

    @Override
    protected void initData() {
        trendingManager = TrendingWorksManager.getInstance(getActivity());
        favoriteManager = TrendingFavoriteManager.getInstance(getActivity());

        works = new ArrayList<TrendingWork>();
        // Starts from the manager's cached works, but loadTrendingWorks clears the list straight
        // after.
        works.addAll(trendingManager.getWorks());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (WorkCallbacks) activity;
    }

    protected void bindViews() {
        selectedTags = new ArrayList<HashTag>();

        // Default filter: month range, latest first, with filtering on and no tags.
        dateRange = TrendingWorksManager.DateRange.MONTH;
        orderBy = TrendingWorksManager.SortOrder.LATEST_FIRST;
        hasFilter = true;

        searchIcon = rootView.findViewById(R.id.imgFilterAreaSearchIcon);
        refreshButton = rootView.findViewById(R.id.imgRefreshButton);
        tagsText = (TextView) rootView.findViewById(R.id.tvHashtagsToFilter);
        pagerInfoText = (TextView) rootView.findViewById(R.id.tvPagerInfo);
        orderByText = (TextView) rootView.findViewById(R.id.tvOrderByTypeAndFilterDateRange);


        tagsText.setText("Click Here To Choose Tags");
        pagerInfoText.setText("");
        // The label reads as "<sort label>, <date label>", the same format applyFilter writes
        // later.
        orderByText.setText(orderBy.getLabel() + ", " + dateRange.getLabel());


        // Tapping the tags, sort label, item count or search icon opens the filter dialog; only
        // the refresh button reloads with the current filter.
        tagsText.setOnClickListener(new TagsClickListener());
        orderByText.setOnClickListener(new OrderByClickListener());
        pagerInfoText.setOnClickListener(new PagerInfoClickListener());
        searchIcon.setOnClickListener(new SearchClickListener());
        refreshButton.setOnClickListener(new RefreshClickListener());
    }

    class TagsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v2) {
            showFilterDialog();
        }
    }

    class OrderByClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v2) {
            showFilterDialog();
        }
    }

    class PagerInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v2) {
            showFilterDialog();
        }
    }

    class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v2) {
            showFilterDialog();
        }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v2) {
            refreshWithFilter();
        }
    }

    private void showItemCount(int posCount, int allCount) {
        // Only the first count is shown, so a result of 20 reads "20 Items ".
        pagerInfoText.setText(posCount + " Items ");
    }

    private void applyFilter(ArrayList<HashTag> selectedTags2, TrendingWorksManager.DateRange dateRange2, TrendingWorksManager.SortOrder orderBy2, boolean hasFilter2) {
        // The new tags are copied first because refreshWithFilter passes the selectedTags field
        // itself; clearing selectedTags before copying would then empty the source too.
        ArrayList<HashTag> newList = new ArrayList<HashTag>();
        newList.addAll(selectedTags2);

        selectedTags.clear();
        selectedTags.addAll(newList);

        dateRange = dateRange2;
        orderBy = orderBy2;
        hasFilter = hasFilter2;

        // An empty tag list restores the prompt text instead of an empty label.
        String tagText = selectedTags2.size() == 0 ? "Click Here To Choose Tags" : HashtagManager.joinHashtagNames(selectedTags2);
        tagsText.setText(tagText);
        orderByText.setText(orderBy2.getLabel() + ", " + dateRange2.getLabel());

        // Every filter change, even one that keeps the same values, reloads from the first page.
        loadTrendingWorks();
    }

    protected void showFilterDialog() {
        FilterDialogListener listener = new FilterDialogListener();
        // The dialog opens with the current filter, and its result comes back through
        // FilterDialogListener.
        filterDialog = SearchFilterDialogFragment.newInstance(selectedTags, dateRange, orderBy, hasFilter, listener);
        filterDialog.show(getActivity().getSupportFragmentManager(), "fragment_select_filter");
    }

    class FilterDialogListener implements SearchFilterDialogFragment.FilterListener {
        @Override
        public void onFilterApplied(ArrayList<HashTag> selectedTags2, TrendingWorksManager.DateRange dateRange2, TrendingWorksManager.SortOrder orderBy2, boolean hasFilter2) {
            log("onFilterDialogOkClicked : " + TextUtils.join(",", selectedTags2) + " -- " + dateRange2 + " -- " + orderBy2 + " ,, " + hasFilter2);

            applyFilter(selectedTags2, dateRange2, orderBy2, hasFilter2);
        }

        @Override
        public void onFilterCancelled() {
            // Cancelling keeps the filter and data as they are.
            log("onFilterDialogCancelClicked");
        }
    }

    protected void refreshWithFilter(){
        // Re-applies the stored filter unchanged, so it works as a plain reload.
        applyFilter(selectedTags, dateRange, orderBy, hasFilter);
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            refreshWithFilter();
        }
    }

    @Override
    protected void setupRecyclerView() {
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        swipeRefresh.setOnRefreshListener(new RefreshListener());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvTrendingWorks);
        // StaggeredGridLayoutManager(2, 1) means two spans laid out vertically, since 1 is the
        // VERTICAL constant.
        recyclerView.setHasFixedSize(true);

        layoutManager = new StaggeredGridLayoutManager(2, 1);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the shared works list and the RecyclerView it is shown in, and reports
        // taps through AdapterListener.
        worksAdapter = new TrendingWorkAdapter2(getActivity(), works, recyclerView, 100, new AdapterListener());
        recyclerView.setAdapter(worksAdapter);
        // The scroll listener starts next-page loads when the list reaches its bottom.
        recyclerView.addOnScrollListener(new ScrollListener());
    }

    /**
     * Flips the work's favourite state on the server. On success it also adds or removes the local
     * favourite copy, then asks the host to open it. The progress indicator is hidden either way.
     */
    private void toggleFavorite(final TrendingWork work, final TrendingWorkAdapter2.WorkViewHolder viewHolder) {
        viewHolder.startFavoritePulse();
        // The target state is captured once, so both callbacks act on the same value even if the
        // work changes in between.
        final boolean favoriteNow = !work.isFavorite();
        favoriteManager.setTrendingWorkFavoriteStatus(work, favoriteNow, new TrendingFavoriteManager.FavoriteCallback() {
            @Override
            public void onSuccess() {
                viewHolder.updateFavoriteState();
                if(favoriteNow){
                    TrendingFavoriteManager fm2 = TrendingFavoriteManager.getInstance(getActivity());
                    fm2.addTrendingWorkToFavoriteWork(work, new TrendingFavoriteManager.AddFavoriteCallback() {
                        @Override
                        public void onSuccess(FavoriteWork fWork) {
                            callbacks.openWork(fWork);
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    });
                } else {
                    // The local favourite copy is looked up by the work's id before the remove
                    // call.
                    final FavoriteWork favoriteWork = favoriteManager.getFavoriteById(work.getId());
                    favoriteManager.removeFavoriteAsync(favoriteWork, new TrendingFavoriteManager.RemoveFavoriteCallback() {
                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onSuccess() {
                            callbacks.openWorkAndRefresh(favoriteWork, true);
                        }
                    });
                }
            }
            @Override
            public void onError(String errorMessage) {
                // Only the error path stops the pulse here and shows the server message.
                viewHolder.stopFavoritePulse();
                AppUtils.showShortToast(getActivity(), errorMessage);
            }
        });
    }

    private void loadNextPage() {
        // Does nothing when the manager reports no more pages.
        if (trendingManager.hasMorePages()) {
            // The refresh button is hidden while the page loads, and the last row is scrolled into
            // view so the loading row can be seen.
            refreshButton.setVisibility(View.INVISIBLE);

            worksAdapter.showLoading();
            recyclerView.scrollToPosition(worksAdapter.getItemCount()-1);

            pendingRequest = trendingManager.loadNextPage(new TrendingWorksManager.TrendingListener() {
                @Override
                public void onSuccess(ArrayList<TrendingWork> pageWorks, int pagerCurrentPos, int pagerTotal) {
                    // The manager keeps the accumulated list of all pages. The whole list is
                    // copied from it instead of appending pageWorks.
                    works.clear();
                    works.addAll(trendingManager.getWorks());
                    // Removes the loading row in both outcomes, and pendingRequest is cleared so a
                    // later load is not treated as in flight.
                    worksAdapter.clearLoadingOrError();
                    pendingRequest = null;

                    refreshButton.setVisibility(View.VISIBLE);
                }
                @Override
                public void onError(String errorMessage) {
                    AppUtils.showShortToast(getActivity(), "Error loading next page data : " + errorMessage);
                    worksAdapter.clearLoadingOrError();
                    pendingRequest = null;

                    refreshButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    class AdapterListener implements TrendingWorkAdapter2.TrendingListener {
        @Override
        public void onWorkClicked(TrendingWork work) {
            // The adapter's click is routed to the fragment's own onWorkClicked, which opens the
            // work in the host.
            TrendingWorksFragment.this.onWorkClicked(work);
        }
        @Override
        public void onFavoriteClicked(TrendingWork work, TrendingWorkAdapter2.WorkViewHolder viewHolder) {
            toggleFavorite(work, viewHolder);
        }

        @Override
        public void onRetryClicked() {
            // Retry starts over from the first page with the current filter.
            loadTrendingWorks();
        }
    }

    class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // canScrollVertically(1) is false only at the bottom of the list; while the loading
            // row is shown no second request is started.
            if (!recyclerView.canScrollVertically(1) && !worksAdapter.isLoadingShown()) {
                // No next page is requested while an error row is shown or the device is offline.
                if (worksAdapter.isErrorShown()
                        || !NetworkUtils.isNetworkAvailable(getActivity())) {
                    return;
                }
                loadNextPage();
            }
        }
    }

    private void loadTrendingWorks() {
        // Clears the grid and shows the loading row before the request, so old results are never
        // mixed with the new filter.
        swipeRefresh.setRefreshing(true);

        works.clear();
        refreshButton.setVisibility(View.INVISIBLE);
        worksAdapter.showLoading();
        if (pendingRequest != null) {
            // A request still in flight is flagged as cancelled before it is replaced by the new
            // first-page request.
            pendingRequest.cancelled = true;
        }
        pendingRequest = trendingManager.loadFirstPage(selectedTags, dateRange, orderBy, hasFilter, new TrendingWorksManager.TrendingListener() {
            @Override
            public void onSuccess(ArrayList<TrendingWork> pageWorks, int pagerCurrentPos, int pagerTotal) {
                swipeRefresh.setRefreshing(false);

                // works was cleared before the request, so after this it holds only the first
                // page.
                works.addAll(pageWorks);
                worksAdapter.clearLoadingOrError();
                pendingRequest = null;

                showItemCount(pagerCurrentPos, pagerTotal);
                refreshButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMessage) {
                swipeRefresh.setRefreshing(false);

                // On failure the grid shows the adapter's error row, whose retry calls
                // loadTrendingWorks.
                worksAdapter.showError();
                pendingRequest = null;

                refreshButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reloads the grid from the manager's list when forced or when the two sizes differ, such as
     * after more pages were loaded elsewhere, then scrolls near itemIndex.
     */
    public void restoreFromCache(int itemIndex, boolean forceRefreshData) {
        log("loadCurrentTrendingWorksFromCacheIfNecessary (" + forceRefreshData + ") : " + works.size() + " ,, " + trendingManager.getWorks().size());

        if (forceRefreshData || works.size() != trendingManager.getWorks().size()) {
            works.clear();
            works.addAll(trendingManager.getWorks());

            log("added items from cache ");

            // When clearLoadingOrError returns false, the adapter is told to redraw explicitly.
            if (!worksAdapter.clearLoadingOrError()) {
                worksAdapter.notifyDataSetChanged();
            }

        }

        // scroll a little past the given item, kept inside the list
        if(itemIndex >0 && works.size() > itemIndex) {
            // Example: itemIndex 3 in 10 works gives 4 then 5; itemIndex 4 in 5 works is clamped
            // to 4 both times. Index 0 and indexes past the list skip scrolling.
            int newPosition = itemIndex + 1;
            if(newPosition >= works.size()) {
                newPosition--;
            }
            newPosition++;
            if(newPosition >= works.size()) {
                newPosition--;
            }
            log("newPosition : " + newPosition + " : " + itemIndex);

            recyclerView.scrollToPosition(newPosition);
        }
    }

    private void onWorkClicked(TrendingWork work) {
        callbacks.openTrendingWork(work);
    }

    /**
     * Host activity contract: open a trending work, or open a favourite copy with or without
     * refreshing.
     */
    public interface WorkCallbacks extends BasePageListener {
        void openTrendingWork(TrendingWork work);
        void openWork(FavoriteWork work);
        void openWorkAndRefresh(FavoriteWork work, boolean refreshNeeded);
    }
}
