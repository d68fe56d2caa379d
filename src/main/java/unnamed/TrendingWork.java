/*
 * Represents one work in the trending feed, parsed from server JSON. Its thumbnail and original
 * URLs are resolved against the base URL, and it carries hashtags, flags and an optional linked
 * ErpUpdate. A single file per work, uniqueId.jpg in the trending-works directory, caches the
 * original image, and both the thumbnail and original loaders read it first. Originals are decoded
 * and re-encoded through saveBitmap, except GIF-feed-only works, whose raw bytes are stored
 * unchanged by downloadRawFile. The async loaders run the sync ones on a thread pool and report to
 * a ThumbnailLoadListener unless cancelled.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendingWork {
	protected String uniqueId, thumbnailUrl;
	private String caption;
	protected String originalUrl;
	protected int numberOfFavorites;
	protected long id;
	protected Orientation orientation;
	protected boolean verified, favorite, showInGifFeedOnly, hasTransparency,
			pinnedPost;
	protected ArrayList<HashTag> hashtags;
	private FontCategory captionLanguage;
	/**
	 * The raw image objects are kept so callers can read metadata beyond the parsed URL,
	 * orientation and size.
	 */
	protected JSONObject originalJson, thumbnailJson;
	protected Size size;
	protected ErpUpdate erpUpdate;
	private String readMoreButtonText;
	private String readMoreUrl;

	public JSONObject getOriginalJson() {
		return originalJson;
	}

	public JSONObject getThumbnailJson() {
		return thumbnailJson;
	}

	public long getId() {
		return id;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getNumberOfFavorites() {
		return numberOfFavorites;
	}

	public void setNumberOfFavorites(int numberOfFavorites) {
		this.numberOfFavorites = numberOfFavorites;
	}

	public boolean hasTransparency() {
		return hasTransparency;
	}

	public void setHasTransparency(boolean hasTransparency) {
		this.hasTransparency = hasTransparency;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getCaption() {
		return caption;
	}

	public FontCategory getCaptionLanguage() {
		return captionLanguage;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isShowInGifFeedOnly() {
		return showInGifFeedOnly;
	}

	/** A pinned post ("isPinnedPost") spans the full width of the feed grid. */
	public boolean isFullWidth() {
		return pinnedPost;
	}

	public ErpUpdate getErpUpdate() {
		return erpUpdate;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	/**
	 * A null list is replaced by an empty one on first access, so callers never get null.
	 */
	public ArrayList<HashTag> getHashtags() {
		if (hashtags == null) {
			hashtags = new ArrayList<HashTag>();
		}
		return hashtags;
	}

	public boolean hasReadMoreButtonText() {
		return !TextUtils.isEmpty(this.readMoreButtonText);
	}

	public String getReadMoreButtonText() {
		return this.readMoreButtonText;
	}

	public String getReadMoreUrl() {
		return this.readMoreUrl;
	}

	/**
	 * setOriginal and setThumbnail share one try. If the original JSON lacks a key, the thumbnail
	 * is never parsed and thumbnailUrl stays null. The error is only logged, so the object is
	 * still built.
	 */
	public TrendingWork(long id, String uniqueId, String caption,
			FontCategory captionLanguage, int numberOfFavorites,
			boolean favorite, boolean verified, boolean hasTransparency,
			boolean showInGifFeedOnly, boolean pinnedPost,
			ErpUpdate erpUpdate, JSONObject originalJson, JSONObject thumbnailJson,
			String hashtags, String readMoreButtonText, String readMoreUrl) {
		super();
		this.id = id;
		this.uniqueId = uniqueId;
		this.caption = caption;
		this.captionLanguage = captionLanguage;
		this.numberOfFavorites = numberOfFavorites;
		try {
			setOriginal(originalJson);
			setThumbnail(thumbnailJson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		this.hashtags = HashtagManager.parseHashtags(hashtags);
		this.favorite = favorite;
		this.verified = verified;
		this.showInGifFeedOnly = showInGifFeedOnly;
		this.pinnedPost = pinnedPost;
		this.erpUpdate = erpUpdate;
		this.hasTransparency = hasTransparency;
		this.readMoreButtonText = readMoreButtonText;
		this.readMoreUrl = readMoreUrl;
	}

	/**
	 * The JSON is stored before any key is read, so it is kept even if parsing fails. Orientation
	 * and Size both come from this same original-image object.
	 */
	protected void setOriginal(JSONObject originalJson) throws JSONException {
		this.originalJson = originalJson;
		String originalUrl = originalJson.getString("url");
		if (originalUrl.startsWith("/")) {
			this.originalUrl = ApiClient.tamilBaseUrl + originalUrl;
		} else {
			this.originalUrl = originalUrl;
		}

		orientation = Orientation.fromString(originalJson
				.getString("orientation"));
		size = Size.fromJson(originalJson);
	}

	protected void setThumbnail(JSONObject thumbnailJson) throws JSONException {
		this.thumbnailJson = thumbnailJson;
		String thumbnailUrl = thumbnailJson.getString("url");
		if (thumbnailUrl.startsWith("/")) {
			this.thumbnailUrl = ApiClient.tamilBaseUrl + thumbnailUrl;
		} else {
			this.thumbnailUrl = thumbnailUrl;
		}
	}

	/**
	 * The favorite flag comes from the caller, not the JSON. Optional keys fall back to false or
	 * null, while the rest are required and throw when missing.
	 */
	public static TrendingWork fromJson(JSONObject json, boolean favorite)
			throws JSONException {
		boolean verified = json.has("isVerified")
				&& json.getBoolean("isVerified");
        boolean hasTransparency = json.has("hasTransparency")
                && json.getBoolean("hasTransparency");

		// A key that is present but JSON-null gives no ErpUpdate rather than an attempt to parse
		// it.
		ErpUpdate erpUpdate = json.has("linkedErpUpdate")
				&& !json.isNull("linkedErpUpdate") ? ErpUpdate
				.fromJson(json.optJSONObject("linkedErpUpdate")) : null;

		// A missing key yields null, which makes hasReadMoreButtonText return false.
		String readMoreButtonText = json.optString("readMoreButtonText", null);
		String readMoreUrl = json.optString("readMoreUrlToOpen", null);



		return new TrendingWork(json.getLong("id"),
				json.getString("uniqueId"), json.getString("caption"),
				FontCategory.fromName(json.getString("captionLanguage")),
				json.getInt("numberOfFavorites"), favorite, verified,
                hasTransparency,
				json.optBoolean("showInGifFeedOnly", false),
				json.optBoolean("isPinnedPost", false),
                erpUpdate,
				json.getJSONObject("originalImage"),
				json.getJSONObject("thumbnailImage"),
                json.getString("hashtags"),
				readMoreButtonText, readMoreUrl);
	}


	/**
	 * Accepts either another work, matched by id, or a String, matched against uniqueId. Any other
	 * argument, null included, throws RuntimeException.
	 */
	@Override
    public boolean equals(Object o) {
		if (o instanceof TrendingWork) {
			return ((TrendingWork) o).getId() == this.getId();
		} else if (o instanceof String) {
			return this.getUniqueId().equals(o);
		} else {
			log("TrendingWork equals, this should not happen");
			throw new RuntimeException(
					"TrendingWork equals, this should not happen : " + this
							+ ",, " + o);
		}
	}

	@Override
	public String toString() {
		return this.id + " --- " + uniqueId + " --  -- " + hashtags + " ,, "
				+ size + " ,, " + orientation + ", " + showInGifFeedOnly + ", "
				+ verified + " -- " + pinnedPost+ " :: "
				+ erpUpdate;
	}

	/**
	 * Works with transparency are saved as PNG, others as JPEG, always at quality 100. The file
	 * name always ends in .jpg either way.
	 */
	public void saveBitmap(Bitmap b) {
		FileOutputStream out = null;
		try {
			getDirectory().mkdirs();
			File f = getFile();

			// A null bitmap writes nothing and only ensures the directory exists;
			// getOriginalImageSync relies on this before a raw download.
			if (b != null) {
				out = new FileOutputStream(f.getAbsolutePath());
				try {
					if (hasTransparency()) {
						b.compress(Bitmap.CompressFormat.PNG, 100, out);
					} else {
						b.compress(Bitmap.CompressFormat.JPEG, 100, out);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public File getDirectory() {
		return FileUtils.getTrendingWorksDir();
	}

	public File getFile() {
		return new File(FileUtils.getTrendingWorksDir().getAbsolutePath(), getFileName());
	}

	public String getFileName() {
		// The .jpg suffix is used whatever format saveBitmap or a raw download actually wrote.
		return uniqueId + ".jpg";
	}

	/** The full image has been cached on disk (thumbnails are never written to getFile()). */
	public boolean hasOriginalImage() {
		return getFile().exists();
	}

	/**
	 * Prefers the cached original, scaled to grid size. Otherwise it downloads the thumbnail
	 * without saving it, so each call made before the original is cached goes to the network.
	 */
	public Bitmap getThumbnailSync(Context context) {
		Bitmap bitmap = null;
		if (getFile().exists()) {
			bitmap = ThumbnailLoader.loadThumbnailFile(context, getFile(),
					true, ThumbnailLoader.ThumbnailSizes.sizeGrid);
		} else {
			try {
				bitmap = Downloader.downloadBitmap(getThumbnailUrl());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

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
                return BackgroundTask.ExecutorType.THREAD_POOL;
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

	/** Downloads the original as it is; a failed download's partial file is removed, so it does not count as cached. */
	protected void downloadRawFile() {
		// The response text must contain the quoted "success" token; anything else deletes the
		// target file.
		if (!ApiClient.downloadFile(getOriginalUrl(), getFile().getAbsolutePath()).contains("\"success\"")) {
			getFile().delete();
		}
	}

	/**
	 * GIF-feed-only works always return null. Their outcome is whether the file now exists, which
	 * the async caller checks. Other works load the cached file at large size, honouring
	 * transparency, or download, decode and save the original.
	 */
	public Bitmap getOriginalImageSync(Context context) {
		Bitmap bitmap = null;
		if (isShowInGifFeedOnly()) {
			if (!getFile().exists()) {
				saveBitmap(null);
				downloadRawFile();
			}
		} else {
			if (getFile().exists()) {
				bitmap = ThumbnailLoader.loadThumbnailFile(context, getFile(),
						true, ThumbnailLoader.ThumbnailSizes.sizeLarge,
						hasTransparency);
			} else {
				try {
					bitmap = Downloader.downloadBitmap(getOriginalUrl());
					if (bitmap != null) {
						saveBitmap(bitmap);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	public void getOriginalImageAsync(final Context context,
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
				return getOriginalImageSync(context);
			}

			@Override
            protected Executor getExecutor() {
                return BackgroundTask.ExecutorType.THREAD_POOL;
            }

			protected void showBitmap(Bitmap bitmap) {
				if (!isCancelled()) {
					// For GIF-feed-only works the bitmap is null, so onLoaded receives null and
					// success is judged only by the file existing.
					if (isShowInGifFeedOnly()) {
						if (getFile().exists()) {
							listener.onLoaded(bitmap);
						} else {
							listener.onFailed();
						}
					} else {
						if (bitmap != null) {
							listener.onLoaded(bitmap);
						} else {
							listener.onFailed();
						}
					}
				}
			}
		}.start(new String[0]);
	}

	public String getShareMessage() {
		String message = (!TextUtils.isEmpty(getCaption()) ? getCaption() + "\n"
				: "")
				+ ShareApps.getShareMessageToAppend(FbbApplication.getInstance());
		return message.replace("@uniqueId@", uniqueId);
	}

	public static void log(String message) {
		AppUtils.logValues("TrendingWork", message);
	}
}
