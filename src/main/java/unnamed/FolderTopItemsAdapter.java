/*
 * Shows a row of files, each with a shortened name and a thumbnail obtained through
 * ThumbnailLoader. Each bind starts a new loader whose callback remembers the file it was started
 * for and does nothing once the holder has been rebound to another file. That check keeps a late
 * result from landing on the wrong row.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;
import java.util.ArrayList;

public class FolderTopItemsAdapter extends RecyclerView.Adapter {

    private ArrayList<File> files;
    private Context context;
    private LayoutInflater inflater;
    private final FolderItem.FolderListener listener;

    public FolderTopItemsAdapter(Context context, ArrayList<File> files, FolderItem.FolderListener listener) {
        this.files = files;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    // library callbacks forwarded to the typed holder methods
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderItem.TopItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public FolderItem.TopItemHolder createHolder(ViewGroup viewGroup, int viewType) {
        return new FolderItem.TopItemHolder(inflater.inflate(R.layout.item_rv_folder_top_items, viewGroup, false), listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the default, so all rows share one view type.
        return super.getItemViewType(position);
    }

    public void bindViewHolder(final FolderItem.TopItemHolder holder, int i) {
        // holder.file is set before the loader starts, so the checks in the callbacks compare
        // against the new binding.
        holder.file = files.get(i);
        final File boundFile = holder.file;

        // Layouts without a label view skip the name.
        if (holder.label != null) {
            holder.label.setText(AppUtils.shortenFileName(holder.file.getName()));
        }

        ThumbnailLoader loader = new ThumbnailLoader(context, holder.file, new ThumbnailLoader.ThumbnailLoadListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // Compared by reference to the file captured at bind time.
                if (holder.file != boundFile) {
                    return;
                }
                // Errors while setting the bitmap are printed, not passed on.
                try {
                    holder.icon = bitmap;
                    holder.iconView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                if (holder.file != boundFile) {
                    return;
                }
                // On failure, loadThumbnailFile supplies the icon instead.
                holder.icon = ThumbnailLoader.loadThumbnailFile(context, holder.file);
                holder.iconView.setImageBitmap(holder.icon);
            }
        });
        // An earlier load for this holder is not cancelled; if the holder has moved on, its
        // callback returns early through the file check.
        loader.start(new String[0]);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
