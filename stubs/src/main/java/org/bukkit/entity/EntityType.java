// Stand-in of the Paper API.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Entity classes here are broad supertypes, while Bukkit maps each type to its own interface,
     * such as Pig.
     */
    PIG(Ageable.class, 0.9, 0.9, 10), COW(Ageable.class, 0.9, 1.4, 10), SHEEP(Ageable.class, 0.9, 1.3, 8),
    CHICKEN(Ageable.class, 0.4, 0.7, 4), VILLAGER(Villager.class, 0.6, 1.95, 20),
    WANDERING_TRADER(AbstractVillager.class, 0.6, 1.95, 20), CREEPER(LivingEntity.class, 0.6, 1.7, 20),
    GHAST(LivingEntity.class, 4.0, 4.0, 10), ENDER_DRAGON(LivingEntity.class, 16.0, 8.0, 200),
    WITHER(LivingEntity.class, 0.9, 3.5, 300), WARDEN(LivingEntity.class, 0.9, 2.9, 500),
    MINECART(Entity.class, 0.98, 0.7, 0), PLAYER(Player.class, 0.6, 1.8, 20);

    private final Class<? extends Entity> entityClass;
    final double width;
    final double height;
    final double maxHealth;

    EntityType(Class<? extends Entity> entityClass, double width, double height, double maxHealth) {
        this.entityClass = entityClass;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
    public boolean isSpawnable() { return this != PLAYER; }
}
