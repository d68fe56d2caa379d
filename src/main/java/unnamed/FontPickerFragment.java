/*
 * Shows the fonts that CustomFontsManager reports as downloaded for one font category in a grid,
 * with each cell drawing a sample string in its own typeface, and passes taps to a
 * FontActionListener. newInstance stores the category, both sample strings and the listener in
 * fields. onCreateView later reads them when it inflates the layout and builds the grid adapter. A
 * downloaded font's delete icon tags its cell with the font and calls the fragment's long-click
 * listener. That listener asks the manager to remove the font and then reloads the adapter.
 * refresh reloads the adapter from the manager once the views exist.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FontPickerFragment extends BaseFragment {

    /**
     * Null until setUpFontGrid runs from onCreateView, which is why refresh checks it.
     */
    DownloadedFontAdapter fontAdapter ;
    GridView fontGrid ;

    /**
     * Set only by newInstance. It receives font selections and "get more" taps.
     */
    FontActionListener listener;

    /**
     * Selects which CustomFontsManager instance supplies the fonts for both the grid and deletion.
     */
    FontCategory fontType ;
    /**
     * Shown in cells of fonts that report Unicode support; legacySample is shown in all other
     * cells.
     */
    String unicodeSample ;
    String legacySample ;

    //region Public Static Methods

    public static FontPickerFragment newInstance(FontCategory fontType, String unicodeSample, String legacySample, FontActionListener listener){
        // The values go into plain fields rather than an arguments Bundle, so an instance the
        // system builds with the no-argument constructor has all of them null.
        FontPickerFragment fragment = new FontPickerFragment() ;
        fragment.listener = listener ;
        fragment.fontType = fontType ;
        fragment.unicodeSample = unicodeSample ;
        fragment.legacySample = legacySample ;
        return fragment ;
    }

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateContentView assigns the inherited view field, which setUpViews then searches, so
        // this order is required.
        inflateContentView(inflater, container) ;
        setUpViews();
        return view ;
    }

    //endregion

    //region Inflate Content View

    @Override
    protected View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        view = inflater.inflate(R.layout.fragment_select_downloaded_font, container, false) ;
        return view ;
    }

    //endregion

    //region Initialization

    @Override
    protected void setUpViews() {
        bindViews();
        setUpGetMoreButton();
    }


    @Override
    protected void bindViews() {
        setUpFontGrid();
    }

    @Override
    protected void setUpGetMoreButton() {

        // The "get more" row gets a click listener only when the network is available; otherwise
        // it is hidden, so onGetMoreClicked is not reachable offline.
        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            view.findViewById(R.id.llGetMoreFonts).setOnClickListener(new GetMoreClickListener());
        }
        else {
            view.findViewById(R.id.llGetMoreFonts).setVisibility(View.GONE);
        }

    }

    private void setUpFontGrid(){

        fontGrid = (GridView) view.findViewById(R.id.gvDownloadedFonts) ;

        // The adapter loads its fonts in its constructor, and FontLongClickListener becomes its
        // delete callback.
        fontAdapter = new DownloadedFontAdapter(getActivity(), unicodeSample, legacySample, fontType, new FontLongClickListener()) ;

        fontGrid.setAdapter(fontAdapter);

        // Taps are resolved by position in the adapter's fonts list, because every item id is 0.
        fontGrid.setOnItemClickListener(new FontItemClickListener());

    }

    //endregion

    //region Custom Font Adapter

    static class DownloadedFontAdapter extends BaseAdapter {

        ArrayList<CustomFont> fonts = new ArrayList<>();
        Context context ;
        LayoutInflater inflater ;

        /**
         * Cells keyed by font id are built once and reused. reload does not clear this map, so a
         * font's cell keeps the text and icons it had when it was first built.
         */
        HashMap<String, View> viewCache = new HashMap<>();

        FontCategory fontType ;

        String unicodeSample ;
        String legacySample ;

        View.OnLongClickListener deleteListener ;

        public DownloadedFontAdapter(Context context, String unicodeSample, String legacySample, FontCategory fontType, View.OnLongClickListener deleteListener) {
            this.context = context ;
            this.unicodeSample = unicodeSample ;
            this.legacySample = legacySample ;
            this.fontType = fontType ;
            this.deleteListener = deleteListener ;
            this.inflater = LayoutInflater.from(context) ;
            // Fills the list without notifying, since no grid is attached to the adapter yet.
            this.reload(false);
        }

        /**
         * Replaces the whole list with the manager's current downloaded fonts. Pass true once the
         * grid is showing so it redraws.
         */
        public void reload(boolean notify){
            this.fonts.clear();
            this.fonts.addAll(CustomFontsManager.getInstance(context, fontType).getDownloadedFonts());
            if(notify) notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fonts.size();
        }

        @Override
        public Object getItem(int position) {
            return fonts.get(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            final CustomFont font = fonts.get(i) ;

            View view ;

            // A cache hit returns the stored cell as is; convertView is never used.
            if(viewCache.containsKey(font.getFontId())){
                view = viewCache.get(font.getFontId());
            }
            else {
                view = inflater.inflate(R.layout.item_tv_select_font_family, viewGroup, false);

                final TextView tvDisplayText = (TextView) view.findViewById(R.id.tvDisplayText);
                TextView tvFontFamilyName = (TextView) view.findViewById(R.id.tvFontFamilyName);

                tvFontFamilyName.setText(font.getFontFamily());

                //Tamil Logo
                if(fontType==FontCategory.TAMIL){
                    if (font.isUnicodeSupported()) {
                        view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }

                //SET Sample texts
                if (font.isUnicodeSupported()) {

                    AppUtils.logError("Setting u value for " + font.getFontFamily() + " - (" + unicodeSample + ")");

                    // Fonts that only have capitals get the Unicode sample upper-cased with
                    // AppUtils' locale.
                    if (font.isUpperCaseOnly()) {
                        tvDisplayText.setText(unicodeSample.toUpperCase(AppUtils.getLocale()));
                    } else {
                        tvDisplayText.setText(unicodeSample);
                    }

                } else {

                    AppUtils.logError("Setting a value for " + font.getFontFamily() + " - (" + legacySample + ")");

                    tvDisplayText.setText(legacySample);
                }
                tvDisplayText.setTypeface(font.getTypeface(context));
                viewCache.put(font.getFontId(), view);

                // Only downloaded fonts show the delete icon.
                if(font.isDownloaded()){
                    final View itemView = view ;
                    view.findViewById(R.id.imgDeleteDownloadedFontButton).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.imgDeleteDownloadedFontButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            // The font is tagged onto the cell when the icon is clicked, so
                            // FontLongClickListener can read it back. onLongClick is called
                            // directly rather than through a real long press.
                            itemView.setTag(font);
                            deleteListener.onLongClick(itemView);
                        }
                    });
                }
                else {
                    view.findViewById(R.id.imgDeleteDownloadedFontButton).setVisibility(View.GONE);
                }
            }


            return view ;
        }

    }

    //endregion

    //region Click Listeners

    class GetMoreClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            listener.onGetMoreClicked();
        }
    }

    class FontItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            listener.onDownloadedFontSelected((CustomFont) fontAdapter.getItem(position));
        }
    }

    class FontLongClickListener implements View.OnLongClickListener{

        @Override
        public boolean onLongClick(View view) {
            // The tag is the CustomFont that the delete icon's handler stored on the cell.
            deleteFont((CustomFont) view.getTag());
            return true;
        }
    }

    private void deleteFont(CustomFont font){

        CustomFontsManager fontsManager = CustomFontsManager.getInstance(getActivity(), fontType) ;

        logMessage("font deleting : " + font);

        // The grid reloads and the toast shows only when the manager reports a removal; on false
        // nothing visible changes.
        if(fontsManager.removeDownloadedFont(font)){
            fontAdapter.reload(true);
            AppUtils.showShortToast(getActivity(), "Font Deleted ");
        }
    }

    //endregion

    //region Public methods

    public void refresh(){
        // Before onCreateView has run, fontAdapter is null and a refresh does nothing.
        if(fontAdapter!=null){
            fontAdapter.reload(true);
        }
    }

    //endregion

    //region Listeners

    public interface FontActionListener {
        void onDownloadedFontSelected(CustomFont font);
        void onGetMoreClicked();
    }

    //endregion
}
