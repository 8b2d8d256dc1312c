// Stand-in of the Paper API: an item as a plain map, "==" marking it in YAML.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public ItemMeta getItemMeta() { return ItemMeta.deserialize(meta.serialize()); }
    public void setItemMeta(ItemMeta meta) { this.meta = ItemMeta.deserialize(meta.serialize()); }
    public boolean hasItemMeta() { return !meta.serialize().isEmpty(); }
    /**
     * A null argument throws here; Paper returns false.
     */
    public boolean isSimilar(ItemStack other) { return type == other.type && meta.serialize().equals(other.meta.serialize()); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    public Map<String, Object> serialize() {
        // Always writes the amount; Paper omits it when it is 1.
        Map<String, Object> map = new LinkedHashMap<>(Map.of("==", "ItemStack", "type", type.name(), "amount", amount));
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        // A missing amount throws here; Paper reads it as 1.
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
        if (map.get("meta") instanceof Map<?, ?> meta) item.meta = ItemMeta.deserialize(meta);
        return item;
    }
}
