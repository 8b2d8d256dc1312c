// Stand-in of the Paper API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object object) {
        // Only item stacks are rebuilt; Bukkit restores any ConfigurationSerializable.
        return object instanceof Wrapper wrapper ? ItemStack.deserialize(wrapper.map()) : object;
    }
}
