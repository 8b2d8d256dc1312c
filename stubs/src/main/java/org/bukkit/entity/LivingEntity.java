// Stand-in of the Paper API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class LivingEntity extends Entity {
    private double health;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        health = type.maxHealth;
    }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > getType().maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + getType().maxHealth + ", not " + health);
        }
        this.health = health;
    }

    /**
     * Any attribute reports maximum health here; Paper returns that attribute's own instance.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return new AttributeInstance(getType().maxHealth); }
}
