/*
 * Scores how machine-like a player's inventory clicking looks. recordClick appends each click to a
 * per-player list capped at 100. It also feeds the gap since the previous click into that player's
 * PatternProfile and the click time into a MovementContext. analyzePlayerBehavior later reads all
 * three to build a suspicion score from 0 to 1. The per-player maps are keyed by UUID and filled
 * on demand, so analyzing a player with no clicks still creates an empty profile and context.
 * cleanup prunes the click lists first and then trims the other two maps to the same set of
 * players.
 */
package IC.itemCheck.detection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Advanced packet pattern analysis for detecting dupe methods
 * Includes click pattern detection and confidence scoring
 */
public class PacketPatternAnalyzer {

    /**
     * Per-player timing profile, created on first click or first analysis, and kept only while the
     * player still has a click list after cleanup.
     */
    private final Map<UUID, PatternProfile> playerProfiles = new ConcurrentHashMap<>();
    /**
     * Per-player click history in arrival order, at most 100 entries; detectMacroPattern compares
     * its timestamps and cleanup checks the newest one.
     */
    private final Map<UUID, List<ClickPattern>> clickPatterns = new ConcurrentHashMap<>();
    private final Map<UUID, MovementContext> movementContexts = new ConcurrentHashMap<>();

    private static final long PATTERN_WINDOW = 2000; // 2 seconds
    private static final int MIN_PATTERN_LENGTH = 3;
    /**
     * Coefficient of variation (standard deviation divided by the mean click gap) at or below
     * which clicking counts as non-human.
     */
    private static final double HUMAN_VARIANCE_THRESHOLD = 0.15;

    public enum ActionType {
        SHIFT_CLICK, DOUBLE_CLICK, DRAG_SPLIT, QUICK_MOVE,
        NORMAL_CLICK, NUMBER_KEY, DROP, SWAP
    }

    public enum ConfidenceLevel {
        SAFE(0.0, 0.3),
        LOW(0.3, 0.5),
        MEDIUM(0.5, 0.7),
        HIGH(0.7, 0.9),
        CRITICAL(0.9, 1.0);

        private final double min, max;

        ConfidenceLevel(double min, double max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Ranges are half-open, so a score on a boundary takes the higher level: 0.7 gives HIGH,
         * not MEDIUM. A score of 1.0 or above matches no range and falls through to CRITICAL.
         */
        public static ConfidenceLevel fromScore(double score) {
            for (ConfidenceLevel level : values()) {
                if (score >= level.min && score < level.max) {
                    return level;
                }
            }
            return CRITICAL;
        }
    }

    /**
     * Player pattern profile for tracking behavior
     */
    public class PatternProfile {
        private final UUID playerId;
        /**
         * Gaps in milliseconds between consecutive clicks, oldest first, trimmed to the 100 most
         * recent.
         */
        private final List<Long> clickIntervals = new ArrayList<>();
        private final Map<ActionType, Integer> actionCounts = new EnumMap<>(ActionType.class);
        /**
         * One coefficient of variation per added gap once at least three gaps exist, trimmed to
         * the 50 most recent.
         */
        private final List<Double> clickVariance = new ArrayList<>();
        private long lastAnalysis = System.currentTimeMillis();
        private double averageClickSpeed = 0;
        /**
         * Starts at 1.0, so a new player counts as human-like until the first coefficient is
         * computed, which needs three gaps, that is four clicks.
         */
        private double averageClickVariance = 1.0;
        /**
         * Consecutive warning count: it restarts at 1 when more than five minutes have passed
         * since the previous warning, and resetWarnings sets it to 0 after ten quiet minutes.
         */
        private int warningLevel = 0;
        private long lastWarning = 0;

        public PatternProfile(UUID playerId) {
            this.playerId = playerId;
        }

        public void addClickInterval(long interval) {
            clickIntervals.add(interval);
            if (clickIntervals.size() > 100) {
                clickIntervals.remove(0);
            }

            calculateVariance();
        }

        /**
         * Uses only the last ten gaps. Example: gaps 100, 100, 130 give mean 110 and population
         * variance 200, so the coefficient is about 14.1 / 110 ≈ 0.13, under the human threshold.
         * The running average spans every stored coefficient, so one steady burst is diluted by
         * earlier varied ones.
         */
        private void calculateVariance() {
            if (clickIntervals.size() < 3) return;

            List<Long> recent = clickIntervals.subList(
                Math.max(0, clickIntervals.size() - 10),
                clickIntervals.size()
            );

            double mean = recent.stream().mapToLong(Long::longValue).average().orElse(0);
            double variance = recent.stream()
                .mapToDouble(i -> Math.pow(i - mean, 2))
                .average()
                .orElse(0);

            // A mean of zero, as when all gaps are 0 ms, records 0, the most machine-like value.
            clickVariance.add(mean > 0 ? Math.sqrt(variance) / mean : 0); // Coefficient of variation

            if (clickVariance.size() > 50) {
                clickVariance.remove(0);
            }

            this.averageClickVariance = clickVariance.stream()
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(1.0);
        }

        public void incrementAction(ActionType type) {
            actionCounts.merge(type, 1, Integer::sum);
        }

        public boolean isHumanLike() {
            // Human clicks have variance > 0.15
            return averageClickVariance > HUMAN_VARIANCE_THRESHOLD;
        }

        public void incrementWarning() {
            long now = System.currentTimeMillis();
            if (now - lastWarning > TimeUnit.MINUTES.toMillis(5)) {
                warningLevel = 1;
            } else {
                warningLevel++;
            }
            lastWarning = now;
        }

        public void resetWarnings() {
            if (System.currentTimeMillis() - lastWarning > TimeUnit.MINUTES.toMillis(10)) {
                warningLevel = 0;
            }
        }

        public int getWarningLevel() {
            return warningLevel;
        }
    }

    /**
     * Click pattern data structure
     */
    public class ClickPattern {
        private final long timestamp;
        private final int slot;
        private final int button;
        private final ActionType actionType;
        private final UUID playerId;

        public ClickPattern(UUID playerId, long timestamp, int slot, int button) {
            this.playerId = playerId;
            this.timestamp = timestamp;
            this.slot = slot;
            this.button = button;
            this.actionType = determineActionType(button, slot);
        }

        private ActionType determineActionType(int button, int slot) {
            // Button 0 = left click, 1 = right click, 2-8 = number keys, 40 = F key
            // A left click while the player is sneaking counts as SHIFT_CLICK
            if (button == 0 && playerId != null) {
                // Sneaking is read from the live player at the moment the click is recorded, so a
                // left click for a UUID with no online player falls back to NORMAL_CLICK.
                Player player = Bukkit.getServer().getPlayer(playerId);
                if (player != null && player.isSneaking()) {
                    return ActionType.SHIFT_CLICK;
                }
            }
            if (button == 0) return ActionType.NORMAL_CLICK;
            if (button == 1) return ActionType.NORMAL_CLICK;
            if (button >= 2 && button <= 8) return ActionType.NUMBER_KEY;
            if (button == 40) return ActionType.SWAP;
            // No button value here yields DOUBLE_CLICK, DRAG_SPLIT or QUICK_MOVE, and any unlisted
            // button falls back to NORMAL_CLICK.
            if (button == -999) return ActionType.DROP;

            return ActionType.NORMAL_CLICK;
        }
    }

    /**
     * Movement context for detecting legitimate patterns
     */
    public class MovementContext {
        /**
         * Click timestamps, at most the 50 most recent; only times are stored, so entropy depends
         * on timing alone.
         */
        private final Queue<Long> recentMovements = new LinkedList<>();
        private final Map<String, Integer> movementPatterns = new HashMap<>();
        private boolean isShiftClicking = false;
        private boolean isDragging = false;
        private long dragStartTime = 0;
        private int consecutiveQuickMoves = 0;
        private double movementEntropy = 0;

        public void addMovement(long timestamp) {
            recentMovements.offer(timestamp);
            if (recentMovements.size() > 50) {
                recentMovements.poll();
            }

            calculateEntropy();
        }

        /**
         * Needs five timestamps, that is four gaps; below that the previous entropy is kept, which
         * starts at 0.
         */
        private void calculateEntropy() {
            if (recentMovements.size() < 5) return;

            // Calculate Shannon entropy for movement patterns
            Map<Long, Integer> intervalCounts = new HashMap<>();
            Long prev = null;

            for (Long curr : recentMovements) {
                if (prev != null) {
                    // Integer division floors positive gaps to 10 ms buckets, so 57 ms and 50 ms
                    // both land in the 50 bucket.
                    long interval = (curr - prev) / 10 * 10; // Truncate to 10ms buckets
                    intervalCounts.merge(interval, 1, Integer::sum);
                }
                prev = curr;
            }

            int total = intervalCounts.values().stream().mapToInt(Integer::intValue).sum();
            // Shannon entropy in bits over bucket frequencies: four gaps all in one bucket give 0,
            // and four gaps in four different buckets give 2.
            movementEntropy = intervalCounts.values().stream()
                .mapToDouble(count -> {
                    double p = (double) count / total;
                    return p > 0 ? -p * Math.log(p) / Math.log(2) : 0;
                })
                .sum();
        }

        /**
         * The 0.5 to 3.0 window rejects near-constant timing and also timing spread over more than
         * about eight equally used buckets; 49 distinct buckets, the most that 50 timestamps
         * allow, give about 5.6 bits.
         */
        public boolean isLegitimatePattern() {
            // Legitimate patterns have entropy within a moderate range; too few movements give no evidence
            return recentMovements.size() < 5 || (movementEntropy > 0.5 && movementEntropy < 3.0);
        }

        public void startDrag() {
            isDragging = true;
            dragStartTime = System.currentTimeMillis();
        }

        public void endDrag() {
            isDragging = false;
            dragStartTime = 0;
        }

        public boolean isDragActive() {
            // A drag counts only for two seconds after startDrag; after that it reads as inactive
            // even if endDrag was never called.
            return isDragging && (System.currentTimeMillis() - dragStartTime) < 2000;
        }
    }

    /**
     * Analyze player behavior pattern
     */
    public double analyzePlayerBehavior(UUID playerId, long currentTime) {
        // A player who never clicked gets default state (human-like profile, legitimate context,
        // no patterns), so the score is 0.
        PatternProfile profile = playerProfiles.computeIfAbsent(
            playerId, id -> new PatternProfile(id)
        );

        MovementContext context = movementContexts.computeIfAbsent(
            playerId, k -> new MovementContext()
        );

        // getOrDefault leaves clickPatterns unchanged when the player has no history.
        List<ClickPattern> patterns = clickPatterns.getOrDefault(playerId, new ArrayList<>());

        double suspicionScore = 0;

        // Factor 1: Click consistency (lower = more suspicious)
        if (!profile.isHumanLike()) {
            suspicionScore += 0.3;
        }

        // Factor 2: Movement entropy outside the legitimate range
        if (!context.isLegitimatePattern()) {
            suspicionScore += 0.2;
        }

        // Factor 3: Pattern matching
        if (patterns.size() >= MIN_PATTERN_LENGTH) {
            if (detectMacroPattern(patterns)) {
                suspicionScore += 0.4;
            }
        }

        // TPS-aware: reduce score when the server is lagging
        double tps = getTPS();
        // Example: all three factors give 0.9; at 15 TPS that scales to 0.675, and warning level 2
        // multiplies it by 1.2 to 0.81. A TPS from 18 to 20 leaves the score unscaled.
        if (tps < 18) {
            suspicionScore *= (tps / 20.0);
        }

        // Warning level multiplier
        if (profile.getWarningLevel() > 0) {
            suspicionScore *= (1.0 + profile.getWarningLevel() * 0.1);
        }

        // The cap matters only after the warning multiplier: 0.9 at level 2 with normal TPS would
        // reach 1.08.
        return Math.min(suspicionScore, 1.0);
    }

    /**
     * Examines the whole stored history, up to 100 clicks, regardless of when they happened.
     */
    private boolean detectMacroPattern(List<ClickPattern> patterns) {
        if (patterns.size() < MIN_PATTERN_LENGTH) return false;

        // Check for repetitive timing patterns
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < patterns.size(); i++) {
            intervals.add(patterns.get(i).timestamp - patterns.get(i-1).timestamp);
        }

        // Check for too-consistent timing (macro indicator)
        Set<Long> uniqueIntervals = new HashSet<>(intervals);
        // Share of gaps that repeat another gap's value. Gaps 50, 50, 50, 60 have two distinct
        // values out of four, giving 0.5, so this test does not fire. With only three clicks there
        // are two gaps, so the ratio is 0 or 0.5 and only the range test can fire.
        double repetitionRatio = 1.0 - (double) uniqueIntervals.size() / intervals.size();

        if (repetitionRatio > 0.7) {
            return true;
        }

        // Check for a narrow range between shortest and longest interval
        long minInterval = Collections.min(intervals);
        long maxInterval = Collections.max(intervals);
        double range = maxInterval - minInterval;

        // Otherwise flags when every gap lies within a 5 ms spread: gaps 50 and 52 have range 2
        // and are flagged, while 50, 50, 50, 60 has range 10 and is not.
        return range < 5.0; // Very consistent timing
    }

    /**
     * Record click pattern
     */
    public void recordClick(UUID playerId, int slot, int button, long timestamp) {
        // The new click is appended before the gap is taken, so index size - 2 is the previous
        // click even after the oldest entry is dropped at the cap.
        List<ClickPattern> patterns = clickPatterns.computeIfAbsent(
            playerId, k -> new ArrayList<>()
        );

        ClickPattern pattern = new ClickPattern(playerId, timestamp, slot, button);
        patterns.add(pattern);

        if (patterns.size() > 100) {
            patterns.remove(0);
        }

        // Update profile
        PatternProfile profile = playerProfiles.computeIfAbsent(
            playerId, id -> new PatternProfile(id)
        );

        if (patterns.size() >= 2) {
            long interval = timestamp - patterns.get(patterns.size() - 2).timestamp;
            profile.addClickInterval(interval);
        }

        profile.incrementAction(pattern.actionType);

        // Update movement context
        MovementContext context = movementContexts.computeIfAbsent(
            playerId, k -> new MovementContext()
        );

        // Every click, whatever the button, adds to the timeline used for entropy.
        context.addMovement(timestamp);
    }

    /**
     * Check if action is legitimate
     */
    public boolean isLegitimateAction(UUID playerId, ActionType action) {
        // With no context for the player, every action is accepted.
        MovementContext context = movementContexts.get(playerId);
        if (context == null) return true;

        switch (action) {
            case SHIFT_CLICK:
            case DOUBLE_CLICK:
                return context.isLegitimatePattern();

            case DRAG_SPLIT:
                // A drag split passes only while a drag started within the last two seconds and
                // has not been ended.
                return context.isDragActive();

            default:
                return true;
        }
    }

    /**
     * Cleanup old data
     */
    public void cleanup() {
        // A player is dropped once their newest click is more than ten minutes old; their profile
        // and context go too, as do those created by analysis alone without any clicks.
        long cutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);

        clickPatterns.entrySet().removeIf(entry -> {
            List<ClickPattern> patterns = entry.getValue();
            return patterns.isEmpty() || patterns.get(patterns.size() - 1).timestamp < cutoff;
        });
        playerProfiles.keySet().retainAll(clickPatterns.keySet());
        movementContexts.keySet().retainAll(clickPatterns.keySet());

        // Runs after pruning, so only surviving players are considered, and only warnings
        // untouched for ten minutes are cleared.
        playerProfiles.values().forEach(PatternProfile::resetWarnings);
    }

    /**
     * Get current server TPS via reflection
     */
    private double getTPS() {
        // Finds a public no-argument getTPS method on the server's runtime class and takes the
        // first array element; a missing method, a wrong return type or an empty array ends in the
        // catch, and 20.0 turns off the lag scaling.
        try {
            Object server = Bukkit.getServer();
            Method tpsMethod = server.getClass().getMethod("getTPS");
            double[] tps = (double[]) tpsMethod.invoke(server);
            return tps[0];
        } catch (Exception e) {
            return 20.0; // fallback
        }
    }

    /**
     * Returns null for a player with no profile; no entry is created.
     */
    public PatternProfile getProfile(UUID playerId) {
        return playerProfiles.get(playerId);
    }

    public MovementContext getContext(UUID playerId) {
        return movementContexts.get(playerId);
    }
}
