/*
 * Shows recently added device images in a three-column grid, grouped under per-day headers that
 * each take a full row. setupViews builds the recycler over an empty items list, which is shared
 * with ImageGridAdapter and HeaderSpanSizeLookup. It then starts LoadRecentImagesTask, which in
 * the background queries MediaStore newest first, groups the images by day and returns a flat list
 * of each header followed by its images. Tapping an image sends its File to FileCallback. onDetach
 * drops the callback and cancels the task.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Executor;

public class RecentImagesFragment extends BaseFragment {

    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    ImageGridAdapter adapter;
    ArrayList<Object> items;
    private FileCallback listener;


    LoadRecentImagesTask loadTask;

    /**
     * sectionNumber is not stored. The arguments Bundle stays empty and the listener is assigned
     * directly.
     */
    public static RecentImagesFragment newInstance(int sectionNumber, FileCallback listener) {
        RecentImagesFragment fragment = new RecentImagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late click does not reach a detached host; onImageSelected then ignores
        // it.
        listener = null;
        // Cancelling makes appendItems skip the result through its isCancelled check.
        if (loadTask != null) {
            loadTask.cancelTask(true);
            loadTask = null;
        }
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView =
            inflater.inflate(R.layout.fragment_list_recent_images, container,
                false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        findViews();
        setupExtras();
        setupRecycler();
        loadImages();
    }

    @Override
    protected void findViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvImageInfos);
    }

    @Override
    protected void setupRecycler() {
        super.setupRecycler();
        recyclerView.setHasFixedSize(true);
        // Three spans, matching the full-row width that HeaderSpanSizeLookup returns for headers.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(
            new HeaderSpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        adapter =
            new ImageGridAdapter(getActivity(), items, recyclerView, 50,
                new ImageSelectListener());
        recyclerView.setAdapter(adapter);
        logTrace("rvImageInfos.setAdapter");
    }

    private void loadImages() {
        loadTask = new LoadRecentImagesTask();
        loadTask.executeTask();
    }


    /**
     * size is replaced with 300 when it is zero or negative. The query itself sets no limit, and
     * every cursor row is read. On any failure the images collected so far are returned.
     */
    public static ArrayList<ImageInfo> loadRecentImages(
        Context context, int size) {
        ArrayList<ImageInfo> items = new ArrayList<>();
        try {
            if (size<=0) {
                size = 300;
            }
            String[] projection =
                { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.DATE_ADDED};
            String selection = null;
            String[] selectionArgs = null;
            // Sorted by DATE_ADDED descending, so the newest images come first. The grouping in
            // buildItems relies on this order.
            String orderBy = MediaStore.Images.ImageColumns.DATE_ADDED+" desc";
            // ContentResolver.query can return null; the next line then throws, the outer catch
            // logs it and an empty list is returned.
            Cursor cur = context.getContentResolver()
                               .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                   projection, selection, selectionArgs, orderBy);
            int dataColumnIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int idColumnIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            // This index points at DATE_ADDED, the time the image was added in seconds. That value
            // becomes ImageInfo's timestamp.
            int bucketIdColumnIndex =
                cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

            // Add all images to a list
            if (cur.moveToFirst()) {
                int count = 0;
                do {

                    try {
                        // A row that fails, for example one with a null date that Long.parseLong
                        // rejects, is skipped and the loop goes on.
                        items.add(new ImageInfo(cur.getString(dataColumnIndex),
                            cur.getString(bucketIdColumnIndex)));
                        count++;
                    } catch(Exception e){

                    }
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e){
            ExceptionManager.logNonNetworkException(context, e, "Error in Recent getImages  ");
        }
        return items;

    }


    public void onImageSelected(ImageInfo info) {
        // listener is null after onDetach, and then the tap is ignored.
        if (listener == null) {
            return;
        }
        listener.onFileReady(info.getFile());
    }

    class ImageSelectListener
        implements ImageGridAdapter.ImageSelectionListener {
        @Override public void onImageClick(ImageInfo imageInfo) {
            onImageSelected(imageInfo);
        }
    }

    // Date headers take the whole row of the three-column grid
    class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // Positions index the same list the adapter shows, so a header always spans all three
            // columns and an image spans one.
            Object o = items.get(position);
            if (o instanceof DateHeader){
                return 3;
            }else {
                return 1;
            }
        }
    }

    public static class DateHeader{
        Date date;
        int count;

        public DateHeader(Date date, int count) {
            this.date = date;
            this.count = count;
        }

        public String getFormattedDate(){
            // Formats as day of month plus full month name, with no year.
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM");
            return format.format(date);
        }

        public int getCount(){
            return count;
        }
    }

    class LoadRecentImagesTask
        extends BackgroundTask<Object, Object, ArrayList<Object>> {

        @Override protected ArrayList<Object> doInBackground(Object[] params) {
            return buildItems(params);
        }

        @Override protected void onPostExecute(ArrayList<Object> images) {
            appendItems(images);
        }

        @Override protected void onPreExecute() {
            items.clear();
        }

        @Override protected Executor getExecutor() {
            return TaskExecutor.executor;
        }

        /**
         * The argument is ignored; cancel is always called with true.
         */
        public void cancelTask(boolean b) {
            cancel(true);
        }

        protected ArrayList<Object> buildItems(Object[] params) {

            ArrayList<Object> itemsNew = new ArrayList<>();
            try {
                ArrayList<ImageInfo> images =
                    loadRecentImages(getActivity(), 300);

                // A LinkedHashMap keeps keys in insertion order. Since the images arrive newest
                // first, groups come out newest day first, and images keep their order within each
                // group.
                LinkedHashMap<String, ArrayList<ImageInfo>> groupedHashMap = new LinkedHashMap<>();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                for (ImageInfo imageInfo: images) {
                    // The key is the day in the default time zone, formatted dd-MM-yyyy, so images
                    // from the same calendar day share one group.
                    String key = sdf.format(new Date(imageInfo.timestamp));

                    // if the list is null, create it
                    if (!groupedHashMap.containsKey(key)) {
                        groupedHashMap.put(key, new ArrayList<ImageInfo>());
                    }

                    // add the image to the list
                    groupedHashMap.get(key).add(imageInfo);
                }

                for (String key: groupedHashMap.keySet()){
                    try {
                        ArrayList<ImageInfo> infos = groupedHashMap.get(key);
                        // Parsing the key back gives midnight of that day, and the header counts
                        // the group's images. A ParseException skips only that group.
                        DateHeader header = new DateHeader(sdf.parse(key), infos.size());
                        itemsNew.add(header);
                        for (ImageInfo item : infos) {
                            // Each image keeps a reference to the header of its group.
                            item.header = header;
                            itemsNew.add(item);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Error e) {
                ExceptionManager.logError(getActivity(), e,
                     "Error in loading Files And Folder async task ");
            } catch (Exception e) {
                ExceptionManager.logNonNetworkException(getActivity(), e,
                    "Error in loading Files And Folder async task ");
            }

            return itemsNew;
        }

        protected void appendItems(ArrayList<Object> newItems) {
            // An empty or cancelled result leaves items as onPreExecute cleared it, and no notify
            // is sent.
            if (!isCancelled() && newItems != null && newItems.size() != 0) {
                items.addAll(newItems);
                adapter.notifyDataSetChanged();
            }
        }
    }


    public static class ImageInfo {

        DateHeader header;
        long timestamp;
        private File file;
        String path;

        public ImageInfo(String path, String timestamp) {
            this.path = path;
            // Seconds are converted to milliseconds for Date, e.g. "60" gives 60000. A null or
            // non-numeric string throws NumberFormatException.
            this.timestamp = Long.parseLong(timestamp)*1000;
        }

        public File getFile() {
            // The File is built on first request and reused after that.
            if (file == null){
                file = new File(path);
            }
            return file;
        }
    }

}
