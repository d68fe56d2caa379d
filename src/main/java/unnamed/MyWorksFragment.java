/*
 * Lists the user's saved works in a two-column staggered grid and passes taps to the hosting
 * activity. onAttach casts the activity to MyWorksCallback, so the host must implement it.
 * onCreateView inflates the layout, then setupViews builds the recycler over an empty works list
 * and starts LoadWorksTask. That task clears the list, fetches every image from EditorImageManager
 * on TaskExecutor.executor, then appends the results and switches the adapter between its loading
 * and loaded states. Both the hardware back key and the on-screen back button start MainActivity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class MyWorksFragment extends BaseFragment {
    StaggeredGridLayoutManager layoutManager;
    MyWorksCallback listener;
    RecyclerView recyclerView;
    ArrayList<ExportedEditorImage> works;
    WorkGridAdapter adapter;
    LoadWorksTask loadTask;
    ImageView backButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        inflateView(inflater, container);
        setupViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused to receive key events. The listener is
        // installed again on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one back press starts MainActivity once instead of
                // on both key down and key up. Returning true consumes the event so the default
                // back handling does not run.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Intent backtomain = new Intent(getActivity(), MainActivity.class);
                        startActivity(backtomain);
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
    }

    @Override protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_my_works, container, false);
        // The back button is wired here rather than in findViews, which is empty.
        backButton = (ImageView) rootView.findViewById(R.id.imgBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("work", "");
                Intent backtomain = new Intent(getActivity(), MainActivity.class);
                startActivity(backtomain);
            }
        });
        return rootView;
    }


    @Override protected void setupViews() {
        findViews();
        // setupRecycler must run before loadWorks, because the task's onPreExecute clears works
        // and notifies adapter.
        setupExtras();
        setupRecycler();
        loadWorks();
    }

    @Override protected void findViews() {

    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host activity does not implement MyWorksCallback, this cast throws
        // ClassCastException.
        listener = (MyWorksCallback)activity;
    }

    @Override protected void setupRecycler() {

        recyclerView = (RecyclerView)rootView.findViewById(R.id.rvMyWorks);
        recyclerView.setHasFixedSize(true);
        // Two spans; orientation 1 is StaggeredGridLayoutManager.VERTICAL.
        layoutManager = new StaggeredGridLayoutManager(2, 1);
        recyclerView.setLayoutManager(layoutManager);
        works = new ArrayList<>();
        adapter =
            new WorkGridAdapter(getActivity(), works, recyclerView, 100, new WorksAdapterListener());
        recyclerView.setAdapter(adapter);
        logTrace("rvMusicInfos.setAdapter");
    }


    public void loadWorks() {
        // Each call creates a new task; its onPreExecute empties the list before the fetch.
        loadTask = new LoadWorksTask();
        loadTask.executeTask();
    }

    private void openWork(ExportedEditorImage item) {
        listener.onWorkOpened(item);
    }

    public interface MyWorksCallback extends BasePageListener {

        void onWorkOpened(ExportedEditorImage image);
        void onAddRequested();
    }




    class WorksAdapterListener implements WorkGridAdapter.WorkActionListener {
        @Override public void onWorkClick(ExportedEditorImage item) {
            openWork(item);
        }

        @Override public void onRetry() {
            // The adapter's retry action is forwarded to the host as a request to add a work.
            listener.onAddRequested();
        }
    }

    class LoadWorksTask
        extends BackgroundTask<Object, Object, ArrayList<ExportedEditorImage>> {

        @Override protected ArrayList<ExportedEditorImage> doInBackground(Object[] params) {
            return fetchWorks(params);
        }

        @Override protected void onPostExecute(ArrayList<ExportedEditorImage> images) {
            showWorks(images);
        }

        /**
         * This runs on the UI thread before the fetch, so stale entries disappear at once.
         */
        @Override protected void onPreExecute() {
            works.clear();
            adapter.notifyDataSetChanged();
        }

        @Override protected Executor getExecutor() {
            return TaskExecutor.executor;
        }

        /**
         * Error and Exception are caught and logged separately. On failure the empty list created
         * here is returned instead of throwing.
         */
        protected ArrayList<ExportedEditorImage> fetchWorks(Object[] params) {

            ArrayList<ExportedEditorImage> images = new ArrayList<>();
            try {
                EditorImageManager manager =
                    EditorImageManager.getInstance(getActivity());
                images = manager.getAllImages();
            } catch (Error e) {
                ExceptionManager.logError(getActivity(), e,
                    "Error in loading Files And Folder async task ");
            } catch (Exception e) {
                ExceptionManager.logNonNetworkException(getActivity(), e,
                    "Error in loading Files And Folder async task ");
            }

            return images;
        }


        protected void showWorks(ArrayList<ExportedEditorImage> images) {
            // Results from a cancelled task are dropped.
            if (!isCancelled()) {
                if ( images != null) {
                    works.addAll(images);
                }
                // A non-empty list ends the adapter's loading state. An empty one, including when
                // loading failed, puts the adapter into its loading state through startLoading.
                if ( works.size()>0) {
                    adapter.stopLoading();
                } else {
                    adapter.startLoading();
                }
            }
        }
    }
}
