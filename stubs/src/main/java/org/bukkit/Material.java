/* Stand-in for the Bukkit API (org.bukkit.Material): written for this project, not Bukkit's code. */
package org.bukkit;

import java.util.Locale;

/**
 * The item and block types the plugin, its config.yml and the stand-in host name, plus a set of common ones,
 * each with its true maximum stack size.
 */
public enum Material {
    // air
    AIR(0, true), CAVE_AIR(true), VOID_AIR(true),

    // natural and building blocks
    STONE(true), COBBLESTONE(true), DEEPSLATE(true), COBBLED_DEEPSLATE(true), DIRT(true), GRASS_BLOCK(true),
    SAND(true), GRAVEL(true), NETHERRACK(true), OBSIDIAN(true), BEDROCK(true), OAK_LOG(true), OAK_PLANKS(true),
    GLASS(true),

    // ores
    COAL_ORE(true), DEEPSLATE_COAL_ORE(true), IRON_ORE(true), DEEPSLATE_IRON_ORE(true),
    COPPER_ORE(true), DEEPSLATE_COPPER_ORE(true), GOLD_ORE(true), DEEPSLATE_GOLD_ORE(true), NETHER_GOLD_ORE(true),
    REDSTONE_ORE(true), DEEPSLATE_REDSTONE_ORE(true), LAPIS_ORE(true), DEEPSLATE_LAPIS_ORE(true),
    DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true), EMERALD_ORE(true), DEEPSLATE_EMERALD_ORE(true),
    NETHER_QUARTZ_ORE(true), ANCIENT_DEBRIS(true),

    // mineral blocks
    COAL_BLOCK(true), IRON_BLOCK(true), GOLD_BLOCK(true), DIAMOND_BLOCK(true), EMERALD_BLOCK(true),
    LAPIS_BLOCK(true), REDSTONE_BLOCK(true), NETHERITE_BLOCK(true),

    // minerals and ingots
    COAL, RAW_IRON, RAW_COPPER, RAW_GOLD, IRON_INGOT, COPPER_INGOT, GOLD_INGOT, IRON_NUGGET, GOLD_NUGGET,
    NETHERITE_SCRAP, NETHERITE_INGOT, DIAMOND, EMERALD, LAPIS_LAZULI, QUARTZ, REDSTONE,

    // other materials and mob drops
    STICK, STRING, FEATHER, GUNPOWDER, PAPER, BOOK, LEATHER, BONE, ARROW, SLIME_BALL, ENDER_PEARL(16), ENDER_EYE,
    BLAZE_ROD, BLAZE_POWDER, GHAST_TEAR, MAGMA_CREAM, SPIDER_EYE, ROTTEN_FLESH, SHULKER_SHELL, HONEYCOMB,
    NETHER_STAR, EXPERIENCE_BOTTLE, SNOWBALL(16), EGG(16),

    // food
    APPLE, BREAD, COOKED_BEEF, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE,

    // functional blocks
    CHEST(true), TRAPPED_CHEST(true), BARREL(true), ENDER_CHEST(true), HOPPER(true), FURNACE(true),
    CRAFTING_TABLE(true), ENCHANTING_TABLE(true), ANVIL(true), BOOKSHELF(true), BEACON(true), BELL(true),
    TNT(true), TORCH(true), REDSTONE_TORCH(true), REPEATER(true), COMPARATOR(true), DRAGON_EGG(true),
    BARRIER(true), STRUCTURE_VOID(true), OAK_SIGN(16, true),

    // glass panes and concrete (GUI decoration)
    GLASS_PANE(true), WHITE_STAINED_GLASS_PANE(true), GRAY_STAINED_GLASS_PANE(true),
    BLACK_STAINED_GLASS_PANE(true), RED_STAINED_GLASS_PANE(true),
    RED_CONCRETE(true), ORANGE_CONCRETE(true), YELLOW_CONCRETE(true), LIME_CONCRETE(true), GREEN_CONCRETE(true),

    // shulker boxes
    SHULKER_BOX(1, true), WHITE_SHULKER_BOX(1, true), ORANGE_SHULKER_BOX(1, true), MAGENTA_SHULKER_BOX(1, true),
    LIGHT_BLUE_SHULKER_BOX(1, true), YELLOW_SHULKER_BOX(1, true), LIME_SHULKER_BOX(1, true),
    PINK_SHULKER_BOX(1, true), GRAY_SHULKER_BOX(1, true), LIGHT_GRAY_SHULKER_BOX(1, true),
    CYAN_SHULKER_BOX(1, true), PURPLE_SHULKER_BOX(1, true), BLUE_SHULKER_BOX(1, true),
    BROWN_SHULKER_BOX(1, true), GREEN_SHULKER_BOX(1, true), RED_SHULKER_BOX(1, true), BLACK_SHULKER_BOX(1, true),

    // banners
    WHITE_BANNER(16, true), RED_BANNER(16, true),

    // heads
    PLAYER_HEAD(true), ZOMBIE_HEAD(true), CREEPER_HEAD(true), DRAGON_HEAD(true), SKELETON_SKULL(true),
    WITHER_SKELETON_SKULL(true),

    // books, potions, fireworks
    WRITABLE_BOOK(1), WRITTEN_BOOK(16), ENCHANTED_BOOK(1),
    POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), FIREWORK_ROCKET,

    // misc items
    CLOCK, COMPASS, BUCKET(16), WATER_BUCKET(1), LAVA_BUCKET(1), CHEST_MINECART(1), TOTEM_OF_UNDYING(1),
    ELYTRA(1), SHIELD(1), BOW(1), CROSSBOW(1), TRIDENT(1), FISHING_ROD(1), FLINT_AND_STEEL(1), SHEARS(1),

    // tools
    WOODEN_SWORD(1), WOODEN_PICKAXE(1), WOODEN_AXE(1), WOODEN_SHOVEL(1), WOODEN_HOE(1),
    STONE_SWORD(1), STONE_PICKAXE(1), STONE_AXE(1), STONE_SHOVEL(1), STONE_HOE(1),
    IRON_SWORD(1), IRON_PICKAXE(1), IRON_AXE(1), IRON_SHOVEL(1), IRON_HOE(1),
    GOLDEN_SWORD(1), GOLDEN_PICKAXE(1), GOLDEN_AXE(1), GOLDEN_SHOVEL(1), GOLDEN_HOE(1),
    DIAMOND_SWORD(1), DIAMOND_PICKAXE(1), DIAMOND_AXE(1), DIAMOND_SHOVEL(1), DIAMOND_HOE(1),
    NETHERITE_SWORD(1), NETHERITE_PICKAXE(1), NETHERITE_AXE(1), NETHERITE_SHOVEL(1), NETHERITE_HOE(1),

    // armour
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1),
    CHAINMAIL_HELMET(1), CHAINMAIL_CHESTPLATE(1), CHAINMAIL_LEGGINGS(1), CHAINMAIL_BOOTS(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    GOLDEN_HELMET(1), GOLDEN_CHESTPLATE(1), GOLDEN_LEGGINGS(1), GOLDEN_BOOTS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1),
    NETHERITE_HELMET(1), NETHERITE_CHESTPLATE(1), NETHERITE_LEGGINGS(1), NETHERITE_BOOTS(1);

    private final int maxStack;
    private final boolean block;

    Material() {
        this(64, false);
    }

    Material(int maxStack) {
        this(maxStack, false);
    }

    Material(boolean block) {
        this(64, block);
    }

    Material(int maxStack, boolean block) {
        this.maxStack = maxStack;
        this.block = block;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Looks a material up by name as a player types it ("diamond", "minecraft:diamond_ore"); null if unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            // valueOf only knows the constants declared in this stub, so a name that Bukkit's
            // Material defines but this enum lacks, such as "iron_door", gives null here, whereas
            // Bukkit returns that material.
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
