package IC.itemCheck.gui.framework;

import IC.itemCheck.ItemCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The project's small GUI framework (it stands where the author's shaded inventory-GUI
 * library stood): a chest inventory of rows * 9 slots drawn from panes.
 * The inventory keeps the given title (our titles carry '§', which is how InventoryListener
 * recognises a GUI) and has this ChestGui as its holder.
 */
public class ChestGui implements InventoryHolder {

    /** Ticks between two runs of the refresh action: once a second. */
    private static final long REFRESH_TICKS = 20L;

    /** The plugin the shared listener is registered with; a new plugin instance registers again. */
    private static Plugin registeredWith;

    private final Inventory inventory;
    private final List<Pane> panes = new ArrayList<>();
    private GuiItem[] slots;
    private Consumer<InventoryClickEvent> onGlobalClick;
    private Runnable refreshAction;
    private BukkitTask refreshTask;

    public ChestGui(int rows, String title) {
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
        this.slots = new GuiItem[rows * 9];
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Adds a pane; later panes are drawn over earlier ones.
     */
    public void addPane(Pane pane) {
        panes.add(pane);
    }

    /**
     * Runs for every click while this GUI is open (the click is already cancelled).
     */
    public void setOnGlobalClick(Consumer<InventoryClickEvent> onGlobalClick) {
        this.onGlobalClick = onGlobalClick;
    }

    /**
     * Runs every second while the GUI is open; the GUI is redrawn after it.
     */
    public void setRefreshAction(Runnable refreshAction) {
        this.refreshAction = refreshAction;
    }

    /**
     * Drops all panes and clears the slots.
     */
    public void clearInventory() {
        panes.clear();
        slots = new GuiItem[slots.length];
        inventory.clear();
    }

    /**
     * Redraws every pane (its current page) into the inventory.
     */
    public void update() {
        slots = new GuiItem[slots.length];
        for (Pane pane : panes) {
            pane.draw(slots);
        }
        inventory.clear();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                inventory.setItem(i, slots[i].getItem());
            }
        }
    }

    /**
     * Draws the GUI and opens it for the player; starts the refresh task if there is an action.
     */
    public void show(Player player) {
        Plugin plugin = listen();
        update();
        if (player.openInventory(inventory) != null && refreshAction != null && refreshTask == null) {
            refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                refreshAction.run();
                update();
            }, REFRESH_TICKS, REFRESH_TICKS);
        }
    }

    private void click(InventoryClickEvent event) {
        event.setCancelled(true);
        if (onGlobalClick != null) {
            onGlobalClick.accept(event);
        }
        int slot = event.getRawSlot();
        if (slot >= 0 && slot < slots.length && slots[slot] != null) {
            slots[slot].click(event);
        }
    }

    private void stopRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Registers the shared listener once per plugin instance and returns the plugin.
     */
    private static Plugin listen() {
        Plugin plugin = JavaPlugin.getPlugin(ItemCheck.class);
        if (registeredWith != plugin) {
            Bukkit.getPluginManager().registerEvents(new GuiListener(), plugin);
            registeredWith = plugin;
        }
        return plugin;
    }

    private static ChestGui guiOf(Inventory inventory) {
        if (inventory != null && inventory.getHolder() instanceof ChestGui gui && gui.inventory == inventory) {
            return gui;
        }
        return null;
    }

    /**
     * Clicks, drags and closes of every open ChestGui.
     */
    private static final class GuiListener implements Listener {

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            ChestGui gui = guiOf(event.getView().getTopInventory());
            if (gui != null) {
                gui.click(event);
            }
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            ChestGui gui = guiOf(event.getView().getTopInventory());
            if (gui == null) {
                return;
            }
            for (int slot : event.getRawSlots()) {
                if (slot < gui.slots.length) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        @EventHandler
        public void onClose(InventoryCloseEvent event) {
            ChestGui gui = guiOf(event.getInventory());
            if (gui != null) {
                gui.stopRefresh();
            }
        }
    }
}
