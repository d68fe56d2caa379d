/*
 * Sends app requests to the backend and downloads files, shaping every outcome as a small JSON
 * string that the tasks turn back into callback calls. Static base URLs, which serverUrl can
 * redirect, feed ApiEndpoint.toString, which gives each task its target. A start method creates a
 * task and runs it. The task's executeRequest does the network work and returns either the server
 * body or an {"error": true, "errorMessage": ...} string, and onResult parses that string to
 * choose onSuccess, onError and onDone on the caller's callback. Device and app identity go out as
 * headers on downloads and as extra config keys on JSON requests.
 */
package unnamed;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {


    /**
     * These static fields are set in text order when the class loads, so secureBaseUrl must be
     * declared before apiBaseUrl, which is built from it; they read app.server.url only once, at
     * class load, so setting the property later leaves them unchanged.
     */
    public static String tamilBaseUrl = serverUrl("http://www.media-tools.example/tamil");
    public static String secureBaseUrl = serverUrl("https://www.media-tools.example");
    public static String apiBaseUrl = secureBaseUrl + "/tamilApiV1";

    /**
     * The one setting that points every server URL of the app at another server: when the system
     * property app.server.url (scheme://host:port) is set, url keeps its path and takes that
     * scheme, host and port; unset, url is returned as it is.
     */
    public static String serverUrl(String url) {
        // The property is read on every call, so direct callers of this method see later changes
        // even though the static base URLs above do not.
        String server = System.getProperty("app.server.url");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server.replaceAll("/+$", "") + url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/]*", "");
    }

    /**
     * Each start method passes an empty String[] because doInBackground casts its argument to
     * String[]; the task is returned so the caller can keep a reference to it.
     */
    public static JsonApiTask startJsonApiRequest(JsonApiCallback callback) {
        JsonApiTask jsonApiTask = new JsonApiTask(callback);
        jsonApiTask.executeTask(new String[0]);

        return jsonApiTask;
    }

    public static MultipartApiTask startMultipartApiRequest(MultipartApiCallback callback) {
        MultipartApiTask multipartApiTask = new MultipartApiTask(callback);
        multipartApiTask.executeTask(new String[0]);

        return multipartApiTask;
    }

    public static DownloadTask startDownload(DownloadListener callback) {
        DownloadTask downloadTask = new DownloadTask(callback);
        downloadTask.executeTask(new String[0]);

        return downloadTask;
    }

    /**
     * Runs the whole download on the calling thread and reports only through its return value,
     * {"success" : true} or an error JSON string, without calling any listener.
     */
    public static String downloadFile(String urlParamStr, String destinationFilePath) {
        String resultStr = "{\"success\" : true}";
        try {
            int count;
            URL url = new URL(urlParamStr);
            URLConnection conexion = url.openConnection();

            // The headers are added in their own try, so a failure to read registration state is
            // logged and the download still goes ahead without the remaining headers.
            try {
                UserRegistrationManager deviceInfo = UserRegistrationManager.getInstance(FbbApplication.getContext());
                if (deviceInfo != null && deviceInfo.isUserRegistered()) {
                    // The device id goes out in both headers, and only when a
                    // UserRegistrationManager exists and reports a registered user.
                    conexion.addRequestProperty("Authorization", "Basic " + deviceInfo.getDeviceUniqueId());
                    conexion.addRequestProperty("X-Device-Unique-Id", deviceInfo.getDeviceUniqueId());
                }
                conexion.addRequestProperty("X-App-Id", "com.apps.tamilPhotoshop.tamiltexteditor");
                conexion.addRequestProperty("X-App-Version-Code", String.valueOf(3));
                if (FbbApplication.isRrm()) {
                    conexion.addRequestProperty("X-Is-Rrm", "1");
                }
                // Exactly one of X-Is-Mtm and X-Is-Mtie is always sent, while X-Is-Rrm is sent
                // independently of both.
                if (FbbApplication.isMtm()) {
                    conexion.addRequestProperty("X-Is-Mtm", "1");
                } else {
                    conexion.addRequestProperty("X-Is-Mtie", "1");
                }
            } catch (Exception e2) {
                logMessage("Error adding headers to fbb api download sync : " + e2);
            }

            conexion.connect();
            // might be -1 when the server does not report the length
            int lenghtOfFile = conexion.getContentLength();
            InputStream input = new BufferedInputStream(conexion.getInputStream());
            // Output stream
            OutputStream output = new FileOutputStream(destinationFilePath);

            byte data[] = new byte[4096];

            long total = 0;
            int lastProgressPublished = 0, progress = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // The product is computed in long so that large files do not overflow int; with a
                // length of 10000, the reads give 40 after 4096 bytes, 81 after 8192 and 100 after
                // 10000.
                progress = (int) ((total * 100) / lenghtOfFile);
                if (lastProgressPublished != progress) {
                    lastProgressPublished = progress;
                }

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            logMessage(" Exp in download file " + e.getMessage());

            e.printStackTrace();
            // JSONObject.quote escapes the exception text so that the string stays parseable JSON.
            resultStr = " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
        }
        return resultStr;
    }


    public static void logMessage(String message) {
        AppUtils.logValues("FbbApi", new String[]{message});
    }

    /**
     * Which onSuccess variant runs is chosen in onResult by checking the callback with instanceof,
     * so a callback must implement one of these subinterfaces to receive the parsed result.
     */
    public interface MultipartArrayApiCallback extends MultipartApiCallback {
        void onSuccess(JSONArray response);
    }

    public interface MultipartObjectApiCallback extends MultipartApiCallback {
        void onSuccess(JSONObject response);
    }

    public interface ApiRequestCallback extends JsonApiCallback {
        void onSuccess(JSONObject response);
    }

    public interface JsonArrayApiCallback extends JsonApiCallback {
        void onSuccess(JSONArray response);
    }

    /**
     * createRequestBody and getEndpoint are called inside executeRequest while the request is
     * built; onError and onDone are called later, from onResult.
     */
    public interface MultipartApiCallback {
        RequestBody createRequestBody();

        void onError(String errorMessage);

        ApiEndpoint getEndpoint();

        void onDone(String allApiResponse);

    }

    /**
     * getParams may return null, in which case JsonApiTask sends nothing and the callback then
     * gets onError from the failed parse of the empty result.
     */
    interface JsonApiCallback {

        JSONObject getParams() throws JSONException;

        void onError(String errorMessage);

        ApiEndpoint getEndpoint();

        void onDone(String allApiResponse);

    }

    /**
     * Posts the body from createRequestBody with OkHttp's blocking execute on the PARALLEL
     * executor, and turns the returned string into callbacks in onResult.
     */
    public static class MultipartApiTask extends BackgroundTask {
        OkHttpClient httpClient = new OkHttpClient();
        Call activeCall = null;
        MultipartApiCallback callback = null;

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast only succeeds when the task was started with a String[], as the start
            // methods do.
            return executeRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        public MultipartApiTask(MultipartApiCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Nothing is called back once the task is cancelled. A parsed result containing "success"
         * leads to onSuccess and then onDone; any other parsed result leads to onError and then
         * onDone.
         */
        protected void onResult(String result) {
            boolean isTaskCancelled = this.isCancelled();
            try {
                if (!isTaskCancelled) {
                    JSONObject json = new JSONObject(result);
                    // Only the presence of the key is checked, so "success": false still takes the
                    // success branch.
                    if (json.has("success")) {
                        // A callback that implements neither subinterface skips onSuccess and
                        // still receives onDone.
                        if (callback instanceof MultipartObjectApiCallback) {
                            JSONObject finalJsonObject = null;
                            if (json.has("result")) {
                                finalJsonObject = json.getJSONObject("result");
                            }
                            ((MultipartObjectApiCallback) callback).onSuccess(finalJsonObject);
                        } else if (callback instanceof MultipartArrayApiCallback) {
                            JSONArray finalJsonArray = null;
                            if (json.has("result")) {
                                finalJsonArray = json.getJSONArray("result");
                            }
                            ((MultipartArrayApiCallback) callback).onSuccess(finalJsonArray);
                        }
                        callback.onDone(result);
                    } else {
                        // If the body has neither "success" nor "errorMessage", getString throws
                        // and control drops into the catch, which calls onError but never onDone.
                        callback.onError(json.getString("errorMessage"));
                        callback.onDone(result);
                    }
                }
            } catch (Exception ex) {
                // Unparseable bodies and a "result" of the wrong JSON type end here, with onError
                // and no onDone.
                callback.onError(ExceptionManager.getErrorMessage(ex));
                ex.printStackTrace();
            }
        }

        @Override
        protected Executor getExecutor() {
            // Multipart and JSON requests both run on TaskExecutor.PARALLEL, while downloads use
            // SERIAL.
            return TaskExecutor.PARALLEL;
        }

        /**
         * Builds a POST to the endpoint URL, waits for the response on the current thread and
         * returns its body; every failure is turned into an error JSON string so that onResult has
         * a single input shape to handle.
         */
        protected String executeRequest(String... params) {
            String result;
            try {
                Request request = new Request.Builder().url(callback.getEndpoint().toString())
                        .post(callback.createRequestBody())
                        .build();
                activeCall = httpClient.newCall(request);
                Response response = activeCall.execute();
                if (response.isSuccessful()) {
                    // The whole body is read into memory as a string.
                    result = response.body().string();
                } else {
                    logMessage("Error in ExecuteMultipartApiRequest (" + callback.getEndpoint() + " - -1) " + response);
                    // A non-2xx reply is given the same error shape as a server error, so onResult
                    // passes it to onError with the response's text.
                    result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Unexpected code " + response) + " }";
                }
                // activeCall refers to the call only while it runs and is cleared on both the
                // success and the failure path.
                activeCall = null;
            } catch (Exception e) {
                result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getErrorMessage(e)) + " }";
                activeCall = null;
            }
            return result;
        }
    }

    /**
     * Sends getParams, together with app and device keys, as a form-encoded POST through
     * HttpURLConnection, then maps the reply to callbacks the same way MultipartApiTask does.
     */
    public static class JsonApiTask extends BackgroundTask {
        JSONObject params = null;
        HttpURLConnection urlConnection = null;
        /**
         * onResult reads this flag, not isCancelled(), to decide whether the callbacks are
         * skipped.
         */
        boolean cancelled = false;
        JsonApiCallback callback = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return executeRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        public JsonApiTask(JsonApiCallback callback) {
            this.callback = callback;

            cancelled = false;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onResult(String result) {
            // Every result, including error strings, is logged together with the endpoint before
            // it is parsed.
            logMessage("onPostExecute  (" + cancelled + ") " + callback.getEndpoint() + " ,, \n" + result);
            boolean isTaskCancelled = cancelled;
            try {
                if (!isTaskCancelled) {
                    JSONObject json = new JSONObject(result);
                    if (json.has("success")) {
                        if (callback instanceof ApiRequestCallback) {
                            JSONObject finalJsonObject = null;
                            if (json.has("result")) {
                                finalJsonObject = json.getJSONObject("result");
                            }
                            ((ApiRequestCallback) callback).onSuccess(finalJsonObject);
                        } else if (callback instanceof JsonArrayApiCallback) {
                            JSONArray finalJsonArray = null;
                            if (json.has("result")) {
                                finalJsonArray = json.getJSONArray("result");
                            }
                            ((JsonArrayApiCallback) callback).onSuccess(finalJsonArray);
                        }
                        callback.onDone(result);
                    } else {
                        callback.onError(json.getString("errorMessage"));
                        callback.onDone(result);
                    }
                }
            } catch (Exception ex) {
                callback.onError(ExceptionManager.getErrorMessage(ex));
                ex.printStackTrace();
            }
        }

        @Override
        protected Executor getExecutor() {
            return TaskExecutor.PARALLEL;
        }

        /**
         * The connection and its output stream are opened first, then getParams is fetched and
         * extended, the body is written and a reply of exactly 200 is read. Early failures reach
         * the outer catch, and a JSONException from getParams leaves the result empty.
         */
        protected String executeRequest(String... params) {
            String result = "";
            int responseCode = -1;
            try {
                URL requestUrl = new URL(callback.getEndpoint().toString());
                urlConnection = (HttpURLConnection) requestUrl.openConnection();
                // Both the connect and read timeouts are 30000 ms, so a silent server fails after
                // about 30 seconds at each stage.
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // getOutputStream connects before getParams is called, so the connection is opened
                // even when the params later turn out to be null.
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                try {
                    this.params = callback.getParams();

                    // The empty string that comes back makes new JSONObject throw in onResult, so
                    // the callback sees onError and no onDone.
                    if (this.params == null) {
                        // no params: the request is skipped with an empty result
                        return result;
                    }

                    try {
                        // These reserved keys are written into the caller's own params object and
                        // replace any caller values under the same names.
                        this.params.put("_appId", "com.apps.tamilPhotoshop.tamiltexteditor");
                        this.params.put("_appVersionCode", 4602);
                        if (FbbApplication.isRrm()) {
                            this.params.put("_isRrm", "1");
                        }
                        if (FbbApplication.isMtm()) {
                            this.params.put("_isMtm", "1");
                        } else {
                            this.params.put("_isMtie", "1");
                        }

                        UserRegistrationManager deviceInfo = UserRegistrationManager.getInstance(FbbApplication.getContext());
                        if (deviceInfo != null) {
                            if (deviceInfo.isUserRegistered()) {
                                this.params.put("_deviceUniqueId", deviceInfo.getDeviceUniqueId());
                            }
                            if (deviceInfo.hasTrendingAdminFile()) {
                                this.params.put("_isTrendingAdmin", true);
                            }
                            if (deviceInfo.hasTemplateAdminFile()) {
                                this.params.put("_isTemplateAdmin", true);
                            }
                        }

                        // The final payload wraps the params as {"config": {...}}, for example
                        // {"config":{"_appId":...,"_isMtie":"1"}}.
                        JSONObject dataFinalJson = new JSONObject();
                        if (this.params != null) {
                            dataFinalJson.put("config", this.params);
                        }

                        // The body is a single form field: "source=" followed by the URL-encoded
                        // JSON, so braces and quotes go out as %7B, %22 and so on.
                        String data = URLEncoder.encode("source", "UTF-8") + "="
                                + URLEncoder.encode(dataFinalJson.toString(), "UTF-8");

                        writer.write(data);
                        writer.flush();
                        writer.close();
                        outputStream.close();

                        responseCode = urlConnection.getResponseCode();
                        // Only 200 counts as success here, so a 201 or 204 reply also becomes an
                        // error result carrying its code.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                            return result;
                        }
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        result = "";
                        try {
                            String inputLine;
                            // Lines are joined without their line breaks, which leaves a JSON body
                            // intact but drops newlines inside it.
                            while ((inputLine = in.readLine()) != null) {
                                result += inputLine;
                            }
                        } catch (Exception e) {

                        }

                        return result;
                    } catch (Exception e) {

                    }
                } catch (JSONException e) {
                    // A JSONException from getParams lands here, and the method then returns the
                    // empty initial result.
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Connection and stream failures that occur before the params are handled, such as
                // an unknown host, are turned into an error JSON whose message comes from
                // ExceptionManager.
                logMessage("Error in ExecuteApiRequest (" + callback.getEndpoint() + " - " + responseCode + ") " + e.toString());
                e.printStackTrace();
                result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getErrorMessage(e)) + " }";
            }
            return result;
        }
    }

    /**
     * getUrl, getFilePath and getDefaultLength are read in the background; onStart, onProgress,
     * onSuccess, onError and onDone are the stages reported back through the task.
     */
    public interface DownloadListener {

        String getUrl();

        void onStart();

        int getDefaultLength();

        String getFilePath();

        void onSuccess();

        void onError(String mesage);

        void onProgress(int progress);

        void onDone(String allApiResponse);

    }

    /**
     * Streams getUrl into getFilePath, publishing whole-percent progress, and reports the outcome
     * to its listener through onResult.
     */
    public static class DownloadTask extends BackgroundTask {

        final DownloadListener callback;
        InputStream inputStream;

        @Override
        protected Object doInBackground(Object[] params) {
            return executeRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Progress values arrive as the Integer[] built in executeRequest, so the cast matches
            // only values that publishProgress receives from there.
            onProgress((Integer[]) values);
        }

        public DownloadTask(DownloadListener callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // onStart is called before the background work begins.
            callback.onStart();
        }

        /**
         * Download results are told apart by the presence of "errorMessage", not "success". onDone
         * follows either branch, and a result that cannot be parsed is only printed, with no
         * listener call at all.
         */
        protected void onResult(String result) {
            boolean isTaskCancelled = this.isCancelled();
            try {
                if (!isTaskCancelled) {
                    JSONObject json = new JSONObject(result);
                    if (json.has("errorMessage")) {
                        callback.onError(json.getString("errorMessage"));
                    } else {
                        callback.onSuccess();
                    }
                    callback.onDone(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Executor getExecutor() {
            // Downloads use TaskExecutor.SERIAL, unlike the PARALLEL executor of the API tasks.
            return TaskExecutor.SERIAL;
        }

        protected void onProgress(Integer... values) {
            // Only the first value is forwarded, since executeRequest always publishes one value
            // at a time.
            callback.onProgress(values[0]);
        }

        protected String executeRequest(String... params) {
            String result;
            try {
                int count;
                URL url = new URL(callback.getUrl());
                URLConnection conexion = url.openConnection();

                try {
                    UserRegistrationManager deviceInfo = UserRegistrationManager.getInstance(FbbApplication.getContext());
                    if (deviceInfo != null && deviceInfo.isUserRegistered()) {
                        conexion.addRequestProperty("Authorization", "Basic " + deviceInfo.getDeviceUniqueId());
                        conexion.addRequestProperty("X-Device-Unique-Id", deviceInfo.getDeviceUniqueId());
                    }
                    conexion.addRequestProperty("X-App-Id", "com.apps.tamilPhotoshop.tamiltexteditor");
                    conexion.addRequestProperty("X-App-Version-Code", String.valueOf(3));
                    if (FbbApplication.isRrm()) {
                        conexion.addRequestProperty("X-Is-Rrm", "1");
                    }
                    if (FbbApplication.isMtm()) {
                        conexion.addRequestProperty("X-Is-Mtm", "1");
                    } else {
                        conexion.addRequestProperty("X-Is-Mtie", "1");
                    }

                } catch (Exception e2) {
                    logMessage("Error adding headers to fbb api download async : " + e2);
                }

                conexion.connect();
                // might be -1 when the server does not report the length
                int lenghtOfFile = conexion.getContentLength();
                // A negative length, which the server reports when it sends none, is replaced by
                // getDefaultLength; if the real size is larger than that default, the computed
                // percentage can exceed 100.
                lenghtOfFile = lenghtOfFile < 0 ? callback.getDefaultLength() : lenghtOfFile;
                String destinationFilePath = callback.getFilePath();

                inputStream = new BufferedInputStream(conexion.getInputStream());
                // Output stream
                OutputStream output = new FileOutputStream(destinationFilePath);

                byte data[] = new byte[4096];

                long total = 0;

                int lastProgressPublished = 0, progress = 0;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // With a length of 4096 and 4096-byte reads, a single read moves progress from
                    // 0 to 100.
                    progress = (int) ((total * 100) / lenghtOfFile);

                    if (lastProgressPublished != progress) {
                        // Progress is published only when the whole percentage changes, so a
                        // download sends at most about one update per percent, however many reads
                        // it takes.
                        lastProgressPublished = progress;
                        // publishing the progress
                        publishProgress(new Integer[]{progress});
                    }
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                // closing streams
                output.close();
                inputStream.close();
                // The field is cleared after closing, so a non-null inputStream means a download
                // is still reading.
                inputStream = null;
                result = "{\"success\" : true}";
            } catch (Exception e) {
                e.printStackTrace();
                logMessage(" Exp in download file " + e.getMessage());

                e.printStackTrace();
                // The error string starts with a space, which JSON parsing ignores; onResult finds
                // its "errorMessage" and calls onError.
                result = " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
            }
            return result;
        }
    }

    /**
     * Each constant maps to a path under apiBaseUrl through toString, which the tasks pass
     * straight to URL and OkHttp.
     */
    public enum ApiEndpoint {

        REGISTER_DEVICE,
        UPDATE_CURRENT_APP_VERSION_IN_ERP,
        REPORT_APP_CRASH,
        GET_LATEST_PROMO_DETAILS,
        GET_LATEST_APP_VERSION_DETAILS,
        UPDATE_LAST_SEEN_OF_DEVICE,
        TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK,
        ADD_EXPORTED_IMAGE_AS_TRENDING,
        REMOVE_EXPORTED_IMAGE_FROM_TRENDING,
        GET_TRENDING_WORKS,
        GET_FACEBOOK_PAGE_POSTS,
        GET_FACEBOOK_PAGE_POSTS_GIF,
        GET_ALL_BACKGROUND_FRAMES_DATA,
        GET_ALL_CLIP_ARTS_DATA,
        GET_ALL_CUSTOM_FONTS_DATA,
        GET_ALL_TAGGED_IMAGE_TAGS,
        GET_TAGGED_IMAGES,
        TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK,
        GET_ALL_TEMPLATES_DATA,
        UPLOAD_TEMPLATE,
        GET_ERP_UPDATES,
        GET_LATEST_ERP_UPDATE,
        GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION,
        GET_WATERMARKS,
        GET_ALL_QUOTES_DATA,
        GET_ALL_PATTERNS_DATA,
        INSERT_WATERMARK_REMOVAL_HISTORY,
        UPDATE_FACEBOOK_LOGIN_INFORMATION,
        SUBMIT_FEEDBACK;

        @Override
        public String toString() {
            // A constant with no case below leaves this null, and a request to it then fails while
            // its URL is built, ending in an error result.
            String targetUrl = null;
            switch (this) {
                case REGISTER_DEVICE: {
                    targetUrl = apiBaseUrl + "/registerDevice";
                    break;
                }
                case UPDATE_CURRENT_APP_VERSION_IN_ERP: {
                    targetUrl = apiBaseUrl + "/updateCurrentAppVersionInErp";
                    break;
                }
                case REPORT_APP_CRASH: {
                    targetUrl = apiBaseUrl + "/reportAppCrash";
                    break;
                }
                case GET_LATEST_PROMO_DETAILS: {
                    targetUrl = apiBaseUrl + "/getLatestPromoDetails";
                    break;
                }
                case UPDATE_LAST_SEEN_OF_DEVICE: {
                    targetUrl = apiBaseUrl + "/updateLastSeenOfDevice";
                    break;
                }
                case INSERT_WATERMARK_REMOVAL_HISTORY: {
                    targetUrl = apiBaseUrl + "/insertWatermarkRemovalHistory";
                    break;
                }
                case GET_LATEST_APP_VERSION_DETAILS: {
                    targetUrl = apiBaseUrl + "/getLatestAppVersionDetails";
                    break;
                }
                case ADD_EXPORTED_IMAGE_AS_TRENDING: {
                    targetUrl = apiBaseUrl + "/addExportedImageAsTrending";
                    break;
                }
                case REMOVE_EXPORTED_IMAGE_FROM_TRENDING: {
                    targetUrl = apiBaseUrl + "/removeExportedImageFromTrending";
                    break;
                }
                case GET_TRENDING_WORKS: {
                    targetUrl = apiBaseUrl + "/getTrendingWorks";
                    break;
                }
                case GET_ALL_BACKGROUND_FRAMES_DATA: {
                    targetUrl = apiBaseUrl + "/getAllBackgroundFramesData";
                    break;
                }
                case GET_ALL_CLIP_ARTS_DATA: {
                    targetUrl = apiBaseUrl + "/getAllClipArtsData";
                    break;
                }
                case GET_ALL_TEMPLATES_DATA: {
                    targetUrl = apiBaseUrl + "/getAllTemplatesData";
                    break;
                }
                case GET_ALL_TAGGED_IMAGE_TAGS: {
                    targetUrl = apiBaseUrl + "/getAllTaggedImageTags";
                    break;
                }
                case GET_TAGGED_IMAGES: {
                    targetUrl = apiBaseUrl + "/getTaggedImages";
                    break;
                }
                case GET_ERP_UPDATES: {
                    targetUrl = apiBaseUrl + "/getErpUpdates";
                    break;
                }
                case GET_LATEST_ERP_UPDATE: {
                    targetUrl = apiBaseUrl + "/getLatestErpUpdate";
                    break;
                }
                case GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION: {
                    targetUrl = apiBaseUrl + "/getLatestErpUpdateForDailyNotification";
                    break;
                }
                case GET_WATERMARKS: {
                    targetUrl = apiBaseUrl + "/getWatermarks";
                    break;
                }
                case GET_ALL_QUOTES_DATA: {
                    targetUrl = apiBaseUrl + "/getAllQuotesData";
                    break;
                }
                case GET_ALL_PATTERNS_DATA: {
                    targetUrl = apiBaseUrl + "/getAllPatternsData";
                    break;
                }
                case GET_ALL_CUSTOM_FONTS_DATA: {
                    targetUrl = apiBaseUrl + "/getAllCustomFontsData";
                    break;
                }
                case TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK: {
                    targetUrl = apiBaseUrl + "/toggleFavoriteStatusOfTrendingWork";
                    break;
                }
                case TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK: {
                    targetUrl = apiBaseUrl + "/toggleVerifiedStatusOfTrendingWork";
                    break;
                }
                case UPLOAD_TEMPLATE: {
                    targetUrl = apiBaseUrl + "/uploadTemplate";
                    break;
                }
                case GET_FACEBOOK_PAGE_POSTS: {
                    targetUrl = apiBaseUrl + "/getFacebookPagePosts";
                    break;
                }
                case GET_FACEBOOK_PAGE_POSTS_GIF: {
                    targetUrl = apiBaseUrl + "/getFacebookPagePosts_Gif";
                    break;
                }
                case SUBMIT_FEEDBACK: {
                    targetUrl = apiBaseUrl + "/submitFeedback";
                    break;
                }
                case UPDATE_FACEBOOK_LOGIN_INFORMATION: {
                    targetUrl = apiBaseUrl + "/updateFacebookLoginInformation";
                    break;
                }
            }
            // apiBaseUrl is read on every call, so all endpoints follow the value fixed when
            // ApiClient was loaded.
            return targetUrl;
        }
    }
}
