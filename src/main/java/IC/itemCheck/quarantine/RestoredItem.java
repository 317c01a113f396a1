/*
 * Fixed log entry for one manual restore, holding the stack copy, the owner, the acting staff
 * UUID, and both the restore time and the original quarantine time.
 */
package IC.itemCheck.quarantine;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class RestoredItem {
    private final String itemId;
    private final ItemStack item;
    private final UUID playerId;
    private final UUID restoredBy;
    private final long restorationTime;
    private final long originalQuarantineTime;
    
    public RestoredItem(String itemId, ItemStack item, UUID playerId, UUID restoredBy,
                       long restorationTime, long originalQuarantineTime) {
        this.itemId = itemId;
        this.item = item;
        this.playerId = playerId;
        this.restoredBy = restoredBy;
        this.restorationTime = restorationTime;
        this.originalQuarantineTime = originalQuarantineTime;
    }
    
    // Getters
    public String getItemId() { return itemId; }
    public ItemStack getItem() { return item; }
    public UUID getPlayerId() { return playerId; }
    public UUID getRestoredBy() { return restoredBy; }
    public long getRestorationTime() { return restorationTime; }
    public long getOriginalQuarantineTime() { return originalQuarantineTime; }
    
    public long getTimeInQuarantine() {
        // Unlike QuarantinedItem, the span is fixed: an item held since 4,000 ms and restored at
        // 10,000 ms gives 6,000 ms, whatever the current time.
        return restorationTime - originalQuarantineTime;
    }
}
