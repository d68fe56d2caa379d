/*
 * Lists a folder's files in a grid, one row per entry in paths. Each row is bound to the file the
 * FolderItem callback returns for its position. loadRealImagesForItems walks the rows currently on
 * screen and asks each attached holder to load its icon, and every holder created here reports its
 * loaded icons through the ImageLoadListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;

public class FolderFilesAdapter extends RecyclerView.Adapter {

    /**
     * Only its length is read here, as the item count; binding reads files through
     * callback.fileAt.
     */
    public String[] paths;
    public FolderItem callback;
    public RecyclerView.LayoutManager layoutManager;
    public Context context;
    public RecyclerView recyclerView;
    private LayoutInflater inflater;

    private ImageLoadListener loadListener;

    public FolderFilesAdapter(Context context, RecyclerView.LayoutManager layoutManager,
                              RecyclerView recyclerView, String[] values, FolderItem callback, ImageLoadListener loadListener) {
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
        this.context = context;
        this.paths = values;
        inflater = LayoutInflater.from(context);
        this.callback = callback;
        this.loadListener = loadListener;
    }

    // library callbacks forwarded to the typed holder methods
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((FolderItem.FileHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderItem.FileHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public FolderItem.FileHolder createHolder(ViewGroup viewGroup, int viewType) {
        // Every row uses the same large layout; viewType is ignored.
        return new FolderItem.FileHolder(inflater.inflate(R.layout.item_rv_files_in_folder_big, viewGroup, false), this, loadListener);
    }

    public void bindViewHolder(FolderItem.FileHolder holder, int i) {
        holder.bindFile(callback.fileAt(i));
    }

    public void onViewRecycled(FolderItem.FileHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return paths.length;
    }

    public void loadRealImagesForItems(GridLayoutManager layoutManager, RecyclerView recyclerView) {
        try {
            int visibleItemStart = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            // The last visible position is capped at getItemCount before the loop.
            int visibleItemEnd = last > getItemCount() ? getItemCount() : last;
            for (int i = visibleItemStart; i <= visibleItemEnd; i++) {
                View childItem = layoutManager.findViewByPosition(i);
                // Positions without an attached view are skipped.
                if (childItem != null) {
                    FolderItem.FileHolder childHolder = (FolderItem.FileHolder) recyclerView.getChildViewHolder(childItem);
                    if (childHolder != null) {
                        childHolder.loadIconIfVisible();
                    }
                }
            }
        } catch (Exception e) {
            // An IndexOutOfBoundsException ends the pass without logging, and any other exception
            // is logged with its stack trace; either way, rows after the failing one are not
            // visited.
            if (!(e instanceof IndexOutOfBoundsException)) {
                AppUtils.logError("Error in loadRealImagesForItems");
                e.printStackTrace();
            }
        }
    }

    /**
     * Handed to every holder created here, which reports each loaded icon together with its file.
     */
    public interface ImageLoadListener {
        void onImageLoaded(File file, Drawable drawable);
    }
}
