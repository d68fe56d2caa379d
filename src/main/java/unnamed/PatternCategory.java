/*
 * Groups the pattern items of one category, built from a JSON object with id, name and a
 * patternItems array. Each array entry becomes a PatternItem that points back to this category,
 * and entries that fail to parse are skipped. Categories compare by id.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternCategory {
    String name;
    long id;

    public String getName() {
        return name;
    }

    /**
     * The constructor sets items through loadItems, so the count is available right after
     * construction.
     */
    public int getItemCount() {
        return items.size();
    }

    ArrayList<PatternItem> items;

    public PatternCategory(long id, String name, JSONArray items) {
        this.id = id;
        this.name = name;
        loadItems(items);
    }

    public static PatternCategory fromJson(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String catName = json.getString("name");
        JSONArray itemArray = json.getJSONArray("patternItems");
        return new PatternCategory(id, catName, itemArray);
    }

    /**
     * Replaces any earlier list. An entry that is not an object or has no id throws JSONException,
     * which is logged, and that entry is left out. The count can therefore be smaller than the
     * array length.
     */
    public void loadItems(JSONArray array) {
        items = new ArrayList<PatternItem>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                items.add(new PatternItem(json, this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<PatternItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * Logs and then throws RuntimeException for any argument that is not a PatternCategory, null
     * included. Otherwise it compares ids only.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PatternCategory)) {
            logError("QuoteCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + obj);
        }
        return ((PatternCategory) obj).id == id;
    }

    /**
     * For example, id 3, name Floral and two items give 3 --- Floral ,, 2.
     */
    @Override
    public String toString() {
        return id + " --- " + name + " ,, " + getItemCount();
    }

    public static void logError(String output) {
        AppUtils.logValues("QuoteCategory", output);
    }

    public long getId() {
        return id;
    }
}
