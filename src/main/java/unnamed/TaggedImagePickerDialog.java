/*
 * A full-screen dialog fragment in which the user builds a token search of persons, categories and
 * keywords, then picks one of the matching tagged images. The search button or keyboard search
 * action runs loadTaggedImages, which splits the tokens by type and asks the repository for
 * matches. The results are copied into the list that the grid adapter reads. Tapping a tile stores
 * selectedImage and opens a confirm panel with a zoomable preview; confirming hands the image to
 * the listener and dismisses. selectedImage also decides what back does: close the panel, or
 * cancel and dismiss.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.widgets.TaggedImageFilterCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import uk.co.senab.photoview.PhotoViewAttacher;

public class TaggedImagePickerDialog extends BaseDialogFragment {

    /**
     * Set in initNavigationViews, which initViews runs before initSearchBar, because the search
     * adapter is built from this repository's persons, categories and keywords.
     */
    TaggedImageRepository repository;

    FrameLayout navigationDrawer, categoryItemsContainer;

    TaggedImageGridAdapter gridAdapter;

    TaggedImageFilterCompletionView searchView;
    ImageView searchButton;

    View confirmContainer, localPreviewPanel;
    View confirmButton, loadingOverlay;
    TextView personNameView, categoryNameView, keywordsView, headerNameView;
    GridView gridView;
    /**
     * The same list object is passed to the grid adapter, so updateGridData refills it in place
     * and never replaces it.
     */
    ArrayList<TaggedImage> taggedImages;

    /**
     * Non-null only while the confirm panel is open; hideConfirmPanel resets it, and
     * onBackRequested branches on it.
     */
    TaggedImage selectedImage;
    TagFilterAdapter tagFilterAdapter;

    ImageView localPreviewImage;
    TextView requestMemeButton;

    /**
     * Ensures bindConfirmPanel looks up views and attaches listeners only on the first
     * showConfirmPanel call.
     */
    boolean confirmShown = false;

    private View backButton;

    TaggedImageSelectionListener selectionListener;
    PhotoViewAttacher imageController;

    /**
     * The listener lives only in a field, not in the fragment arguments, so an instance the system
     * rebuilds has none.
     */
    public static TaggedImagePickerDialog newInstance(TaggedImageSelectionListener listener) {
        TaggedImagePickerDialog f = new TaggedImagePickerDialog();
        f.selectionListener = listener;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sends the hardware back key through onBackRequested, so back first closes an open
        // confirm panel instead of dismissing the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed(){
                onBackRequested();
            }
        };

        // Window features must be requested before the dialog's content is set, which happens
        // later when the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Applied in onStart, once the dialog window exists, so the dialog fills the whole
            // screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A copy the system rebuilds after a restart has no listener to hand a pick to: it closes
        // at once.
        if (selectionListener == null) {
            dismiss();
            return null;
        }
        inflateContentView(inflater, container);
        initViews();
        return rootView;
    }

    @Override
    protected View inflateContentView(LayoutInflater inflater, ViewGroup container){
        rootView = inflater.inflate(R.layout.fragment_select_tagged_image, container, false);
        return rootView;
    }

    /**
     * The order is required: repository is assigned in initNavigationViews and read in
     * initSearchBar. The keyboard request is posted 200 ms later, after the search view is laid
     * out.
     */
    @Override
    protected void initViews() {
        initNavigationViews();
        setupOptional();
        initBackButton();
        initGridView();
        initSearchBar();
        searchView.postDelayed(new ShowKeyboardRunnable(), 200);
    }

    protected void initSearchBar() {
        searchView = (TaggedImageFilterCompletionView) rootView.findViewById(R.id.taggedImageFilterCompletionView);
        searchView.allowDuplicates(false);
        searchView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        // The adapter copies the repository's three lists as they are at this moment into its own
        // item lists.
        tagFilterAdapter = new TagFilterAdapter(repository.getPersons(), repository.getCategories(), repository.getKeywords());
        searchView.setAdapter(tagFilterAdapter);

        searchButton = (ImageView) rootView.findViewById(R.id.imgSearchButton);
        searchButton.setOnClickListener(new SearchButtonClickListener());

        searchView.setOnEditorActionListener(new SearchEditorActionListener());
    }

    protected void confirmSearch(final Object item) {


        String title = "Search for @title@";

        if(item instanceof Person){
            title = title.replace("@title@", ((Person) item).getDisplayName());
        }else if(item instanceof Category){
            title = title.replace("@title@", ((Category) item).getDisplayName());
        }

        AppUtils.createDialog(getActivity(), title, "This will clear current search criteria", true, "Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                log("doVerifyWithUserAndSearch Ok : " + item);

                applySearch(item);
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                log("doVerifyWithUserAndSearch Cancel : " + item);
            }
        }).show();

    }

    /**
     * Replaces every current token with the single item and closes the panel. A null item changes
     * nothing.
     */
    protected void applySearch(Object item){
        if(item != null){
            for(Object obj : searchView.getObjects()){
                searchView.removeObject(obj);
            }

            searchView.addObject(item);

            hideConfirmPanel();

            // Loading is posted to the main looper 10 ms later instead of running inline, so it
            // happens after the current dialog click returns.
            new Handler().postDelayed(new ImageLoadRunnable(), 10);
        }
    }

    private void loadTaggedImages() {
        // The host activity must implement ActivityCallbacks, or this cast throws
        // ClassCastException.
        final ActivityCallbacks            callbacks   = (ActivityCallbacks) getActivity();
        List<Object> selectedObjects = searchView.getObjects();

        ArrayList<Person> persons = new ArrayList<>();
        ArrayList<Category> categories = new ArrayList<>();
        ArrayList<String> keywords = new ArrayList<>();

        // Tokens are sorted by runtime type into the three filter lists; objects of any other type
        // are not sent to the repository.
        for (Object obj : selectedObjects) {
            if (obj instanceof Person) {
                persons.add((Person) obj);
            } else if (obj instanceof Category) {
                categories.add((Category) obj);
            } else if(obj instanceof String){
                keywords.add((String) obj);
            }
        }

        log("Filter : " + TextUtils.join(", ", selectedObjects));

        callbacks.showProgressDialog("Getting Images", "Please Wait...");

        // Both callbacks hide the progress dialog first, even when the fragment has detached, and
        // touch views only if it is still attached.
        repository.fetchTaggedImages(persons, categories, keywords, new TaggedImageRepository.TaggedImagesCallback() {
            @Override
            public void onSuccess(ArrayList<TaggedImage> resultList) {
                callbacks.hideProgressDialog();

                if(!isFragmentDetached()){
                    updateGridData(resultList);
                    Log.w("tagged", "" + TaggedImagePickerDialog.this);
                }

            }

            @Override
            public void onError(String error) {
                callbacks.hideProgressDialog();

                if(!isFragmentDetached()){
                    // On failure the grid is emptied so results from an earlier search are not
                    // left showing under the error toast.
                    updateGridData(new ArrayList<TaggedImage>());
                    AppUtils.showShortToast(getActivity(), "Failed to get images. " + error);
                }
            }
        });
    }

    private void updateGridData(ArrayList<TaggedImage> resultList) {
        log("updateGridViewData : " + resultList + " , " + resultList.size());

        taggedImages.clear();
        taggedImages.addAll(resultList);

        // Clearing the id-keyed view cache makes the next getView calls inflate fresh rows.
        // Thumbnails still arriving for old rows then fail the containsKey check in onLoaded and
        // are logged, not drawn.
        gridAdapter.viewCache.clear();
        gridAdapter.notifyDataSetChanged();
    }

    private void initGridView() {
        taggedImages = new ArrayList<>();
        gridView = (GridView) rootView.findViewById(R.id.gvTaggedImages);
        gridView.setOnItemClickListener(new GridItemClickListener());
        gridAdapter = new TaggedImageGridAdapter(getActivity(), taggedImages);
        gridView.setAdapter(gridAdapter);
    }

    @Override
    protected void initNavigationViews() {
        headerNameView = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);

        repository = TaggedImageRepository.getInstance(getActivity());

        categoryItemsContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
        navigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);
        confirmContainer = rootView.findViewById(R.id.llConfirmTaggedImageContainer);
        confirmContainer.setVisibility(View.GONE);
    }

    /**
     * An empty hook, called between the navigation and back-button setup, that a subclass can
     * override.
     */
    protected void setupOptional() {
    }

    @Override
    protected void initBackButton(){
        backButton = rootView.findViewById(R.id.imgBackButton);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackRequested();
            }
        });

        requestMemeButton = (TextView) rootView.findViewById(R.id.tvRequestMemeButton);
        requestMemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the PhotoViewAttacher created in loadPreviewImage; it is nulled so it is not
        // reused.
        if(imageController != null) {
            imageController.cleanup();
            imageController = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        log("On Pause Called : " + selectedImage);
    }

    @Override
    public void onResume() {
        super.onResume();

        log("On Resume Called : " + selectedImage);
    }

    private void setSelectedImage(TaggedImage image) {

        this.selectedImage = image;
        showConfirmPanel();
    }

    /**
     * Text and preview are refreshed on every call, including a second tap while the panel is
     * already open.
     */
    public void showConfirmPanel(){
        if(!confirmShown){
            bindConfirmPanel();
            confirmShown = true;
        }

        categoryNameView.setText(selectedImage.getCategory().getDisplayName());
        personNameView.setText(selectedImage.getPerson().getDisplayName());
        keywordsView.setText("#" + selectedImage.getKeywords());
        loadPreviewImage();
        confirmContainer.setVisibility(View.VISIBLE);
    }

    public void returnSelectedItem(){
        log("returnSelectedItemToCaller : " + selectedImage);

        // The listener is notified before dismiss, while the fragment is still attached.
        selectionListener.onImageSelected(selectedImage);

        dismiss();
    }

    public void onBackRequested(){
        // With a selection open, back only closes the panel; with none, the caller is told of the
        // cancel and the dialog closes.
        if(selectedImage != null){
            hideConfirmPanel();
        }else{
            selectionListener.onCancelled();
            dismiss();
        }
    }

    /**
     * Clicks go on the parents of the person and category labels, so the whole row starts a new
     * search for that tag. A tap on the container background outside any child closes the panel.
     */
    private void bindConfirmPanel() {
        confirmButton = confirmContainer.findViewById(R.id.llConfirmImageButton);

        personNameView = (TextView) confirmContainer.findViewById(R.id.tvPersonDisplayName);
        ((View)personNameView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSearch(selectedImage.getPerson());
            }
        });

        categoryNameView = (TextView) confirmContainer.findViewById(R.id.tvCategoryDisplayName);
        ((View)categoryNameView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSearch(selectedImage.getCategory());
            }
        });

        keywordsView = (TextView) confirmContainer.findViewById(R.id.tvKeywords);
        loadingOverlay = confirmContainer.findViewById(R.id.flLoadingOverlay);

        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        localPreviewImage = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        confirmContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideConfirmPanel();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelectedItem();
            }
        });
    }

    public void hideConfirmPanel(){
        // Clearing the selection here is what makes the next back press cancel and close the
        // dialog.
        selectedImage = null;
        confirmContainer.setVisibility(View.GONE);
    }

    class ShowKeyboardRunnable implements Runnable{

        @Override
        public void run() {
            // Checked because this runs 200 ms after initViews, and the fragment may have been
            // detached by then.
            if(!isFragmentDetached()){
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchView, 0);
            }
        }
    }


    /**
     * Static, so it holds no dialog reference. It overrides getCount and getItem over its own
     * list, so the ArrayAdapter superclass is given no items. convertView is ignored, and each
     * image id keeps its own row view in viewCache.
     */
    static class TaggedImageGridAdapter extends ArrayAdapter{

        ArrayList<TaggedImage>               images;
        LayoutInflater                       inflater;
        Context                              context;
        HashMap<Long, View> viewCache = new HashMap<>();

        public TaggedImageGridAdapter(Context context, ArrayList<TaggedImage> images) {
            super(context,0);
            this.context    = context;
            this.images     = images;
            this.inflater   = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int i) {
            return getTaggedImage(i);
        }

        public TaggedImage getTaggedImage(int position) {
            return images.get(position);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final TaggedImage taggedImage = getTaggedImage(i);

            View                              rowView;
            final long             taggedImageId = taggedImage.getId();

            // Example: the first time image id 7 is shown, a row is inflated, its thumbnail load
            // starts and the row is cached under 7. When it scrolls back, that same row is
            // returned with no second load. Two images with the same id would share one row.
            if (viewCache.containsKey(taggedImageId)) {
                rowView = viewCache.get(taggedImageId);
            }else {
                rowView             = inflater.inflate(R.layout.item_ll_tagged_image, viewGroup, false);
                final View v        = rowView;

                taggedImage.getThumbnailAsync(this.context, new ThumbnailLoader.ThumbnailLoadListener() {

                    @Override
                    public void onLoaded(Bitmap bitmapToSet) {
                        // Applies the bitmap only if the row's id is still cached; a cache cleared
                        // by updateGridData means a new result set has replaced this row.
                        if (viewCache.containsKey(taggedImageId)) {
                            ImageView imageView   = (ImageView) v.findViewById(R.id.imageView);
                            imageView.setImageBitmap(bitmapToSet);
                        }else{
                            AppUtils.logError("onFileIconLoadingComplete  taggedImage view not in cache : " + taggedImage);
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });

                viewCache.put(taggedImageId, rowView);
            }


            return rowView;
        }
    }

    class SearchButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            InputMethodManager imm = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            loadTaggedImages();
        }
    }

    class SearchEditorActionListener implements TextView.OnEditorActionListener{
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;

            // Only the search action is consumed; any other action returns false so the text
            // view's default handling runs.
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                loadTaggedImages();

                InputMethodManager imm = (InputMethodManager)getActivity().
                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                consumed = true;
            }
            return consumed;
        }
    }

    class GridItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The position indexes the same taggedImages list the grid shows.
            setSelectedImage(gridAdapter.getTaggedImage(i));
        }
    }

    class ImageLoadRunnable implements Runnable{
        @Override
        public void run() {
            loadTaggedImages();
        }
    }

    /**
     * A cached thumbnail, if any, is shown at once as a placeholder while the full image loads;
     * otherwise the view is blanked. The PhotoViewAttacher is created on first use and told to
     * update after later image changes.
     */
    private void loadPreviewImage(){

        if(Downloader.hasCachedBitmap(selectedImage.getThumbnailUrl())) {
            try {
                Bitmap bitmap = Downloader.readCachedBitmap(selectedImage.getThumbnailUrl());
                localPreviewImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            localPreviewImage.setImageBitmap(null);
        }

        if(imageController != null){
            imageController.update();
        }else{
            imageController = new PhotoViewAttacher(localPreviewImage);
        }

        //Show loading Overlay
        loadingOverlay.setVisibility(View.VISIBLE);

        selectedImage.getOriginalImageAsync(getActivity(), new ThumbnailLoader.ThumbnailLoadListener() {
            @Override
            public void onLoaded(Bitmap bitmapToSet) {

                //Hide Loading Overlay
                loadingOverlay.setVisibility(View.GONE);

                // The overlay is hidden in every case. The bitmap is applied only if the panel is
                // still open (selectedImage non-null) and the fragment is attached.
                if(selectedImage != null && !isFragmentDetached()){
                    localPreviewImage.setImageBitmap(bitmapToSet);
                    imageController.update();
                }
            }

            @Override
            public void onFailed() {
                //Hide Loading Overlay
                loadingOverlay.setVisibility(View.GONE);

                if(selectedImage != null && !isFragmentDetached()){
                    imageController.update();
                }
            }
        });

    }

    /**
     * An inner class, because it uses the fragment's activity and log. Both item lists start as
     * persons, then categories, then keywords, in that order.
     */
    class TagFilterAdapter extends BaseAdapter implements Filterable{

        LayoutInflater inflater;
        TagFilter filter;
        HashMap<String, View> viewCache;
        ArrayList<Object> visibleItems = new ArrayList<>(), allItems;

        public TagFilterAdapter(ArrayList<Person> persons, ArrayList<Category> categories, ArrayList<String> keywords){
            visibleItems.addAll(persons);
            visibleItems.addAll(categories);
            visibleItems.addAll(keywords);

            allItems = new ArrayList<>();
            allItems.addAll(persons);
            allItems.addAll(categories);
            allItems.addAll(keywords);

            this.filter = new TagFilter();
            this.inflater = getActivity().getLayoutInflater();
            this.viewCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int i) {
            return visibleItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Object obj = getItem(i);

            View v;

            // The cache key joins the class name and text, so a Category and a keyword with the
            // same text, e.g. Category_sunset and String_sunset, get separate views.
            if(viewCache.containsKey(obj.getClass().getSimpleName() + "_" + obj.toString())){
                v = viewCache.get(obj.getClass().getSimpleName() + "_" + obj.toString());
            }else{
                if(obj instanceof Person){
                    v = inflater.inflate(R.layout.item_ll_tagged_filter_person, viewGroup, false);
                }else if(obj instanceof Category){
                    Category category = (Category) obj;
                    v = inflater.inflate(R.layout.item_ll_tagged_filter_category, viewGroup, false);
                }else if(obj instanceof String){
                    v = inflater.inflate(R.layout.item_ll_tagged_filter_keyword, viewGroup, false);
                }else{
                    v = null;
                }

                ((TextView)v.findViewById(R.id.tvDisplayName)).setText(obj.toString());
                viewCache.put(obj.getClass().getSimpleName() + "_" + obj.toString(), v);
            }

            return v;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public class TagFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                log("performFiltering : " + constraint + " , ");

                FilterResults filterResults = new FilterResults();

                if (TextUtils.isEmpty(constraint)) {
                    filterResults.values = visibleItems;
                    filterResults.count = visibleItems.size();
                } else {
                    // Matching is a case-insensitive substring test on each item's toString over
                    // allItems, keeping the original order. Example: the query "LAND" is
                    // lowercased to "land", which matches an item whose text is "Landscape".
                    String query = constraint.toString().toLowerCase();
                    ArrayList<Object> filteredItems = new ArrayList<>();
                    for(Object obj : allItems){
                        if(obj.toString().toLowerCase().contains(query)){
                            filteredItems.add(obj);
                        }
                    }
                    filterResults.values = filteredItems;
                    filterResults.count = filteredItems.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                log("publishResults : " + constraint + " , " + filterResults);
                // The visible list is replaced in place, then the attached views are told to
                // redraw.
                visibleItems.clear();
                if (filterResults.count != 0) {
                    visibleItems.addAll((List<?>) filterResults.values);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * onImageSelected is called from returnSelectedItem, and onCancelled from onBackRequested when
     * no image is selected; the dialog dismisses right after each.
     */
    public static interface TaggedImageSelectionListener{

        public void onImageSelected(TaggedImage selectedImage);

        public void onCancelled();

    }
}
