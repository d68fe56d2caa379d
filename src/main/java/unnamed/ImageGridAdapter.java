package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;

/**
 * The adapter used to display images (and section headers) in Select Picture screen.
 */
public class ImageGridAdapter extends RecyclerView.Adapter {

    /**
     * Number of off-screen holders RecyclerView keeps; -1 leaves the default and also makes the
     * visibility check use no extra margin.
     */
    private final int cacheSize;
    private ImageSelectionListener listener;
    private ArrayList<Object> items;
    Activity activity;
    private LayoutInflater inflater;
    RecyclerView recyclerView;
    Size imageSize;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GridItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Creates a new ImageGridAdapter
     */
    public ImageGridAdapter(Activity context, ArrayList<Object> items, RecyclerView recyclerView, int cacheSize, ImageSelectionListener listener) {
        this.items = items;
        this.activity = context;
        this.recyclerView = recyclerView;
        this.cacheSize = cacheSize;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        if (cacheSize != -1) {
            recyclerView.setItemViewCacheSize(cacheSize);
        }

        computeImageSize();

    }

    private void computeImageSize() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each cell is a third of the screen width and square, so a 1080 px wide screen gives
        // 360x360 cells.
        int w = dm.widthPixels / 3; // three images per row
        int h = dm.widthPixels / 3; // height is same as width
        imageSize = new Size(w, h);
    }

    public GridItemHolder createHolder(ViewGroup parent, int viewType) {
        // View type 1 is a date header; type 2 and any other value give an image cell, matching
        // what getItemViewType returns.
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.item_image_info_section_header, parent, false);
            return new SectionHeaderHolder(this, v);
        } else if (viewType == 2) {
            View v = inflater.inflate(R.layout.item_image_info_element, parent, false);
            return new ImageItemHolder(this, v, imageSize, listener);
        } else {
            View v = inflater.inflate(R.layout.item_image_info_element, parent, false);
            return new ImageItemHolder(this, v, imageSize, listener);
        }
    }

    /**
     * The holder type must agree with the item at the position, so the casts rely on
     * getItemViewType returning 1 only for DateHeader items.
     */
    public void bindHolder(GridItemHolder h, int position) {
        if (h instanceof SectionHeaderHolder) {
            ((SectionHeaderHolder) h).bindSection((RecentImagesFragment.DateHeader) items.get(position));
        } else {
            ((ImageItemHolder) h).bindImage((RecentImagesFragment.ImageInfo) items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (items.get(position) instanceof RecentImagesFragment.DateHeader ? 1 : 2);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The item holder returned by the adapters created for this class.
     */
    public abstract static class GridItemHolder extends BaseViewHolder {
        /**
         * A reference to the adapter that created this item holder
         */
        public ImageGridAdapter adapter;
        /**
         * Set to true only for section headers; image holders leave it false.
         */
        boolean bound = false;

        public GridItemHolder(View itemView) {
            super(itemView);
        }

    }


    /**
     * This class is responsible for viewing + data binding of a singe image into the grid.
     */
    public static class ImageItemHolder extends GridItemHolder {
        ImageSelectionListener listener;
        RecentImagesFragment.ImageInfo image;
        ImageView imageView;

        final Size imageSize;

        /**
         * Creates a new ImageItemHolder
         *
         * @param adapter   a reference to the adapter that created the ViewHolder
         * @param view      the layout reference that contains the views of the ViewHolder
         * @param imageSize the size of the ImageView
         */
        public ImageItemHolder(ImageGridAdapter adapter, View view, Size imageSize, ImageSelectionListener listener) {
            super(view);
            this.imageSize = imageSize;
            this.adapter = adapter;
            this.listener = listener;
            setupHolder();
        }

        @Override
        protected void setupHolder() {
            findViews();
            imageView.setOnClickListener(new ImageItemClickListener());
            // The cast assumes the image view's parent in the item layout is a FrameLayout; any
            // other parent throws ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.height = imageSize.getHeight();
            params.width = imageSize.getWidth();
            imageView.setLayoutParams(params);
        }

        @Override
        protected void findViews() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);

        }

        /**
         * Functions that binds the given item by attaching it to the internal views.
         */
        public void bindImage(final RecentImagesFragment.ImageInfo image) {

            this.image = image;
            // Clearing first keeps a recycled cell from showing the previous image while the new
            // one loads.
            imageView.setImageBitmap(null);


            final Handler handler = new Handler();
            // Loading starts 250 ms later, and only if the cell is still near the screen, so fast
            // scrolling does not start a load for every cell passed.
            handler.postDelayed(new DelayedLoadRunnable(), 250);
        }

        /**
         * Assumes the layout manager is a GridLayoutManager. The row counts as visible when its
         * position lies strictly between the first and last visible positions widened by
         * cacheSize.
         */
        private boolean isVisibleOnScreen() {
            GridLayoutManager layoutManager = (GridLayoutManager) adapter.recyclerView.getLayoutManager();
            int offset;
            if (adapter.cacheSize > -1) {
                offset = adapter.cacheSize;  // use offset to keep some of the cached items beyond list bounds
            } else {
                offset = 0;
            }
            // The position is read when the check runs, so a holder rebound to another row is
            // judged by its current position.
            int pos = getAdapterPosition();
            if (pos > layoutManager.findFirstVisibleItemPosition() - offset && pos < layoutManager.findLastVisibleItemPosition() + offset) {
                // ... we want all items within visible list + offset to start loading.
                return true;
            } else {
                // are are much above or much below list stream
                return false;
            }
        }

        private void loadImage() {
            new ThumbnailLoader(adapter.activity, image.getFile(), new ImageLoadedCallback(image)).start(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});
        }

        class DelayedLoadRunnable implements Runnable {
            public void run() {
                if (isVisibleOnScreen()) {
                    loadImage();
                }
            }
        }

        class ImageLoadedCallback implements ThumbnailLoader.ThumbnailLoadListener {
            private final RecentImagesFragment.ImageInfo requested;

            ImageLoadedCallback(RecentImagesFragment.ImageInfo requested) {
                this.requested = requested;
            }

            @Override
            public void onLoaded(Bitmap b) {
                // Visibility is checked again because the cell may have scrolled away while the
                // thumbnail loaded; in that case the bitmap is dropped.
                if (image == requested && isVisibleOnScreen()) {
                    Animation anim = AnimationUtils.loadAnimation(adapter.activity, android.R.anim.fade_in);
                    imageView.setImageBitmap(b);
                    imageView.startAnimation(anim);
                }
            }

            @Override
            public void onFailed() {
            }
        }

        class ImageItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                listener.onImageClick(image);
            }
        }
    }

    /**
     * ViewHolder used for headers that divide time-managed pictures display.
     */
    public static class SectionHeaderHolder extends GridItemHolder {
        RecentImagesFragment.DateHeader section;
        TextView nameText, countText;

        public SectionHeaderHolder(ImageGridAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;
            // Headers are bound as soon as they are created; they load no image.
            bound = true;
            setupHolder();
        }

        @Override
        protected void setupHolder() {
            findViews();
        }

        @Override
        protected void findViews() {
            nameText = (TextView) itemView.findViewById(R.id.tvHeaderName);
            countText = (TextView) itemView.findViewById(R.id.tvNumberOfItems);
        }

        public void bindSection(RecentImagesFragment.DateHeader section) {
            this.section = section;
            nameText.setText(section.getFormattedDate());
            countText.setText(String.valueOf(section.getCount()));
        }


    }


    /**
     * An interface that lets the object that implements it to be notified when the user selects a gallery image.
     */
    public interface ImageSelectionListener {
        /**
         * Notifies this listener when an image is selected.
         */
        void onImageClick(RecentImagesFragment.ImageInfo image);
    }
}
