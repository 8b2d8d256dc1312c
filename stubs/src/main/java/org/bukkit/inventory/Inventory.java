// Stand-in of the Paper API.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {
    private final ItemStack[] items;

    public Inventory(int size) { items = new ItemStack[size]; }

    public int getSize() { return items.length; }
    public ItemStack[] getContents() { return items.clone(); }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public void clear() { Arrays.fill(items, null); }

    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < add.length; index++) {
            ItemStack left = add[index].clone();
            // Caps merged stacks at 64 and puts the remainder whole into one empty slot; Paper
            // uses each material's maximum stack size.
            for (int slot = 0; slot < 2 * items.length && left.getAmount() > 0; slot++) {
                ItemStack held = items[slot % items.length];
                if (slot < items.length && held != null && held.isSimilar(left)) {
                    int moved = Math.min(left.getAmount(), 64 - held.getAmount());
                    held.setAmount(held.getAmount() + moved);
                    left.setAmount(left.getAmount() - moved);
                } else if (slot >= items.length && (held == null || held.getType().isAir())) {
                    items[slot - items.length] = left.clone();
                    left.setAmount(0);
                }
            }
            if (left.getAmount() > 0) leftovers.put(index, left);
        }
        return leftovers;
    }
}
