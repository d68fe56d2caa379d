/*
 * A dialog that lets the user pick a watermark image from two grids. One is a single row of up to
 * five recently used items, read as ids from a preference. The other is a grid of what
 * WatermarkManager.getWatermarks(true) returns. The main grid first shows the manager's local
 * list, then asks the server, and refills if the size has changed. Main-grid thumbnails load
 * lazily: each scroll reposts a 300 ms ScrollUpdater on the shared handler, which loads the
 * visible positions. The recent grid loads thumbnails in getView. A pick from either grid reaches
 * the listener only if the item's file exists. Main-grid picks also move the item's id to the
 * front of the stored recent list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class WatermarkPickerFragment extends BaseDialogFragment {

    WatermarkManager watermarkManager;
    GridView watermarkGrid, recentGrid;
    ThumbnailAdapter watermarkAdapter, recentAdapter;
    ProgressBar progressBar;

    ArrayList<WatermarkItem> watermarkItems;
    Handler handler;
    /**
     * Shared by the scroll listener and the server callback, so both go through a single pending
     * runnable and repeated triggers within 300 ms collapse into one load.
     */
    Runnable scrollUpdater;

    /**
     * Names a preference holding a JSON array of watermark ids, newest first.
     */
    String recentlyUsedPrefKey = "RECENTLY_USED_WATERMARK_ITEMS_JSON_3" ;

    WatermarkSelectListener listener;

    //region Public Static Methods

    public static WatermarkPickerFragment newInstance(WatermarkSelectListener listener){
        WatermarkPickerFragment fragment = new WatermarkPickerFragment() ;
        fragment.listener = listener ;
        return fragment ;
    }

    //endregion


    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateContentView(inflater, container) ;
        setUpViews();
        return view ;
    }

    //endregion

    //region Inflate Content View

    @Override
    protected View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        view = inflater.inflate(R.layout.fragment_select_default_watermark_image, container, false) ;
        return view ;
    }


    //endregion

    //region Initialization

    @Override
    protected void setUpViews() {
        // bindViews sets the manager both grids use. setUpWatermarkGrid creates the handler and
        // scrollUpdater that loadWatermarkItems' callback reposts, so it must run first.
        bindViews();
        setUpRecentGrid();
        setUpWatermarkGrid();
        loadWatermarkItems();
    }

    @Override
    protected void bindViews() {
        watermarkManager = WatermarkManager.getInstance(getActivity()) ;
        progressBar = (ProgressBar) view.findViewById(R.id.pbLoading) ;
    }

    //endregion

    //region Load Watermarks

    protected void loadWatermarkItems(){

        progressBar.setVisibility(View.VISIBLE);

        // The size is taken before the server call and compared in onSuccess. If the size is
        // unchanged the grid is left alone, even when the contents differ.
        final int count = watermarkManager.getWatermarks(true).size();

        watermarkManager.getWatermarksFromServer(false, new WatermarkManager.WatermarkListener() {
            @Override
            public void onSuccess(ArrayList<WatermarkItem> items) {
                progressBar.setVisibility(View.GONE);
                logMessage("onGetAllWatermarkItemsSuccessful (" + count + ") : " + items + " : " + items.size()) ;
                // With 12 local items before the call and 15 after, for example, the grid is
                // refilled and the thumbnail pass is rescheduled.
                if (watermarkManager.getWatermarks(true).size() != count) {
                    watermarkItems.clear();
                    watermarkItems.addAll(watermarkManager.getWatermarks(true));
                    watermarkAdapter.notifyDataSetChanged();
                    // Cells that became visible after the refill get their thumbnails 300 ms
                    // later.
                    handler.removeCallbacks(scrollUpdater);
                    handler.postDelayed(scrollUpdater, 300);
                }
            }

            @Override
            public void onError(String error) {
                logMessage("onGetAllWatermarkItemsError : " + error);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    //endregion

    //region Recent Items

    private void setUpRecentGrid(){

        recentGrid = (GridView) view.findViewById(R.id.gvRecentlyUsedWatermarkItems) ;

        final ArrayList<WatermarkItem> recentlyused = getRecentlyUsedItems();

        // The section is hidden when empty, but the adapter is still attached below.
        if(recentlyused.size()==0){
            view.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
        }

        recentAdapter = new ThumbnailAdapter(getActivity(), recentlyused, true) ;

        recentGrid.setAdapter(recentAdapter);

        recentGrid.setOnItemClickListener(new RecentItemClickListener());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recentGrid.getLayoutParams();
        // Width is 90dp times the item count, with one column per item, so all recent items sit in
        // one row. Three items give 270dp and 3 columns.
        params.width = AppUtils.dpToPx(getActivity(), 90f)*recentAdapter.getCount();
        recentGrid.setLayoutParams(params);
        recentGrid.setColumnWidth(AppUtils.dpToPx(getActivity(), 90f));
        recentGrid.setNumColumns(recentAdapter.getCount());

    }

    public ArrayList<WatermarkItem> getRecentlyUsedItems(){

        ArrayList<WatermarkItem> items = new ArrayList<>();

        String recentlyUsedBgJson = AppUtils.getStringPreference(getActivity(), recentlyUsedPrefKey, null);

        if (!TextUtils.isEmpty(recentlyUsedBgJson)) {
            try {
                JSONArray jsonArray = new JSONArray(recentlyUsedBgJson);
                try{
                    // Reads at most the first 5 stored ids, even though the stored array keeps
                    // growing.
                    int maxCount = jsonArray.length()>5 ? 5 : jsonArray.length() ;
                    for(int i=0; i<maxCount; i++) {
                        WatermarkItem item = watermarkManager.getWatermarkById(jsonArray.getLong(i));
                        // Ids the manager cannot resolve, or whose item is inactive, are skipped.
                        if(item!=null && item.isActive()){
                            items.add(item);
                        }
                    }
                } catch(JSONException e){
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items ;
    }

    public void addRecentlyUsedItem(WatermarkItem item){

        // These are the recent adapter's items, built from the stored ids when the picker opened.
        ArrayList<WatermarkItem> items = recentAdapter.getItems() ;

        if(items!=null){
            // An item already in the recent row leaves the stored list untouched.
            for(int i=0; i<items.size(); i++){
                if(items.get(i).equals(item)){
                    return ;
                }
            }
        }

        logMessage("adding RecentlyUsedWatermarkImage To Shared Prefs : " + item);

        // The new id goes at index 0, followed by the current recent ids: with recents [7, 3] and
        // item 9 this stores [9, 7, 3]. The visible recent row is not changed here.
        JSONArray jsonArray = new JSONArray();
        try {
            int index = 0 ;
            jsonArray.put(index, item.getId()) ;
            for(WatermarkItem wm : items){
                index++;
                jsonArray.put(index, wm.getId());
            }

            AppUtils.putStringPreference(getActivity(), recentlyUsedPrefKey, jsonArray.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region Watermark Grid

    private void setUpWatermarkGrid(){

        watermarkGrid = (GridView) view.findViewById(R.id.gvWatermarkItems) ;
        watermarkItems = new ArrayList<>();
        watermarkItems.addAll(watermarkManager.getWatermarks(true));

        watermarkAdapter = new ThumbnailAdapter(getActivity(), watermarkItems, false) ;
        watermarkGrid.setAdapter(watermarkAdapter);

        watermarkGrid.setOnItemClickListener(new WatermarkItemClickListener());

        handler = new Handler();
        scrollUpdater = new ScrollUpdater();
        final AbsListView.OnScrollListener scrollListener = new ScrollListener();

        watermarkGrid.setOnScrollListener(scrollListener);

        // The first thumbnail pass is triggered 500 ms after setup by faking a scroll event.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //NOTE: calling this forces the grid to load thumbnails of visible items
                scrollListener.onScroll(watermarkGrid, 0, 0, 0);
            }
        }, 500);
    }

    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            handler.removeCallbacks(scrollUpdater);
            handler.postDelayed(scrollUpdater, 300);
        }
    }

    class ScrollUpdater implements Runnable {

        @Override
        public void run() {
            int firstVisiblePosition = watermarkGrid.getFirstVisiblePosition();
            // -1 is clamped to 0 so the loop starts at the top.
            if(firstVisiblePosition == -1) firstVisiblePosition = 0 ;
            int lastVisiblePosition = watermarkGrid.getLastVisiblePosition();
            // Clamps only an index beyond the count; with 10 items and a reported last of 12 the
            // loop stops at 9.
            if(lastVisiblePosition > watermarkAdapter.getCount()) lastVisiblePosition = watermarkAdapter.getCount() - 1 ;

            for(int i=firstVisiblePosition; i<=lastVisiblePosition; i++){
                watermarkAdapter.loadThumbnail(i);
            }
        }

    }

    //endregion

    //region List Adapter

    static class ThumbnailAdapter extends ArrayAdapter{

        ArrayList<WatermarkItem> items ;
        Context context ;
        LayoutInflater inflater ;
        /**
         * True for the recent row, where getView loads thumbnails at once. The main grid passes
         * false and relies on ScrollUpdater instead.
         */
        boolean showThumbnails ;

        /**
         * Per item key, this is set to true when a load starts and back to false on failure so a
         * later pass retries. It stays true after success, so a thumbnail is requested only once.
         */
        HashMap<String, Boolean> loadingState = new HashMap<>() ;
        HashMap<String, View> viewCache = new HashMap<>() ;

        public ThumbnailAdapter(Context context, ArrayList<WatermarkItem> items, boolean showThumbnails) {
            super(context, 0, items);

            this.context = context ;
            this.items = items ;
            this.showThumbnails = showThumbnails ;

            this.inflater = LayoutInflater.from(context) ;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ArrayList<WatermarkItem> getItems(){
            return items ;
        }

        public WatermarkItem getItemAt(int position){
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            final WatermarkItem item = getItemAt(position);

            // One cell per item key, reused regardless of convertView. loadThumbnail works only on
            // keys cached here, so it does nothing until getView has built the cell.
            if(viewCache.containsKey(item.getKey())){
                view = viewCache.get(item.getKey()) ;
            }
            else {
                view = inflater.inflate(R.layout.item_fl_select_watermark_image, parent, false) ;
                viewCache.put(item.getKey(), view);
            }

            if(showThumbnails) loadThumbnail(position);
            return view ;
        }

        public void loadThumbnail(int position){

            final WatermarkItem item = getItemAt(position);
            final View view ;

            // Nothing is done while a load for this key is running or has already succeeded.
            if(loadingState.containsKey(item.getKey()) && loadingState.get(item.getKey())){}
            else if(viewCache.containsKey(item.getKey())){
                //Load Thumbnail
                view = viewCache.get(item.getKey()) ;

                // Marked before the async call so overlapping passes don't start a second load.
                loadingState.put(item.getKey(), true);
                item.loadThumbnailAsync(context, new ThumbnailLoader.ThumbnailLoadListener() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // The bitmap goes onto the cached cell captured when the load started.
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView) ;
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFailed() {
                        loadingState.put(item.getKey(), false);
                    }
                });
            }
        }
    }

    //endregion


    //region Grid Item Click Listeners

    class WatermarkItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            WatermarkItem item = watermarkAdapter.getItemAt(position);
            // If the item's file is missing the click does nothing, and the dialog stays open.
            if(item.getFile().exists()){
                addRecentlyUsedItem(item);
                listener.onItemSelected(item);
                dismiss();
            }
        }
    }

    class RecentItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Recent picks are not written back to the recent list; only main-grid picks are.
            WatermarkItem item = recentAdapter.getItemAt(position);
            if(item.getFile().exists()){
                listener.onItemSelected(item);
                dismiss();
            }
        }
    }

    //endregion

    //region Interface Listener

    public interface WatermarkSelectListener {
        void onItemSelected(WatermarkItem item);
    }

    //endregion

}
