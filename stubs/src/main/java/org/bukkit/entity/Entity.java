// Stand-in of the Paper API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    private final EntityType type;
    private final Location location;
    private String customName;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
        location.world().getEntities().add(this);
    }

    public int getEntityId() { return id; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.world(); }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    /**
     * Empty here, so the flag is dropped; Paper sets whether the name shows above the entity.
     */
    public void setCustomNameVisible(boolean visible) { }
    public void remove() { getWorld().getEntities().remove(this); }

    public BoundingBox getBoundingBox() { return new BoundingBox(type.width, type.height); }
}
