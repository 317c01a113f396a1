/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

/** A connected (or once connected) player: what a game client would do comes from the console's host lines or a test. */
public class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Set<String> grantedPermissions = ConcurrentHashMap.newKeySet();
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private boolean sneaking;
    private boolean online;
    private long lastPlayed;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) {
                server.print("[actionbar to " + name + "] " + text);
            } else {
                StandInPlayer.this.sendMessage(text);
            }
        }
    };

    public StandInPlayer(StandInServer server, String name, Location location) {
        // Always the id an offline-mode server derives from the name. An online-mode server uses
        // the account's id instead.
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), location);
        this.name = name;
        this.openView = craftingView();
    }

    private InventoryView craftingView() {
        return new StandInInventoryView(this, new StandInCraftingInventory(this, InventoryType.CRAFTING), inventory, "Crafting");
    }

    /** Messages this player was sent, as sent (with colour codes). */
    public List<String> getMessages() { return messages; }

    /** Gives a permission as a permissions plugin would. */
    public void grantPermission(String permission) { grantedPermissions.add(permission); }

    Set<String> getGrantedPermissions() { return grantedPermissions; }

    void setOnline(boolean online) {
        this.online = online;
        lastPlayed = System.currentTimeMillis();
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public boolean hasPlayedBefore() { return lastPlayed > 0; }
    @Override public boolean isOp() { return op; }
    /**
     * Only a flag here. A real server also writes the change to its operator list.
     */
    @Override public void setOp(boolean value) { op = value; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * Sets the mode without calling the PlayerGameModeChangeEvent that Bukkit calls and lets
     * listeners cancel.
     */
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return openView; }
    @Override public Spigot spigot() { return spigot; }
    @Override public void remove() { throw new UnsupportedOperationException("Cannot remove a player"); }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[to " + name + "] " + message);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Prints the sound only; the location, volume and pitch arguments are ignored.
        server.print("[sound to " + name + "] " + sound);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade-in, stay and fade-out times are ignored.
        server.print("[title to " + name + "] " + title + " | " + subtitle);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // The offsets and the extra value are ignored; only the count, the particle and the block
        // position are printed.
        server.print("[particle to " + name + "] " + count + " " + particle + " at " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (openView.getType() != InventoryType.CRAFTING) {
            closeInventory();
        }
        String title = inventory instanceof StandInInventory s ? s.getTitle() : inventory.getType().getDefaultTitle();
        InventoryView view = new StandInInventoryView(this, inventory, this.inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        if (inventory instanceof StandInInventory s) {
            s.viewers.add(this);
        }
        printInventory(title + " (" + inventory.getSize() + " slots)", inventory);
        return view;
    }

    /** Prints what the client shows of an inventory: a header line, then the slots that hold a named or plain item, with their lore. */
    void printInventory(String header, Inventory inventory) {
        server.print("[inventory to " + name + "] " + header);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            String label = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
            if (item != null && (label == null || !org.bukkit.ChatColor.stripColor(label).isBlank())) {
                server.print("  " + slot + ": " + item.getType() + (item.getAmount() > 1 ? " x" + item.getAmount() : "")
                        + (label != null ? " \"" + label + "\"" : ""));
                if (meta.hasLore()) { // what the client shows on hover
                    meta.getLore().stream().filter(line -> !org.bukkit.ChatColor.stripColor(line).isBlank()).forEach(line -> server.print("      " + line));
                }
            }
        }
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view.getType() != InventoryType.CRAFTING) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
            if (view.getTopInventory() instanceof StandInInventory s) {
                s.viewers.remove(this);
            }
        }
        ItemStack cursor = view.getCursor();
        if (cursor != null) {
            view.setCursor(null);
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        }
        // A new crafting view with an empty grid replaces the old one, so items left in the old
        // 2x2 grid are not given back. The game returns them to the player's inventory on close.
        openView = craftingView();
    }
}
