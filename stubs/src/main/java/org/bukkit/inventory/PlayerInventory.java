// Stand-in of the Paper API.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private ItemStack offHand;

    public PlayerInventory() { super(36); }

    public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    public ItemStack getItemInOffHand() { return orAir(offHand); }
    public void setItemInOffHand(ItemStack item) { offHand = item; }
    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }

    @Override
    public ItemStack[] getContents() {
        // Gives 37 entries; Paper's also holds four armor slots before the off hand.
        ItemStack[] contents = Arrays.copyOf(super.getContents(), getSize() + 1);
        contents[getSize()] = offHand;
        return contents;
    }
}
