// Stand-in of the Paper API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private BlockData data = new BlockData(Material.AIR, "");
    private Inventory inventory;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return data.material(); }
    public BlockData getBlockData() { return data; }
    public boolean isPassable() { return getType().isPassable(); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ); }
    /**
     * applyPhysics is ignored here, while Bukkit runs physics updates when it is true.
     */
    public void setType(Material type, boolean applyPhysics) { setBlockData(new BlockData(type, ""), applyPhysics); }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (data.material() != getType()) {
            if (inventory != null) {
                for (ItemStack item : inventory.getContents()) {
                    if (item != null) world.dropItemNaturally(getLocation(), item);
                }
            }
            int size = data.material().getContainerSize();
            inventory = size > 0 ? new Inventory(size) : null;
        }
        this.data = data;
    }

    public BlockState getState() {
        return inventory == null ? new BlockState(getType()) : new BlockState.Container(getType(), inventory);
    }
}
