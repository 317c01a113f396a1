/*
 * A mutable holder for one check's outcome: only the timestamp is filled on construction, with the
 * current time, and callers set every other field through the setters and addFlag.
 */
package IC.itemCheck.detection;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Result of a detection check: the player, the item, its ID and the flags raised
 */
public class DetectionResult {
    private Player player;
    private ItemStack itemStack;
    private String itemId;
    private long timestamp = System.currentTimeMillis();
    /**
     * safe starts false and confidenceScore starts at 0.0 until a setter changes them.
     */
    private boolean safe;
    private double confidenceScore = 0.0;
    private final Set<DetectionFlag> flags = EnumSet.noneOf(DetectionFlag.class);

    public DetectionResult() {
    }

    /**
     * Adding a flag the EnumSet already holds changes nothing, so each flag appears at most once.
     */
    public void addFlag(DetectionFlag flag) {
        flags.add(flag);
    }

    // Getters and setters
    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; }

    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public boolean isSafe() { return safe; }
    public void setSafe(boolean safe) { this.safe = safe; }

    public double getConfidenceScore() { return confidenceScore; }
    public void setConfidenceScore(double confidenceScore) { this.confidenceScore = confidenceScore; }

    /**
     * Returns the live set rather than a copy, so a caller's changes show up in this result.
     */
    public Set<DetectionFlag> getFlags() { return flags; }
}
