// Stand-in of the Paper API.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
    /**
     * Returns a new location; Bukkit's add changes this one.
     */
    public Location add(double x, double y, double z) { return new Location(world, this.x + x, this.y + y, this.z + z); }

    @Override
    public String toString() { return x + " " + y + " " + z; }
}
