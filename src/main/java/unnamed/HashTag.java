/*
 * Holds a hashtag name with every # character removed, plus a trending flag that defaults to
 * false. Equality compares the stored name with the other object's string form, and withHash puts
 * a single # back in front.
 */
package unnamed;

public class HashTag {
    private String name;
    private boolean trending;

    public boolean isTrending() {
        return trending;
    }
    /**
     * All # characters are removed, not just a leading one, so #a#b is stored as ab. A null name
     * throws NullPointerException.
     */
    public HashTag(String name, boolean trending) {
        if(name.contains("#")){
            this.name = name.replace("#", "");
        } else{
            this.name = name;
        }
        this.trending = trending;
    }
    public HashTag(String name) {
        if(name.contains("#")){
            this.name = name.replace("#", "");
        } else{
            this.name = name;
        }
        this.trending = false;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return this.toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return name;
    }

    public String withHash() {
        return "#"+name;
    }

    /**
     * Strips # characters before calling the constructor, which strips them again, so parse and
     * the one-argument constructor produce the same name for the same input.
     */
    public static HashTag parse(String raw) {
        String cleaned = raw;
        if(raw.contains("#")){
             cleaned = raw.replace("#", "");
        }
        return new HashTag(cleaned);
    }
}
