/* Stand-in host for the Bukkit API: written-book meta written for this project, not CraftBukkit's code. */
package standin.server.item;

import java.util.Map;

import org.bukkit.inventory.meta.BookMeta;

/** Meta of a signed book: pages, title and author. Titles of any length are kept. */
public class StandInBookMeta extends StandInWritableBookMeta implements BookMeta {
    private String title;
    private String author;

    @Override
    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean setTitle(String title) {
        this.title = title;
        return true;
    }

    @Override
    public boolean hasAuthor() {
        return author != null && !author.isEmpty();
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    protected Map<String, Object> describe() {
        Map<String, Object> values = super.describe();
        if (hasTitle()) values.put("title", title);
        if (hasAuthor()) values.put("author", author);
        return values;
    }
}
