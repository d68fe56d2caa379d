/*
 * Runs one background pass over the repository's shortcut tagged images, fetching each missing one
 * (or every one when forced) and reporting to the optional listener on the main thread.
 * doInBackground collects the failed ids and returns null or an error text; onProgressUpdate and
 * onPostExecute hand these to the listener.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Downloads the shortcut tagged images (the memes the start-new-editor dialog offers, which opens
 * only those whose file exists) into their files in the background. The editor starts it once the
 * tagged-image tags are refreshed.
 */
public class TaggedImageDownloader {

    /**
     * force downloads the images already on disk again. The listener, when not null, hears the
     * progress in percent after each image, then onSuccess, or onFailure naming the images that
     * could not be downloaded.
     */
    public static void startDownload(final Context context, final boolean force,
                                     final BackgroundFrameCategory.DownloadListener listener) {
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                ArrayList<TaggedImage> images = TaggedImageRepository.getInstance(context).getShortcutTaggedImages();
                ArrayList<String> failed = new ArrayList<>();
                int done = 0;
                for (TaggedImage image : images) {
                    if (force || !image.isDownloaded()) {
                        // a missing file makes getOriginalImageSync download and save the original
                        image.getFile().delete();
                        if (image.getOriginalImageSync(context) == null) {
                            failed.add(image.getUniqueId());
                        }
                    }
                    // Skipped images are counted too, so progress always reaches 100: with 4
                    // images it reports 25, 50, 75, 100; an empty list publishes nothing and ends
                    // in success.
                    publishProgress(++done * 100 / images.size());
                }
                // null is the success signal onPostExecute checks; the failure text lists every
                // failed unique id.
                return failed.isEmpty() ? null : "Failed to download tagged images : " + failed;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                if (listener != null) {
                    listener.onProgress((Integer) values[0]);
                }
            }

            @Override
            protected void onPostExecute(Object error) {
                if (listener != null) {
                    if (error == null) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure((String) error);
                    }
                }
            }

            @Override
            protected Executor getExecutor() {
                return ExecutorType.serial;
            }
        }.start();
    }
}
