// Stand-in of a Paper server: loads one plug-in jar, then lets the console act as its one player.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.potion.PotionEffectType;

public final class Server {
    private static final String USAGE = "setblock X Y Z DATA, additem X Y Z ITEM, block X Y Z, spawn TYPE X Y Z [NAME], "
            + "health ID N, baby ID, villager ID PROFESSION TYPE LEVEL, trade ID ITEM ITEM..., entities, sneak|op true|false, "
            + "hold ITEM|air, perm NODE true|false, rightclick|leftclick X Y Z FACE, useentity ID, clickslot N, /COMMAND, "
            + "tab /COMMAND, inv, drops, stop; ITEM: MATERIAL[:AMOUNT]";

    private static World world;
    private static Player player;

    private Server() { }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        URL jar = new File(args[0]).toURI().toURL();
        Bukkit.getPluginManager().loadPlugin(new URLClassLoader(new URL[] {jar}, Server.class.getClassLoader()), new File("."));
        world = Bukkit.getWorlds().get(0);
        // Steve joins without any PlayerJoinEvent, which Paper fires when a player joins.
        player = new Player("Steve", new Location(world, 0.5, 64, 0.5));
        System.out.println("Steve is online. Commands: " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int heard = 0;
        // Stopping, or the end of input, leaves the loop without calling the plug-in's onDisable,
        // which Paper calls when it shuts down.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                run(line, line.trim().split("\\s+"));
            } catch (Exception exception) {
                System.out.println(exception + "; usage: " + USAGE);
            }
            for (; heard < player.getHeard().size(); heard++) System.out.println("Steve <- " + player.getHeard().get(heard));
        }
    }

    private static void run(String line, String[] a) throws Exception {
        switch (a[0]) {
            case "setblock" -> block(a).setBlockData(Bukkit.createBlockData(a[4]), true);
            case "additem" -> ((InventoryHolder) block(a).getState()).getInventory().addItem(item(a[4]));
            case "block" -> {
                System.out.println(block(a).getBlockData().getAsString());
                if (block(a).getState() instanceof InventoryHolder holder) list(holder.getInventory().getContents());
            }
            case "spawn" -> {
                Entity entity = world.spawnEntity(new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        Double.parseDouble(a[4])), EntityType.valueOf(a[1].toUpperCase()));
                if (a.length > 5) entity.setCustomName(line.trim().split("\\s+", 6)[5]);
                System.out.println("spawned " + entity.getEntityId());
            }
            case "health" -> ((LivingEntity) entity(a[1])).setHealth(Double.parseDouble(a[2]));
            case "baby" -> ((Ageable) entity(a[1])).setBaby();
            case "villager" -> {
                Villager villager = (Villager) entity(a[1]);
                villager.setProfession(Villager.Profession.valueOf(a[2].toUpperCase()));
                villager.setVillagerType(Villager.Type.valueOf(a[3].toUpperCase()));
                villager.setVillagerLevel(Integer.parseInt(a[4]));
            }
            case "trade" -> {
                AbstractVillager villager = (AbstractVillager) entity(a[1]);
                MerchantRecipe recipe = new MerchantRecipe(item(a[2]), 0, 12, true, 2, 0.05f, 0, 0, false);
                for (int index = 3; index < a.length; index++) recipe.addIngredient(item(a[index]));
                villager.setRecipes(Stream.concat(villager.getRecipes().stream(), Stream.of(recipe)).toList());
            }
            case "entities" -> world.getEntities().forEach(entity -> System.out.println(describe(entity)));
            case "sneak" -> player.setSneaking(bool(a[1]));
            case "op" -> player.setOp(bool(a[1]));
            case "hold" -> player.getInventory().setItemInMainHand(a[1].equalsIgnoreCase("air") ? null : item(a[1]));
            case "perm" -> player.setPermission(a[1], bool(a[2]));
            // Only the event is fired; Paper then goes on with the click itself, such as using the
            // held item, unless the event was cancelled.
            case "rightclick", "leftclick" -> call(new PlayerInteractEvent(player, a[0].equals("rightclick")
                    ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, block(a), BlockFace.valueOf(a[4].toUpperCase()),
                    EquipmentSlot.HAND));
            // As with block clicks, nothing follows the event here, while Paper carries out the
            // interaction when it is not cancelled.
            case "useentity" -> call(new PlayerInteractEntityEvent(player, entity(a[1]), EquipmentSlot.HAND));
            case "clickslot" -> {
                int slot = Integer.parseInt(a[1]);
                ItemStack cursor = player.getItemOnCursor();
                // An uncancelled click just swaps cursor and slot, with no merging of similar
                // stacks as a Paper left click does.
                if (!call(new InventoryClickEvent(player, slot))) {
                    player.setItemOnCursor(player.getInventory().getItem(slot));
                    player.getInventory().setItem(slot, cursor.getType().isAir() ? null : cursor);
                }
            }
            case "tab" -> System.out.println(Bukkit.getPluginManager().tabComplete(player, line.substring(line.indexOf('/') + 1)));
            case "inv" -> {
                list(player.getInventory().getContents());
                System.out.println("cursor: " + describe(player.getItemOnCursor()) + "; slowness: "
                        + player.getPotionEffect(PotionEffectType.SLOWNESS));
            }
            case "drops" -> list(world.getDrops().toArray(ItemStack[]::new));
            default -> {
                if (!a[0].startsWith("/")) throw new IllegalArgumentException("unknown command " + a[0]);
                if (!Bukkit.getPluginManager().dispatchCommand(player, line.trim().substring(1))) System.out.println("Unknown command");
            }
        }
    }

    private static Block block(String[] a) {
        return world.getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    private static Entity entity(String id) {
        return world.getEntities().stream().filter(entity -> id.equals("" + entity.getEntityId())).findFirst().orElseThrow();
    }

    private static ItemStack item(String spec) {
        String[] parts = spec.split(":");
        return new ItemStack(Material.valueOf(parts[0].toUpperCase()), parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
    }

    private static boolean bool(String value) {
        if (!value.matches("true|false")) throw new IllegalArgumentException(value);
        return Boolean.parseBoolean(value);
    }

    private static boolean call(Event event) throws ReflectiveOperationException {
        Bukkit.getPluginManager().callEvent(event);
        System.out.println(event.isCancelled() ? "event cancelled" : "event not cancelled");
        return event.isCancelled();
    }

    private static void list(ItemStack[] items) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) System.out.println("  slot " + slot + ": " + describe(items[slot]));
        }
    }

    private static String describe(ItemStack item) {
        String meta = item.hasItemMeta() ? " " + item.getItemMeta().getDisplayName() + " " + item.getItemMeta().getLore() : "";
        return item.getAmount() + " " + item.getType() + meta.replaceAll("\u00a7.", "");
    }

    private static String describe(Entity entity) {
        String text = entity.getEntityId() + " " + entity.getType() + " at " + entity.getLocation()
                + (entity.getCustomName() == null ? "" : " named " + entity.getCustomName());
        if (entity instanceof LivingEntity living) text += " health " + living.getHealth();
        if (entity instanceof Ageable ageable && !ageable.isAdult()) text += " baby";
        if (entity instanceof Villager villager) {
            text += " " + villager.getProfession() + " " + villager.getVillagerType() + " level " + villager.getVillagerLevel();
        }
        if (entity instanceof AbstractVillager villager) {
            for (MerchantRecipe recipe : villager.getRecipes()) {
                text += "; trade " + recipe.getIngredients().stream().map(Server::describe).toList() + " for " + describe(recipe.getResult());
            }
        }
        return text;
    }
}
