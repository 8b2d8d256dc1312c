// Stand-in of the Paper API.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, PAPER, STONE, DIRT, CRAFTING_TABLE, BOOKSHELF, ANVIL, BEDROCK, SPAWNER, END_PORTAL_FRAME, BARRIER,
    COMMAND_BLOCK, CHEST(27), TRAPPED_CHEST(27), BARREL(27), FURNACE(3), HOPPER(5), DISPENSER(9), SHULKER_BOX(27),
    SHORT_GRASS(-1),
    DIAMOND, EMERALD, BREAD, BOOK, PIG_SPAWN_EGG, COW_SPAWN_EGG, SHEEP_SPAWN_EGG, CHICKEN_SPAWN_EGG,
    VILLAGER_SPAWN_EGG, WANDERING_TRADER_SPAWN_EGG;

    private final int slots;

    Material() { this(0); }
    Material(int slots) { this.slots = slots; }

    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return true; }
    public boolean isPassable() { return slots < 0 || isAir(); }
    public int getContainerSize() { return Math.max(0, slots); }

    public static Material matchMaterial(String name) {
        String plain = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").trim().replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(plain)) return material;
        }
        return null;
    }
}
