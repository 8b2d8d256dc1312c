// Stand-in of the Paper API.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ItemStack> drops = new ArrayList<>();

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    public List<Entity> getEntities() { return entities; }
    public List<ItemStack> getDrops() { return drops; }
    /**
     * Only records the item in drops; Bukkit spawns an item entity in the world.
     */
    public void dropItemNaturally(Location location, ItemStack item) { drops.add(item); }

    public Entity spawnEntity(Location location, EntityType type) {
        try {
            return type.getEntityClass().getConstructor(EntityType.class, Location.class).newInstance(type, location);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type, exception);
        }
    }
}
