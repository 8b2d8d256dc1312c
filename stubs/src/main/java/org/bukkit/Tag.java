// Stand-in of the Paper API.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> SHULKER_BOXES = material -> material.name().endsWith("SHULKER_BOX");

    boolean isTagged(T item);
}
