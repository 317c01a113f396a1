/*
 * Tests the GUI framework on its own, without the plugin's screens. A ChestGui has a number of
 * 9-slot rows, and panes sit at x, y with a width and height, so grid position (x, y) is slot y ×
 * 9 + x. The tests check that panes fill their rectangles and page, that a click is cancelled
 * before the global handler and then the item's action run, and that a refresh action runs on a
 * timer only while the GUI is open.
 */
package IC.itemCheck.gui.framework;

import IC.itemCheck.TestServer;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The GUI framework in the stand-in server: a player sees the panes, clicks them, and closes the GUI. */
class ChestGuiTest {

    @TempDir
    Path folder;

    /**
     * Builds a paper item with a display name and no click action.
     */
    private static GuiItem named(String name) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return new GuiItem(item);
    }

    /**
     * Returns null for an empty slot, so empty slots can be compared in assertions.
     */
    private static String name(Inventory inventory, int slot) {
        ItemStack item = inventory.getItem(slot);
        return item == null ? null : item.getItemMeta().getDisplayName();
    }

    @Test
    void panesFillTheirRectangleAndANextArrowShowsTheNextPageOnUpdate() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            ChestGui gui = new ChestGui(3, "§cTest");
            PaginatedPane pages = new PaginatedPane(1, 0, 2, 2); // slots 1, 2, 10, 11
            List<GuiItem> items = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                items.add(named("p" + i));
            }
            // Five items over four slots make two pages. Page 2 puts p4 in the rectangle's first
            // slot, 1, and leaves slot 2 empty.
            pages.populateWithGuiItems(items);
            StaticPane controls = new StaticPane(0, 2, 9, 1);
            // The arrow at (8, 0) of a pane on row 2 is slot 2 × 9 + 8 = 26. Its action moves to
            // the next page and calls update so the change is drawn.
            controls.addItem(new GuiItem(new ItemStack(Material.ARROW), event -> {
                pages.setPage(pages.getPage() + 1);
                gui.update();
            }), 8, 0);
            controls.addItem(named("outside"), 9, 0);
            gui.addPane(pages);
            gui.addPane(controls);
            gui.show(steve);

            Inventory top = steve.getOpenInventory().getTopInventory();
            assertEquals(2, pages.getPages());
            assertEquals(List.of("p0", "p1", "p2", "p3"), List.of(name(top, 1), name(top, 2), name(top, 10), name(top, 11)));
            assertNull(top.getItem(0));
            assertNull(top.getItem(9));
            assertEquals(Material.ARROW, top.getItem(26).getType());

            test.server.click(steve, 26, "left");
            assertEquals(1, pages.getPage());
            assertEquals("p4", name(top, 1));
            assertNull(top.getItem(2));

            test.server.click(steve, 26, "left"); // past the last page: it stays there
            assertEquals(1, pages.getPage());
        }
    }

    @Test
    void aClickIsCancelledBeforeTheGlobalHandlerWhichRunsBeforeTheItemsActionAndNothingMoves() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.console("give Steve DIAMOND 5");
            List<String> calls = new ArrayList<>();
            ChestGui gui = new ChestGui(3, "§cTest");
            // Records whether the event was already cancelled when the global handler saw it.
            gui.setOnGlobalClick(event -> calls.add("global, cancelled " + event.isCancelled()));
            StaticPane pane = new StaticPane(0, 0, 9, 3);
            pane.addItem(new GuiItem(new ItemStack(Material.EMERALD), event -> calls.add("item")), 4, 1);
            gui.addPane(pane);
            gui.show(steve);

            test.server.click(steve, 13, "left");
            assertEquals(List.of("global, cancelled true", "item"), calls);
            assertEquals(Material.EMERALD, steve.getOpenInventory().getTopInventory().getItem(13).getType());
            assertNull(steve.getOpenInventory().getCursor());

            // The top inventory's 27 slots plus the player's 27 main slots put raw slot 54 at the
            // first hotbar slot, which is player inventory slot 0.
            test.server.click(steve, 54, "shift"); // the diamonds in the player's hotbar: not moved into the GUI
            assertEquals(List.of("global, cancelled true", "item", "global, cancelled true"), calls);
            assertEquals(5, steve.getInventory().getItem(0).getAmount());
            assertNull(steve.getOpenInventory().getTopInventory().getItem(0));
        }
    }

    @Test
    void theRefreshActionRunsEverySecondWhileTheGuiIsOpenAndStopsWhenItCloses() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            AtomicInteger runs = new AtomicInteger();
            ChestGui gui = new ChestGui(1, "§cTest");
            StaticPane pane = new StaticPane(0, 0, 9, 1);
            gui.addPane(pane);
            // Each run adds a diamond stack whose amount is the run count. An amount of 2 after 40
            // ticks therefore shows the redraw follows the action.
            gui.setRefreshAction(() -> pane.addItem(new GuiItem(new ItemStack(Material.DIAMOND, runs.incrementAndGet())), 0, 0));
            gui.show(steve);

            test.server.tick(20);
            assertEquals(1, runs.get());
            test.server.tick(20);
            assertEquals(2, runs.get());
            assertEquals(2, steve.getOpenInventory().getTopInventory().getItem(0).getAmount(), "redrawn after the action");

            // Closing the GUI stops the timer, so 60 more ticks, three seconds, add no run.
            steve.closeInventory();
            test.server.tick(60);
            assertEquals(2, runs.get());
        }
    }
}
