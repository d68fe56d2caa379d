/*
 * Binds a list of banners to card views. Each card loads its banner URL with Picasso, uses the app
 * name as its accessibility description, and forwards taps to the listener. The listener field is
 * read when the tap happens, so it can be set after the adapter is attached.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The home screen's promo banner cards: each card shows its banner image, and a tap reports the
 * banner to the click listener.
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerHolder> {

    private final Context context;
    private final List<BannerItem> banners;
    /**
     * Read at click time, so it can be set or replaced after binding; when it is null, taps do
     * nothing.
     */
    private BannerClickListener listener;

    public BannerAdapter(Context context, List<BannerItem> banners) {
        this.context = context;
        this.banners = banners;
    }

    public void setOnItemClickListener(BannerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BannerHolder(LayoutInflater.from(context).inflate(R.layout.item_banner_card, parent, false));
    }

    @Override
    public void onBindViewHolder(BannerHolder holder, int position) {
        final BannerItem banner = banners.get(position);
        // Clears the image when the URL is empty, so a recycled card does not keep the previous
        // banner's picture.
        if (TextUtils.isEmpty(banner.getBannerUrl())) {
            holder.image.setImageDrawable(null);
        } else {
            // Picasso cancels an earlier load into the same recycled ImageView, so a late image
            // cannot land on the wrong card.
            Picasso.with(context).load(banner.getBannerUrl()).into(holder.image);
        }
        holder.image.setContentDescription(banner.getAppName());
        // The click listener captures this position's banner, so a recycled holder reports the
        // banner it was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBannerClicked(banner);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return banners == null ? 0 : banners.size();
    }

    static class BannerHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        BannerHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imgBannerCard);
        }
    }
}
