// Stand-in of the Paper API.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key.toString(), value); }
    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) { return get(key, type) != null; }
    public Map<String, Object> getValues() { return values; }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object value = values.get(key.toString());
        // A stored value of another type gives null here; Paper throws IllegalArgumentException.
        return type.complexType().isInstance(value) ? type.complexType().cast(value) : null;
    }
}
