/*
 * Shows a full-screen, untitled picker of pattern images grouped into categories: a spinner picks
 * the category and a grid shows its items. It reads the categories from the PatternManager
 * instance, preselects the category of the item passed in, and asks the manager for the latest
 * categories, switching a progress bar and a refresh button around the request. Tapping a
 * downloaded item hands it to the PatternSelectListener and closes the dialog; items that are not
 * downloaded ignore taps. The grid adapter builds each cell once per pattern id and fills in its
 * image asynchronously.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PatternFragment extends BaseDialogFragment {
    GridView gridView;
    PatternManager repository;
    ArrayList<PatternItem> items;
    ArrayList<PatternCategory> categories;
    PatternItemAdapter itemAdapter;
    ArrayAdapter<PatternCategory> categoryAdapter;
    PatternSelectListener listener;
    PatternItem selectedItem;
    PatternCategory selectedCategory;
    ProgressBar progressBar;
    View refreshButton;
    Spinner categorySpinner;

    /**
     * When selectedItem is null, selectedCategory stays null and setupViews falls back to the
     * first category.
     */
    public static PatternFragment newInstance(PatternItem selectedItem, PatternSelectListener listener) {
        PatternFragment fragment = new PatternFragment();
        fragment.listener = listener;
        fragment.selectedItem = selectedItem;
        if (selectedItem != null) {
            fragment.selectedCategory = selectedItem.getCategory();
        }
        return fragment;
    }


    public interface PatternSelectListener {
        void onPatternSelected(PatternItem item);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before content is set, so it is requested here on
        // the new dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Set in onStart, once the window exists, so that the dialog fills the screen.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView assigns rootView, which every setup step reads, so it must run first.
        createView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_pattern, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        // Order matters: loadData sets repository and the progress views that the spinner setup
        // and loadItems use, and setupItemGrid creates items and itemAdapter before any spinner
        // selection can reach selectCategory.
        loadData();
        setupCategorySpinner();
        setupItemGrid();

        // With nothing preselected, indexOf(null) gives -1, so position 0 is chosen if the list is
        // non-empty; an empty list leaves the spinner without a selection.
        int index = categories.indexOf(selectedCategory);
        log("patternCategories index : " + index);
        if (index != -1) {
            categorySpinner.setSelection(index);
        } else if (categories.size() > 0) {
            categorySpinner.setSelection(0);
        }
        // Passes false here, while the refresh button passes true as forceLoad.
        loadItems(false);
    }

    @Override
    protected void loadData() {
        repository = PatternManager.getInstance(getActivity());
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        // The progress bar starts hidden and the refresh button visible; loadItems swaps them
        // while a request is running.
        progressBar.setVisibility(View.GONE);
        refreshButton = rootView.findViewById(R.id.imgRefreshButton);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new RefreshClickListener());
    }

    protected void loadItems(boolean forceLoad) {
        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        // The count is taken before the request so that the callback can tell whether the number
        // of categories changed.
        final int previousCount = repository.getPatternCategories().size();
        repository.getLatestPatternCategoriesIfRequired(forceLoad, new PatternManager.PatternCallback() {
            @Override
            public void onSuccess(ArrayList<PatternCategory> loadedCategories) {
                progressBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                log("onGetAllWatermarkItemsSuccessful (" + loadedCategories + ") : " + loadedCategories + " : " + loadedCategories.size());
                // The spinner is refreshed only when the count differs: 5 before and 7 after
                // triggers notifyDataSetChanged, but 5 before and 5 after does not, even if
                // entries changed.
                if (loadedCategories.size() != previousCount) {
                    categoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // On error the views are restored and the message is only logged.
                log("onGetAllWatermarkItemsError : " + errorMessage);
                progressBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void setupCategorySpinner() {
        categorySpinner = (Spinner) rootView.findViewById(R.id.spSelectedPatternCategory);
        categories = repository.getPatternCategories();
        // Resource id 0 is passed because both view methods below inflate their own row layout.
        categoryAdapter = new ArrayAdapter<PatternCategory>(getActivity(), 0, categories) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                PatternCategory patternCategory = categories.get(position);
                // Each dropdown row is inflated anew and convertView is ignored.
                final View v = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);
                TextView textView = ((TextView) v.findViewById(R.id.textView));
                // Dropdown rows show the name and the item count, for example "Floral ( 12 )"; the
                // closed spinner shows only the name.
                textView.setText(patternCategory.getName() + " ( " + patternCategory.getItemCount() + " )");
                // Highlights the row that equals the current selectedCategory. Other rows keep the
                // layout's background because every row is newly inflated.
                if (selectedCategory != null && selectedCategory.equals(patternCategory)) {
                    v.setBackgroundColor(getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PatternCategory patternCategory = categories.get(position);
                final View v = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);
                ((TextView) v.findViewById(R.id.textView)).setText(patternCategory.getName());
                return v;
            }
        };
        // Every selection, including the setSelection made in setupViews, reaches selectCategory
        // through this listener.
        categorySpinner.setOnItemSelectedListener(new PatternCategoryListener());
        categorySpinner.setAdapter(categoryAdapter);
    }

    /**
     * Refills the shared items list in place. The grid adapter holds this same list, so
     * notifyDataSetChanged is enough to show the new category.
     */
    public void selectCategory(PatternCategory browseCategory) {
        this.selectedCategory = browseCategory;
        items.clear();
        items.addAll(browseCategory.getItems());
        itemAdapter.notifyDataSetChanged();
    }

    private void setupItemGrid() {
        gridView = (GridView) rootView.findViewById(R.id.gvItems);
        items = new ArrayList<>();
        // items is handed to the adapter by reference, and selectCategory relies on that.
        itemAdapter = new PatternItemAdapter(getActivity(), selectedItem, items);
        gridView.setAdapter(itemAdapter);
        gridView.setOnItemClickListener(new PatternItemClickListener());
    }

    static class PatternItemAdapter extends BaseAdapter {
        LayoutInflater inflater;
        // Item views are cached per pattern id
        HashMap<Long, View> viewCache = new HashMap<>();
        PatternItem selectedItem;
        Context context;
        ArrayList<PatternItem> items;


        public PatternItemAdapter(Context context, PatternItem selectedItem, ArrayList<PatternItem> items) {
            this.context = context;
            this.items = items;
            // selectedItem is fixed when the adapter is built; picking an item closes the dialog
            // instead of moving the highlight.
            this.selectedItem = selectedItem;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; clicks resolve the item by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PatternItem item = (PatternItem) getItem(position);
            AppUtils.logError("getView patternItem : " + item);

            View view;
            // A cached cell is returned as it is and convertView is ignored; when the user
            // switches back to a category, cells whose pattern id was seen before are reused.
            if (viewCache.containsKey(item.getId())) {
                view = viewCache.get(item.getId());
            } else {
                view = inflater.inflate(R.layout.item_fl_select_pattern, parent, false);
                final View container = view;
                // The image loads asynchronously; the callback writes into the captured view only
                // if that pattern id is in the cache.
                item.getOriginalImageAsync(context, new ThumbnailLoader.ThumbnailLoadListener() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        if (viewCache.containsKey(item.getId())) {
                            ImageView iv = container.findViewById(R.id.imageView);
                            iv.setImageBitmap(bitmap);
                        } else {
                            AppUtils.logError("onFileIconLoadingComplete  patternItem view not in cache : " + item);
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });


                // The view is cached right after the load starts, so the callback's cache check
                // finds it when the load completes.
                viewCache.put(item.getId(), view);
            }

            // Compared by id, so a different instance of the same pattern still gets the
            // highlight.
            if (selectedItem != null && item.getId() == selectedItem.getId()) {
                view.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }

            return view;
        }
    }

    class PatternItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PatternItem item = (PatternItem) itemAdapter.getItem(position);
            // Items that are not yet downloaded ignore taps, and the dialog stays open.
            if (item != null && item.isDownloaded()) {
                listener.onPatternSelected(item);
                dismiss();
            }
        }
    }

    class PatternCategoryListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Resolves the category by spinner position in the same categories list that backs the
            // spinner's adapter.
            selectCategory(categories.get(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Forces a reload, with the same progress and refresh-button switching as the first
            // load.
            loadItems(true);
        }
    }
}
