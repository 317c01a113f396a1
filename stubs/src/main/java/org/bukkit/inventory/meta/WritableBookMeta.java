/* Stand-in for the Bukkit API (org.bukkit.inventory.meta.WritableBookMeta): written for this project, not Bukkit's code. */
package org.bukkit.inventory.meta;

import java.util.List;

/** Meta of a book and quill (WRITABLE_BOOK): its pages. Pages are numbered from 1. */
public interface WritableBookMeta extends ItemMeta {
    boolean hasPages();

    String getPage(int page);

    void setPage(int page, String data);

    List<String> getPages();

    void setPages(List<String> pages);

    void setPages(String... pages);

    void addPage(String... pages);

    int getPageCount();
}
