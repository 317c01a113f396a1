/*
 * Sends client packets into the plugin through the PacketEvents event manager, and through the
 * server's click and console commands. The test then reads the packet-detection alerts that reach
 * a staff player with itemcheck.notify. The first test expects alerts for rapid swap and pickup
 * clicks, a creative packet in survival, and, after 20 outside clicks, cancelled packets. The
 * second test checks the opposite cases: drops at a human pace raise no manipulation alert, and
 * after a container-desync alert a later held-item change still goes through.
 */
package IC.itemCheck.detection;

import IC.itemCheck.TestServer;
import IC.itemCheck.libs.packetevents.PacketEvents;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketType;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketTypeCommon;
import IC.itemCheck.libs.packetevents.wrapper.PacketWrapper;
import IC.itemCheck.libs.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import IC.itemCheck.libs.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;
import IC.itemCheck.libs.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PacketAnalyzerTest {

    @TempDir
    Path folder;

    /**
     * Hands the packet to the event manager as if the player's client had sent it.
     */
    private static void receive(StandInPlayer player, PacketTypeCommon type, PacketWrapper<?> packet) {
        PacketEvents.getAPI().getEventManager().receive(player, player.getUniqueId(), type, packet);
    }

    /**
     * Colour codes are stripped, so the text is matched against the plain alert line.
     */
    private static boolean told(StandInPlayer staff, String text) {
        return staff.getMessages().stream().map(ChatColor::stripColor)
                .anyMatch(m -> m.contains("Packet detection: " + text));
    }

    @Test
    void rapidClicksCreativePacketsAndManipulationAreFlaggedAndCancelled() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer staff = test.join("Alex");
            staff.grantPermission("itemcheck.notify");
            StandInPlayer steve = test.join("Steve");
            StandInPlayer bob = test.join("Bob");
            StandInPlayer dave = test.join("Dave");
            StandInPlayer eve = test.join("Eve");

            // Steve swaps his off-hand (F key, button 40) 100 times within a few milliseconds
            for (int i = 0; i < 100; i++) {
                // Window 0, slot 36, button 40 with SWAP, the off-hand swap key.
                receive(steve, PacketType.Play.Client.CLICK_WINDOW, new WrapperPlayClientClickWindow(0, 36, 40, WrapperPlayClientClickWindow.WindowClickType.SWAP, null));
            }
            assertTrue(told(staff, "Steve - Rapid clicking"));

            // Eve's autoclicker left-clicks a slot 100 times within a few milliseconds
            for (int i = 0; i < 100; i++) {
                // Button 0 with PICKUP, a plain left click on slot 36.
                receive(eve, PacketType.Play.Client.CLICK_WINDOW, new WrapperPlayClientClickWindow(0, 36, 0, WrapperPlayClientClickWindow.WindowClickType.PICKUP, null));
            }
            assertTrue(told(staff, "Eve - Rapid clicking"));

            // Bob, in survival, sends a creative inventory packet
            receive(bob, PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, new WrapperPlayClientCreativeInventoryAction(36, null));
            // Bob is in survival mode, so any creative inventory packet is reported.
            assertTrue(told(staff, "Bob - Creative packet in survival mode"));

            // Dave clicks outside his inventory window within a few milliseconds: after 20 such clicks the packets are cancelled
            AtomicInteger clickEvents = new AtomicInteger();
            // Counts each InventoryClickEvent that the server actually fires.
            test.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onClick(InventoryClickEvent event) {
                    clickEvents.incrementAndGet();
                }
            }, test.plugin);
            for (int i = 0; i < 25; i++) {
                test.server.click(dave, InventoryView.OUTSIDE, "left");
            }
            // Of 25 clicks only 20 become events; the last 5 packets were cancelled before the
            // server saw them.
            assertEquals(20, clickEvents.get(), "the server makes no click event of a cancelled packet");
            assertTrue(told(staff, "Dave - Packet manipulation detected"));
        }
    }

    @Test
    void dropsAtAHumanPaceAndOtherPacketsAfterADesyncAreNotCancelled() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer staff = test.join("Alex");
            staff.grantPermission("itemcheck.notify");
            test.join("Steve");
            StandInPlayer bob = test.join("Bob");

            // Steve drops a stack one item at a time, clicking outside his inventory every 210 ms
            test.console("give Steve DIRT 64");
            // Picks the 64 dirt up onto the cursor.
            test.console("click Steve 36 left");
            for (int i = 0; i < 25; i++) {
                Thread.sleep(210);
                // A right click at slot -999 drops one item. The 210 ms spacing keeps the clicks
                // at a human pace.
                test.console("click Steve -999 right");
            }
            // A split limit of -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of drop lines, 25.
            assertEquals(25, test.output().split("DIRT x1 dropped", -1).length - 1);
            assertFalse(told(staff, "Steve - Packet manipulation detected"));

            // Bob clicks slot 36 as the server updates it, 11 times: those clicks count as desync, his next hotbar change does not
            for (int i = 0; i < 11; i++) {
                // The server's update to slot 36 goes out just before Bob clicks that slot, so the
                // click arrives against a slot still changing.
                PacketEvents.getAPI().getEventManager().send(bob, bob.getUniqueId(), PacketType.Play.Server.SET_SLOT, new WrapperPlayServerSetSlot(0, 0, 36, null));
                receive(bob, PacketType.Play.Client.CLICK_WINDOW, new WrapperPlayClientClickWindow(0, 36, 0, WrapperPlayClientClickWindow.WindowClickType.PICKUP, null));
            }
            assertTrue(told(staff, "Bob - Container desync"));
            // receive returns false for the held-item change, showing that the packet is not
            // cancelled after the desync.
            assertFalse(PacketEvents.getAPI().getEventManager().receive(bob, bob.getUniqueId(), PacketType.Play.Client.HELD_ITEM_CHANGE, null));
        }
    }
}
