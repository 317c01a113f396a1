/*
 * Immutable record of one held item: the stack copy, its owner, the flag names, the detection
 * score, and when and where it was taken. Elapsed time is measured against the current clock on
 * each call, and getFormattedTime rounds it down to the largest whole unit.
 */
package IC.itemCheck.quarantine;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class QuarantinedItem {
    private final String itemId;
    private final ItemStack item;
    private final UUID playerId;
    private final String playerName;
    private final long quarantineTime;
    private final Set<String> flags;
    private final double confidenceScore;
    /**
     * The owner's location at the moment the item was quarantined.
     */
    private final Location quarantineLocation;
    
    public QuarantinedItem(String itemId, ItemStack item, UUID playerId, String playerName,
                          long quarantineTime, Set<String> flags, double confidenceScore,
                          Location quarantineLocation) {
        this.itemId = itemId;
        this.item = item;
        this.playerId = playerId;
        this.playerName = playerName;
        this.quarantineTime = quarantineTime;
        this.flags = flags;
        this.confidenceScore = confidenceScore;
        this.quarantineLocation = quarantineLocation;
    }
    
    // Getters
    public String getItemId() { return itemId; }
    public ItemStack getItem() { return item; }
    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public long getQuarantineTime() { return quarantineTime; }
    public Set<String> getFlags() { return flags; }
    public double getConfidenceScore() { return confidenceScore; }
    public Location getQuarantineLocation() { return quarantineLocation; }
    
    public long getTimeInQuarantine() {
        // Reads the clock, so the value grows with every call.
        return System.currentTimeMillis() - quarantineTime;
    }
    
    /**
     * Integer division truncates at each step: 150 minutes gives "2 hours", 3,000 minutes gives 50
     * hours and then "2 days", and anything under a minute shows "0 min".
     */
    public String getFormattedTime() {
        long minutes = getTimeInQuarantine() / 60000;
        if (minutes < 60) return minutes + " min";
        
        long hours = minutes / 60;
        if (hours < 24) return hours + " hours";
        
        long days = hours / 24;
        return days + " days";
    }
}
