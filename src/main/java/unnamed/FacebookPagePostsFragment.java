/*
 * Shows posts from Facebook pages in a two-column staggered grid, with a spinner that narrows the
 * feed to one page or shows all of them. On view creation the post list is seeded from the shared
 * FacebookPagePostsManager cache, the grid and page spinner are built, and the first page is
 * requested; further pages load when the grid is scrolled to its bottom. The posts list is the
 * same instance the TrendingWorkAdapter displays, so every callback changes it in place.
 * pendingRequest tracks the request in flight so a reload can flag it cancelled. Favorite toggles
 * go through TrendingFavoriteManager, and results reach the host activity through
 * FacebookPageListener.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FacebookPagePostsFragment extends BaseFragment {

    /**
     * Shared cache singleton; its getPagePosts() list is the source that posts is refilled from
     * after cache loads and next-page loads.
     */
    public FacebookPagePostsManager postCache;
    /**
     * Same list object handed to TrendingWorkAdapter in setUpRecyclerView, so it is cleared and
     * refilled in place rather than reassigned.
     */
    ArrayList<FeedPost> posts;
    StaggeredGridLayoutManager layoutManager;
    RecyclerView postList;
    TrendingWorkAdapter postAdapter;
    FacebookPageListener listener;
    TrendingFavoriteManager workRepository;
    SwipeRefreshLayout refreshLayout;
    public Spinner pageSpinner;
    View refreshButton;
    TextView pagerInfo;
    /**
     * Backing list of pageAdapter; index 0 is always null, standing for "Show All Pages", and real
     * pages follow it.
     */
    ArrayList<PageProfile> pageInfos;
    ArrayAdapter<PageProfile> pageAdapter;
    /**
     * Null means all pages; this value is passed straight to loadFirstPagePosts on every reload.
     */
    PageProfile selectedPage;
    /**
     * Null when no load is in flight; each success or error callback resets it.
     */
    ApiClient.JsonApiTask pendingRequest;

    public FacebookPagePostsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(inflater, container);
        setUpViews();
        return v;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        v = inflater.inflate(R.layout.fragment_facebook_page_posts, container, false);
        return v;
    }

    @Override
    protected void setUpViews() {
        // Order matters: posts must exist before the adapter is built, and reloadPosts runs last
        // because it needs refreshLayout and postAdapter from setUpRecyclerView and refreshButton
        // from initViews.
        initData();
        setUpListeners();
        setUpRecyclerView();
        initViews();
        reloadPosts();
    }

    @Override
    protected void initData() {
        postCache = FacebookPagePostsManager.getInstance(getActivity());
        workRepository = TrendingFavoriteManager.getInstance(getActivity());
        this.posts = new ArrayList<>();
        posts.addAll(postCache.getPagePosts());

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement FacebookPageListener.
        this.listener = (FacebookPageListener) activity;
    }


    /**
     * Bind page selector views
     */
    protected void initViews() {
        // Starting at null matches the spinner's first entry, so PageSelectionListener sees no
        // change on the initial selection and does not start a second reload.
        selectedPage = null;
        pageSpinner = (Spinner) v.findViewById(R.id.spFacebookPageInfos);
        refreshButton =  v.findViewById(R.id.imgRefreshButton);
        pagerInfo =  (TextView) v.findViewById(R.id.tvPagerInfo);
        pagerInfo.setText("");
        pageInfos = new ArrayList<>();
        // Resource id 0 is never inflated, because both getView and getDropDownView are overridden
        // and inflate their own layouts.
        pageAdapter = new ArrayAdapter<PageProfile>(getActivity(),0,pageInfos){
            // Row views cached by the page's string form; dropdown rows use the plain key and the
            // collapsed row adds "_ddl", so the two layouts never share an entry. The null entry
            // maps to the key "null".
            HashMap<String,View> viewCache = new HashMap<>();
            @Override
            public void notifyDataSetChanged() {
                // Dropping cached rows forces every row to be rebuilt against the new pageInfos
                // contents.
                viewCache.clear();
                super.notifyDataSetChanged();
            }
            @Override
            public View getDropDownView(int position, View contentView, ViewGroup parent) {
                View itemView;
                PageProfile page = pageInfos.get(position);
                // contentView is not reused; a cached row per page keeps the logo already set by
                // an earlier async load.
                if (viewCache.containsKey(page+"")) {
                    itemView =  viewCache.get(page+"");
                } else {
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.item_facebook_page_info_dropdown,parent,false);
                    itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Null is the "Show All Pages" entry, so no logo is requested for it.
                    if(page == null) {
                        TextView pageName = (TextView) itemView.findViewById(R.id.tvDisplayName);
                        pageName.setText("Show All Pages");
                    } else {
                        TextView pageName = (TextView) itemView.findViewById(R.id.tvDisplayName);
                        pageName.setText(page.getName());
                        // The loaded bitmap goes into the row captured here, which stays valid
                        // because the row is kept in viewCache.
                        page.loadBitmapAsync(getActivity(), new ThumbnailLoader.ThumbnailLoadListener() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                ImageView favIcon = (ImageView) itemView.findViewById(R.id.imgLogo);
                                favIcon.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onFailed() {
                                logMessage("onFileIconLoadingError");
                            }
                        });
                    }
                    viewCache.put(page+"", itemView);
                }
                return itemView;
            }
            @Override
            public View getView(int position, View contentView, ViewGroup parent) {
                View itemView;
                PageProfile page = pageInfos.get(position);
                // Collapsed spinner row, built with the inline layout instead of the dropdown one,
                // but otherwise filled the same way.
                if (viewCache.containsKey(page+"_ddl")) {
                    itemView =  viewCache.get(page+"_ddl");
                } else {
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.item_facebook_page_info_inline,parent,false);
                    itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if(page == null) {
                        TextView pageName = (TextView) itemView.findViewById(R.id.tvDisplayName);
                        pageName.setText("Show All Pages");
                    } else {
                        TextView pageName = (TextView) itemView.findViewById(R.id.tvDisplayName);
                        pageName.setText(page.getName());
                        page.loadBitmapAsync(getActivity(), new ThumbnailLoader.ThumbnailLoadListener() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                ImageView favIcon = (ImageView) itemView.findViewById(R.id.imgLogo);
                                favIcon.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onFailed() {
                                logMessage("onFileIconLoadingError");
                            }
                        });
                    }
                    viewCache.put(page+"_ddl", itemView);
                }
                return itemView;
            }
        };
        // Inserted before the cached pages so position 0 is the "Show All Pages" choice.
        pageInfos.add(null);
        pageInfos.addAll(postCache.getFacebookPageInfos());
        pageSpinner.setAdapter(pageAdapter);
        pageSpinner.setOnItemSelectedListener(new PageSelectionListener());
        refreshButton.setOnClickListener(new RefreshClickListener());
    }

    /**
     * Rebuilds the spinner list only when the page count differs. Example: the spinner holds null
     * plus 3 pages (size 4); if the cache now lists 3 pages, 3 + 1 == 4 and nothing changes; if it
     * lists 5, 5 + 1 != 4 and the list is rebuilt with null first. A same-size list of different
     * pages is left as it is.
     */
    private void updatePagerInfo(int curPage,int totalPages,ArrayList<PageProfile> pageInfos) {
        // The label is the page value received followed by " Items ".
        pagerInfo.setText(curPage+" Items ");
        if(pageInfos.size() + 1 != this.pageInfos.size()) {
            this.pageInfos.clear();
            this.pageInfos.add(null);
            this.pageInfos.addAll(pageInfos);
            pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads even when the page is unchanged; onRefresh depends on that to re-fetch the current
     * selection.
     */
    private void selectPage(PageProfile selectedPageInfo) {
        this.selectedPage = selectedPageInfo;
        reloadPosts();
    }



    protected void onRefresh() {
        selectPage( selectedPage);
    }

    @Override
    protected void setUpRecyclerView() {
        refreshLayout = (SwipeRefreshLayout)  v.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshListener());

        postList = (RecyclerView) v.findViewById(R.id.rvFacebookPagePosts);
        postList.setHasFixedSize(true);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        postList.setLayoutManager(layoutManager);

        // The grid adapter reads posts directly and reports clicks, favorite taps and retries back
        // through PostItemCallbacks.
        postAdapter = new TrendingWorkAdapter(getActivity(), posts, postList, 100, new PostItemCallbacks());
        postList.setAdapter(postAdapter);
        // This scroll listener is what triggers loading of later pages.
        postList.addOnScrollListener(new PostScrollListener());
    }

    /**
     * Handle favorite icon click
     */
    private void toggleFavorite(final FeedPost post, final TrendingWorkAdapter.TrendingWorkViewHolder holder) {
        // Shows a pending state, then sets the remote favorite status. On success, adding creates
        // a FavoriteWork and opens it through the listener, while removing looks up the stored
        // FavoriteWork by the post id, deletes it and reports the change. Errors from the second
        // step are ignored; only a failure of the first call hides the pending state and shows a
        // toast.
        holder.showFavoritePending();
        // Target state is captured once from the current flag, and both success branches choose
        // their path from it.
        final boolean add = !post.isFavorite();
        workRepository.setTrendingWorkFavoriteStatus(post, add, new TrendingFavoriteManager.FavoriteCallback() {
            @Override
            public void onSuccess() {
                holder.refreshFavorite();
                if (add) {
                    // Add to favorites
                    TrendingFavoriteManager.getInstance(getActivity()).addTrendingWorkToFavoriteWork(post, new TrendingFavoriteManager.AddFavoriteCallback() {
                        @Override
                        public void onSuccess(FavoriteWork fav) {
                            listener.onWorkOpened(fav);
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                } else {
                    // Remove from favorite
                    final FavoriteWork fav = workRepository.getFavoriteById(post.getId());
                    // fav is looked up by the post id just before this call and passed as is.
                    workRepository.removeFavoriteAsync(fav, new TrendingFavoriteManager.RemoveFavoriteCallback() {
                        @Override
                        public void onSuccess() {
                            listener.onWorkFavoriteChanged(fav, true);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                holder.hideFavoritePending();
                AppUtils.showShortToast(getActivity(), error);
            }
        });
    }


    /**
     * Does nothing when the cache reports no more pages. The refresh button is hidden while the
     * request runs, and the scroll to the last index brings the loading footer into view.
     */
    private void loadNextPage() {
        if(postCache.hasMorePages()) {
            refreshButton.setVisibility(View.INVISIBLE);
            postAdapter.showLoadingFooter();
            // scroll to the last item
            postList.scrollToPosition(postAdapter.getItemCount() - 1);
            // The footer shown above makes PostScrollListener skip further triggers until
            // NextPageCallback clears the loading state.
            pendingRequest = postCache.loadNextPagePosts(new NextPageCallback());
        }
    }

    /**
     * Empties the list and shows the spinner and footer before requesting, so old posts are not
     * mixed with the new first page. An earlier request is flagged cancelled before being
     * replaced.
     */
    private void reloadPosts() {
        refreshLayout.setRefreshing(true);
        posts.clear();
        refreshButton.setVisibility(View.INVISIBLE);
        postAdapter.showLoadingFooter();
        if (pendingRequest != null) {
            pendingRequest.cancelled = true;
        }
        pendingRequest = postCache.loadFirstPagePosts(selectedPage,new PostsLoadCallback());
    }

    /**
     * Refills posts from the cache when isSelected is true or the sizes differ, otherwise only
     * scrolls. The scroll target is position + 2, clamped to the last index: position 3 with 10
     * posts gives 5; position 8 with 10 posts gives 9, then 10, clamped to 9. Position 0, or a
     * position outside the list, causes no scroll.
     */
    public void loadPostsFromCache(int position,boolean isSelected) {
        logMessage("loadCurrentFacebookPagePostsFromCacheIfNecessary ("+isSelected+") : "+posts.size()+" ,, "+postCache.getPagePosts().size());
        if(isSelected || posts.size() != postCache.getPagePosts().size()) {
            posts.clear();
            posts.addAll(postCache.getPagePosts());
            logMessage("added items from cache ");
            // An explicit full refresh is issued only when clearLoadingState returns false.
            if(!postAdapter.clearLoadingState()) {
                postAdapter.notifyDataSetChanged();
            }
            if (position > 0 && posts.size() > position) {
                int newPosition = position + 1;
                if(newPosition >= posts.size()) newPosition = posts.size() - 1 ;
                newPosition = newPosition + 1;
                if(newPosition >= posts.size()) newPosition = posts.size() - 1 ;
                logMessage("newPosition : "+newPosition+" : "+position);
                if(newPosition == -1) newPosition = 0;
                postList.scrollToPosition(newPosition);
            }
        } else {
            // Sizes already match, so the list is kept and only the same clamped scroll is
            // applied.
            if (position > 0 && posts.size() > position) {
                int newPosition = position + 1;
                if(newPosition >= posts.size()) newPosition = posts.size() - 1 ;
                newPosition = newPosition + 1;
                if(newPosition >= posts.size()) newPosition = posts.size() - 1 ;
                logMessage("newPosition : "+newPosition+" : "+position);
                postList.scrollToPosition(newPosition);
            }
        }
    }

    private void openPost(FeedPost post) {
        listener.onPostOpened(post);
    }

    public interface FacebookPageListener extends BasePageListener {
        public void onPostOpened(FeedPost post);
        public void onWorkOpened(FavoriteWork favoriteWork);
        void onWorkFavoriteChanged(FavoriteWork work, boolean changed);
    }


    /**
     * Handles a later-page load; it rebuilds posts from the whole cached list instead of appending
     * the page it receives.
     */
    class NextPageCallback implements FacebookPagePostsManager.PagePostsCallback {

        @Override
        public void onSuccess(ArrayList<FeedPost> posts, int page, int totalPages) {
            FacebookPagePostsFragment.this.posts.clear();
            FacebookPagePostsFragment.this.posts.addAll(postCache.getPagePosts());
            postAdapter.clearLoadingState();
            // Showed data from local cache

            pendingRequest = null;
            refreshButton.setVisibility(View.VISIBLE);

        }

        @Override
        public void onError(String error) {
            AppUtils.showShortToast(getActivity(), "Error loading next page data : "+error);
            postAdapter.clearLoadingState();
            pendingRequest = null;
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares by reference, so choosing the entry that is already selected does not reload.
     */
    class PageSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(selectedPage != pageInfos.get(position)) {
                selectPage(pageInfos.get(position));
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FacebookPagePostsFragment.this.onRefresh();
        }
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            FacebookPagePostsFragment.this.onRefresh();
        }
    }

    /**
     * Appends the delivered first page to the list that reloadPosts cleared, stops the swipe
     * spinner, and brings the spinner's page list into line with the cache.
     */
    class PostsLoadCallback implements FacebookPagePostsManager.PagePostsCallback {
        @Override
        public void onSuccess(ArrayList<FeedPost> posts,int page,int totalPages) {
            refreshLayout.setRefreshing(false);
            FacebookPagePostsFragment.this.posts.addAll(posts);
            postAdapter.clearLoadingState();
            pendingRequest = null;
            logMessage("onGetAllFacebookPagePostsSuccessful : "+totalPages+", "+page+", "+postCache.getFacebookPageInfos().size());
            updatePagerInfo(page,totalPages,postCache.getFacebookPageInfos());
            refreshButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(String reason) {
            refreshLayout.setRefreshing(false);
            // While the error state shows, PostScrollListener will not page further; the adapter's
            // retry action calls reloadPosts through PostItemCallbacks.
            postAdapter.showError();
            pendingRequest = null;
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listeners
     */
    class PostScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // canScrollVertically(1) is false once the bottom is reached. The other checks stop a
            // duplicate load while the footer shows, after an error, or with no network.
            if (!recyclerView.canScrollVertically(1)
                    && !postAdapter.isLoadingFooterShown()
                    && !postAdapter.isErrorShown()
                    && NetworkUtils.isNetworkAvailable(getActivity())) {
                loadNextPage();
            }
        }
    }

    class PostItemCallbacks implements TrendingWorkAdapter.TrendingListener {
        @Override
        public void onItemClick(FeedPost post) {
            openPost(post);
        }

        @Override
        public void onFavoriteClick(FeedPost post, TrendingWorkAdapter.TrendingWorkViewHolder holder) {
            toggleFavorite(post, holder);
        }

        @Override
        public void onRetry() {
            reloadPosts();
        }
    }

}
