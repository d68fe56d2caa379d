/*
 * Keeps one in-memory, name-sorted list of hashtags backed by a comma-joined preference string,
 * and falls back to a bundled string array when the stored data yields nothing. The constructor
 * loads the list once. updateHashtags merges or replaces incoming values, writes the joined list
 * and a version code, then reloads from preferences, so the stored string is what the list is
 * rebuilt from. Static helpers split and join comma-separated tag text and build a caption with
 * bold tags. getHashtags hands out the live list, so every reload clears and refills the same
 * object that callers hold.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagManager {

    /**
     * Set by the first getInstance call; later calls return it and ignore their context argument.
     */
    public static HashtagManager instance;
    public Context context;

    private ArrayList<HashTag> hashtags;

    private HashtagManager(Context context) {
        // An Activity is swapped for its application context so the static instance does not keep
        // a finished screen alive.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        this.context = context;
        this.hashtags = new ArrayList<>();
        loadHashtags();
    }

    public static HashtagManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new HashtagManager(context);
            return instance;
        }
    }

    public ArrayList<HashTag> getHashtags() {
        return hashtags;
    }

    private void loadHashtags() {
        hashtags.clear();
        // Stored as one comma-separated string; pieces shorter than two characters are skipped,
        // and so are repeats as judged by HashTag equality.
        String strHashtags = AppUtils.getStringPreference(context, "HASHTAGS_DATA_SHARED_PREFS_KEY", null);
        if (strHashtags != null) {
            String[] hashtagArray = strHashtags.split(",");
            for (String value : hashtagArray) {
                if (value.length() >= 2) {
                    HashTag tag = new HashTag(value);
                    if (!hashtags.contains(tag)) {
                        hashtags.add(tag);
                    }
                }
            }
        }

        if (hashtags.size() == 0) {
            //We have zero entries. So, fall back to the bundled string array
            String[] defaults = context.getResources().getStringArray(R.array.hashtags);
            for (String value : defaults) {
                hashtags.add(new HashTag(value));
            }
        }

        // Sorting by name ignoring case gives, for example, "beach", "Sun", "tree" in that order,
        // whatever order they were stored in.
        Collections.sort(hashtags, new HashtagComparator());
    }

    /**
     * Unlike loadHashtags, this keeps every piece, including empty or one-character ones and
     * repeats, and builds each through HashTag.parse; null or empty input gives an empty list.
     */
    public static ArrayList<HashTag> parseHashtags(String hashtagsJoined) {
        ArrayList<HashTag> hashtags = new ArrayList<>();
        if (!TextUtils.isEmpty(hashtagsJoined)) {
            String[] hashtagArray = hashtagsJoined.split(",");
            for (String hashtag : hashtagArray) {
                hashtags.add(HashTag.parse(hashtag));
            }
        }
        return hashtags;
    }

    public static String joinHashtags(ArrayList<HashTag> hashtags) {
        // TextUtils.join uses each element's toString; this is the string updateHashtags stores
        // and loadHashtags later splits on commas.
        return TextUtils.join(",", hashtags);
    }

    public static String joinHashtagNames(ArrayList<HashTag> hashtags) {
        ArrayList<String> hashtagNames = new ArrayList<>();
        for (HashTag tag : hashtags) {
            // withHash supplies each name's display form; the results are joined with commas and
            // no spaces.
            hashtagNames.add(tag.withHash());
        }
        return TextUtils.join(",", hashtagNames);
    }

    /** A caption for display: every #tag in it (up to a space, comma or the next '#') is bold. */
    public static CharSequence formatHashtagText(String text) {
        SpannableString formatted = new SpannableString(text == null ? "" : text);
        // For "a #b#c, #" the pattern matches "#b" at 2–4 and "#c" at 4–6; the final "#" has no
        // character after it, so it stays plain.
        Matcher matcher = Pattern.compile("#[^\\s#,]+").matcher(formatted);
        while (matcher.find()) {
            // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of a tag from turning
            // bold.
            formatted.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return formatted;
    }

    public long getVersion() {
        long hashtagsVersionCode = 1000000;
        // 1000000 is returned until updateHashtags first stores a version code.
        return AppUtils.getLongPreference(context, "HASHTAGS_VERSION_SHARED_PREFS_KEY", hashtagsVersionCode);
    }

    public void updateHashtags(long versionCode, String hashtagsString, boolean replace) {
        // Null or empty input changes nothing, not even the stored version.
        if (!TextUtils.isEmpty(hashtagsString)) {


            // Only the whole string's length is checked here; single pieces shorter than two
            // characters are written out and then dropped when loadHashtags reloads.
            if (hashtagsString.length() >= 2) {
                //We have valid data
                ArrayList<HashTag> newHashtags = new ArrayList<>();
                if (!replace) {
                    //we need to keep local data in case it was not replaced
                    newHashtags.addAll(hashtags);
                }
                // Example: with replace false, current [beach, sun] and input "sun,tree", the
                // merge is [beach, sun, tree], provided HashTag equality matches the two "sun"
                // values.
                String[] hashtagArray = hashtagsString.split(",");
                for (String value : hashtagArray) {
                    HashTag tag = new HashTag(value);
                    if (!newHashtags.contains(tag)) {
                        //we don't want duplicates to be added
                        newHashtags.add(tag);
                    }
                }

                //Hashtag entries have been processed
                String strHashtags = joinHashtags(newHashtags);
                AppUtils.putStringPreference(context, "HASHTAGS_DATA_SHARED_PREFS_KEY", strHashtags);
                AppUtils.putLongPreference(context, "HASHTAGS_VERSION_SHARED_PREFS_KEY", versionCode);
                // Reloading reapplies the length filter, de-duplication, defaults and sort to what
                // was just stored.
                loadHashtags();
            }
        }
    }

    public void addHashtag(HashTag hashTag){
        // Only the in-memory list changes: nothing is written to preferences and the list is not
        // re-sorted, so the tag sits at the end until loadHashtags rebuilds the list from what is
        // stored.
        int index = hashtags.indexOf(hashTag);
        if (index == -1) {
            if(hashTag.getName().length() >= 2) {
                // A new HashTag is built from the name, so the caller's object is not the one held
                // in the list.
                hashtags.add(new HashTag(hashTag.getName()));
            }
        }
    }

    /**
     * Orders tags by name, ascending and ignoring case; equal names compare as 0 and keep their
     * relative order because Collections.sort is stable.
     */
    class HashtagComparator implements Comparator<HashTag> {
        @Override
        public int compare(HashTag newHashtag, HashTag oldHashtag) {
            return compareHashtags(newHashtag, oldHashtag);
        }

        public int compareHashtags(HashTag newHashtag, HashTag oldHashtag) {
            return newHashtag.getName().compareToIgnoreCase(oldHashtag.getName());
        }
    }

}
