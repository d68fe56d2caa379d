/*
 * Converts Unicode Tamil text into an ASCII letter encoding, using one of two converters. A single
 * shared instance owns a WebView that loads a bundled HTML page, and convert passes the text to
 * that page's JavaScript, then hands the result to a ConversionCallback. From API N_MR1 on, the
 * result comes straight back from evaluateJavascript. On older releases the page has to call back
 * through JsBridge, which is exposed to scripts as "Android", and the reply reaches whichever
 * callback was stored last in a field. When the script route throws or yields null,
 * convertTamilToAscii does the mapping in Java with a fixed, ordered chain of replacements.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TamilConverter {

    /**
     * Holds the key/value pairs copied from the asset's "map" object; stays null if parsing fails
     * before it is created, or is only partly filled if a value fails to parse.
     */
    HashMap<String,String> charMap;
    /**
     * Read from the asset's "font" key; null if the asset does not parse.
     */
    String fontName;
    /**
     * Created once per instance; loadUrl returns before the page has finished loading, so the
     * page's functions become available later.
     */
    WebView webView;
    Context context;
    /**
     * Created on the first getInstance call and then kept, along with the Context it was given,
     * for as long as the class stays loaded.
     */
    private static TamilConverter instance = null;
    /**
     * Used only by the pre-N_MR1 path: each such call overwrites it, and JsBridge reads it when
     * the page reports a result.
     */
    private ConversionCallback callback;

    /**
     * Later calls ignore con and return the first instance, so the Context given on the first call
     * is the one the WebView is built with.
     */
    public static TamilConverter getInstance(Context con) {
        if (instance == null) {
            instance = new TamilConverter(con);
        }
        return instance;
    }

    private TamilConverter(Context con) {
        this.context = con;
        init();
    }

    /**
     * Both steps run on the calling thread; because a WebView is built here, the first getInstance
     * call must come from a thread where Android allows WebView creation, normally the main
     * thread.
     */
    private void init(){
        loadFontMap();
        setupWebView();
    }

    private void setupWebView(){
        webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Registered before loadUrl so the page being loaded can see window.Android and call
        // onConversionComplete on the older path.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        webView.loadUrl("file:///android_asset/unicodeToAsciiMaps/index.html");
    }

    private void loadFontMap(){
        try {
            // The asset must hold a "font" string and a "map" object of strings; getString and
            // getJSONObject throw JSONException otherwise, which the catch below prints before
            // construction carries on.
            String assetStr = AppUtils.readAsset(context, "unicodeToAsciiMaps/tamil.json");
            JSONObject tamilMap = new JSONObject(assetStr);
            fontName = tamilMap.getString("font");
            charMap = new HashMap<>();
            JSONObject toMap = tamilMap.getJSONObject("map");
            // Each key of the "map" object is copied as is; a repeated key in the JSON can only
            // yield one entry here.
            Iterator<String> keys = toMap.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                charMap.put(key, toMap.getString(key));
            }
        } catch (JSONException e) {
            // The error is only printed, so the WebView is still set up and Java conversion still
            // works, because convertTamilToAscii does not use charMap.
            e.printStackTrace();
        }
    }

    /**
     * Only exceptions thrown before the script call returns reach the catch, and the fallback then
     * calls back synchronously with the Java table result; failures inside the later asynchronous
     * result are handled in convertWithCallback itself.
     */
    public void convert(String input, ConversionCallback callback) {
        try{
            convertWithCallback(input,callback);
        }catch (Exception e){
            e.printStackTrace();
            callback.onResult(input,convertTamilToAscii(input));
        }
    }

    /**
     * input is always the caller's original text, and output is the converted ASCII text.
     */
    public interface ConversionCallback{
        void onResult(String input,String output);
    }

    public void convertWithCallback(String input, ConversionCallback callback){
        // Newer releases read the script's return value directly; older ones fire a javascript:
        // URL and wait for the page to call JsBridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            String quotedInput;
            try {
                // Turns the text into a double-quoted JSON string literal, so quotes, backslashes
                // and line breaks become escapes and the text arrives as one string argument; for
                // example, அ" becomes "அ\"".
                quotedInput = JSONObject.quote(input);
            } catch (Exception e) {
                logDebug("UnsupportedEncodingException convert " + e.toString());
                e.printStackTrace();
                quotedInput = input;
            }
            // Needed because input is reassigned in the other branch, so it is not effectively
            // final and cannot be captured by the anonymous class.
            String finalInput = input;
            // evaluateJavascript reports the expression's value JSON-encoded: a string result
            // arrives wrapped in quotes with its escapes, and a null or undefined result arrives
            // as "null".
            webView.evaluateJavascript("window.convertUnicodeToTamilAscii(" + quotedInput + ");", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    processResult((String) value);
                }

                public void processResult(String value) {
                    logDebug("onReceiveValue : " + value);
                    // When the script gives no usable value, the caller still receives a result
                    // from the Java table, under the same original input.
                    if (value == null || "null".equals(value)) {
                        callback.onResult(finalInput, convertTamilToAscii(finalInput));
                        return;
                    }
                    // strip the surrounding JSON quotes
                    if(value.length()>2) {
                        value = value.substring(1);
                        value = value.substring(0, value.length() - 1);
                    }
                    logDebug("onReceiveValue trim : " + value+"      ,,        "+value.replace("\\\\","\\"));
                    // Decoding the JSON escapes restores the single backslash that the ஷ
                    // mappings emit, along with any other escaped characters.
                    String decoded = value.replace("\\\\","\\");
                    // Adding a closing quote lets nextString read the stripped body up to that
                    // quote and undo every escape; for example, the stripped body f\\ becomes f\
                    // (one backslash). If parsing throws, the backslash-collapsed text from the
                    // line above is kept.
                    try {
                        decoded = new JSONTokener(value + "\"").nextString('"');
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both the fallback and this path report finalInput, not the quoted form, as
                    // the input.
                    callback.onResult(finalInput, decoded);
                }
            });
        }else{
            // A second call made before the page answers replaces this callback, so if the page
            // reports both results they both go to the later caller.
            TamilConverter.this.callback = callback;
            logDebug("doing conv with call back "+callback);
            try {
                // Quoting is done here for the same reason as in the other branch; input now holds
                // the literal, so it is no longer the caller's text.
                input = JSONObject.quote(input);
            } catch (Exception e) {
                logDebug("UnsupportedEncodingException convert "+e.toString());
                e.printStackTrace();
            }
            // Nothing is read back from this call; the result can only arrive through
            // Android.onConversionComplete, with whatever input the page passes.
            webView.loadUrl("javascript:convertUnicodeToTamilAsciiWithCallback("+input+")");
        }
    }

    public void logDebug(String str){
        AppUtils.logValues(getClass().getSimpleName(),str);
    }

    /**
     * Exposed to the page as window.Android; its only method forwards results from the older
     * conversion path to the stored callback.
     */
    class JsBridge{

        /**
         * Without this annotation the method cannot be called from page scripts on current
         * Android; such calls arrive on a WebView background thread, so onResult runs there too.
         */
        @JavascriptInterface
        public void onConversionComplete(String input, String output){
            TamilConverter.this.logDebug("onConversionComplete : "+input+",,"+output);
            // If the page reports a result before any older-path call has stored a callback, that
            // result is dropped.
            if(callback!=null)
                callback.onResult(input,output);
        }

    }

    /**
     * Replacements run in a fixed order: within each consonant group, every
     * consonant-plus-vowel-sign form is replaced before the bare consonant at the group's end,
     * since replacing the consonant first would leave its vowel signs unmatched. For example, கொடி
     * becomes nfh from கொ, then b from டி, giving nfhb. Vowel signs that are written before a
     * consonant come out first, such as கெ becoming nf. A null input throws at the first replace.
     */
    public String convertTamilToAscii(String input){
        String unicode = input;

        // Handled before the ஸ and ர groups, which would otherwise split this ligature; ஸ்ரீ,
        // becomes = and then =>.
        unicode =  unicode.replace("ஸ்ரீ","=");
        // Commas are mapped first, so the comma that இ becomes below is not turned into ">".
        unicode =  unicode.replace(",",">");

        // Every group follows this pattern: the two-part vowel signs first, then the other vowel
        // signs, then the virama form with a trailing semicolon, and the bare consonant last.
        unicode =  unicode.replace("ஜௌ","n[s");
        unicode =  unicode.replace("ஜோ","N[h");
        unicode =  unicode.replace("ஜொ","n[h");
        unicode =  unicode.replace("ஜா","[h");
        unicode =  unicode.replace("ஜி","[p");
        unicode =  unicode.replace("ஜீ","[P");
        unicode =  unicode.replace("ஜு","[{");
        unicode =  unicode.replace("ஜூ","[_");
        unicode =  unicode.replace("ஜெ","n[");
        unicode =  unicode.replace("ஜே","N[");
        unicode =  unicode.replace("ஜை","i[");
        unicode =  unicode.replace("ஜ்","[;");
        unicode =  unicode.replace("ஜ","[");

        unicode =  unicode.replace("கௌ","nfs");
        unicode =  unicode.replace("கோ","Nfh");
        unicode =  unicode.replace("கொ","nfh");
        unicode =  unicode.replace("கா","fh");
        unicode =  unicode.replace("கி","fp");
        unicode =  unicode.replace("கீ","fP");
        // Some syllables map to one symbol instead of the consonant letter plus a mark: கு becomes
        // F and கூ becomes $.
        unicode =  unicode.replace("கு","F");
        unicode =  unicode.replace("கூ","$");
        unicode =  unicode.replace("கெ","nf");
        unicode =  unicode.replace("கே","Nf");
        unicode =  unicode.replace("கை","if");
        unicode =  unicode.replace("க்","f;");
        unicode =  unicode.replace("க","f");

        unicode =  unicode.replace("ஙௌ","nqs");
        unicode =  unicode.replace("ஙோ","Nqh");
        unicode =  unicode.replace("ஙொ","nqh");
        unicode =  unicode.replace("ஙா","qh");
        unicode =  unicode.replace("ஙி","qp");
        unicode =  unicode.replace("ஙீ","qP");
        // Several different syllables, here and in the ஞ and ழ groups, all become "*", so those
        // syllables cannot be told apart once converted.
        unicode =  unicode.replace("ஙு","*");
        unicode =  unicode.replace("ஙூ","*");
        unicode =  unicode.replace("ஙெ","nq");
        unicode =  unicode.replace("ஙே","Nq");
        unicode =  unicode.replace("ஙை","iq");
        unicode =  unicode.replace("ங்","q;");
        unicode =  unicode.replace("ங","q");

        unicode =  unicode.replace("சௌ","nrs");
        unicode =  unicode.replace("சோ","Nrh");
        unicode =  unicode.replace("சொ","nrh");
        unicode =  unicode.replace("சா","rh");
        unicode =  unicode.replace("சி","rp");
        unicode =  unicode.replace("சீ","rP");
        unicode =  unicode.replace("சு","R");
        // Where there is no single symbol for a long u, a mark is added after the short-u letter:
        // சு is R and சூ is R+.
        unicode =  unicode.replace("சூ","R+");
        unicode =  unicode.replace("செ","nr");
        unicode =  unicode.replace("சே","Nr");
        unicode =  unicode.replace("சை","ir");
        unicode =  unicode.replace("ச்","r;");
        unicode =  unicode.replace("ச","r");

        unicode =  unicode.replace("ஞௌ","nQs");
        unicode =  unicode.replace("ஞோ","NQh");
        unicode =  unicode.replace("ஞொ","nQh");
        unicode =  unicode.replace("ஞா","Qh");
        unicode =  unicode.replace("ஞி","Qp");
        unicode =  unicode.replace("ஞீ","QP");
        unicode =  unicode.replace("ஞு","*");
        unicode =  unicode.replace("ஞூ","*");
        unicode =  unicode.replace("ஞெ","nQ");
        unicode =  unicode.replace("ஞே","NQ");
        unicode =  unicode.replace("ஞை","iQ");
        unicode =  unicode.replace("ஞ்","Q;");
        unicode =  unicode.replace("ஞ","Q");

        unicode =  unicode.replace("டௌ","nls");
        unicode =  unicode.replace("டோ","Nlh");
        unicode =  unicode.replace("டொ","nlh");
        unicode =  unicode.replace("டா","lh");
        // The i and ii forms of ட use the single letters b and B instead of the l+p pattern of the
        // other groups.
        unicode =  unicode.replace("டி","b");
        unicode =  unicode.replace("டீ","B");
        unicode =  unicode.replace("டு","L");
        unicode =  unicode.replace("டூ","^");
        unicode =  unicode.replace("டெ","nl");
        unicode =  unicode.replace("டே","Nl");
        unicode =  unicode.replace("டை","il");
        unicode =  unicode.replace("ட்","l;");
        unicode =  unicode.replace("ட","l");

        unicode =  unicode.replace("ணௌ","nzs");
        unicode =  unicode.replace("ணோ","Nzh");
        unicode =  unicode.replace("ணொ","nzh");
        unicode =  unicode.replace("ணா","zh");
        unicode =  unicode.replace("ணி","zp");
        unicode =  unicode.replace("ணீ","zP");
        unicode =  unicode.replace("ணு","Z");
        unicode =  unicode.replace("ணூ","Z}");
        unicode =  unicode.replace("ணெ","nz");
        unicode =  unicode.replace("ணே","Nz");
        unicode =  unicode.replace("ணை","iz");
        unicode =  unicode.replace("ண்","z;");
        unicode =  unicode.replace("ண","z");

        unicode =  unicode.replace("தௌ","njs");
        unicode =  unicode.replace("தோ","Njh");
        unicode =  unicode.replace("தொ","njh");
        unicode =  unicode.replace("தா","jh");
        unicode =  unicode.replace("தி","jp");
        unicode =  unicode.replace("தீ","jP");
        unicode =  unicode.replace("து","J");
        unicode =  unicode.replace("தூ","J}");
        unicode =  unicode.replace("தெ","nj");
        unicode =  unicode.replace("தே","Nj");
        unicode =  unicode.replace("தை","ij");
        unicode =  unicode.replace("த்","j;");
        unicode =  unicode.replace("த","j");

        unicode =  unicode.replace("நௌ","nes");
        unicode =  unicode.replace("நோ","Neh");
        unicode =  unicode.replace("நொ","neh");
        unicode =  unicode.replace("நா","eh");
        unicode =  unicode.replace("நி","ep");
        unicode =  unicode.replace("நீ","eP");
        unicode =  unicode.replace("நு","E");
        unicode =  unicode.replace("நூ","E}");
        unicode =  unicode.replace("நெ","ne");
        unicode =  unicode.replace("நே","Ne");
        unicode =  unicode.replace("நை","ie");
        unicode =  unicode.replace("ந்","e;");
        unicode =  unicode.replace("ந","e");

        unicode =  unicode.replace("னௌ","nds");
        unicode =  unicode.replace("னோ","Ndh");
        unicode =  unicode.replace("னொ","ndh");
        unicode =  unicode.replace("னா","dh");
        unicode =  unicode.replace("னி","dp");
        unicode =  unicode.replace("னீ","dP");
        unicode =  unicode.replace("னு","D");
        unicode =  unicode.replace("னூ","D}");
        unicode =  unicode.replace("னெ","nd");
        unicode =  unicode.replace("னே","Nd");
        unicode =  unicode.replace("னை","id");
        unicode =  unicode.replace("ன்","d;");
        unicode =  unicode.replace("ன","d");

        unicode =  unicode.replace("பௌ","ngs");
        unicode =  unicode.replace("போ","Ngh");
        unicode =  unicode.replace("பொ","ngh");
        unicode =  unicode.replace("பா","gh");
        unicode =  unicode.replace("பி","gp");
        unicode =  unicode.replace("பீ","gP");
        unicode =  unicode.replace("பு","G");
        unicode =  unicode.replace("பூ","G+");
        unicode =  unicode.replace("பெ","ng");
        unicode =  unicode.replace("பே","Ng");
        unicode =  unicode.replace("பை","ig");
        unicode =  unicode.replace("ப்","g;");
        unicode =  unicode.replace("ப","g");


        unicode =  unicode.replace("மௌ","nks");
        unicode =  unicode.replace("மோ","Nkh");
        unicode =  unicode.replace("மொ","nkh");
        unicode =  unicode.replace("மா","kh");
        unicode =  unicode.replace("மி","kp");
        unicode =  unicode.replace("மீ","kP");
        unicode =  unicode.replace("மு","K");
        unicode =  unicode.replace("மூ","%");
        unicode =  unicode.replace("மெ","nk");
        unicode =  unicode.replace("மே","Nk");
        unicode =  unicode.replace("மை","ik");
        unicode =  unicode.replace("ம்","k;");
        unicode =  unicode.replace("ம","k");

        unicode =  unicode.replace("யௌ","nas");
        unicode =  unicode.replace("யோ","Nah");
        unicode =  unicode.replace("யொ","nah");
        unicode =  unicode.replace("யா","ah");
        unicode =  unicode.replace("யி","ap");
        unicode =  unicode.replace("யீ","aP");
        unicode =  unicode.replace("யு","A");
        unicode =  unicode.replace("யூ","A+");
        unicode =  unicode.replace("யெ","na");
        unicode =  unicode.replace("யே","Na");
        unicode =  unicode.replace("யை","ia");
        unicode =  unicode.replace("ய்","a;");
        unicode =  unicode.replace("ய","a");

        unicode =  unicode.replace("ரௌ","nus");
        unicode =  unicode.replace("ரோ","Nuh");
        unicode =  unicode.replace("ரொ","nuh");
        unicode =  unicode.replace("ரா","uh");
        unicode =  unicode.replace("ரி","up");
        unicode =  unicode.replace("ரீ","uP");
        unicode =  unicode.replace("ரு","U");
        unicode =  unicode.replace("ரூ","&");
        unicode =  unicode.replace("ரெ","nu");
        unicode =  unicode.replace("ரே","Nu");
        unicode =  unicode.replace("ரை","iu");
        unicode =  unicode.replace("ர்","u;");
        unicode =  unicode.replace("ர","u");

        unicode =  unicode.replace("லௌ","nys");
        unicode =  unicode.replace("லோ","Nyh");
        unicode =  unicode.replace("லொ","nyh");
        unicode =  unicode.replace("லா","yh");
        unicode =  unicode.replace("லி","yp");
        unicode =  unicode.replace("லீ","yP");
        unicode =  unicode.replace("லு","Y");
        unicode =  unicode.replace("லூ","Y}");
        unicode =  unicode.replace("லெ","ny");
        unicode =  unicode.replace("லே","Ny");
        unicode =  unicode.replace("லை","iy");
        unicode =  unicode.replace("ல்","y;");
        unicode =  unicode.replace("ல","y");

        unicode =  unicode.replace("ளௌ","nss");
        unicode =  unicode.replace("ளோ","Nsh");
        unicode =  unicode.replace("ளொ","nsh");
        unicode =  unicode.replace("ளா","sh");
        unicode =  unicode.replace("ளி","sp");
        unicode =  unicode.replace("ளீ","sP");
        unicode =  unicode.replace("ளு","S");
        unicode =  unicode.replace("ளூ","Sh");
        unicode =  unicode.replace("ளெ","ns");
        unicode =  unicode.replace("ளே","Ns");
        unicode =  unicode.replace("ளை","is");
        unicode =  unicode.replace("ள்","s;");
        unicode =  unicode.replace("ள","s");

        unicode =  unicode.replace("வௌ","nts");
        unicode =  unicode.replace("வோ","Nth");
        unicode =  unicode.replace("வொ","nth");
        unicode =  unicode.replace("வா","th");
        unicode =  unicode.replace("வி","tp");
        unicode =  unicode.replace("வீ","tP");
        unicode =  unicode.replace("வு","T");
        unicode =  unicode.replace("வூ","T+");
        unicode =  unicode.replace("வெ","nt");
        unicode =  unicode.replace("வே","Nt");
        unicode =  unicode.replace("வை","it");
        unicode =  unicode.replace("வ்","t;");
        unicode =  unicode.replace("வ","t");

        unicode =  unicode.replace("ழௌ","nos");
        unicode =  unicode.replace("ழோ","Noh");
        unicode =  unicode.replace("ழொ","noh");
        unicode =  unicode.replace("ழா","oh");
        unicode =  unicode.replace("ழி","op");
        unicode =  unicode.replace("ழீ","oP");
        unicode =  unicode.replace("ழு","O");
        unicode =  unicode.replace("ழூ","*");
        unicode =  unicode.replace("ழெ","no");
        unicode =  unicode.replace("ழே","No");
        unicode =  unicode.replace("ழை","io");
        unicode =  unicode.replace("ழ்","o;");
        unicode =  unicode.replace("ழ","o");

        unicode =  unicode.replace("றௌ","nws");
        unicode =  unicode.replace("றோ","Nwh");
        unicode =  unicode.replace("றொ","nwh");
        unicode =  unicode.replace("றா","wh");
        unicode =  unicode.replace("றி","wp");
        unicode =  unicode.replace("றீ","wP");
        unicode =  unicode.replace("று","W");
        unicode =  unicode.replace("றூ","W}");
        unicode =  unicode.replace("றெ","nw");
        unicode =  unicode.replace("றே","Nw");
        unicode =  unicode.replace("றை","iw");
        unicode =  unicode.replace("ற்","w;");
        unicode =  unicode.replace("ற","w");

        unicode =  unicode.replace("ஹௌ","n`s");
        unicode =  unicode.replace("ஹோ","N`h");
        unicode =  unicode.replace("ஹொ","n`h");
        unicode =  unicode.replace("ஹா","`h");
        unicode =  unicode.replace("ஹி","`p");
        unicode =  unicode.replace("ஹீ","`P");
        unicode =  unicode.replace("ஹு","`{");
        unicode =  unicode.replace("ஹூ","`_");
        unicode =  unicode.replace("ஹெ","n`");
        unicode =  unicode.replace("ஹே","N`");
        unicode =  unicode.replace("ஹை","i`");
        unicode =  unicode.replace("ஹ்","`;");
        unicode =  unicode.replace("ஹ","`");

        // In Java source "\\" is one backslash, so ஷா becomes the two characters \h; these are the
        // backslashes that the result-decoding step in convertWithCallback has to keep.
        unicode =  unicode.replace("ஷௌ","n\\s");
        unicode =  unicode.replace("ஷோ","N\\h");
        unicode =  unicode.replace("ஷொ","n\\h");
        unicode =  unicode.replace("ஷா","\\h");
        unicode =  unicode.replace("ஷி","\\p");
        unicode =  unicode.replace("ஷீ","\\P");
        unicode =  unicode.replace("ஷு","\\{");
        unicode =  unicode.replace("ஷூ","\\_");
        unicode =  unicode.replace("ஷெ","n\\");
        unicode =  unicode.replace("ஷே","N\\");
        unicode =  unicode.replace("ஷை","i\\");
        unicode =  unicode.replace("ஷ்","\\;");
        // The char overload gives the same result as a string replace here, because ஷ is a single
        // UTF-16 unit.
        unicode =  unicode.replace('ஷ','\\');

        unicode =  unicode.replace("ஸௌ","n]s");
        unicode =  unicode.replace("ஸோ","N]h");
        unicode =  unicode.replace("ஸொ","n]h");
        unicode =  unicode.replace("ஸா","]h");
        unicode =  unicode.replace("ஸி","]p");
        unicode =  unicode.replace("ஸீ","]P");
        unicode =  unicode.replace("ஸு","]{");
        unicode =  unicode.replace("ஸூ","]_");
        unicode =  unicode.replace("ஸெ","n]");
        unicode =  unicode.replace("ஸே","N]");
        unicode =  unicode.replace("ஸை","i]");
        unicode =  unicode.replace("ஸ்","];");
        unicode =  unicode.replace("ஸ","]");

        // Independent vowels come after all consonant groups, so by this point every consonant
        // with a vowel sign has already been converted.
        unicode =  unicode.replace("அ","m");
        unicode =  unicode.replace("ஆ","M");
        unicode =  unicode.replace("இ",",");
        unicode =  unicode.replace("ஈ","<");
        unicode =  unicode.replace("உ","c");
        unicode =  unicode.replace("ஊ","C");
        unicode =  unicode.replace("எ","v");
        unicode =  unicode.replace("ஏ","V");
        unicode =  unicode.replace("ஐ","I");
        unicode =  unicode.replace("ஒ","x");
        unicode =  unicode.replace("ஓ","X");
        // Maps to the same two-letter pattern, ending in s, that the ௌ syllables use above, such
        // as கௌ becoming nfs.
        unicode =  unicode.replace("ஔ","xs");
        unicode =  unicode.replace("ஃ","/");

        // Characters matched by no rule, such as Latin letters and digits, pass through unchanged;
        // for example, "a கா" becomes "a fh", where the a is indistinguishable from converted
        // letters.
        return unicode;
    }
}
