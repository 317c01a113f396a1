/* Stand-in for the Bukkit API (org.bukkit.inventory.meta.BookMeta): written for this project, not Bukkit's code. */
package org.bukkit.inventory.meta;

/** Meta of a signed book (WRITTEN_BOOK): pages, title and author. */
public interface BookMeta extends WritableBookMeta {
    boolean hasTitle();

    String getTitle();

    boolean setTitle(String title);

    boolean hasAuthor();

    String getAuthor();

    void setAuthor(String author);
}
