/*
 * Models one folder in a file browser. It keeps the folder's file names, optionally filtered by
 * extension, and a preview of at most 15 files for a horizontal row. It also inflates an expanded
 * view with a three-column grid of the files. Names come from the constructor or later, from disk,
 * and each route runs filterFiles and then buildPreview. createView must run before bindFileList,
 * because it creates the grid that bindFileList fills. Thumbnails load lazily: a Handler schedules
 * LoadIconsTask after binding and whenever scrolling stops, and each FileHolder loads only near
 * the visible range.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderItem {

    public File folder;
    public String folderName;
    public ArrayList<File> previewFiles;
    FolderListener listener;
    /**
     * True when the constructor got no file names, meaning the list still has to be read from
     * disk.
     */
    public boolean deferred = false;

    public List<String> filterExtensions;

    public int fileCount = 0;
    /**
     * After filterFiles runs, holds only the names whose extension is in filterExtensions. fileAt
     * indexes into this filtered array.
     */
    public String[] fileNames;

    public FolderTopItemsAdapter previewAdapter;

    public boolean loaded;
    public boolean expanded;

    public FolderHolder folderHolder;

    public View view;

    private RecyclerView fileList;
    private FolderFilesAdapter fileAdapter;
    private GridLayoutManager gridLayoutManager;

    public Context context;

    /**
     * Last scroll state reported by ScrollListener.
     */
    public int scrollState;

    /**
     * With names given, filtering and the preview happen at once. buildPreview clears and refills
     * previewFiles, which is the caller's items list when one was passed. Without names, fileCount
     * stays 0 and the preview adapter shows items as given.
     */
    public FolderItem(Context context, String folderPath, String[] fileNames, ArrayList<File> items, FolderListener listener, List<String> filterExtensions) {

        this.context = context;
        this.folder = new File(folderPath);
        this.previewFiles = new ArrayList<>();
        this.folderName = folder.getName();

        this.fileNames = fileNames;
        this.filterExtensions = filterExtensions;
        this.listener = listener;

        if (items != null) {
            this.previewFiles = items;
        }
        this.loaded = true;
        this.expanded = true;
        if (fileNames != null) {
            this.fileCount = fileNames.length;
            this.deferred = false;
            filterFiles();
        } else {
            this.deferred = true;
            this.previewAdapter = new FolderTopItemsAdapter(context, items, this.listener);
        }

        this.fileList = null;
        this.fileAdapter = null;
        this.view = null;
    }

    /**
     * Reads names from disk only if none are set yet.
     */
    public void loadFileList() {
        if (fileNames == null) {
            setFileNames(folder.list());
        }
    }

    /**
     * Only the first non-null set takes effect; later calls are ignored, so the filtered list is
     * never replaced.
     */
    public void setFileNames(String[] fileNames) {
        if (this.fileNames == null) {
            this.deferred = false;
            this.fileNames = fileNames;
            filterFiles();
        }
    }

    /**
     * i must be below fileCount, since it indexes the filtered names.
     */
    public File fileAt(int i) {
        return new File(getFolderPath() + File.separator + fileNames[i]);
    }

    /**
     * The extension is the text after the last dot, and List.contains compares it
     * case-sensitively. For example, with filter ["jpg"], "a.jpg" is kept, while "a.JPG" and
     * "notes" (no dot) are dropped. "x.tar.gz" is tested as "gz".
     */
    private void filterFiles() {
        if (filterExtensions != null) {
            String[] allFiles = this.fileNames;
            String filterImageExtension;
            List<String> filteredFiles = new ArrayList<>();
            for (String fileName : allFiles) {
                int index = fileName.lastIndexOf('.');
                if (index != -1) {
                    filterImageExtension = fileName.substring(index + 1);
                    if (filterExtensions.contains(filterImageExtension)) {
                        filteredFiles.add(fileName);
                    }
                }

            }
            this.fileNames = filteredFiles.toArray(new String[filteredFiles.size()]);
        }
        // fileCount always follows the filtered length, and the preview is rebuilt from it.
        this.fileCount = this.fileNames.length;
        buildPreview();
    }

    /**
     * Takes the first 15 names in array order, and with a filter only those whose extension
     * matches, then wraps them in a new adapter.
     */
    public void buildPreview() {
        previewFiles.clear();
        int length = fileNames.length;
        if (filterExtensions == null) {
            for (int i = 0; i < length; ++i) {
                previewFiles.add(fileAt(i));
                if (previewFiles.size() >= 15) // MAXIMUM Items in preview
                    break;
            }
        } else {
            for (int i = 0; i < length; ++i) {
                String extension = AppUtils.getExtension(fileNames[i]);
                if (extension != null) {
                    if (filterExtensions.contains(extension)) {
                        previewFiles.add(fileAt(i));
                        if (previewFiles.size() >= 15) // MAXIMUM Items in preview
                            break;
                    }
                }
            }
        }
        // A new adapter is made on each rebuild, so a holder bound earlier keeps the old one until
        // bindTopItems is called again.
        previewAdapter = new FolderTopItemsAdapter(context, previewFiles, listener);
    }


    public interface FolderListener {
        void onFileClicked(File file, Drawable drawable);

        void onBackClicked();
    }

    /**
     * new Handler() binds to the Looper of the thread that builds this FolderItem, and
     * LoadIconsTask runs on that thread.
     */
    Handler handler = new Handler();
    Runnable iconLoader = new LoadIconsTask();

    /**
     * Removing any pending run first makes repeated requests collapse into one. For example, a
     * bind at 500 ms followed by a scroll stop 100 ms later gives a single pass 250 ms after the
     * stop.
     */
    private void scheduleIconLoad(int time) {
        handler.removeCallbacks(iconLoader);
        handler.postDelayed(iconLoader, time);
    }

    /**
     * Runs its setup only once per FolderItem, while fileAdapter is null. It needs fileList and
     * gridLayoutManager from createView.
     */
    public void bindFileList(Context activity, String[] fileNames) {
        if (fileAdapter == null) {

            // The deferred case reads the directory now, filters it and rebuilds the preview
            // before the grid adapter takes the names.
            if (deferred && this.fileNames == null) {
                this.fileNames = folder.list();
                filterFiles();
            }

            fileAdapter = new FolderFilesAdapter(activity, gridLayoutManager, fileList, this.fileNames, this, new IconClickForwarder());
            fileList.setItemViewCacheSize(10);
            fileList.setAdapter(fileAdapter);
            fileList.addOnScrollListener(new ScrollListener());

            // The 500 ms delay lets the grid lay out before LoadIconsTask reads its visible
            // positions.
            scheduleIconLoad(500);
        }
    }

    /**
     * Idempotent: the first call inflates the view and attaches it to rootGroup itself, and later
     * calls return that same view.
     */
    public View createView(LayoutInflater li, ViewGroup rootGroup) {
        if (view != null) return view;
        view = li.inflate(R.layout.partial_ll_folder_contents, rootGroup, false);
        // The header shows the name and then the parent path. The parent path is built by removing
        // every "/name" from the path (for /a/x/b/x with name x, that gives /a/b), and
        // StorageVolume makes it relative.
        rootGroup.addView(view);

        ((TextView) view.findViewById(R.id.tvItemTypeFolderContentsFolderName)).setText(folderName);
        ((TextView) view.findViewById(R.id.tvItemTypeFolderContentsFolderPath)).setText(StorageVolume.toRelativePath(folder.getPath().replace(File.separator + folderName, "")));
        // Counts of 0 and 1 both use the singular, so an empty folder shows "0 Item".
        if (fileCount > 1) {
            ((TextView) view.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).setText(fileCount + " Items");
        } else {
            ((TextView) view.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).setText(fileCount + " Item");
        }


        fileList = (RecyclerView) view.findViewById(R.id.rvItemTypeFilesInFolder);
        // Three columns; FileHolder also reads this manager back to find visible positions.
        gridLayoutManager = new GridLayoutManager(context, 3);
        fileList.setLayoutManager(gridLayoutManager);

        view.findViewById(R.id.imgItemTypeFolderContentsBackButton).setOnClickListener(new BackClickListener());

        return view;
    }

    public String getFolderPath() {
        return folder.getAbsolutePath();
    }


    @Override
    public String toString() {
        return getFolderPath();
    }

    /**
     * Two items are equal when their absolute paths match ignoring case. An item also equals a
     * String holding that path.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof FolderItem) {
            return ((FolderItem) o).getFolderPath().equalsIgnoreCase(getFolderPath());
        } else if (o instanceof String) {
            return ((String) o).equalsIgnoreCase(getFolderPath());
        }
        return false;
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onBackClicked();
        }
    }

    /**
     * FileHolder calls onImageLoaded from its click handler, so this passes grid taps on to
     * onFileClicked along with the drawable shown.
     */
    class IconClickForwarder implements FolderFilesAdapter.ImageLoadListener {

        @Override
        public void onImageLoaded(File file, Drawable icon) {
            listener.onFileClicked(file, icon);
        }
    }

    class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
            switch (newState) {
                case 0: // scrolling stopped: load the icons of the visible items
                    // Other scroll states only record scrollState and schedule nothing.
                    scheduleIconLoad(250);
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    class LoadIconsTask implements Runnable {
        @Override
        public void run() {
            logMessage("Running handler loadRealIcons");
            try {
                // Any exception is logged and swallowed, so the pass simply ends. The next scroll
                // stop schedules a new one.
                fileAdapter.loadRealImagesForItems(gridLayoutManager, fileList);
            } catch (Exception e) {
                logMessage("Error in handler loadRealIcons");
                e.printStackTrace();
            }

        }
    }

    public static class TopItemHolder extends RecyclerView.ViewHolder {

        public File file;
        public Bitmap icon;
        public View itemView;
        public ImageView iconView;
        public TextView label;

        /**
         * The adapter must set file before a tap. A tap passes the drawable currently shown, which
         * may be null if no icon is set.
         */
        public TopItemHolder(View itemView, final FolderListener listener) {
            super(itemView);
            this.itemView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.imgItemTypeFolderTopItemListItemIcon);

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && file != null) {
                        listener.onFileClicked(file, iconView.getDrawable());
                    } else {
                        AppUtils.logError("=========== This should not happen file is null in onClick Top Items " + listener + ",," + file);
                    }
                }
            });

        }
    }

    /**
     * The loading and iconLoaded flags track this holder's own thumbnail, so a load starts only
     * when neither is set.
     */
    public static class FileHolder extends RecyclerView.ViewHolder {

        FolderFilesAdapter adapter;

        public File file;
        boolean iconLoaded = false;
        boolean loading = false;
        public View itemView;
        public TextView nameText;
        public TextView sizeText;
        public ImageView iconView;

        FolderFilesAdapter.ImageLoadListener clickListener;

        public FileHolder(View itemView, FolderFilesAdapter adapter, FolderFilesAdapter.ImageLoadListener listener) {
            super(itemView);
            this.adapter = adapter;
            this.clickListener = listener;
            this.itemView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.tvItemTypeFileListItemFileName);
            this.sizeText = (TextView) itemView.findViewById(R.id.tvItemTypeFileListItemFileSize);
            this.iconView = (ImageView) itemView.findViewById(R.id.imgItemTypeFileListItemIcon);

            itemView.setOnClickListener(new FileClickListener());
        }

        /**
         * Acts only when the holder gets a different path, so rebinding the same file keeps the
         * icon it already has. For a new file it resets the flags, cancels a load that is still
         * running and clears the old image.
         */
        public void bindFile(File file) {
            if (this.file == null || !this.file.getAbsolutePath().equals(file.getAbsolutePath())) {
                loading = false;
                iconLoaded = false;
                if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {

                    loadTask.cancelTask(true);
                    loadTask = null;
                }

                this.file = file;
                iconView.setImageBitmap(null);

                // Checks visibility again after one second, by which time the grid has usually
                // settled after a fast scroll.
                new Handler().postDelayed(new VisibilityChecker(), 1000);
            }
        }

        public void loadIconIfVisible() {
            if (!iconLoaded && !loading && isVisibleOnScreen()) {
                startIconLoad();
            }
        }

        /**
         * Counts as visible when the position is within 10 of the visible range. For example, with
         * first 20 and last 31, positions 10 to 41 qualify.
         */
        private boolean isVisibleOnScreen() {
            GridLayoutManager lm = (GridLayoutManager) adapter.recyclerView.getLayoutManager();
            int position = this.getAdapterPosition();
            AppUtils.logError(position + " ,, " + (lm.findFirstVisibleItemPosition() - 10) + " ,, " + (lm.findLastVisibleItemPosition() + 10));
            if (position >= lm.findFirstVisibleItemPosition() - 10 && position <= lm.findLastVisibleItemPosition() + 10) {
                return true;
            }
            return false;
        }

        ThumbnailLoader loadTask;

        /**
         * loading is set before the load starts, so loadIconIfVisible will not start a second load
         * while this one is running.
         */
        private void startIconLoad() {
            loading = true;
            iconLoaded = false;

            loadTask = new ThumbnailLoader(adapter.context, file, new IconLoadCallback());
            loadTask.start(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});
        }

        class IconLoadCallback implements ThumbnailLoader.ThumbnailLoadListener {

            /**
             * The bitmap is shown only if the holder is still near the visible range. Otherwise
             * iconLoaded stays false and a later pass loads it again.
             */
            @Override
            public void onLoaded(Bitmap bmp) {
                loading = false;
                if (isVisibleOnScreen()) {
                    iconLoaded = true;

                    Animation anim = AnimationUtils.loadAnimation(adapter.context, android.R.anim.fade_in);
                    iconView.setImageBitmap(bmp);
                    iconView.startAnimation(anim);
                }
            }

            @Override
            public void onFailed() {
                loading = false;
                iconLoaded = false;
            }
        }

        class VisibilityChecker implements Runnable {
            @Override
            public void run() {
                loadIconIfVisible();
            }
        }

        class FileClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                if (file != null) {
                    clickListener.onImageLoaded(file, iconView.getDrawable());
                } else {
                    AppUtils.logError("=========== This should not happen file is null in onClick");
                }
            }
        }
    }

    /**
     * The adapter sets folder before clicks. A tap on the row passes it to FolderSelectListener.
     */
    public static class FolderHolder extends RecyclerView.ViewHolder {

        FolderInfoAdapter.FolderSelectListener clickListener;

        public FolderItem folder;
        public View itemView;
        public TextView nameText;
        public TextView pathText;
        public TextView countText;
        public RecyclerView topItemsList;
        public LinearLayoutManager itemLayoutManager;

        public FolderHolder(View itemView, FolderInfoAdapter.FolderSelectListener listener) {

            super(itemView);
            this.itemLayoutManager = new LinearLayoutManager(FbbApplication.getAppContext());
            this.clickListener = listener;
            this.itemView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.tvItemTypeFolderListItemFolderName);
            this.pathText = (TextView) itemView.findViewById(R.id.tvItemTypeFolderListItemFolderPath);
            this.countText = (TextView) itemView.findViewById(R.id.tvItemTypeFolderListItemNoOfItems);
            this.topItemsList = (RecyclerView) itemView.findViewById(R.id.rvTopItemsInFolder);

            itemLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            this.topItemsList.setLayoutManager(itemLayoutManager);


            // Keeps 15 views, the same as the preview maximum in buildPreview.
            topItemsList.setItemViewCacheSize(15);

            this.itemView.setOnClickListener(new FolderClickListener());
        }

        public void bindTopItems(FolderTopItemsAdapter adapter) {
            topItemsList.setAdapter(adapter);
        }

        class FolderClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (folder != null) {
                    clickListener.onFolderSelected(folder);
                } else {
                    AppUtils.logError("=========== This should not happen temTypeFolderInfo is null in onClick");
                }
            }
        }
    }


    /**
     * Logs under the simple class name, "FolderItem" for this class.
     */
    private void logMessage(String message) {
        AppUtils.logValues(this.getClass().getSimpleName(),
                new String[]{message});
    }
}
