// Stand-in of the Paper API.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private boolean copyDefaults;

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }
    public FileConfiguration options() { return this; }
    public void copyDefaults(boolean value) { copyDefaults = value; }

    public Object get(String path) {
        Object value = own(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public Object get(String path, Object def) {
        // With copyDefaults on, the defaults win over def here. In Bukkit, get(path, def) never
        // reads defaults, and copyDefaults instead makes saving write them, which saveToString
        // here does not.
        Object value = copyDefaults ? get(path) : own(path);
        return value == null ? def : value;
    }

    private Object own(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> section ? section.get(key) : null;
        return value;
    }

    public String getString(String path) { return text(get(path)); }
    public String getString(String path, String def) { return text(get(path, def)); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number number ? number.intValue() : def; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number number ? number.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean value ? value : def; }
    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> list ? list : def; }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack item ? item : null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof Map; }

    public List<String> getStringList(String path) {
        // Every entry becomes text, nulls as "null"; Bukkit keeps only strings and primitive
        // wrappers.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    private static String text(Object value) { return value == null ? null : value.toString(); }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(section.get(keys[index]) instanceof Map)) {
                if (value == null) return;
                section.put(keys[index], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[index]);
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        // Any map with a == key becomes an ItemStack; Bukkit builds whatever class that key names.
        Object loaded = convert(new Yaml().load(contents), value -> value instanceof Map<?, ?> map && map.containsKey("==") ? ItemStack.deserialize(map) : value);
        root = loaded == null ? new LinkedHashMap<>() : (Map<String, Object>) loaded;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(convert(root, value -> value instanceof ItemStack item ? item.serialize() : value));
    }

    private static Object convert(Object value, UnaryOperator<Object> item) {
        Object converted = item.apply(value);
        if (converted instanceof Map<?, ?> map && converted == value) {
            Map<String, Object> section = new LinkedHashMap<>();
            map.forEach((key, child) -> section.put(String.valueOf(key), convert(child, item)));
            return section;
        }
        if (converted instanceof List<?> list) return list.stream().map(child -> convert(child, item)).toList();
        return converted;
    }
}
