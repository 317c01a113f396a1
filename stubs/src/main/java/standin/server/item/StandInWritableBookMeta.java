/* Stand-in host for the Bukkit API: book-and-quill meta written for this project, not CraftBukkit's code. */
package standin.server.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.meta.WritableBookMeta;

/** Meta of a book and quill: its pages (numbered from 1). No page limits: exploit books can be built for tests. */
public class StandInWritableBookMeta extends StandInItemMeta implements WritableBookMeta {
    private List<String> pages = new ArrayList<>();

    @Override
    public boolean hasPages() {
        return !pages.isEmpty();
    }

    @Override
    public String getPage(int page) {
        checkPage(page);
        return pages.get(page - 1);
    }

    @Override
    public void setPage(int page, String data) {
        checkPage(page);
        pages.set(page - 1, data == null ? "" : data);
    }

    private void checkPage(int page) {
        if (page < 1 || page > pages.size()) {
            throw new IllegalArgumentException("Invalid page number " + page + "/" + pages.size());
        }
    }

    @Override
    public List<String> getPages() {
        return Collections.unmodifiableList(new ArrayList<>(pages));
    }

    @Override
    public void setPages(List<String> pages) {
        this.pages = new ArrayList<>();
        for (String page : pages) {
            addPage(page);
        }
    }

    @Override
    public void setPages(String... pages) {
        setPages(Arrays.asList(pages));
    }

    @Override
    public void addPage(String... pages) {
        for (String page : pages) {
            // Each page is kept at its full length, whereas CraftBukkit's book meta cuts over-long
            // page text and stops adding pages at its cap.
            this.pages.add(page == null ? "" : page);
        }
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    protected Map<String, Object> describe() {
        Map<String, Object> values = super.describe();
        if (!pages.isEmpty()) values.put("pages", pages);
        return values;
    }

    @Override
    public StandInWritableBookMeta clone() {
        StandInWritableBookMeta copy = (StandInWritableBookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }
}
