// Stand-in of the Paper API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Ageable extends LivingEntity {
    private boolean adult = true;

    public Ageable(EntityType type, Location location) { super(type, location); }

    public boolean isAdult() { return adult; }
    public void setBaby() { adult = false; }
}
