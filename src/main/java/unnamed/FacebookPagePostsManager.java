/*
 * Loads pages of feed posts from a server and keeps a list of parent page profiles, all in one
 * process-wide instance. A first-page request resets the paging state and clears the posts, and
 * can also fetch the profile list, which is cached in preferences and restored at start-up. Later
 * requests append the next page until the server-reported page count runs out. Profiles are set
 * before posts are parsed, because each post is linked to its parent profile by id and marked as
 * favorite or not. Paging fields change only inside response handlers, so they describe the last
 * response received.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPagePostsManager {

    public Context context;
    public static FacebookPagePostsManager instance = null;
    /**
     * Zero-based locally; the server counts pages from 1.
     */
    int pageIndex = 0;
    PageProfile parentPage;
    boolean showOnlyVerifiedPosts;
    /**
     * Static, so it is shared by every instance and reset only when the process ends. Until it is
     * true, each first-page request asks the server for the profile list.
     */
    static boolean facebookPageInfosLoaded = false;
    ArrayList<PageProfile> facebookPageInfos = new ArrayList<>();
    ArrayList<FeedPost> pagePosts = new ArrayList<>();
    /**
     * Starts at 0, so hasMorePages is false until a first page has loaded.
     */
    int totalNumberOfPages = 0;
    int totalNumberOfRows = 0;

    private FacebookPagePostsManager(Context context) {
        if (context instanceof Activity)
            context = context.getApplicationContext();

        this.context = context;
        // Runs before getInstance returns, so getFacebookPageInfos already holds any profiles
        // cached in an earlier process.
        initialize();
    }

    private void initialize() {

        // Create .nomedia file in the trending works directory so that images are not indexed here
        try {

            // The .nomedia marker keeps the media scanner from indexing images in this directory.
            File trendingDir = FileUtils.getTrendingWorksDir();

            if (!trendingDir.exists()) {
                trendingDir.mkdirs();
            }

            File nomediaFile = new File(trendingDir.getAbsolutePath(), ".nomedia");

            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Reads the JSON cached by loadFirstPagePosts. With none, or an empty string, the
            // profile list stays empty.
            String latestFacebookPageInfosJsonStr = AppUtils.getStringPreference(context,
                    "FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS_1", null);
            if (TextUtils.isEmpty(latestFacebookPageInfosJsonStr))
                return;
            JSONArray latestFacebookPageInfosJsonArray = new JSONArray(latestFacebookPageInfosJsonStr);
            setFacebookPageInfos(parseFacebookPageInfos(latestFacebookPageInfosJsonArray));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FacebookPagePostsManager getInstance(Context context) {
        if (FacebookPagePostsManager.instance != null)
            return FacebookPagePostsManager.instance;
        else {
            FacebookPagePostsManager.instance = new FacebookPagePostsManager(context);
            return FacebookPagePostsManager.instance;
        }
    }


    public boolean hasMorePages() {
        // Compares the zero-based index with the page count. With 3 pages, index 1 has more and
        // index 2 does not.
        return (pageIndex < (totalNumberOfPages - 1));
    }

    public ApiClient.JsonApiTask loadNextPagePosts(final PagePostsCallback callback) {
        // With no more pages, this returns null and sends nothing, so callers must check for null.
        if (hasMorePages()) {
            return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
                                                     @Override
                                                     public void onSuccess(JSONObject json) {
                                                         try {
                                                             JSONObject pager = json.getJSONObject("pager");

                                                             // Converts the server's 1-based index back to the
                                                             // local zero-based one: a reply for page 2 stores 1.
                                                             pageIndex = pager.getInt("pageIndex") - 1;
                                                             totalNumberOfRows = pager.getInt("totalNumberOfRows");
                                                             totalNumberOfPages = pager.getInt("totalNumberOfPages");

                                                             JSONArray postsJsonArray = json.getJSONArray("facebookPagePosts");
                                                             final ArrayList<FeedPost> pageNewPagePosts = parsePagePosts(postsJsonArray);

                                                             // New posts are appended to the shared list and also
                                                             // passed to the callback on their own.
                                                             pagePosts.addAll(pageNewPagePosts);

                                                             callback.onSuccess(pageNewPagePosts, totalNumberOfRows, totalNumberOfPages);
                                                         } catch (JSONException e) {
                                                             // A malformed reply is only printed; neither
                                                             // callback method is called.
                                                             e.printStackTrace();
                                                         }
                                                     }

                                                     @Override
                                                     public void onError(String errorMessage) {
                                                         log("onApiRequestError :" + errorMessage);
                                                         callback.onError(errorMessage);
                                                     }

                                                     @Override
                                                     public void onDone(String s) {
                                                         log("onApiRequestAlways :" + s);
                                                     }

                                                     @Override
                                                     public JSONObject getParams() throws JSONException {
                                                         JSONObject json = new JSONObject();

                                                         // Asks for the page after the current one in 1-based
                                                         // terms: index 0, the first page, requests page 2.
                                                         // The index moves only when the reply arrives, so
                                                         // two calls made before it both request the same
                                                         // page.
                                                         json.put("pageIndex", pageIndex + 1 + 1);
                                                         json.put("pageSize", 20);
                                                         json.put("showOnlyVerifiedPosts", showOnlyVerifiedPosts);

                                                         if (parentPage != null)
                                                             json.put("parentFacebookPage", parentPage.getId());

                                                         return json;
                                                     }

                                                     @Override
                                                     public ApiClient.ApiEndpoint getEndpoint() {
                                                         return ApiClient.ApiEndpoint.GET_FACEBOOK_PAGE_POSTS;


                                                     }
                                                 }
            );
        } else {
            return null;
        }
    }

    public ArrayList<FeedPost> getPagePosts() {
        return pagePosts;
    }

    public FeedPost getPagePostById(String postId) {
        for (FeedPost pagePost : pagePosts) {
            // Returns the first post whose id matches, or null if none is loaded.
            if (pagePost.getFacebookPostId().equals(postId)) return pagePost;
        }
        return null;
    }

    /**
     * Resets pager state only when a response arrives, storing the filter the request sent
     * (showOnlyVerifiedPosts=false) for later pages.
     */
    public ApiClient.JsonApiTask loadFirstPagePosts(final PageProfile pageInfo, final PagePostsCallback callback) {
        return ApiClient.startJsonApiRequest(new ApiClient.ApiRequestCallback() {
                                                 @Override
                                                 public void onSuccess(JSONObject json) {
                                                     // These resets happen when the response arrives, not
                                                     // when the request is sent. If parsing fails after
                                                     // the clear, the post list stays empty and the
                                                     // callback is not called.
                                                     parentPage = pageInfo;
                                                     showOnlyVerifiedPosts = false;
                                                     pageIndex = 0;
                                                     pagePosts.clear();

                                                     try {

                                                         JSONObject pager = json.getJSONObject("pager");

                                                         totalNumberOfRows = pager.getInt("totalNumberOfRows");
                                                         totalNumberOfPages = pager.getInt("totalNumberOfPages");


                                                         // The profile list comes back only when it was
                                                         // requested. Its version and JSON are cached under
                                                         // the keys that getParams and initialize read.
                                                         if (json.has("facebookPages")) {
                                                             facebookPageInfosLoaded = true;

                                                             JSONArray latestFacebookPageInfosJsonArray = json.getJSONArray("facebookPages");
                                                             long latestFacebookPageInfosVersion = json.getLong("facebookPagesVersion");


                                                             AppUtils.putLongPreference(context,
                                                                     "FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS_1", latestFacebookPageInfosVersion);

                                                             AppUtils.putStringPreference(context,
                                                                     "FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS_1", latestFacebookPageInfosJsonArray.toString());

                                                             // Profiles must be set before the posts below are
                                                             // parsed, so each post can find its parent page by
                                                             // id.
                                                             setFacebookPageInfos(parseFacebookPageInfos(latestFacebookPageInfosJsonArray));
                                                         }

                                                         JSONArray postsJsonArray = json.getJSONArray("facebookPagePosts");
                                                         final ArrayList<FeedPost> pageNewPagePosts = parsePagePosts(postsJsonArray);

                                                         pagePosts.addAll(pageNewPagePosts);

                                                         callback.onSuccess(pageNewPagePosts, totalNumberOfRows, totalNumberOfPages);
                                                     } catch (Exception e) {
                                                         log("Exppppp " + e.toString());
                                                         e.printStackTrace();
                                                     }
                                                 }

                                                 @Override
                                                 public void onError(String errorMessage) {
                                                     callback.onError(errorMessage);
                                                 }

                                                 @Override
                                                 public void onDone(String s) {
                                                     log("onApiRequestAlways :" + s);
                                                 }

                                                 @Override
                                                 public JSONObject getParams() throws JSONException {
                                                     JSONObject json = new JSONObject();

                                                     json.put("pageIndex", 1);
                                                     json.put("pageSize", 20);
                                                     json.put("showOnlyVerifiedPosts", false);

                                                     if (pageInfo != null)
                                                         json.put("parentFacebookPage", pageInfo.getId());
                                                     // Sends the last cached profile version, or 0 if
                                                     // none, so the server can decide whether to return
                                                     // the list.
                                                     if (!facebookPageInfosLoaded) {
                                                         json.put("getLatestFacebookPages", true);
                                                         json.put("facebookPagesVersion", AppUtils.getLongPreference(context, "FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS_1", 0));
                                                     }

                                                     if (UserRegistrationManager.getInstance(context).isUserRegistered()) {
                                                         json.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                                                         json.put("deviceSecret", UserRegistrationManager.getInstance(context).getDeviceSecret());
                                                         json.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(context).getUserRowId()));
                                                     }


                                                     // Keep the device secret out of the log
                                                     JSONObject loggedJson = new JSONObject(json.toString());
                                                     loggedJson.remove("deviceSecret");
                                                     log("Sending 1st page req : " + loggedJson);
                                                     return json;
                                                 }

                                                 @Override
                                                 public ApiClient.ApiEndpoint getEndpoint() {


                                                     return ApiClient.ApiEndpoint.GET_FACEBOOK_PAGE_POSTS;
                                                 }
                                             }
        );
    }

    /**
     * Returns the live list itself, so callers see later replacements made by
     * setFacebookPageInfos.
     */
    public ArrayList<PageProfile> getFacebookPageInfos() {
        return facebookPageInfos;
    }

    public PageProfile getFacebookPageInfoById(long id) {
        // Linear search by id; returns null when no profile matches or the list has not loaded.
        for (PageProfile pageInfo : facebookPageInfos) if (pageInfo.getId() == id) return pageInfo;
        return null;
    }

    /**
     * Refills the existing list in place instead of swapping the reference, so lists already
     * handed out by getFacebookPageInfos show the new profiles.
     */
    private void setFacebookPageInfos(ArrayList<PageProfile> latestFacebookPageInfos) {
        if (this.facebookPageInfos == null)
            this.facebookPageInfos = new ArrayList<>();
        log("setLatestFacebookPageInfos : " + latestFacebookPageInfos.size());
        this.facebookPageInfos.clear();
        this.facebookPageInfos.addAll(latestFacebookPageInfos);
    }

    private ArrayList<PageProfile> parseFacebookPageInfos(JSONArray latestFacebookPageInfosJsonArray) {

        ArrayList<PageProfile> facebookPageInfos = new ArrayList<PageProfile>();
        for (int i = 0; i < latestFacebookPageInfosJsonArray.length(); i++) {
            try {
                // A profile that fails to parse is logged and skipped, and the rest of the array
                // is still read.
                facebookPageInfos.add(PageProfile.fromJson(latestFacebookPageInfosJsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                log("Error convertJsonArrayOfFacebookPageInfosToArrayList : " + e);
                e.printStackTrace();
            }
        }
        return facebookPageInfos;

    }

    private ArrayList<FeedPost> parsePagePosts(JSONArray facebookPagePostsJsonArray) {

        final ArrayList<FeedPost> pageNewPagePosts = new ArrayList<>();
        final TrendingFavoriteManager favoriteManager = TrendingFavoriteManager.getInstance(context);

        for (int i = 0; i < facebookPagePostsJsonArray.length(); i++) {
            try {
                JSONObject facebookPagePostJson = facebookPagePostsJsonArray.getJSONObject(i);
                // The parent profile is looked up by parentFacebookPage and is null if that id is
                // not loaded. The favorite flag is taken from TrendingFavoriteManager by the
                // post's numeric id.
                final FeedPost pagePost = FeedPost.fromJson(facebookPagePostJson,
                        getFacebookPageInfoById(facebookPagePostJson.getLong("parentFacebookPage")),
                        favoriteManager.isFavorite(facebookPagePostJson.getLong("id")));

                pageNewPagePosts.add(pagePost);
            } catch (JSONException e) {
                // A post that fails to parse is skipped, so the returned list can be shorter than
                // the JSON array.
                e.printStackTrace();
            }
        }
        return pageNewPagePosts;

    }

    public void log(String msg) {
        AppUtils.logValues(getClass().getSimpleName(), new String[]{msg});
    }


    public interface PagePostsCallback {
        void onSuccess(ArrayList<FeedPost> pagePosts, int totalRows, int totalPages);

        void onError(String errorMessage);
    }

}
