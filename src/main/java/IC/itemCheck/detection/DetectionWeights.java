/*
 * Supplies a numeric weight for each DetectionFlag, read from the plugin configuration under
 * "detection-weights.<flag name>" with a coded default for each. Values live in an EnumMap that
 * loadWeights fills on construction, reload and reset. setWeight updates both the map and the
 * saved configuration.
 */
package IC.itemCheck.detection;

import IC.itemCheck.ItemCheck;

import java.util.EnumMap;
import java.util.Map;

public class DetectionWeights {
    private final ItemCheck plugin;
    private final Map<DetectionFlag, Double> weights;

    public DetectionWeights(ItemCheck plugin) {
        this.plugin = plugin;
        this.weights = new EnumMap<>(DetectionFlag.class);
        loadWeights();
    }

    /**
     * Configured values are taken as written, without the clamping setWeight applies, so a
     * configured 1.5 stays 1.5.
     */
    private void loadWeights() {
        weights.put(DetectionFlag.DUPLICATE_ID,
                plugin.getConfig().getDouble("detection-weights.DUPLICATE_ID", 0.95));
        weights.put(DetectionFlag.VELOCITY_VIOLATION,
                plugin.getConfig().getDouble("detection-weights.VELOCITY_VIOLATION", 0.65));
        weights.put(DetectionFlag.BEHAVIORAL_ANOMALY,
                plugin.getConfig().getDouble("detection-weights.BEHAVIORAL_ANOMALY", 0.70));
        weights.put(DetectionFlag.STATISTICAL_ANOMALY,
                plugin.getConfig().getDouble("detection-weights.STATISTICAL_ANOMALY", 0.60));
        weights.put(DetectionFlag.CROSS_VALIDATION_FAILED,
                plugin.getConfig().getDouble("detection-weights.CROSS_VALIDATION_FAILED", 0.75));
        weights.put(DetectionFlag.NO_LOSS_EVENT,
                plugin.getConfig().getDouble("detection-weights.NO_LOSS_EVENT", 0.55));
        weights.put(DetectionFlag.CLUSTER_PATTERN,
                plugin.getConfig().getDouble("detection-weights.CLUSTER_PATTERN", 0.60));
        weights.put(DetectionFlag.ROLLBACK_MISMATCH,
                plugin.getConfig().getDouble("detection-weights.ROLLBACK_MISMATCH", 0.95));
        weights.put(DetectionFlag.PACKET_MANIPULATION,
                plugin.getConfig().getDouble("detection-weights.PACKET_MANIPULATION", 0.85));
        weights.put(DetectionFlag.NBT_MISMATCH,
                plugin.getConfig().getDouble("detection-weights.NBT_MISMATCH", 0.75));
        weights.put(DetectionFlag.IMPOSSIBLE_SOURCE,
                plugin.getConfig().getDouble("detection-weights.IMPOSSIBLE_SOURCE", 0.80));
        weights.put(DetectionFlag.TIME_PARADOX,
                plugin.getConfig().getDouble("detection-weights.TIME_PARADOX", 0.90));
        weights.put(DetectionFlag.BOOK_EXPLOIT,
                plugin.getConfig().getDouble("detection-weights.BOOK_EXPLOIT", 0.85));
        weights.put(DetectionFlag.CREATIVE_ABUSE,
                plugin.getConfig().getDouble("detection-weights.CREATIVE_ABUSE", 0.70));
        weights.put(DetectionFlag.CONTAINER_DESYNC,
                plugin.getConfig().getDouble("detection-weights.CONTAINER_DESYNC", 0.80));
        weights.put(DetectionFlag.ENTITY_DUPLICATION,
                plugin.getConfig().getDouble("detection-weights.ENTITY_DUPLICATION", 0.85));
        weights.put(DetectionFlag.CHUNK_OVERLOAD,
                plugin.getConfig().getDouble("detection-weights.CHUNK_OVERLOAD", 0.75));
    }

    public double getWeight(DetectionFlag flag) {
        // 0.40 is returned for any flag that has no map entry.
        return weights.getOrDefault(flag, 0.40);
    }

    public void setWeight(DetectionFlag flag, double weight) {
        // Clamps into 0 to 1, so 1.3 is stored as 1.0 and -0.2 as 0.0, and the clamped value is
        // what gets saved.
        weight = Math.max(0.0, Math.min(1.0, weight));
        weights.put(flag, weight);

        plugin.getConfig().set("detection-weights." + flag.name(), weight);
        // Saving on every call writes the config file each time a weight changes.
        plugin.saveConfig();
    }

    public Map<DetectionFlag, Double> getAllWeights() {
        // Copy in enum declaration order; edits to it do not affect the stored weights.
        return new EnumMap<>(weights);
    }

    public void resetToDefaults() {
        weights.clear();
        // Clearing the whole section before loading makes every getDouble fall back to its coded
        // default.
        plugin.getConfig().set("detection-weights", null);
        plugin.saveConfig();
        loadWeights();
    }

    /**
     * Reads whatever the plugin's configuration object currently holds; unlike resetToDefaults it
     * neither changes nor saves the config.
     */
    public void reload() {
        weights.clear();
        loadWeights();
    }
}
