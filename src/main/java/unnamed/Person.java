/*
 * Holds a person's id and display name and converts them to and from JSON under the keys id and
 * displayName. Equality and hashing ignore the id and go by display name only, so equal names mean
 * equal persons.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class Person {
    int id;
    String displayName;

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Person(int id, String displayName) {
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
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("displayName", displayName);
        return json;
    }
    /**
     * Throws JSONException when either key is missing or id cannot be read as an int.
     */
    public static Person fromJson(JSONObject json) throws JSONException {
        return new Person(json.getInt("id"), json.getString("displayName"));
    }
}
