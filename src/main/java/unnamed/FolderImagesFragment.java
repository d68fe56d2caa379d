/*
 * Lists the device's image folders from the MediaStore index and shows one folder's files in an
 * overlay container. setUpFolders runs FolderScanTask, which queries image paths, groups file
 * names by parent directory and fills folders with FolderItem entries for FolderInfoAdapter.
 * Selecting a folder with at least five files animates the folder list back and the contents
 * container forward; the back button or a folder's back action plays the reverse. File clicks
 * arrive through FolderItem.FolderListener and are passed to the FileCallback given to
 * newInstance, which onDetach clears while also cancelling the scan.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Displays images from device ( placed in different folders )
 * Use MediaStore's pre indexed images
 */
public class FolderImagesFragment extends BaseFragment implements FolderItem.FolderListener {

    /**
     * Kept across view rebuilds; the same list is shared with folderAdapter and is cleared at the
     * start of each scan.
     */
    private ArrayList<FolderItem> folders;
    private RecyclerView folderList;
    /**
     * Set true once a scan result is handled while the activity is still alive.
     */
    public boolean loaded;
    private WindowManager windowManager;
    private Point screenSize;
    private FrameLayout contentsContainer;
    /**
     * Set only by newInstance; a fragment built through the no-arg constructor has none, and
     * onDetach clears it.
     */
    private FileCallback listener;

    private LayoutInflater inflater;

    private FolderInfoAdapter folderAdapter;
    private FolderScanTask scanTask;

    private LinearLayoutManager layoutManager;
    private FolderItem openFolder;
    private boolean folderOpen;
    /**
     * Duration of each second animation phase, and the delay before the closed folder's view is
     * hidden.
     */
    private final int animDelayMs = 500;
    private View searchingImage;
    private View noFilesImage;
    private LinearLayout progressContainer;
    private ProgressBar progressBar;

    public static FolderImagesFragment newInstance(FileCallback listener) {
        FolderImagesFragment fragment = new FolderImagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public FolderImagesFragment() {
    }


    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        // Obtained here because initData reads the display size through it, so inflateView must
        // run first.
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        this.inflater = inflater;
        v = inflater.inflate(R.layout.fragment_list_image_folders, container, false);
        return v;
    }


    @Override
    protected void setUpViews() {
        initData();
    }

    @Override
    protected void initData() {
        folderList = (RecyclerView) v.findViewById(R.id.rvItemTypeFolders);
        folderList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        folderList.setLayoutManager(layoutManager);
        contentsContainer = (FrameLayout) v.findViewById(R.id.frItemTypeFolderContentsContainer);
        progressBar = (ProgressBar) v.findViewById(R.id.pBarListItemType);
        progressContainer = (LinearLayout) v.findViewById(R.id.llProgressBarContainer);
        searchingImage = v.findViewById(R.id.imgListItemTypeSearchingForFiles);
        noFilesImage = v.findViewById(R.id.imgListItemTypeNoFilesFound);
        screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaded = false;
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(inflater, container);
        setUpViews();
        // Needs folderList, which initData looks up, so it runs after setUpViews.
        setUpFolders();
        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        // Stops a running scan whose result would otherwise be applied to this fragment after
        // detaching.
        cancelScan();
    }

    /**
     * The adapter is created only while folders is still null, and attached to each folder list,
     * so a view built again for this fragment shows the folders too. Any running scan is
     * cancelled before a new one replaces it.
     */
    private void setUpFolders() {
        if(folders == null) {
            folders = new ArrayList<FolderItem>();
            folderAdapter = new FolderInfoAdapter(getActivity(), folders,new FolderClickHandler());
        }
        folderList.setAdapter(folderAdapter);
        cancelScan();
        scanTask = new FolderScanTask(getActivity());
        scanTask.execute();
    }

    class FolderClickHandler implements FolderInfoAdapter.FolderSelectListener {
        @Override
        public void onFolderSelected(FolderItem folder) {
            // The file list is loaded before the check; a folder with fewer than 5 files, for
            // example 4, does not open.
            folder.loadFileList();
            if(folder.fileNames.length >=5) {
                selectFolder(folder);
            }
        }
    }


    private void selectFolder(FolderItem folder) {
        openFolder = folder;
        animateContentsIn(folder);
    }

    /**
     * animateContentsOut reads openFolder to find the view to hide, so the field is cleared only
     * after it runs.
     */
    private void closeFolder() {
        animateContentsOut();
        openFolder = null;
    }

    private void cancelScan() {
        // A finished task is left alone; only a pending or running scan is cancelled.
        if(scanTask != null && scanTask.getStatus() != BackgroundTask.Status.FINISHED) {
            scanTask.setCancelled(true);
        }
    }

    /**
     * Phase one fades the container out, scales it to 1.3 and drops it 150 px over 250 ms; at 250
     * ms FolderListFadeIn restores the folder list over animDelayMs. The open folder's view is
     * hidden 500 ms after the call, when the fade-out has ended.
     */
    private void animateContentsOut() {
        folderOpen = false;
        contentsContainer.clearAnimation();
        contentsContainer.setAlpha(1f);
        contentsContainer.setScaleY(1);
        contentsContainer.setScaleX(1);
        contentsContainer.setTranslationY(0);
        contentsContainer.animate().setDuration(250).alpha(0).scaleX(1.3f).scaleY(1.3f)
                .translationY(150).setInterpolator(new DecelerateInterpolator());
        new Handler().postDelayed(new FolderListFadeIn(), 250);
        if(openFolder != null) {
            final View folderView = openFolder.createView(inflater,contentsContainer);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    folderView.setVisibility(View.GONE);
                }
            }, animDelayMs);
        }

    }

    /**
     * Phase one dims the folder list to 0.5, shrinks it to 0.8 and lifts it 150 px over 250 ms; at
     * 250 ms ContentsFadeIn brings the container in over animDelayMs, while the folder's view is
     * shown and bound straight away.
     */
    private void animateContentsIn(FolderItem folder) {
        folderOpen = true;
        folderList.clearAnimation();
        folderList.setAlpha(1f);
        folderList.setTranslationY(0);
        folderList.setScaleX(1);
        folderList.setScaleY(1);
        folderList.animate().setDuration(250).alpha(0.5f).scaleY(0.8f).scaleX(0.8f)
                .translationY(-150).setInterpolator(new DecelerateInterpolator());
        new Handler().postDelayed(new ContentsFadeIn(), 250);
        View folderView = folder.createView(inflater,contentsContainer);
        folderView.setVisibility(View.VISIBLE);
        folder.bindFileList(getActivity(),null);
    }


    /**
     * With no listener the selection is dropped silently.
     */
    public void notifyFileSelected(File item, Drawable fileIcon) {
        if (listener == null) {
            return;
        }
        listener.onFileReady(item);
    }

    /**
     * Starts from the exact state animateContentsOut ends in (alpha 0, scale 1.3, 150 px down) and
     * animates back to normal, so open and close stay mirror images.
     */
    class ContentsFadeIn implements Runnable {
        @Override
        public void run() {
            contentsContainer.clearAnimation();
            contentsContainer.setAlpha(0);
            contentsContainer.setScaleX(1.3f);
            contentsContainer.setScaleY(1.3f);
            contentsContainer.setTranslationY(150);
            contentsContainer.animate().alpha(1).setDuration(animDelayMs).translationY(0)
                    .scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Starts from the state animateContentsIn leaves the list in (alpha 0.5, scale 0.8, 150 px up)
     * and animates back to normal.
     */
    class FolderListFadeIn implements Runnable {
        @Override
        public void run() {
            folderList.clearAnimation();
            folderList.setAlpha(0.5f);
            folderList.setScaleX(0.8f);
            folderList.setScaleY(0.8f);
            folderList.setTranslationY(-150);
            folderList.animate().setDuration(animDelayMs).alpha(1).scaleX(1).scaleY(1)
                    .translationY(0).setInterpolator(new DecelerateInterpolator());
        }
    }

    @Override
    public void onBackClicked() {
        closeFolder();
    }

    @Override
    public void onFileClicked(File file, Drawable thumbnail) {
        notifyFileSelected(file, thumbnail);
    }

    /**
     * Returns true when no folder is open, leaving the back press to the caller; otherwise closes
     * the folder and returns false to mark it handled.
     */
    public boolean handleBackPress() {
        if(openFolder == null) {
            return true;
        } else {
            closeFolder();
            return false;
        }
    }

    /* Background tasks */

    public class FolderScanTask extends BackgroundTask {
        Context context;

        @Override
        protected Object doInBackground(Object[] params) {
            return scanFolders(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFoldersScanned((Map<String, ArrayList<String>>) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onScanProgress((KeyValueEntry<String, String[]>[]) values);
        }


        public FolderScanTask(Context context) {
            this.context = context;
        }

        /**
         * Resets the list and shows the searching indicator, giving the folder list a 50 dp top
         * margin that onFoldersScanned sets back to 0.
         */
        @Override
        protected void onPreExecute() {
            folders.clear();
            folderAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            searchingImage.setVisibility(View.VISIBLE);
            noFilesImage.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) folderList.getLayoutParams();
            layoutParams.setMargins(0,AppUtils.dpToPx(getActivity(),50),0,0);
        }

        /**
         * Returns null when the task is already cancelled before querying. Any Error or Exception,
         * including a null cursor from the query, is logged and turned into an empty map so the UI
         * shows the no-files image.
         */
        protected Map<String, ArrayList<String>> scanFolders(Object... params) {
            Map<String, ArrayList<String>> folderMap;
            if(isCancelled()) {
                folderMap = null;
            } else {
                try {
                    folderMap = groupByFolder(queryImages(getActivity()));
                } catch (Error e) {
                    ExceptionManager.logError(getActivity(),e,"Error in loading Files And Folder async task ");
                    folderMap = new LinkedHashMap<String,ArrayList<String>>();
                } catch (Exception e) {
                    ExceptionManager.logNonNetworkException(getActivity(),e,"Error in loading Files And Folder async task ");
                    folderMap = new LinkedHashMap<String,ArrayList<String>>();
                }
            }
            return folderMap;
        }

        /**
         * Skipped entirely when the activity is gone or finishing. A null or empty map shows the
         * no-files image; a null map comes only from a cancelled task, and the isCancelled check
         * stops the loop from reading it.
         */
        protected void onFoldersScanned(Map<String, ArrayList<String>> folderMap) {
            if(getActivity() != null && !getActivity().isFinishing()) {
                searchingImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                loaded = true;
                progressContainer.setVisibility(View.GONE);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) folderList.getLayoutParams();
                layoutParams.setMargins(0,0,0,0);

                searchingImage.setVisibility(View.GONE);
                if(folderMap == null || folderMap.size() == 0) {
                    noFilesImage.setVisibility(View.VISIBLE);
                }
                if (!isCancelled()) {
                    for (String key: folderMap.keySet()) {
                        ArrayList<String> info = folderMap.get(key);
                        // Converts each folder's name list to the array form FolderItem takes,
                        // keeping the query order of the files.
                        String[] fileNames = new String[info.size()];
                        info.toArray(fileNames);
                        folders.add(new FolderItem(getActivity(),key,fileNames,null,FolderImagesFragment.this,null));

                    }
                    folderAdapter.notifyDataSetChanged();
                }
            }
        }

        protected void onScanProgress( KeyValueEntry<String, String[]>... values) {
        }

        @Override
        protected Executor getExecutor() {
            // Scans run one after another on the serial executor rather than in parallel.
            return BackgroundTask.SERIAL_EXECUTOR;
        }

        public void setCancelled(boolean b) {
            cancel(b);
        }

        /**
         * LinkedHashMap keeps parent directories in first-seen order. Example: /a/x.jpg, /b/y.jpg,
         * /a/z.jpg give {/a: [x.jpg, z.jpg], /b: [y.jpg]}; only file names are stored, with the
         * directory as the key.
         */
        public Map<String, ArrayList<String>> groupByFolder(ArrayList<RecentImagesFragment.ImageInfo> images) {
            Map<String, ArrayList<String>> folders = new LinkedHashMap<String, ArrayList<String>>();
            ArrayList<String> fileNames;
            for (RecentImagesFragment.ImageInfo image : images) {
                File imageFile = image.getFile();
                String key = imageFile.getParent();
                if (folders.containsKey(key)) {
                    fileNames = folders.get(key);
                } else {
                    fileNames = new ArrayList<String>();
                    folders.put(key, fileNames);
                }
                fileNames.add(imageFile.getName());
            }
            return folders;
        }

        /**
         * Rows come sorted by bucket display name, which sets the folder order seen in
         * groupByFolder; each ImageInfo is built from the file path (DATA) and DATE_ADDED.
         */
        public ArrayList<RecentImagesFragment.ImageInfo> queryImages(Context context) {

            ArrayList<RecentImagesFragment.ImageInfo> images = null;
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DATE_ADDED,
                    },
                    null, null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " asc");
            images = new ArrayList<RecentImagesFragment.ImageInfo>(cursor.getCount());
            int columnData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            // moveToFirst is false for an empty result, leaving an empty list and therefore an
            // empty folder map.
            if (cursor.moveToFirst()) {
                do {
                    RecentImagesFragment.ImageInfo image = new RecentImagesFragment.ImageInfo(cursor.getString(columnData), cursor.getString(dateAddedColumn));
                    images.add(image);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return images;
        }
    }


}
