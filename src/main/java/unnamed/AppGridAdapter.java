/*
 * Fills a grid of promoted apps from a list of AppInfo. getView inflates an item view for each
 * position, writes the app's name, size and rating in one shared typeface, and loads the icon with
 * Picasso behind a placeholder. Each item's click logs an analytics event and opens the app's
 * store page. The list passed to the constructor is kept by reference, so getCount and the click
 * handlers read its contents as they are at call time.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AppGridAdapter extends BaseAdapter {
    Context context;
    ArrayList<AppInfo> apps;
    private static LayoutInflater inflater = null;
    Typeface typeface;

    public AppGridAdapter(Context ctx, ArrayList<AppInfo> apps) {
        this.context = ctx;
        this.apps = apps;
        // The inflater is a static field, so each new adapter replaces it for every instance, and
        // getView depends on a constructor having run first.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The font is read from assets once here, so every getView call reuses the same Typeface
        // instead of loading the asset for each item.
        typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/TitilliumWeb-Regular.ttf");
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the AppInfo; a caller that needs the app must
        // index apps directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class AppItemHolder {
        TextView nameView;
        ImageView iconView;
        TextView ratingView;
        TextView sizeView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppItemHolder holder = new AppItemHolder();
        convertView = inflater.inflate(R.layout.lib_exit_item_grid2, null);
        holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
        holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
        holder.ratingView = (TextView) convertView.findViewById(R.id.app_rating);
        holder.sizeView = (TextView) convertView.findViewById(R.id.app_size);

        ((TextView) convertView.findViewById(R.id.app_name)).setTypeface(typeface);
        ((TextView) convertView.findViewById(R.id.app_download)).setTypeface(typeface);
        ((TextView) convertView.findViewById(R.id.app_rating)).setTypeface(typeface);
        ((TextView) convertView.findViewById(R.id.app_size)).setTypeface(typeface);


        holder.nameView.setText(apps.get(position).getName());
        holder.sizeView.setText(apps.get(position).getSize());
        holder.ratingView.setText(apps.get(position).getRating());

        try {
            // Picasso shows the default icon until the download finishes; the catch keeps an
            // exception from the load call from escaping getView.
            Picasso.with(context).load(apps.get(position).getIconUrl()).placeholder(R.drawable.lib_exit_app_default_icon).into(holder.iconView);
        } catch (Exception ex) {

        }
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AnalyticsTracker.getInstance().logEvent(new AnalyticsEvent().putName("ExitActivity Click " + apps.get(position).getName()).putType("ExitActivity Click " + apps.get(position).getName()).putId("ExitActivity Click " + apps.get(position).getName()));

                try {
                    // The market: scheme opens an installed store app; if no activity handles it,
                    // the ActivityNotFoundException branch opens the web page for the same package
                    // id instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apps.get(position).getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + apps.get(position).getPackageName())));
                }
            }
        });
        return convertView;
    }
}
