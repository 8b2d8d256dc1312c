// Stand-in of the Paper API.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
