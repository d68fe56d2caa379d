/*
 * Describes one font entry and turns it into a loadable Typeface. fromJson builds an entry from a
 * configuration object. The caller supplies the category and says whether the file was downloaded
 * or is local. Those two flags then decide where getTypeface loads the file from. The Typeface is
 * created lazily and kept in cachedTypeface, and two entries count as equal when their fontId
 * strings match exactly.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFont {

    String fontId;
    String fileName;
    String fontFamily;
    String fontSubFamily;  //  Normal, Bold etc.
    int defaultFontSize;
    boolean isUnicodeSupported;
    boolean isUpperCaseOnly;
    boolean isDownloaded;
    boolean isLocal;
    /**
     * Characters the font is declared to cover. fromJson fills it from supportedCharacters, or
     * falls back to the 62 ASCII letters and digits.
     */
    char[] characters;

    FontCategory category;

    public String getFontId() {
        return this.fontId;
    }

    public boolean isUnicodeSupported() {
        return isUnicodeSupported;
    }

    public boolean isUpperCaseOnly(){
        return this.isUpperCaseOnly;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public FontCategory getCategory() {
        return this.category;
    }

    public char[] getCharacters(){
        return this.characters;
    }

    public CustomFont(String fontId, String fileName, String fontFamily, String fontSubFamily, int defaultFontSize,
                      boolean isUnicodeSupported, boolean isUpperCaseOnly, boolean isDownloaded,boolean isLocal, char[] characters, FontCategory category){
        this.fontId = fontId;
        this.fileName = fileName;
        this.fontFamily = fontFamily;
        this.fontSubFamily = fontSubFamily;
        this.defaultFontSize = defaultFontSize;
        this.isUnicodeSupported = isUnicodeSupported;
        this.isUpperCaseOnly = isUpperCaseOnly;
        this.isDownloaded = isDownloaded;
        this.isLocal = isLocal;
        this.characters = characters;
        this.category = category;
    }

    /**
     * Writes the category under "language", but fromJson ignores that key and takes the category
     * as a parameter. isUpperCaseOnly, the two location flags and characters are not written at
     * all.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("id", fontId);
        object.put("filename", fileName);
        object.put("fontFamily", fontFamily);
        object.put("fontSubFamily", fontSubFamily);
        object.put("defaultFontSize", defaultFontSize);
        object.put("isUnicodeSupported", isUnicodeSupported);
        object.put("language", category.toString());

        return object;
    }

    /**
     * Stays null until getTypeface succeeds. A failed load leaves it null, so the next call tries
     * to load again.
     */
    Typeface cachedTypeface;

    public File getDownloadedFile() {
        return new File(FileUtils.getFontsDir() + "/" + fileName);
    }

    public File getLocalFile(){
        // Example: a TAMIL font with isUnicodeSupported false and fileName a.ttf resolves to
        // <local fonts dir>/TAMIL/LEGACY/a.ttf, while a unicode one resolves to the UNICODE
        // folder.
        return this.isUnicodeSupported() ? new File(this.category.getUnicodeDir()+ "/" + this.fileName) : new File(this.category.getLegacyDir() + "/" + this.fileName);
    }

    public Typeface getTypeface(Context ctx) {

        if (cachedTypeface == null) {
            try {
                // A local file wins over a downloaded one, which wins over the bundled asset. For
                // a bundled TAMIL font a.ttf, the asset path is fonts/tamil/a.ttf.
                if(this.isLocal){
                    cachedTypeface = Typeface.createFromFile(getLocalFile());
                }
                else if(this.isDownloaded) {
                    cachedTypeface = Typeface.createFromFile(getDownloadedFile());
                }
                else{
                    cachedTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + category.toString().toLowerCase() + "/" + fileName);
                }
            } catch (java.lang.Exception e) {
                // Any load failure is printed and swallowed, so callers must handle a null return.
                e.printStackTrace();
            }

        }
        return cachedTypeface;

    }

    public static CustomFont fromJson(JSONObject object, FontCategory category, boolean isFontDownloaded, boolean isLocal) throws JSONException {

        boolean isUnicodeSupported = true;
        boolean isUpperCaseOnly = false;
        // Only TAMIL reads isUnicodeSupported from the JSON, defaulting to false when the key is
        // absent. Every other category is forced to true, whatever the JSON says.
        if(category != FontCategory.TAMIL)
        {
            isUnicodeSupported = true;
        }
        else
        {
            if(object.has("isUnicodeSupported"))
                isUnicodeSupported = object.getBoolean("isUnicodeSupported");
            else
                isUnicodeSupported = false;
        }

        if(object.has("isUpperCaseOnly") && !object.isNull("isUpperCaseOnly"))
            isUpperCaseOnly = object.getBoolean("isUpperCaseOnly");

        // defaultFontSize falls back to 30 when absent. id, filename, fontFamily and fontSubFamily
        // are required, and getString throws JSONException if any is missing.
        int defaultFontSize = 30;
        if(object.has("defaultFontSize")){
            defaultFontSize = object.getInt("defaultFontSize");
        }
        String char_set = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        if(object.has("supportedCharacters")){
            char_set = object.getString("supportedCharacters");
        }
        char[] supportedCharacters = char_set.toCharArray();

        return new CustomFont(object.getString("id"), object.getString("filename"),
                object.getString("fontFamily"), object.getString("fontSubFamily"), defaultFontSize,
                isUnicodeSupported, isUpperCaseOnly, isFontDownloaded, isLocal, supportedCharacters, category);

    }

    @Override
    public boolean equals(Object obj) {
        CustomFont other = (CustomFont) obj;
        // Matches on fontId only and case-sensitively, and ArrayList.remove and indexOf in the
        // manager depend on this. findFont, by contrast, compares ids ignoring case.
        return this.fontId.equals(other.getFontId());
    }

    @Override
    public String toString(){
        return " CustomFont :-> (" + this.fileName + ") " + this.fontFamily + " _ " + this.category + " " +
                "|| downloaded : " + this.isDownloaded;
    }

}
