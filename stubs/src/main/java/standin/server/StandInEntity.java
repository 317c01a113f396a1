/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** What players and dropped items share: an id, a place, metadata. */
public abstract class StandInEntity implements Entity {
    protected final StandInServer server;
    private final UUID uniqueId;
    protected Location location;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    protected Vector velocity = new Vector(0, 0, 0);
    protected boolean dead;

    protected StandInEntity(StandInServer server, UUID uniqueId, Location location) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Server getServer() { return server; }
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity; }
    @Override public boolean isDead() { return dead; }

    /**
     * Moves at once and returns nothing. Bukkit's teleport returns whether the move happened and,
     * for a player, calls a teleport event that can cancel it; no event is called here.
     */
    public void teleport(Location location) {
        this.location = location.clone();
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        }
    }

    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of an entity"); }
    @Override public boolean hasPermission(String name) { return server.hasPermission(this, name); }
    @Override public void sendMessage(String message) { }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }
}
