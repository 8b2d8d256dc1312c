// Stand-in of the Paper API.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;

record Wrapper(LinkedHashMap<String, Object> map) implements Serializable {
}
