/*
 * Keeps one process-wide instance that wraps a database of exported editor images and does the
 * work around it. It exports the editor's bitmap to a named file and row, deletes files and rows,
 * syncs favorite counts and captions, and posts an image to or withdraws it from the server's
 * trending list. Export and delete run on BackgroundTask with SERIAL_EXECUTOR and report through
 * the callback interfaces declared here. Each write that adds or removes an image file is followed
 * by a media scan of its path. Editor scaling lives in two preferences: a stored level, worked out
 * from screen height when unset, and an on/off flag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Process-wide access to exported editor images held in ExportedEditorImageDataSource. Also
 * handles editor scaling preferences and trending submission.
 */
public class EditorImageManager {

    /**
     * Opened once in the constructor; every data method below reads or writes through it.
     */
    private ExportedEditorImageDataSource database = null;
    public Context context;
    /**
     * Holds a long level; a stored 0 means no level has been computed yet.
     */
    public static String lastUsedScalingKey = "LAST_USED_SCALING_IN_EDITOR";
    public static String useScalingKey = "USE_SCALING_IN_EDITOR";
    public static EditorImageManager instance = null;

    private EditorImageManager(Context context) {
        // The instance outlives any screen, so it holds the application context instead of the
        // Activity it was first called from.
        if (context instanceof Activity)
            context = context.getApplicationContext();

        this.context = context;
        database = new ExportedEditorImageDataSource(context);
        database.open();
    }

    /**
     * The first call's context is the one kept; later calls return the same instance and ignore
     * their argument.
     */
    public static EditorImageManager getInstance(Context context) {
        if (EditorImageManager.instance != null) {
            return EditorImageManager.instance;
        } else {
            EditorImageManager.instance = new EditorImageManager(context);
            return EditorImageManager.instance;
        }
    }

    public ExportedEditorImage getImageById(long id) {
        return database.getById(id);
    }

    public ArrayList<ExportedEditorImage> getAllImages() {
        return database.getAll();
    }

    /**
     * A null or empty array does nothing. Each element needs uniqueIdInDevice and
     * numberOfFavorites. If one lacks them, the JSONException leaves this loop, and updates
     * already made for earlier elements stay in place.
     */
    public void updateFavoritesFromJson(JSONArray favoritesJson) throws JSONException {
        if (favoritesJson != null && favoritesJson.length() != 0) {
            for (int i = 0; i < favoritesJson.length(); i++) {
                JSONObject favJson = favoritesJson.getJSONObject(i);
                setNumberOfFavorites(favJson.getString("uniqueIdInDevice"), favJson.getInt("numberOfFavorites"));
            }
        }
    }

    public void setNumberOfFavorites(String uniqueIdInDevice, int numberOfFavorites) {
        database.updateFavorites(uniqueIdInDevice, numberOfFavorites);
    }

    public void updateImageTags(ExportedEditorImage image, String caption, FontCategory captionLanguage, ArrayList<HashTag> tags) {
        database.updateCaption(image, caption, captionLanguage, tags);
    }

    /**
     * With trending true, uploads the image as a multipart form. With false, sends a JSON request
     * to withdraw it. The local trending flag changes only in onSuccess, so a failed request
     * leaves the database as it was. Either way the outcome reaches the caller's callback.
     */
    public void submitExportedImage(final ExportedEditorImage image, final boolean trending, final TrendingExportCallback callback) {
        if (trending) {
            ApiClient.MultipartObjectApiCallback request = new ApiClient.MultipartObjectApiCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    log("onApiRequestDone : " + json);
                    // Here trending is always true, because this branch runs only when it is set.
                    database.updateTrending(image, trending);
                    callback.onSuccess();
                }

                @Override
                public void onError(String errorMessage) {
                    log("onApiRequestError : " + errorMessage);
                    callback.onError(errorMessage);
                }

                @Override
                public void onDone(String s) {
                    log("onApiRequestAlways : " + s);
                }

                @Override
                public RequestBody createRequestBody() {
                    // The quality comes from isTransparent, while the format below comes from
                    // isPng. For PNG, Bitmap.compress ignores quality, but the chosen value is
                    // still reported in the quality form field.
                    int quality = (image.isTransparent() ? 6 : 80);
                    // The bitmap is loaded at the XL thumbnail size, so the width, height and
                    // orientation sent describe that size and not the saved file's.
                    Bitmap bitmap = image.loadBitmap(context, ThumbnailLoader.ThumbnailSizes.sizeXL);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    try {
                        if (image.isPng()) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                        }
                    } catch (Exception e) {
                        // If compress throws, bos keeps whatever was written before the failure,
                        // possibly nothing, and the request is still built and sent with that
                        // data.
                        e.printStackTrace();
                    }

                    ArrayList<HashTag> imageTags = image.getTags();
                    // Every tag on the image goes into the hashtags field; only the trending ones
                    // go into hashtagsToInsert.
                    String imageHashtags = HashtagManager.joinHashtags(imageTags);
                    ArrayList<HashTag> hashtagsToBeInserted = new ArrayList<>();

                    // Add the trending ones to the HashtagUtils
                    for (HashTag tag : imageTags) {
                        if (tag.isTrending()) {
                            hashtagsToBeInserted.add(tag);
                            // Registering the tag locally happens while the body is built, so it
                            // takes effect even if the upload later fails.
                            HashtagManager.getInstance(context).addHashtag(tag);
                        }
                    }

                    // Orientation uses a strict greater-than, so a square image counts as
                    // portrait: 1080x1080 gives portrait, 1081x1080 gives landscape.
                    // hasTransparency follows isPng. The device id, secret and registration code
                    // identify the sender to the endpoint.
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("hashtags", imageHashtags)
                            .addFormDataPart("hashtagsToInsert", HashtagManager.joinHashtags(hashtagsToBeInserted))
                            .addFormDataPart("caption", image.getCaption())
                            .addFormDataPart("captionLanguage", image.getLanguage().toString())
                            .addFormDataPart("setAsTrending", String.valueOf((trending ? 1 : 0)))
                            .addFormDataPart("hasTransparency", String.valueOf((image.isPng() ? 1 : 0)))
                            .addFormDataPart("width", String.valueOf(bitmap.getWidth()))
                            .addFormDataPart("height", String.valueOf(bitmap.getHeight()))
                            .addFormDataPart("quality", String.valueOf(quality))
                            .addFormDataPart("orientation", (bitmap.getWidth() > bitmap.getHeight()
                                    ? "landscape"
                                    : "portrait"))
                            .addFormDataPart("exportedEditorImageUniqueId", image.getName())
                            .addFormDataPart("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId())
                            .addFormDataPart("deviceSecret", UserRegistrationManager.getInstance(context).getDeviceSecret())
                            .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(context).getUserRowId()));

                    // The file part is named and typed after the encoding used above.
                    String imageFileName = image.isPng() ? "image.png" : "image.jpg";

                    // The file part carries bos's bytes with a name and MIME type that match the
                    // format chosen for compress.
                    builder.addFormDataPart("file", imageFileName,
                            RequestBody.create(MediaType.parse(image.isPng() ? "image/png" : "image/jpeg"),
                                    bos.toByteArray()));

                    return builder.build();
                }

                @Override
                public ApiClient.ApiEndpoint getEndpoint() {
                    log("getApiRequestEndPoint : " + ApiClient.ApiEndpoint.ADD_EXPORTED_IMAGE_AS_TRENDING.toString());
                    return ApiClient.ApiEndpoint.ADD_EXPORTED_IMAGE_AS_TRENDING;
                }
            };

            // Sends the request; the callbacks above run when the response comes back.
            ApiClient.startMultipartApiRequest(request);
        } else {
            // Withdrawal sends no image, only the image's name and the device credentials as JSON.
            ApiClient.ApiRequestCallback request = new ApiClient.ApiRequestCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    log("onApiRequestDone : " + json);
                    // Clears the trending flag in the database only after the server has confirmed
                    // the withdrawal.
                    database.updateTrending(image, false);
                    callback.onSuccess();
                }

                @Override
                public void onError(String errorMessage) {
                    log("onApiRequestError : " + errorMessage);
                    callback.onError(errorMessage);
                }

                @Override
                public void onDone(String s) {
                    log("onApiRequestAlways : " + s);
                }

                @Override
                public JSONObject getParams() throws JSONException {
                    // setAsTrending goes out as a JSON boolean here, while the multipart branch
                    // sends it as the string 1 or 0.
                    JSONObject json = new JSONObject();
                    json.put("setAsTrending", false);
                    json.put("exportedEditorImageUniqueId", image.getName());
                    json.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                    json.put("deviceSecret", UserRegistrationManager.getInstance(context).getDeviceSecret());
                    json.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(context).getUserRowId()));
                    return json;
                }

                @Override
                public ApiClient.ApiEndpoint getEndpoint() {
                    return ApiClient.ApiEndpoint.REMOVE_EXPORTED_IMAGE_FROM_TRENDING;
                }
            };

            ApiClient.startJsonApiRequest(request);
        }
    }

    public long getScalingLevel() {
        // The stored long is narrowed to int.
        int level = (int) AppUtils.getLongPreference(context, lastUsedScalingKey, 0);

        // A stored 0 means no level has been chosen yet. Stored levels skip this block, including
        // a level of 1 written by setUseScalingInEditor.
        if (level == 0) {
            level = 6;

            int screenHeightInPx = FbbApplication.getDisplayMetrics().heightPixels;

            // Taller screens get lower levels. For example, 1800 px gives 1, 1500 gives 3, 1300
            // gives 4, 1100 gives 5, and anything under 1000 keeps the default 6. Level 2 is never
            // chosen here.
            if (screenHeightInPx >= 1700) {
                level = 1;
            } else if (screenHeightInPx >= 1400 && screenHeightInPx < 1700) {
                level = 3;
            } else if (screenHeightInPx >= 1200 && screenHeightInPx < 1400) {
                level = 4;
            } else if (screenHeightInPx >= 1000 && screenHeightInPx < 1200) {
                level = 5;
            }

            // Storing the computed level means later calls return it without reading the screen
            // size again.
            setScalingLevel(level);

            log("screenHeightInPx : " + screenHeightInPx + " => " + level);
        }

        return level;
    }

    public void setScalingLevel(long scalingLevel) {
        AppUtils.putLongPreference(context,
                lastUsedScalingKey, scalingLevel);

    }

    /**
     * Level 1 or below gives 1.0. Above that, the result is 1 + level/20: level 3 gives 1.15 and
     * level 6 gives 1.3. The float cast keeps 3/20 from becoming 0.
     */
    public float getScalingFactor(int scalingLevel) {
        float scalingFactor = 1;
        if (scalingLevel > 1) scalingFactor = 1 + ((float) scalingLevel / (float) 20);
        return scalingFactor;
    }

    public boolean isUseScalingInEditor() {
        return AppUtils.getBooleanPreference(context,
                useScalingKey, true);
    }

    public void setUseScalingInEditor(boolean useScaling) {
        // Only when scaling goes from on to off is the level reset to 1, which gives a factor of
        // 1.0. Turning it back on keeps that stored 1 rather than recomputing.
        if (!useScaling && isUseScalingInEditor()) {
            setScalingLevel(1);
        }

        AppUtils.putBooleanPreference(context, useScalingKey, useScaling);
    }

    /**
     * Returns either an ExportedEditorImage or an error String, and exportEditorImage tells them
     * apart with instanceof. Names are a random prefix plus epoch seconds mod 100000, for example
     * 1700000123 → 123.
     */
    public Object exportEditorAsImage(boolean hasTransparency, Bitmap image) {
        // Transparent exports get the eipng prefix; the two prefixes differ in the count passed to
        // randomSuffixedId.
        String prefix = (hasTransparency ? AppUtils.randomSuffixedId("eipng", 2)
                : AppUtils.randomSuffixedId("ei", 5));
        String imageName = prefix + (AppUtils.currentTimeMillis() / 1000) % 100000;
        Object finalResult = null;

        // A null bitmap returns the error text without touching the database or disk.
        if (image == null) {
            finalResult = "Error exporting editor as image";
        } else {
            // Inserts the row first, then writes the bitmap to disk under the same name, then asks
            // the media scanner to index the new file.
            ExportedEditorImage result = database.insert(imageName,
                    Size.getSize(image), false);
            result.saveImage(image, context, imageName);

            scanMediaFiles(new String[]{result.getImageFile().getAbsolutePath()});

            finalResult = result;
        }

        return finalResult;
    }

    /**
     * Asks the editor for a bitmap asynchronously, then runs the save on a background task. A
     * success delivers the new image to the callback, and any other result goes to onError as
     * text.
     */
    public void exportEditorImage(final EditorCore editor, final ExportImageCallback callback) {
        editor.exportAsBitmap(new ThumbnailLoader.ThumbnailLoadListener() {
            @Override
            public void onLoaded(final Bitmap bitmap) {
                // Exporting writes a file and a database row, so it runs on BackgroundTask instead
                // of inside the bitmap callback.
                new BackgroundTask() {

                    @Override
                    protected Executor getExecutor() {
                        return SERIAL_EXECUTOR;
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // The empty File array passed to execute arrives here. exportImage ignores
                        // it and works only from the captured bitmap.
                        return exportImage((File[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // exportEditorAsImage returns either an ExportedEditorImage or an error
                        // String, so the last branch passes that String's text to onError.
                        if (result == null) {
                            callback.onError("Error exporting image");
                        } else if (result instanceof ExportedEditorImage) {
                            callback.onSuccess((ExportedEditorImage) result);
                        } else {
                            callback.onError(result.toString());
                        }
                    }

                    protected Object exportImage(File... files) {

                        return exportEditorAsImage((editor.isTransparentBackground()), bitmap);
                    }
                }.execute(new File[0]);
            }

            @Override
            public void onFailed() {
                // captureEditor may return null. exportEditorAsImage then returns an error String,
                // which reaches onError.
                final Bitmap bitmap = editor.captureEditor();
                // Same save-and-dispatch path as onLoaded, but with the bitmap captured directly
                // from the editor.
                new BackgroundTask() {

                    @Override
                    protected Executor getExecutor() {
                        return SERIAL_EXECUTOR;
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return exportImage((File[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if (result == null) {
                            callback.onError("Error exporting image, bitmap is null");
                        } else if (result instanceof ExportedEditorImage) {
                            callback.onSuccess((ExportedEditorImage) result);
                        } else {
                            callback.onError(result.toString());
                        }
                    }

                    protected Object exportImage(File... files) {

                        return exportEditorAsImage((editor.isTransparentBackground()), bitmap);
                    }
                }.execute(new File[0]);
            }
        });
    }

    /**
     * A file that is already gone counts as deleted, so its row is still removed. If the file
     * exists and cannot be deleted, the method returns false and the row stays.
     */
    public boolean deleteExportedImage(ExportedEditorImage image) {
        boolean status = true;
        File file = image.getImageFile();

        if ((!file.exists() || file.delete())) {
            database.delete(image);

            // Rescanning the deleted path lets the media scanner drop the stale entry.
            scanMediaFiles(new String[]{image.getImageFile().getAbsolutePath()});
        } else {
            status = false;
        }

        return status;
    }

    /**
     * Runs deleteExportedImage on BackgroundTask with SERIAL_EXECUTOR and reports its Boolean
     * through DeleteCallback.
     */
    public void deleteImageAsync(final ExportedEditorImage image, final DeleteCallback callback) {
        new BackgroundTask() {

            @Override
            protected Executor getExecutor() {
                return SERIAL_EXECUTOR;
            }

            @Override
            protected Object doInBackground(Object[] fileObjects) {
                return deleteImage((File[]) fileObjects);
            }

            @Override
            protected void onPostExecute(Object result) {
                // The Boolean from deleteImage is unboxed in notifyResult: true calls onSuccess,
                // false calls onError.
                notifyResult((Boolean) result);
            }

            protected Boolean deleteImage(File... attachedFiles) {
                return deleteExportedImage(image);
            }

            protected void notifyResult(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }


        }.execute(new File[0]);
    }

    public interface DeleteCallback {
        void onSuccess();

        void onError();
    }

    public void scanMediaFiles(String[] filePaths) {
        try {
            // A null MIME type list lets the scanner infer types from file extensions. Both
            // Exception and Error are caught, so a scan failure never reaches the export or delete
            // that asked for it.
            MediaScannerConnection.scanFile(context, filePaths, null, new ScanCompletedListener());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public interface ExportImageCallback {
        void onError(String msg);

        void onSuccess(ExportedEditorImage exportedImage);

    }

    public interface TrendingExportCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

    /**
     * Only logs the scanned path and the content Uri the scanner assigned.
     */
    class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {
            log("Scan Completed : " + path + " -- " + uri);
        }
    }

    public void log(String msg) {
        AppUtils.logValues(getClass().getSimpleName(), new String[]{msg});

    }

}
