/*
 * Lets the user pick a design template. Categories from a shared repository are listed in a side
 * drawer with a name filter. A complete category fills the template grid, while an incomplete one
 * shows a panel with the size of each asset group still to download. initialize wires the views in
 * a fixed order, then selects the category named by the intent extra or the first listed one, and
 * reloads the categories unless an automatic download was asked for. A download runs as a chain
 * behind a progress dialog: clip arts, background frames, tagged images, then templates, each
 * started from the previous step's success callback; tapping a template opens a zoomable preview
 * whose confirmation returns the category id and template name.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.concurrent.Executor;

import unnamed.ActivityCallbacks;
import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.BackgroundFrameCategory;
import unnamed.BackgroundTask;
import unnamed.ClipArtCategory;
import unnamed.DownloadProgressDialog;
import unnamed.ExceptionManager;
import uk.co.senab.photoview.PhotoViewAttacher;
import unnamed.TaggedImage;
import unnamed.DesignTemplate;
import unnamed.TemplateCategory;
import unnamed.TemplateRepository;
import unnamed.ThumbnailLoader;

/**
 * Inherits logMessage and the init hooks overridden below from ActivityCallbacks.
 */
public class SelectTemplateActivity extends ActivityCallbacks {

    /**
     * Category list as last read from the repository; it is replaced on each successful load,
     * while filteredCategories stays the one list object the category adapter holds and is only
     * cleared and refilled.
     */
    ArrayList<TemplateCategory> allCategories;
    ArrayList<TemplateCategory> filteredCategories;
    CategoryAdapter categoryAdapter;
    FrameLayout downloadCategoryLayout;
    View clipartInfo;
    View taggedImagesInfo;
    View backgroundFrameInfo;
    View templateInfo;
    View downloadArchiveButton;
    /**
     * Set only by selectCategory; the download steps read this field when each one starts, so they
     * act on whichever category is selected at that moment.
     */
    TemplateCategory selectedCategory;
    FrameLayout navigationDrawer;
    DrawerLayout drawerLayout;
    EditText searchEditText;
    ListView categoriesList;
    View confirmButton;
    ImageView localPreviewIcon;
    View localPreviewPanel;
    ProgressBar loadingBar;
    View refreshButton;
    FrameLayout itemsContainer;
    View confirmImageContainer;
    private View backButton;
    TextView headerDisplayName;
    DownloadProgressDialog progressDialog;
    ImageView categoryThumbnail;
    /**
     * Same list object the template adapter holds; refreshTemplates refills it in place so the
     * grid sees the change after notifyDataSetChanged.
     */
    ArrayList<DesignTemplate> templates;
    TemplateAdapter templateAdapter;
    GridView templatesGrid;
    /**
     * Latest download step started as a task; each step replaces it, and onDestroy cancels
     * whatever it holds. Steps whose assets are already complete finish at once without setting
     * it.
     */
    AsyncTask currentTask = null;
    /**
     * Non-null while the confirm overlay is showing; onBackPressed uses it to close the overlay
     * first, and the preview callbacks drop their result once it is cleared.
     */
    DesignTemplate selectedTemplate;
    /**
     * Created on the first preview and reused for later ones; released in onDestroy.
     */
    PhotoViewAttacher previewLoader;
    /**
     * Makes initConfirmView run once, so the overlay's listeners are attached a single time.
     */
    boolean confirmViewInitialized = false;
    /**
     * Set when the progress dialog is shown and cleared when it is dismissed.
     */
    boolean downloadInProgress = false;

    @Override
    protected void initialize() {
        // Order matters: initHeaderViews finds navigationDrawer, which initSearch needs, and
        // selectCategory below needs the header, the template grid and the download panel that the
        // other init calls set up.
        initHeaderViews();
        initDrawer();
        initBackButton();
        initSearch();
        initTemplatesGrid();
        initDownloadCategory();

        TemplateRepository repository = TemplateRepository.getInstance(getApplicationContext());
        try {
            if (getIntent() != null && getIntent().hasExtra(TEMPLATE_CATEGORY_ID)) {
                // If this lookup yields null, selectCategory throws on it and the catch below logs
                // the exception, leaving nothing selected.
                TemplateCategory category = repository.findTemplateById(
                        getIntent().getLongExtra(TEMPLATE_CATEGORY_ID, 0)
                );
                selectCategory(category);
                if (getIntent().hasExtra(START_DOWNLOADING_AUTOMATICALLY) && getIntent().getBooleanExtra(START_DOWNLOADING_AUTOMATICALLY, false)) {
                    // The Handler is created on the main thread here, so DownloadStarter runs
                    // there 300 ms later, after initialize has returned.
                    new Handler().postDelayed(new DownloadStarter(), 300);
                }
                // Opened for one category, the header shows its name in place of the search field.
                searchEditText.setVisibility(View.GONE);
                headerDisplayName.setVisibility(View.VISIBLE);
            } else {
                // Without a category extra the drawer opens for browsing and the first listed
                // category is selected; an empty list makes getCategory(0) throw, which the catch
                // below logs.
                drawerLayout.openDrawer(Gravity.LEFT);
                selectCategory(categoryAdapter.getCategory(0));
            }
            // The category reload is skipped when an automatic download was asked for; the extra
            // defaults to false, so an intent without it still reloads.
            if (getIntent() == null ||
                !getIntent().getBooleanExtra(START_DOWNLOADING_AUTOMATICALLY, false)) {
                // Forces a fetch only while the repository has not yet fetched from the server.
                loadCategories(!TemplateRepository.fetchedFromServer);
            }
        } catch (Exception e) {
            ExceptionManager.logException(this, e, "On initialize select template activity");
        }
    }

    /**
     * Shows the loading bar instead of the refresh button until the repository calls back, then
     * swaps them back on both success and error. On success the full list is read from the
     * repository rather than from the callback argument, and the current search text is applied
     * again so an active filter survives the reload.
     */
    protected void loadCategories(boolean force) {
        loadingBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        final TemplateRepository repository = TemplateRepository.getInstance(getApplicationContext());
        // Used only in the success log line.
        final int previousCount = repository.getTemplates().size();
        repository.getTemplateCategories(
                    force,
                    new TemplateRepository.TemplatesCallback() {
                        @Override
                        public void onSuccess(ArrayList<TemplateCategory> list) {
                            loadingBar.setVisibility(View.GONE);
                            refreshButton.setVisibility(View.VISIBLE);
                            logMessage("onGetAllTemplatesDataSuccessful (" + previousCount + ") : " + list + " : " +
                                    list.size());
                            allCategories = repository.getTemplates();
                            filterCategories(
                                    searchEditText.getText().toString()
                            );
                        }

                        @Override
                        public void onError(String errorMessage) {
                            logMessage("onGetAllTemplatesDataError : " + errorMessage);
                            refreshButton.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.GONE);
                        }
                    }
            );
    }

    /**
     * The adapter is given filteredCategories, which starts as a copy of all categories; later
     * filtering mutates this list in place and never replaces it.
     */
    private void initSearch() {
        searchEditText = (EditText) findViewById(R.id.etSearchTerm);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        allCategories = TemplateRepository.getInstance(getApplicationContext()).getTemplates();
        filteredCategories = new ArrayList<TemplateCategory>();
        filteredCategories.addAll(allCategories);
        // The category list lives inside the drawer, so navigationDrawer must already be set by
        // initHeaderViews.
        categoriesList = (ListView) navigationDrawer.findViewById(R.id.lvTemplateCategories);
        categoriesList.setOnItemClickListener(new CategoryClickListener());
        categoryAdapter = new CategoryAdapter(this, filteredCategories);
        categoriesList.setAdapter(categoryAdapter);
    }

    /**
     * Rebuilds filteredCategories as the categories whose names contain the search text, ignoring
     * case: "fl" keeps "Floral" and "Wildflowers" but drops "Birthday". Null or empty text
     * restores every category.
     */
    private void filterCategories(String search) {
        if (TextUtils.isEmpty(search)) {
            filteredCategories.clear();
            filteredCategories.addAll(allCategories);
            categoryAdapter.notifyDataSetChanged();
            return;
        }
        // Lowercased with the default locale, the same way each name is lowercased below.
        search = search.toString().toLowerCase();
        filteredCategories.clear();
        for (TemplateCategory template : allCategories) {
            if (template.getName().toLowerCase().contains(search)) {
                filteredCategories.add(template);
            }
        }
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * A complete category refills the grid and hides the download panel; an incomplete one shows
     * the panel with its archive details. The header name is updated in both cases.
     */
    private void selectCategory(TemplateCategory category) {
        selectedCategory = category;
        if (selectedCategory.isComplete()) {
            refreshTemplates();
            hideDownloadCategory();
        } else {
            showCategoryInfo();
        }
        headerDisplayName.setText(selectedCategory.getName());
    }

    /**
     * Each of the four info rows holds the same child ids for item count and size, so
     * showCategoryInfo looks them up inside each row. The panel starts hidden.
     */
    private void initDownloadCategory() {
        downloadCategoryLayout = (FrameLayout) findViewById(R.id.llDownloadTemplateCategory);
        clipartInfo = downloadCategoryLayout.findViewById(R.id.llClipartInfo);
        backgroundFrameInfo = downloadCategoryLayout.findViewById(R.id.llBackgroundFrameInfo);
        taggedImagesInfo = downloadCategoryLayout.findViewById(R.id.llTaggedImagesInfo);
        templateInfo = downloadCategoryLayout.findViewById(R.id.llTemplateInfo);
        categoryThumbnail = ((ImageView) downloadCategoryLayout.findViewById(R.id.imgBackgroundCategoryThumbnail));
        downloadArchiveButton = downloadCategoryLayout.findViewById(R.id.llDownloadArchiveFileButton);
        downloadArchiveButton.setOnClickListener(new DownloadButtonClickListener());
        hideDownloadCategory();
    }

    /**
     * Does nothing when no dialog is showing; nulling progressDialog makes a second call a no-op.
     */
    protected void dismissDownloadProgress() {
        if (progressDialog != null) {
            // A download may end while the screen is in the background, after its state was saved.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
            downloadInProgress = false;
        }
    }

    /**
     * The chain itself starts only once the progress dialog reports that it is displayed.
     */
    protected void downloadArchives() {
        downloadCategory(new ArchiveDownloadFlow());
    }

    /**
     * Shows the progress dialog for the selected category and passes the given listener through,
     * posting its onDisplayed to the main thread with runOnUiThread whatever thread the dialog
     * calls it on, since the download steps update the dialog and the views.
     */
    protected void downloadCategory(DownloadProgressDialog.OnProgressReadyListener listener) {
        progressDialog = DownloadProgressDialog.newInstance(selectedCategory, new DownloadProgressDialog.OnProgressReadyListener() {
            @Override
            public void onDisplayed() {
                runOnUiThread(new OnDisplayedRunnable());
            }

            class OnDisplayedRunnable implements Runnable {
                @Override
                public void run() {
                    listener.onDisplayed();
                }
            }
        });
        progressDialog.show(getSupportFragmentManager(), "fragment_show_template_download_progress");
        downloadInProgress = true;
    }

    /**
     * Marks the category complete before forwarding success, so that when the final listener calls
     * selectCategory again the category counts as complete and the template grid is shown.
     */
    private void downloadTemplates(TemplateCategory.DownloadCallback listener) {
        currentTask = selectedCategory.download(new TemplateCategory.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                listener.onProgress(progress);
            }

            @Override
            public void onSuccess() {
                selectedCategory.markComplete();
                listener.onSuccess();

            }

            @Override
            public void onFailure(String e) {
                listener.onFailure(e);
            }
        });
    }

    private void downloadTaggedImages(final BackgroundFrameCategory.DownloadListener listener) {
        // BackgroundTask is assigned to the AsyncTask field, so doInBackground runs off the main
        // thread while onProgressUpdate and onPostExecute run on it, where the listener can touch
        // the dialog.
        currentTask = new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return runDownload((String[]) params);
            }

            @Override
            protected void onPostExecute(Object param) {
                finishDownload((String) param);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                reportProgress((Integer[]) values);
            }

            // Walks the category's tagged images and publishes a percentage after each one; files
            // already on disk are skipped but still counted. With 8 images, the third publishes (3
            // * 1.0f / 8) * 100 = 37.5, cast to 37. An empty list publishes nothing.
            protected String runDownload(String... strings) {
                int count = 0;
                ArrayList<TaggedImage> taggedImages = null;
                try {
                    taggedImages = selectedCategory.getTaggedImages();
                    for (TaggedImage image : taggedImages) {
                        if (image.getFile().exists()) {
                            logMessage("Skipping " +
                                            image.getUniqueId()
                            );
                            publishProgress(new Integer[]{(int) (((++ count) * 1.0f /
                                    taggedImages.size()) * 100)});
                            continue;
                        }
                        logMessage("Downloading " +
                                        image.getUniqueId()
                        );
                        // Fetches the image synchronously, which is allowed here because this runs
                        // inside doInBackground.
                        image.getOriginalImageSync(getApplicationContext());
                        publishProgress(new Integer[]{(int) (((++ count) * 1.0f /
                                taggedImages.size()) * 100)});
                    }
                } catch (Exception e) {
                    // An exception ends the loop; the count reached at that point is published
                    // once more.
                    publishProgress(new Integer[]{(int) (((count ++) * 1.0f /
                            taggedImages.size()) * 100)});
                }
                // Returns null on every path, including after an exception, and finishDownload
                // receives this value.
                return null;
            }

            @Override
            protected Executor getExecutor() {
                return ExecutorType.serial;
            }

            protected void reportProgress(Integer... progresses) {
                // Forwards only the first published value.
                listener.onProgress(progresses[0]);
            }

            // Null means success; a non-null string is passed on as the failure message.
            protected void finishDownload(String error) {
                if (error == null) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(error);
                }
            }
        }.execute(new String[0]);
    }

    /**
     * Frames that are already complete report success at once, within this same call and without a
     * task, so the next step starts before this method returns. Otherwise the frames are
     * downloaded and loadFrames runs before success is forwarded.
     */
    private void downloadBackgroundFrames(final BackgroundFrameCategory.DownloadListener listener) {
        final BackgroundFrameCategory frames = selectedCategory.getBackgroundFrameCategory();
        if (frames.isComplete()) {
            listener.onSuccess();
        } else {
            currentTask = frames.download(new BackgroundFrameCategory.DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    listener.onProgress(progress);
                }

                @Override
                public void onSuccess() {
                    frames.loadFrames();
                    listener.onSuccess();
                }

                @Override
                public void onFailure(String e) {
                    logMessage("onDownloadFailed : " + e);
                    listener.onFailure(e);
                }
            });
        }
    }

    /**
     * Works like downloadBackgroundFrames for the category's clip arts: complete ones succeed at
     * once, and otherwise loadFrames runs after the download and before success is forwarded.
     */
    private void downloadCliparts(final ClipArtCategory.DownloadListener listener) {
        final ClipArtCategory clipArts = selectedCategory.getClipArtCategory();
        if (clipArts.isComplete()) {
            listener.onSuccess();
        } else {
            currentTask = clipArts.download(new ClipArtCategory.DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    listener.onProgress(progress);
                }

                @Override
                public void onSuccess() {
                    clipArts.loadFrames();
                    listener.onSuccess();
                }

                @Override
                public void onFailure(String e) {
                    logMessage("onDownloadFailed : " + e);
                    listener.onFailure(e);
                }
            });
        }
    }

    private void hideDownloadCategory() {
        downloadCategoryLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the four info rows with item counts and the sizes still to download. Clip arts and
     * frames show their archive size unless complete, and templates always show their full archive
     * size.
     */
    private void showCategoryInfo() {
        ((TextView) clipartInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile))
                .setText(selectedCategory.getClipArtCategory().getNumberOfItems() + " ClipArts ");
        if (selectedCategory.getClipArtCategory().isComplete()) {
            ((TextView) clipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(
                    "Already Downloaded"
            );
        } else {
            ((TextView) clipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(
                    AppUtils.formatBytes(selectedCategory.getClipArtCategory().getSizeInBytes())
            );
        }
        ((TextView) backgroundFrameInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile))
                .setText(selectedCategory.getBackgroundFrameCategory().getNumberOfItems() + " Frames ");
        if (selectedCategory.getBackgroundFrameCategory().isComplete()) {
            ((TextView) backgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(
                    "Already Downloaded"
            );
        } else {
            ((TextView) backgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(
                    AppUtils.formatBytes(selectedCategory.getBackgroundFrameCategory().getSizeInBytes())
            );
        }

        // Tagged images are checked one by one and only those not yet downloaded add their size,
        // so with five images where two are missing at 200,000 and 300,000 bytes the row shows
        // 500,000 bytes formatted. A zero total reads as already downloaded.
        ArrayList<TaggedImage> taggedImages = selectedCategory.getTaggedImages();
        ((TextView) taggedImagesInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile))
                .setText(taggedImages.size() + " Images ");
        long sizeToDownload = 0;
        int numberOfImagesToDownload = 0;
        for (TaggedImage image : taggedImages) {
            if (!image.isDownloaded()) {
                sizeToDownload += image.getSize();
                numberOfImagesToDownload ++;
            }
        }
        logMessage("to Download tagged : " + numberOfImagesToDownload + ", " + sizeToDownload);
        if (sizeToDownload == 0) {
            ((TextView) taggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(
                    "Already Downloaded"
            );
        } else {
            ((TextView) taggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(
                    AppUtils.formatBytes(sizeToDownload)
            );
        }

        ((TextView) templateInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile))
                .setText(selectedCategory.getNumberOfItems() + " Templates ");
        ((TextView) templateInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(
                        AppUtils.formatBytes(selectedCategory.getSizeInBytes())
        );
        // The thumbnail is decoded on the main thread when its file exists; otherwise an error
        // icon is shown.
        if (selectedCategory.getIconFile().exists()) {
            categoryThumbnail.setImageBitmap(selectedCategory.getThumbnailSync(this));
        } else {
            categoryThumbnail.setImageResource(R.drawable.ic_error);
        }
        // Made visible last, after every row is filled.
        downloadCategoryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the selected category's templates into the list the adapter holds; selectCategory
     * calls it for complete categories only.
     */
    private void refreshTemplates() {
        templates.clear();
        templates.addAll(selectedCategory.getTemplates());
        templateAdapter.notifyDataSetChanged();
    }

    private void initTemplatesGrid() {
        templates = new ArrayList<DesignTemplate>();
        templatesGrid = (GridView) findViewById(R.id.gvTemplates);

        // Template taps open the preview overlay; any exception from the lookup or the preview is
        // logged and the tap is ignored.
        templatesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selectTemplate(templateAdapter.getTemplate(position));
                } catch (Exception e) {
                    logMessage("Error in goig to setSelectedTemplate : " + e);
                    e.printStackTrace();
                }
            }
        });
        templateAdapter = new TemplateAdapter(this, templates);
        templatesGrid.setAdapter(templateAdapter);
    }

    @Override
    protected void initHeaderViews() {
        headerDisplayName = (TextView) findViewById(R.id.tvHeaderDisplayName);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        refreshButton = findViewById(R.id.imgRefreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes force = true, unlike the initial load, which forces only before the first
                // server fetch.
                loadCategories(true);
            }
        });
        itemsContainer = (FrameLayout) findViewById(R.id.flCategoryItemsContainer);
        navigationDrawer = (FrameLayout) findViewById(R.id.flNavigationDrawer);
        confirmImageContainer = findViewById(R.id.llConfirmImageContainer);
        // The confirm overlay starts hidden until a template is tapped.
        confirmImageContainer.setVisibility(View.GONE);
    }

    protected void initDrawer() {
        // The content slides right as the drawer opens, by 100 dp times slideOffset: half open, it
        // moves 50 dp converted to pixels.
        final int drawerWidth = AppUtils.dpToPx(this, 100.0f);
        drawerLayout = (DrawerLayout) findViewById(R.id.dlMain);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                itemsContainer.setTranslationX(drawerWidth * slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open, the header shows the search field instead of the
                // category name.
                searchEditText.setVisibility(View.VISIBLE);
                headerDisplayName.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing resets the slide, restores the header name and hides the soft keyboard
                // the search field may have opened; a failure to hide it is only printed.
                itemsContainer.setTranslationX(0);
                searchEditText.setVisibility(View.GONE);
                headerDisplayName.setVisibility(View.VISIBLE);
                try {
                    InputMethodManager imm = ((InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initBackButton() {
        // Routes the on-screen back button through onBackPressed so it follows the same order of
        // closing steps.
        backButton = (View) findViewById(R.id.imgBackButton);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download still running stops with the screen, whose progress dialog its steps drive.
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        if (previewLoader != null) {
            // Releases the zoom attacher; nulling it means a later preview would create a new one.
            previewLoader.cleanup();
            previewLoader = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initialize, because every init method finds its views in
        // it.
        setContentView(R.layout.activity_select_template);
        initialize();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        logMessage("On Pause Called : " + selectedTemplate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logMessage("On Resume Called : " + selectedTemplate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is added to the saved state; a re-created screen runs initialize again from its
        // intent extras.
        super.onSaveInstanceState(outState);

    }

    private void selectTemplate(DesignTemplate template) {
        // Stored before showing the overlay, because showConfirmView previews the file of the
        // selectedTemplate field.
        this.selectedTemplate = template;
        showConfirmView();
    }
    
    public void showConfirmView() {
        // Listeners are wired on the first preview only.
        if (!confirmViewInitialized) {
            initConfirmView();
            confirmViewInitialized = true;
        }
        showPreview(this.selectedTemplate.getFile());
        confirmImageContainer.setVisibility(View.VISIBLE);
    }
    
    public void confirmSelection() {
        Intent intent = new Intent();
        // The caller reads the result with the two public key constants below.
        intent.putExtra(SELECTED_TEMPLATE_CATEGORY_ID, this.selectedCategory.getId());
        intent.putExtra(SELECTED_TEMPLATE_FILENAME, this.selectedTemplate.getName());
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the preview overlay, and only then cancels the screen
        // with RESULT_CANCELED.
        if (drawerLayout.isDrawerOpen(navigationDrawer)) {
            drawerLayout.closeDrawers();
        } else if (this.selectedTemplate != null) {
            hideConfirmView();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    private void initConfirmView() {
        confirmButton = confirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = findViewById(R.id.localPreviewPanel);

        localPreviewIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        // A touch released on the overlay container itself closes the preview; returning false
        // leaves the event unconsumed.
        confirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        hideConfirmView();
                        break;
                }
                return false;
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
    }
    
    public void hideConfirmView() {
        // Clearing the template also makes any preview still loading discard its bitmap.
        selectedTemplate = null;
        confirmImageContainer.setVisibility(View.GONE);
    }

    private void showPreview(File file) {
        // Clears the previous preview so it does not show while the new one loads.
        localPreviewIcon.setImageBitmap(null);
        // The attacher is created once for the image view; later previews only tell it to update.
        if (previewLoader != null) {
            previewLoader.update();
        } else {
            previewLoader = new PhotoViewAttacher(localPreviewIcon);
        }
        new ThumbnailLoader(
                this,
                file,
                new ThumbnailLoader.ThumbnailLoadListener() {

                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // Ignores results that arrive after the overlay was closed or while the
                        // screen is finishing.
                        if(selectedTemplate != null && !isFinishing()) {
                            localPreviewIcon.setImageBitmap(bitmap);
                            previewLoader.update();
                        }
                    }

                    @Override
                    public void onFailed() {
                        if(selectedTemplate != null && !isFinishing()) {
                            previewLoader.update();
                        }
                    }
                },
                true,
                ThumbnailLoader.ThumbnailSizes.sizeMedium
        ).start(new String[0]);
    }

    // Downloads clip arts, then background frames, then tagged images and finally the templates.
    class ArchiveDownloadFlow implements DownloadProgressDialog.OnProgressReadyListener {
        /**
         * First step: the dialog switches to the clip art stage and the clip arts download. Each
         * nested listener below follows one pattern: progress goes to its dialog stage, success
         * completes that stage and starts the next, and failure dismisses the dialog and shows a
         * toast, ending the chain.
         */
        @Override
        public void onDisplayed() {
            progressDialog.showClipArtStep();
            downloadCliparts(new ClipartDownloadListener());
        }

        class ClipartDownloadListener implements ClipArtCategory.DownloadListener {

            @Override
            public void onProgress(int progress) {
                progressDialog.setClipArtProgress(progress);
            }

            @Override
            public void onSuccess() {
                progressDialog.completeClipArtStep();

                progressDialog.showBackgroundStep();
                downloadBackgroundFrames(new FrameDownloadListener());
            }

            @Override
            public void onFailure(String error) {
                dismissDownloadProgress();
                AppUtils.showShortToast(
                        getApplicationContext(),
                        "Failed to download archive : " + error
                );
            }

            class FrameDownloadListener implements BackgroundFrameCategory.DownloadListener {

                @Override
                public void onProgress(int progress) {
                        progressDialog.setBackgroundProgress(progress);
                }

                @Override
                public void onSuccess() {
                    progressDialog.completeBackgroundStep();
                    progressDialog.showTaggedImageStep();
                    downloadTaggedImages(new TaggedImagesDownloadListener());
                }

                @Override
                public void onFailure(String error) {
                    dismissDownloadProgress();
                    AppUtils.showShortToast(
                            getApplicationContext(),
                            "Failed to download archive : " + error
                    );
                }

                /**
                 * Uses the frame listener type because downloadTaggedImages takes a
                 * BackgroundFrameCategory.DownloadListener.
                 */
                class TaggedImagesDownloadListener implements BackgroundFrameCategory.DownloadListener {

                    @Override
                    public void onProgress(int progress) {
                        progressDialog.setTaggedImageProgress(progress);
                    }

                    @Override
                    public void onSuccess() {
                        progressDialog.completeTaggedImageStep();
                        progressDialog.showTemplateStep();
                        downloadTemplates(new TemplateDownloadListener());
                    }

                    @Override
                    public void onFailure(String error) {
                        dismissDownloadProgress();
                        AppUtils.showShortToast(
                                getApplicationContext(),
                                "Failed to download archive : " + error
                        );
                    }

                    class TemplateDownloadListener implements TemplateCategory.DownloadCallback {
                        @Override
                        public void onProgress(int progress) {
                            progressDialog.setTemplateProgress(progress);
                        }

                        @Override
                        public void onSuccess() {
                            // The cached drawer row would otherwise keep its not-downloaded badge,
                            // since getView returns cached rows without checking completion again.
                            categoryAdapter.markDownloaded(selectedCategory);
                            // Selecting the same category again now shows its templates, because
                            // downloadTemplates marked it complete before this callback.
                            selectCategory(selectedCategory);
                            progressDialog.completeTemplateStep();
                            dismissDownloadProgress();
                        }

                        @Override
                        public void onFailure(String error) {
                            dismissDownloadProgress();
                            AppUtils.showShortToast(
                                    getApplicationContext(),
                                    "Failed to download archive : " + error
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies its own list and count, so ArrayAdapter's internal list, left empty by
     * super(context, 0), is not used.
     */
    static class TemplateAdapter extends ArrayAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<DesignTemplate> templates;
        HashMap<String, View> viewCache = new HashMap<String, View>();

        public TemplateAdapter(Context context, ArrayList<DesignTemplate> templates) {
            super(context, 0);
            this.context = context;
            this.templates = templates;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.templates.size();
        }

        public DesignTemplate getTemplate(int position) {
            return templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers work from the position instead.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return getTemplate(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row unless the cache holds one for the file path, and renders the
            // template's small thumbnail into it asynchronously; convertView is not reused.
            final DesignTemplate template = getTemplate(position);
            final File file = template.getFile();
            if (viewCache.containsKey(file.getAbsolutePath())) {
                return viewCache.get(file.getAbsolutePath());
            }
            final View view = inflater.inflate(R.layout.item_ll_template, parent, false);
            template.renderAsync(
                    context,
                    ThumbnailLoader.ThumbnailSizes.sizeSmall,
                    new ThumbnailLoader.ThumbnailLoadListener() {
                        @Override
                        public void onLoaded(Bitmap editedImage) {
                           ((ImageView) view.findViewById(R.id.imageView)).setImageBitmap(
                                   editedImage
                           );
                                }

                        @Override
                        public void onFailed() {
                        }
                    }
            );
            return view;
        }
    }
    /**
     * Rows are cached by category name, so each name builds its row and starts its thumbnail load
     * once; two categories with the same name would share one row.
     */
    static class CategoryAdapter extends ArrayAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<TemplateCategory> categories;
        HashMap<String, View> viewCache = new HashMap<String, View>();

        public CategoryAdapter(Context context, ArrayList<TemplateCategory> categories) {
            super(context, 0);
            this.context = context;
            this.categories = categories;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.categories.size();
        }

        public TemplateCategory getCategory(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TemplateCategory category = getCategory(position);

            // A cached row is returned as built, so later changes to a category show only through
            // markDownloaded or highlightCategory.
            if (viewCache.containsKey(category.getName())) {
                return viewCache.get(category.getName());
            }
            View view = inflater.inflate(R.layout.item_ll_template_category, parent, false);
            ((TextView) view.findViewById(R.id.tvDisplayName)).setText(category.getName());
            ((TextView) view.findViewById(R.id.tvNumberOfItems))
                    .setText(category.getNumberOfItems() + " Items");
            // An incomplete category shows a badge with its archive size.
            if (category.isComplete()) {
                ((View) view.findViewById(R.id.llNotYetDownloaded))
                        .setVisibility(View.GONE);
            } else {
                ((View) view.findViewById(R.id.llNotYetDownloaded))
                        .setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.tvSizeOfArchiveFile)).setText(
                        AppUtils.formatBytes(category.getSizeInBytes())
                );
            }
            // Cached before the thumbnail load starts, so markDownloaded and highlightCategory can
            // reach the row.
            viewCache.put(category.getName(), view);

            final View categoryView = view;
            category.loadThumbnailAsync(this.context, new ThumbnailLoader.ThumbnailLoadListener() {

                @Override
                public void onLoaded(Bitmap editedImage) {
                    Log.w("icon", "" + editedImage);
                    ((ImageView) categoryView.findViewById(R.id.imgIcon)).setImageBitmap(editedImage);
                }

                @Override
                public void onFailed() {
                }
            });

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Hides the badge on the cached row if one exists; a category with no row yet needs
         * nothing, as its row is built after completion and checks isComplete then.
         */
        public void markDownloaded(TemplateCategory category) {
            if(viewCache.containsKey(category.getName())) {
                viewCache.get(category.getName()).findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }

        /**
         * The selected item must already have a cached row, which exists only after getView has
         * run for it. A previous category with no cached row is skipped.
         */
        public void highlightCategory(TemplateCategory selectedItem, TemplateCategory selectedCategory) {
            if(selectedCategory != null && viewCache.containsKey(selectedCategory.getName())) {
                viewCache.get(selectedCategory.getName()).setBackgroundColor(Color.TRANSPARENT);
            }
            viewCache.get(selectedItem.getName()).setBackgroundColor(
                    context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }
    }

    class DownloadButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            downloadArchives();
        }
    }

    class CategoryClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The highlight runs before selectCategory so it still receives the previously
            // selected category to clear.
            categoryAdapter.highlightCategory(categoryAdapter.getCategory(position), selectedCategory);
            selectCategory(categoryAdapter.getCategory(position));
            drawerLayout.closeDrawers();
        }
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Filters again on every change to the search text.
            filterCategories(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    class DownloadStarter implements Runnable {
        @Override
        public void run() {
            // Started from the delayed Handler post in initialize.
            downloadArchives();
        }
    }

    /**
     * Intent extra keys for the category to open and the automatic download flag.
     */
    static final String  TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
    private static final String START_DOWNLOADING_AUTOMATICALLY = "START_DOWNLOADING_AUTOMATICALLY";
    /**
     * Result extra keys the caller reads after RESULT_OK.
     */
    public static final String SELECTED_TEMPLATE_FILENAME = "SELECTED_TEMPLATE_FILENAME";
    public static final String SELECTED_TEMPLATE_CATEGORY_ID = "SELECTED_TEMPLATE_CATEGORY_ID";

    /**
     * Adds both extras only for a positive id; createIntent(context, 0, true) carries neither, so
     * the screen opens the drawer, shows the first category and does not download.
     */
    protected static Intent createIntent(Context context, long id,
                                         boolean startDownloadingAutomatically) {
        Intent intent = new Intent(context, SelectTemplateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(id > 0) {
            intent.putExtra(TEMPLATE_CATEGORY_ID, id);
            intent.putExtra(START_DOWNLOADING_AUTOMATICALLY, startDownloadingAutomatically);
        }
        return intent;
    }
}
