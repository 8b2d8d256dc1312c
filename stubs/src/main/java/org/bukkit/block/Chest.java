// Stand-in of the Paper API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Chest extends InventoryHolder {
    Inventory getBlockInventory();
}
