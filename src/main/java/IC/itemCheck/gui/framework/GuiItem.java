package IC.itemCheck.gui.framework;

import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Part of the project's small GUI framework (it stands where the author's shaded
 * inventory-GUI library stood): an item shown in a GUI, with an optional click action.
 */
public class GuiItem {

    private final ItemStack item;
    private final Consumer<InventoryClickEvent> action;

    public GuiItem(ItemStack item) {
        this(item, null);
    }

    public GuiItem(ItemStack item, Consumer<InventoryClickEvent> action) {
        this.item = item;
        this.action = action;
    }

    ItemStack getItem() {
        return item;
    }

    /**
     * Runs the action (if any) with the real click event.
     */
    void click(InventoryClickEvent event) {
        if (action != null) {
            action.accept(event);
        }
    }
}
