/*
 * Shows the recently used fonts of one FontCategory as a grid of sample texts and reports a tapped
 * font to OnFontSelectedListener. The adapter reads the recent list from CustomFontsManager once,
 * when the grid is set up, and builds each font's row once, caching it by font id. Fonts that
 * support Unicode preview tamilText and other fonts preview englishText, so the caller passes both
 * strings.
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

public class RecentFontsFragment extends BaseFragment {

    FontCategory fontType;
    /**
     * tamilText must be non-null if any recent font is both Unicode-capable and upper-case only,
     * because toUpperCase is called on it.
     */
    String tamilText, englishText;
    OnFontSelectedListener listener;
    GridView fontGrid;

    public static RecentFontsFragment newInstance(FontCategory fontType, String tamilText, String englishText,
                                                  OnFontSelectedListener listener) {
        RecentFontsFragment fragment = new RecentFontsFragment();
        fragment.listener = listener;
        fragment.fontType = fontType;
        fragment.tamilText = tamilText;
        fragment.englishText = englishText;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_recently_used_font, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        bindViews();
    }

    @Override
    protected void bindViews() {
        setupGrid();
    }

    private void setupGrid() {
        fontGrid = (GridView)rootView.findViewById(R.id.gvRecentlyUsedFonts);
        RecentFontAdapter adapter = new RecentFontAdapter(getActivity(), tamilText, englishText, fontType);
        fontGrid.setAdapter(adapter);
        fontGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener uses the adapter captured in setupGrid, so the position indexes the
                // same font list the grid is showing.
                listener.onFontSelected((CustomFont) adapter.getItem(position));
            }
        });
    }

    static class RecentFontAdapter extends BaseAdapter {

        Context context;
        ArrayList<CustomFont> fonts;
        LayoutInflater inflater;
        FontCategory fontType;
        /**
         * Keys each built row by font id, so each font's row is inflated and filled once per
         * adapter rather than on every getView call.
         */
        HashMap<String, View> viewCache = new HashMap<>();
        String tamilText, englishText;

        public RecentFontAdapter(Context context, String tamilText, String englishText, FontCategory fontType) {
            this.context = context;
            this.tamilText = tamilText;
            this.englishText = englishText;
            this.fontType = fontType;
            inflater = LayoutInflater.from(context);
            // The recent list is read only here, so fonts used after the grid was built appear
            // only when a new adapter is created.
            fonts = CustomFontsManager.getInstance(context, fontType).getRecentlyUsedFonts();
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
            // Every row reports id 0; the click listener works by position.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomFont font = fonts.get(position);
            View view;
            // A cached row is returned as it is, ignoring convertView, so its text and indicators
            // keep the values from when it was first built.
            if (viewCache.containsKey(font.getFontId())) {
                view = viewCache.get(font.getFontId());
            } else {
                view = inflater.inflate(R.layout.item_tv_select_font_family, parent, false);
                TextView tvDisplayText = (TextView) view.findViewById(R.id.tvDisplayText);
                TextView tvFontFamilyName = (TextView) view.findViewById(R.id.tvFontFamilyName);
                tvFontFamilyName.setText(font.getFontFamily());
                // The Unicode logo is made visible only for TAMIL-category fonts that support
                // Unicode; otherwise its visibility stays as the layout defines it.
                if (fontType == FontCategory.TAMIL && font.isUnicodeSupported()) {
                    view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                }
                if (font.isLocal()) {
                    view.findViewById(R.id.imgLocalFontIndicator).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.imgLocalFontIndicator).setVisibility(View.GONE);
                }
                // An upper-case-only Unicode font shows tamilText upper-cased with
                // AppUtils.getLocale(), any other Unicode font shows it unchanged, and a
                // non-Unicode font shows englishText.
                if (font.isUnicodeSupported()) {
                    AppUtils.logError("Setting u value for " + font.getFontFamily() + " - (" + tamilText + ")");
                    if (font.isUpperCaseOnly()) {
                        tvDisplayText.setText(tamilText.toUpperCase(AppUtils.getLocale()));
                    } else {
                        tvDisplayText.setText(tamilText);
                    }
                } else {
                    AppUtils.logError("Setting a value for " + font.getFontFamily() + " - (" + englishText + ")");
                    tvDisplayText.setText(englishText);
                }
                // The typeface is set after the text, so the sample is drawn in the font it stands
                // for.
                tvDisplayText.setTypeface(font.getTypeface(context));
                viewCache.put(font.getFontId(), view);
            }
            return view;
        }
    }

    public interface OnFontSelectedListener {
        void onFontSelected(CustomFont font);
    }
}
