/*
 * Stands in for the app maker's JSON API (/tamilApiV1/<endpoint>), its generated files (category zips,
 * uploaded images) and its promo lists. It loads the seed data of stubs/server/data, answers each
 * endpoint the app calls from the data it holds, and keeps what the app sends (devices, uploads,
 * favourites, verified flags, crash reports, watermark-removal history) for the life of the server.
 * The purchase check behind insertWatermarkRemovalHistory refuses every purchase.
 */
package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every entry point other code calls (handle, banners, ads, file, lastRequest, records,
 * keepDevices) is synchronized on this instance, so the lists, maps and seed JSON below are read
 * and changed only under that lock; the private helpers rely on the caller holding it.
 */
final class StubApi {

    /**
     * One hour in milliseconds; seed ages, date-range filters and notice end dates are all
     * reckoned in these units.
     */
    private static final long HOUR = 3600000L;
    /**
     * Endpoints the server knows but turns down with the error envelope; handle still records
     * their last request before refusing them.
     */
    private static final Set<String> UNUSED = new HashSet<>(Arrays.asList("getLatestPromoDetails",
            "getLatestAppVersionDetails", "updateLastSeenOfDevice", "getFacebookPagePosts_Gif", "getErpUpdates",
            "updateFacebookLoginInformation", "submitFeedback"));

    /**
     * Folder holding the seed JSON files, the archives/<kind>/<archive> folders read at start, and
     * the files/ tree that size() measures.
     */
    private final File dataDir;
    /** Seed ages and notice end dates count from here. */
    private final long startedAt = System.currentTimeMillis();
    /**
     * Source of the random hex used for device secrets and the generated dev_ and tw_ unique ids.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Seed catalogues as loaded; templates is the one changed at run time, when uploadTemplate
     * raises its version, while the rest are never changed and are copied wherever a reply adds
     * fields to them.
     */
    private final JSONObject templates, clipArts, frames, patterns, quotes, watermarks, fonts, tagged, pagesData,
            erp, promo;
    /**
     * Verified flag a new upload starts with; trending.json may set it, and it is true when
     * absent, so uploads show up even for clients that ask for verified works only.
     */
    private final boolean autoVerifyUploads;
    /**
     * Raised by one whenever an upload inserts at least one new hashtag; a client sending any
     * other hashtagsVersion gets the full keyword list with getTrendingWorks.
     */
    private long hashtagsVersion;
    /**
     * Insertion-ordered and de-duplicated, so the joined keyword list keeps seed order with new
     * tags at the end.
     */
    private final Set<String> hashtags = new LinkedHashSet<>();
    /**
     * Seeded trending works plus uploads; uploads are the only entries with owner and localId set,
     * and every trending add, replace and remove acts on this list.
     */
    private final List<Work> works = new ArrayList<>();
    /**
     * Page posts, only ever seeded; they share the id space and lookups of works (findWork,
     * nextWorkId) but are never returned by getTrendingWorks.
     */
    private final List<Work> posts = new ArrayList<>();
    /** key "<kind>/<name>" -> entries of that flat zip; templates also keep their configuration. */
    private final Map<String, Map<String, byte[]>> archives = new HashMap<>();
    /**
     * Parsed configuration.json of each template archive, held apart from its entries and changed
     * in place by uploadTemplate; zip() writes it back as the first entry.
     */
    private final Map<String, JSONObject> templateConfigs = new HashMap<>();
    /**
     * Built zip bytes per archive key; any change to an archive's entries or configuration must
     * remove its key here, or downloads and sizeInBytes keep the old bytes.
     */
    private final Map<String, byte[]> zipCache = new HashMap<>();
    /** Files the server made at run time (uploaded images, thumbnails), by path under /tamil. */
    private final Map<String, byte[]> uploadedFiles = new HashMap<>();
    /**
     * Devices in registration order; each stored record is the mutable object that device() hands
     * back.
     */
    private final List<JSONObject> devices = new ArrayList<>();
    private final List<JSONObject> crashReports = new ArrayList<>();
    private final List<JSONObject> watermarkRemovals = new ArrayList<>();
    /**
     * Pairs "<deviceUniqueId>|<work id>" meaning that device has favourited that work; they make
     * repeated favourite or unfavourite calls from one device count once.
     */
    private final Set<String> favourites = new HashSet<>();
    /**
     * Copy of the latest config sent to each endpoint name, read back by lastRequest.
     */
    private final Map<String, JSONObject> lastRequests = new HashMap<>();

    /** A trending work or a page post, as the server keeps it. */
    private static final class Work {
        /**
         * id is numeric and shared by works and posts; uniqueId is the string id clients mostly
         * send; createdAt is epoch milliseconds; pageId is set for page posts only.
         */
        long id, createdAt, pageId;
        /**
         * owner (a device uniqueId) and localId (the exported image's id on that device) are set
         * only for uploads; original and thumbnail are URL paths that file() and size() also use
         * as lookup keys.
         */
        String uniqueId, caption, language, hashtags, orientation, original, thumbnail, owner, localId;
        int favorites, width, height;
        boolean verified, pinned, transparent;
        /**
         * Seed object for seeded works, null for uploads; workJson copies some of its optional
         * fields verbatim.
         */
        JSONObject seed;
    }

    /**
     * Reads every seed file, then builds works and posts, then the archives; a missing file, a
     * missing required key or unparsable JSON throws, so the server cannot start on such data.
     * startedAt is a field initializer, so it is already set when seedWork runs.
     */
    StubApi(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        templates = load("templates.json");
        clipArts = load("clipArts.json");
        frames = load("frames.json");
        patterns = load("patterns.json");
        quotes = load("quotes.json");
        watermarks = load("watermarks.json");
        fonts = load("fonts.json");
        tagged = load("taggedImages.json");
        pagesData = load("pagePosts.json");
        erp = load("erpUpdates.json");
        promo = load("promo.json");
        JSONObject trending = load("trending.json");
        autoVerifyUploads = trending.optBoolean("autoVerifyUploads", true);
        // hashtags.version and hashtags.keywords are required; getJSONObject and getLong throw
        // when either is absent.
        hashtagsVersion = trending.getJSONObject("hashtags").getLong("version");
        JSONArray keywords = trending.getJSONObject("hashtags").getJSONArray("keywords");
        for (int i = 0; i < keywords.length(); i++) {
            hashtags.add(keywords.getString(i));
        }
        for (JSONObject seed : list(trending, "works")) {
            works.add(seedWork(seed, "trendingWorks"));
        }
        for (JSONObject seed : list(pagesData, "posts")) {
            Work post = seedWork(seed, "pagePosts");
            // The page a post belongs to, matched against parentFacebookPage in pagePosts;
            // required for every post.
            post.pageId = seed.getLong("parentFacebookPage");
            posts.add(post);
        }
        loadArchives("templates", templates);
        loadArchives("clipArts", clipArts);
        loadArchives("frames", frames);
    }

    /**
     * Turns a seed entry into a Work; required keys throw when absent, optional ones fall back to
     * empty, zero or false.
     */
    private Work seedWork(JSONObject seed, String folder) throws JSONException {
        Work w = new Work();
        w.seed = seed;
        w.id = seed.getLong("id");
        w.uniqueId = seed.getString("uniqueId");
        w.caption = seed.getString("caption");
        w.language = seed.getString("captionLanguage");
        w.hashtags = seed.optString("hashtags", "");
        w.favorites = seed.optInt("numberOfFavorites", 0);
        // Age counts back from server start: ageHours 1.5 gives startedAt minus 5,400,000 ms, so a
        // seed keeps the same age relative to each run's start.
        w.createdAt = startedAt - (long) (seed.getDouble("ageHours") * HOUR);
        w.verified = seed.optBoolean("isVerified", false);
        w.pinned = seed.optBoolean("isPinnedPost", false);
        w.transparent = seed.optBoolean("hasTransparency", false);
        w.orientation = seed.getString("orientation");
        w.width = seed.getInt("width");
        w.height = seed.getInt("height");
        // Seeded images are found by numeric id and always end in .png, unlike uploads, which use
        // uniqueId and png or jpg.
        w.original = "/uploads/" + folder + "/" + w.id + "_original.png";
        w.thumbnail = "/uploads/" + folder + "/" + w.id + "_thumbnail.png";
        return w;
    }

    /**
     * Reads each category's archive folder into a name-sorted map of file bytes, so zip entries
     * come out in name order; sub-folders are skipped.
     */
    private void loadArchives(String kind, JSONObject catalogue) throws IOException, JSONException {
        for (JSONObject category : list(catalogue, "categories")) {
            File dir = new File(dataDir, "archives/" + kind + "/" + category.getString("archive"));
            File[] children = dir.listFiles();
            if (children == null) {
                continue; // no folder: this category's zip answers 404 (the seeded error path)
            }
            Map<String, byte[]> entries = new TreeMap<>();
            for (File file : children) {
                if (file.isFile()) {
                    entries.put(file.getName(), Files.readAllBytes(file.toPath()));
                }
            }
            // Key "<kind>/<archive>", the same string that sits between /archives/ and .zip in the
            // download URL.
            String key = kind + "/" + category.getString("archive");
            // Template folders carry configuration.json; it is taken out of the entries so it is
            // counted and zipped separately.
            if (kind.equals("templates")) {
                templateConfigs.put(key, new JSONObject(new String(entries.remove("configuration.json"),
                        StandardCharsets.UTF_8)));
            }
            archives.put(key, entries);
        }
    }

    // ------------------------------------------------------------------ dispatch

    /** The reply envelope for an endpoint, or null when the path names no endpoint. */
    synchronized JSONObject handle(String endpoint, JSONObject config, Map<String, byte[]> files, String origin)
            throws JSONException {
        // Recorded first, so unknown or refused endpoints and failed requests are recorded too;
        // the copy via toString keeps the record from changing if config is changed later.
        lastRequests.put(endpoint, new JSONObject(config.toString()));
        if (UNUSED.contains(endpoint)) {
            return error("The app does not use " + endpoint);
        }
        // RequestException becomes the error envelope; a JSONException, such as a required seed
        // key missing, goes up to the caller.
        try {
            JSONObject result;
            switch (endpoint) {
                case "registerDevice": result = registerDevice(config); break;
                case "updateCurrentAppVersionInErp": result = updateAppVersion(config); break;
                case "reportAppCrash": result = reportCrash(config); break;
                case "toggleVerifiedStatusOfTrendingWork": result = toggleVerified(config); break;
                // files.get gives null when no part named file was sent; addTrending and
                // uploadTemplate turn that into an error.
                case "addExportedImageAsTrending": result = addTrending(config, files.get("file")); break;
                case "removeExportedImageFromTrending": result = removeTrending(config); break;
                case "getTrendingWorks": result = trendingWorks(config, origin); break;
                case "getFacebookPagePosts": result = pagePosts(config); break;
                case "getAllBackgroundFramesData": result = archiveCategories(config, "frames", frames, "backgroundFrameCategories"); break;
                case "getAllClipArtsData": result = archiveCategories(config, "clipArts", clipArts, "clipArtCategories"); break;
                case "getAllCustomFontsData": result = customFonts(); break;
                case "getAllTaggedImageTags": result = taggedImageTags(config); break;
                case "getTaggedImages": result = taggedImages(config); break;
                case "toggleFavoriteStatusOfTrendingWork": result = toggleFavorite(config); break;
                case "getAllTemplatesData": result = templateCategories(config); break;
                case "uploadTemplate": result = uploadTemplate(config, files.get("file")); break;
                case "getLatestErpUpdate": result = latestErpUpdate(config, false); break;
                case "getLatestErpUpdateForDailyNotification": result = latestErpUpdate(config, true); break;
                case "getWatermarks": result = watermarks(config); break;
                case "getAllQuotesData": result = versioned(config, quotes, "data", list(quotes, "data")); break;
                case "getAllPatternsData": result = versioned(config, patterns, "data", list(patterns, "data")); break;
                case "insertWatermarkRemovalHistory": result = watermarkRemoval(config); break;
                // null tells the caller the path names no endpoint, unlike the UNUSED names, which
                // answer an error.
                default: return null;
            }
            return new JSONObject().put("success", true).put("result", result);
        } catch (RequestException e) {
            return error(e.getMessage());
        }
    }

    /**
     * put cannot fail for these keys and values, so the checked exception is rethrown unchecked.
     */
    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", true).put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request the server turns down; it answers the error envelope with this message. */
    private static final class RequestException extends Exception {
        private static final long serialVersionUID = 1L;

        RequestException(String message) {
            super(message);
        }
    }

    // ------------------------------------------------------------------ devices, crashes, purchases

    private JSONObject registerDevice(JSONObject config) throws JSONException {
        // The stored record is a copy of everything the client sent plus rowId, secret, uniqueId
        // and registeredAt; only the three ids go back.
        JSONObject device = new JSONObject(config.toString());
        // 1, 2, 3 in order of registration; no code removes devices, so a rowId is not handed out
        // twice by one instance.
        device.put("rowId", devices.size() + 1);
        // 16 random bytes give a 32-character secret; the uniqueId below gets 16 characters after
        // dev_.
        device.put("secret", hex(16));
        device.put("uniqueId", "dev_" + hex(8));
        device.put("registeredAt", System.currentTimeMillis());
        devices.add(device);
        return new JSONObject().put("rowId", device.getLong("rowId")).put("secret", device.getString("secret"))
                .put("uniqueId", device.getString("uniqueId"));
    }

    /**
     * Finds the registered device named by deviceUniqueId by linear search; an absent or empty id
     * matches none, and the result is the stored record, so callers change it in place.
     */
    private JSONObject device(JSONObject config) {
        String uniqueId = config.optString("deviceUniqueId", "");
        for (JSONObject device : devices) {
            if (!uniqueId.isEmpty() && uniqueId.equals(device.optString("uniqueId"))) {
                return device;
            }
        }
        return null;
    }

    /**
     * Refuses with "Unknown device" when deviceUniqueId names no registered device; an absent
     * currentAppVersion is stored as the empty string.
     */
    private JSONObject updateAppVersion(JSONObject config) throws JSONException, RequestException {
        JSONObject device = device(config);
        if (device == null) {
            throw new RequestException("Unknown device");
        }
        device.put("currentAppVersion", config.optString("currentAppVersion"));
        return new JSONObject().put("currentAppVersion", device.getString("currentAppVersion"));
    }

    /**
     * Keeps the whole request with the time received; the returned id is the report's 1-based
     * position in crashReports.
     */
    private JSONObject reportCrash(JSONObject config) throws JSONException {
        JSONObject report = new JSONObject(config.toString()).put("receivedAt", System.currentTimeMillis());
        crashReports.add(report);
        return new JSONObject().put("crashReportId", crashReports.size());
    }

    /** Stands in for the purchase check: every claim is taken as a fake purchase; the row is still kept. */
    private JSONObject watermarkRemoval(JSONObject config) throws JSONException {
        // The kept row is the request plus the verdict and the time received, so
        // records("watermarkRemovals") shows what was claimed.
        JSONObject row = new JSONObject(config.toString())
                .put("isConsideredAsFakePurchase", true).put("receivedAt", System.currentTimeMillis());
        watermarkRemovals.add(row);
        return new JSONObject().put("isConsideredAsFakePurchase", true);
    }

    // ------------------------------------------------------------------ trending works and page posts

    private JSONObject trendingWorks(JSONObject config, String origin) throws JSONException {
        // Verified works only unless the client sends false, unlike page posts, which default to
        // all.
        boolean onlyVerified = config.optBoolean("showOnlyVerifiedPosts", true);
        long since = since(config.optString("filterDateRange", "ALL_TIME"));
        // Any overlap counts: a request for "#Love, Rain" becomes {love, rain} and matches a work
        // tagged "love,kavithai"; an empty request matches every work.
        Set<String> wanted = tags(config.optString("hashtags", ""));
        List<Work> matches = new ArrayList<>();
        for (Work w : works) {
            if ((!onlyVerified || w.verified) && w.createdAt >= since
                    && (wanted.isEmpty() || !Collections.disjoint(wanted, tags(w.hashtags)))) {
                matches.add(w);
            }
        }
        // FAVORITES_FIRST in any case orders by favourites; any other or absent value orders
        // newest first, pinned works leading either way.
        sort(matches, "FAVORITES_FIRST".equalsIgnoreCase(config.optString("orderByType")));
        JSONObject result = page(config, matches, "trendingWorks");
        // Keywords go out only when the client states a version and it differs; clients that send
        // no hashtagsVersion never get them.
        if (config.has("hashtagsVersion") && config.optLong("hashtagsVersion") != hashtagsVersion) {
            result.put("hashtags", new JSONObject().put("latestVersion", hashtagsVersion)
                    .put("keywords", join(hashtags)).put("resetCurrentHashtags", false));
        }
        // Uses the raw pageIndex, while page() clamps it: pageIndex 0 gets page 1's items but no
        // shortcut list, and an absent pageIndex counts as 1.
        if (config.optInt("pageIndex", 1) == 1) {
            JSONArray shortcut = new JSONArray();
            for (JSONObject image : list(tagged, "images")) {
                if (image.optBoolean("showInShortcut")) {
                    shortcut.put(taggedImageJson(image));
                }
            }
            result.put("taggedImagesToShowInShortcut", shortcut);
        }
        // Profile data needs both a registered deviceUniqueId and getLatestProfileData true;
        // otherwise the key is absent.
        JSONObject device = device(config);
        if (device != null && config.optBoolean("getLatestProfileData", false)) {
            result.put("profileData", profileData(device, origin));
        }
        return result;
    }

    /**
     * Reports the favourite counts of the device's own uploads, keyed by their on-device id, and
     * of the works it has favourited.
     */
    private JSONObject profileData(JSONObject device, String origin) throws JSONException {
        String owner = device.getString("uniqueId");
        JSONArray mine = new JSONArray();
        JSONArray liked = new JSONArray();
        for (Work w : works) {
            if (owner.equals(w.owner)) {
                mine.put(new JSONObject().put("uniqueIdInDevice", w.localId).put("numberOfFavorites", w.favorites));
            }
            // Only works are searched, so favourites on page posts never appear in
            // favoriteWorksInfo.
            if (favourites.contains(owner + "|" + w.id)) {
                liked.put(new JSONObject().put("uniqueId", w.uniqueId).put("numberOfFavorites", w.favorites));
            }
        }
        // isWatermarkRemoved is always false; transliterationRequestUrl is origin followed by
        // /request.
        return new JSONObject().put("trendingWorksInfo", mine).put("favoriteWorksInfo", liked)
                .put("isWatermarkRemoved", false).put("transliterationRequestUrl", origin + "/request");
    }

    /**
     * Posts of one page when parentFacebookPage is given, of all pages when it is absent (-1);
     * always pinned first then newest first, with no favourites ordering.
     */
    private JSONObject pagePosts(JSONObject config) throws JSONException {
        boolean onlyVerified = config.optBoolean("showOnlyVerifiedPosts", false);
        long parentPage = config.optLong("parentFacebookPage", -1);
        List<Work> matches = new ArrayList<>();
        for (Work p : posts) {
            if ((!onlyVerified || p.verified) && (parentPage == -1 || p.pageId == parentPage)) {
                matches.add(p);
            }
        }
        sort(matches, false);
        JSONObject result = page(config, matches, "facebookPagePosts");
        long version = pagesData.getLong("pagesVersion");
        // The page list is sent only when asked for and the client's facebookPagesVersion (0 when
        // absent) differs; each page is copied before its logoImage URL, built from its id, is
        // added.
        if (config.optBoolean("getLatestFacebookPages", false) && config.optLong("facebookPagesVersion", 0) != version) {
            JSONArray pages = new JSONArray();
            for (JSONObject p : list(pagesData, "pages")) {
                pages.put(new JSONObject(p.toString()).put("logoImage",
                        new JSONObject().put("url", "/uploads/pages/" + p.getLong("id") + "_logo.png")));
            }
            result.put("facebookPages", pages).put("facebookPagesVersion", version);
        }
        return result;
    }

    /**
     * Start of a date range as epoch ms, case-insensitive; ALL_TIME and any unknown value give
     * Long.MIN_VALUE so every work passes. MONTH is a fixed 30 days.
     */
    private long since(String range) {
        switch (range.toUpperCase(Locale.ROOT)) {
            case "TODAY": return now() - 24 * HOUR;
            case "WEEK": return now() - 7 * 24 * HOUR;
            case "MONTH": return now() - 30 * 24 * HOUR;
            default: return Long.MIN_VALUE;
        }
    }

    /**
     * Read on each call; unlike startedAt it moves, so TODAY filters and notice expiry change
     * while the server runs.
     */
    private long now() {
        return System.currentTimeMillis();
    }

    /** Pinned first, then newest first or most favourites first. */
    private static void sort(List<Work> list, final boolean favoritesFirst) {
        Collections.sort(list, new Comparator<Work>() {
            @Override
            public int compare(Work a, Work b) {
                if (a.pinned != b.pinned) {
                    return a.pinned ? -1 : 1;
                }
                if (favoritesFirst && a.favorites != b.favorites) {
                    // b minus a puts the larger count first, e.g. 12 before 5.
                    return b.favorites - a.favorites;
                }
                // Ties fall back to newest createdAt, then higher id, so uploads made in the same
                // millisecond still get a fixed order.
                return a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : Long.compare(b.id, a.id);
            }
        });
    }

    /**
     * Cuts one 1-based page from the sorted matches. With 45 matches and pageSize 20: pageIndex 3
     * gives items 40 to 44 and totalNumberOfPages (45 + 19) / 20 = 3; pageIndex 5 starts at
     * min(45, 80) = 45 and gives an empty list rather than throwing.
     */
    private JSONObject page(JSONObject config, List<Work> matches, String key) throws JSONException {
        // pageIndex and pageSize below 1 are raised to 1, so a pageSize of 0 cannot divide by zero
        // below.
        int pageIndex = Math.max(1, config.optInt("pageIndex", 1));
        int pageSize = Math.max(1, config.optInt("pageSize", 20));
        int from = Math.min(matches.size(), (pageIndex - 1) * pageSize);
        JSONArray items = new JSONArray();
        for (Work w : matches.subList(from, Math.min(matches.size(), from + pageSize))) {
            items.put(workJson(w));
        }
        JSONObject pager = new JSONObject().put("pageIndex", pageIndex).put("pageSize", pageSize)
                .put("totalNumberOfRows", matches.size())
                .put("totalNumberOfPages", (matches.size() + pageSize - 1) / pageSize);
        return new JSONObject().put("pager", pager).put(key, items);
    }

    /**
     * Builds the client form of a work or post; the thumbnail's size is reported as a third of the
     * original's, the scale thumbnail() uses, and the original's byte size is looked up, 0 when no
     * file exists.
     */
    private JSONObject workJson(Work w) throws JSONException {
        JSONObject json = new JSONObject().put("id", w.id).put("uniqueId", w.uniqueId).put("caption", w.caption)
                .put("captionLanguage", w.language).put("numberOfFavorites", w.favorites)
                .put("hashtags", w.hashtags).put("isVerified", w.verified).put("hasTransparency", w.transparent)
                .put("isPinnedPost", w.pinned).put("createdAtInUtcMilliseconds", w.createdAt)
                .put("originalImage", new JSONObject().put("url", w.original).put("orientation", w.orientation)
                        .put("width", w.width).put("height", w.height).put("size", size(w.original)))
                .put("thumbnailImage", new JSONObject().put("url", w.thumbnail).put("orientation", w.orientation)
                        .put("width", w.width / 3).put("height", w.height / 3));
        // Only seeded works carry these extras; each key is copied only when the seed has it.
        if (w.seed != null) {
            for (String key : new String[]{"readMoreButtonText", "readMoreUrlToOpen", "parentFacebookPage",
                    "facebookPostId", "urlToOpen"}) {
                if (w.seed.has(key)) {
                    json.put(key, w.seed.get(key));
                }
            }
            // The linked notice is found by id and sent in the same form as getLatestErpUpdate,
            // with its end date worked out from startedAt.
            if (w.seed.has("linkedErpUpdateId")) {
                json.put("linkedErpUpdate", erpJson(byId(erp, "updates", w.seed.getLong("linkedErpUpdateId"))));
            }
        }
        return json;
    }

    /**
     * Looks in works, then posts, by uniqueId first; only when no uniqueId matches is the numeric
     * id tried, so a matching uniqueId wins even over an earlier id match. Null when neither
     * matches.
     */
    private Work findWork(String uniqueId, long id) {
        for (List<Work> list : Arrays.asList(works, posts)) {
            for (Work w : list) {
                if (w.uniqueId.equals(uniqueId)) {
                    return w;
                }
            }
        }
        for (List<Work> list : Arrays.asList(works, posts)) {
            for (Work w : list) {
                if (w.id == id) {
                    return w;
                }
            }
        }
        return null;
    }

    private JSONObject toggleFavorite(JSONObject config) throws JSONException, RequestException {
        Work w = findWork(config.optString("trendingWorkUniqueId"), config.optLong("trendingWorkId", -1));
        if (w == null) {
            throw new RequestException("No such trending work");
        }
        // isFavorite in the reply echoes this request flag, not a stored state.
        boolean favourite = config.optBoolean("setAsFavorite", true);
        String deviceId = config.optString("deviceUniqueId", "");
        // Without a device id every call moves the count; with one, the count moves only when the
        // pair is actually added or removed, so a repeated like or unlike changes nothing. The
        // count never drops below 0.
        if (deviceId.isEmpty()) {
            w.favorites = Math.max(0, w.favorites + (favourite ? 1 : -1));
        } else if (favourite ? favourites.add(deviceId + "|" + w.id) : favourites.remove(deviceId + "|" + w.id)) {
            w.favorites = Math.max(0, w.favorites + (favourite ? 1 : -1));
        }
        return new JSONObject().put("numberOfFavorites", w.favorites).put("isFavorite", favourite);
    }

    private JSONObject toggleVerified(JSONObject config) throws JSONException, RequestException {
        // Found by uniqueId, then by rowId taken as the work's numeric id; setAsVerified defaults
        // to true.
        Work w = findWork(config.optString("uniqueId"), config.optLong("rowId", -1));
        if (w == null) {
            throw new RequestException("No such trending work");
        }
        w.verified = config.optBoolean("setAsVerified", true);
        return new JSONObject().put("isVerified", w.verified);
    }

    /** Multipart upload of an exported image; a second upload of the same local image replaces the first. */
    private JSONObject addTrending(JSONObject config, byte[] image) throws JSONException, RequestException {
        // setAsTrending "0" turns this into a removal before any image check, so the call needs no
        // file then.
        if ("0".equals(config.optString("setAsTrending"))) {
            return removeTrending(config);
        }
        if (image == null || image.length == 0) {
            throw new RequestException("The image file is missing");
        }
        BufferedImage decoded;
        try {
            // ImageIO.read gives null for formats it cannot decode; that and a read error give the
            // same refusal.
            decoded = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            decoded = null;
        }
        if (decoded == null) {
            throw new RequestException("The image file is not a PNG or JPEG image");
        }
        // An upload is identified by device plus on-device image id; when several match, the loop
        // keeps the last.
        String owner = config.optString("deviceUniqueId", "");
        String localId = config.optString("exportedEditorImageUniqueId", "");
        Work w = null;
        for (Work existing : works) {
            if (owner.equals(existing.owner) && localId.equals(existing.localId)) {
                w = existing;
            }
        }
        // A first upload gets a fresh id, uniqueId, createdAt and verified flag; a repeat keeps
        // these and only replaces caption, tags, size and images below, so its age and
        // verification carry over.
        if (w == null) {
            w = new Work();
            w.id = nextWorkId();
            w.uniqueId = "tw_" + hex(6);
            w.owner = owner;
            w.localId = localId;
            w.createdAt = now();
            w.verified = autoVerifyUploads;
            works.add(w);
        }
        // hasTransparency "1" selects png paths and an ARGB png thumbnail, anything else jpg; the
        // original bytes are stored as sent whatever their real format.
        w.transparent = "1".equals(config.optString("hasTransparency"));
        String ext = w.transparent ? "png" : "jpg";
        w.caption = config.optString("caption", "");
        w.language = config.optString("captionLanguage", "TAMIL");
        w.hashtags = join(tags(config.optString("hashtags", "")));
        // Client-sent width and height win over the decoded ones; orientation defaults to
        // landscape only when strictly wider, so a square image is portrait.
        w.width = config.optInt("width", decoded.getWidth());
        w.height = config.optInt("height", decoded.getHeight());
        w.orientation = config.optString("orientation", w.width > w.height ? "landscape" : "portrait");
        w.original = "/uploads/trendingWorks/" + w.uniqueId + "_original." + ext;
        w.thumbnail = "/uploads/trendingWorks/" + w.uniqueId + "_thumbnail." + ext;
        // Bytes are stored under the same paths the JSON reports, so file() serves them and size()
        // measures them.
        uploadedFiles.put(w.original, image);
        uploadedFiles.put(w.thumbnail, thumbnail(decoded, ext));
        // hashtagsToInsert is normalised like other tags; addAll is true if at least one tag is
        // new, so the version rises once per request however many were added.
        if (hashtags.addAll(tags(config.optString("hashtagsToInsert", "")))) {
            hashtagsVersion++;
        }
        return new JSONObject().put("trendingWork", workJson(w));
    }

    /**
     * Highest id across works and posts, plus one; 1 when both are empty. Removing the top upload
     * lets its id be handed out again.
     */
    private long nextWorkId() {
        long max = 0;
        for (List<Work> list : Arrays.asList(works, posts)) {
            for (Work w : list) {
                max = Math.max(max, w.id);
            }
        }
        return max + 1;
    }

    /**
     * Scales to a third with bilinear filtering, at least 1 px each way: 1080x1350 becomes
     * 360x450, and a 2x2 image 1x1. The image type keeps alpha only for png, since jpeg stores
     * none.
     */
    private static byte[] thumbnail(BufferedImage image, String ext) throws RequestException {
        int width = Math.max(1, image.getWidth() / 3);
        int height = Math.max(1, image.getHeight() / 3);
        BufferedImage small = new BufferedImage(width, height,
                ext.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(small, ext.equals("png") ? "png" : "jpeg", out);
        } catch (IOException e) {
            throw new RequestException("Could not make the thumbnail: " + e.getMessage());
        }
        return out.toByteArray();
    }

    /** Removing an image that is not trending (any more) is not an error. */
    private JSONObject removeTrending(JSONObject config) throws JSONException {
        String owner = config.optString("deviceUniqueId", "");
        String localId = config.optString("exportedEditorImageUniqueId", "");
        int removed = 0;
        // Walks backwards so removing index i does not shift the entries still to be visited;
        // every matching upload and both its files go. Seeded works have no owner, so they never
        // match.
        for (int i = works.size() - 1; i >= 0; i--) {
            Work w = works.get(i);
            if (owner.equals(w.owner) && localId.equals(w.localId)) {
                works.remove(i);
                uploadedFiles.remove(w.original);
                uploadedFiles.remove(w.thumbnail);
                removed++;
            }
        }
        return new JSONObject().put("removed", removed);
    }

    // ------------------------------------------------------------------ catalogues

    /** The list, or [] when the client already has the latest version (its list is then kept). */
    private static JSONObject versioned(JSONObject config, JSONObject catalogue, String key, List<JSONObject> items)
            throws JSONException {
        long version = catalogue.getLong("version");
        // currentVersion defaults to 1, so a client that sends none counts as up to date when the
        // catalogue is at version 1. Example: catalogue version 3 and currentVersion 3 give an
        // empty list, currentVersion 2 the full list; the version is sent either way.
        boolean current = config.optLong("currentVersion", 1) == version;
        return new JSONObject().put(key, current ? new JSONArray() : new JSONArray(items)).put("version", version);
    }

    /**
     * Lists every category of a zip-backed catalogue with counts and sizes, then applies the same
     * version rule as the other catalogues.
     */
    private JSONObject archiveCategories(JSONObject config, String kind, JSONObject catalogue, String key)
            throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject category : list(catalogue, "categories")) {
            items.add(archiveCategoryJson(kind, category));
        }
        return versioned(config, catalogue, key, items);
    }

    private JSONObject archiveCategoryJson(String kind, JSONObject category) throws JSONException {
        String key = kind + "/" + category.getString("archive");
        Map<String, byte[]> entries = archives.get(key);
        // Counts files in the archive; with no folder the seed's numberOfItems (3 when absent) and
        // sizeInBytes (1024 when absent) are reported instead.
        int items = entries == null ? category.optInt("numberOfItems", 3) : entries.size();
        if (kind.equals("templates") && entries != null) {
            // Template archives also hold one .jpg preview per template, so the count comes from
            // configuration.json instead: 4 configured templates give 5.
            items = templateConfigs.get(key).length() + 1; // the templates and configuration.json
        }
        // Asking for the size builds and caches the zip, so sizeInBytes equals the download's
        // length.
        byte[] zip = zip(key);
        return new JSONObject().put("id", category.getLong("id")).put("displayName", category.getString("displayName"))
                .put("numberOfItems", items).put("orderByIndex", category.getInt("orderByIndex"))
                .put("thumbnailImageUrl", category.getString("thumbnailImageUrl"))
                .put("archiveToDownloadUrl", "/archives/" + key + ".zip")
                .put("sizeInBytes", zip == null ? category.optLong("sizeInBytes", 1024) : zip.length);
    }

    /**
     * Each template category embeds its one clip-art and one frame category, found by id, and the
     * tagged images listed in taggedImageIds, which may be absent.
     */
    private JSONObject templateCategories(JSONObject config) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject category : list(templates, "categories")) {
            JSONObject json = archiveCategoryJson("templates", category);
            json.put("clipArtCategories", new JSONArray().put(archiveCategoryJson("clipArts",
                    byId(clipArts, "categories", category.getLong("clipArtCategoryId")))));
            json.put("backgroundFrameCategories", new JSONArray().put(archiveCategoryJson("frames",
                    byId(frames, "categories", category.getLong("backgroundFrameCategoryId")))));
            JSONArray taggedImages = new JSONArray();
            JSONArray ids = category.optJSONArray("taggedImageIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                taggedImages.put(taggedImageJson(byId(tagged, "images", ids.getLong(i))));
            }
            items.add(json.put("taggedImages", taggedImages));
        }
        return versioned(config, templates, "templateCategories", items);
    }

    /** Multipart: adds the template to its category's configuration.json and zip, and bumps the version. */
    private JSONObject uploadTemplate(JSONObject config, byte[] preview) throws JSONException, RequestException {
        // A category id that is absent or unknown, or whose archive folder did not exist at start,
        // is refused.
        JSONObject category = byId(templates, "categories", config.optLong("templateCategoryId", -1));
        String key = category == null ? null : "templates/" + category.getString("archive");
        if (key == null || !archives.containsKey(key)) {
            throw new RequestException("No such template category");
        }
        // Slashes and backslashes become _, so the name stays one flat zip entry; more than 3
        // characters are needed after trimming: "abc" is refused, "abcd" taken.
        String name = config.optString("templateDisplayName", "").trim().replaceAll("[/\\\\]", "_");
        if (name.length() <= 3) {
            throw new RequestException("The template name must be more than 3 letters");
        }
        if (preview == null || preview.length == 0) {
            throw new RequestException("The preview image is missing");
        }
        JSONObject template;
        try {
            // An absent templateConfiguration parses as the empty string and is refused like any
            // non-object.
            template = new JSONObject(config.optString("templateConfiguration", ""));
        } catch (JSONException e) {
            throw new RequestException("templateConfiguration is not a JSON object");
        }
        JSONObject configuration = templateConfigs.get(key);
        Map<String, byte[]> entries = archives.get(key);
        String base = name;
        // A taken name gets a number: if "Card" exists the new one is "Card 2", then "Card 3".
        for (int n = 2; configuration.has(name); n++) {
            name = base + " " + n;
        }
        configuration.put(name, template);
        entries.put(name + ".jpg", preview);
        // Dropping the cached zip makes the next download and sizeInBytes include the new
        // template; the version bump makes clients on the old version get the full list again.
        zipCache.remove(key);
        templates.put("version", templates.getLong("version") + 1);
        return new JSONObject().put("templateName", name).put("version", templates.getLong("version"));
    }

    /**
     * Lists the tamil and english fonts, each copied with the byte size of its download file;
     * there is no version check, so the full list always goes out.
     */
    private JSONObject customFonts() throws JSONException {
        JSONObject result = new JSONObject();
        for (String language : new String[]{"tamil", "english"}) {
            JSONArray list = new JSONArray();
            for (JSONObject font : list(fonts, language)) {
                list.put(new JSONObject(font.toString()).put("sizeInBytes", size(font.getString("fileToDownloadUrl"))));
            }
            result.put(language, list);
        }
        return new JSONObject().put("customFonts", result);
    }

    private JSONObject watermarks(JSONObject config) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject mark : list(watermarks, "watermarks")) {
            // Copied first so adding size to logoImage leaves the catalogue untouched.
            JSONObject json = new JSONObject(mark.toString());
            JSONObject logo = json.getJSONObject("logoImage");
            logo.put("size", size(logo.getString("url")));
            items.add(json);
        }
        return versioned(config, watermarks, "watermarks", items);
    }

    // ------------------------------------------------------------------ tagged images

    private JSONObject taggedImageTags(JSONObject config) throws JSONException {
        // Same version rule as versioned(), but the up-to-date reply keeps every key, with empty
        // lists and an empty keyword string.
        long version = tagged.getLong("version");
        if (config.optLong("currentVersion", 1) == version) {
            return new JSONObject().put("categories", new JSONArray()).put("persons", new JSONArray())
                    .put("keywords", "").put("version", version);
        }
        Set<String> keywords = new LinkedHashSet<>();
        for (JSONObject image : list(tagged, "images")) {
            // Keywords of all images, split on commas without trimming, de-duplicated in
            // first-seen order.
            keywords.addAll(Arrays.asList(image.getString("keywords").split(",")));
        }
        return new JSONObject().put("categories", tagged.getJSONArray("categories"))
                .put("persons", tagged.getJSONArray("persons")).put("keywords", join(keywords))
                .put("version", version);
    }

    /** AND across persons, categories and keywords; OR inside each; keywords match names too. */
    private JSONObject taggedImages(JSONObject config) throws JSONException {
        // Each filter is a comma list; empty means no filter. Persons and categories must equal an
        // id exactly; keywords are lower-cased and match as substrings.
        Set<String> persons = csv(config.optString("persons", ""));
        Set<String> categories = csv(config.optString("categories", ""));
        Set<String> keywords = csv(config.optString("keywords", "").toLowerCase(Locale.ROOT));
        JSONArray result = new JSONArray();
        for (JSONObject image : list(tagged, "images")) {
            JSONObject json = taggedImageJson(image);
            // Keywords are searched in the image's own keywords plus its person and category
            // display names, so "temp" hits an image whose category is named Temples.
            String haystack = (image.getString("keywords") + "," + json.getJSONObject("person").getString("displayName")
                    + "," + json.getJSONObject("category").getString("displayName")).toLowerCase(Locale.ROOT);
            // Starts true when there are no keywords; otherwise any one keyword hitting is enough.
            boolean keywordHit = keywords.isEmpty();
            for (String keyword : keywords) {
                keywordHit |= haystack.contains(keyword);
            }
            if ((persons.isEmpty() || persons.contains(image.getString("personId")))
                    && (categories.isEmpty() || categories.contains(image.getString("categoryId"))) && keywordHit) {
                result.put(json);
            }
        }
        return new JSONObject().put("taggedImages", result);
    }

    /**
     * Embeds the full category and person objects found by id; only the original gets a size, the
     * thumbnail just a URL.
     */
    private JSONObject taggedImageJson(JSONObject image) throws JSONException {
        long id = image.getLong("id");
        String original = "/uploads/taggedImages/" + id + "_original.png";
        return new JSONObject().put("id", id).put("uniqueId", image.getString("uniqueId"))
                .put("category", byId(tagged, "categories", image.getLong("categoryId")))
                .put("person", byId(tagged, "persons", image.getLong("personId")))
                .put("keywords", image.getString("keywords"))
                .put("originalImage", new JSONObject().put("url", original).put("size", size(original)))
                .put("thumbnailImage", new JSONObject().put("url", "/uploads/taggedImages/" + id + "_thumbnail.png"));
    }

    // ------------------------------------------------------------------ update notices

    /**
     * Daily: the newest active notice for that timingMethod. Otherwise: the newest active notice
     * without a timing, newer than the client's localVersion (1000000 and above mean a fresh install).
     */
    private JSONObject latestErpUpdate(JSONObject config, boolean daily) throws JSONException {
        // App version from appVersionCode, else _appVersionCode, else 0.
        int app = config.optInt("appVersionCode", config.optInt("_appVersionCode", 0));
        // An absent localVersion counts as a fresh install, which accepts any notice id.
        long local = config.optLong("localVersion", 1000000);
        // Default requests only see notices whose timingMethod is DEFAULT or absent; daily
        // requests only those matching the timingMethod sent, in any case.
        String timing = daily ? config.optString("timingMethod", "").toUpperCase(Locale.ROOT) : "DEFAULT";
        JSONObject best = null;
        for (JSONObject update : list(erp, "updates")) {
            JSONObject json = erpJson(update);
            // Active means the end date is not past and the app version lies within the notice's
            // inclusive minimum and maximum.
            boolean active = json.getLong("maxDateInUtcMilliseconds") >= now()
                    && update.getInt("minimumAppVersionCode") <= app && app <= update.getInt("maximumAppVersionCode");
            // Example: localVersion 7 with active notices 5, 8 and 9 picks 9; localVersion 9 picks
            // none and the reply is an empty object without erpUpdate.
            boolean newer = daily || local >= 1000000 || update.getLong("id") > local;
            if (active && newer && timing.equals(update.optString("timingMethod", "DEFAULT").toUpperCase(Locale.ROOT))
                    && (best == null || update.getLong("id") > best.getLong("id"))) {
                best = json;
            }
        }
        JSONObject result = new JSONObject();
        return best == null ? result : result.put("erpUpdate", best);
    }

    /**
     * Replaces the relative maxDateOffsetDays with an absolute end date from server start: 2 days
     * gives startedAt + 172,800,000 ms, and a negative offset is already expired. Works on a copy,
     * so the seed keeps its offset.
     */
    private JSONObject erpJson(JSONObject update) throws JSONException {
        JSONObject json = new JSONObject(update.toString());
        json.remove("maxDateOffsetDays");
        json.put("maxDateInUtcMilliseconds", startedAt + (long) (update.getDouble("maxDateOffsetDays") * 24 * HOUR));
        json.put("thumbnailImage", new JSONObject().put("url", "/uploads/erpUpdates/" + update.getLong("id") + "_thumbnail.png"));
        return json;
    }

    // ------------------------------------------------------------------ promo lists

    synchronized JSONObject banners(String fileBase) throws JSONException {
        // fileBase is prefixed to each banner file name as it stands.
        JSONArray result = new JSONArray();
        for (JSONObject banner : list(promo, "banners")) {
            result.put(new JSONObject().put("id", banner.getString("id")).put("app_name", banner.getString("app_name"))
                    .put("banner_url", fileBase + banner.getString("banner")).put("pkg_name", banner.getString("pkg_name")));
        }
        return new JSONObject().put("result", result);
    }

    synchronized JSONObject ads(String pkgId, String fileBase) throws JSONException {
        JSONArray result = new JSONArray();
        JSONObject byPackage = promo.getJSONObject("ads");
        // A null or unknown pkgId gives an empty list.
        for (JSONObject ad : pkgId != null && byPackage.has(pkgId) ? list(byPackage, pkgId) : new ArrayList<JSONObject>()) {
            result.put(new JSONObject().put("app_name", ad.getString("app_name"))
                    .put("icon_url", fileBase + ad.getString("icon")).put("banner_url", fileBase + ad.getString("banner"))
                    .put("pkg_name", ad.getString("pkg_name")).put("app_desc", ad.getString("app_desc"))
                    .put("app_tag", ad.getString("app_tag")));
        }
        return new JSONObject().put("result", result);
    }

    // ------------------------------------------------------------------ files

    /** A file the server makes (a category zip, an uploaded image), or null to look in data/files. */
    synchronized byte[] file(String path) {
        // Run-time uploads come first; then /archives/<key>.zip is served from the archive map,
        // e.g. /archives/templates/love.zip from key templates/love; anything else gives null.
        if (uploadedFiles.containsKey(path)) {
            return uploadedFiles.get(path);
        }
        if (path.startsWith("/archives/") && path.endsWith(".zip")) {
            return zip(path.substring("/archives/".length(), path.length() - ".zip".length()));
        }
        return null;
    }

    /** A flat zip of the archive's files (built when asked, kept until the archive changes), or null. */
    private byte[] zip(String key) {
        Map<String, byte[]> entries = archives.get(key);
        if (entries == null) {
            return null;
        }
        // Built once per key; the bytes are kept until uploadTemplate removes the key.
        if (!zipCache.containsKey(key)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // toByteArray runs only after the try block closes the zip stream, which writes the
            // zip's central directory; bytes taken earlier would not be a readable zip.
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                // Only template archives have a configuration, written first, then the other files
                // in name order.
                if (templateConfigs.containsKey(key)) {
                    zip.putNextEntry(new ZipEntry("configuration.json"));
                    zip.write(templateConfigs.get(key).toString().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            zipCache.put(key, bytes.toByteArray());
        }
        return zipCache.get(key);
    }

    /** Byte size of a file under /tamil (uploaded or in data/files), 0 when there is none. */
    private long size(String path) {
        if (uploadedFiles.containsKey(path)) {
            return uploadedFiles.get(path).length;
        }
        // path starts with /, so "files" + path gives files/uploads/...; File.length is 0 for a
        // missing file.
        return new File(dataDir, "files" + path).length();
    }

    // ------------------------------------------------------------------ records for tests

    synchronized JSONObject lastRequest(String endpoint) {
        // The stored copy itself, or null when the endpoint was never called.
        return lastRequests.get(endpoint);
    }

    synchronized List<JSONObject> records(String kind) {
        List<JSONObject> source = kind.equals("devices") ? devices
                : kind.equals("crashReports") ? crashReports
                : kind.equals("watermarkRemovals") ? watermarkRemovals : null;
        if (source == null) {
            throw new IllegalArgumentException("no records named " + kind);
        }
        // A new list, so callers cannot change the stored one, though the records in it are
        // shared.
        return new ArrayList<>(source);
    }

    /** Takes over the devices another instance registered (StubServer.reset). */
    synchronized void keepDevices(StubApi from) {
        // Reads from's records through its own synchronized method while holding this lock; rowIds
        // are kept as they were, not renumbered.
        devices.addAll(from.records("devices"));
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject load(String name) throws IOException, JSONException {
        // Parses a seed file as UTF-8 JSON; a missing file or bad JSON throws.
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The objects of a required array, in order; a missing key or a non-object element throws.
     */
    private static List<JSONObject> list(JSONObject parent, String key) throws JSONException {
        JSONArray array = parent.getJSONArray(key);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    /**
     * First item whose id equals id, or null.
     */
    private static JSONObject byId(JSONObject parent, String key, long id) throws JSONException {
        for (JSONObject item : list(parent, key)) {
            if (item.getLong("id") == id) {
                return item;
            }
        }
        return null;
    }

    /** Hashtag names without '#', lower case. */
    private static Set<String> tags(String joined) {
        // "#Love, #love , Rain" gives {love, rain}: # removed, parts trimmed, lower-cased,
        // de-duplicated in order.
        Set<String> set = new LinkedHashSet<>();
        for (String tag : csv(joined.replace("#", ""))) {
            set.add(tag.toLowerCase(Locale.ROOT));
        }
        return set;
    }

    /**
     * Trims parts and drops empty ones, so "" and ",," give an empty set.
     */
    private static Set<String> csv(String joined) {
        Set<String> set = new LinkedHashSet<>();
        for (String part : joined.split(",")) {
            if (!part.trim().isEmpty()) {
                set.add(part.trim());
            }
        }
        return set;
    }

    private static String join(Iterable<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Commas without spaces and no trailing comma; an empty input gives "".
            sb.append(sb.length() == 0 ? "" : ",").append(part);
        }
        return sb.toString();
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            // %02x on a byte gives two digits even for negative values, so n bytes always give 2n
            // characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
