// Stand-in of the Paper API.
package org.bukkit.persistence;

/**
 * Lacks Paper's primitive conversion methods.
 */
public record PersistentDataType<T>(Class<T> complexType) {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Double> DOUBLE = new PersistentDataType<>(Double.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
}
