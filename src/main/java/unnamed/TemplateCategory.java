/*
 * Models one downloadable template category parsed from server JSON and manages its copy on disk.
 * The copy lives in a folder under the templates directory named after the category, holding
 * icon.png, configuration.json and the extracted items. download saves the archive as temp.zip in
 * that folder through ApiClient, then extractTemplates unpacks it and deletes the zip before the
 * caller's onSuccess. isComplete compares the folder's entry count with numberOfItems.
 * getTemplates and loadTemplates turn configuration.json into a cached list of DesignTemplate
 * objects, each given a reference back to this category.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateCategory {
	String name, thumbnailUrl, downloadUrl;
	long id, sizeInBytes;
	int numberOfItems, orderByIndex;

	ClipArtCategory clipArtCategory;
	BackgroundFrameCategory backgroundFrameCategory;

	ArrayList<TaggedImage> taggedImages;

	public String getName() {
		return name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	/**
	 * Counts the bytes still to fetch: this archive always, plus each linked category only while
	 * it is incomplete. For example, 500 here, an incomplete background set of 200 and a complete
	 * clip-art set of 300 give 700. Both linked categories must be non-null.
	 */
	public long getTotalSize() {
		long bytes = sizeInBytes;
		if (!backgroundFrameCategory.isComplete()) {
			bytes += backgroundFrameCategory.getSizeInBytes();
		}
		if (!clipArtCategory.isComplete()) {
			bytes += clipArtCategory.getSizeInBytes();
		}
		return bytes;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public ClipArtCategory getClipArtCategory() {
		return clipArtCategory;
	}

	public BackgroundFrameCategory getBackgroundFrameCategory() {
		return backgroundFrameCategory;
	}

	public ArrayList<TaggedImage> getTaggedImages() {
		return taggedImages;
	}

	public TemplateCategory(long id, String name, int numberOfItems,
			int orderByIndex, String thumbnailUrl, String downloadUrl,
			long sizeInBytes, ClipArtCategory clipArtCategory,
			BackgroundFrameCategory backgroundFrameCategory,
			ArrayList<TaggedImage> taggedImages) {
		super();
		this.id = id;
		this.name = name;
		this.numberOfItems = numberOfItems;
		this.orderByIndex = orderByIndex;
		// The thumbnail path is always prefixed with the base URL, but the download URL only when
		// it is relative (starts with "/"). A null downloadUrl throws here.
		this.thumbnailUrl = ApiClient.tamilBaseUrl + thumbnailUrl;
		if (downloadUrl.startsWith("/"))
			this.downloadUrl = ApiClient.tamilBaseUrl + downloadUrl;
		else
			this.downloadUrl = downloadUrl;
		this.sizeInBytes = sizeInBytes;
		this.clipArtCategory = clipArtCategory;
		this.backgroundFrameCategory = backgroundFrameCategory;
		this.taggedImages = taggedImages;
	}

	public static TemplateCategory fromJson(JSONObject json)
			throws JSONException {
		// Only the first element of each array is used. An empty array makes getJSONObject(0)
		// throw, which fails the whole category.
		ClipArtCategory clipArtCategory = ClipArtCategory.fromJson(json
				.getJSONArray("clipArtCategories").getJSONObject(0));
		BackgroundFrameCategory backgroundFrameCategory = BackgroundFrameCategory
				.fromJson(json.getJSONArray("backgroundFrameCategories")
						.getJSONObject(0));

		ArrayList<TaggedImage> taggedImages = new ArrayList<TaggedImage>();

		// Tagged images are optional: an absent or JSON-null key gives an empty list. A malformed
		// entry is logged and skipped, so it does not reject the category.
		if (json.has("taggedImages") && !json.isNull("taggedImages")) {
			JSONArray array = json.getJSONArray("taggedImages");
			for (int i = 0; i < array.length(); i++) {
				try {
					taggedImages.add(TaggedImage.fromJson(array
							.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Every key read here is required; a missing one throws JSONException out of fromJson.
		return new TemplateCategory(json.getLong("id"),
				json.getString("displayName"), json.getInt("numberOfItems"),
				json.getInt("orderByIndex"), json.getString("thumbnailImageUrl"),
				json.getString("archiveToDownloadUrl"),
				json.getLong("sizeInBytes"), clipArtCategory,
				backgroundFrameCategory, taggedImages);
	}

	/**
	 * The directory is created first so the stream can create icon.png. A null bitmap leaves only
	 * the directory, with no file. Compression errors are caught so the stream is still closed in
	 * finally.
	 */
	public void saveIcon(Bitmap b) {
		FileOutputStream out = null;
		try {
			getDirectory().mkdirs();
			if (b != null) {
				out = new FileOutputStream(getIconFile().getAbsolutePath());
				try {
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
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

	/**
	 * Completeness is judged by entry count alone: the app's own icon.png and a leftover temp.zip
	 * are not counted. An absent directory is never complete.
	 */
	public boolean isComplete() {
		// Everything in the folder counts, configuration.json included. Example: 12 entries with
		// icon.png and temp.zip present gives 12 - 1 - 1 = 10, which is complete when
		// numberOfItems is 10.
		return getDirectory().exists() && getDirectory().list().length
				- (getIconFile().exists() ? 1 : 0) - (getTempZipFile().exists() ? 1 : 0) >= numberOfItems;
	}

	public File getDirectory() {
		// Spaces in the display name become underscores, so "Wedding Cards" maps to a folder named
		// Wedding_Cards.
		return new File(FileUtils.getTemplatesDir().getAbsolutePath(),
				name.replace(" ", "_"));
	}

	public File getIconFile() {
		return new File(getDirectory().getAbsolutePath(), "icon.png");
	}

	public File getConfigurationFile() {
		return new File(getDirectory().getAbsolutePath(), "configuration.json");
	}

	public File getTempZipFile() {
		return new File(getDirectory().getAbsolutePath(), "temp.zip");
	}

	/**
	 * Blocking call. It reads the saved icon at thumb size if present; otherwise it downloads the
	 * thumbnail and saves it as icon.png, so later calls read from disk. It returns null when the
	 * download fails or yields nothing.
	 */
	public Bitmap getThumbnailSync(Context context) {
		Bitmap bitmap = null;
		if (getIconFile().exists()) {
			bitmap = ThumbnailLoader.loadThumbnailFile(context,
					getIconFile(), true,
					ThumbnailLoader.ThumbnailSizes.sizeThumb);
		} else {
			try {
				bitmap = Downloader.downloadBitmap(thumbnailUrl);
				if (bitmap != null) {
					saveIcon(bitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	public void loadThumbnailAsync(final Context context,
			final ThumbnailLoader.ThumbnailLoadListener listener) {
		// Runs getThumbnailSync on the AsyncTask thread pool so several thumbnails can load in
		// parallel. The result is delivered in onPostExecute, and the listener is not called at
		// all if the task was cancelled.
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
						Log.w("icon1", "" + bitmap);
					}
                    else {
						listener.onFailed();
					}
				}
			}
		}.start(new String[0]);
	}

	/**
	 * The existing list instance is cleared and refilled, so a reference already handed out sees
	 * the new contents. Each top-level key of configuration.json is a template name mapped to its
	 * JSON object. Any failure, such as a missing file or bad JSON, is only logged and leaves the
	 * list empty or partly filled.
	 */
	public void loadTemplates() {
		if (templates == null) {
			templates = new ArrayList<DesignTemplate>();
		} else {
			templates.clear();
		}

		try {
			JSONObject json = new JSONObject(AppUtils.readFile(
					getConfigurationFile()));
			JSONArray names = json.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				templates.add(new DesignTemplate(name, json
						.getJSONObject(name), this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null means never loaded. An empty list may mean either an incomplete category or a failed
	 * load.
	 */
	ArrayList<DesignTemplate> templates;

	/**
	 * Called once a download has been extracted: the templates now on disk are read in, so
	 * getTemplates no longer returns a list cached while the category was incomplete.
	 */
	public void markComplete() {
		loadTemplates();
	}

	/**
	 * The first call fixes the cached list. For an incomplete category it stores an empty list
	 * without touching disk, and later calls keep returning it.
	 */
	public ArrayList<DesignTemplate> getTemplates() {

		if (templates == null) {
			templates = new ArrayList<DesignTemplate>();
			if (isComplete()) {
				loadTemplates();
			}
		}

		return templates;
	}

	/**
	 * Unlike getTemplates, this loads from disk whenever nothing is cached, regardless of
	 * completeness. The match is an exact name comparison, and it returns null when no template
	 * matches.
	 */
	public DesignTemplate findTemplate(String templateName) {
		if (templates == null) {
			loadTemplates();
		}
		for (DesignTemplate designTemplate : templates) {
			if (designTemplate.getName().equals(templateName)) {
				return designTemplate;
			}
		}
		return null;
	}

	/**
	 * Receives the download events forwarded by download(). onSuccess fires only after extraction
	 * has succeeded.
	 */
	public interface DownloadCallback {
		void onSuccess();

		void onProgress(int progress);

		void onFailure(String message);
	}

	/**
	 * The directory must exist before the archive is saved into it as temp.zip. On success the
	 * archive is extracted before the caller hears of it. A failed extraction is reported as a
	 * failure.
	 */
	public ApiClient.DownloadTask download(final DownloadCallback callback) {
		getDirectory().mkdirs();
		return ApiClient.startDownload(new ApiClient.DownloadListener() {
			@Override
			public void onStart() {
				log("onBeforeStart");
			}

			@Override
			public String getUrl() {
				log("getDownloadUrl" + getDownloadUrl());
				return getDownloadUrl();
			}

			@Override
			public String getFilePath() {
				log("getFilePathToSave");
				return getTempZipFile().getAbsolutePath();
			}

			@Override
			public void onProgress(int progress) {
				log("onDownloadProgress : " + progress);
				callback.onProgress(progress);
			}

			@Override
			public void onSuccess() {
				log("onDownloadSuccessful : ");
				if (extractTemplates()) {
					callback.onSuccess();
				} else {
					callback.onFailure("Failed to extract templates");
				}
			}

			@Override
			public int getDefaultLength() {
				// The long size is cast to int, which is exact only for archives below
				// Integer.MAX_VALUE bytes.
				return (int) sizeInBytes;
			}

			@Override
			public void onError(String errorMessage) {
				log("onDownloadFailed : " + errorMessage);
				callback.onFailure(errorMessage);
			}

			@Override
			public void onDone(String message) {
				// Only logged; success and failure are reported from onSuccess and onError.
				log("onDownloadAlways : " + message);
			}
		});
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the id alone. Any argument that is not a TemplateCategory, null included,
		// throws RuntimeException instead of returning false.
		if (!(o instanceof TemplateCategory)) {
			log("TemplateCategory equals, this should not happen");
			throw new RuntimeException(
					"TemplateCategory equals, this should not happen : " + this
							+ ",, " + o);
		} else {
			return ((TemplateCategory) o).id == this.id;
		}
	}

	@Override
	public String toString() {
		return this.id + " --- " + name + " --  -- " + downloadUrl + " ,, "
				+ numberOfItems + " ,, " + sizeInBytes;
	}

	public static void log(String message) {
		AppUtils.logValues("TemplateCategory", message);
	}

	/**
	 * Streams temp.zip entry by entry through a 1 KB buffer into the category directory. It
	 * returns true and deletes the zip only after every entry has been read. On any IOException it
	 * returns false, leaving the zip and any files already written in place.
	 */
	public boolean extractTemplates() {
		try {
			File file = getDirectory();
			log("extractTemplatesFromZip : "
					+ getTempZipFile().getAbsolutePath());
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(getTempZipFile())));
			ZipEntry ze = null;
			byte[] buffer = new byte[1024];
			int count;
			while ((ze = zin.getNextEntry()) != null) {
				String name = ze.getName();

				log("extracting Item : " + file.getAbsolutePath()
						+ File.separator + name);

				// the icon and configuration keep their names, other entries get cache file names
				if (!name.contains("icon.png")
						&& !name.contains("configuration.json")) {
					// The test is a substring match, so any entry whose path contains either name
					// keeps its name.
					name = ThumbnailLoader.cacheFileName(name);

					log("extracting Item by changing name : "
							+ file.getAbsolutePath() + File.separator + name);
				} else {
					log(" ,,,,, not changing name : " + file.getAbsolutePath()
							+ File.separator + name);
				}

				File outFile = new File(file.getAbsolutePath()
						+ File.separator + name);
				// The check uses the resolved path, so an entry such as "../x" that lands outside
				// the category folder is skipped. closeEntry advances the stream to the next
				// entry.
				if (!isInsideDirectory(file, outFile)) {
					log("skipping Item outside directory : " + name);
					zin.closeEntry();
					continue;
				}

				FileOutputStream fout = new FileOutputStream(outFile);
				while ((count = zin.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}
				fout.close();
				zin.closeEntry();
			}
			zin.close();
			// With temp.zip gone, isComplete no longer subtracts it from the entry count.
			getTempZipFile().delete();
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean isInsideDirectory(File dir, File target)
			throws IOException {
		// The trailing separator stops a sibling folder from matching by prefix; for example, base
		// "Cards" would otherwise accept "Cards_old/x".
		String base = dir.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(base);
	}

	public long getId() {
		return id;
	}
}
