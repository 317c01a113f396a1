/*
 * Checks how PacketPatternAnalyzer maps a score onto a ConfidenceLevel and how it scores a player
 * from click timing and warnings. Each player's clicks are recorded at chosen times, so the
 * intervals are exact.
 */
package IC.itemCheck.detection;

import IC.itemCheck.detection.PacketPatternAnalyzer.ConfidenceLevel;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static IC.itemCheck.detection.PacketPatternAnalyzer.ConfidenceLevel.*;
import static org.junit.jupiter.api.Assertions.*;

class PacketPatternAnalyzerTest {

    @Test
    void eachLevelStartsAtItsLowerBound() {
        // Each pair straddles a level's lower bound, for example 0.29 is SAFE and 0.3 is LOW.
        double[] scores = {0.0, 0.29, 0.3, 0.49, 0.5, 0.69, 0.7, 0.89, 0.9, 1.0};
        ConfidenceLevel[] levels = {SAFE, SAFE, LOW, LOW, MEDIUM, MEDIUM, HIGH, HIGH, CRITICAL, CRITICAL};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(levels[i], ConfidenceLevel.fromScore(scores[i]), "score " + scores[i]);
        }
    }

    @Test
    void clickTimingAndWarningsMakeTheBehaviourScore() {
        PacketPatternAnalyzer analyzer = new PacketPatternAnalyzer();
        // Eight intervals, seven of them 50 ms and one of 55.
        UUID macro = clicks(analyzer, 50, 50, 50, 50, 50, 50, 50, 55);
        // Intervals of 100 to 105 ms fall in one 10 ms bucket but none repeats, so only 0.3 + 0.2
        // = 0.5 applies.
        UUID jitter = clicks(analyzer, 100, 101, 102, 103, 104, 105);
        UUID human = clicks(analyzer, 120, 310, 95, 240, 180);
        UUID newcomer = clicks(analyzer, 150);

        // too even (+0.3), all intervals in one 10 ms bucket (+0.2), mostly the same interval (+0.4)
        assertEquals(0.9, analyzer.analyzePlayerBehavior(macro, 0), 1e-9);
        assertEquals(0.5, analyzer.analyzePlayerBehavior(jitter, 0), 1e-9);
        assertEquals(0.0, analyzer.analyzePlayerBehavior(human, 0), 1e-9);
        // two clicks are no evidence either way
        assertEquals(0.0, analyzer.analyzePlayerBehavior(newcomer, 0), 1e-9);

        // each warning within 5 minutes adds a tenth
        analyzer.getProfile(jitter).incrementWarning();
        // Two warnings lift the jitter player's score from 0.5 to 0.6.
        analyzer.getProfile(jitter).incrementWarning();
        assertEquals(2, analyzer.getProfile(jitter).getWarningLevel());
        assertEquals(0.6, analyzer.analyzePlayerBehavior(jitter, 0), 1e-9);
    }

    /** A new player's right clicks, one at the start and one after each interval (ms). */
    private static UUID clicks(PacketPatternAnalyzer analyzer, long... intervals) {
        // A random UUID gives each call a fresh profile.
        UUID player = UUID.randomUUID();
        long time = 1_000_000;
        analyzer.recordClick(player, 10, 1, time);
        for (long interval : intervals) {
            time += interval;
            analyzer.recordClick(player, 10, 1, time);
        }
        return player;
    }
}
