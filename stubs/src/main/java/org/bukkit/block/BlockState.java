// Stand-in of the Paper API.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class BlockState {
    private final Material type;

    public BlockState(Material type) { this.type = type; }

    public Material getType() { return type; }

    /**
     * Bukkit's Container is a top-level interface, not this nested class.
     */
    public static class Container extends BlockState implements InventoryHolder {
        private final Inventory inventory;

        public Container(Material type, Inventory inventory) {
            super(type);
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() { return inventory; }
    }
}
