/*
 * Models one server-sent update and turns it into a system notification. fromJson reads the common
 * keys plus the one key that matches the update type, and the constructor stores them and derives
 * imageUrl from the thumbnail object. The thumbnail is cached as a PNG named after the update id
 * in the updates directory. It is downloaded only when that file is missing and is always read
 * back from it. showNotificationAsync loads the thumbnail on a pool thread, then posts a
 * big-picture notification whose tap opens MainActivity. Equality and hashing go by id alone.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import android.support.v4.app.NotificationCompat;

public class ErpUpdate {

    /**
     * Used both to create the channel and to build each notification, so the two always refer to
     * the same channel.
     */
    static final String NOTIFICATION_CHANNEL_ID = "updates";

    protected long updateId;
    protected ErpUpdateType type;
    protected String primaryActionText;
    protected String title;
    protected String description;
    /**
     * fromJson sets this only for NEW_TEMPLATE_AVAILABLE and leaves -1 otherwise. clipArtCategory,
     * quoteCategory and pagePostId follow the same rule for their own types, and appPackageName
     * and websiteUrl stay null unless their type matches.
     */
    protected long templateCategory;
    protected String appPackageName;
    protected String websiteUrl;
    protected long clipArtCategory;
    protected long quoteCategory;
    protected int minVersionCode;
    protected int maxVersionCode;
    protected long maxDate;
    protected Size displayMode;
    protected long pagePostId;
    /**
     * fromJson always passes false here.
     */
    protected boolean dismissed;
    protected String imageUrl;
    protected boolean doActionDirectly;
    /**
     * Decides which extra the notification's tap intent carries: the update id for DEFAULT, the
     * timing name otherwise.
     */
    protected TimingMethod timingMethod;
    /**
     * Holds the thumbnailImage object handed to the constructor, not the whole update record.
     */
    protected JSONObject json;

    public long getId() {
        return updateId;
    }

    public ErpUpdateType getType() {
        return type;
    }

    public String getPrimaryActionText() {
        return primaryActionText;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getTemplateCategory() {
        return templateCategory;
    }

    public long getClipArtCategory() {
        return clipArtCategory;
    }

    public long getQuoteCategory() {
        return quoteCategory;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public int getMaxVersionCode() {
        return maxVersionCode;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ErpUpdate(long updateId, ErpUpdateType type, String title, String description,
                     String primaryActionText, long templateCategory, String appPackageName,
                     String websiteUrl, long clipArtCategory, long quoteCategory, long pagePostId,
                     int minVersion, int maxVersion, long maxDate, boolean dismissed,
                     JSONObject json, TimingMethod timingMethod, boolean doActionDirectly) {
        this.updateId = updateId;
        this.type = type;
        this.title = title;
        this.description = description;
        this.primaryActionText = primaryActionText;
        this.templateCategory = templateCategory;
        this.appPackageName = appPackageName;
        this.websiteUrl = websiteUrl;
        this.clipArtCategory = clipArtCategory;
        this.quoteCategory = quoteCategory;
        this.pagePostId = pagePostId;
        this.minVersionCode = minVersion;
        this.maxVersionCode = maxVersion;
        this.maxDate = maxDate;
        this.dismissed = dismissed;
        this.doActionDirectly = doActionDirectly;
        this.timingMethod = timingMethod;

        // A missing or non-string "url" is only printed, so the update is still built with
        // imageUrl left null.
        try {
            parseJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void parseJson(JSONObject json) throws JSONException {
        // Stored before "url" is read, so the object is kept even when that read throws.
        this.json = json;
        String url = json.getString("url");
        if(url.startsWith("/"))
            this.imageUrl = ApiClient.tamilBaseUrl + url;
        else this.imageUrl = url;
    }

    @Override
    public boolean equals(Object o) {
        // A Long with the same id also counts as equal. hashCode returns the boxed id's hash, so
        // an ErpUpdate and its Long id hash alike.
        if(o instanceof ErpUpdate) {
            return ((ErpUpdate)o).getId() == getId();
        } else if(o instanceof Long) {
            return getId() == (Long)o;
        } else {
            logError("ErpUpdate equals, this should not happen");
            throw new RuntimeException("ErpUpdate equals, this should not happen : " +this+",, "+o);
        }
    }

    @Override
    public int hashCode() {
        return Long.valueOf(updateId).hashCode();
    }

    @Override
    public String toString() {
        return updateId+" --- "+description+" --  -- "+title+" ,, "+displayMode+" ,, "+(type)+" ,, "+maxDate;
    }

    /**
     * The catch on Throwable swallows every failure, including one from a null bitmap or from
     * compress, so a caller cannot tell whether the file was written.
     */
    public void saveThumbnail(Bitmap thumbnail) {
        try {
            FileOutputStream out = null;
            try {
                // The directory is created first because FileOutputStream throws
                // FileNotFoundException when its parent folder does not exist.
                getThumbnailDirectory().mkdirs();
                out = new FileOutputStream(getThumbnailFile().getAbsolutePath());
                thumbnail.compress(Bitmap.CompressFormat.PNG,100,out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try{
                    if(out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public File getThumbnailDirectory() {
        return FileUtils.getUpdatesDir();
    }
    public File getThumbnailFile() {
        return new File(getThumbnailDirectory().getAbsolutePath(), getThumbnailFileName());
    }
    /**
     * For example id 42 gives "thumb_42.png", so each update has exactly one cache file.
     */
    public String getThumbnailFileName() {
        return "thumb_"+updateId+".png";
    }
		
	/**
	 * Works cache-first: it downloads only when the file is missing, then always decodes the file
	 * at sizeMedium rather than returning the downloaded bitmap. An IOException from the download
	 * returns null at once. A null download leaves no file, and the result then depends on
	 * loadThumbnailFile.
	 */
	public Bitmap loadThumbnail(Context context) {
		Bitmap thumb = null;
                if(!getThumbnailFile().exists()){
                        try {
                            thumb = Downloader.downloadBitmap(getImageUrl());
                            if(thumb!=null){
                            saveThumbnail(thumb);
                            
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                }
                logError("Getting getThumbnailSync for "+getThumbnailFile().getAbsolutePath());
		thumb = ThumbnailLoader.loadThumbnailFile(context, getThumbnailFile(), true, ThumbnailLoader.ThumbnailSizes.sizeMedium);
		return thumb;
	}
	
	/**
	 * Runs loadThumbnail on AsyncTask.THREAD_POOL_EXECUTOR, so several updates load in parallel.
	 * The result reaches the listener through onPostExecute: onLoaded for a bitmap, onFailed for
	 * null.
	 */
	public void loadThumbnailAsync(final Context context, final ThumbnailLoader.ThumbnailLoadListener listener) {
		new BackgroundTask(){
			@Override
			protected Object doInBackground(Object[] params) {
				return loadInBackground((String[]) params);
			}
			@Override
			protected void onPostExecute(Object result) {
				deliverResult((Bitmap) result);
			}
			protected Bitmap loadInBackground(String... arg0) {
				return loadThumbnail(context);
			}
	        @Override
	        protected Executor getExecutor() {
	        	return AsyncTask.THREAD_POOL_EXECUTOR;
	        }
	        protected void deliverResult(Bitmap thumb) {
		        // A cancelled task calls neither listener method.
		        if(!isCancelled()) {
		            if (thumb != null) {
		            	listener.onLoaded(thumb);
		            } else {
		            	listener.onFailed();
		            }
		        }
			}
		}.executeTask(new String[0]);
	}

    /**
     * thumb may be null when showNotificationAsync's onFailed path calls this. The summary text is
     * the description with its HTML stripped, while the content text gets the raw description.
     */
    protected void showNotification(Context context, Bitmap thumb) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(getTitle());
        bigPictureStyle.setSummaryText(Html.fromHtml(getDescription()).toString());
        bigPictureStyle.bigPicture(thumb);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // With timing MORNING the intent carries "INCOMING_ERP_UPDATE_TIMING_METHOD" = "MORNING"
        // and no update id; only DEFAULT carries the id.
        if(timingMethod == TimingMethod.DEFAULT)
            resultIntent.putExtra("INCOMING_ERP_UPDATE_ID", getId());
        else
            resultIntent.putExtra("INCOMING_ERP_UPDATE_TIMING_METHOD", timingMethod.toString());
        // The request code follows the notification id, so each update keeps its own
        // PendingIntent and its own extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int)getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 a notification shows only on a channel of the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same settings changes nothing, so
            // this can run on every notification.
            mNotifyMgr.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Build the notification, setting the style and the pending intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle((CharSequence)getTitle())
                .setContentText(getDescription())
                .setStyle(bigPictureStyle)
                .setSound(soundUri)
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true).setOngoing(false);
        builder.setContentIntent(pIntent);
        // The notification id and the request code both come from (int)getId(). A long id beyond
        // int range is truncated, so ids that differ by a multiple of 2^32 replace each other's
        // notification.
        mNotifyMgr.notify((int)getId(), builder.build());
    }

    /**
     * Whether or not the image loads, a notification is posted; a failed load only drops the
     * picture.
     */
    public void showNotificationAsync(final Context context) {

        loadThumbnailAsync(context, new ThumbnailLoader.ThumbnailLoadListener(){
            @Override
            public void onLoaded(Bitmap thumb) {
                showNotification(context, thumb);
            }

            @Override
            public void onFailed() {
                logError("onFileIconLoadingError, showing notification without id");
                showNotification(context, null);
            }
        });
    }

    /**
     * Update kinds the server can send. fromString maps the spaced wire names and sends any
     * unknown name to OTHER.
     */
    public enum ErpUpdateType {
        OPEN_CUSTOM_APP_IN_PLAY_STORE,
        NEW_TEMPLATE_AVAILABLE,
        OPEN_CUSTOM_WEBSITE_IN_BROWSER,
        OTHER,
        NEW_CLIP_ART_AVAILABLE,
        NEW_QUOTE_AVAILABLE,
        NEW_PAGE_POST_AVAILABLE;

        /**
         * Matching ignores case, so "new quote available" gives NEW_QUOTE_AVAILABLE. A null
         * argument throws a NullPointerException from toUpperCase.
         */
        public static ErpUpdateType fromString(String str) {
            switch(str.toUpperCase()) {
                case "OPEN CUSTOM APP IN PLAY STORE" : return OPEN_CUSTOM_APP_IN_PLAY_STORE;
                case "NEW TEMPLATE AVAILABLE" : return NEW_TEMPLATE_AVAILABLE;
                case "OPEN CUSTOM WEBSITE IN BROWSER" : return OPEN_CUSTOM_WEBSITE_IN_BROWSER;
                case "NEW CLIP ART AVAILABLE" : return NEW_CLIP_ART_AVAILABLE;
                case "NEW QUOTE AVAILABLE" : return NEW_QUOTE_AVAILABLE;
                case "NEW PAGE POST AVAILABLE" : return NEW_PAGE_POST_AVAILABLE;
            }
            return OTHER;
        }

        /**
         * Each value's string maps back to the same value through fromString. "Other" is unmatched
         * and falls through to OTHER.
         */
        public String toString() {
            switch(this) {
                case OPEN_CUSTOM_APP_IN_PLAY_STORE : return "Open Custom App In Play Store";
                case NEW_TEMPLATE_AVAILABLE : return "New Template Available";
                case OPEN_CUSTOM_WEBSITE_IN_BROWSER : return "Open Custom Website In Browser";
                case OTHER : return "Other";
                case NEW_CLIP_ART_AVAILABLE : return "New Clip Art Available";
                case NEW_QUOTE_AVAILABLE : return "New Quote Available";
                case NEW_PAGE_POST_AVAILABLE : return "New Page Post Available";
            }
            return null;
        }
    }

    /**
     * When a notification is meant to act: MORNING, EVENING or DEFAULT.
     */
    public enum TimingMethod {
        MORNING,
        EVENING,
        DEFAULT;

        /**
         * Any text other than morning or evening, in any case, gives DEFAULT. That includes
         * "DEFAULT" itself and an empty string.
         */
        public static TimingMethod fromString(String str) {
            switch(str.toUpperCase()) {
                case "MORNING" : return MORNING;
                case "EVENING" : return EVENING;
            }
            return DEFAULT;
        }

        /**
         * These strings are what showNotification puts in the intent extra, and fromString reads
         * them back.
         */
        public String toString() {
            switch(this) {
                case MORNING : return "MORNING";
                case EVENING : return "EVENING";
                case DEFAULT : return "DEFAULT";
            }
            return null;
        }
    }

    public static void logError(String msg) {
        AppUtils.logValues("ErpUpdate", msg);
    }

    /**
     * Builds an update from one JSON object. The keys type, id, title, description,
     * primaryActionText, minimumAppVersionCode, maximumAppVersionCode, maxDateInUtcMilliseconds
     * and thumbnailImage are required, and a missing one throws JSONException. timingMethod and
     * doActionDirectly are optional.
     */
    public static ErpUpdate fromJson(JSONObject json) throws JSONException {
        ErpUpdateType type = ErpUpdateType.fromString(json.getString("type"));

        TimingMethod timingMethod = TimingMethod.fromString(json.optString("timingMethod", "DEFAULT"));
        String websiteUrl = null;
        String appPackage = null;
        long templateCategory = -1;
        long clipArtCategory = -1;
        long quoteCategory = -1;
        long pagePostId = -1;
        // Only the key for the parsed type is read. For example "Open Custom Website In Browser"
        // reads websiteLinkToOpen and leaves the four ids at -1 and appPackage null. OTHER reads
        // no extra key.
        switch(type) {
            case OPEN_CUSTOM_APP_IN_PLAY_STORE : appPackage = json.getString("appPackageNameToOpen"); break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER : websiteUrl = json.getString("websiteLinkToOpen"); break;
            case NEW_TEMPLATE_AVAILABLE: templateCategory = json.getLong("templateCategoryToDownload"); break;
            case NEW_CLIP_ART_AVAILABLE: clipArtCategory = json.getLong("clipArtCategoryToDownload"); break;
            case NEW_QUOTE_AVAILABLE: quoteCategory = json.getLong("quoteCategoryToShow"); break;
            case NEW_PAGE_POST_AVAILABLE: pagePostId = json.getLong("facebookPageToShow"); break;
        }
        return new ErpUpdate(json.getLong("id"), type,
                json.getString("title"),
                json.getString("description"),
                json.getString("primaryActionText"),
                templateCategory,
                appPackage,
                websiteUrl,
                clipArtCategory,
                quoteCategory,
                pagePostId,
                json.getInt("minimumAppVersionCode"),
                json.getInt("maximumAppVersionCode"),
                json.getLong("maxDateInUtcMilliseconds"),
                false,
                json.getJSONObject("thumbnailImage"),
                timingMethod, json.optBoolean("doActionDirectly", false));
    }
}
