/*
 * Persists item records and player data either in a MySQL database or in a data.yml file in the
 * plugin folder, keeping in-memory caches in front of both. The constructor picks the backend,
 * falling back to file storage when the database connection or table creation fails, and in file
 * mode preloads every stored item and player into the caches. Each save writes the cache first,
 * then the backend. Reads check the cache before the backend. Player reads never return null
 * because a default record is built and cached when none is stored.
 */
package IC.itemCheck.storage;

import IC.itemCheck.ItemCheck;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataStorage {
    private final ItemCheck plugin;
    /**
     * Not final because initializeMySQL switches it to FILE on failure; all other methods branch
     * on its current value.
     */
    private StorageType storageType;
    /**
     * Stays null in file mode and after a failed connection, which the MySQL branches check
     * alongside storageType.
     */
    private Connection sqlConnection;
    /**
     * Filled by saveItemRecord and by successful getItemRecord loads; entries are never removed
     * here.
     */
    private final Map<String, ItemRecord> itemCache = new ConcurrentHashMap<>();
    /**
     * Filled through getPlayerData and savePlayerData, including default records that were never
     * stored.
     */
    private final Map<UUID, PlayerData> playerCache = new ConcurrentHashMap<>();
    /**
     * These two are set only by initializeFile, so they remain null while MySQL is in use.
     */
    private File dataFile;
    private FileConfiguration dataConfig;

    public enum StorageType {
        FILE, MYSQL
    }

    /**
     * Stored state of one item id; only lastSeen, legitimate and timesDuped change after
     * construction.
     */
    public static class ItemRecord {
        private final String material;
        private final String nbtHash;
        private final long firstSeen;
        private long lastSeen;
        private final UUID creatorUuid;
        private final String source;
        private boolean legitimate;
        /**
         * Counts in memory only; a new value reaches storage when the record is passed to
         * saveItemRecord again.
         */
        private int timesDuped;

        public ItemRecord(String material, String nbtHash, long firstSeen, long lastSeen,
                         UUID creatorUuid, String source, boolean legitimate, int timesDuped) {
            this.material = material;
            this.nbtHash = nbtHash;
            this.firstSeen = firstSeen;
            this.lastSeen = lastSeen;
            this.creatorUuid = creatorUuid;
            this.source = source;
            this.legitimate = legitimate;
            this.timesDuped = timesDuped;
        }

        public String getMaterial() { return material; }
        public String getNbtHash() { return nbtHash; }
        public long getFirstSeen() { return firstSeen; }
        public long getLastSeen() { return lastSeen; }
        public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }
        public UUID getCreatorUuid() { return creatorUuid; }
        public String getSource() { return source; }
        public boolean isLegitimate() { return legitimate; }
        public void setLegitimate(boolean legitimate) { this.legitimate = legitimate; }
        public int getTimesDuped() { return timesDuped; }
        public void incrementTimesDuped() { this.timesDuped++; }
    }

    /**
     * Stored state of one player; graceEndTime is not among the fields the save methods write.
     */
    public static class PlayerData {
        private final UUID playerId;
        private String playerName;
        private final long firstJoin;
        private long lastSeen;
        private int totalFlags;
        private boolean trusted;
        /**
         * Starts at 0, so a record freshly loaded from storage is never in a grace period until
         * this is set.
         */
        private long graceEndTime;

        public PlayerData(UUID playerId, String playerName, long firstJoin, long lastSeen,
                         int totalFlags, boolean trusted) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.firstJoin = firstJoin;
            this.lastSeen = lastSeen;
            this.totalFlags = totalFlags;
            this.trusted = trusted;
            this.graceEndTime = 0;
        }

        public UUID getPlayerId() { return playerId; }
        public String getPlayerName() { return playerName; }
        public void setPlayerName(String name) { this.playerName = name; }
        public long getFirstJoin() { return firstJoin; }
        public long getLastSeen() { return lastSeen; }
        public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }
        public int getTotalFlags() { return totalFlags; }
        public void setTotalFlags(int flags) { this.totalFlags = flags; }
        public void incrementFlags() { this.totalFlags++; }
        public boolean isTrusted() { return trusted; }
        public void setTrusted(boolean trusted) { this.trusted = trusted; }
        public long getGraceEndTime() { return graceEndTime; }
        public void setGraceEndTime(long time) { this.graceEndTime = time; }
        /**
         * E.g. graceEndTime = now + 60000 makes this true for the next minute; the default 0
         * always gives false.
         */
        public boolean isInGracePeriod() { return System.currentTimeMillis() < graceEndTime; }
    }

    /**
     * The backend is fully set up and, in file mode, the caches filled before the constructor
     * returns.
     */
    public DataStorage(ItemCheck plugin, StorageType type) {
        this.plugin = plugin;
        this.storageType = type;
        initialize();
    }

    public StorageType getStorageType() {
        return storageType;
    }

    /**
     * loadAllData runs after the backend choice, so it sees the final storageType even when MySQL
     * fell back to file.
     */
    private void initialize() {
        if (storageType == StorageType.MYSQL) {
            initializeMySQL();
        } else {
            initializeFile();
        }

        loadAllData();
    }

    /**
     * A failure to create the file is only logged; loading and later saves still run against the
     * same path.
     */
    private void initializeFile() {
        dataFile = new File(plugin.getDataFolder(), "data.yml");

        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create data file: " + e.getMessage());
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Connection settings come from the storage.mysql section of the plugin config; a missing port
     * reads as 0 through getInt.
     */
    private void initializeMySQL() {
        String host = plugin.getConfig().getString("storage.mysql.host");
        int port = plugin.getConfig().getInt("storage.mysql.port");
        String database = plugin.getConfig().getString("storage.mysql.database");
        String username = plugin.getConfig().getString("storage.mysql.username");
        String password = plugin.getConfig().getString("storage.mysql.password");

        try {
            sqlConnection = DriverManager.getConnection(
                "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=false",
                username, password
            );

            // A failure creating the tables takes the same fallback path as a failed connection.
            createTables();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not connect to MySQL: " + e.getMessage());
            plugin.getLogger().info("Falling back to file storage");
            // Called while storageType is still MYSQL, so saveAll skips the file write that would
            // otherwise run with dataConfig not yet loaded; it then closes any open connection.
            close();
            storageType = StorageType.FILE;
            initializeFile();
        }
    }

    /**
     * IF NOT EXISTS lets this run on every start without touching existing tables or rows; any
     * SQLException propagates to initializeMySQL.
     */
    private void createTables() throws SQLException {
        String itemsTable = "CREATE TABLE IF NOT EXISTS antidupe_items (" +
            "item_id VARCHAR(36) PRIMARY KEY," +
            "material VARCHAR(64) NOT NULL," +
            "nbt_hash VARCHAR(64)," +
            "first_seen BIGINT," +
            "last_seen BIGINT," +
            "creator_uuid VARCHAR(36)," +
            "source VARCHAR(32)," +
            "legitimate BOOLEAN DEFAULT true," +
            "times_duped INT DEFAULT 0" +
            ")";

        String playersTable = "CREATE TABLE IF NOT EXISTS antidupe_players (" +
            "player_uuid VARCHAR(36) PRIMARY KEY," +
            "player_name VARCHAR(32)," +
            "first_join BIGINT," +
            "last_seen BIGINT," +
            "total_flags INT DEFAULT 0," +
            "trusted BOOLEAN DEFAULT false" +
            ")";

        String transactionsTable = "CREATE TABLE IF NOT EXISTS antidupe_transactions (" +
            "transaction_id VARCHAR(36) PRIMARY KEY," +
            "player_uuid VARCHAR(36)," +
            "item_id VARCHAR(36)," +
            "transaction_type VARCHAR(32)," +
            "timestamp BIGINT," +
            "location VARCHAR(128)" +
            ")";

        try (Statement stmt = sqlConnection.createStatement()) {
            stmt.execute(itemsTable);
            stmt.execute(playersTable);
            stmt.execute(transactionsTable);
        }
    }

    /**
     * The cache is updated before the write, so it holds the new record even when the database or
     * file write fails and only a warning or error is logged.
     */
    public void saveItemRecord(String itemId, ItemRecord record) {
        itemCache.put(itemId, record);

        if (storageType == StorageType.MYSQL && sqlConnection != null) {
            try {
                // Upsert on item_id: an existing row keeps its material, nbt_hash, first_seen,
                // creator and source, and only last_seen, times_duped and legitimate are updated.
                String sql = "INSERT INTO antidupe_items (item_id, material, nbt_hash, first_seen, " +
                    "last_seen, creator_uuid, source, legitimate, times_duped) VALUES (?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE last_seen = ?, times_duped = ?, legitimate = ?";

                try (PreparedStatement ps = sqlConnection.prepareStatement(sql)) {
                    ps.setString(1, itemId);
                    ps.setString(2, record.getMaterial());
                    ps.setString(3, record.getNbtHash());
                    ps.setLong(4, record.getFirstSeen());
                    ps.setLong(5, record.getLastSeen());
                    ps.setString(6, record.getCreatorUuid() != null ? record.getCreatorUuid().toString() : null);
                    ps.setString(7, record.getSource());
                    ps.setBoolean(8, record.isLegitimate());
                    ps.setInt(9, record.getTimesDuped());
                    // Parameters 10 to 12 repeat values 5, 9 and 8 for the ON DUPLICATE KEY UPDATE
                    // clause.
                    ps.setLong(10, record.getLastSeen());
                    ps.setInt(11, record.getTimesDuped());
                    ps.setBoolean(12, record.isLegitimate());
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to save item record: " + e.getMessage());
            }
        } else {
            // Each field goes under items.<itemId>; a null creator becomes a null value.
            dataConfig.set("items." + itemId + ".material", record.getMaterial());
            dataConfig.set("items." + itemId + ".nbt_hash", record.getNbtHash());
            dataConfig.set("items." + itemId + ".first_seen", record.getFirstSeen());
            dataConfig.set("items." + itemId + ".last_seen", record.getLastSeen());
            dataConfig.set("items." + itemId + ".creator_uuid", record.getCreatorUuid() != null ? record.getCreatorUuid().toString() : null);
            dataConfig.set("items." + itemId + ".source", record.getSource());
            dataConfig.set("items." + itemId + ".legitimate", record.isLegitimate());
            dataConfig.set("items." + itemId + ".times_duped", record.getTimesDuped());
            // The whole data file is rewritten on every item save.
            saveDataFile();
        }
    }

    /**
     * A cached record is returned without consulting storage, so edits made directly in the
     * backend are not seen until a restart.
     */
    public ItemRecord getItemRecord(String itemId) {
        if (itemCache.containsKey(itemId)) {
            return itemCache.get(itemId);
        }

        ItemRecord record = null;

        if (storageType == StorageType.MYSQL && sqlConnection != null) {
            try {
                String sql = "SELECT * FROM antidupe_items WHERE item_id = ?";
                try (PreparedStatement ps = sqlConnection.prepareStatement(sql)) {
                    ps.setString(1, itemId);
                    // item_id is the primary key, so at most one row can match and rs.next() is
                    // read once.
                    ResultSet rs = ps.executeQuery();

                    if (rs.next()) {
                        record = new ItemRecord(
                            rs.getString("material"),
                            rs.getString("nbt_hash"),
                            rs.getLong("first_seen"),
                            rs.getLong("last_seen"),
                            rs.getString("creator_uuid") != null ?
                                UUID.fromString(rs.getString("creator_uuid")) : null,
                            rs.getString("source"),
                            rs.getBoolean("legitimate"),
                            rs.getInt("times_duped")
                        );
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to load item record: " + e.getMessage());
                // A database error is rethrown instead of returning null, so callers can tell an
                // error from an absent item.
                throw new IllegalStateException("Failed to load item record " + itemId, e);
            }
        } else {
            // Missing file fields fall back to 0 for times and duplicate count and to true for
            // legitimate.
            if (dataConfig.contains("items." + itemId)) {
                String creatorStr = dataConfig.getString("items." + itemId + ".creator_uuid");
                record = new ItemRecord(
                    dataConfig.getString("items." + itemId + ".material"),
                    dataConfig.getString("items." + itemId + ".nbt_hash"),
                    dataConfig.getLong("items." + itemId + ".first_seen"),
                    dataConfig.getLong("items." + itemId + ".last_seen"),
                    creatorStr != null ? UUID.fromString(creatorStr) : null,
                    dataConfig.getString("items." + itemId + ".source"),
                    dataConfig.getBoolean("items." + itemId + ".legitimate", true),
                    dataConfig.getInt("items." + itemId + ".times_duped", 0)
                );
            }
        }

        // Absent items are not cached, so every lookup of an unknown id goes to storage again.
        if (record != null) {
            itemCache.put(itemId, record);
        }

        return record;
    }

    /**
     * As with items, the cache is written first and backend failures are only logged.
     */
    public void savePlayerData(UUID playerId, PlayerData data) {
        playerCache.put(playerId, data);

        if (storageType == StorageType.MYSQL && sqlConnection != null) {
            try {
                // Upsert on player_uuid: first_join is written only on insert, while name,
                // last_seen, total_flags and trusted are replaced on an existing row.
                String sql = "INSERT INTO antidupe_players (player_uuid, player_name, first_join, " +
                    "last_seen, total_flags, trusted) VALUES (?, ?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE player_name = ?, last_seen = ?, " +
                    "total_flags = ?, trusted = ?";

                try (PreparedStatement ps = sqlConnection.prepareStatement(sql)) {
                    ps.setString(1, playerId.toString());
                    ps.setString(2, data.getPlayerName());
                    ps.setLong(3, data.getFirstJoin());
                    ps.setLong(4, data.getLastSeen());
                    ps.setInt(5, data.getTotalFlags());
                    ps.setBoolean(6, data.isTrusted());
                    ps.setString(7, data.getPlayerName());
                    ps.setLong(8, data.getLastSeen());
                    ps.setInt(9, data.getTotalFlags());
                    ps.setBoolean(10, data.isTrusted());
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to save player data: " + e.getMessage());
            }
        } else {
            // The file uses the key name where the table uses player_name.
            dataConfig.set("players." + playerId + ".name", data.getPlayerName());
            dataConfig.set("players." + playerId + ".first_join", data.getFirstJoin());
            dataConfig.set("players." + playerId + ".last_seen", data.getLastSeen());
            dataConfig.set("players." + playerId + ".total_flags", data.getTotalFlags());
            dataConfig.set("players." + playerId + ".trusted", data.isTrusted());
            saveDataFile();
        }
    }

    /**
     * Loads at most once per player and caches the result, including defaults for unknown players.
     */
    public PlayerData getPlayerData(UUID playerId) {
        return playerCache.computeIfAbsent(playerId, this::loadPlayerData);
    }

    /**
     * Never returns null; errors from the database are the only case that does not yield a record.
     */
    private PlayerData loadPlayerData(UUID playerId) {
        PlayerData data = null;

        if (storageType == StorageType.MYSQL && sqlConnection != null) {
            try {
                String sql = "SELECT * FROM antidupe_players WHERE player_uuid = ?";
                try (PreparedStatement ps = sqlConnection.prepareStatement(sql)) {
                    ps.setString(1, playerId.toString());
                    ResultSet rs = ps.executeQuery();

                    if (rs.next()) {
                        data = new PlayerData(
                            playerId,
                            rs.getString("player_name"),
                            rs.getLong("first_join"),
                            rs.getLong("last_seen"),
                            rs.getInt("total_flags"),
                            rs.getBoolean("trusted")
                        );
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to load player data: " + e.getMessage());
                // The exception escapes computeIfAbsent in getPlayerData, so no entry is cached
                // and the next call tries the load again.
                throw new IllegalStateException("Failed to load player data " + playerId, e);
            }
        } else {
            if (dataConfig.contains("players." + playerId)) {
                data = new PlayerData(
                    playerId,
                    dataConfig.getString("players." + playerId + ".name"),
                    dataConfig.getLong("players." + playerId + ".first_join"),
                    dataConfig.getLong("players." + playerId + ".last_seen"),
                    dataConfig.getInt("players." + playerId + ".total_flags"),
                    dataConfig.getBoolean("players." + playerId + ".trusted", false)
                );
            }
        }

        // An unknown player gets an empty name, the current time as first join and last seen, zero
        // flags and untrusted; this default is not stored until savePlayerData is called.
        if (data == null) {
            data = new PlayerData(playerId, "", System.currentTimeMillis(), System.currentTimeMillis(), 0, false);
        }

        return data;
    }

    /**
     * Preloads only in file mode; with MySQL the caches start empty and fill on demand.
     */
    private void loadAllData() {
        if (storageType == StorageType.FILE && dataConfig != null) {
            if (dataConfig.contains("items")) {
                // Each getItemRecord call reads the entry from the file and places it in
                // itemCache.
                for (String itemId : dataConfig.getConfigurationSection("items").getKeys(false)) {
                    getItemRecord(itemId);
                }
            }

            if (dataConfig.contains("players")) {
                for (String playerIdStr : dataConfig.getConfigurationSection("players").getKeys(false)) {
                    // A players key that is not a valid UUID makes fromString throw
                    // IllegalArgumentException, which aborts construction.
                    UUID playerId = UUID.fromString(playerIdStr);
                    getPlayerData(playerId);
                }
            }
        }
    }

    /**
     * Write errors are logged as severe and not rethrown, so callers cannot tell whether the file
     * was saved.
     */
    private void saveDataFile() {
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save data file: " + e.getMessage());
        }
    }

    /**
     * MySQL writes happen on each save call, so only file mode has anything to flush here.
     */
    public void saveAll() {
        if (storageType == StorageType.FILE) {
            saveDataFile();
        }
    }

    /**
     * The connection is closed but not set to null, so MySQL branches still see a non-null
     * connection afterwards.
     */
    public void close() {
        saveAll();

        if (sqlConnection != null) {
            try {
                sqlConnection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to close database connection: " + e.getMessage());
            }
        }
    }
}
