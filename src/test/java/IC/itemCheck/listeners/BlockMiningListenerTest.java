package IC.itemCheck.listeners;

import IC.itemCheck.TestServer;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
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

    /** Breaks a block as the server does: the event, then (if not cancelled) the drops (none in creative) and AIR. */
    private static List<Item> breakBlock(TestServer test, Player player, int x, int y, int z, Material type) {
        Block block = test.server.getWorld().getBlockAt(x, y, z);
        block.setType(type);
        int before = test.server.getWorld().getEntitiesByClass(Item.class).size();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        test.server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
                for (ItemStack drop : block.getDrops(player.getInventory().getItemInMainHand())) {
                    test.server.getWorld().dropItem(block.getLocation(), drop);
                }
            }
            block.setType(Material.AIR);
        }
        List<Item> items = test.server.getWorld().getEntitiesByClass(Item.class);
        return items.subList(before, items.size());
    }

    @Test
    void trackedOreDropsTaggedItemsAndOtherBreaksAreLeftAlone() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");

            List<Item> mined = breakBlock(test, steve, 10, 12, 10, Material.DIAMOND_ORE);
            assertEquals(1, mined.size(), "the plugin drops the ore's item itself, the server drops nothing");
            ItemStack diamond = mined.get(0).getItemStack();
            assertEquals(Material.DIAMOND, diamond.getType());
            List<String> ids = test.plugin.getItemIDManager().getStackedIds(diamond);
            assertEquals(1, ids.size(), "one ID per item of the stack");
            assertEquals(steve.getUniqueId(), test.plugin.getItemIDManager().getItemCreator(diamond));
            assertEquals("MINED", test.plugin.getItemIDManager().getItemSource(diamond));
            assertEquals(ids.get(0), mined.get(0).getMetadata("itemcheck_vein_id").get(0).asString());

            List<Item> stone = breakBlock(test, steve, 11, 12, 10, Material.STONE);
            assertEquals(1, stone.size());
            assertFalse(stone.get(0).getItemStack().hasItemMeta(), "an untracked block drops as the server drops it");
            assertFalse(stone.get(0).hasMetadata("itemcheck_vein_id"));

            steve.setGameMode(GameMode.CREATIVE);
            assertTrue(breakBlock(test, steve, 12, 12, 10, Material.DIAMOND_ORE).isEmpty(),
                    "a creative break is left to the server, which drops nothing");
        }
    }
}
