/*
 * A full-screen dialog for picking one clip art. The user chooses a category from a searchable
 * side drawer, downloads it if it is not complete, taps an item in the grid, previews it with zoom
 * and confirms. The chosen category and clip art go to the SelectionListener, and cancelling calls
 * onCancel. initViews builds the views in a fixed order, selects a starting category and then
 * refreshes the category list from ClipArtRepository. Selecting a category either fills the grid
 * from its frames or shows the download panel, and a successful download selects the category
 * again. Picking a clip art sets selectedClipArt and opens the preview, and handleBack undoes
 * these steps from the outermost one inward.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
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

public class SelectClipArtDialog extends BaseDialogFragment
{

    ImageView localPreviewImage;
    View      localPreviewPanel;
    PhotoViewAttacher    previewLoader;

    DrawerLayout            drawerLayout;
    SelectionListener       listener;
    EditText                searchField;

    FrameLayout        itemsContainer;
    FrameLayout        navigationDrawer;
    TextView           headerTitle;
    ProgressBar        progressBar;
    View               refreshButton;
    GridView           clipArtGrid;
    ClipArtAdapter     clipArtAdapter;
    FrameLayout downloadPanel;
    TextView           itemCountText;
    TextView           sizeText;
    ImageView          categoryThumbnail;
    View               downloadButton;
    View               confirmButton;
    View               confirmContainer;
    /**
     * Set only through newInstance and may be null. If the repository's category list contains it,
     * it is selected and its download starts on its own.
     */
    ClipArtCategory initialCategory;
    /**
     * The category whose contents or download panel is showing. The download listener and
     * confirmSelection read it.
     */
    ClipArtCategory selectedCategory;

    /**
     * Null while no clip art is picked. handleBack and clearSelection depend on that null state.
     */
    ClipArt          selectedClipArt;
    /**
     * The same list object that ClipArtAdapter holds, so it is always refilled in place and never
     * replaced.
     */
    ArrayList<ClipArt>         clipArts;

    ArrayList<ClipArtCategory> allCategories;
    /**
     * The backing list of categoryAdapter. filterCategories clears and refills this exact list, so
     * the adapter sees every change.
     */
    ArrayList<ClipArtCategory> filteredCategories;
    CategoryAdapter            categoryAdapter;
    ListView                   categoryList;
    private View backButton;
    ApiClient.DownloadTask downloadTask = null;
    ProgressDialog progressDialog = null;

    /**
     * Becomes true after the first preview has wired the preview panel, so that wiring runs only
     * once.
     */
    boolean setupDone = false;

    /**
     * The listener and initial category are stored straight on fields. A null initial category
     * makes initViews select the first category.
     */
    public static SelectClipArtDialog newInstance(ClipArtCategory initialCategory, SelectionListener listener) {
        SelectClipArtDialog ret = new SelectClipArtDialog();
        ret.listener = listener;
        ret.initialCategory = initialCategory;
        return ret;
    }

    /**
     * Back presses go through handleBack, so they close the drawer or drop the current pick before
     * the dialog is cancelled.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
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

    @Override public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog, hence the check
        // before the window is stretched to full screen.
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateView must run first, because initViews and every setup method read rootView.
        inflateView(inflater, container);
        initViews();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_clip_art, container, false);
        return rootView;
    }

    /**
     * The order of these calls matters. bindViews provides navigationDrawer, which setupSearch
     * needs to create categoryAdapter. setupClipArtGrid creates clipArts, which the log line below
     * reads. The download panel must exist before selectCategory can show or hide it.
     */
    @Override protected void initViews() {
        bindViews();
        setupBackButton();
        setupDrawer();
        setupSearch();
        setupClipArtGrid();
        setupDownloadPanel();
        drawerLayout.openDrawer(Gravity.LEFT);

        if ( initialCategory != null ) {
            ArrayList<ClipArtCategory> categories = ClipArtRepository.getInstance( getActivity().getApplicationContext() ).getCategories();
            // At this point filteredCategories is a fresh copy of the repository list with no
            // filter applied, so this index picks the same element in categoryAdapter. For
            // example, a third category gives index 2 in both lists.
            int indexOf = categories.indexOf( initialCategory );

            log( "defaultSelectedClipArtCategory index : " + indexOf + " , " + clipArts.size() );

            if ( indexOf != -1 ) {
                selectCategory( categoryAdapter.getCategory( indexOf ) );
                // After 300 ms the Handler runs DownloadStarter, which calls startDownload for the
                // category just selected without checking isComplete.
                new Handler().postDelayed( new DownloadStarter(), 300 );
                searchField.setVisibility(View.GONE);
                headerTitle.setVisibility(View.VISIBLE);
            }
            else {
                // This needs at least one category, because on an empty list getCategory(0) throws
                // IndexOutOfBoundsException.
                selectCategory( categoryAdapter.getCategory( 0 ) );
            }
        }
        else {
            selectCategory( categoryAdapter.getCategory( 0 ) );
        }

        // A server refresh is forced only while the repository has not yet loaded from the server.
        // Otherwise the repository decides from its own state.
        loadCategories( !ClipArtRepository.loadedFromServer );
    }

    /**
     * The adapter is given filteredCategories, not allCategories, so searches can narrow the list
     * without touching the repository's list.
     */
    private void setupSearch() {
        searchField = (EditText) rootView.findViewById(R.id.etSearchTerm);
        searchField.addTextChangedListener(new SearchTextWatcher());

        allCategories = ClipArtRepository.getInstance( getActivity().getApplicationContext() ).getCategories();
        filteredCategories = new ArrayList<ClipArtCategory>();
        filteredCategories.addAll( allCategories );

        categoryList = (ListView) navigationDrawer.findViewById(R.id.lvClipArtCategories);
        categoryList.setOnItemClickListener(new CategoryClickListener());
        categoryAdapter = new CategoryAdapter( getActivity(), filteredCategories );
        categoryList.setAdapter( categoryAdapter );
    }

    /**
     * Matching is a case-insensitive substring test on the category name. For example, typing
     * "BIR" becomes "bir", which keeps a category named "Birthday" and drops "Flowers". Empty or
     * null text restores the full list. Each rebuild reuses the rows cached by name in
     * CategoryAdapter.
     */
    private void filterCategories(String text) {
        if ( TextUtils.isEmpty( text ) ) {
            filteredCategories.clear();
            filteredCategories.addAll( allCategories );
            categoryAdapter.notifyDataSetChanged();
        }
        else {
            text = text.toString().toLowerCase();
            filteredCategories.clear();
            for ( ClipArtCategory category : allCategories ) {
                if ( category.getName().toLowerCase().contains( text ) ) {
                    filteredCategories.add( category );
                }
            }
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For a complete category the grid is refilled and the panel hidden. For an incomplete one
     * only the panel is shown, so the grid keeps the previous category's clip arts behind it. The
     * header title is updated in both cases.
     */
    private void selectCategory( ClipArtCategory category ) {
        selectedCategory = category;

        if ( selectedCategory.isComplete() ) {
            showClipArts();
            hideDownloadPanel();
        }
        else {
            showDownloadPanel();
        }
        headerTitle.setText(selectedCategory.getName());
    }

    /**
     * The spinner replaces the refresh button until one of the callbacks runs. previousCount is
     * only logged.
     */
    protected void loadCategories(boolean refresh) {
        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        final ClipArtRepository repository = ClipArtRepository.getInstance( getActivity().getApplicationContext() );
        final int previousCount = repository.getCategories().size();
        repository.refreshCategories( refresh, new ClipArtRepository.ClipArtCallback() {
            @Override
            public void onLoaded(ArrayList<ClipArtCategory> categories) {
                progressBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                log( "onGetAllClipArtsDataSuccessful (" + previousCount + ") : " + categories + " : " + categories.size() );

                // The list is read again from the repository instead of using the callback's
                // argument. The current search text is then applied again, so an active filter
                // survives a refresh.
                allCategories = repository.getCategories();
                filterCategories( searchField.getText().toString() );
            }

            @Override public void onError(String msg) {
                log( "onGetAllClipArtsDataError : " + msg );
                refreshButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } );
    }

    /**
     * Posted with a delay from initViews, so the initial category's download begins a moment after
     * the dialog is built.
     */
    class DownloadStarter implements Runnable {
        @Override public void run() {
            startDownload();
        }
    }

    private void setupDownloadPanel() {
        downloadPanel = (FrameLayout)rootView.findViewById(R.id.llDownloadClipArtCategory);
        itemCountText = (TextView)downloadPanel.findViewById(R.id.tvNumberOfItemsInArchiveFile);
        sizeText = (TextView)downloadPanel.findViewById(R.id.tvSizeOfArchiveFile);
        categoryThumbnail = (ImageView)downloadPanel.findViewById(R.id.imgBackgroundCategoryThumbnail);
        downloadButton = downloadPanel.findViewById(R.id.llDownloadArchiveFileButton);
        downloadButton.setOnClickListener(new DownloadClickListener());
        // The panel starts hidden, and only selectCategory on an incomplete category shows it.
        hideDownloadPanel();
    }

    /**
     * The category directory is created before the download begins. The progress dialog cannot be
     * cancelled and shows a horizontal bar from 0 to 100, starting at 1. Its icon is the category
     * thumbnail when the icon file exists and an arrow drawable otherwise. The returned task is
     * stored in downloadTask.
     */
    private void startDownload() {
        selectedCategory.getDirectory().mkdirs();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle( "Downloading..." );
        progressDialog.setMessage( "Downloading " + selectedCategory.getName() );
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable( false );
        progressDialog.setProgress(1);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        if ( selectedCategory.getIconFile().exists() ) {
            progressDialog.setIcon(new BitmapDrawable(
                    getResources(), ThumbnailLoader.loadThumbnailFile( getActivity(), selectedCategory.getIconFile(), true, ThumbnailLoader.ThumbnailSizes.sizeThumb ) ) );
        }
        else {
            progressDialog.setIcon( R.drawable.ic_arrow_down_simple_black );
        }

        progressDialog.show();
        downloadTask = selectedCategory.download( new DownloadProgressListener() );
    }

    /**
     * Reports download progress into progressDialog and finishes the download on success or
     * failure.
     */
    class DownloadProgressListener implements ClipArtCategory.DownloadListener {
        @Override
        public void onProgress(int value) {
            // The value is passed straight to the bar, whose maximum is 100.
            progressDialog.setProgress( value );
        }

        @Override
        public void onSuccess() {
            // Order matters. loadFrames makes getFrames return the new files. markDownloaded hides
            // the row's not-downloaded badge. selectCategory checks isComplete again, so the grid
            // fills and the panel hides. Only then is the dialog dismissed.
            selectedCategory.loadFrames();
            categoryAdapter.markDownloaded( selectedCategory );
            selectCategory( selectedCategory );
            progressDialog.dismiss();
        }

        /**
         * On failure the download panel stays visible, so the user can tap download again.
         */
        @Override public void onFailure(String message) {
            log( "onDownloadFailed : " + message );
            progressDialog.dismiss();
        }
    }

    class DownloadClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            startDownload();
        }
    }

    private void hideDownloadPanel() {
        downloadPanel.setVisibility(View.GONE);
    }

    private void showDownloadPanel() {
        // For example, 24 items give the text "24 Items ". The size text comes from
        // AppUtils.formatBytes.
        sizeText.setText( AppUtils.formatBytes( selectedCategory.getSizeInBytes() ) );
        itemCountText.setText(selectedCategory.getNumberOfItems() + " Items " );

        if ( selectedCategory.getIconFile().exists() ) {
            // When the icon file exists, the thumbnail is decoded synchronously on this thread.
            categoryThumbnail.setImageBitmap( selectedCategory.getThumbnailSync( getActivity() ) );
        }
        else {
            categoryThumbnail.setImageResource( R.drawable.ic_error );
        }

        downloadPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The list is refilled in place because clipArtAdapter holds this same list.
     */
    private void showClipArts() {
        clipArts.clear();
        clipArts.addAll( selectedCategory.getFrames() );
        clipArtAdapter.notifyDataSetChanged();
    }

    private void setupClipArtGrid() {
        clipArts = new ArrayList<>();
        clipArtGrid = (GridView) rootView.findViewById(R.id.gvClipArts);
        clipArtGrid.setOnItemClickListener( new ClipArtClickListener() );
        clipArtAdapter = new ClipArtAdapter( getActivity(), clipArts );
        clipArtGrid.setAdapter(clipArtAdapter);
    }

    /**
     * The confirm container stays hidden until a clip art is picked and showPreview makes it
     * visible.
     */
    @Override protected void bindViews() {
        headerTitle = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        refreshButton = rootView.findViewById(R.id.imgRefreshButton);
        refreshButton.setOnClickListener( new RefreshClickListener() );
        itemsContainer = (FrameLayout)rootView.findViewById(R.id.flCategoryItemsContainer);
        navigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);
        confirmContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        confirmContainer.setVisibility(View.GONE);
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            loadCategories( true );
        }
    }

    /**
     * The items container follows the drawer sideways by up to offset pixels. For example, if
     * offset is 200 px, a drawer half open (slideOffset 0.5) shifts the content by 100 px.
     */
    protected void setupDrawer() {
        final int offset = AppUtils.dpToPx( getActivity(), 100.0F );
        drawerLayout = (DrawerLayout)rootView.findViewById(R.id.dlMain);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int drawerState) {

            }
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {
                itemsContainer.setTranslationX(offset * slideOffset);
            }

            // While the drawer is open, the search field replaces the header title.
            @Override public void onDrawerOpened(View drawerView) {
                searchField.setVisibility(View.VISIBLE);
                headerTitle.setVisibility(View.GONE);
            }

            // Closing resets the shift and brings the title back. It also hides the soft keyboard,
            // and any failure there, such as getActivity returning null, is only printed.
            @Override public void onDrawerClosed(View drawerView) {
                itemsContainer.setTranslationX(0);
                searchField.setVisibility(View.GONE);
                headerTitle.setVisibility(View.VISIBLE);

                try {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                }

            }
        } );

    }

    /**
     * highlightSelected runs before selectCategory, because it needs the previous selectedCategory
     * as the row to un-highlight. The clicked row has already been through getView, so its cached
     * view exists.
     */
    class CategoryClickListener implements ListView.OnItemClickListener {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            categoryAdapter.highlightSelected( categoryAdapter.getCategory( position ), selectedCategory );
            selectCategory( categoryAdapter.getCategory( position ) );
            drawerLayout.closeDrawers();
        }
    }

    class SearchTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        /**
         * Filtering runs on every change of the text, character by character.
         */
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterCategories( s.toString() );
        }
        @Override public void afterTextChanged(Editable s) {}
    }

    /**
     * The ArrayAdapter is given resource 0 and no items, and overrides count, item and view. Rows
     * are cached by category name and convertView is ignored, so each name is inflated once and
     * two categories with the same name share one row. A cached row keeps its download state until
     * markDownloaded changes it.
     */
    static class CategoryAdapter extends ArrayAdapter {
        Context                    context;
        ArrayList<ClipArtCategory> categories;
        LayoutInflater             inflater;
        HashMap<String, View> viewCache = new HashMap<>();

        public CategoryAdapter(Context context, ArrayList<ClipArtCategory> categories) {
            super( context, 0 );
            this.context = context;
            this.categories = categories;
            this.inflater = LayoutInflater.from( context );
        }

        @Override public int getCount() {
            return categories.size();
        }

        public ClipArtCategory getCategory(int index) {
            return categories.get( index );
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        /**
         * Every position reports id 0.
         */
        @Override public long getItemId(int position) {
            return 0;
        }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            final ClipArtCategory category = getCategory(position);
            if ( viewCache.containsKey( category.getName()) ) {
                convertView = viewCache.get(category.getName());
            }
            else {
                final View itemView = inflater.inflate( R.layout.item_ll_clip_art_category, parent, false );
                convertView = itemView;
                TextView displayNameLabel = (TextView) itemView.findViewById(R.id.tvDisplayName);
                displayNameLabel.setText( category.getName() );
                TextView itemCountLabel = (TextView) itemView.findViewById(R.id.tvNumberOfItems);
                itemCountLabel.setText( category.getNumberOfItems() + " Items" );

                if( category.isComplete() ) {
                    itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);

                    final TextView sizeOfArchiveFileLabel = (TextView) itemView.findViewById(R.id.tvSizeOfArchiveFile);
                    sizeOfArchiveFileLabel.setText(AppUtils.formatBytes(category.getSizeInBytes()));
                }
                // The row is cached before its thumbnail arrives. The async callback then writes
                // into this same view.
                viewCache.put(category.getName(), convertView);

                category.loadThumbnailAsync( context, new ThumbnailLoader.ThumbnailLoadListener() {
                    @Override public void onLoaded(Bitmap bitmap) {
                        ((ImageView)itemView.findViewById(R.id.imgIcon)).setImageBitmap( bitmap );
                    }
                    @Override public void onFailed() {}
                } );
            }
            return convertView;
        }

        /**
         * This does nothing for a category whose row was never built. Such a row is built later
         * from the category's current isComplete state.
         */
        public void markDownloaded(ClipArtCategory category) {
            if ( viewCache.containsKey( category.getName() ) ) {
                final View itemView = viewCache.get(category.getName());
                itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }

        /**
         * The selected category must already have a cached row. If it has never been shown by
         * getView, the lookup returns null and this throws. A deselected category without a cached
         * row is skipped.
         */
        public void highlightSelected(ClipArtCategory selectedCategory, ClipArtCategory deselectedCategory) {
            if( deselectedCategory != null ) {
                final View deselectedView = viewCache.get(deselectedCategory.getName());
                if ( deselectedView != null ) {
                    deselectedView.setBackgroundResource(R.drawable.bg_card_material_selector);
                }
            }

            final View selectedView = viewCache.get(selectedCategory.getName());
            selectedView.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }
    }

    /**
     * Rows are cached by each clip art's absolute file path and stay cached when the category
     * changes. Revisiting a category therefore reuses rows without loading their thumbnails again.
     */
    static class ClipArtAdapter extends ArrayAdapter {
        Context                context;
        ArrayList<ClipArt>     clipArts;
        LayoutInflater         inflater;
        HashMap<String, View> viewCache = new HashMap<>();

        public ClipArtAdapter(Context context, ArrayList<ClipArt> clipArts) {
            super( context, 0 );
            this.context = context;
            this.clipArts = clipArts;
            this.inflater = LayoutInflater.from( context );
        }

        @Override public int getCount() {
            return clipArts.size();
        }

        public ClipArt getClipArt(int index) {
            return clipArts.get( index );
        }

        @Override
        public Object getItem(int position) {
            return getClipArt(position);
        }

        @Override public long getItemId(int position) {
            return 0;
        }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            final ClipArt clipArt = getClipArt(position);
            final File clipArtFile = clipArt.getFile();

            if ( viewCache.containsKey( clipArtFile.getAbsolutePath()) ) {
                convertView = viewCache.get(clipArtFile.getAbsolutePath());
            }
            else {
                final View itemView = inflater.inflate(R.layout.item_ll_clip_art, parent, false);
                convertView = itemView;
                // Each thumbnail is loaded once at small size, when its row is first inflated.
                clipArt.loadThumbnailAsync( context, ThumbnailLoader.ThumbnailSizes.sizeSmall, new ThumbnailLoader.ThumbnailLoadListener() {
                    @Override public void onLoaded(Bitmap bitmap) {
                        ((ImageView)itemView.findViewById( R.id.imageView )).setImageBitmap( bitmap );
                    }
                    @Override public void onFailed() {}
                } );
            }
            return convertView;
        }
    }

    class ClipArtClickListener implements GridView.OnItemClickListener {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectClipArt(clipArtAdapter.getClipArt(position));
        }
    }

    /**
     * Releases the zoom attacher and clears the thumbnail cache entries under this dialog's tag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if( previewLoader != null ) {
            previewLoader.cleanup();
            previewLoader = null;
        }

        ThumbnailLoader.clearCache("SelectClipArtActivity_IMAGE_CACHE_TAG");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        log("On Pause Called : " + selectedClipArt);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedClipArt);
    }

    /**
     * Every grid tap replaces the current pick and reloads the preview.
     */
    private void selectClipArt(ClipArt clipArt) {
        selectedClipArt = clipArt;
        showPreview();
    }

    /**
     * Needs selectedClipArt to be set. The panel is wired on the first call only, while every call
     * loads the preview again and shows the confirm container.
     */
    public void showPreview() {
        if (!setupDone)
        {
            setupPreviewPanel();
            setupDone = true;
        }

        loadPreview( selectedClipArt.getFile() );
        confirmContainer.setVisibility(View.VISIBLE);

    }

    /**
     * The category sent is the one showing when confirm is pressed, along with the chosen clip
     * art. listener must be non-null.
     */
    public void confirmSelection() {
        log( "returnSelectedItemToCaller : " + selectedCategory + " , " + selectedClipArt );
        listener.onSelectionConfirmed( selectedCategory, selectedClipArt );
        dismiss();
    }

    /**
     * Each back press undoes one level. An open drawer is closed first, then a picked clip art is
     * dropped, and only then is the dialog cancelled.
     */
    public void handleBack() {
        if ( drawerLayout.isDrawerOpen( navigationDrawer ) ) {
            drawerLayout.closeDrawers();
        }
        else if (selectedClipArt != null) {
            clearSelection();
        }
        else {
            listener.onCancel();
            dismiss();
        }
    }

    @Override
    protected void setupBackButton() {
        backButton = rootView.findViewById(R.id.imgBackButton);
        backButton.setClickable( true );
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                handleBack();
            }
        });
    }

    /**
     * Tapping the confirm container itself clears the selection when the finger lifts. The
     * listener returns false, so the view's own touch handling still runs.
     */
    private void setupPreviewPanel() {
        confirmButton = confirmContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        localPreviewImage = (ImageView) localPreviewPanel.findViewById( R.id.imgLocalZoomablePreviewCustomIcon );

        confirmContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_UP:
                        clearSelection();
                        break;
                }
                return false;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmSelection();
            }
        });
    }

    /**
     * Only the container is hidden here. The preview bitmap stays until the next loadPreview
     * clears it.
     */
    public void clearSelection() {
        selectedClipArt = null;
        confirmContainer.setVisibility(View.GONE);
    }

    /**
     * The old bitmap is cleared first, so a previous clip art never shows while the new one loads.
     * One PhotoViewAttacher is created and then only updated for each new image.
     */
    private void loadPreview(final File file) {
        localPreviewImage.setImageBitmap(null);

        if( previewLoader != null ) {
            previewLoader.update();
        }
        else {
            previewLoader = new PhotoViewAttacher( localPreviewImage );
        }

        new ThumbnailLoader( getActivity(), file, new ThumbnailLoader.ThumbnailLoadListener() {
            @Override public void onLoaded(Bitmap bitmap) {
                // Results that arrive after the selection was cleared or changed, or the view was
                // destroyed, are ignored.
                if ( selectedClipArt != null && !isViewDestroyed() && file.equals( selectedClipArt.getFile() ) ) {
                    localPreviewImage.setImageBitmap(bitmap);
                    previewLoader.update();
                }
            }

            // On failure the image stays empty, and the attacher is refreshed to match.
            @Override public void onFailed() {
                if ( selectedClipArt != null && !isViewDestroyed() ) {
                    previewLoader.update();
                }
            }

        }, true, ThumbnailLoader.ThumbnailSizes.sizeMedium ).start( new String[0] );
    }

    /**
     * Receives exactly one of two calls: onCancel from handleBack, or onSelectionConfirmed from
     * the confirm button.
     */
    public interface SelectionListener
    {

        public void onCancel();

        public void onSelectionConfirmed(ClipArtCategory selectedCategory, ClipArt selectedClipArt);

    }
}
