// Stand-in of the Paper API.
package org.bukkit.util;

public class BoundingBox {
    private final double widthX;
    private final double height;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        widthX = Math.abs(x2 - x1);
        height = Math.abs(y2 - y1);
    }

    public double getWidthX() { return widthX; }
    public double getHeight() { return height; }
}
