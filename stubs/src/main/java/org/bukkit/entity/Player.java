// Stand-in of the Paper API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private boolean sneaking;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final List<String> heard = new ArrayList<>();

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }
    public void addPotionEffect(PotionEffect effect) { effects.put(effect.type(), effect); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public List<String> getHeard() { return heard; }

    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission);
        return granted != null ? granted : Bukkit.getPluginManager().hasDefaultPermission(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        // Only records the plain text in the heard list; nothing is shown to a client.
        heard.add("chat: " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        // Only records sound, volume and pitch; the location and category are ignored.
        heard.add("sound: " + sound + " volume " + volume + " pitch " + pitch);
    }
}
