/*
 * Shows a full-screen dialog in which the user picks a background frame: categories sit in a
 * searchable side drawer, the chosen category's frames fill a grid, and tapping a frame opens a
 * zoomable preview with a confirm button. Categories come from the repository singleton and are
 * copied into a filtered list that the category adapter reads directly, so filtering clears and
 * refills that list in place. A category that is not complete shows a download panel instead, and
 * a finished download redisplays it with its frames. Back presses unwind the drawer, then the
 * preview, then the dialog; a confirmed choice goes to the SelectionListener before the dialog
 * dismisses itself.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import uk.co.senab.photoview.PhotoViewAttacher;

@SuppressWarnings({"ResourceType", "deprecation"})
public class BackgroundFramePickerDialog extends BaseDialogFragment {
    private View backButton;
    DrawerLayout drawerLayout;
    TextView headerTitle;
    ImageView categoryThumbnail;
    TextView itemCountText, archiveSizeText;
    ListView categoriesList;
    GridView framesGrid;
    View localPreviewPanel;
    ImageView localPreviewImage;
    ProgressBar loadingBar;
    View refreshButton;
    // allCategories is the repository's full list; filteredCategories is the subset matching the
    // search text and is the same list object the category adapter holds, so it is never
    // reassigned.
    ArrayList<BackgroundFrameCategory> allCategories, filteredCategories;
    ArrayList<BackgroundFrame> frames;
    FrameLayout navigationDrawer, itemsContainer, categoryPanel;
    EditText searchEditText;
    View confirmPanel, confirmButton, downloadButton;
    ApiClient.DownloadTask downloadTask = null;
    ProgressDialog downloadDialog = null;
    // Set once the confirm panel's views and listeners are bound, so that binding happens only on
    // the first preview.
    boolean confirmPanelInitialized = false;
    BackgroundFrameCategory selectedCategory;
    // Null whenever no preview is open; handleBack and the asynchronous preview callbacks both
    // test it.
    BackgroundFrame selectedFrame;
    CategoryAdapter categoryAdapter;
    FrameAdapter frameAdapter;
    SelectionListener listener;
    // Created on the first preview and reused with update() afterwards; onDestroy cleans it up.
    PhotoViewAttacher previewAnimator;

    // The listener is stored on the new instance and is called on confirm or cancel.
    public static BackgroundFramePickerDialog newInstance(SelectionListener listener) {
        BackgroundFramePickerDialog fragment = new BackgroundFramePickerDialog();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The system back key is routed through handleBack, so it behaves like the on-screen back
        // button.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBack();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog fills the window in both directions. It is set in onStart because the
            // window only exists once the dialog is shown.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout into rootView first, because every setup step looks its views up
        // from rootView.
        inflateView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        this.rootView = inflater.inflate(R.layout.fragment_select_background_frame, container, false);
        return rootView;
    }

    // Order matters: bindViews must run first because the drawer listener and setupSearch use
    // navigationDrawer, headerTitle and itemsContainer; the grid and download panel must exist
    // before showCategory, which calls updateFrameList or showDownloadPanel on them.
    @Override
    protected void setupViews() {
        bindViews();
        setupDrawer();
        setupBackButton();
        setupSearch();
        setupFrameGrid();
        setupDownloadPanel();
        drawerLayout.openDrawer(3);
        // The first cached category is shown straight away, before the refresh below finishes.
        showCategory(categoryAdapter.getCategory(0));
        // A refresh is forced only while the repository's static flag says categories have not yet
        // come from the server; otherwise cached data may be used.
        loadCategories(!BackgroundFrameRepository.loadedFromServer);
    }

    // Swaps the refresh button for the progress bar until the repository answers, and both
    // callbacks restore the button so the user can retry.
    protected void loadCategories(boolean forceRefresh) {
        loadingBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        final BackgroundFrameRepository repo = BackgroundFrameRepository.getInstance(getActivity().getApplicationContext());
        // The earlier count is kept only for the success log line.
        final int old = repo.getCategories().size();
        repo.refreshCategories(forceRefresh, new BackgroundFrameRepository.BackgroundFrameCallback() {
            @Override
            public void onLoaded(ArrayList<BackgroundFrameCategory> categories) {
                loadingBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                log("onGetAllBackgroundFramesDataSuccessful (" + old + ") : " + categories + " : " + categories.size());
                // The updated list replaces allCategories, and the current search text is
                // reapplied so the drawer keeps showing only matching names.
                allCategories = repo.getCategories();
                filterCategories(searchEditText.getText().toString());
            }

            @Override
            public void onError(String expMessage) {
                log("onGetAllBackgroundFramesDataError : " + expMessage);
                refreshButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    private void setupSearch() {
        searchEditText = rootView.findViewById(R.id.etSearchTerm);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        // Starts from whatever the repository already holds, so the drawer is filled before any
        // network load.
        allCategories = BackgroundFrameRepository.getInstance(getActivity().getApplicationContext()).getCategories();
        filteredCategories = new ArrayList<>();
        filteredCategories.addAll(allCategories);
        categoriesList = navigationDrawer.findViewById(R.id.lvBackgroundFrameCategories);
        categoriesList.setOnItemClickListener(new CategoryClickListener());
        categoryAdapter = new CategoryAdapter(getActivity(), filteredCategories);
        categoriesList.setAdapter(categoryAdapter);
    }

    // Case-insensitive substring match on the category name. For example, the term "Lo" becomes
    // "lo" and keeps "Love" and "Floral" but drops "Nature"; an empty or null term restores the
    // whole list.
    private void filterCategories(String term) {
        if (TextUtils.isEmpty(term)) {
            filteredCategories.clear();
            filteredCategories.addAll(allCategories);
            categoryAdapter.notifyDataSetChanged();
        } else {
            term = term.toString().toLowerCase();
            filteredCategories.clear();
            for (BackgroundFrameCategory backgroundFrameCategory : allCategories) {
                if (backgroundFrameCategory.getName().toLowerCase().contains(term)) {
                    filteredCategories.add(backgroundFrameCategory);
                }
            }
            categoryAdapter.notifyDataSetChanged();
        }
    }

    // A complete category fills the grid and hides the download panel; any other category shows
    // the panel with its size and item count, and the grid is not refilled.
    private void showCategory(BackgroundFrameCategory category) {
        selectedCategory = category;
        if (selectedCategory.isComplete()) {
            updateFrameList();
            hideDownloadPanel();
        } else {
            showDownloadPanel();
        }
        headerTitle.setText(selectedCategory.getName());
    }

    private void setupDownloadPanel() {
        categoryPanel = rootView.findViewById(R.id.llDownloadBackgroundFrameCategory);
        itemCountText = categoryPanel.findViewById(R.id.tvNumberOfItemsInArchiveFile);
        archiveSizeText = categoryPanel.findViewById(R.id.tvSizeOfArchiveFile);
        categoryThumbnail = categoryPanel.findViewById(R.id.imgBackgroundCategoryThumbnail);
        downloadButton = categoryPanel.findViewById(R.id.llDownloadArchiveFileButton);
        downloadButton.setOnClickListener(new DownloadClickListener());
        hideDownloadPanel();
    }

    // The category directory is created before the download starts so the archive has a place to
    // land.
    private void startDownload() {
        selectedCategory.getDirectory().mkdirs();
        // A non-cancelable horizontal dialog from 0 to 100, advanced by
        // FrameDownloadCallback.onProgress and dismissed on success or failure.
        downloadDialog = new ProgressDialog(getActivity());
        downloadDialog.setTitle("Downloading...");
        downloadDialog.setMessage("Downloading " + selectedCategory.getName());
        downloadDialog.setIndeterminate(false);
        downloadDialog.setCancelable(false);
        downloadDialog.setProgress(1);
        downloadDialog.setMax(100);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Uses the category's own icon when its file is on disk, otherwise a stock arrow drawable.
        if (selectedCategory.getIconFile().exists()) {
            downloadDialog.setIcon(new BitmapDrawable(getResources(), ThumbnailLoader.loadThumbnailFile(getActivity(), selectedCategory.getIconFile(), true, ThumbnailLoader.ThumbnailSizes.sizeThumb)));
        } else {
            downloadDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        }
        downloadDialog.show();
        downloadTask = selectedCategory.download(new FrameDownloadCallback());
    }

    private void hideDownloadPanel() {
        categoryPanel.setVisibility(View.GONE);
    }

    private void showDownloadPanel() {
        // The size is formatted from the raw byte count.
        archiveSizeText.setText(AppUtils.formatBytes(selectedCategory.getSizeInBytes()));
        itemCountText.setText(selectedCategory.getNumberOfItems() + " Items ");
        if (selectedCategory.getIconFile().exists()) {
            // The thumbnail is read synchronously on the calling thread, and only when the icon
            // file exists; otherwise an error image is shown.
            categoryThumbnail.setImageBitmap(selectedCategory.getThumbnailSync(getActivity()));
        } else {
            categoryThumbnail.setImageResource(R.drawable.ic_error);
        }
        categoryPanel.setVisibility(View.VISIBLE);
    }

    // Refills the list the frame adapter already holds instead of replacing it, so
    // notifyDataSetChanged makes the grid show the new frames.
    private void updateFrameList() {
        frames.clear();
        frames.addAll(selectedCategory.getFrames());
        frameAdapter.notifyDataSetChanged();
    }

    private void setupFrameGrid() {
        this.frames = new ArrayList<>();
        framesGrid = rootView.findViewById(R.id.gvBackgroundFrames);
        framesGrid.setOnItemClickListener(new FrameItemClickListener());
        frameAdapter = new FrameAdapter(getActivity(), frames);
        framesGrid.setAdapter(frameAdapter);
    }

    @Override
    protected void bindViews() {
        headerTitle = rootView.findViewById(R.id.tvHeaderDisplayName);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        refreshButton = rootView.findViewById(R.id.imgRefreshButton);
        refreshButton.setOnClickListener(new RefreshClickListener());
        itemsContainer = rootView.findViewById(R.id.flCategoryItemsContainer);
        navigationDrawer = rootView.findViewById(R.id.flNavigationDrawer);
        confirmPanel = rootView.findViewById(R.id.llConfirmImageContainer);
        confirmPanel.setVisibility(View.GONE);
    }

    protected void setupDrawer() {
        // The grid slides by up to 100 dp as the drawer opens; at half open, slideOffset 0.5 moves
        // it by half that distance in pixels.
        int offset = AppUtils.dpToPx(getActivity(), 100.0F);

        drawerLayout = rootView.findViewById(R.id.dlMain);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            // Slides the item grid along with the drawer
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                itemsContainer.setTranslationX(offset * slideOffset);
            }

            // Drawer opened: show the search field instead of the title
            @Override
            public void onDrawerOpened(View drawerView) {
                searchEditText.setVisibility(View.VISIBLE);
                headerTitle.setVisibility(View.GONE);
            }

            // Drawer closed: restore the title and hide the keyboard
            @Override
            public void onDrawerClosed(View drawerView) {
                // Puts the grid back at rest when the drawer is fully closed.
                itemsContainer.setTranslationX(0);
                searchEditText.setVisibility(View.GONE);
                headerTitle.setVisibility(View.VISIBLE);
                // Any failure while hiding the keyboard is printed and ignored, so the rest of the
                // close handling has already run and the drawer still closes.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void setupBackButton() {
        backButton = rootView.findViewById(R.id.imgBackButton);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (previewAnimator != null) {
            previewAnimator.cleanup();
            previewAnimator = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedFrame);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedFrame);
    }

    // Remembers the frame first, because showConfirmPanel reads it to load the preview.
    private void selectFrame(BackgroundFrame frame) {
        this.selectedFrame = frame;
        showConfirmPanel();
    }

    // Requires selectedFrame to be non-null. The panel's views are bound only on the first call.
    public void showConfirmPanel() {
        if (!confirmPanelInitialized) {
            setupConfirmPanel();
            confirmPanelInitialized = true;
        }
        loadPreview(selectedFrame.getFile());
        confirmPanel.setVisibility(View.VISIBLE);
    }

    // The listener receives the category that was current when the frame was tapped, then the
    // dialog closes.
    public void confirmSelection() {
        log("returnSelectedItemToCaller : " + selectedCategory + " , " + selectedFrame);
        listener.onFrameSelected(selectedCategory, selectedFrame);
        dismiss();
    }

    // Each press undoes one layer: an open drawer closes first, then an open preview is cleared,
    // and only when neither is open is the caller told to cancel and the dialog dismissed.
    public void handleBack() {
        if (drawerLayout.isDrawerOpen(navigationDrawer)) {
            drawerLayout.closeDrawers();
        } else if (selectedFrame != null) {
            clearSelectedFrame();
        } else {
            listener.onCancel();
            dismiss();
        }
    }

    private void setupConfirmPanel() {
        confirmButton = confirmPanel.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        localPreviewImage = localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        // Releasing a touch on the panel clears the selection. The listener returns false, so the
        // event still goes to the view's own touch handling.
        confirmPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        clearSelectedFrame();
                        return false;
                }
                return false;
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmSelection();
            }
        });
    }

    // Nulling the frame also makes any preview load still in flight drop its result, since the
    // load callbacks check selectedFrame.
    public void clearSelectedFrame() {
        selectedFrame = null;
        confirmPanel.setVisibility(View.GONE);
    }

    // The old bitmap is cleared before the new one loads, so a previous frame is not shown while
    // the medium-size image loads.
    private void loadPreview(final File previewImageFile) {
        localPreviewImage.setImageBitmap(null);
        if (previewAnimator != null)
            previewAnimator.update();
        else
            previewAnimator = new PhotoViewAttacher(localPreviewImage);
        ThumbnailLoader loader = new ThumbnailLoader(getActivity(), previewImageFile, new ThumbnailLoader.ThumbnailLoadListener() {
            @Override
            public void onLoaded(Bitmap image) {
                // The load is asynchronous. A result is applied only if the same frame is still
                // selected and the view still exists, so a late bitmap cannot reopen a cleared or
                // destroyed preview, or replace a newer selection's.
                if (selectedFrame != null && !isViewDestroyed() && previewImageFile.equals(selectedFrame.getFile())) {
                    localPreviewImage.setImageBitmap(image);
                    previewAnimator.update();
                }
            }

            @Override
            public void onFailed() {
                // On failure only the zoom state is refreshed; the image stays blank.
                if (selectedFrame != null && !isViewDestroyed()) {
                    previewAnimator.update();
                }
            }
        }, true, ThumbnailLoader.ThumbnailSizes.sizeMedium);
        // The loader is started with an empty argument array.
        loader.executeTask(new String[0]);
    }

    // Called by the category download. Progress is given as a whole percentage, matching the
    // dialog's maximum of 100.
    class FrameDownloadCallback implements BackgroundFrameCategory.DownloadListener {
        @Override
        public void onProgress(int currentPercentage) {
            downloadDialog.setProgress(currentPercentage);
        }

        @Override
        public void onSuccess() {
            // Reloads the frames, clears the row's not-downloaded marker and shows the category
            // again so it appears in its downloaded state; the progress dialog is dismissed last.
            selectedCategory.loadFrames();
            categoryAdapter.markDownloaded(selectedCategory);
            showCategory(selectedCategory);
            downloadDialog.dismiss();
        }

        @Override
        public void onFailure(String expMessage) {
            // On failure only the dialog is closed; the download panel stays visible, so the
            // download can be started again.
            log("onDownloadFailed : " + expMessage);
            downloadDialog.dismiss();
        }
    }

    public interface SelectionListener {

        public void onFrameSelected(BackgroundFrameCategory category, BackgroundFrame frame);

        public void onCancel();
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            loadCategories(true);
        }
    }

    // Serves the frames list that the dialog refills in place, so getCount always reflects the
    // current category.
    static class FrameAdapter extends ArrayAdapter {
        Context context;
        ArrayList<BackgroundFrame> frames;
        LayoutInflater inflater;
        /**
         * Looked up by each frame's absolute file path before a new item view is inflated.
         */
        HashMap<String, View> viewCache = new HashMap<String, View>();

        public Object getItem(int position) {
            return getFrame(position);
        }

        public FrameAdapter(Context context, ArrayList<BackgroundFrame> frames) {
            super(context, 0);
            this.context = context;
            this.frames = frames;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return frames.size();
        }

        public BackgroundFrame getFrame(int position) {
            return frames.get(position);
        }

        /**
         * Every row reports id 0; the click listeners look items up by position instead.
         */
        public long getItemId(int position) {
            return 0L;
        }

        /**
         * The recycled convertView passed in is not reused: a cache hit returns the stored view,
         * and otherwise a new view is inflated and its small thumbnail is loaded asynchronously
         * into that specific view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final BackgroundFrame frame = getFrame(position);
            final File previewImageFile = frame.getFile();
            if (viewCache.containsKey(previewImageFile.getAbsolutePath())) {
                convertView = viewCache.get(previewImageFile.getAbsolutePath());
            } else {
                convertView = inflater.inflate(R.layout.item_ll_background_frame, parent, false);
                final View itemView = convertView;
                frame.loadThumbnailAsync(context, ThumbnailLoader.ThumbnailSizes.sizeSmall, new ThumbnailLoader.ThumbnailLoadListener() {
                    public void onLoaded(Bitmap image) {
                        ((ImageView) itemView.findViewById(R.id.imageView)).setImageBitmap(image);
                    }

                    public void onFailed() {
                    }
                });
            }
            return convertView;
        }
    }

    // Builds the drawer rows over the filtered list and keeps them so they can be updated later by
    // markDownloaded and highlightSelected.
    static class CategoryAdapter extends ArrayAdapter {

        Context context;
        ArrayList<BackgroundFrameCategory> categories;
        LayoutInflater inflater;
        // Item views kept per category name, so each is built and its icon loaded only once
        HashMap<String, View> viewCache = new HashMap<String, View>();

        public Object getItem(int position) {
            return getCategory(position);
        }

        public CategoryAdapter(Context context, ArrayList<BackgroundFrameCategory> categories) {
            super(context, 0);
            this.context = context;
            this.categories = categories;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return categories.size();
        }

        public BackgroundFrameCategory getCategory(int position) {
            return categories.get(position);
        }

        public long getItemId(int position) {
            return 0L;
        }

        /**
         * Rows are cached by name, so two categories with the same name would share one row view.
         * A new row shows the item count and, for an incomplete category, the not-downloaded
         * marker with its archive size, before its icon loads asynchronously.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final BackgroundFrameCategory category = getCategory(position);
            if (viewCache.containsKey(category.getName())) {
                convertView = viewCache.get(category.getName());
            } else {
                convertView = inflater.inflate(R.layout.item_ll_background_frame_category, parent, false);
                final View itemView = convertView;
                ((TextView) itemView.findViewById(R.id.tvDisplayName)).setText(category.getName());
                ((TextView) itemView.findViewById(R.id.tvNumberOfItems)).setText(category.getNumberOfItems() + " Items");
                if (category.isComplete()) {
                    itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                    ((TextView) itemView.findViewById(R.id.tvSizeOfArchiveFile)).setText(AppUtils.formatBytes(category.getSizeInBytes()));
                }
                // The row is cached before the icon load starts, so markDownloaded and
                // highlightSelected can find it at once.
                viewCache.put(category.getName(), itemView);
                category.loadThumbnailAsync(context, new ThumbnailLoader.ThumbnailLoadListener() {
                    public void onLoaded(Bitmap image) {
                        ((ImageView) itemView.findViewById(R.id.imgIcon)).setImageBitmap(image);
                    }

                    public void onFailed() {
                    }
                });
            }
            return convertView;
        }

        /**
         * Does nothing if the category's row has never been built.
         */
        public void markDownloaded(BackgroundFrameCategory category) {
            if (viewCache.containsKey(category.getName())) {
                viewCache.get(category.getName()).findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }

        /**
         * The previous row goes back to its card selector background, and the new row gets the
         * selected overlay colour.
         */
        public void highlightSelected(BackgroundFrameCategory category, BackgroundFrameCategory lastSelected) {
            // Both categories are looked up in viewCache. The new one must already have had its row
            // built by getView; a previous one without a row is skipped.
            if (lastSelected != null && viewCache.containsKey(lastSelected.getName()))
                viewCache.get(lastSelected.getName()).setBackgroundResource(R.drawable.bg_card_material_selector);
            viewCache.get(category.getName()).setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }
    }

    class FrameItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {
            // The frame is taken by position from the adapter's current list.
            selectFrame(frameAdapter.getFrame(position));
        }
    }

    class DownloadClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startDownload();
        }
    }

    class CategoryClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Highlighting runs before showCategory so that selectedCategory still holds the
            // previously chosen category to un-highlight.
            categoryAdapter.highlightSelected(categoryAdapter.getCategory(position), selectedCategory);
            showCategory(categoryAdapter.getCategory(position));
            // Closing the drawer also restores the header title and hides the keyboard through the
            // drawer listener.
            drawerLayout.closeDrawers();
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every edit, so the list follows each typed or deleted character.
            filterCategories(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
