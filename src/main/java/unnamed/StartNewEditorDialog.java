/*
 * Builds a full-screen start menu for the editor with four horizontal single-row grids: layout
 * types, template categories, recent tagged images and saved drafts. A tap in any grid calls one
 * method of the StartEditorListener handed to newInstance and then dismisses the dialog.
 * onCreateView inflates into the shared rootView first, then initViews runs setUpContent, which
 * fills each section from rootView and starts an ad load. Each grid gets one column per adapter
 * item and a width of item count × 80dp, so its items sit in a single row. Long-pressing a draft,
 * or the delete-all link, removes drafts from disk after a confirmation dialog.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each grid adapter builds one view per item and caches it in a map, so getView ignores
 * convertView and list views are never recycled.
 */
@SuppressWarnings("SuspiciousMethodCalls")
@SuppressLint("InflateParams")
public class StartNewEditorDialog extends BaseDialogFragment {

    GridView layoutTypesGrid;
    GridView templateCategoriesGrid;
    GridView recentImagesGrid;
    /**
     * Set only by newInstance and not kept in the arguments bundle, so it is null if the framework
     * rebuilds the fragment through its no-argument constructor; the click handlers check it for
     * that reason.
     */
    StartEditorListener listener;
    GridView draftsGrid;
    /**
     * Replaced by a fresh adapter after a single draft is deleted, because each DraftsAdapter
     * copies its folder list when it is built.
     */
    DraftsAdapter draftsAdapter;
    /**
     * Assigned in setUpContent, so it is still null if a lifecycle callback runs before the view
     * exists; hence the null checks below.
     */
    private AdView adView;

    /**
     * The listener is stored straight on the new instance rather than passed through a Bundle.
     */
    public static StartNewEditorDialog newInstance(StartEditorListener listener) {
        StartNewEditorDialog dialog = new StartNewEditorDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed routes the back key through closeDialog, so the listener hears
        // onDismissRequested before the dialog closes instead of a plain cancel.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                closeDialog();
            }
        };
        // requestFeature must come before any content is added to the window; the dialog is brand
        // new here and has no content yet.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves the inflated layout as the only visible surface.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateLayout must run first because initViews and every setUp method read rootView.
        inflateLayout(inflater, container);
        initViews();
        return rootView;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_start_new_editor, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();

        if (d != null) {
            // MATCH_PARENT for both width and height makes the dialog full screen. The window only
            // exists once the dialog has started.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void initViews() {
        setUpContent();
    }

    @Override
    protected void setUpContent() {
        // Template categories are laid out before recent images and drafts; the last two may hide
        // their containers when they have nothing to show.
        setUpLayoutTypes();
        setUpTemplateCategories();
        setUpRecentImages();
        setUpDrafts();


        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new BackButtonListener());

        // The adView must exist in the layout; the cast and loadAd both fail if the id is absent.
        adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onPause() {
        // The ad is paused before the fragment's own pause handling and resumed after
        // super.onResume, so it runs only while the fragment is active.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /**
     * One column per EditorLayoutType constant plus width = count × 80dp gives a single row; for
     * example 4 types give a 320dp wide grid. The cast assumes the grid's parent in the layout is
     * a LinearLayout.
     */
    private void setUpLayoutTypes() {
        layoutTypesGrid = (GridView) rootView.findViewById(R.id.gvPortraitLayoutTypes);
        LayoutTypeAdapter adapter = new LayoutTypeAdapter(getActivity());
        layoutTypesGrid.setNumColumns(adapter.getCount());
        layoutTypesGrid.setAdapter(adapter);
        layoutTypesGrid.setOnItemClickListener(new LayoutTypeClickListener());
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) layoutTypesGrid.getLayoutParams();
        int columnWidth = AppUtils.dpToPx(getActivity(), 80.0F);
        layoutParams1.width = adapter.getCount() * columnWidth;
        layoutTypesGrid.setLayoutParams(layoutParams1);
        // The column width uses the same 80dp as the width calculation so the columns exactly fill
        // the grid.
        layoutTypesGrid.setColumnWidth(AppUtils.dpToPx(getActivity(), 80.0F));
    }

    private void setUpTemplateCategories() {
        rootView.findViewById(R.id.tvViewAllTemplates).setOnClickListener(new ViewAllTemplatesListener());
        templateCategoriesGrid = (GridView) rootView.findViewById(R.id.gvTemplateCategories);
        // The adapter keeps at most the first 11 categories plus a null "View All" entry, so this
        // grid is at most 12 × 80dp = 960dp wide.
        ArrayList<TemplateCategory> templateCategoryArrayList = TemplateRepository.getInstance(getActivity()).getTemplates();
        TemplateCategoryAdapter adapter = new TemplateCategoryAdapter(
                getActivity(),
                templateCategoryArrayList);
        templateCategoriesGrid.setAdapter(adapter);
        templateCategoriesGrid.setOnItemClickListener(new TemplateCategoryClickListener());

        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) templateCategoriesGrid.getLayoutParams();
        int columnWidth = AppUtils.dpToPx(getActivity(), 80.0F);
        layoutParams1.width = adapter.getCount() * columnWidth;
        templateCategoriesGrid.setLayoutParams(layoutParams1);
        templateCategoriesGrid.setColumnWidth(AppUtils.dpToPx(getActivity(), 80.0F));
    }

    /**
     * File.list returns null when the directory is missing or cannot be read; that case and an
     * empty array both hide the section and its splitter. The method only hides and never makes
     * the section visible again.
     */
    private boolean hideDraftsIfEmpty() {
        String[] draftDirs = FileUtils.getDraftWorksDir().list();
        if (draftDirs == null || draftDirs.length == 0) {
            rootView.findViewById(R.id.splitterForLlYourOwnDraftsAndTemplates).setVisibility(View.GONE);
            rootView.findViewById(R.id.llYourOwnDraftsAndTemplates).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * The file is captured by the anonymous listener and deleted only when the user confirms.
     */
    private void confirmDeleteDraft(final File file) {
        AppUtils.createDialog(
                getActivity(),
                "Delete Selected Template/Draft",
                "This action is permanent. Are you sure to delete this template?",
                true,
                "Delete",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileUtils.deleteRecursively(file, true);
                        // When drafts remain, the directory is listed again and a new adapter is
                        // built. The column count and width set in setUpDrafts are left unchanged.
                        // draftsGrid is non-null here because long-press can only come from a grid
                        // that setUpDrafts configured.
                        if (!hideDraftsIfEmpty()) {
                            File[] draftDirs = FileUtils.getDraftWorksDir().listFiles();
                            if (draftDirs == null) draftDirs = new File[0];
                            draftsAdapter = new DraftsAdapter(getActivity(), draftDirs);
                            draftsGrid.setAdapter(draftsAdapter);
                        }
                    }
                },
                "Cancel",
                new DeleteDraftCancelListener()
        ).show();
    }

    /**
     * Cancel does nothing; only the confirm listener touches the disk.
     */
    private void confirmDeleteAll() {
        AppUtils.createDialog(
                getActivity(),
                "Delete All User Templates/Drafts",
                "This action is permanent. Are you sure to delete all of them?",
                true,
                "Delete",
                new DeleteAllConfirmListener(),
                "Cancel",
                new DeleteAllCancelListener()
        ).show();
    }

    /**
     * The delete-all link is wired even when the drafts section is about to be hidden.
     */
    private void setUpDrafts() {
        rootView.findViewById(R.id.tvDeleteAllYourOwnDraftsAndTemplates).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteAll();
                    }
                }
        );
        //Drafs and user templates
        File[] draftDirs = FileUtils.getDraftWorksDir().listFiles();
        // A null listing becomes an empty array so DraftsAdapter can iterate over it without a
        // null check.
        if (draftDirs == null) draftDirs = new File[0];

        // hideDraftsIfEmpty lists the directory a second time; if it hides the section, draftsGrid
        // and draftsAdapter stay unset.
        if (!hideDraftsIfEmpty()) {
            draftsGrid = (GridView) rootView.findViewById(R.id.gvYourOwnDraftsAndTemplates);

            draftsAdapter = new DraftsAdapter(
                    getActivity(),
                    draftDirs);

            // One column per kept draft; DraftsAdapter keeps at most 13 folders, so the grid has
            // at most 13 columns.
            draftsGrid.setNumColumns(draftsAdapter.getCount());
            draftsGrid.setAdapter(draftsAdapter);
            draftsGrid.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @SuppressWarnings("ConstantConditions")
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (listener != null) {
                                File item = (File) parent.getItemAtPosition(position);
                                // The folder may have been removed after the adapter was built; in
                                // that case nothing is reported and the dialog stays open.
                                if (item != null && item.exists()) {
                                    listener.onDraftSelected(item);
                                    dismiss();
                                }
                            }
                        }
                    }
            );
            draftsGrid.setOnItemLongClickListener(
                    new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            File item = (File) parent.getItemAtPosition(position);
                            if (item != null) confirmDeleteDraft(item);
                            // Returning true consumes the long press, so no ordinary item click
                            // also fires for it.
                            return true;
                        }
                    }
            );
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) draftsGrid.getLayoutParams();
            // Same single-row sizing as the other grids: for example 3 drafts give 240dp.
            layoutParams.width = AppUtils.dpToPx(getActivity(), 80.0F) * draftsAdapter.getCount();
            draftsGrid.setLayoutParams(layoutParams);
            draftsGrid.setColumnWidth(AppUtils.dpToPx(getActivity(), 80.0F));
        }

    }

    private void setUpRecentImages() {
        // Passing null tells the listener that no specific image was chosen, only the view-all
        // entry.
        rootView.findViewById(R.id.tvViewAllPlainMemes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked for null, like the grid handlers.
                if (listener != null) listener.onFileSelected(null);
                dismiss();
            }
        });
        recentImagesGrid = (GridView) rootView.findViewById(R.id.gvRecentImages);

        // When meme images are disabled the grid is looked up but gets no adapter, and both of its
        // containers are hidden.
        if (EditorCore.isMemeImagesDisabled(getActivity())) {
            rootView.findViewById(R.id.llRecentImagesBeforeOrSplitter).setVisibility(View.GONE);
            rootView.findViewById(R.id.llRecentImagesContainer).setVisibility(View.GONE);
        } else {
            RecentImagesAdapter recentImagesAdapter = new RecentImagesAdapter(
                    getActivity(),
                    TaggedImageRepository.getInstance(getActivity().getApplicationContext()).getShortcutTaggedImages()
            );
            // The count includes the trailing null entry, so the placeholder gets its own column.
            recentImagesGrid.setNumColumns(recentImagesAdapter.getCount());
            recentImagesGrid.setAdapter(recentImagesAdapter);
            recentImagesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (listener != null) {
                        Object item = parent.getItemAtPosition(position);
                        // A null item is the adapter's trailing placeholder and behaves like the
                        // view-all link.
                        if (item != null) {
                            File selectedFile = ((TaggedImage) item).getFile();
                            // A tagged image whose file no longer exists is ignored and the dialog
                            // stays open.
                            if (selectedFile.exists()) {
                                listener.onFileSelected(selectedFile);
                                dismiss();
                            }
                        } else {
                            listener.onFileSelected(null);
                            dismiss();
                        }
                    }
                }
            });
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recentImagesGrid.getLayoutParams();
            int columnW = AppUtils.dpToPx(getActivity(), 80.0F);
            layoutParams.width = recentImagesAdapter.getCount() * columnW;
            recentImagesGrid.setLayoutParams(layoutParams);
            recentImagesGrid.setColumnWidth(AppUtils.dpToPx(getActivity(), 80.0F));
        }

    }

    /**
     * Used by the back key and the back button; the selection paths call dismiss directly and skip
     * onDismissRequested.
     */
    protected void closeDialog() {
        if (listener != null) listener.onDismissRequested();
        dismiss();
    }

    /**
     * The view-all entries call onFileSelected and onCategorySelected with null, so
     * implementations must accept null for both.
     */
    public interface StartEditorListener {
        void onFileSelected(File imageFile);

        void onLayoutTypeSelected(EditorCore.EditorLayoutType layoutType);

        void onCategorySelected(TemplateCategory category);

        void onDraftSelected(File draftFolder);

        void onDismissRequested();
    }

    /**
     * Lists every EditorLayoutType constant in declaration order.
     */
    static class LayoutTypeAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        List<EditorCore.EditorLayoutType> layoutTypes;
        /**
         * Keyed by the constant's toString, so each layout type is inflated and previewed once for
         * the adapter's lifetime.
         */
        HashMap<String, View> viewCache;

        @SuppressWarnings("ConstantConditions")
        public LayoutTypeAdapter(Context context) {
            layoutTypes = Arrays.asList(EditorCore.EditorLayoutType.values());
            viewCache = new HashMap<>();

            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return layoutTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return layoutTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are always 0; the click handlers rely on position, never on the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            @SuppressWarnings("ConstantConditions") EditorCore.EditorLayoutType item = (EditorCore.EditorLayoutType) getItem(position);
            // A cached view is returned as is, whatever convertView the grid offers.
            if (viewCache.containsKey(item.toString())) return viewCache.get(item.toString());
            View view = inflater.inflate(R.layout.item_editor_layout_type_portrait, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // loadPreview returns its bitmap directly, so the preview is built inside getView on
            // the calling thread.
            imageView.setImageBitmap(item.loadPreview(context));
            viewCache.put(item.toString(), view);
            return view;
        }
    }

    /**
     * Shows up to 11 categories followed by a null placeholder that is drawn as the "View All"
     * tile.
     */
    static class TemplateCategoryAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<TemplateCategory> categories;
        HashMap<Long, View> viewCache;

        @SuppressWarnings("ConstantConditions")
        public TemplateCategoryAdapter(Context context, ArrayList<TemplateCategory> categories) {
            this.categories = new ArrayList<>();
            viewCache = new HashMap<>();
            this.context = context;
            inflater = LayoutInflater.from(context);

            // Copies indices 0 to 10 only: 15 categories give 11 kept plus the placeholder, 12 in
            // total; with fewer than 11, all are kept.
            for (int i = 0, templateCategoriesSize = categories.size(); i < templateCategoriesSize; i++) {
                if (i < 11){
                    this.categories.add(categories.get(i));
                } else break;
            }


            // The placeholder is always the last item, whatever the input size, including an empty
            // list.
            this.categories.add(null);//fake last item for inflater icon...
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TemplateCategory category = (TemplateCategory) getItem(position);
            // Only real categories are cached; the placeholder is inflated again on every call.
            if (category != null && viewCache.containsKey(category.getId())) return viewCache.get(category.getId());

            View view = inflater.inflate(R.layout.item_editor_template_category, null);
            if (category == null) {
                ((TextView) view.findViewById(R.id.textView)).setText("View All");
                ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.ic_view_all_templates);
            } else {
                ((TextView) view.findViewById(R.id.textView)).setText(category.getName());
                final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                // The callback holds this view's ImageView, so the cached view receives the
                // thumbnail whenever the asynchronous load finishes; a failure is only logged and
                // the image stays empty.
                category.loadThumbnailAsync(
                        context,
                        new ThumbnailLoader.ThumbnailLoadListener() {
                            @Override
                            public void onLoaded(Bitmap image) {
                                imageView.setImageBitmap(image);
                            }

                            @Override
                            public void onFailed() {
                                AppUtils.logError("onFileIconLoadingError in T C Gv Item ");
                            }
                        }
                );
                // Cached by category id; two categories with the same id would share one view.
                viewCache.put(category.getId(), view);
            }
            return view;

        }
    }

    /**
     * Unlike the category adapter, this one copies every tagged image with no cap, then appends a
     * null placeholder.
     */
    static class RecentImagesAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<TaggedImage> items;
        HashMap<String, View> viewCache;

        @SuppressWarnings("ConstantConditions")
        public RecentImagesAdapter(Context context, ArrayList<TaggedImage> shortcutTaggedImages) {
            items = new ArrayList<>();
            viewCache = new HashMap<>();
            this.context = context;
            inflater = LayoutInflater.from(context);
            for (TaggedImage shortcutTaggedImage : shortcutTaggedImages) {
                items.add(shortcutTaggedImage);
            }
            items.add(null);//fake last item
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TaggedImage image = (TaggedImage) getItem(position);
            // The placeholder is never cached; real images are cached by their unique id.
            if (image != null && viewCache.containsKey(image.getUniqueId())) return viewCache.get(image.getUniqueId());

            View view = inflater.inflate(R.layout.item_recent_image, null);
            if (image == null) {
                ((ImageView) view.findViewById(R.id.imageView)).setBackgroundResource(R.drawable.ic_view_all_plain_memes);
            } else {
                final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                // If the file exists, the thumbnail is read synchronously. Otherwise the original
                // is fetched asynchronously and the thumbnail is read once that finishes.
                if (image.getFile().exists()) {
                    imageView.setImageBitmap(image.getThumbnailSync(context));
                } else {
                    final TaggedImage target = image;
                    image.getOriginalImageAsync(context, new ThumbnailLoader.ThumbnailLoadListener() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            // The fetched original is not displayed, so it is recycled at once
                            // unless it is null or already recycled.
                            if (bitmap != null && !bitmap.isRecycled()) {//recycle, only the thumbnail is shown
                                bitmap.recycle();
                            }
                            imageView.setImageBitmap(target.getThumbnailSync(context));
                        }

                        @Override
                        public void onFailed() {
                            AppUtils.logError("onFileIconLoadingError in Meme Images Gv Item  SNEditor Fragment");
                        }
                    });
                }
                // The view is cached before any asynchronous load completes; the callback fills in
                // the same cached ImageView later.
                viewCache.put(image.getUniqueId(), view);
            }
            return view;
        }
    }

    /**
     * The item is the EditorLayoutType constant at the tapped position. With no listener, nothing
     * happens and the dialog stays open.
     */
    class LayoutTypeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null) {
                listener.onLayoutTypeSelected((EditorCore.EditorLayoutType) parent.getItemAtPosition(position));
                dismiss();
            }
        }
    }

    /**
     * There is no null check here; any exception from the listener call, including a
     * NullPointerException when it is null, is swallowed and the dialog is still dismissed.
     */
    class ViewAllTemplatesListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                listener.onCategorySelected(null);
            } catch (Exception e) {
                //ignore
            }
            dismiss();
        }
    }

    class TemplateCategoryClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The trailing placeholder yields a null category, which reaches the listener exactly
            // like the view-all link.
            if (listener != null) {
                TemplateCategory template = (TemplateCategory) parent.getItemAtPosition(position);
                if (template == null) template = null;
                listener.onCategorySelected(template);
                dismiss();
            }
        }
    }

    /**
     * Closing the confirmation dialog is all that is needed; the draft is left untouched.
     */
    class DeleteDraftCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //noting to do...
        }
    }

    class DeleteAllCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //noting to do...
        }
    }

    /**
     * Deletes the contents of the drafts directory with the flag false, unlike the true used for a
     * single draft, then hides the section if a new listing finds nothing.
     */
    class DeleteAllConfirmListener implements DialogInterface.OnClickListener {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //DELETE ALL DRAFTS
            FileUtils.deleteRecursively(FileUtils.getDraftWorksDir(), false);
            if (!hideDraftsIfEmpty()) {
            }
        }
    }

    /**
     * Behaves like the back key: the listener is notified and then the dialog closes.
     */
    class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            closeDialog();
        }
    }

    /**
     * Keeps only draft folders that contain both config.dat and the cached editor.png thumbnail.
     */
    static class DraftsAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<File> files;
        HashMap<String, View> viewCache;

        public DraftsAdapter(Context context, File[] draftDirectories) {
            files = new ArrayList<>();
            viewCache = new HashMap<>();
            this.context = context;
            inflater = LayoutInflater.from(context);
            final int MAX_COUNT = 12;
            int indexer = 0;
            // Walks the array from its last entry backwards; File.listFiles guarantees no order,
            // so "last" means last in the array returned.
            for (int i = draftDirectories.length - 1; i >= 0; i--) {//start reading from last...
                File draftFolder = draftDirectories[i];
                if (draftFolder.exists() && (new File(draftFolder, "config.dat").exists()) && (new File(draftFolder, ThumbnailLoader.cacheFileName("editor.png")).exists())) {
                    // The counter is raised before the add and checked after it, so the loop stops
                    // right after the 13th valid folder: at most 13 entries.
                    indexer++;
                    files.add(draftFolder);
                    if (indexer > MAX_COUNT) break;
                }
            }
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File draftFolder = (File) getItem(position);
            if (draftFolder == null) draftFolder = null;
            // Views are cached by folder name, so two folders with the same name would share one
            // view.
            if (viewCache.containsKey(draftFolder.getName())) return viewCache.get(draftFolder.getName());
            View view = inflater.inflate(R.layout.item_draft_or_user_template, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            final File iconFile = new File(draftFolder, ThumbnailLoader.cacheFileName("editor.png"));
            // The loader reads the cached editor.png thumbnail at sizeThumb and sets it on this
            // view's ImageView when it arrives; failures are only logged with the file path.
            ThumbnailLoader loader = new ThumbnailLoader(
                    context,
                    iconFile,
                    new ThumbnailLoader.ThumbnailLoadListener() {
                        @Override
                        public void onLoaded(Bitmap image) {
                            imageView.setImageBitmap(image);
                        }

                        @Override
                        public void onFailed() {
                            AppUtils.logError("onFileIconLoadingError in Drafts Gv Item  SNEditor Fragment : " + iconFile.getAbsolutePath());
                        }
                    }, true,ThumbnailLoader.ThumbnailSizes.sizeThumb
            );
            // The loader is started with an empty argument array; the cached view is returned
            // before its image has loaded.
            loader.start(new String[0]);

            viewCache.put(draftFolder.getName(), view);
            return view;
        }
    }
}
