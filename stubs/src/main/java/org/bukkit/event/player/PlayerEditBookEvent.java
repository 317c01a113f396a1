/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private final BookMeta previousBookMeta;
    private final int slot;
    private BookMeta newBookMeta;
    private boolean isSigning;
    private boolean cancel;

    public PlayerEditBookEvent(Player who, int slot, BookMeta previousBookMeta, BookMeta newBookMeta, boolean isSigning) {
        super(who);
        this.slot = slot;
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
        this.isSigning = isSigning;
    }

    public BookMeta getPreviousBookMeta() { return (BookMeta) previousBookMeta.clone(); }
    public BookMeta getNewBookMeta() { return (BookMeta) newBookMeta.clone(); }
    public int getSlot() { return slot; }
    /**
     * Keeps the argument itself and accepts null; Bukkit rejects null and stores a clone.
     */
    public void setNewBookMeta(BookMeta newBookMeta) { this.newBookMeta = newBookMeta; }
    public boolean isSigning() { return isSigning; }
    public void setSigning(boolean signing) { isSigning = signing; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
