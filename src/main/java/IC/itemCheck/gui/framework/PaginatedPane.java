package IC.itemCheck.gui.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the project's small GUI framework (it stands where the author's shaded
 * inventory-GUI library stood): a pane that shows one page of items at a time.
 */
public class PaginatedPane extends Pane {

    private final List<List<GuiItem>> pages = new ArrayList<>();
    private int page;

    public PaginatedPane(int x, int y, int length, int height) {
        super(x, y, length, height);
    }

    /**
     * Splits the items into pages of length * height items, filled row by row.
     * Replaces the pages there were; the current page is kept if it still exists.
     */
    public void populateWithGuiItems(List<GuiItem> items) {
        pages.clear();
        int perPage = length * height;
        if (perPage > 0) {
            for (int i = 0; i < items.size(); i += perPage) {
                pages.add(new ArrayList<>(items.subList(i, Math.min(i + perPage, items.size()))));
            }
        }
        setPage(page);
    }

    public int getPage() {
        return page;
    }

    /**
     * Shows the given page (0-based); a page out of range is clamped to the first or last page.
     */
    public void setPage(int page) {
        this.page = Math.max(0, Math.min(page, pages.size() - 1));
    }

    public int getPages() {
        return pages.size();
    }

    @Override
    void draw(GuiItem[] slots) {
        if (pages.isEmpty()) {
            return;
        }
        List<GuiItem> items = pages.get(page);
        for (int i = 0; i < items.size(); i++) {
            place(slots, items.get(i), i % length, i / length);
        }
    }
}
