// Stand-in of the Paper API.
package org.bukkit;

/**
 * Unlike Bukkit's ChatColor enum, this stub defines no colors.
 */
public final class ChatColor {
    private ChatColor() { }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            if (chars[index] == altColorChar && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(chars[index + 1])) >= 0) {
                chars[index] = '\u00a7';
                chars[index + 1] = Character.toLowerCase(chars[index + 1]);
            }
        }
        return new String(chars);
    }
}
