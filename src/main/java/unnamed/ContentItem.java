/*
 * Mutable holder for a title, summary, category and link. The constructor sets each to an empty
 * string so a new item starts without nulls, but the setters store whatever they are given.
 */
package unnamed;

public class ContentItem {
    public String title;
    public String summary;
    public String category;
    public String link;

    public ContentItem() {
        this.title = "";
        this.summary = "";
        this.category = "";
        this.link = "";
    }

    public void setTitle(String titlePa) {
        this.title = titlePa;
    }

    public void setSummary(String summaryPa) {
        this.summary = summaryPa;
    }

    public void setCategory(String categoryPa) {
        this.category = categoryPa;
    }

    public void setLink(String linkPa) {
        this.link = linkPa;
    }
}
