/*
 * Groups the quote items of one category, parsed from a JSON object with id, name and a quoteItems
 * array. Each entry becomes a QuoteItem linked back to this category, and entries that fail to
 * parse are logged and dropped. Categories compare by id.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteCategory {
    String name;
    long id;

    public String getName() {
        return name;
    }

    public int getItemCount() {
        return items.size();
    }

    ArrayList<QuoteItem> items;

    public QuoteCategory(long id, String name, JSONArray items) {
        this.id = id;
        this.name = name;
        loadItems(items);
    }

    public static QuoteCategory fromJson(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String catName = json.getString("name");
        JSONArray itemArray = json.getJSONArray("quoteItems");
        return new QuoteCategory(id, catName, itemArray);
    }

    /**
     * Starts a fresh list on each call. An entry missing its id or either text key throws in
     * QuoteItem and is skipped, so the list can be shorter than the array.
     */
    public void loadItems(JSONArray array){
        items = new ArrayList<QuoteItem>();
        for(int i=0;i<array.length();i++){
            try {
                JSONObject json = array.getJSONObject(i);
                items.add(new QuoteItem(json, this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public ArrayList<QuoteItem> getItems() {
        if(items == null){
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * Any argument that is not a QuoteCategory, null included, is logged and then raises
     * RuntimeException rather than returning false.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof QuoteCategory){
            return ((QuoteCategory) obj).id == this.id;
        } else {
            logError("QuoteCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : "+this+",, "+obj);
        }
    }

    /**
     * For example, id 5, name Love and three items give 5 --- Love ,, 3.
     */
    @Override
    public String toString() {
        return id+" --- " + name + " ,, " + getItemCount();
    }
    public static void logError(String s){
        AppUtils.logValues("QuoteCategory", s);
    }

    public long getId() {
        return id;
    }
}
