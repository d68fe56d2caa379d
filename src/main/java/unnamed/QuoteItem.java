/*
 * Holds one quote as Unicode and ASCII text together with its id and owning category, read from
 * JSON that must carry id, textContentInUnicode and textContentInAscii. Equality and toString go
 * by the Unicode text only.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteItem {



    private String unicodeText;
    private String asciiText;
    long id;
    QuoteCategory category;

    public QuoteItem(JSONObject json, QuoteCategory category) throws JSONException {
        id = json.getLong("id");
        unicodeText = json.getString("textContentInUnicode");
        asciiText = json.getString("textContentInAscii");
        this.category = category;
    }

    public String getUnicodeText() {
        return unicodeText;
    }

    public String getAsciiText() {
        return asciiText;
    }

    @Override
    public boolean equals(Object obj) {
        return toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return unicodeText;
    }
}
