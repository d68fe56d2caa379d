/*
 * Lists the font categories and maps each one to its storage locations. Local fonts live under
 * <local fonts dir>/<NAME>/, with UNICODE and LEGACY subfolders and a configuration.json.
 * Downloaded fonts are listed in <fonts dir>/<name>.json, and bundled assets sit under
 * fonts/<name>/ in lower case. toString returns the upper-case constant name, which the path
 * helpers and preference keys build on.
 */
package unnamed;

import android.content.Context;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum FontCategory {
    ENGLISH, TAMIL, ANIMAL, ANONYMOUS, ARROW, BUBBLE, EMOTICON, GENERAL, HUMAN, MEME, SIGN, SKULL, VALENTINE;

    public void ensureDirectories() {
        if (!getRootDir().exists()) {
            getRootDir().mkdirs();
        }
        if (!getUnicodeDir().exists()) {
            getUnicodeDir().mkdirs();
        }
        if (!getLegacyDir().exists()) {
            getLegacyDir().mkdirs();
        }
    }

    /**
     * Only TAMIL gets a localized name from resources; every other constant, including the symbol
     * categories, displays as English.
     */
    public String getDisplayName(Context con){
        return this == TAMIL ? con.getString(R.string.localeLanguagePlusEnglishCallingName) : "English";
    }

    public File getLegacyDir(){
        return new File(getRootDir(), "LEGACY");
    }
    public File getUnicodeDir(){
        return new File(getRootDir(), "UNICODE");
    }
    public File getRootDir(){
        // Example: TAMIL resolves to <local fonts dir>/TAMIL, and its subfolders and configuration
        // file sit inside that folder.
        return new File(FileUtils.getLocalFontsDir(), this.toString().toUpperCase());
    }

    public File getConfigFile(){
        return new File(getRootDir(), "configuration.json");
    }

    public File getJsonFile() {
        // Lower-cases the name, so TAMIL gives <fonts dir>/tamil.json, while the local folders
        // keep upper case.
        return new File(FileUtils.getFontsDir(), name().toLowerCase() + ".json");
    }

    public String getJsonPath() {
        return getJsonFile().getAbsolutePath();
    }

    public String getFontConfigPath() {
        // Asset-relative path in lower case, for example fonts/tamil/configuration.json, read
        // through AppUtils.readAsset.
        return "fonts/" + this.toString().toLowerCase() + "/configuration.json";
    }

    public String getWordsPath() {
	    return "transliteration/" + this.toString().toLowerCase() + "/words.json";
    }

    // LIST ALL LANGUAGES here 
    public static List<FontCategory> getLanguages() {
        // Builds a new list on each call, with TAMIL first and then ENGLISH; the remaining
        // constants are left out.
        List<FontCategory> languages = new ArrayList<>();
        languages.add(TAMIL);
        languages.add(ENGLISH);
        return languages;
    }

    /**
     * Matches ignoring case, so "tamil" gives TAMIL. An unknown name returns null, and a null name
     * throws NullPointerException from toUpperCase.
     */
    public static FontCategory fromName(String name) {
        FontCategory cat = null;

        switch (name.toUpperCase()) {
            case "ANIMAL":
                cat = ANIMAL;
                break;

            case "ANONYMOUS":
                cat = ANONYMOUS;
                break;
            case "ARROW":
                cat = ARROW;
                break;
            case "BUBBLE":
                cat = BUBBLE;
                break;
            case "EMOTICON":
                cat = EMOTICON;
                break;
            case "GENERAL":
                cat = GENERAL;
                break;
            case "HUMAN":
                cat = HUMAN;
                break;
            case "MEME":
                cat = MEME;
                break;
            case "SIGN":
                cat = SIGN;
                break;
            case "SKULL":
                cat = SKULL;
                break;
            case "VALENTINE":
                cat = VALENTINE;
                break;

            case "ENGLISH":
                cat = ENGLISH;
                break;

            case "TAMIL":
                cat = TAMIL;
                break;
        }

        return  cat;
    }

    /**
     * name() is already upper case for every constant, so this returns the same text as name().
     */
    public String toString() {
        return this.name().toUpperCase();
    }
}
