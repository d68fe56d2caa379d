/*
 * Builds one promotional grid tile. It inflates a layout and fills the title, subtitle, icon and
 * background from the PromoAppData collections, all looked up by this tile's item index. It also
 * wires the button to open that index's package in the store. Picasso fetches both images
 * asynchronously, so the view is returned before they appear. bindAndShow is handed the finished
 * view and icon last.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.squareup.picasso.Picasso;

import mehdi.sakout.fancybuttons.FancyButton;

public class PromoGridItemView extends GridItemBase {

    /**
     * Kept so the Picasso loads and the click listener can use it after the constructor returns.
     */
    Context context;

    public PromoGridItemView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View createView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.grid_item2, null);
        ImageView bg = (ImageView) view.findViewById(com.android.support.exitpage.R.id.mainbg);
        ImageView imageView = (ImageView) view.findViewById(com.android.support.exitpage.R.id.imageView1);
        TextView textTitle = (TextView) view.findViewById(com.android.support.exitpage.R.id.textView1);
        FancyButton fancyButton = (FancyButton) view.findViewById(R.id.btn_spotify);
        // The titles, subtitles, backgroundImages and packageNames collections are read in
        // parallel with the same index, so each must hold an entry for every tile index.
        textTitle.setText(PromoAppData.titles.get(Integer.valueOf(getItemIndex()).intValue()));
        TextView textDesc = (TextView) view.findViewById(com.android.support.exitpage.R.id.textView2);
        textDesc.setText(PromoAppData.subtitles.get(Integer.valueOf(getItemIndex()).intValue()));
        Picasso.with(context).load(getUrl()).into(imageView);
        Picasso.with(context).load(PromoAppData.backgroundImages.get(Integer.valueOf(getItemIndex()).intValue())).into(bg);

        fancyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: URI is tried first. If no installed app handles it,
                    // startActivity throws ActivityNotFoundException, and the catch opens the same
                    // package id as a Play web URL instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PromoAppData.packageNames.get(Integer.valueOf(getItemIndex()).intValue()))));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PromoAppData.packageNames.get(Integer.valueOf(getItemIndex()).intValue()))));
                }
            }
        });

        bindAndShow(view, imageView);

        return view;
    }
}
