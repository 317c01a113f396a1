/*
 * Names the kinds of duplication evidence the detector can raise, each with a fixed human-readable
 * description. DetectionWeights gives each constant a weight read from a config key built from the
 * constant's name, so renaming a constant changes which config entry it reads.
 */
package IC.itemCheck.detection;

public enum DetectionFlag {
    DUPLICATE_ID("Same item ID found in multiple inventories"),
    VELOCITY_VIOLATION("Item acquisition rate exceeds threshold"),
    CROSS_VALIDATION_FAILED("Item cross-validation failed"),
    NO_LOSS_EVENT("Item appeared without corresponding loss"),
    CLUSTER_PATTERN("Mass duplication pattern detected"),
    ROLLBACK_MISMATCH("Inventory doesn't match transaction history"),
    NBT_MISMATCH("NBT data inconsistency"),
    IMPOSSIBLE_SOURCE("Item source is impossible"),
    TIME_PARADOX("Item timestamp violation"),
    BEHAVIORAL_ANOMALY("Abnormal behavior pattern detected"),
    STATISTICAL_ANOMALY("Statistical outlier in item amounts"),
    PACKET_MANIPULATION("Suspicious packet activity detected"),
    BOOK_EXPLOIT("Book & quill exploit attempt detected"),
    CREATIVE_ABUSE("Creative mode item generation abuse"),
    CONTAINER_DESYNC("Container desynchronization detected"),
    ENTITY_DUPLICATION("Entity-based duplication detected"),
    CHUNK_OVERLOAD("Chunk data overload attempt detected");

    private final String description;

    DetectionFlag(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
