/*
 * Represents a feed post published by a page. It extends TrendingWork with the post's id on that
 * service, its publisher profile and a URL to open. fromJson reads a JSON post, fills in defaults
 * for optional keys, and parses an attached update through ErpUpdate.fromJson.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedPost extends TrendingWork {

	String facebookPostId;
	PageProfile publisher;
    String urlToOpen;

    public String getFacebookPostId() {
		return facebookPostId;
	}

    public String getUrlToOpen() {
        return urlToOpen;
    }

    public FeedPost(long serverId, String uniqueId, String caption, FontCategory captionLanguage,
					int numOfFavorites, boolean favorite, boolean isVerified, boolean hasTransparency,
                    boolean showInGifFeedOnly, boolean isPinned,
                    ErpUpdate erpUpdate, JSONObject originalImageParcelable, JSONObject thumbnailImageParcelable,
                    String hashtags,
                    String readMoreButtonText, String readMoreUrlToOpen,
                    PageProfile publisher, String facebookPostId, String urlToOpen) {
		super(serverId, uniqueId, caption, captionLanguage, numOfFavorites, favorite, isVerified,
                hasTransparency, showInGifFeedOnly, isPinned, erpUpdate, originalImageParcelable,
                thumbnailImageParcelable, hashtags, readMoreButtonText, readMoreUrlToOpen);
        this.facebookPostId = facebookPostId;
		this.publisher = publisher;
        this.urlToOpen = urlToOpen;
	}

	/**
	 * Required keys are id, uniqueId, caption, captionLanguage, numberOfFavorites, originalImage,
	 * thumbnailImage, hashtags and facebookPostId. Missing any of them throws JSONException.
	 */
	public static FeedPost fromJson(JSONObject jsonObj, PageProfile pageProfile, boolean favorite)
		throws JSONException {
        boolean isVerified = false, hasTransparency = false;
        // isVerified and hasTransparency default to false when the key is absent. A present key
        // that is not a boolean throws.
        if(jsonObj.has("isVerified")) {
            isVerified = jsonObj.getBoolean("isVerified");
        }
        if(jsonObj.has("hasTransparency")) {
            hasTransparency = jsonObj.getBoolean("hasTransparency");
        }
        ErpUpdate linkedErpUpdate = null;
        // The update is parsed only when the key holds a non-null value. A bad linked update
        // throws and fails the whole post.
        if(jsonObj.has("linkedErpUpdate") && !jsonObj.isNull("linkedErpUpdate")) {
            linkedErpUpdate = ErpUpdate.fromJson(jsonObj.optJSONObject("linkedErpUpdate"));
        }
        String readMoreButtonText = null, readMoreUrlToOpen = null;
        // Without the key, both read-more fields stay null rather than becoming an empty string.
        readMoreButtonText = jsonObj.optString("readMoreButtonText", null);
        readMoreUrlToOpen = jsonObj.optString("readMoreUrlToOpen", null);
		// Whether the post is a local favourite comes from the caller (the favourites store), not
		// from the JSON.
		return new FeedPost(jsonObj.getLong("id"), jsonObj.getString("uniqueId"), jsonObj.getString("caption"),
                FontCategory.fromName(jsonObj.getString("captionLanguage")),
                jsonObj.getInt("numberOfFavorites"), favorite, isVerified, hasTransparency,
                jsonObj.optBoolean("showInGifFeedOnly", false), jsonObj.optBoolean("isPinnedPost", false),
                linkedErpUpdate, jsonObj.getJSONObject("originalImage"), jsonObj.getJSONObject("thumbnailImage"),
                jsonObj.getString("hashtags"), readMoreButtonText, readMoreUrlToOpen,
                pageProfile, jsonObj.getString("facebookPostId"), jsonObj.optString("urlToOpen", "https://www.facebook.com"));
	}
}
