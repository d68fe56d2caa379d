/*
 * Shows the server's TAMIL-category fonts that are not yet installed in a grid, and passes a
 * tapped entry to a LocaleFontListener. setupGridView binds FontsAdapter to the fonts list by
 * reference. setFonts refills that list with the entries whose id CustomFontsManager does not
 * find, notifies the adapter, and switches the empty-state view on or off. Cells are cached per
 * font id and load their preview asynchronously. A cell also shows a Unicode badge when its entry
 * has "isUnicodeSupported" set to true.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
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

public class NewLocaleFontsFragment extends BaseFragment {

	GridView gridView;
	FontsAdapter adapter;

	FontCategory fontType;
	ArrayList<JSONObject> fonts;
	/**
	 * Kept so that FontBrowserDialogFragment can call setFonts again with the same array after a
	 * download.
	 */
	JSONArray fontsJson;

	LocaleFontListener listener;

	public static NewLocaleFontsFragment newInstance(FontCategory language,
			LocaleFontListener localeFontListener) {
		NewLocaleFontsFragment frag = new NewLocaleFontsFragment();
		frag.listener = localeFontListener;
		frag.fontType = language;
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
		rootView = inflater.inflate(
				R.layout.fragment_browse_new_language_fonts, container, false);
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
				FontCategory.TAMIL);

		for (int i = 0; i < fontsJson.length(); i++) {
			Log.w("customFontsCache", "" + fontsJson.length());

			try {
				JSONObject json = fontsJson.getJSONObject(i);
				// Matching is by "id": for example, ids a, b and c with b installed leave a and c.
				// An entry that cannot be read is logged and skipped.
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
		 * Keyed by font id, so a cell and its preview survive scrolling and refreshes; convertView
		 * is not used.
		 */
		HashMap<String, View> viewCache = new HashMap();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final JSONObject item = (JSONObject) getItem(position);

			View view = null;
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

					String previewUrl;

					previewUrl = ApiClient.tamilBaseUrl
							+ item.getString("thumbnailImageUrl");
					sizeView.setText(AppUtils.formatBytes(item
							.getLong("sizeInBytes")));

					// The cell is cached before the preview is requested, so the containsKey check
					// in onLoaded finds it even if the callback arrives at once.
					viewCache.put(fontId, view);

					Downloader.load(previewUrl,
							new Downloader.ImageLoadCallback() {

								@Override
								public void onLoaded(Bitmap bitmap) {
									AppUtils.logError("onNetworkImageLoadingCompleted  for "
											+ fontId
											+ " , "
											+ viewCache.containsKey(fontId));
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
									AppUtils.logError("onNetworkImageLoadingFailed  for "
											+ fontId);
								}

							});

					// A missing key counts as false, which hides the badge.
					boolean isUnicode = false;
					if (item.has("isUnicodeSupported")) {
						isUnicode = item.getBoolean("isUnicodeSupported");
					}
					if (isUnicode) {

						view.findViewById(R.id.imgUnicodeLogo).setVisibility(
								View.VISIBLE);
					} else {
						view.findViewById(R.id.imgUnicodeLogo).setVisibility(
								View.GONE);
					}

				}
				return view;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;

		}

	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes the filtered fonts list, so the listener receives the server's
			// JSON object for the cell that was tapped.
			listener.onLocaleFontSelected((JSONObject) adapter
					.getItem(position));

		}
	}

	public static interface LocaleFontListener {
		void onLocaleFontSelected(JSONObject fontJson);
	}
}
