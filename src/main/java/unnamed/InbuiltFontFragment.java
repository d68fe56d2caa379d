/*
 * Shows one category's fonts in a grid, where each cell names the font family and renders preview
 * text in that font. The fragment inflates its layout, builds an adapter over the font manager's
 * getOnlineFonts list and passes the font of a tapped cell to its InbuiltFontListener. The adapter
 * builds each cell once per font id and returns that same view on later calls, so a cell's content
 * is fixed when it is first shown.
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

public class InbuiltFontFragment extends BaseFragment {
    GridView gridView;
    InbuiltFontListener listener;

    FontCategory fontType;
    String defaultText;
    String previewText;

    /**
     * Sets the fields directly. Every tap calls the listener without a null check, so a listener
     * must be supplied.
     */
    public static InbuiltFontFragment newInstance(FontCategory language, String defaultText, String previewText, InbuiltFontListener listener) {
        InbuiltFontFragment fragment = new InbuiltFontFragment();
        fragment.listener = listener;
        fragment.fontType = language;
        fragment.defaultText = defaultText;
        fragment.previewText = previewText;
        return fragment;
    }

    public interface InbuiltFontListener {
        void onInbuiltFontSelected(CustomFont font);
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // createView assigns v, which populateGrid reads through setupViews, so these two calls
        // cannot be swapped.
        createView(inflater, container);
        setupViews();

        return v;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        v = inflater.inflate(R.layout.fragment_select_inbuilt_font, container, false);
        return v;
    }

    @Override
    protected void setupViews() {
        loadData();
    }

    @Override
    protected void loadData() {
        populateGrid();
    }

    private void populateGrid() {
        gridView = (GridView) v.findViewById(R.id.gvInbuiltFonts);
        // By argument order, defaultText becomes the adapter's sampleText and previewText becomes
        // its fallbackText.
        InbuiltFontAdapter adapter = new InbuiltFontAdapter(getActivity(), defaultText, previewText, fontType);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped font is looked up by position, because every item id is 0.
                InbuiltFontFragment.this.listener.onInbuiltFontSelected((CustomFont) adapter.getItem(position));
            }
        });
    }

    static class InbuiltFontAdapter extends BaseAdapter {
        LayoutInflater inflater;
        // Item views are cached per font id
        HashMap<String, View> viewCache = new HashMap<>();
        String sampleText;
        String fallbackText;
        FontCategory fontType;
        Context context;
        ArrayList<CustomFont> fonts;


        public InbuiltFontAdapter(Context context, String sampleText, String fallbackText, FontCategory fontType) {
            this.context = context;
            this.sampleText = sampleText;
            this.fallbackText = fallbackText;
            this.fontType = fontType;

            inflater = LayoutInflater.from(context);
            // The list is read once here, and the adapter has no way to reload it.
            fonts = CustomFontsManager.getInstance(context, fontType).getOnlineFonts();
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
            // Every item reports id 0; callers identify items by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomFont font = fonts.get(position);

            View view;
            // A cached view is returned as it is and convertView is ignored, so each font keeps a
            // single view for the adapter's whole lifetime.
            if (viewCache.containsKey(font.getFontId())) {
                view = viewCache.get(font.getFontId());
            } else {
                view = inflater.inflate(R.layout.item_tv_select_font_family, parent, false);
                TextView tvSampleText = (TextView) view.findViewById(R.id.tvDisplayText);
                TextView tvFontFamily = (TextView) view.findViewById(R.id.tvFontFamilyName);


                tvFontFamily.setText(font.getFontFamily());
                // Only Tamil fonts switch the unicode badge on or off; for other categories the
                // badge keeps whatever visibility the layout gives it.
                if (fontType == FontCategory.TAMIL) {
                    if (font.isUnicodeSupported()) {
                        view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }
                // Unicode fonts render sampleText, upper-cased with AppUtils' locale when the font
                // is upper-case-only (for example "abc" becomes "ABC"); every other font renders
                // fallbackText.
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

                // Stored under the font id so that the next getView call for the same font skips
                // inflation and typeface loading.
                viewCache.put(font.getFontId(), view);
            }

            return view;
        }
    }
}
