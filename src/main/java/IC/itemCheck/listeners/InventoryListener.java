/*
 * Listens to Bukkit player and inventory events to give valuable items persistent IDs, record
 * where they move, and pass suspicious activity to the detection engine. A join starts a grace
 * window and schedules a delayed inventory scan. Pickups, drops, clicks, drags and crafts then
 * resolve an item's ID through the ID manager, track it and log a transaction; stackable items are
 * handled through per-unit ID lists. Opening a container snapshots its contents and scores
 * enchantments, and closing it compares the slots against the snapshot to spot fast looting or
 * filling. Inventories judged to be GUIs are skipped, and while one is open the player's pickups
 * are ignored until close or quit.
 */
package IC.itemCheck.listeners;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.core.ItemFingerprint;
import IC.itemCheck.detection.DetectionResult;
import IC.itemCheck.detection.InventoryMovementTracker;
import IC.itemCheck.registration.RegisteredItem;
import IC.itemCheck.storage.DataStorage;
import IC.itemCheck.transaction.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Every handler works through collaborators reached from the plugin reference (tracker, ID
 * manager, storage, transaction logger, detection engine, registry), plus the per-player state
 * held in the fields below.
 */
public class InventoryListener implements Listener {

    private final ItemCheck plugin;
    /**
     * Holds players with a GUI-like inventory open. onInventoryOpen adds them, close or quit
     * removes them, and onItemPickup ignores their pickups in the meantime.
     */
    private final Set<UUID> playersInGUI = new HashSet<>();
    /**
     * Keeps recent click movements per player. onInventoryClick feeds and validates it, and the
     * asynchronous timer started in the constructor prunes it.
     */
    private final InventoryMovementTracker movementTracker;
    /**
     * Holds at most one open container session per player UUID. A new container open replaces an
     * earlier session and close removes it, so each session is analysed once.
     */
    private final Map<UUID, ContainerSession> containerSessions = new ConcurrentHashMap<>();
    /**
     * Holds a per-level weight for each enchantment, keyed by the upper-cased enchantment key.
     * Enchantments not listed count 5 per level in checkEnchantedItem.
     */
    private final Map<String, Integer> enchantmentValues = new HashMap<>();

    /**
     * Constructing the listener schedules a repeating task on the plugin's scheduler, so each
     * instance created starts its own cleanup timer.
     */
    public InventoryListener(ItemCheck plugin) {
        this.plugin = plugin;
        this.movementTracker = new InventoryMovementTracker();
        initializeEnchantmentValues();
        startCleanupTask();
    }
    
    /**
     * Each weight is multiplied by the enchantment level: Sharpness V scores 10 × 5 = 50 and
     * Fortune III scores 15 × 3 = 45. Keys must equal the upper-cased enchantment key (protection
     * becomes PROTECTION) or the default of 5 applies.
     */
    private void initializeEnchantmentValues() {
        // Define enchantment values for suspicious detection
        enchantmentValues.put("PROTECTION", 10);
        enchantmentValues.put("SHARPNESS", 10);
        enchantmentValues.put("EFFICIENCY", 8);
        enchantmentValues.put("UNBREAKING", 6);
        enchantmentValues.put("FORTUNE", 15);
        enchantmentValues.put("LOOTING", 12);
        enchantmentValues.put("MENDING", 20);
        enchantmentValues.put("SILK_TOUCH", 10);
    }
    
    // Container session tracking
    private static class ContainerSession {
        /**
         * Holds the InventoryType name of the opened container, for example CHEST or BARREL.
         */
        final String containerType;
        /**
         * Wall-clock open time in milliseconds. analyzeContainerSession subtracts it from the
         * close time to get the session duration.
         */
        final long openTime;
        /**
         * Maps slot index to a clone of the stack present at open. Empty and air slots are absent,
         * and analyzeContainerSession treats a missing entry the same as an empty original slot.
         */
        final Map<Integer, ItemStack> originalContents = new HashMap<>();
        /**
         * These counters are filled only at close. A slot that went from empty to filled, or from
         * filled to empty, counts once; a slot whose stack changed type or amount counts in
         * neither.
         */
        int itemsAdded = 0;
        int itemsRemoved = 0;
        /**
         * Set when the session lasted under 100 ms.
         */
        boolean suspicious = false;
        
        ContainerSession(String type) {
            this.containerType = type;
            this.openTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Pruning runs off the server thread through runTaskTimerAsynchronously, first after 6000
     * ticks and then every 6000 ticks, at 20 ticks per second.
     */
    private void startCleanupTask() {
        // Clean up old movement data every 5 minutes
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            movementTracker.cleanup();
        }, 6000L, 6000L);
    }

    /**
     * Runs at MONITOR priority, after other plugins have handled the join. The order matters:
     * stale tracking is cleared before the delayed scan tracks again what the player holds.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Clear any stale tracked items first
        plugin.getItemTracker().clearPlayerItems(player.getUniqueId());
        
        // Always update lastSeen
        DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(player.getUniqueId());
        playerData.setPlayerName(player.getName());
        playerData.setLastSeen(System.currentTimeMillis());
        // The grace end is the current time plus grace-period.join from the config, which defaults
        // to 30000 ms. While isInGracePeriod holds, onItemPickup skips smart stacking and the
        // duplicate check.
        playerData.setGraceEndTime(System.currentTimeMillis() + plugin.getConfig().getLong("grace-period.join", 30000)); // 30 seconds
        // Saved straight away, so the name, last-seen time and grace end are stored before the
        // delayed scan runs.
        plugin.getDataStorage().savePlayerData(player.getUniqueId(), playerData);
        
        // Schedule inventory scan after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs as a synchronous scheduler task once the 60-tick delay has passed, not inside
            // the join event itself.
            assignPersistentIds(player);
        }, 60L); // 3 seconds delay
    }
    
    /**
     * Scans every slot returned by getContents, gives valuable items IDs, and makes sure each ID
     * has a stored record with source EXISTING_INVENTORY. For stackable items newItems counts
     * records created per unit; for other items it counts IDs newly assigned. The two paths
     * therefore count different things.
     */
    private void assignPersistentIds(Player player) {
        int totalItems = 0;
        int valuableItems = 0;
        int newItems = 0;
        
        // Scan inventory for valuable items without IDs
        for (ItemStack item : player.getInventory().getContents()) {
            // Null and air slots are skipped and not counted in totalItems.
            if (item != null && !item.getType().isAir()) {
                totalItems++;
                // Whether an item is valuable is decided by its material name alone, so two stacks
                // of the same type take the same path whatever their meta.
                if (plugin.getItemTracker().isValuableItem(item.getType().name())) {
                    valuableItems++;
                    
                    // Check if item is stackable and handle smartly
                    if (plugin.getItemIDManager().isStackable(item)) {
                        // Ensure all items in the stack have IDs
                        plugin.getItemIDManager().ensureStackedIds(item);
                        // A null list skips the whole stack, including its debug line.
                        List<String> stackIds = plugin.getItemIDManager().getStackedIds(item);
                        if (stackIds != null) {
                            // A 16-unit stack yields 16 IDs here, so trackItem and the record
                            // lookup each run 16 times with the same ItemStack.
                            for (String stackId : stackIds) {
                                plugin.getItemTracker().trackItem(item, player, stackId);
                                DataStorage.ItemRecord record = plugin.getDataStorage().getItemRecord(stackId);
                                // Existing records for stack units are left untouched; unlike the
                                // single-item path, their last-seen time is not refreshed.
                                if (record == null) {
                                    record = new DataStorage.ItemRecord(
                                        item.getType().name(),
                                        "",
                                        System.currentTimeMillis(),
                                        System.currentTimeMillis(),
                                        player.getUniqueId(),
                                        "EXISTING_INVENTORY",
                                        true,
                                        0
                                    );
                                    plugin.getDataStorage().saveItemRecord(stackId, record);
                                    newItems++;
                                }
                            }
                            if (plugin.isDebugMode()) {
                                plugin.getLogger().info("[Debug] Stackable item with " + stackIds.size() + " individual IDs: " + item.getType());
                            }
                        }
                    } else {
                        // Non-stackable item - handle normally
                        String itemId = plugin.getItemIDManager().getItemId(item);
                        // A null ID means the stack has never been tagged. It is treated as new
                        // and gets creator and source tags written onto the stack itself.
                        if (itemId == null) {
                            // Assign new ID
                            itemId = plugin.getItemIDManager().getOrCreateItemId(item);
                            newItems++;
                            
                            // Set source as existing inventory
                            plugin.getItemIDManager().setItemCreator(item, player.getUniqueId());
                            plugin.getItemIDManager().setItemSource(item, "EXISTING_INVENTORY");
                            
                            if (plugin.isDebugMode()) {
                                plugin.getLogger().info("[Debug] New item assigned ID: " + itemId + " - " + item.getType());
                            }
                        } else {
                            if (plugin.isDebugMode()) {
                                plugin.getLogger().info("[Debug] Item already has ID: " + itemId + " - " + item.getType());
                            }
                        }
                        
                        // Track the item
                        plugin.getItemTracker().trackItem(item, player, itemId);
                        
                        // Ensure item record exists
                        DataStorage.ItemRecord record = plugin.getDataStorage().getItemRecord(itemId);
                        // A missing record is created with the same field values as in the stack
                        // path. An existing record only has its last-seen time refreshed before it
                        // is saved again.
                        if (record == null) {
                            record = new DataStorage.ItemRecord(
                                item.getType().name(),
                                "",
                                System.currentTimeMillis(),
                                System.currentTimeMillis(),
                                player.getUniqueId(),
                                "EXISTING_INVENTORY",
                                true,
                                0
                            );
                            plugin.getDataStorage().saveItemRecord(itemId, record);
                        } else {
                            // Update last seen
                            record.setLastSeen(System.currentTimeMillis());
                            plugin.getDataStorage().saveItemRecord(itemId, record);
                        }
                    }
                }
            }
        }
        
        // The tracked count is read from the tracker after the scan, so it includes every
        // stack-unit ID as well as the single items.
        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[Debug] " + player.getName() + " inventory scan: " + 
                totalItems + " total items, " + valuableItems + " valuable, " + 
                newItems + " new items assigned IDs");
            plugin.getLogger().info("[Debug] Player " + player.getName() + " now has " + 
                plugin.getItemTracker().getPlayerItems(player.getUniqueId()).size() + " tracked items");
        }
    }

    /**
     * Runs at MONITOR priority. Drops the per-player state held by the tracker, detection engine
     * and inventory snapshot, so a rejoin starts from the join handler's fresh scan.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Remove from GUI set
        playersInGUI.remove(player.getUniqueId());

        // Clear tracked items for this player
        plugin.getItemTracker().clearPlayerItems(player.getUniqueId());

        // Clear detection engine data
        plugin.getDetectionEngine().clearPlayerData(player.getUniqueId());
        
        // Clear inventory snapshot data
        plugin.getInventorySnapshot().clearPlayerData(player.getUniqueId());
    }

    /**
     * Runs at HIGH priority, so cancelling here is seen by MONITOR listeners. The checks run in
     * order: GUI players are ignored, then smart stacking may take over the pickup entirely, then
     * only valuable items without a lore marker are ID-tracked.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onItemPickup(EntityPickupItemEvent event) {
        // Only players are handled; mobs picking up items pass through untouched.
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        
        // Check if player is in GUI
        if (playersInGUI.contains(player.getUniqueId())) {
            // While a GUI is open, pickups are left to vanilla with no tracking or logging.
            return;
        }

        ItemStack item = event.getItem().getItemStack();
        // Player data is loaded once and reused. Its grace state gates both smart stacking and the
        // duplicate check, and its flag count is incremented and saved further down.
        DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(player.getUniqueId());

        // Try to merge the picked up stack into the inventory ourselves
        if (!playerData.isInGracePeriod()) {
            // Runs for every stackable item, valuable or not. When it places anything, it has
            // already moved the units and their IDs into the inventory, updated or removed the
            // ground entity and logged the pickups. Cancelling the event stops vanilla from adding
            // the stack a second time.
            if (attemptSmartStack(player, event.getItem())) {
                // Successfully stacked without creating new item
                event.setCancelled(true);
                return;
            }
        }
        
        // Check if it's a valuable item
        if (!plugin.getItemTracker().isValuableItem(item.getType().name())) {
            return; // Not a valuable item, ignore
        }

        // Skip items with GUI lore markers
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
            List<String> lore = item.getItemMeta().getLore();
            // Only the first lore line is checked. If it contains the section sign used for colour
            // codes, the stack is treated as a GUI item and not tracked; lore without that sign
            // falls through.
            if (lore != null && !lore.isEmpty() && lore.get(0).contains("§")) {
                return;
            }
        }

        // Check if item is stackable and handle smartly
        if (plugin.getItemIDManager().isStackable(item)) {
            // Ensure all items in the stack have individual IDs
            plugin.getItemIDManager().ensureStackedIds(item);
            // Reached when smart stacking placed nothing or the player is in grace. The vanilla
            // pickup then goes ahead with the stack's IDs unchanged.
            List<String> stackIds = plugin.getItemIDManager().getStackedIds(item);
            if (stackIds != null) {
                // Each unit ID gets tracking, a PICKUP record if none exists, and its own PICKUP
                // transaction, so picking up 10 units writes 10 log entries.
                for (String stackId : stackIds) {
                    plugin.getItemTracker().trackItem(item, player, stackId);
                    DataStorage.ItemRecord record = plugin.getDataStorage().getItemRecord(stackId);
                    if (record == null) {
                        record = new DataStorage.ItemRecord(
                            item.getType().name(), "", System.currentTimeMillis(), System.currentTimeMillis(),
                            player.getUniqueId(), "PICKUP", true, 0
                        );
                        plugin.getDataStorage().saveItemRecord(stackId, record);
                    }
                    plugin.getTransactionLogger().logTransaction(player, Transaction.TransactionType.PICKUP, stackId, item, "GROUND", "INVENTORY");
                }
                if (plugin.isDebugMode()) {
                    plugin.getLogger().info("[Debug] " + player.getName() + " picking up stackable " + item.getType() + " x" + item.getAmount() + " with " + stackIds.size() + " individual IDs");
                }
            }
            // Don't cancel - let the item be picked up with its stacked IDs intact
            
            // Check if it's a registered item
            RegisteredItem registeredItem = plugin.getItemRegistry().findMatchingItem(item);
            // In this handler stackable pickups are not passed to the detection engine. An
            // unregistered item is only offered as a registration suggestion.
            if (registeredItem == null) {
                plugin.getItemRegistry().suggestItem(item);
            }
        } else {
            // Non-stackable item - process normally
            String itemId = null;
            // wasNew stays false when the ID came from entity metadata or from the stack. Creator
            // and source tags are therefore written only for items seen for the first time.
            boolean wasNew = false;
        
            // Check if the dropped item has stored metadata with ID
            if (event.getItem().hasMetadata("itemcheck_id")) {
                // onItemDrop attaches this metadata. The first value is used and copied onto the
                // ItemStack, so the ID travels with the stack once it is in an inventory.
                itemId = event.getItem().getMetadata("itemcheck_id").get(0).asString();
                // Store the ID in the ItemStack
                plugin.getItemIDManager().setItemId(item, itemId);
                if (plugin.isDebugMode()) {
                    plugin.getLogger().info("[Debug] Retrieved stored ID from dropped item: " + itemId);
                }
            } else {
                // Try to get from item
                itemId = plugin.getItemIDManager().getItemId(item);
                if (itemId == null) {
                    // New item
                    wasNew = true;
                    // The new ID is written back with setItemId on the next line, so later
                    // getItemId calls on this stack return it.
                    itemId = plugin.getItemIDManager().getOrCreateItemId(item);
                    // Ensure the ID is stored in the ItemStack
                    plugin.getItemIDManager().setItemId(item, itemId);
                }
            }
            
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[Debug] " + player.getName() + " picking up " + item.getType() + " x" + item.getAmount() + " - ID: " + itemId + " (new: " + wasNew + ")");
            }
            
            if (wasNew) {
                // Set creator information for new items
                plugin.getItemIDManager().setItemCreator(item, player.getUniqueId());
                plugin.getItemIDManager().setItemSource(item, "PICKUP");
            }
            
            DataStorage.ItemRecord record = plugin.getDataStorage().getItemRecord(itemId);
            // An existing record keeps its original source and timestamps apart from last seen. A
            // missing record is created with source PICKUP, even when the ID came from drop
            // metadata.
            if (record != null) {
                // Update last seen
                record.setLastSeen(System.currentTimeMillis());
                plugin.getDataStorage().saveItemRecord(itemId, record);
            } else {
                // Create new record for existing item without one
                record = new DataStorage.ItemRecord(
                    item.getType().name(),
                    "",
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    player.getUniqueId(),
                    "PICKUP",
                    true,
                    0
                );
                plugin.getDataStorage().saveItemRecord(itemId, record);
            }

            // Track the item
            ItemFingerprint fingerprint = plugin.getItemTracker().trackItem(item, player, itemId);
            
            // A null fingerprint from the tracker skips logging, detection and the registration
            // suggestion, but the ID is still written to the stack below.
            if (fingerprint != null) {
                // Log transaction
                plugin.getTransactionLogger().logTransaction(
                    player,
                    Transaction.TransactionType.PICKUP,
                    itemId,
                    item,
                    "GROUND",
                    "INVENTORY"
                );

                // Check for duplicates
                if (!playerData.isInGracePeriod()) {
                    // Checked only outside the grace window. A flagged result always increments
                    // and saves the player's flag count. Cancelling the pickup also needs
                    // detection.prevent-actions.prevent-pickup, which defaults to false.
                    DetectionResult result = plugin.getDetectionEngine().checkItem(player, item, itemId);
                    if (!result.isSafe()) {
                        playerData.incrementFlags();
                        plugin.getDataStorage().savePlayerData(player.getUniqueId(), playerData);
                        
                        // Cancel pickup if configured
                        if (plugin.getConfig().getBoolean("detection.prevent-actions.prevent-pickup", false)) {
                            event.setCancelled(true);
                            player.sendMessage("§c[AntiDupe] This item has been flagged as suspicious!");
                        }
                        
                        if (plugin.isDebugMode()) {
                            plugin.getLogger().info("[Debug] Item flagged with: " + result.getFlags());
                        }
                    }
                }

                // Check if it's a registered item
                RegisteredItem registeredItem = plugin.getItemRegistry().findMatchingItem(item);
                if (registeredItem == null) {
                    // Suggest this item for registration
                    plugin.getItemRegistry().suggestItem(item);
                }
            }
            
            // Ensure the item ID is persisted on the item being picked up (only if not cancelled)
            if (!event.isCancelled()) {
                // Skipped when the pickup was cancelled above, so the ID is applied again only to
                // stacks whose pickup went ahead.
                plugin.getItemIDManager().setItemId(item, itemId);
                if (plugin.isDebugMode()) {
                    String verifyId = plugin.getItemIDManager().getItemId(item);
                    plugin.getLogger().info("[Debug] ID verification after pickup: " + 
                        (verifyId != null ? "SUCCESS - " + verifyId : "FAILED - ID not persisted"));
                }
            }
        }
        // Printed after either branch, for stackable and single items alike.
        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[Debug] Player " + player.getName() + " now has " + 
                plugin.getItemTracker().getPlayerItems(player.getUniqueId()).size() + " tracked items");
        }
    }

    /**
     * Runs at HIGH priority and handles only valuable items. Nothing in this handler cancels the
     * drop.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onItemDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemDrop().getItemStack();

        // Check if it's a valuable item
        if (!plugin.getItemTracker().isValuableItem(item.getType().name())) {
            return;
        }

        // Check if item is stackable and handle each individual ID
        if (plugin.getItemIDManager().isStackable(item)) {
            // Ensure all items in the stack have IDs
            plugin.getItemIDManager().ensureStackedIds(item);
            // A null or empty list skips logging. Otherwise each unit gets its own DROP
            // transaction, for example 5 entries for a 5-unit stack.
            List<String> stackIds = plugin.getItemIDManager().getStackedIds(item);
            if (stackIds != null && !stackIds.isEmpty()) {
                // Log transaction for each individual item in the stack
                for (String stackId : stackIds) {
                    plugin.getTransactionLogger().logTransaction(
                        player, Transaction.TransactionType.DROP, stackId, item, "INVENTORY", "GROUND"
                    );
                }
                if (plugin.isDebugMode()) {
                    plugin.getLogger().info("[Debug] " + player.getName() + " dropped stackable item with " + stackIds.size() + " IDs");
                }
            }
        } else {
            // Non-stackable item - process normally
            // Track the item
            String itemId = plugin.getItemIDManager().getItemId(item);
            // An item that never got an ID gets one here, so a later pickup can find it.
            if (itemId == null) {
                itemId = plugin.getItemIDManager().getOrCreateItemId(item);
            }
            
            // Store the ID in the dropped item's ItemStack
            plugin.getItemIDManager().setItemId(event.getItemDrop().getItemStack(), itemId);
            // The ID is also attached to the item entity as Bukkit metadata under the key
            // itemcheck_id, which onItemPickup reads before looking at the stack. Stackable drops
            // get no such metadata and rely on the IDs stored in the stack.
            event.getItemDrop().setMetadata("itemcheck_id", new FixedMetadataValue(plugin, itemId));
            
            plugin.getTransactionLogger().logTransaction(
                player, Transaction.TransactionType.DROP, itemId, item, "INVENTORY", "GROUND"
            );
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[Debug] " + player.getName() + " dropped item with ID: " + itemId);
            }
        }
    }

    /**
     * Runs at HIGH priority. Every non-GUI click is recorded for movement analysis, even on empty
     * slots or non-valuable items. Only valuable items in three pickup-style actions are
     * ID-tracked and logged.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        // Check if this is a GUI inventory click
        if (isGUIInventory(event.getView().getTitle(), event.getInventory())) {
            return;
        }

        // The creative skip below needs both creative mode and an InventoryCreativeEvent, so
        // ordinary clicks by creative players are still recorded and analysed.
        Player player = (Player) event.getWhoClicked();
        
        // Skip creative mode
        if (player.getGameMode() == GameMode.CREATIVE && event instanceof InventoryCreativeEvent) {
            return;
        }

        // May be null or air. recordMovement receives it as it is, and the valuable-item test
        // below checks only for null.
        ItemStack item = event.getCurrentItem();
        
        // Record movement for analysis
        movementTracker.recordMovement(player, event.getSlot(), event.getRawSlot(), item, event.getClick(), event.getAction());
        
        // Analyze movement patterns for packet duplication attempts
        if (plugin.getConfig().getBoolean("packet-detection.enabled", true)) {
            // Reported only when the tracker marks the movement invalid and its confidence is
            // strictly above 0.7; a confidence of exactly 0.7 is not reported. The check runs
            // unless packet-detection.enabled is set to false.
            InventoryMovementTracker.ValidationResult validation = movementTracker.validateMovement(player);
            if (!validation.isValid && validation.confidence > 0.7) {
                plugin.getDetectionEngine().reportSuspiciousActivity(player, "Suspicious inventory movement: " + validation.reason, 
                    validation.confidence, item);
            }
        }

        // Check if it's a valuable item
        if (item != null && plugin.getItemTracker().isValuableItem(item.getType().name())) {
            // Check for various transaction types
            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY ||
                event.getAction() == InventoryAction.PICKUP_ALL ||
                event.getAction() == InventoryAction.PICKUP_HALF) {
                
                // Track the item
                String itemId = plugin.getItemIDManager().getOrCreateItemId(item);
                ItemFingerprint fingerprint = plugin.getItemTracker().trackItem(item, player, itemId);

                if (fingerprint != null) {
                    // Determine source and destination
                    String source = getInventoryType(event.getClickedInventory());
                    String destination = "PLAYER_INVENTORY";

                    // Log transaction
                    plugin.getTransactionLogger().logTransaction(
                        player,
                        Transaction.TransactionType.INVENTORY_MOVE,
                        itemId,
                        item,
                        source,
                        destination
                    );

                    // Check for violations
                    DetectionResult result = plugin.getDetectionEngine().checkItem(player, item, itemId);
                    // Unlike onItemPickup, this check is not gated by the grace period and does
                    // not change the player's flag count. Cancelling needs
                    // detection.prevent-actions.prevent-move, which defaults to false.
                    if (!result.isSafe() && plugin.getConfig().getBoolean("detection.prevent-actions.prevent-move", false)) {
                        event.setCancelled(true);
                        player.sendMessage("§c[AntiDupe] This item has been flagged as suspicious!");
                    }
                }
            }
        }
    }

    /**
     * Only the cursor stack as it was before the drag is considered. It is tracked and logged with
     * source DRAG, with no detection check and no cancellation.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        // Check if this is a GUI inventory
        if (isGUIInventory(event.getView().getTitle(), event.getInventory())) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        
        // Check cursor item
        ItemStack item = event.getOldCursor();
        if (item != null && plugin.getItemTracker().isValuableItem(item.getType().name())) {
            String itemId = plugin.getItemIDManager().getOrCreateItemId(item);
            ItemFingerprint fingerprint = plugin.getItemTracker().trackItem(item, player, itemId);
            
            if (fingerprint != null) {
                plugin.getTransactionLogger().logTransaction(
                    player,
                    Transaction.TransactionType.INVENTORY_MOVE,
                    itemId,
                    item,
                    "DRAG",
                    "INVENTORY"
                );
            }
        }
    }

    /**
     * Tracks the crafted result with source CRAFTED and the crafter as creator. Crafting is
     * cancelled only when detection flags the result and detection.prevent-actions.prevent-craft
     * is true (default false).
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        // Check if this is a GUI inventory
        if (isGUIInventory(event.getView().getTitle(), event.getInventory())) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        // The creator and source tags below are written to this result stack before trackItem
        // runs, so the fingerprint is taken with them in place.
        ItemStack result = event.getInventory().getResult();

        // Check if result is a valuable item
        if (!plugin.getItemTracker().isValuableItem(result.getType().name())) {
            return;
        }

        // Track crafted item
        String itemId = plugin.getItemIDManager().getOrCreateItemId(result);
        
        // Mark as crafted
        plugin.getItemIDManager().setItemCreator(result, player.getUniqueId());
        plugin.getItemIDManager().setItemSource(result, "CRAFTED");

        ItemFingerprint fingerprint = plugin.getItemTracker().trackItem(result, player, itemId);
        if (fingerprint != null) {
            // Log craft transaction
            plugin.getTransactionLogger().logTransaction(
                player,
                Transaction.TransactionType.CRAFT,
                itemId,
                result,
                "CRAFTING",
                "INVENTORY"
            );

            // Check for violations
            DetectionResult detectionResult = plugin.getDetectionEngine().checkItem(player, result, itemId);
            if (!detectionResult.isSafe() && plugin.getConfig().getBoolean("detection.prevent-actions.prevent-craft", false)) {
                event.setCancelled(true);
                player.sendMessage("§c[AntiDupe] Crafting blocked due to suspicious activity!");
            }
        }
    }

    /**
     * A GUI open only marks the player. A container open snapshots the contents into a session
     * that is compared at close.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        
        // Check if GUI
        if (isGUIInventory(event.getView().getTitle(), event.getInventory())) {
            // Being in this set is what makes onItemPickup ignore the player's pickups until they
            // close the inventory or quit.
            playersInGUI.add(player.getUniqueId());
            return;
        }
        
        // Container inventory - start tracking
        if (event.getInventory().getType() == InventoryType.CHEST || 
            event.getInventory().getType() == InventoryType.ENDER_CHEST ||
            event.getInventory().getType() == InventoryType.SHULKER_BOX ||
            event.getInventory().getType() == InventoryType.BARREL ||
            event.getInventory().getType() == InventoryType.HOPPER) {
            
            // Create container session
            ContainerSession session = new ContainerSession(event.getInventory().getType().name());
            
            // Store original contents
            int slot = 0;
            // slot advances for every entry, empty or not, so the keys line up with the indices
            // analyzeContainerSession walks at close.
            for (ItemStack item : event.getInventory().getContents()) {
                if (item != null && !item.getType().isAir()) {
                    // Cloned so that changes to the live stack during the session do not alter the
                    // snapshot.
                    session.originalContents.put(slot, item.clone());
                    
                    // Check for enchanted items
                    if (plugin.getItemTracker().isValuableItem(item.getType().name())) {
                        // Valuable stacks already in the container are scored for enchantments and
                        // offered for registration when it opens. Any report is attributed to the
                        // player who opened it.
                        checkEnchantedItem(player, item);
                        
                        // Check if it's a registered item
                        RegisteredItem registeredItem = plugin.getItemRegistry().findMatchingItem(item);
                        if (registeredItem == null) {
                            plugin.getItemRegistry().suggestItem(item);
                        }
                    }
                }
                slot++;
            }
            
            // Replaces any session the player already had, so only the latest container is
            // analysed on close.
            containerSessions.put(player.getUniqueId(), session);
            
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[Debug] " + player.getName() + " opened " + event.getInventory().getType() + " with " + session.originalContents.size() + " items");
            }
        }
    }
    
    /**
     * Scores a stack's enchantments. Any level above getMaxLevel is reported at confidence 0.8;
     * otherwise a weighted total above 100 is reported at 0.6. Only one report is made per item,
     * and illegal levels take priority. Example: Sharpness V (50), Looting III (36) and Unbreaking
     * III (18) total 104, which is reported as overly enchanted.
     */
    private void checkEnchantedItem(Player player, ItemStack item) {
        if (!item.hasItemMeta() || !item.getItemMeta().hasEnchants()) {
            return;
        }
        
        Map<Enchantment, Integer> enchants = item.getItemMeta().getEnchants();
        int totalValue = 0;
        boolean hasIllegalLevels = false;
        
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            Enchantment enchant = entry.getKey();
            int level = entry.getValue();
            
            // Check for illegal enchantment levels
            if (level > enchant.getMaxLevel()) {
                hasIllegalLevels = true;
            }
            
            // Calculate enchantment value
            String enchantName = enchant.getKey().getKey().toUpperCase();
            int baseValue = enchantmentValues.getOrDefault(enchantName, 5);
            totalValue += baseValue * level;
        }
        
        // Flag suspicious items
        if (hasIllegalLevels) {
            plugin.getDetectionEngine().reportSuspiciousActivity(
                player,
                "Item with illegal enchantment levels: " + item.getType(),
                0.8,
                item
            );
        } else if (totalValue > 100) {
            plugin.getDetectionEngine().reportSuspiciousActivity(
                player,
                "Overly enchanted item: " + item.getType(),
                0.6,
                item
            );
        }
        
        // The debug threshold of 50 is below the report threshold, so totals from 51 to 100 are
        // logged without being reported.
        if (plugin.isDebugMode() && totalValue > 50) {
            plugin.getLogger().info("[Debug] High-value enchanted item found: " + item.getType() + " value:" + totalValue + " owner:" + player.getName());
        }
    }

    /**
     * Runs at MONITOR priority for every inventory close, and clears GUI membership whether or not
     * the player was in one.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        playersInGUI.remove(player.getUniqueId());
        
        // Analyze container session
        ContainerSession session = containerSessions.remove(player.getUniqueId());
        // remove returns the session and drops it from the map in one step. A close with no
        // matching container session analyses nothing.
        if (session != null) {
            analyzeContainerSession(player, session, event.getInventory());
        }
    }
    
    /**
     * Compares the inventory at close with the snapshot taken at open, slot by slot. More than 20
     * emptied slots within 2000 ms is reported at 0.7, and more than 30 filled slots within 3000
     * ms at 0.6. Example: 25 slots emptied in 1500 ms triggers the looting report, while the same
     * 25 slots emptied in 2500 ms do not.
     */
    private void analyzeContainerSession(Player player, ContainerSession session, Inventory inventory) {
        long sessionDuration = System.currentTimeMillis() - session.openTime;
        
        // Check for rapid interaction patterns
        if (sessionDuration < 100) { // Less than 100ms - very fast
            // A session under 100 ms only sets this flag and writes a debug line; it is not
            // reported on its own.
            session.suspicious = true;
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[Debug] Ultra-fast container interaction: " + player.getName() + " - " + sessionDuration + "ms");
            }
        }
        
        // Compare contents
        int currentSlot = 0;
        // Counts slots, not items: emptying a slot that held 64 counts as one removal.
        for (ItemStack currentItem : inventory.getContents()) {
            ItemStack originalItem = session.originalContents.get(currentSlot);
            
            if (originalItem != null && (currentItem == null || currentItem.getType().isAir())) {
                session.itemsRemoved++;
            } else if ((originalItem == null || originalItem.getType().isAir()) && 
                      currentItem != null && !currentItem.getType().isAir()) {
                session.itemsAdded++;
            }
            
            currentSlot++;
        }
        
        // Report suspicious container activity
        if (session.itemsRemoved > 20 && sessionDuration < 2000) {
            // Removed many items quickly - possible dupe
            plugin.getDetectionEngine().reportSuspiciousActivity(
                player,
                "Rapid container looting: " + session.itemsRemoved + " items in " + sessionDuration + "ms",
                0.7
            );
        }
        
        // This check is independent of the looting check, so one session can produce both reports.
        if (session.itemsAdded > 30 && sessionDuration < 3000) {
            // Added many items quickly - possible dupe setup
            plugin.getDetectionEngine().reportSuspiciousActivity(
                player,
                "Rapid container filling: " + session.itemsAdded + " items in " + sessionDuration + "ms",
                0.6
            );
        }
        
        if (plugin.isDebugMode() && (session.itemsAdded > 0 || session.itemsRemoved > 0)) {
            plugin.getLogger().info("[Debug] Container session ended: " + player.getName() + " - Added:" + session.itemsAdded + " Removed:" + session.itemsRemoved + " Duration:" + sessionDuration + "ms");
        }
    }

    /**
     * Fires on any right-click on another player. It only sends the clicking player a debug
     * message and tracks nothing.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onTrade(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Player)) return;
        
        Player player = event.getPlayer();
        Player target = (Player) event.getRightClicked();
        
        if (plugin.isDebugMode()) {
            player.sendMessage("§7[Debug] Trade initiated with " + target.getName());
        }
    }
    
    /**
     * Attempts to place a picked up stackable item into the inventory, moving its individual IDs along.
     * Returns true if any of the stack was placed into existing or empty slots; what did not fit stays on the ground
     */
    private boolean attemptSmartStack(Player player, Item itemEntity) {
        ItemStack itemToPickup = itemEntity.getItemStack();
        
        // A null stack or plain AIR gives false, so the caller falls back to normal pickup
        // handling.
        if (itemToPickup == null || itemToPickup.getType() == Material.AIR) {
            return false;
        }
        
        // Check if item is stackable
        if (!plugin.getItemIDManager().isStackable(itemToPickup)) {
            return false;
        }
        
        // Ensure the item has proper metadata
        plugin.getItemIDManager().ensureStackedIds(itemToPickup);
        
        PlayerInventory inventory = player.getInventory();
        // The work is done on a clone. The ground entity's stack is replaced only at the end, and
        // the original stack keeps its full ID list for the tracking step.
        ItemStack remaining = itemToPickup.clone();
        int maxStackSize = itemToPickup.getMaxStackSize();
        boolean anyStacked = false;
        
        // First pass: Try to stack with existing items
        for (int i = 0; i < 36 && remaining.getAmount() > 0; i++) { // Only check main inventory, not armor
            // Slots 0 to 35 are the hotbar and main storage of a player inventory; armour and
            // offhand slots are not filled here.
            ItemStack slot = inventory.getItem(i);
            
            if (slot != null && canItemsStack(slot, remaining)) {
                // Ensure the slot item is also properly initialized
                plugin.getItemIDManager().ensureStackedIds(slot);
                // Example with a maximum of 64: a slot holding 60 has room for 4. The first 4 IDs
                // and 4 units move into it, and remaining drops from 10 to 6.
                int spaceInSlot = maxStackSize - slot.getAmount();
                
                if (spaceInSlot > 0) {
                    int amountToAdd = Math.min(spaceInSlot, remaining.getAmount());
                    
                    // Merge stacked IDs
                    List<String> remainingIds = plugin.getItemIDManager().getStackedIds(remaining);
                    List<String> slotIds = plugin.getItemIDManager().getStackedIds(slot);
                    
                    // If either ID list is null, the amounts still move but no IDs go with them.
                    if (remainingIds != null && slotIds != null) {
                        // Move IDs from remaining to slot
                        List<String> idsToMove = new ArrayList<>();
                        // Takes at most amountToAdd IDs and stops early if remaining holds fewer
                        // IDs than units.
                        for (int j = 0; j < amountToAdd && j < remainingIds.size(); j++) {
                            idsToMove.add(remainingIds.get(j));
                        }
                        slotIds.addAll(idsToMove);
                        plugin.getItemIDManager().getStackedItemManager().setIndividualIds(slot, slotIds);
                        
                        // Remove those IDs from remaining
                        remainingIds = new ArrayList<>(remainingIds.subList(amountToAdd, remainingIds.size()));
                        // The tail of the list is copied into a new ArrayList before it is stored,
                        // rather than storing the subList view.
                        plugin.getItemIDManager().getStackedItemManager().setIndividualIds(remaining, remainingIds);
                    }
                    
                    // Update amounts
                    slot.setAmount(slot.getAmount() + amountToAdd);
                    remaining.setAmount(remaining.getAmount() - amountToAdd);
                    
                    anyStacked = true;
                    
                    if (plugin.isDebugMode()) {
                        plugin.getLogger().info("[Debug] Smart stacked " + amountToAdd + " items into existing stack at slot " + i);
                    }
                }
            }
        }
        
        // Second pass: If items remain, try to place in empty slots (as partial stacks)
        if (remaining.getAmount() > 0) {
            // Each empty slot receives up to a full stack. With 6 units left, the first empty slot
            // takes all 6 and the loop ends.
            for (int i = 0; i < 36 && remaining.getAmount() > 0; i++) {
                ItemStack slot = inventory.getItem(i);
                
                if (slot == null || slot.getType() == Material.AIR) {
                    int amountToPlace = Math.min(maxStackSize, remaining.getAmount());
                    ItemStack newStack = remaining.clone();
                    newStack.setAmount(amountToPlace);
                    
                    // Update IDs for the new stack
                    List<String> remainingIds = plugin.getItemIDManager().getStackedIds(remaining);
                    // IDs are split only when remaining has at least as many IDs as units placed.
                    // Otherwise newStack keeps whatever IDs the clone carried.
                    if (remainingIds != null && remainingIds.size() >= amountToPlace) {
                        List<String> newStackIds = new ArrayList<>(remainingIds.subList(0, amountToPlace));
                        plugin.getItemIDManager().getStackedItemManager().setIndividualIds(newStack, newStackIds);
                        
                        // Update remaining IDs
                        remainingIds = new ArrayList<>(remainingIds.subList(amountToPlace, remainingIds.size()));
                        plugin.getItemIDManager().getStackedItemManager().setIndividualIds(remaining, remainingIds);
                    }
                    
                    inventory.setItem(i, newStack);
                    remaining.setAmount(remaining.getAmount() - amountToPlace);
                    anyStacked = true;
                    
                    if (plugin.isDebugMode()) {
                        plugin.getLogger().info("[Debug] Smart created new stack at slot " + i + " with " + amountToPlace + " items");
                    }
                }
            }
        }
        
        // If we successfully stacked at least some items, the caller cancels the pickup
        if (anyStacked) {
            // Track the smart stacked items
            if (plugin.getItemTracker().isValuableItem(itemToPickup.getType().name())) {
                // The original stack's IDs, minus those still on remaining, are the units that
                // entered the inventory; each one is tracked and gets a PICKUP transaction. A
                // non-valuable item is placed without tracking.
                List<String> stackIds = plugin.getItemIDManager().getStackedIds(itemToPickup);
                if (stackIds != null) {
                    stackIds.removeAll(plugin.getItemIDManager().getStackedIds(remaining));
                    for (String stackId : stackIds) {
                        plugin.getItemTracker().trackItem(itemToPickup, player, stackId);
                        plugin.getTransactionLogger().logTransaction(player, Transaction.TransactionType.PICKUP, stackId, itemToPickup, "GROUND", "INVENTORY");
                    }
                }
            }
            
            // What did not fit stays on the ground with its own IDs
            if (remaining.getAmount() > 0) {
                // Leftover units stay on the ground entity with the IDs that were not moved. When
                // nothing is left, the entity is removed.
                itemEntity.setItemStack(remaining);
            } else {
                itemEntity.remove();
            }

            // Play pickup sound manually
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
            // Returning true tells onItemPickup to cancel the event, because the units are already
            // in the inventory. That is also why the pickup sound is played here.
            return true;
        }
        
        // Returned when no slot had room, for example a full inventory with no matching partial
        // stacks; the caller then lets vanilla handle the pickup.
        return false;
    }
    
    /**
     * Helper method to check if two items can stack together
     */
    private boolean canItemsStack(ItemStack item1, ItemStack item2) {
        if (item1 == null || item2 == null) return false;
        
        // Check if items are the same type
        if (item1.getType() != item2.getType()) return false;
        
        // If the item is stackable, use special checking
        if (plugin.getItemIDManager().isStackable(item1)) {
            // For stackable types the answer comes wholly from canMerge, and the meta and
            // durability checks below are not reached.
            return plugin.getItemIDManager().getStackedItemManager().canMerge(item1, item2);
        }
        
        // Check metadata if present
        if (item1.hasItemMeta() || item2.hasItemMeta()) {
            // Meta must be present on both stacks or on neither, and must be equal when present.
            if (!item1.hasItemMeta() || !item2.hasItemMeta()) return false;
            if (!item1.getItemMeta().equals(item2.getItemMeta())) return false;
        }
        
        // Check durability for damageable items
        if (item1.getDurability() != item2.getDurability()) return false;
        
        return true;
    }
    
    /**
     * Searches the IDs the tracker holds for the player one by one. It returns the first ID whose
     * stored fingerprint matches the stack, or null when none does; a missing fingerprint counts
     * as no match.
     */
    private String findItemId(Player player, ItemStack item) {
        // Try to find existing ID for this item
        for (String itemId : plugin.getItemTracker().getPlayerItems(player.getUniqueId())) {
            ItemFingerprint fingerprint = plugin.getItemTracker().getFingerprint(itemId);
            if (fingerprint != null && fingerprint.matches(item)) {
                return itemId;
            }
        }
        return null;
    }

    private String getInventoryType(Inventory inventory) {
        // A null inventory, such as a click outside the window, gives UNKNOWN.
        if (inventory == null) return "UNKNOWN";
        
        // Most cases return the enum name unchanged; only PLAYER is renamed, to PLAYER_INVENTORY.
        switch (inventory.getType()) {
            case CHEST:
                return "CHEST";
            case ENDER_CHEST:
                return "ENDER_CHEST";
            case SHULKER_BOX:
                return "SHULKER_BOX";
            case HOPPER:
                return "HOPPER";
            case PLAYER:
                return "PLAYER_INVENTORY";
            default:
                return inventory.getType().name();
        }
    }
    
    /**
     * Decides whether an inventory is a menu to ignore, checking in order: a section sign in the
     * title, a list of menu words, this plugin's own screen words, then a missing holder. Matching
     * is by case-insensitive substring, so a chest titled Home Storage counts as a GUI and gets no
     * session or click tracking.
     */
    private boolean isGUIInventory(String title, Inventory inventory) {
        // A null title returns false before the holder check is reached, even for an inventory
        // with no holder.
        if (title == null) return false;
        
        // Check title for GUI indicators
        if (title.contains("§")) {
            return true; // Most GUIs use color codes in title
        }
        
        // Check for common GUI plugin titles
        String lowerTitle = title.toLowerCase();
        if (lowerTitle.contains("gui") || lowerTitle.contains("menu") || 
            lowerTitle.contains("shop") || lowerTitle.contains("kit") ||
            lowerTitle.contains("warp") || lowerTitle.contains("home") ||
            lowerTitle.contains("spawn") || lowerTitle.contains("admin") ||
            lowerTitle.contains("staff") || lowerTitle.contains("rank") ||
            lowerTitle.contains("perk") || lowerTitle.contains("settings") ||
            lowerTitle.contains("options") || lowerTitle.contains("profile") ||
            lowerTitle.contains("stats") || lowerTitle.contains("skill") ||
            lowerTitle.contains("quest") || lowerTitle.contains("job") ||
            lowerTitle.contains("faction") || lowerTitle.contains("clan") ||
            lowerTitle.contains("party") || lowerTitle.contains("friend") ||
            lowerTitle.contains("trade") || lowerTitle.contains("auction") ||
            lowerTitle.contains("sell") || lowerTitle.contains("buy")) {
            return true;
        }
        
        // Check for our own plugin inventories
        if (lowerTitle.contains("itemcheck") || lowerTitle.contains("antidupe") ||
            lowerTitle.contains("detection") || lowerTitle.contains("alert") ||
            lowerTitle.contains("dashboard") || lowerTitle.contains("registry") ||
            lowerTitle.contains("statistics") || lowerTitle.contains("performance")) {
            return true;
        }
        
        // Checked only after the title tests fail. A null inventory skips this test and falls
        // through to false.
        if (inventory != null && inventory.getHolder() == null) {
            // Inventories without holders are usually GUIs
            return true;
        }
        
        // Known non-GUI inventory types
        if (inventory != null && (inventory.getType() == org.bukkit.event.inventory.InventoryType.ANVIL ||
                                  inventory.getType() == org.bukkit.event.inventory.InventoryType.BEACON ||
                                  inventory.getType() == org.bukkit.event.inventory.InventoryType.BREWING ||
                                  inventory.getType() == org.bukkit.event.inventory.InventoryType.ENCHANTING ||
                                  inventory.getType() == org.bukkit.event.inventory.InventoryType.FURNACE ||
                                  inventory.getType() == org.bukkit.event.inventory.InventoryType.WORKBENCH ||
                                  inventory.getType() == org.bukkit.event.inventory.InventoryType.MERCHANT ||
                                  inventory.getType() == org.bukkit.event.inventory.InventoryType.CRAFTING ||
                                  inventory.getType() == org.bukkit.event.inventory.InventoryType.CREATIVE)) {
            // These are known non-GUI inventories, don't treat as GUI
            return false;
        }
        
        // Every case not caught above ends here as not a GUI, including the listed crafting and
        // station types.
        return false;
    }
}
