/*
 * Watches each online player's inbound and outbound packets and scores them for abusive rates and
 * inventory tricks. onPacketReceive resolves the player and bumps a one-second packet counter,
 * then hands the packet to a handler for its type, which updates the PlayerPacketData counters.
 * Outside creative mode, it then cancels the packet when isPacketManipulation trips. Window clicks
 * also feed VerificationState and the pattern analyzer, and escalate through calculateConfidence
 * and handleSuspiciousActivity to flagPlayer, which alerts holders of itemcheck.notify and keeps
 * the player in suspiciousPlayers for a cooldown. Outbound SET_SLOT packets record the slot and
 * time that the click handler compares against to spot container desync, while two asynchronous
 * timers prune idle data and reset verification counters.
 */
package IC.itemCheck.detection;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.libs.packetevents.event.PacketListenerAbstract;
import IC.itemCheck.libs.packetevents.event.PacketListenerPriority;
import IC.itemCheck.libs.packetevents.event.PacketReceiveEvent;
import IC.itemCheck.libs.packetevents.event.PacketSendEvent;
import IC.itemCheck.libs.packetevents.protocol.item.ItemStack;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketType;
import IC.itemCheck.libs.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import IC.itemCheck.libs.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;
import IC.itemCheck.libs.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import IC.itemCheck.libs.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import IC.itemCheck.libs.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import IC.itemCheck.libs.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import IC.itemCheck.utils.MessageManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class PacketAnalyzer extends PacketListenerAbstract {

    private final ItemCheck plugin;
    /**
     * Per-player counters keyed by UUID. This and the other maps are concurrent because packet
     * callbacks and the asynchronous timer tasks both read and prune them.
     */
    private final Map<UUID, PlayerPacketData> playerData = new ConcurrentHashMap<>();
    /**
     * Holds the start of each player's current one-second counting window, not the time of the
     * latest packet; see updatePacketRate.
     */
    private final Map<UUID, Long> lastPacketTime = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicInteger> packetCount = new ConcurrentHashMap<>();
    /**
     * Players flagged and still within their cooldown; membership is what stops flagPlayer from
     * alerting again for the same player until the scheduled removal runs.
     */
    private final Set<UUID> suspiciousPlayers = Collections.synchronizedSet(new HashSet<>());
    private final PacketPatternAnalyzer patternAnalyzer;
    /**
     * Entries are created by handleWindowClick, the only caller of handleSuspiciousActivity, which
     * reads its entry back with get.
     */
    private final Map<UUID, VerificationState> verificationStates = new ConcurrentHashMap<>();

    private int maxPacketsPerSecond;
    private int maxClickSpeed;
    private int maxCreativePackets;
    private long packetDelayThreshold;
    /**
     * Multiplies the click limit, so values above 1.0 loosen it: at 1.5 the default 40 becomes 60.
     */
    private double sensitivityMultiplier;
    private boolean usePatternAnalysis;
    private boolean tpsCompensation;
    /**
     * Number of low-confidence warnings tolerated before handleSuspiciousActivity flags, and the
     * point past which calculateConfidence adds 0.1 per extra warning.
     */
    private int warningThreshold;
    private double baseConfidenceThreshold;

    public PacketAnalyzer(ItemCheck plugin) {
        super(PacketListenerPriority.HIGH);
        this.plugin = plugin;
        this.patternAnalyzer = new PacketPatternAnalyzer();
        // Thresholds are read only here, so this instance keeps the values it was built with.
        loadConfiguration();
        // Both timers go through the Bukkit scheduler from the constructor, so the analyzer has to
        // be built while the plugin is enabled.
        startCleanupTask();
        startVerificationTask();
    }

    private void loadConfiguration() {
        // Each value falls back to the default shown when the key is missing;
        // packet-delay-threshold is in milliseconds and separates a rapid click from a normal one.
        this.maxPacketsPerSecond = plugin.getConfig().getInt("packet-detection.max-packets-per-second", 300);
        this.maxClickSpeed = plugin.getConfig().getInt("packet-detection.max-click-speed", 40);
        this.maxCreativePackets = plugin.getConfig().getInt("packet-detection.max-creative-packets", 50);
        this.packetDelayThreshold = plugin.getConfig().getLong("packet-detection.packet-delay-threshold", 25L);
        this.sensitivityMultiplier = plugin.getConfig().getDouble("packet-detection.sensitivity", 1.0);
        this.usePatternAnalysis = plugin.getConfig().getBoolean("packet-detection.use-pattern-analysis", true);
        this.tpsCompensation = plugin.getConfig().getBoolean("packet-detection.tps-compensation", true);
        this.warningThreshold = plugin.getConfig().getInt("packet-detection.warning-threshold", 3);
        this.baseConfidenceThreshold = plugin.getConfig().getDouble("packet-detection.base-confidence-threshold", 0.7);
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // Packets from connections without an online Bukkit player stop at one of these three
        // checks and pass through untouched.
        if (event.getUser() == null) return;

        UUID uuid = event.getUser().getUUID();
        if (uuid == null) return;

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;

        UUID playerId = player.getUniqueId();
        PlayerPacketData data = getPlayerData(playerId);
        long currentTime = System.currentTimeMillis();
        // Refreshing lastActivity on every packet is what keeps this entry from being pruned by
        // the five-minute cleanup.
        data.lastActivity = currentTime;

        // Counted for every packet type before dispatch, so the rate check below already includes
        // this packet.
        updatePacketRate(playerId);

        if (event.getPacketType() == PacketType.Play.Client.CLICK_WINDOW) {
            WrapperPlayClientClickWindow packet = new WrapperPlayClientClickWindow(event);
            handleWindowClick(player, data, packet);

        } else if (event.getPacketType() == PacketType.Play.Client.CREATIVE_INVENTORY_ACTION) {
            WrapperPlayClientCreativeInventoryAction packet = new WrapperPlayClientCreativeInventoryAction(event);
            handleCreativeAction(player, data, packet);

        } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            WrapperPlayClientInteractEntity packet = new WrapperPlayClientInteractEntity(event);
            handleEntityInteract(player, data, packet);

        } else if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
            WrapperPlayClientUseItem packet = new WrapperPlayClientUseItem(event);
            handleItemUse(player, data, packet);

        } else if (event.getPacketType() == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            WrapperPlayClientHeldItemChange packet = new WrapperPlayClientHeldItemChange(event);
            handleHeldItemChange(player, data, packet);
        }

        // The manipulation check runs after every handler. Its packet-rate test applies to all
        // packet types, while the desync and suspicious-click tests fire only when this packet is
        // a window click. Cancelling keeps the packet from reaching the server, and creative
        // players skip the check entirely.
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (isPacketManipulation(playerId, data, currentTime, event.getPacketType() == PacketType.Play.Client.CLICK_WINDOW)) {
                flagPlayer(player, "Packet manipulation detected");
                event.setCancelled(true);
            }
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (event.getUser() == null) return;

        UUID uuid = event.getUser().getUUID();
        if (uuid == null) return;

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;

        UUID playerId = player.getUniqueId();
        PlayerPacketData data = getPlayerData(playerId);

        // Only SET_SLOT is tracked; its time and slot let handleWindowClick detect a click that
        // races a server slot update.
        if (event.getPacketType() == PacketType.Play.Server.SET_SLOT) {
            WrapperPlayServerSetSlot packet = new WrapperPlayServerSetSlot(event);
            data.lastServerSlotUpdate = System.currentTimeMillis();
            data.lastServerSlot = packet.getSlot();
        }
    }

    private void handleWindowClick(Player player, PlayerPacketData data, WrapperPlayClientClickWindow packet) {
        long currentTime = System.currentTimeMillis();
        UUID playerId = player.getUniqueId();

        if (usePatternAnalysis) {
            patternAnalyzer.recordClick(playerId, packet.getSlot(), packet.getButton(), currentTime);
        }

        VerificationState state = verificationStates.computeIfAbsent(playerId, k -> new VerificationState());

        double tpsMultiplier = tpsCompensation ? getTpsMultiplier() : 1.0;
        // Low TPS lowers the multiplier and so raises the limit: at 15 TPS the multiplier is 0.75,
        // and the default 40 becomes (int)(40 / 0.75 * 1.0) = 53.
        int adjustedMaxClickSpeed = (int) (maxClickSpeed / tpsMultiplier * sensitivityMultiplier);

        // The first click has no predecessor, so it only sets lastClickTime below.
        if (data.lastClickTime > 0) {
            long clickDelta = currentTime - data.lastClickTime;

            // Three outcomes with the default 25 ms threshold. A gap of at least 25 ms that
            // isLegitimateQuickAction accepts counts as legitimate, and a gap under 25 ms counts
            // as rapid. Any other gap decays the rapid and suspicious counters as a normal action.
            if (clickDelta >= packetDelayThreshold && isLegitimateQuickAction(packet.getButton(), clickDelta)) {
                state.legitimateActions++;
            } else if (clickDelta < packetDelayThreshold) {
                data.rapidClicks++;
                // Once the streak passes the limit, every further rapid click recomputes
                // confidence. At or below baseConfidenceThreshold it only adds a warning, which in
                // turn raises later confidence scores.
                if (data.rapidClicks > adjustedMaxClickSpeed) {
                    double confidence = calculateConfidence(player, data, state);

                    if (confidence > baseConfidenceThreshold) {
                        handleSuspiciousActivity(player, "Rapid clicking", confidence);
                    } else {
                        state.warnings++;
                    }
                }
            } else {
                // Decays by two per normal click, so a burst is forgiven faster than it built up.
                data.rapidClicks = Math.max(0, data.rapidClicks - 2);
                data.suspiciousClicks = Math.max(0, data.suspiciousClicks - 1);
                state.normalActions++;
            }
        }

        data.lastClickTime = currentTime;
        data.totalClicks++;

        // Only one of these counters moves per click. Button 0 while sneaking counts as a
        // shift-click, and any other button from 0 to 8 counts as a number-key use.
        if (packet.getWindowId() == 0 && packet.getSlot() < 0) {
            data.suspiciousClicks++;
        } else if (packet.getButton() == 0 && player.isSneaking()) {
            state.shiftClicks++;
        } else if (packet.getButton() >= 0 && packet.getButton() <= 8) {
            state.numberKeyUses++;
        }

        // lastServerSlotUpdate starts at 0, so until the first SET_SLOT the delta is huge and the
        // decay branch runs.
        long serverDelta = Math.abs(currentTime - data.lastServerSlotUpdate);
        // A click on the same slot within the threshold of a server slot update counts as a desync
        // attempt. Gaps between one and four thresholds (25 to 100 ms by default) leave the count
        // unchanged.
        if (serverDelta < packetDelayThreshold && packet.getSlot() == data.lastServerSlot) {
            data.desyncAttempts++;

            if (data.desyncAttempts > 10) {
                // Starts at 0.8 on the eleventh attempt and grows 0.02 per attempt: 15 attempts
                // give 0.9, and 20 or more are capped at 1.0.
                double confidence = 0.8 + (data.desyncAttempts - 10) * 0.02;
                handleSuspiciousActivity(player, "Container desync", Math.min(confidence, 1.0));
            }
        } else if (serverDelta > packetDelayThreshold * 4) {
            data.desyncAttempts = Math.max(0, data.desyncAttempts - 1);
        }
    }

    /**
     * Accepts a gap as a normal quick action depending on the button: button 0 under 100 ms, any
     * button 0 to 8 under 150 ms, and button 1 under 200 ms. Button 1 already passes the second
     * rule below 150 ms, so the third rule only adds gaps of 150 to 199 ms. Example: button 0 at
     * 120 ms passes by the second rule, while button 2 at 160 ms fails.
     */
    private boolean isLegitimateQuickAction(int button, long delta) {
        if (button == 0 && delta < 100) {
            return true;
        }

        if (button >= 0 && button <= 8 && delta < 150) {
            return true;
        }

        if (button == 1 && delta < 200) {
            return true;
        }

        return false;
    }

    /**
     * Starts at 0.5 and averages in the pattern score. It adds penalties for a long rapid streak
     * and excess warnings, subtracts for legitimate actions and heavy shift-clicking, then clamps
     * to 0..1. Example with defaults: behavior score 0.9 gives 0.7, and more than 80 rapid clicks
     * add 0.2. Five warnings add 0.2, and 6 legitimate against 2 suspicious clicks gives ratio
     * 0.75, which subtracts 0.225 and leaves 0.875.
     */
    private double calculateConfidence(Player player, PlayerPacketData data, VerificationState state) {
        double baseScore = 0.5;

        if (usePatternAnalysis) {
            double behaviorScore = patternAnalyzer.analyzePlayerBehavior(player.getUniqueId(), System.currentTimeMillis());
            baseScore = (baseScore + behaviorScore) / 2.0;
        }

        // Compares against the raw configured maxClickSpeed, not the TPS-adjusted limit.
        if (data.rapidClicks > maxClickSpeed * 2) {
            baseScore += 0.2;
        }

        if (state.warnings > warningThreshold) {
            baseScore += 0.1 * (state.warnings - warningThreshold);
        }

        double legitimateRatio = state.legitimateActions > 0 ?
                (double) state.legitimateActions / (state.legitimateActions + data.suspiciousClicks) : 0;
        baseScore -= legitimateRatio * 0.3;

        if (state.shiftClicks > 10 && state.shiftClicks > state.normalActions) {
            baseScore -= 0.1;
        }

        return Math.max(0, Math.min(1, baseScore));
    }

    private void handleSuspiciousActivity(Player player, String reason, double confidence) {
        UUID playerId = player.getUniqueId();
        VerificationState state = verificationStates.get(playerId);

        PacketPatternAnalyzer.ConfidenceLevel level = PacketPatternAnalyzer.ConfidenceLevel.fromScore(confidence);

        if (level == PacketPatternAnalyzer.ConfidenceLevel.LOW ||
                level == PacketPatternAnalyzer.ConfidenceLevel.SAFE) {
            // Post-increment compares the old count. With threshold 3 the first three calls only
            // warn, and the fourth and every later call reach flagPlayer until the verification
            // task clears the warnings.
            if (state.warnings++ >= warningThreshold) {
                flagPlayer(player, reason + " (Warning threshold exceeded)", confidence);
            }
        } else if (level == PacketPatternAnalyzer.ConfidenceLevel.MEDIUM) {
            // Medium confidence flags only once the profile's warning level passes 2, and does
            // nothing when no profile exists. Without pattern analysis it flags at once.
            if (usePatternAnalysis) {
                PacketPatternAnalyzer.PatternProfile profile = patternAnalyzer.getProfile(playerId);
                if (profile != null) {
                    profile.incrementWarning();
                    if (profile.getWarningLevel() > 2) {
                        flagPlayer(player, reason + " (Pattern detected)", confidence);
                    }
                }
            } else {
                flagPlayer(player, reason, confidence);
            }
        } else {
            // Every remaining level flags immediately.
            flagPlayer(player, reason, confidence);
        }
    }

    /**
     * Looks up getTPS by reflection, and any failure, including its absence, yields 1.0, meaning
     * no compensation. Uses the first element of the returned array, capped at 1.0 so TPS above 20
     * never lowers the click limit.
     */
    private double getTpsMultiplier() {
        try {
            Object server = Bukkit.getServer();
            Method tpsMethod = server.getClass().getMethod("getTPS");
            double[] tps = (double[]) tpsMethod.invoke(server);
            return Math.min(1.0, tps[0] / 20.0);
        } catch (Exception e) {
            return 1.0;
        }
    }

    private void handleCreativeAction(Player player, PlayerPacketData data, WrapperPlayClientCreativeInventoryAction packet) {
        // A creative-inventory packet from a non-creative player is flagged but not cancelled
        // here; cancelling is left to isPacketManipulation in onPacketReceive.
        if (player.getGameMode() != GameMode.CREATIVE) {
            flagPlayer(player, "Creative packet in survival mode");
            return;
        }

        data.creativeActions++;
        long currentTime = System.currentTimeMillis();

        // Gaps under 20 ms count as rapid, and the streak only produces a debug log beyond twice
        // maxCreativePackets (100 by default), never a flag.
        if (currentTime - data.lastCreativeAction < 20) {
            data.rapidCreativeActions++;
            if (data.rapidCreativeActions > maxCreativePackets * 2) {
                if (plugin.isDebugMode()) {
                    plugin.getLogger().info("[Debug] Creative mode rapid actions: " + player.getName() +
                            " - " + data.rapidCreativeActions + " actions");
                }
            }
        } else {
            data.rapidCreativeActions = Math.max(0, data.rapidCreativeActions - 1);
        }
        data.lastCreativeAction = currentTime;
    }

    /**
     * Every entity interaction is counted here as a pickup. A streak of more than 20 gaps under 25
     * ms flags the player, and each slower gap shrinks the streak by 1.
     */
    private void handleEntityInteract(Player player, PlayerPacketData data, WrapperPlayClientInteractEntity packet) {
        long currentTime = System.currentTimeMillis();
        data.itemPickups++;

        if (data.lastPickupTime > 0) {
            long delta = currentTime - data.lastPickupTime;
            if (delta < 25) {
                data.rapidPickups++;
                if (data.rapidPickups > 20) {
                    flagPlayer(player, "Rapid item pickup");
                }
            } else {
                data.rapidPickups = Math.max(0, data.rapidPickups - 1);
            }
        }
        data.lastPickupTime = currentTime;
    }

    private void handleItemUse(Player player, PlayerPacketData data, WrapperPlayClientUseItem packet) {
        data.itemUses++;
        long currentTime = System.currentTimeMillis();

        // More than 30 uses, each within 25 ms of the previous one, flag the player. A lastUseTime
        // of 0 means no earlier use, so the first use decays instead.
        if (data.lastUseTime > 0 && currentTime - data.lastUseTime < 25) {
            data.rapidUses++;
            if (data.rapidUses > 30) {
                flagPlayer(player, "Rapid item use");
            }
        } else {
            data.rapidUses = Math.max(0, data.rapidUses - 1);
        }
        data.lastUseTime = currentTime;
    }

    private void handleHeldItemChange(Player player, PlayerPacketData data, WrapperPlayClientHeldItemChange packet) {
        long currentTime = System.currentTimeMillis();

        // Uses a fixed 10 ms gap and a limit of 50 changes, independent of configuration.
        if (data.lastSlotChange > 0 && currentTime - data.lastSlotChange < 10) {
            data.rapidSlotChanges++;
            if (data.rapidSlotChanges > 50) {
                flagPlayer(player, "Rapid slot switching");
            }
        } else {
            data.rapidSlotChanges = Math.max(0, data.rapidSlotChanges - 1);
        }
        data.lastSlotChange = currentTime;
    }

    /**
     * Three independent checks, each able to flag: a stack size above the type's maximum, an NBT
     * string over 100000 characters, and a BlockEntityTag together with more than 10 "Items"
     * substrings.
     */
    private void checkSuspiciousItem(Player player, ItemStack item) {
        if (item == null) return;

        if (item.getAmount() > item.getType().getMaxAmount()) {
            flagPlayer(player, "Overstacked item via packet");
        }

        if (item.getNBT() != null) {
            String nbtString = item.getNBT().toString();

            if (nbtString.length() > 100000) {
                flagPlayer(player, "Oversized NBT data");
            }

            if (nbtString.contains("BlockEntityTag") && nbtString.contains("Items")) {
                // Counts raw substrings of the NBT text, so "Items" inside any longer key or value
                // also counts.
                if (countOccurrences(nbtString, "Items") > 10) {
                    flagPlayer(player, "Nested container exploit");
                }
            }
        }
    }

    private boolean isPacketManipulation(UUID playerId, PlayerPacketData data, long currentTime, boolean click) {
        int rate = getPacketRate(playerId);

        // The rate is the count in the current one-second window, this packet included.
        if (rate > maxPacketsPerSecond) {
            return true;
        }

        if (click && data.desyncAttempts > 10) {
            return true;
        }

        if (click && data.suspiciousClicks > 20) {
            return true;
        }

        double clickRatio = data.totalClicks > 0 ? (double) data.suspiciousClicks / data.totalClicks : 0;
        if (click && clickRatio > 0.3 && data.totalClicks > 100) {
            return true;
        }

        return false;
    }

    /**
     * Uses a fixed window, not a sliding one: a new window opens with a packet arriving more than
     * 1000 ms after the previous window opened. Example: packets at 0, 400 and 999 ms count 3. One
     * at 1001 ms resets the count to 1, and the window restarts at 1001.
     */
    private void updatePacketRate(UUID playerId) {
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastPacketTime.get(playerId);

        if (lastTime == null || currentTime - lastTime > 1000) {
            packetCount.put(playerId, new AtomicInteger(1));
            lastPacketTime.put(playerId, currentTime);
        } else {
            // computeIfAbsent covers a window whose count was wiped by the cleanup timer; counting
            // then resumes from 1.
            packetCount.computeIfAbsent(playerId, k -> new AtomicInteger()).incrementAndGet();
        }
    }

    private int getPacketRate(UUID playerId) {
        AtomicInteger count = packetCount.get(playerId);
        return count != null ? count.get() : 0;
    }

    private PlayerPacketData getPlayerData(UUID playerId) {
        return playerData.computeIfAbsent(playerId, k -> new PlayerPacketData());
    }

    private void flagPlayer(Player player, String reason) {
        flagPlayer(player, reason, 0.75);
    }

    /**
     * For creative players the confidence is scaled by 0.3, and results under 0.5 are dropped.
     * Every confidence passed here is at most 1.0, so creative players never get past this check.
     */
    private void flagPlayer(Player player, String reason, double confidence) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            confidence *= 0.3;
            if (confidence < 0.5) {
                if (plugin.isDebugMode()) {
                    plugin.getLogger().info("[Debug] Skipping flag for creative player " + player.getName() + ": " + reason);
                }
                return;
            }
        }

        // add returns false while the player is still in the set, so repeat flags during the
        // cooldown send no alerts.
        if (suspiciousPlayers.add(player.getUniqueId())) {
            DetectionResult result = new DetectionResult();
            result.setPlayer(player);
            result.addFlag(DetectionFlag.PACKET_MANIPULATION);
            result.setSafe(false);

            PacketPatternAnalyzer.ConfidenceLevel level = PacketPatternAnalyzer.ConfidenceLevel.fromScore(confidence);

            if (level == PacketPatternAnalyzer.ConfidenceLevel.CRITICAL) {
                MessageManager.sendCriticalAlert(player, reason);
            }

            for (Player admin : Bukkit.getOnlinePlayers()) {
                if (admin.hasPermission("itemcheck.notify")) {
                    // Example: a confidence of 0.875 formats as "88%".
                    String confidenceStr = String.format("%.0f%%", confidence * 100);
                    MessageManager.send(admin, String.format("§fPacket detection: §c%s §f- %s [§e%s§f]",
                            player.getName(), reason, confidenceStr), MessageManager.MessageType.ALERT);
                }
            }

            // 120 or 60 seconds, converted to ticks at 20 per second: 2400 or 1200 ticks.
            long cooldownTime = level == PacketPatternAnalyzer.ConfidenceLevel.CRITICAL ? 120L : 60L;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                suspiciousPlayers.remove(player.getUniqueId());
            }, 20L * cooldownTime);
        }
    }

    /**
     * Counts non-overlapping matches, since each search resumes after the previous match ends;
     * "aaaa" therefore contains "aa" twice. findStr must be non-empty, because its length is what
     * advances the search.
     */
    private int countOccurrences(String str, String findStr) {
        int lastIndex = 0;
        int count = 0;

        while(lastIndex != -1){
            lastIndex = str.indexOf(findStr, lastIndex);
            if(lastIndex != -1){
                count++;
                lastIndex += findStr.length();
            }
        }
        return count;
    }

    private void startCleanupTask() {
        // Runs every 1200 ticks (60 s) off the main thread, first after the same delay. It drops
        // players idle for more than five minutes and empties packetCount outright, so a window
        // spanning a run restarts its count.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            long cutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);
            playerData.entrySet().removeIf(entry -> entry.getValue().lastActivity < cutoff);
            // lastPacketTime values are window starts, so an entry is dropped when no window has
            // opened for five minutes.
            lastPacketTime.entrySet().removeIf(entry -> entry.getValue() < cutoff);
            packetCount.clear();
        }, 1200L, 1200L);
    }

    /**
     * Empties every tracking structure; timers and cooldown removals already scheduled are not
     * cancelled here.
     */
    public void cleanup() {
        playerData.clear();
        lastPacketTime.clear();
        packetCount.clear();
        suspiciousPlayers.clear();
        verificationStates.clear();
        patternAnalyzer.cleanup();
    }

    public Set<UUID> getSuspiciousPlayers() {
        // Returns a copy, so callers cannot change the internal set, and later flags don't appear
        // in the snapshot.
        return new HashSet<>(suspiciousPlayers);
    }

    /**
     * Mutable counters per player, written by the packet handlers. Time fields hold
     * System.currentTimeMillis values, and 0 means no event yet.
     */
    private static class PlayerPacketData {
        long lastClickTime = 0;
        long lastCreativeAction = 0;
        long lastPickupTime = 0;
        long lastUseTime = 0;
        long lastSlotChange = 0;
        long lastServerSlotUpdate = 0;
        /**
         * Starts at creation time, so a new entry is not pruned before any packet refreshes it.
         */
        long lastActivity = System.currentTimeMillis();
        int lastServerSlot = -1;
        int rapidClicks = 0;
        int rapidCreativeActions = 0;
        int rapidPickups = 0;
        int rapidUses = 0;
        int rapidSlotChanges = 0;
        int creativeActions = 0;
        int suspiciousClicks = 0;
        int desyncAttempts = 0;
        int totalClicks = 0;
        int itemPickups = 0;
        int itemUses = 0;
    }

    /**
     * Per-player click context feeding calculateConfidence and handleSuspiciousActivity.
     */
    private static class VerificationState {
        int warnings = 0;
        int legitimateActions = 0;
        int normalActions = 0;
        int shiftClicks = 0;
        int numberKeyUses = 0;
        long lastVerification = System.currentTimeMillis();

        void reset() {
            // Clears the counters only when more than five minutes have passed since
            // lastVerification. That field is set when the state is created and is not changed
            // anywhere in this class.
            if (System.currentTimeMillis() - lastVerification > TimeUnit.MINUTES.toMillis(5)) {
                warnings = 0;
                legitimateActions = 0;
                normalActions = 0;
                shiftClicks = 0;
                numberKeyUses = 0;
            }
        }
    }

    private void startVerificationTask() {
        // Runs every 6000 ticks (five minutes) off the main thread, first after the same delay.
        // Each run calls reset on every state and cleans the pattern analyzer.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            verificationStates.values().forEach(VerificationState::reset);
            patternAnalyzer.cleanup();
        }, 6000L, 6000L);
    }
}
