// Stand-in of the Paper API.
package org.bukkit;

public enum SoundCategory {
    MASTER
}
