// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.settings;

/** Kept for the fluent calls only: the stand-in neither re-encodes, checks for updates nor sends bStats data. */
public class PacketEventsSettings {
    private boolean reEncodeByDefault = true;
    private boolean checkForUpdates = true;
    private boolean bStats = true;

    public PacketEventsSettings reEncodeByDefault(boolean reEncodeByDefault) {
        this.reEncodeByDefault = reEncodeByDefault;
        return this;
    }

    public PacketEventsSettings checkForUpdates(boolean checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
        return this;
    }

    public PacketEventsSettings bStats(boolean bStats) {
        this.bStats = bStats;
        return this;
    }
}
