/*
 * Displays exported editor images in a staggered grid. createHolder inflates a WorkHolder, or an
 * ErrorHolder for the error type, and bindHolder passes it the work at that position. The holder
 * sizes its image from the screen height and the work's orientation, then loads a medium thumbnail
 * asynchronously. Both the image and the open button report the bound work through
 * WorkActionListener.onWorkClick, and the error row reports onRetry. The works list is kept by
 * reference, so getItemCount and getWork read the caller's current contents.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.util.ArrayList;

public class WorkGridAdapter extends RecyclerView.Adapter {

    private ArrayList<ExportedEditorImage> works;
    Activity activity;
    private LayoutInflater inflater;
    /**
     * -1 leaves RecyclerView's default view cache size; any other value is passed to
     * setItemViewCacheSize in the constructor.
     */
    private final int cacheSize;
    private WorkActionListener listener;
    RecyclerView recyclerView;

    private final int spanSmall = 2;
    private final int spanLarge = 4;
    private final int spanMin = 1;

    /**
     * Set by startLoading and cleared by stopLoading; each change triggers a full
     * notifyDataSetChanged.
     */
    boolean loadingMore = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseWorkHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Creates a new WorkGridAdapter
     */
    public WorkGridAdapter(Activity context, ArrayList<ExportedEditorImage> works, RecyclerView recyclerView, int cacheSize, WorkActionListener listener) {
        this.works = works;
        this.activity = context;
        this.recyclerView = recyclerView;
        this.cacheSize = cacheSize;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        if (cacheSize != -1) {
            recyclerView.setItemViewCacheSize(cacheSize);
        }
    }


    public BaseWorkHolder createHolder(ViewGroup parent, int viewType) {
        // Any viewType other than WORK_TYPE or ERROR_TYPE leaves this null; getItemViewType
        // returns only WORK_TYPE, so every row receives a WorkHolder.
        BaseWorkHolder holder = null;
        switch (viewType) {
            case WORK_TYPE:
                View v = inflater.inflate(R.layout.item_my_work, parent, false);
                holder = new WorkHolder(this, v, listener);
                break;
            case ERROR_TYPE:
                v = inflater.inflate(R.layout.item_my_work_error, parent, false);
                holder = new ErrorHolder(this, v, listener);
                break;
        }
        return holder;
    }

    public void bindHolder(BaseWorkHolder h, int position) {
        // Only WorkHolder rows are bound. setFullSpan(false) keeps each work to one column, and it
        // is set again on every bind because the view and its layout params are reused across
        // positions.
        if (h instanceof WorkHolder) {
            ((WorkHolder) h).bindWork(getWork(position));
            ((StaggeredGridLayoutManager.LayoutParams) h.itemView.getLayoutParams())
                    .setFullSpan(false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return WORK_TYPE;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        count += works.size();
        return count;
    }

    private final static int WORK_TYPE = 1;
    private final static int ERROR_TYPE = 4;

    public ExportedEditorImage getWork(int position) {
        return works.get(position);
    }

    public void startLoading() {
        // The guard makes repeated calls while already loading do nothing, whereas stopLoading
        // refreshes every time.
        if (!loadingMore) {
            loadingMore = true;
            notifyDataSetChanged();
        }
    }

    public void stopLoading() {
        loadingMore = false;
        notifyDataSetChanged();
    }

    /**
     * The item holder returned by the adapters created for this class.
     */
    public abstract static class BaseWorkHolder extends BaseViewHolder {

        /**
         * Both fields are assigned in the base constructor before a subclass calls setupHolder, so
         * the click listeners created there can rely on them.
         */
        WorkActionListener listener;
        public WorkGridAdapter adapter;

        public BaseWorkHolder(WorkGridAdapter adapter, View itemView, WorkActionListener listener) {
            super(itemView);
            this.adapter = adapter;
            this.listener = listener;
        }

    }

    public static class WorkHolder extends BaseWorkHolder {

        ImageView imageView;
        ExportedEditorImage work;
        View openButton;

        public WorkHolder(WorkGridAdapter adapter, View itemView, WorkActionListener listener) {
            super(adapter, itemView, listener);
            setupHolder();
        }

        @Override
        protected void setupHolder() {
            findViews();

            imageView.setOnClickListener(new ImageClickListener());
            openButton.setOnClickListener(new OpenClickListener());

        }

        @Override
        protected void findViews() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            openButton = itemView.findViewById(R.id.llViewButton);
        }

        class OpenClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                listener.onWorkClick(work);
            }
        }

        class ImageClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                listener.onWorkClick(work);
            }
        }

        public void bindWork(ExportedEditorImage work) {
            // Rebinding an equal work skips everything, so a refresh such as notifyDataSetChanged
            // neither clears nor reloads an image already on screen.
            if (this.work == null || !this.work.equals(work)) {
                this.work = work;
                imageView.setImageBitmap(null);

                //settting min height based on orientation
                if (work.getOrientation() == Orientation.PORTRAIT) {
                    imageView.setMinimumHeight(AppUtils.dpToPx(adapter.activity, 225));
                } else {
                    imageView.setMinimumHeight(AppUtils.dpToPx(adapter.activity, 150));
                }

                // The trending indicator shows only for transparent works, and the number label is
                // filled with getIndex when it is above zero; non-transparent works hide both
                // views.
                if (work.isTransparent()) {
                    itemView.findViewById(R.id.imgTrendingIndicator).setVisibility(View.VISIBLE);
                    if (work.getIndex() > 0) {
                        itemView.findViewById(R.id.tvNumberOfFavorites).setVisibility(View.VISIBLE);
                        ((TextView) itemView.findViewById(R.id.tvNumberOfFavorites)).setText(work.getIndex() + "");
                    } else {
                        itemView.findViewById(R.id.tvNumberOfFavorites).setVisibility(View.VISIBLE);
                    }
                } else {
                    itemView.findViewById(R.id.imgTrendingIndicator).setVisibility(View.GONE);
                    itemView.findViewById(R.id.tvNumberOfFavorites).setVisibility(View.GONE);
                }

                //checking with screen height is enough
                int viewHeight = FbbApplication.getDisplayMetrics().heightPixels;
                if (work.getOrientation() == Orientation.PORTRAIT) {
                    imageView.setMinimumHeight((int) (viewHeight / 3.2));
                    imageView.setMaxHeight((int) (viewHeight / 2.2));
                } else {
                    imageView.setMinimumHeight((int) (viewHeight / 4.2));
                    imageView.setMaxHeight((int) (viewHeight / 3.2));
                }

                loadImage();
            }
        }

        private void loadImage() {
            work.loadBitmapAsync(adapter.activity, ThumbnailLoader.ThumbnailSizes.sizeMedium, new WorkImageLoadedCallback());
        }

        class WorkImageLoadedCallback implements ThumbnailLoader.ThumbnailLoadListener {
            /**
             * The initializer captures the work at the moment loadImage creates the callback,
             * right after this.work was assigned, so onLoaded can tell whether the holder has
             * since moved on.
             */
            private final ExportedEditorImage loadedWork = work;

            @Override
            public void onLoaded(Bitmap b) {
                // Unlike the image grid, there is no visibility check; the bitmap is set only if
                // this holder still shows the work it was requested for.
                if (loadedWork != work) {
                    // The holder has been rebound to a different work, so this late bitmap is
                    // dropped instead of overwriting the newer image.
                    return;
                }
                Animation anim = AnimationUtils.loadAnimation(adapter.activity, android.R.anim.fade_in);

                imageView.setImageBitmap(b);
                imageView.startAnimation(anim);
            }

            @Override
            public void onFailed() {
            }
        }
    }

    public static class ErrorHolder extends BaseWorkHolder {

        public ErrorHolder(WorkGridAdapter adapter, View itemView, WorkActionListener listener) {
            super(adapter, itemView, listener);
            setupHolder();
        }

        @Override
        protected void setupHolder() {
            findViews();
        }

        @Override
        protected void findViews() {
            // The whole row is the retry target, so no child views need to be looked up.
            itemView.setOnClickListener(new RetryClickListener());
        }

        class RetryClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                listener.onRetry();
            }
        }
    }

    public interface WorkActionListener {
        void onWorkClick(ExportedEditorImage work);

        void onRetry();

    }
}
