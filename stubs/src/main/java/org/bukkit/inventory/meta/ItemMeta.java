// Stand-in of the Paper API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private String displayName;
    private List<String> lore;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public List<String> getLore() { return lore; }
    /**
     * A null list throws here; Paper accepts null and removes the lore.
     */
    public void setLore(List<String> lore) { this.lore = new ArrayList<>(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (!data.getValues().isEmpty()) map.put("data", new LinkedHashMap<>(data.getValues()));
        return map;
    }

    public static ItemMeta deserialize(Map<?, ?> map) {
        ItemMeta meta = new ItemMeta();
        meta.displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List<?> lore) meta.lore = lore.stream().map(String::valueOf).toList();
        if (map.get("data") instanceof Map<?, ?> data) data.forEach((key, value) -> meta.data.getValues().put((String) key, value));
        return meta;
    }
}
