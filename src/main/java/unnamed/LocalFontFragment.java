/*
 * Shows the fonts found in the local font folders as a grid, with one button that reloads the list
 * and another that explains where font files go. The adapter fills its list from the category's
 * font manager when it is built, and again on each reload, which also refreshes the grid. A tap
 * passes the font to the LocalFontListener only if its typeface loads; otherwise a toast reports
 * the failure. As in the in-built list, each cell is built once per font id and then reused.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import org.json.JSONException;

public class LocalFontFragment extends BaseFragment {
    GridView gridView;
    LocalFontListener listener;
    LocalFontAdapter adapter;

    FontCategory fontType;
    String sampleText;
    String fallbackText;

    /**
     * defaultText is stored as fallbackText and previewText as sampleText. setupGrid passes them
     * back in that swapped order, so the adapter ends up with sampleText = defaultText and
     * fallbackText = previewText.
     */
    public static LocalFontFragment newInstance(FontCategory language, String defaultText, String previewText, LocalFontListener listener) {
        LocalFontFragment fragment = new LocalFontFragment();
        fragment.listener = listener;
        fragment.fontType = language;
        fragment.fallbackText = defaultText;
        fragment.sampleText = previewText;
        return fragment;
    }

    public interface LocalFontListener {
        void onLocalFontSelected(CustomFont font);
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // createView must come first, because the grid setup and the click bindings both read v.
        createView(inflater, container);
        setupViews();

        return v;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        v = inflater.inflate(R.layout.fragment_select_local_font, container, false);
        return v;
    }

    @Override
    protected void setupViews() {
        loadData();
        // Both buttons are looked up in v, so this runs only after createView has inflated the
        // layout.
        bindClickListeners();
    }

    @Override
    protected void loadData() {
        setupGrid();
    }

    @Override
    protected void bindClickListeners() {
        v.findViewById(R.id.llReloadFontsList).setOnClickListener(new ReloadClickListener());
        v.findViewById(R.id.llHowToAddFont).setOnClickListener(new HowToClickListener());
    }

    private void setupGrid() {
        gridView = (GridView) v.findViewById(R.id.gvLocalFonts);
        // The long-click listener is handed to the adapter at construction.
        adapter = new LocalFontAdapter(getActivity(), fallbackText, sampleText, fontType, new FontLongClickListener());
        gridView.setAdapter(adapter);

        // Taps go to FontItemClickListener, which checks that the typeface loads before notifying
        // the listener.
        gridView.setOnItemClickListener(new FontItemClickListener());
    }

    public void showAddFontsHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Creates the folder trees for both Tamil and English so that the paths named in the
        // message exist. Any exception is printed, and the help dialog is still shown.
        try {
            FontCategory.TAMIL.ensureDirectories();
            FontCategory.ENGLISH.ensureDirectories();
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setTitle("Add more fonts?");
        // The message gives the local fonts folder as a path relative to its storage volume, and
        // uses the Tamil legacy folder as an example.
        String message = "You can find the Local_Fonts folder @ " + StorageVolume.toRelativePath(FileUtils.getLocalFontsDir().getAbsolutePath());
        message += ". Please add unicode and legacy fonts accordingly.";
        message += "\nEg :- To Add a legacy fml font, you can add it to " + FontCategory.TAMIL.getLegacyDir() + " folder.";
        message += "\nOnly .ttf files are supported right now.";
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogOkListener());
        builder.show();
    }

    /**
     * Depends on adapter, which setupGrid creates, so this can only run after the view is set up.
     */
    public void reloadFonts() {
        adapter.loadFonts(true);
    }

    /**
     * Returns true to mark every long press as handled, and does nothing else.
     */
    class FontLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    static class LocalFontAdapter extends BaseAdapter {
        LayoutInflater inflater;
        // Item views are cached per font id
        HashMap<String, View> viewCache = new HashMap<>();
        String sampleText;
        String fallbackText;
        FontCategory fontType;
        Context context;
        ArrayList<CustomFont> fonts = new ArrayList<>();
        View.OnLongClickListener longClickListener;

        public LocalFontAdapter(Context context, String defaultText, String previewText, FontCategory fontType, View.OnLongClickListener longClickListener) {
            this.context = context;
            this.sampleText = defaultText;
            this.fallbackText = previewText;
            this.fontType = fontType;
            this.longClickListener = longClickListener;

            inflater = LayoutInflater.from(context);
            // Passing false skips notifyDataSetChanged, because the adapter is not attached to the
            // grid yet.
            loadFonts(false);
        }

        /**
         * Clears the list, has the manager load local fonts with fromScratch passed through, then
         * copies in the manager's local list. A JSONException is printed and the copy still runs
         * with whatever the manager holds. Only the fromScratch path notifies the grid.
         */
        public void loadFonts(boolean fromScratch) {
            // viewCache is not cleared here, so a font whose id was shown before comes back with
            // its earlier cell after a reload.
            fonts.clear();
            try {
                CustomFontsManager.getInstance(context, fontType).loadLocalFonts(fromScratch);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fonts.addAll(CustomFontsManager.getInstance(context, fontType).getLocalFonts());

            if (fromScratch) {
                notifyDataSetChanged();
            }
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
        public long getItemId(int position) {
            // Every item reports id 0; the tapped font is found by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomFont font = fonts.get(position);

            View view;
            // A cached view is returned unchanged and convertView is ignored.
            if (viewCache.containsKey(font.getFontId())) {
                view = viewCache.get(font.getFontId());
            } else {
                view = inflater.inflate(R.layout.item_tv_select_font_family, parent, false);
                TextView tvSampleText = (TextView) view.findViewById(R.id.tvDisplayText);
                TextView tvFontFamily = (TextView) view.findViewById(R.id.tvFontFamilyName);


                tvFontFamily.setText(font.getFontFamily());
                // The unicode badge is switched only for the Tamil category.
                if (fontType == FontCategory.TAMIL) {
                    if (font.isUnicodeSupported()) {
                        view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }
                // Unicode fonts show sampleText (upper-cased for upper-case-only fonts); all other
                // fonts show fallbackText.
                if (font.isUnicodeSupported()) {
                    AppUtils.logError("Setting u value for " + font.getFontFamily() + " - (" + sampleText + ")");
                    if (font.isUpperCaseOnly()) {
                        tvSampleText.setText(sampleText.toUpperCase(AppUtils.getLocale()));
                    } else {
                        tvSampleText.setText(sampleText);
                    }
                } else {
                    AppUtils.logError("Setting a value for " + font.getFontFamily() + " - (" + fallbackText + ")");
                    tvSampleText.setText(fallbackText);
                }

                tvSampleText.setTypeface(font.getTypeface(context));

                // Cached by font id so that later calls reuse this view.
                viewCache.put(font.getFontId(), view);
            }

            return view;
        }
    }

    /**
     * An AlertDialog button dismisses the alert by itself; this handler adds nothing to that.
     */
    class DialogOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    class HowToClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showAddFontsHelp();
        }
    }

    class ReloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            reloadFonts();
        }
    }

    class FontItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The typeface is loaded before the listener is notified, so a font file that cannot
            // be read shows a toast and selects nothing.
            if (((CustomFont) adapter.getItem(position)).getTypeface(getActivity()) == null) {
                AppUtils.showShortToast(getActivity(), "Failed to load font file from disk");
            } else {
                listener.onLocalFontSelected((CustomFont) adapter.getItem(position));
            }
        }
    }
}
