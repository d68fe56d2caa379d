/*
 * Transliterates ASCII words typed into an attached EditText, using a word table loaded from an
 * asset and a remote service for words not in that table. getInstance keeps one shared manager,
 * and startListening attaches its TextWatcher to a field. After each edit, transliterateNewWords
 * picks the finished words before the cursor and hands them to transliterateWord. That method
 * either answers from transliterationCache at once or starts a TransliterateTask that POSTs the
 * word and handles the reply in onPostExecute. Both paths replace the word in the field, show
 * candidate views in the suggestion container and notify the listener. inputField,
 * suggestionContainer and listener are shared state set by startListening, and text methods
 * dereference them.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransliterationManager {

    /**
     * Preference key under which a replacement service URL is stored.
     */
    private static String URL_PREF_KEY = "TRANSLITERATION_URL";
    /**
     * Running requests keyed by their original word; a word is added before its task executes and
     * removed in onPostExecute, so each word has at most one request in flight.
     */
    LinkedHashMap<String, TransliterationManager.TransliterateTask> pendingTasks;
    TransliterationListener listener;
    EditText inputField;
    LinearLayout suggestionContainer;
    Context context;
    /**
     * Maps an ASCII word to its comma-joined candidates, the first being the one inserted; filled
     * from the asset and from parsed replies, and never cleared.
     */
    HashMap<String, String> transliterationCache;
    TextWatcher textWatcher;
    private static TransliterationManager instance;
    private static String cachedUrl = null;

    /**
     * Lazy, unsynchronized singleton; the Context from the first call is kept, and contexts passed
     * later are ignored.
     */
    public static TransliterationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TransliterationManager(context);
        }
        return instance;
    }

    private TransliterationManager(Context context) {
        this.context = context;
        initialize();
    }


    private void initialize() {
        loadTransliterationTable();
        createTextWatcher();
    }

    /**
     * Both maps are created before parsing, so a bad asset still leaves them empty rather than
     * null. The asset must be a JSON object mapping words to strings; a JSONException stops the
     * loop and keeps the entries read so far.
     */
    private void loadTransliterationTable() {
        pendingTasks = new LinkedHashMap<String, TransliterationManager.TransliterateTask>();
        transliterationCache = new HashMap<String, String>();
        try {
            JSONObject responseJSON = new JSONObject(AppUtils.readAsset(context, FontCategory.TAMIL.getWordsPath()));
            Iterator<String> iter = responseJSON.keys();
            String key;
            while (iter.hasNext()) {
                key = iter.next();
                transliterationCache.put(key, responseJSON.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Guarded on inputField, so a second call does nothing; suggestionContainer is expected to be
     * non-null whenever inputField is, since startListening sets them together.
     */
    public void stopListening() {
        if (inputField != null) {
            inputField.removeTextChangedListener(textWatcher);
            inputField = null;
            suggestionContainer.removeAllViews();
            suggestionContainer = null;
            listener = null;
        }
    }

    /**
     * The previous field is detached first, so the single shared watcher is never attached to two
     * fields at once.
     */
    public void startListening(EditText inputField, LinearLayout linearSuggestionLayout, TransliterationListener listener) {
        stopListening();
        log("startListening : " + inputField);
        this.inputField = inputField;
        this.suggestionContainer = linearSuggestionLayout;
        this.listener = listener;
        this.inputField.addTextChangedListener(textWatcher);
    }

    private void createTextWatcher() {
        textWatcher = new TextChangeWatcher();
    }

    /**
     * The presence check ignores case, but the replacement matches exactly and only whole words.
     * The cursor moves by the length change of each occurrence before it: cursor 10, one 8-letter
     * word becoming 5 letters gives 7. setText fires the watcher again, but the inserted non-ASCII word is then
     * skipped by isAsciiWord.
     */
    private void replaceWordInInput(String origWord, String translatedWord, ArrayList<String> words) {
        String text = inputField.getText().toString();
        if (text.toLowerCase().contains(origWord.toLowerCase())) {
            // Without UNICODE_CHARACTER_CLASS, \w here matches only ASCII letters, digits and
            // underscore.
            Matcher wordMatcher = Pattern.compile("(?<!\\w)" + Pattern.quote(origWord) + "(?!\\w)").matcher(text);
            String replacedText = wordMatcher.replaceAll(Matcher.quoteReplacement(translatedWord));
            int currentPos = inputField.getSelectionStart();
            int shift = 0;
            wordMatcher.reset();
            while (wordMatcher.find() && wordMatcher.end() <= currentPos) {
                shift += translatedWord.length() - origWord.length();
            }
            inputField.setText(replacedText);
            try {
                // If the shifted position lies past the new text, the cursor goes to the end
                // instead.
                if (replacedText.length() >= currentPos + shift) {
                    inputField.setSelection(currentPos + shift);
                } else {
                    inputField.setSelection(replacedText.length());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The original word is offered as the last suggestion so the user can switch back to
            // it.
            showSuggestions(origWord, words);
        }
    }

    /**
     * The container's tag holds the word now in the field, and the clicked view's tag holds the
     * word to put in its place; after replacing, the tag becomes the new word, so further clicks
     * keep swapping from the current one.
     */
    protected void onSuggestionClicked(View view) {
        log("suggestionItemClicked : " + view.getTag() + " ,, " + suggestionContainer.getTag());
        String newWord = view.getTag() + "";
        String oldWord = suggestionContainer.getTag() + "";
        String text = inputField.getText().toString();
        // The presence check ignores case, but the regex matches case-sensitively.
        if (text.toLowerCase().contains(oldWord.toLowerCase())) {
            // Only whole words are replaced; Unicode \w also counts Tamil letters and signs.
            String replacedText = Pattern.compile("(?<!\\w)" + Pattern.quote(oldWord) + "(?!\\w)", Pattern.UNICODE_CHARACTER_CLASS)
                    .matcher(text).replaceAll(Matcher.quoteReplacement(newWord));
            inputField.setText(replacedText);
            suggestionContainer.setTag(newWord);

            try {
                // The cursor goes one character past the end of the last occurrence of the new
                // word; an exception from setSelection is only printed, and the replaced text
                // stays.
                inputField.setSelection(replacedText.lastIndexOf(newWord)+newWord.length()+1);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * At most three candidates are shown, followed by the original word; five candidates give four
     * views. The tag becomes the first candidate, which is the word just inserted. A null or empty
     * list only clears the container.
     */
    private void showSuggestions(String origWord, ArrayList<String> words) {
        suggestionContainer.removeAllViews();
        if (words != null && words.size() != 0) {
            int size = words.size() > 3 ? 3 : words.size();
            for (int i = 0; i < size; i++) {
                suggestionContainer.addView(createSuggestionView(words.get(i)));
            }
            suggestionContainer.addView(createSuggestionView(origWord));
            suggestionContainer.setTag(words.get(0));
        }
    }

    private View createSuggestionView(String word) {
        // Inflated without a parent; the tag carries the word that onSuggestionClicked will
        // insert.
        View view = LayoutInflater.from(context).inflate(R.layout.partial_ll_tranliteration_suggestion, null, false);
        view.setTag(word);
        ((TextView) view.findViewById(R.id.textView)).setText(word);
        view.setOnClickListener(new SuggestionClickListener());
        return view;
    }

    class SuggestionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TransliterationManager.this.onSuggestionClicked(v);
        }
    }

    /**
     * Only the text before the cursor is scanned, and only once it holds a space or newline. Each
     * ASCII \w+ run is sent unless the text ends with it (it is still being typed) or it is
     * already pending. For "kadal nila" with the cursor at the end, "kadal" is sent and "nila"
     * waits. Words already converted to non-ASCII letters give no match here.
     */
    public void transliterateNewWords() {
        String text = inputField.getText().toString().substring(0, inputField.getSelectionStart());
        if (!TextUtils.isEmpty(text) && (text.contains(" ") || text.contains("\n"))) {
            Pattern p = Pattern.compile("\\w+");
            Matcher m = p.matcher(text);
            String matchedWord;
            while (m.find()) {
                matchedWord = m.group();
                log("matchedWord : " + matchedWord);
                if (!text.endsWith(matchedWord) && !pendingTasks.containsKey(matchedWord)) {
                    transliterateWord(matchedWord);
                }
            }
        }
    }

    /**
     * Words with a digit or a character at or above 128 are skipped. A cached word is replaced and
     * reported synchronously, with no onLookupStarted. Otherwise a task is registered and started.
     * The task is returned only in that last case; every other path returns null.
     */
    private TransliterationManager.TransliterateTask transliterateWord(String origWord) {
        TransliterationManager.TransliterateTask task = null;
        if (isAsciiWord(origWord)) {
            log("doTransliterateRequestForWord (" + origWord + ") : ");
            if (pendingTasks.containsKey(origWord)) {
                // a request for this word is already running
            } else if (transliterationCache.containsKey(origWord)) {
                ArrayList<String> words = new ArrayList<String>();
                // A cached value "a,b,c" gives the inserted word "a" and the candidates [a, b, c].
                String[] split = transliterationCache.get(origWord).split(",");
                String translatedWord = split[0];
                for (String str : split) {
                    words.add(str + "");
                }
                replaceWordInInput(origWord, translatedWord, words);
                if (listener != null) {
                    listener.onLookupSuccess(origWord, translatedWord, words);
                }
            } else {
                task = new TransliterationManager.TransliterateTask(origWord);
                pendingTasks.put(origWord, task);
                task.executeTask();
            }
        } else {
            log("Ascii word found :" + origWord);
        }
        return task;
    }


    // true only when every character is below 128 and none is a digit
    public boolean isAsciiWord(String word) {
        boolean status = false;
        char ch;
        // An empty word never enters the loop and counts as ASCII.
        for (int i = 0; i < word.length(); i++) {
            ch = word.charAt(i);
            if (ch >= 128 || (ch >= '0' && ch <= '9')) {
                return status;
            }
        }
        status = true;
        return status;
    }

    /**
     * One task per word. Failures in doInBackground are turned into a JSON object with "error", so
     * network errors, HTTP errors and good replies all reach onPostExecute as one string.
     */
    class TransliterateTask extends BackgroundTask<String, Void, String> {

        URL url;
        HttpURLConnection urlConnection = null;
        String word;

        public TransliterateTask(String word) {
            this.word = word;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onLookupStarted(word);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                // The URL is the stored preference or the default, memoized in cachedUrl.
                url = new URL(getTransliterationUrl(context));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                // Every field is URL-encoded as UTF-8; the word travels in text and the language
                // code from a string resource in itc.
                String postStr = String.format("itc=%s&num=%s&cp=%s&cs=%s&ie=%s&oe=%s&app=%s&text=%s",
                        URLEncoder.encode(context.getString(R.string.localeLanguageGoogleInputToolsCode), "UTF-8"),
                        URLEncoder.encode("3", "UTF-8"),
                        URLEncoder.encode("0", "UTF-8"),
                        URLEncoder.encode("0", "UTF-8"),
                        URLEncoder.encode("utf-8", "UTF-8"),
                        URLEncoder.encode("utf-8", "UTF-8"),
                        URLEncoder.encode("demopage", "UTF-8"),
                        URLEncoder.encode(word, "UTF-8"));
                AppUtils.logError("Transliterate Request : " + this.url + " ,, " + postStr);
                writer.write(postStr);

                writer.flush();
                writer.close();
                os.close();
                // getResponseCode waits for the reply; only HTTP 200 reads a body, and any other
                // code becomes an error object carrying that code.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // readLine drops line breaks, so a reply spread over lines is joined into one
                    // string.
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                } else {
                    result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                }

            } catch (Exception e) {
                AppUtils.logError("Error in ExecuteApiRequest (" + url + " - -1) " + e.toString());
                // JSONObject.quote escapes the message, so the result stays parseable JSON.
                result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getErrorMessage(e)) + " }";
            }
            urlConnection = null;
            return result;
        }

        @Override
        protected void onPostExecute(String responseString) {
            AppUtils.logError("onPostExecute " + responseString);
            // The word leaves pendingTasks before the cancellation check, so a cancelled word can
            // be requested again.
            pendingTasks.remove(word);

            if (!this.isCancelled()) {

                // Error replies are recognized by the substring "error" in double quotes, not by
                // parsing first.
                if (responseString != null && responseString.contains("\"error\"")) {
                    String errorMesage = null;
                    try {
                        JSONObject responseJSON = new JSONObject(responseString);
                        try {
                            errorMesage = responseJSON.has("errorMessage") ? responseJSON.getString("errorMessage") : null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onLookupError(word, null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onLookupError(word, null);
                        }
                    }
                    if (listener != null) {
                        listener.onLookupError(word, errorMesage);
                    }

                } else {
                    ArrayList<String> words = new ArrayList<String>();
                    String parsedWord = null;
                    try {
                        // The reply must be an array whose element 1 is an array whose first
                        // element is an array whose element 1 lists the candidates; the first
                        // candidate becomes the inserted word. Any other shape throws, leaves
                        // parsedWord null and leads to onLookupError.
                        JSONArray responseJSON = new JSONArray(responseString);
                        JSONArray mainArr = responseJSON.getJSONArray(1).getJSONArray(0).getJSONArray(1);
                        parsedWord = mainArr.getString(0);
                        for (int i = 0; i < mainArr.length(); i++) {
                            words.add(mainArr.get(i) + "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (parsedWord != null) {
                        // Stored comma-joined, the same form transliterateWord splits, so a repeat
                        // of this word skips the network.
                        transliterationCache.put(word, TextUtils.join(",", words));
                    }
                    // The field is only changed when a listener is set; without one, the result is
                    // just cached.
                    if (listener != null) {
                        if (parsedWord != null) {
                            replaceWordInInput(word, parsedWord, words);
                            listener.onLookupSuccess(word, parsedWord, words);
                        } else {
                            listener.onLookupError(word, "Error parsing value : " + word);
                        }
                    }
                }
            }
        }

        @Override
        protected Executor getExecutor() {
            return ExecutorType.DEFAULT_EXECUTOR;
        }
    }


    /**
     * Callbacks for each word: onLookupStarted only before a network request, then either
     * onLookupError with a server message or null, or onLookupSuccess with the inserted word and
     * all candidates.
     */
    public interface TransliterationListener {
        void onLookupStarted(String origWord);

        void onLookupError(String origWord, String serverError);

        void onLookupSuccess(String origWord, String translatedWord, ArrayList<String> words);
    }


    /**
     * Clearing cachedUrl makes the next getTransliterationUrl read the new preference.
     */
    public static void setTransliterationUrl(Context context, String url) {
        AppUtils.putStringPreference(context, URL_PREF_KEY, url);
        cachedUrl = null;
    }

    /**
     * The default passed to the preference lookup is the input-tools URL run through
     * ApiClient.serverUrl; the result is memoized until setTransliterationUrl.
     */
    public static String getTransliterationUrl(Context context) {
        if (cachedUrl != null) {
            return cachedUrl;
        } else {
            cachedUrl = AppUtils.getStringPreference(context, URL_PREF_KEY, ApiClient.serverUrl("http://inputtools.google.com/request"));
            return cachedUrl;
        }
    }

    class TextChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the setText calls made by the replacement methods.
            transliterateNewWords();
        }

    }


    public void log(String str) {
        // Tagged with the runtime class's simple name.
        AppUtils.logValues(getClass().getSimpleName(), str);
    }
}
