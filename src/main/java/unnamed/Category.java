/*
 * Holds an id and display-name pair that converts to and from a JSON object with the keys id and
 * displayName. Equality and hashing use the display name alone, so two categories with different
 * ids but the same name count as equal.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    int id;
    String displayName;

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Category(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object obj) {
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return displayName == null ? 0 : displayName.hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Throws JSONException when either key is missing or id cannot be read as an int.
     */
    public static Category fromJson(JSONObject json) throws JSONException {
        return new Category(json.getInt("id"), json.getString("displayName"));
    }
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("displayName", displayName);
        return json;
    }
}
