/*
 * Checks that player data and item records survive a restart, first with file storage and then
 * against a live MySQL server. The database part checks that tables are created, rows are written
 * and then updated, and a briefly unreadable players table does not let a rejoin overwrite the
 * existing row. An unreachable database makes the plugin fall back to data.yml. Servers are
 * started and closed one after another on the same folder, so each start reads what the earlier
 * ones saved. row flattens query results to text so whole rows compare as strings.
 */
package IC.itemCheck;

import IC.itemCheck.storage.DataStorage;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Objects;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageTest {

    @TempDir
    Path folder;

    /** Steve joins holding two diamonds: the plugin gives each an ID and writes its record; the first ID is returned. */
    private static String joinWithDiamonds(TestServer test) {
        test.join("Steve");
        test.console("give Steve DIAMOND 2");
        test.console("quit Steve");
        StandInPlayer steve = test.join("Steve");
        // The stack's IDs come back one per item, so get(0) is the first diamond's ID.
        return test.plugin.getItemIDManager().getStackedIds(steve.getInventory().getItem(0)).get(0);
    }

    /**
     * Binds the one parameter and renders each row as its columns joined by single spaces, ending
     * each row with ';'. No rows gives an empty string, and two rows give, for example, "a b;c
     * d;".
     */
    private static String row(Connection db, String sql, String key) throws Exception {
        try (PreparedStatement select = db.prepareStatement(sql)) {
            select.setString(1, key);
            ResultSet rows = select.executeQuery();
            StringBuilder text = new StringBuilder();
            while (rows.next()) {
                for (int column = 1; column <= rows.getMetaData().getColumnCount(); column++) {
                    text.append(column > 1 ? " " : "").append(rows.getString(column));
                }
                text.append(';');
            }
            return text.toString();
        }
    }

    @Test
    void fileStorageBringsItemRecordsAndPlayerDataBackAfterARestart() throws Exception {
        // A name-based UUID from "OfflinePlayer:" plus the name; the test relies on Steve getting
        // exactly this one.
        UUID steveId = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        String itemId;
        long firstJoin;
        try (TestServer test = TestServer.start(folder)) {
            itemId = joinWithDiamonds(test);
            // firstJoin is read in the first run so the second run can show it was loaded and not
            // reset.
            firstJoin = test.plugin.getDataStorage().getPlayerData(steveId).getFirstJoin();
        }
        try (TestServer test = TestServer.start(folder)) {
            DataStorage.ItemRecord record = test.plugin.getDataStorage().getItemRecord(itemId);
            // The source is EXISTING_INVENTORY because the diamonds were already held when the IDs
            // were given.
            assertEquals("DIAMOND EXISTING_INVENTORY " + steveId, record.getMaterial() + " " + record.getSource() + " " + record.getCreatorUuid());
            DataStorage.PlayerData data = test.plugin.getDataStorage().getPlayerData(steveId);
            assertEquals("Steve " + firstJoin, data.getPlayerName() + " " + data.getFirstJoin());
        }
    }

    @Test
    void mysqlStorageMakesItsTablesWritesAndReadsRowsAndFallsBackToTheFile() throws Exception {
        // Connection settings come from the bundled config.yml, so the test reaches the same
        // database the plugin will.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(
                getClass().getClassLoader().getResourceAsStream("config.yml")), StandardCharsets.UTF_8));
        String url = "jdbc:mysql://" + config.getString("storage.mysql.host") + ":" + config.getInt("storage.mysql.port")
                + "/" + config.getString("storage.mysql.database") + "?useSSL=false";
        String steveId = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
        String itemId;
        // No skipping: without the MariaDB server that .ci/run starts, this fails.
        try (Connection db = DriverManager.getConnection(url, config.getString("storage.mysql.username"),
                config.getString("storage.mysql.password"))) {
            // Dropping all four tables, including the rename target used later, starts each run
            // from nothing.
            db.createStatement().execute("DROP TABLE IF EXISTS antidupe_items, antidupe_players, antidupe_transactions, players_away");
            try (TestServer test = TestServer.start(folder, "storage.type", "MYSQL")) {
                itemId = joinWithDiamonds(test);
            }
            // In a LIKE pattern _ matches any character, so the escaped \_ matches only a real
            // underscore. Exactly these three tables must match.
            assertEquals("antidupe_items;antidupe_players;antidupe_transactions;", row(db, "SHOW TABLES LIKE ?", "antidupe\\_%"));
            // times_duped starts at 0 for a new record.
            assertEquals("DIAMOND EXISTING_INVENTORY 0;", row(db, "SELECT material, source, times_duped FROM antidupe_items WHERE item_id = ?", itemId));
            // Kept so the next run can be shown to change it.
            String lastSeen = row(db, "SELECT last_seen FROM antidupe_players WHERE player_uuid = ?", steveId);

            try (TestServer test = TestServer.start(folder, "storage.type", "MYSQL")) {
                DataStorage storage = test.plugin.getDataStorage();
                DataStorage.ItemRecord record = storage.getItemRecord(itemId);
                assertEquals("EXISTING_INVENTORY Steve", record.getSource() + " " + storage.getPlayerData(UUID.fromString(steveId)).getPlayerName());
                // One dupe is counted and the item is marked not legitimate; the boolean reads
                // back from the row as 0.
                record.incrementTimesDuped();
                record.setLegitimate(false);
                storage.saveItemRecord(itemId, record);
                test.join("Steve");
            }
            assertEquals("1 0;", row(db, "SELECT times_duped, legitimate FROM antidupe_items WHERE item_id = ?", itemId));
            String player = row(db, "SELECT player_name, last_seen FROM antidupe_players WHERE player_uuid = ?", steveId);
            // Matching the whole string demands exactly one row, because a second row would add
            // another ';'.
            assertTrue(player.matches("Steve \\d+;") && !player.equals("Steve " + lastSeen), "one row, updated: " + player);

            // A table that can't be read for a moment: Steve is not taken for a new player, whose record then overwrites his
            db.createStatement().execute("UPDATE antidupe_players SET total_flags = 3, trusted = true");
            try (TestServer test = TestServer.start(folder, "storage.type", "MYSQL")) {
                // Renamed away while the server runs, the table can't be read when Steve joins; it
                // is renamed back before his next join.
                db.createStatement().execute("RENAME TABLE antidupe_players TO players_away");
                test.join("Steve");
                db.createStatement().execute("RENAME TABLE players_away TO antidupe_players");
                test.console("quit Steve");
                test.join("Steve");
            }
            // trusted reads back as 1; both values survived both joins.
            assertEquals("3 1;", row(db, "SELECT total_flags, trusted FROM antidupe_players WHERE player_uuid = ?", steveId));
        }

        int closedPort;
        // Port 0 lets the system pick a free port, and closing the socket at once leaves it
        // without a listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // storage.type is not passed, so it stays MYSQL from the config.yml the earlier starts
        // saved; only the port changes.
        try (TestServer test = TestServer.start(folder, "storage.mysql.port", closedPort)) {
            assertTrue(test.output().contains("Falling back to file storage"));
            assertTrue(test.console("antidupe status").contains("Storage: FILE"));
            test.join("Steve");
        }
        // The join in the fallback run is what wrote Steve's name under players.<uuid>.name.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(folder.toFile(), "plugins/ItemCheck/data.yml"));
        assertEquals("Steve", data.getString("players." + steveId + ".name"));
    }
}
