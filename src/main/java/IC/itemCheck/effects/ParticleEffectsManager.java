package IC.itemCheck.effects;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.detection.DetectionResult;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages particle effects for suspicious items
 */
public class ParticleEffectsManager {
    
    private final ItemCheck plugin;
    private boolean enabled;
    private Particle lowSeverityParticle;
    private Particle mediumSeverityParticle;
    private Particle highSeverityParticle;
    
    /**
     * Loads the configuration at once, so the plugin config must be readable before this manager
     * is built.
     */
    public ParticleEffectsManager(ItemCheck plugin) {
        this.plugin = plugin;
        loadConfiguration();
    }
    
    /**
     * Load particle effects configuration
     */
    public void loadConfiguration() {
        // Can be called again to reload. When the setting is absent, particles default to on.
        enabled = plugin.getConfig().getBoolean("particle-effects.enabled", true);
        
        // Load particle types by severity
        String lowParticle = plugin.getConfig().getString("particle-effects.low-severity", "HAPPY_VILLAGER");
        String mediumParticle = plugin.getConfig().getString("particle-effects.medium-severity", "FLAME");
        String highParticle = plugin.getConfig().getString("particle-effects.high-severity", "SOUL_FIRE_FLAME");
        
        // Particle.valueOf needs the exact enum constant name, so a misspelled or lower-case name
        // falls back to the same default the config lookup uses.
        try {
            lowSeverityParticle = Particle.valueOf(lowParticle);
        } catch (IllegalArgumentException e) {
            lowSeverityParticle = Particle.HAPPY_VILLAGER;
        }
        
        try {
            mediumSeverityParticle = Particle.valueOf(mediumParticle);
        } catch (IllegalArgumentException e) {
            mediumSeverityParticle = Particle.FLAME;
        }
        
        try {
            highSeverityParticle = Particle.valueOf(highParticle);
        } catch (IllegalArgumentException e) {
            highSeverityParticle = Particle.SOUL_FIRE_FLAME;
        }
    }
    
    /**
     * Show particles for a suspicious item
     */
    public void showParticlesForItem(Player player, ItemStack item, DetectionResult result) {
        // Disabled effects or a missing player or item produce nothing.
        if (!enabled || player == null || item == null) {
            return;
        }
        
        // Don't show particles for safe items
        if (result.isSafe()) {
            return;
        }
        
        // Determine particle type and intensity based on confidence score
        Particle particleType;
        int count;
        double speed;
        
        double confidence = result.getConfidenceScore();
        // Bands are inclusive at their lower edge: 0.8 and above is high, 0.5 up to 0.8 is medium,
        // below 0.5 is low. For example, 0.79 gives medium with 10 particles.
        if (confidence >= 0.8) {
            // High severity
            particleType = highSeverityParticle;
            count = 15;
            speed = 0.1;
        } else if (confidence >= 0.5) {
            // Medium severity
            particleType = mediumSeverityParticle;
            count = 10;
            speed = 0.05;
        } else {
            // Low severity
            particleType = lowSeverityParticle;
            count = 5;
            speed = 0.02;
        }
        
        // Show particles at player's location
        showParticlesAtPlayer(player, particleType, count, speed);
    }
    
    /**
     * Show particles at player location
     */
    private void showParticlesAtPlayer(Player player, Particle particle, int count, double speed) {
        // getLocation returns a new Location, so add moves only this copy, 1.5 blocks above the
        // feet.
        Location loc = player.getLocation().add(0, 1.5, 0); // Show at player's head level
        
        // Player.spawnParticle sends the particles only to this player. Nearby players see
        // nothing.
        player.spawnParticle(particle, 
            loc, 
            count, 
            0.3, 0.3, 0.3, // Random offset
            speed);
    }
    
    /**
     * Check if particle effects are enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Enable or disable particle effects
     */
    public void setEnabled(boolean enabled) {
        // Writes to the config and saves it, so a later loadConfiguration keeps this choice.
        this.enabled = enabled;
        plugin.getConfig().set("particle-effects.enabled", enabled);
        plugin.saveConfig();
    }
}
