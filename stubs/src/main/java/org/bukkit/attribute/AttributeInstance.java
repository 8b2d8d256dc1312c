// Stand-in of the Paper API.
package org.bukkit.attribute;

public record AttributeInstance(double value) {
    public double getValue() { return value; }
}
