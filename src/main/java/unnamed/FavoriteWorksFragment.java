/*
 * Lists the user's saved favorite works in a two-column staggered grid. The grid is built around
 * an empty list; LoadWorksTask then clears that list in onPreExecute, reads favorites from
 * TrendingFavoriteManager in doInBackground and appends them in onPostExecute, showing the
 * adapter's error state when none exist. Unfavoriting a card first sets the remote status to false
 * and, on success, removes the stored favorite and notifies the host through
 * FavoriteWorksListener. Retrying from the empty state is handed to the host through
 * onFavoritesEmpty.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class FavoriteWorksFragment extends BaseFragment {

    public interface FavoriteWorksListener extends BasePageListener {
        public void onFavoritesEmpty();
        void onWorkOpened(FavoriteWork favoriteWork);
        void onWorkFavoriteChanged(FavoriteWork work, boolean isFavorite);
    }


    /**
     * Created in setUpRecyclerView and shared with favoriteAdapter, so it is only cleared and
     * refilled in place.
     */
    ArrayList<FavoriteWork> favoriteWorks;
    LoadWorksTask loadTask;
    FavoriteWorkAdapter favoriteAdapter;
    FavoriteWorksListener listener;
    TrendingFavoriteManager workRepository;

    StaggeredGridLayoutManager layoutManager;
    RecyclerView workList;

    public FavoriteWorksFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(inflater, container);
        setUpViews();
        return v;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        v = inflater.inflate(R.layout.fragment_favorite_works, container, false);
        return v;
    }

    @Override
    protected void setUpViews() {
        // setUpRecyclerView must run before loadFavoriteWorks, since the task's onPreExecute uses
        // favoriteWorks and favoriteAdapter.
        initData();
        setUpListeners();
        setUpRecyclerView();
        loadFavoriteWorks();
    }

    @Override
    protected void initData() {
        workRepository = TrendingFavoriteManager.getInstance(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement FavoriteWorksListener.
        this.listener = (FavoriteWorksListener) activity;
    }


    @Override
    protected void setUpRecyclerView() {
        workList = (RecyclerView) v.findViewById(R.id.rvFavoriteWorks);
        workList.setHasFixedSize(true);
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        workList.setLayoutManager(layoutManager);

        favoriteWorks = new ArrayList<>();
        favoriteAdapter = new FavoriteWorkAdapter(getActivity(), favoriteWorks, workList, 100,new WorkItemCallbacks());
        workList.setAdapter(favoriteAdapter);
        logMessage("rvFavoriteWorks.setAdapter");
    }

    /**
     * Handle click on favorite work
     */
    public void onWorkToggled(final FavoriteWork work, final FavoriteWorkAdapter.FavoriteWorkViewHolder holder) {
        workRepository.setTrendingWorkFavoriteStatus(work, false, new TrendingFavoriteManager.FavoriteCallback() {
            @Override
            public void onSuccess() {
                class RemovalCallback implements TrendingFavoriteManager.RemoveFavoriteCallback {
                    @Override
                    public void onSuccess() {
                        listener.onWorkFavoriteChanged(work, false);
                    }

                    @Override
                    public void onFailure() {

                    }
                }
                workRepository.removeFavoriteAsync(work, new RemovalCallback());
            }

            @Override
            public void onError(String error) {
                AppUtils.showShortToast(getActivity(), error);
            }
        });
    }

    /**
     * Each call creates and runs a new task and replaces loadTask.
     */
    public void loadFavoriteWorks() {
        loadTask = new LoadWorksTask();
        loadTask.execute();
    }


    /**
     * Open a favorite work
     */
    private void openWork(FavoriteWork work) {
        listener.onWorkOpened(work);
    }


    /**
     * Async task to load favorite work details
     */
    class LoadWorksTask extends BackgroundTask {

        @Override
        protected void onPreExecute() {
            // Emptying the list before loading keeps the grid from showing stale works next to
            // fresh ones.
            favoriteWorks.clear();
            favoriteAdapter.notifyDataSetChanged();
        }

        @Override
        protected Executor getExecutor() {
            return ExecutorType.DEFAULT;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWorksInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onWorksLoaded((ArrayList<FavoriteWork>) result);
        }

        /**
         * Any Error or Exception from the repository is logged and an empty list is returned, so a
         * failure ends in the empty-state display.
         */
        protected ArrayList<FavoriteWork> loadWorksInBackground(Object... props) {
            ArrayList<FavoriteWork> favorites = new ArrayList<>();
            try {
                favorites = workRepository.getFavorites();
            } catch (Error e) {
                ExceptionManager.logError(getActivity(), e, "Error in loading favorite works async task ");

            } catch (Exception e) {
                ExceptionManager.logNonNetworkException(getActivity(), e, "Error in loading favorite works async task ");
            }
            return favorites;
        }

        protected void onWorksLoaded(ArrayList<FavoriteWork> favorites) {
            // A cancelled task adds nothing, leaving the list as onPreExecute cleared it.
            if (!isCancelled()) {
                if (favorites != null) {
                    favoriteWorks.addAll(favorites);
                }
                // An empty result shows the adapter's error view; its retry action then calls
                // listener.onFavoritesEmpty.
                if (favoriteWorks.size() > 0) {
                    favoriteAdapter.clearError();
                } else {
                    favoriteAdapter.showError();
                }
            }
        }
    }

    class WorkItemCallbacks implements FavoriteWorkAdapter.FavoriteListener {
        @Override
        public void onItemClick(FavoriteWork work) {
            openWork(work);
        }

        @Override
        public void onFavoriteClick(FavoriteWork work, FavoriteWorkAdapter.FavoriteWorkViewHolder holder) {
            onWorkToggled(work,holder);
        }

        @Override
        public void onRetry() {
            listener.onFavoritesEmpty();
        }
    }
}
