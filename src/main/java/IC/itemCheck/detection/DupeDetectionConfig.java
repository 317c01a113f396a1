/*
 * Plain holder of tunable detection settings: three time windows, a cluster threshold and
 * per-material maximum rates, with defaults set in field initialisers and the constructor. Setters
 * store values exactly as given, without range checks.
 */
package IC.itemCheck.detection;

import java.util.HashMap;
import java.util.Map;

public class DupeDetectionConfig {
    private long velocityTimeWindow = 20000;
    private long lossEventTimeWindow = 10000;
    private long clusterTimeWindow = 5000;
    private int clusterThreshold = 10;
    private Map<String, Double> maxItemRates = new HashMap<>();

    public DupeDetectionConfig() {
        setDefaultItemRates();
    }

    private void setDefaultItemRates() {
        maxItemRates.put("DIAMOND", 3.0);
        maxItemRates.put("NETHERITE_INGOT", 2.0);
        maxItemRates.put("ELYTRA", 1.0);
        maxItemRates.put("ENCHANTED_GOLDEN_APPLE", 2.0);
        maxItemRates.put("TOTEM_OF_UNDYING", 2.0);
        maxItemRates.put("BEACON", 1.5);
        maxItemRates.put("DRAGON_EGG", 0.5);
    }

    public long getVelocityTimeWindow() {
        return velocityTimeWindow;
    }

    public void setVelocityTimeWindow(long velocityTimeWindow) {
        this.velocityTimeWindow = velocityTimeWindow;
    }

    public long getLossEventTimeWindow() {
        return lossEventTimeWindow;
    }

    public void setLossEventTimeWindow(long lossEventTimeWindow) {
        this.lossEventTimeWindow = lossEventTimeWindow;
    }

    public long getClusterTimeWindow() {
        return clusterTimeWindow;
    }

    public void setClusterTimeWindow(long clusterTimeWindow) {
        this.clusterTimeWindow = clusterTimeWindow;
    }

    public int getClusterThreshold() {
        return clusterThreshold;
    }

    public void setClusterThreshold(int clusterThreshold) {
        this.clusterThreshold = clusterThreshold;
    }

    /**
     * Lookup is by exact string, so the name must match the stored case; any name never set, such
     * as "diamond", gets 1.0.
     */
    public double getMaxItemRate(String material) {
        return maxItemRates.getOrDefault(material, 1.0);
    }

    public void setMaxItemRate(String material, double rate) {
        maxItemRates.put(material, rate);
    }

    /**
     * Returns a copy, so changes must go through setMaxItemRate.
     */
    public Map<String, Double> getMaxItemRates() {
        return new HashMap<>(maxItemRates);
    }
}
