// Stand-in of the Paper API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object object) {
        // Only item stacks are replaced; Bukkit wraps any ConfigurationSerializable.
        return object instanceof ItemStack item ? new Wrapper(new LinkedHashMap<>(item.serialize())) : object;
    }
}
