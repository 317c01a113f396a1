/*
 * Replaces the normal drops of broken blocks with drops the listener spawns itself, and tags
 * valuable ones with unique IDs, a creator and a "MINED" source before they enter the world. The
 * constructor loads which block types count and starts a repeating cleanup. Each BlockBreakEvent
 * then passes the config, game-mode and block-type checks, asks ItemTracker whether each drop is
 * valuable and ItemIDManager whether it stacks, and assigns IDs to match. Breaks of the same
 * material by the same player that lie close together share a vein ID kept in veinMap, and the
 * async cleanup prunes stale entries from it.
 */
package IC.itemCheck.listeners;

import IC.itemCheck.ItemCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class BlockMiningListener implements Listener {
    private final ItemCheck plugin;
    /**
     * Block types handled when trackAllBlocks is false; stays empty while it is true.
     */
    private final Set<Material> trackedBlocks;
    /**
     * Not final because reloadTrackedBlocks rereads it from config.
     */
    private boolean trackAllBlocks;
    /**
     * Maps each recently broken block location to the vein it joined. It is a ConcurrentHashMap
     * because the async cleanup task removes entries while the main thread reads and writes it.
     * Several drops from one block overwrite the same key.
     */
    private final Map<Location, VeinData> veinMap = new ConcurrentHashMap<>();
    /**
     * Distance in blocks, measured with Location.distance from any stored break location, within
     * which a new break joins an existing vein.
     */
    private static final int VEIN_RADIUS = 6;
    /**
     * Milliseconds after an entry's creation at which it stops matching and may be cleaned up,
     * i.e. 30 seconds.
     */
    private static final long VEIN_TIMEOUT = 30000;

    /**
     * Snapshot of one break: the vein it belongs to, the material dropped, when and by whom; the
     * timestamp is fixed at construction.
     */
    private static class VeinData {
        final String veinId;
        final Material material;
        final long timestamp;
        final UUID minerId;

        VeinData(String veinId, Material material, UUID minerId) {
            this.veinId = veinId;
            this.material = material;
            this.timestamp = System.currentTimeMillis();
            this.minerId = minerId;
        }

        boolean isExpired() {
            // Example: an entry created at t=1000 ms is expired from t=31001 ms on, since the gap
            // must exceed VEIN_TIMEOUT.
            return System.currentTimeMillis() - timestamp > VEIN_TIMEOUT;
        }
    }

    public BlockMiningListener(ItemCheck plugin) {
        this.plugin = plugin;
        this.trackedBlocks = new HashSet<>();
        this.trackAllBlocks = plugin.getConfig().getBoolean("block-tracking.track-all-blocks", false);

        // With track-all on, the set is never filled because shouldHandleBlock accepts every type
        // without consulting it.
        if (!trackAllBlocks) {
            loadTrackedBlocks();
        }

        startVeinCleanupTask();
    }

    private void startVeinCleanupTask() {
        // Runs off the main thread every 1200 ticks after a first delay of 1200 ticks (one minute
        // at 20 ticks per second), so expired entries can linger up to that long;
        // findOrCreateVeinId skips them meanwhile.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            veinMap.entrySet().removeIf(entry -> entry.getValue().isExpired());
        }, 1200L, 1200L);
    }

    private void loadTrackedBlocks() {
        List<String> blockNames = plugin.getConfig().getStringList("block-tracking.tracked-blocks");
        for (String blockName : blockNames) {
            try {
                // Names are upper-cased so lower-case config entries still resolve; an unknown
                // name is logged and skipped rather than aborting the load.
                Material material = Material.valueOf(blockName.toUpperCase());
                trackedBlocks.add(material);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid block type in config: " + blockName);
            }
        }

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[Debug] Loaded " + trackedBlocks.size() + " tracked block types");
        }
    }

    /**
     * ignoreCancelled skips breaks that earlier handlers already cancelled, so no drops are
     * spawned for blocks that stay in place.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Read on every break, unlike the tracked-block settings, which are read only at
        // construction or reload.
        if (!plugin.getConfig().getBoolean("block-tracking.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        Block block = event.getBlock();

        // Skip creative mode
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        // Check if this block type should be tracked
        if (!shouldHandleBlock(block.getType())) {
            return;
        }

        // Get the drops the player would receive
        Collection<ItemStack> drops = block.getDrops(player.getInventory().getItemInMainHand());

        // Drops depend on the main-hand tool, so a block that yields nothing with the held tool
        // returns here and vanilla handling is left untouched.
        if (drops.isEmpty()) {
            return; // No drops to track
        }

        // Cancel default drops - plugin controls all drops
        event.setDropItems(false);

        // Vanilla drops were turned off just above, so every drop, valuable or not, must be
        // spawned in the loop below; the 0.5 offsets put it at the block's centre, and getLocation
        // returns a fresh Location, so add leaves the block unchanged.
        Location dropLocation = block.getLocation().add(0.5, 0.5, 0.5);

        // Drop and tag each item we track
        for (ItemStack drop : drops) {
            // Null or air entries would give an empty item entity, so they are skipped.
            if (drop == null || drop.getType() == Material.AIR) continue;

            boolean isValuable = plugin.getItemTracker().isValuableItem(drop.getType().name());

            if (isValuable) {
                // Stackable valuables get one ID per unit through the stacked-item manager; others
                // get a single item ID.
                if (plugin.getItemIDManager().isStackable(drop)) {
                    // The lookup runs before the put, so the current break never matches itself;
                    // the put then stores this location with a fresh timestamp, which lets a vein
                    // spread block by block. Example: breaks at (0,0,0) then (4,3,0) are 5 blocks
                    // apart and share an ID, and a third at (8,3,0) is 4 from the second and joins
                    // too.
                    String veinId = findOrCreateVeinId(block.getLocation(), drop.getType(), player.getUniqueId());
                    veinMap.put(block.getLocation(), new VeinData(veinId, drop.getType(), player.getUniqueId()));

                    // Generate one random ID per item in the stack
                    List<String> individualIds = new ArrayList<>();
                    // Example: a stack of 3 yields three random UUID strings, one per unit.
                    for (int i = 0; i < drop.getAmount(); i++) {
                        individualIds.add(UUID.randomUUID().toString());
                    }

                    // Store the per-item IDs on the stack
                    plugin.getItemIDManager().getStackedItemManager().setIndividualIds(drop, individualIds);

                    // Record creator and source
                    plugin.getItemIDManager().setItemCreator(drop, player.getUniqueId());
                    plugin.getItemIDManager().setItemSource(drop, "MINED");

                    if (plugin.isDebugMode()) {
                        plugin.getLogger().info("[Debug] Mining stackable " + drop.getType() +
                            " x" + drop.getAmount() + " at " + block.getLocation().getBlockX() + "," +
                            block.getLocation().getBlockY() + "," + block.getLocation().getBlockZ() +
                            " (vein: " + veinId + ", " + individualIds.size() + " unique IDs)");
                    }
                } else {
                    // Non-stackable items get individual unique IDs
                    String veinId = findOrCreateVeinId(block.getLocation(), drop.getType(), player.getUniqueId());
                    veinMap.put(block.getLocation(), new VeinData(veinId, drop.getType(), player.getUniqueId()));

                    // One random UUID per non-stackable item, used both as its ID and later as the
                    // entity tag.
                    String uniqueId = UUID.randomUUID().toString();

                    // Set the ID on the item
                    plugin.getItemIDManager().setItemId(drop, uniqueId);
                    plugin.getItemIDManager().setItemCreator(drop, player.getUniqueId());
                    plugin.getItemIDManager().setItemSource(drop, "MINED");

                    if (plugin.isDebugMode()) {
                        plugin.getLogger().info("[Debug] Mining non-stackable " + drop.getType() + " with unique ID: " + uniqueId +
                            " (vein: " + veinId + ")");
                    }
                }
            }

            // Drop the item at the block location
            org.bukkit.entity.Item droppedItem = dropLocation.getWorld().dropItem(dropLocation, drop);
            // Gives the spawned item a small upward push of 0.2 on the Y axis only.
            droppedItem.setVelocity(new org.bukkit.util.Vector(0, 0.2, 0));

            // Tag the dropped entity with the item's first ID
            if (isValuable) {
                // The tag is read back from the IDs written above: the first stacked ID for
                // stackable drops, otherwise the single item ID; drops that are not valuable get
                // no tag.
                droppedItem.setMetadata("itemcheck_vein_id", new org.bukkit.metadata.FixedMetadataValue(plugin,
                    plugin.getItemIDManager().isStackable(drop) ?
                        plugin.getItemIDManager().getStackedIds(drop).get(0) :
                        plugin.getItemIDManager().getItemId(drop)));
            }
        }
    }

    /**
     * Scans every stored break for one with the same material, miner and world that has not
     * expired and lies within VEIN_RADIUS, and returns the first match's vein ID in map iteration
     * order; otherwise it asks ItemIDManager for a new ID.
     */
    private String findOrCreateVeinId(Location blockLocation, Material material, UUID minerId) {
        int nearbyVeins = 0;

        for (Map.Entry<Location, VeinData> entry : veinMap.entrySet()) {
            Location veinLoc = entry.getKey();
            VeinData vein = entry.getValue();

            // Same material, same player, same world, not expired
            if (vein.material == material &&
                vein.minerId.equals(minerId) &&
                !vein.isExpired() &&
                blockLocation.getWorld().equals(veinLoc.getWorld())) {

                // The world check above comes first because Location.distance throws when the two
                // locations are in different worlds.
                double distance = blockLocation.distance(veinLoc);
                if (distance <= VEIN_RADIUS) {
                    if (plugin.isDebugMode()) {
                        plugin.getLogger().info("[Debug] Found vein match! Distance: " +
                            String.format("%.1f", distance) + " blocks (radius: " + VEIN_RADIUS +
                            "), Material: " + material + ", Reusing ID: " + vein.veinId);
                    }
                    return vein.veinId; // Reuse existing vein ID
                } else if (plugin.isDebugMode() && distance <= VEIN_RADIUS * 2) {
                    // Counted only in debug mode, for the log below. Example: a break 9 blocks
                    // away is beyond 6 but within 12, so it counts.
                    nearbyVeins++; // Count nearby but out of range
                }
            }
        }

        // Create new vein ID if no match found within radius
        String newId = plugin.getItemIDManager().generateUniqueId();
        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[Debug] Creating new vein for " + material +
                " at " + blockLocation.getBlockX() + "," + blockLocation.getBlockY() + "," + blockLocation.getBlockZ() +
                ". Active veins: " + veinMap.size() + ", Nearby but out of range: " + nearbyVeins +
                ", New ID: " + newId);
        }
        return newId;
    }

    private String findItemIdInInventory(PlayerInventory inventory, Material type) {
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == type) {
                String id = plugin.getItemIDManager().getItemId(item);
                if (id != null) return id;
            }
        }
        return null;
    }

    /**
     * Returns true for everything under track-all, otherwise only for types loaded from config.
     */
    private boolean shouldHandleBlock(Material material) {
        if (trackAllBlocks) {
            return true;
        }
        return trackedBlocks.contains(material);
    }

    /**
     * Clears before rereading so types removed from the config stop being tracked; veinMap is left
     * as it is.
     */
    public void reloadTrackedBlocks() {
        trackedBlocks.clear();
        trackAllBlocks = plugin.getConfig().getBoolean("block-tracking.track-all-blocks", false);

        if (!trackAllBlocks) {
            loadTrackedBlocks();
        }

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[Debug] Block tracking reloaded - Track all: " +
                trackAllBlocks + ", Tracked blocks: " + trackedBlocks.size());
        }
    }
}
