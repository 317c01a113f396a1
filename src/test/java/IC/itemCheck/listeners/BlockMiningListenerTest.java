/*
 * Checks block mining through the console's break command, taking the drops as the item entities
 * that appear in the world. A tracked ore, diamond ore, drops one diamond tagged with an ID, Steve
 * as creator, MINED as source and matching itemcheck_vein_id metadata. Stone drops plain, and a
 * creative-mode break drops nothing.
 */
package IC.itemCheck.listeners;

import IC.itemCheck.TestServer;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockMiningListenerTest {

    @TempDir
    Path folder;

    /** The player breaks a block at the console; the items that fell. */
    private static List<Item> breakBlock(TestServer test, Player player, Material type) {
        // Depends on getEntitiesByClass listing entities in spawn order, so the new drops are the
        // tail after the earlier count.
        int before = test.server.getWorld().getEntitiesByClass(Item.class).size();
        test.console("break " + player.getName() + " " + type);
        List<Item> items = test.server.getWorld().getEntitiesByClass(Item.class);
        return items.subList(before, items.size());
    }

    @Test
    void trackedOreDropsTaggedItemsAndOtherBreaksAreLeftAlone() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");

            List<Item> mined = breakBlock(test, steve, Material.DIAMOND_ORE);
            assertEquals(1, mined.size(), "the plugin drops the ore's item itself, the server drops nothing");
            ItemStack diamond = mined.get(0).getItemStack();
            assertEquals(Material.DIAMOND, diamond.getType());
            // A single diamond carries a single ID, and the entity's vein metadata holds that same
            // ID.
            List<String> ids = test.plugin.getItemIDManager().getStackedIds(diamond);
            assertEquals(1, ids.size(), "one ID per item of the stack");
            assertEquals(steve.getUniqueId(), test.plugin.getItemIDManager().getItemCreator(diamond));
            assertEquals("MINED", test.plugin.getItemIDManager().getItemSource(diamond));
            assertEquals(ids.get(0), mined.get(0).getMetadata("itemcheck_vein_id").get(0).asString());

            List<Item> stone = breakBlock(test, steve, Material.STONE);
            assertEquals(1, stone.size());
            assertFalse(stone.get(0).getItemStack().hasItemMeta(), "an untracked block drops as the server drops it");
            assertFalse(stone.get(0).hasMetadata("itemcheck_vein_id"));

            // In creative mode the same ore break must drop nothing at all.
            test.console("gamemode creative Steve");
            assertTrue(breakBlock(test, steve, Material.DIAMOND_ORE).isEmpty(),
                    "a creative break is left to the server, which drops nothing");
        }
    }
}
