// Stand-in of the Paper API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final HumanEntity whoClicked;
    private final int slot;

    public InventoryClickEvent(HumanEntity whoClicked, int slot) {
        this.whoClicked = whoClicked;
        this.slot = slot;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }
    /**
     * Reads the clicker's inventory; Paper reads the clicked view's slot.
     */
    public ItemStack getCurrentItem() { return whoClicked.getInventory().getItem(slot); }
    public ItemStack getCursor() { return whoClicked.getItemOnCursor(); }
}
