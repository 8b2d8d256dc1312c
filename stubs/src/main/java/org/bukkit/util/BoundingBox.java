// Stand-in of the Paper API.
package org.bukkit.util;

public record BoundingBox(double widthX, double height) {
    public double getWidthX() { return widthX; }
    public double getHeight() { return height; }
}
