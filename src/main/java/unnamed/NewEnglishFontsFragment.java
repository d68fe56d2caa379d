/*
 * Lists the English fonts the server offers that are not yet installed in a grid, and reports a
 * tap to an EnglishFontListener. setupGridView binds a FontsAdapter to the fonts list by
 * reference, so setFonts only needs to refill that list and notify the adapter. setFonts keeps the
 * raw array, leaves out every entry whose id CustomFontsManager already finds, and then switches
 * the empty-state view on or off. Each grid cell is built once per font id and cached, and its
 * preview image loads asynchronously.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewEnglishFontsFragment extends BaseFragment {

	GridView gridView;
	FontsAdapter adapter;

	FontCategory fontType;
	ArrayList<JSONObject> fonts;
	/**
	 * The last array passed to setFonts; the browser passes it back in to filter again after a
	 * download.
	 */
	JSONArray fontsJson;

	EnglishFontListener listener;

	public static NewEnglishFontsFragment newInstance(
			FontCategory captionLanguage, EnglishFontListener l) {
		NewEnglishFontsFragment frag = new NewEnglishFontsFragment();
		frag.listener = l;
		frag.fontType = captionLanguage;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateView(inflater, container);
		init();
		return rootView;
	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_browse_new_english_fonts,
				container, false);
		return rootView;
	}

	@Override
	protected void init() {
		setupViews();
	}

	@Override
	protected void setupViews() {
		setupGridView();
	}

	private void setupGridView() {
		gridView = (GridView) rootView.findViewById(R.id.gvNewFonts);
		fonts = new ArrayList<JSONObject>();
		adapter = new FontsAdapter(getActivity(), fonts);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * Must run after onCreateView, because fonts, adapter and rootView are created there.
	 */
	public void setFonts(JSONArray fontsArray) {
		fontsJson = fontsArray;
		fonts.clear();

		CustomFontsManager cfm = CustomFontsManager.getInstance(getActivity(),
				FontCategory.ENGLISH);

		// For example, three entries with one already installed leave two in fonts, and an entry
		// without "id" is logged and skipped.
		for (int i = 0; i < fontsJson.length(); i++) {

			try {
				JSONObject json = fontsJson.getJSONObject(i);
				CustomFont font = cfm.findFont(json.getString("id"));

				if (font == null) {
					fonts.add(json);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();

		// The empty-state view appears when every font is installed or when the array is empty.
		if (fonts.size() == 0) {
			rootView.findViewById(R.id.noExtraFontsAvailableForDownload)
					.setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.noExtraFontsAvailableForDownload)
					.setVisibility(View.GONE);
		}

	}

	static class FontsAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		ArrayList<JSONObject> items;

		public FontsAdapter(Context context, ArrayList<JSONObject> items) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Every row reports id 0, so clicks are resolved by position through getItem.
			return 0;
		}

		/**
		 * Keyed by font id, so a cell keeps its view and its loaded preview across scrolling and
		 * refreshes; convertView is not used.
		 */
		HashMap<String, View> viewCache = new HashMap();

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final JSONObject item = (JSONObject) getItem(position);

			final View view;

			try {
				final String fontId = item.getString("id");

				if (viewCache.containsKey(fontId)) {
					view = viewCache.get(fontId);
				} else {
					view = inflater.inflate(
							R.layout.item_custom_font_to_download, parent,
							false);

					final ImageView previewView = (ImageView) view
							.findViewById(R.id.imageView);

					final TextView sizeView = (TextView) view
							.findViewById(R.id.tvFontFileSize);

					final String previewUrl = ApiClient.tamilBaseUrl
							+ item.getString("thumbnailImageUrl");
					sizeView.setText(AppUtils.formatBytes(item
							.getLong("sizeInBytes")));

					Downloader.load(previewUrl,
							new Downloader.ImageLoadCallback() {

								@Override
								public void onLoaded(Bitmap bitmap) {
									// The bitmap is applied only while the cell is cached under
									// this id.
									if (viewCache.containsKey(fontId)) {
										try {
											previewView.setImageBitmap(bitmap);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onFailed() {

								}

							});
					viewCache.put(fontId, view);

				}
				return view;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A row without "id", "thumbnailImageUrl" or "sizeInBytes" yields an empty, uncached row.
			return inflater.inflate(R.layout.item_custom_font_to_download,
					parent, false);

		}

	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes the filtered fonts list, so the listener receives the server's
			// JSON object for the cell that was tapped.
			listener.onEnglishFontSelected((JSONObject) adapter
					.getItem(position));

		}
	}

	public static interface EnglishFontListener {
		void onEnglishFontSelected(JSONObject json);
	}
}
