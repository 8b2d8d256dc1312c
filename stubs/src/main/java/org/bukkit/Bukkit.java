// Stand-in of the Paper API.
package org.bukkit;

import java.util.List;

import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static PluginManager pluginManager = new PluginManager();
    private static World world = new World();

    private Bukkit() { }

    public static void reset() {
        pluginManager = new PluginManager();
        world = new World();
    }

    public static PluginManager getPluginManager() { return pluginManager; }
    public static List<World> getWorlds() { return List.of(world); }

    public static BlockData createBlockData(String data) {
        int bracket = data.indexOf('[');
        Material material = Material.matchMaterial(bracket < 0 ? data : data.substring(0, bracket));
        if (material == null) throw new IllegalArgumentException("Could not parse data: " + data);
        // The bracketed properties are kept as raw text here, whereas Paper parses and checks
        // them.
        return new BlockData(material, bracket < 0 ? "" : data.substring(bracket));
    }
}
