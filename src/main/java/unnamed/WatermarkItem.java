/*
 * Describes one watermark logo from server JSON and caches its PNG in the watermarks directory
 * under a cache file name derived from its id. getThumbnailSync downloads the file on first use
 * and decodes it at grid size. loadThumbnailAsync runs that on the AsyncTask thread pool and
 * reports to a listener unless cancelled. Equality and hashCode both depend only on id.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkItem {
	long id;
	String name;
	Size size;
	long sizeInBytes;
	private String downloadUrl;
	boolean shownInDefault;
	boolean active;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isShownInDefault() {
		return shownInDefault;
	}

	/** Whether the server still offers this watermark ("isActive"; a missing flag means yes). */
	public boolean isActive() {
		return active;
	}

	/** The key the picker caches this item's view and loading state under. */
	public String getKey() {
		return String.valueOf(id);
	}

	/**
	 * A logo parse error is only logged, leaving downloadUrl and size null and sizeInBytes 0.
	 * active is not set here, so it stays false unless fromJson sets it.
	 */
	public WatermarkItem(long id, String name, boolean shownInDefault,
			JSONObject json) {
		super();
		this.id = id;
		this.name = name;
		this.shownInDefault = shownInDefault;
		try {
			parseLogo(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public Size getSize() {
		return size;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	private void parseLogo(JSONObject json) throws JSONException {
		// The URL is always prefixed with the base URL, with no check for an absolute address.
		this.downloadUrl = ApiClient.tamilBaseUrl + json.getString("url");
		this.sizeInBytes = json.getLong("size");
		this.size = Size.fromJson(json);
	}

	/**
	 * For id 42 the name passed to cacheFileName is "mtm_42.png".
	 */
	public File getFile() {
		return new File(getDirectory(), ThumbnailLoader
				.cacheFileName("mtm_" + id + ".png"));
	}

	public File getDirectory() {
		return FileUtils.getWatermarksDir();
	}

	public Bitmap getThumbnailSync(Context context) {
		Bitmap bitmap = null;
		// Only a response containing "success" counts. Otherwise it returns null and removes any
		// partial file, so the next call downloads again.
		if (!getFile().exists()) {
			try {

				// The directory must exist before downloadFile writes into it. A response that is
				// not JSON throws into the catch, which also deletes the file.
				getDirectory().mkdirs();
				JSONObject json = new JSONObject(ApiClient.downloadFile(
						getDownloadUrl(), getFile().getAbsolutePath()));
				if (!json.has("success")) {
					getFile().delete();
					return bitmap;
				}

			} catch (Exception e) {
				e.printStackTrace();
				getFile().delete();
				return bitmap;
			}
		}
		bitmap = ThumbnailLoader.loadThumbnailFile(context, getFile(), true,
				ThumbnailLoader.ThumbnailSizes.sizeGrid);
		return bitmap;
	}

	public void loadThumbnailAsync(final Context context,
			final ThumbnailLoader.ThumbnailLoadListener listener) {
		new BackgroundTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return loadBitmap((String[]) params);
			}

			@Override
			protected void onPostExecute(Object b) {
				showBitmap((Bitmap) b);
			}

			protected Bitmap loadBitmap(String... params) {
				return getThumbnailSync(context);
			}

			@Override
			protected Executor getExecutor() {
				return AsyncTask.THREAD_POOL_EXECUTOR;
			}

			protected void showBitmap(Bitmap bitmap) {
				if (!isCancelled()) {
					if (bitmap != null) {
						listener.onLoaded(bitmap);
					} else {
						listener.onFailed();
					}
				}
			}
		}.start(new String[0]);
	}

	@Override
    public String toString() {
		return id + " ,, " + name;
	}

	@Override
    public boolean equals(Object o) {
		// Non-watermark arguments fall back to reference identity, so null gives false.
		if (!(o instanceof WatermarkItem)) {
			return super.equals(o);
		}
		return this.getId() == ((WatermarkItem) o).getId();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id as Long.hashCode does, consistent with the id-only equals.
		return (int) (id ^ (id >>> 32));
	}

	public static WatermarkItem fromJson(JSONObject json) throws JSONException {
		boolean shownInDefault = json.has("isShownInDefaultWatermarkList")
				&& json.getBoolean("isShownInDefaultWatermarkList");
		WatermarkItem item = new WatermarkItem(json.getLong("id"), json.getString("name"),
				shownInDefault, json.getJSONObject("logoImage"));
		// Set after construction; a missing flag counts as active.
		item.active = json.optBoolean("isActive", true);
		return item;
	}
}
