// Stand-in of the Paper API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Villager extends AbstractVillager {
    private Profession profession = Profession.NONE;
    private Type villagerType = Type.PLAINS;
    private int level = 1;
    private int experience;
    private int restocksToday;

    public Villager(EntityType type, Location location) { super(type, location); }

    public Profession getProfession() { return profession; }
    public void setProfession(Profession profession) { this.profession = profession; }
    public Type getVillagerType() { return villagerType; }
    public void setVillagerType(Type villagerType) { this.villagerType = villagerType; }
    public int getVillagerLevel() { return level; }
    /**
     * Accepts any level; Paper rejects levels outside 1 to 5 with an IllegalArgumentException.
     */
    public void setVillagerLevel(int level) { this.level = level; }
    public int getVillagerExperience() { return experience; }
    public void setVillagerExperience(int experience) { this.experience = experience; }
    public int getRestocksToday() { return restocksToday; }
    public void setRestocksToday(int restocksToday) { this.restocksToday = restocksToday; }

    public enum Profession { NONE, LIBRARIAN }

    public enum Type { PLAINS }
}
