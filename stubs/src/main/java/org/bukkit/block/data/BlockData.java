// Stand-in of the Paper API.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public record BlockData(Material material, String properties) {
    public String getAsString() { return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + properties; }
}
