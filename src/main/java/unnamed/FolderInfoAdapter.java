/*
 * Lists folders in a RecyclerView, one row per FolderItem, showing the name, the path relative to
 * its storage volume, the file count and a preview grid supplied by the folder's own
 * previewAdapter. While a row is bound, its holder and FolderItem point at each other, and
 * recycling clears both links so a folder never refers to a holder that now shows another folder.
 * The RecyclerView callbacks only cast and forward to createHolder, bindHolder and recycleHolder.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;

public class FolderInfoAdapter extends RecyclerView.Adapter {

    private ArrayList<FolderItem> items;
    private Context context;
    private LayoutInflater inflater;
    private FolderSelectListener listener;

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((FolderItem.FolderHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FolderItem.FolderHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FolderInfoAdapter(Context ctx, ArrayList<FolderItem> items, FolderSelectListener listener) {
        this.items = items;
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.listener = listener;
    }

    public FolderItem.FolderHolder createHolder(ViewGroup parent,
                                                int viewType) {
        View v = inflater.inflate(R.layout.item_folder_infos_list_item, parent, false);
        return new FolderItem.FolderHolder(v, listener);
    }

    public void bindHolder(FolderItem.FolderHolder holder,
                           int position) {
        FolderItem folder = items.get(position);
        // The two-way link lets code holding the FolderItem reach the row currently showing it;
        // recycleHolder clears both ends.
        holder.folder = folder;
        folder.folderHolder = holder;
        int count = folder.fileCount;
        // Counts of five or more read as a link, e.g. 7 shows "View All 7"; counts of 0 to 4 show
        // just the number, e.g. "3".
        if (count >= 5) {
            holder.countText.setText("View All " + count);
        } else {
            holder.countText.setText(count + "");
        }
        holder.nameText.setText(folder.folderName);
        holder.pathText.setText(StorageVolume.toRelativePath(folder.getFolderPath()));

        // When previewAdapter is null, the preview is not rebound, so it keeps whatever the holder
        // showed before, and only an error is logged.
        if (folder.previewAdapter != null) {
            holder.bindTopItems(folder.previewAdapter);
        } else {
            AppUtils.logError("===== This line should not be reached After real loading:- " + folder.folderName);
        }

    }

    public void recycleHolder(FolderItem.FolderHolder holder) {
        super.onViewRecycled(holder);
        // A holder recycled before it was ever bound has no folder, so the null check skips the
        // unlinking.
        if (holder.folder != null) {
            holder.folder.folderHolder = null;
            holder.folder = null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface FolderSelectListener {
        void onFolderSelected(FolderItem folder);
    }
}
