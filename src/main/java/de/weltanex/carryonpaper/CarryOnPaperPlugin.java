/*
 * Lets a player pick up a block or a living entity and carry it as a marker item, then right-click
 * a block face to put it back. Pick-up writes the block's type and data, the contents of its own
 * container half, or the entity's type, name, health, age and villager trades into the item's
 * persistent data container and removes the original. Placement reads the same keys back and takes
 * one carrier from the main hand. A slowness effect is added on each pick-up and removed once no
 * carrier is left in the inventory. Chat text and sounds come from two nested YAML-backed services
 * that are reloaded by the carryon command.
 */
package de.weltanex.carryonpaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Acts as the plugin, the event listener and the executor and tab completer of the carryon
 * command. All carry state lives on the carrier items, so the plugin holds no per-player data.
 */
public final class CarryOnPaperPlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Deserialization filter for carried inventories. It accepts only java.lang, java.util and
     * Guava collection classes plus the Bukkit item wrapper and the ItemStack it resolves to, and
     * "!*" rejects every other class. A rejected class makes readObject throw an IOException, which
     * restoreInventory logs and stops on.
     */
    private static final ObjectInputFilter INVENTORY_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;com.google.common.collect.*;org.bukkit.util.io.Wrapper;org.bukkit.inventory.ItemStack;!*");

    /**
     * Keys of the persistent data written on each carrier. The type key marks an item as a
     * carrier, and its value "block" or "entity" picks the placement path. The remaining keys hold
     * the captured details.
     */
    private NamespacedKey typeKey;
    private NamespacedKey materialKey;
    private NamespacedKey blockDataKey;
    private NamespacedKey inventoryKey;
    private NamespacedKey entityTypeKey;
    private NamespacedKey entityNameKey;
    private NamespacedKey entityHealthKey;
    private NamespacedKey entityBabyKey;
    private NamespacedKey entityRecipesKey;
    private NamespacedKey villagerDataKey;
    /**
     * Both services are created in onEnable and reloaded by reloadConfig, so they are null until
     * the plugin is enabled.
     */
    private MessageService messages;
    private SoundService sounds;

    @Override
    public void onEnable() {
        // The default config is written before migrateConfig runs, so a fresh install is brought
        // to version 6 as well.
        saveDefaultConfig();
        migrateConfig();
        // saveDefaultResource only writes a file that is missing, so edited sounds and language
        // files survive restarts.
        saveDefaultResource("sounds.yml");
        saveDefaultResource("lang/en_us.yml");
        saveDefaultResource("lang/de-eu.yml");
        saveDefaultResource("lang/fr_fr.yml");
        saveDefaultResource("lang/es_es.yml");

        // Keys are built before the listeners are registered, because every handler reads the
        // carrier tag through typeKey.
        typeKey = new NamespacedKey(this, "carry_type");
        materialKey = new NamespacedKey(this, "block_material");
        blockDataKey = new NamespacedKey(this, "block_data");
        inventoryKey = new NamespacedKey(this, "inventory");
        entityTypeKey = new NamespacedKey(this, "entity_type");
        entityNameKey = new NamespacedKey(this, "entity_name");
        entityHealthKey = new NamespacedKey(this, "entity_health");
        entityBabyKey = new NamespacedKey(this, "entity_baby");
        entityRecipesKey = new NamespacedKey(this, "entity_recipes");
        villagerDataKey = new NamespacedKey(this, "villager_data");

        // The services are loaded only after their YAML files have been copied to the data folder.
        messages = new MessageService(this);
        sounds = new SoundService(this);
        messages.load();
        sounds.load();

        Bukkit.getPluginManager().registerEvents(this, this);
        PluginCommand command = getCommand("carryon");
        // getCommand returns null when the command is not declared in the plugin description, so
        // executor and completer are only set when it exists.
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    /**
     * Brings a config below version 6 up to 6 and saves it. Most keys keep their current value and
     * only get a default when absent: multiple carrying off with a limit of 3, containers closed
     * to carriers, the entity whitelist on and the size check off. blocks.allow-all is forced to
     * false whatever it held, and setting allow-hostile-in-survival to null deletes that key.
     */
    private void migrateConfig() {
        int configVersion = getConfig().getInt("config-version", 1);
        if (configVersion >= 6) return;

        getConfig().set("config-version", 6);
        getConfig().set("blocks.allow-all", false);
        getConfig().set("entities.allow-hostile-in-survival", null);
        getConfig().set("message-format", getConfig().getString("message-format", "minimessage"));
        getConfig().set("carrying.multiple.enabled", getConfig().getBoolean("carrying.multiple.enabled", false));
        getConfig().set("carrying.multiple.max-carried", getConfig().getInt("carrying.multiple.max-carried", 3));
        getConfig().set("carrying.allow-carriers-in-containers", getConfig().getBoolean("carrying.allow-carriers-in-containers", false));
        getConfig().set("entities.use-whitelist", getConfig().getBoolean("entities.use-whitelist", true));
        getConfig().set("entities.size-check.enabled", getConfig().getBoolean("entities.size-check.enabled", false));
        saveConfig();
    }

    @Override
    public void reloadConfig() {
        // JavaPlugin.getConfig calls reloadConfig lazily, which happens in onEnable before the
        // services exist, hence the null checks below.
        super.reloadConfig();
        if (messages != null) messages.load();
        if (sounds != null) sounds.load();
    }

    private void saveDefaultResource(String path) {
        File file = new File(getDataFolder(), path);
        if (!file.exists()) saveResource(path, false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockInteract(PlayerInteractEvent event) {
        // Only main-hand events are handled, so a single right-click is not processed twice for
        // both hands.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();

        // Placement is checked first: with a carrier in hand, the right-click places it before the
        // already-carrying block below could cancel it.
        if (isCarrier(hand) && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            placeCarried(player, hand, event.getClickedBlock(), event.getBlockFace());
            return;
        }

        // In single-carry mode with block-actions-while-carrying on, every other block interaction
        // is cancelled while any carrier is in the inventory, left clicks included.
        if (!getConfig().getBoolean("carrying.multiple.enabled", false)
                && getConfig().getBoolean("block-actions-while-carrying", true)
                && hasCarrier(player)) {
            event.setCancelled(true);
            tell(player, "already-carrying");
            return;
        }

        // canAttemptPickup can itself send already-carrying or carry-limit-reached, so its
        // messages come before the permission ones.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null || !canAttemptPickup(player)) return;
        if (!player.hasPermission("carryon.use")) {
            event.setCancelled(true);
            tell(player, "no-permission");
            return;
        }
        if (!player.hasPermission("carryon.carry.blocks")) {
            event.setCancelled(true);
            tell(player, "no-permission");
            return;
        }

        Block block = event.getClickedBlock();
        // A block that is not allowed leaves the event untouched, so the normal interaction still
        // happens.
        if (!canCarryBlock(block)) return;

        event.setCancelled(true);
        pickupBlock(player, block);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        // Mirrors the block path but has no block-actions check, so right-clicking an entity while
        // carrying is only limited by canAttemptPickup.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        if (!canAttemptPickup(player)) return;

        if (!player.hasPermission("carryon.use")) {
            event.setCancelled(true);
            tell(player, "no-permission");
            return;
        }
        if (!player.hasPermission("carryon.carry.entities")) {
            event.setCancelled(true);
            tell(player, "no-permission");
            return;
        }

        Entity entity = event.getRightClicked();
        if (!canCarryEntity(player, entity)) return;

        event.setCancelled(true);
        pickupEntity(player, entity);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // When carriers may enter containers the handler does nothing at all. Otherwise a click is
        // cancelled only if the clicker holds a carrier and the clicked slot or the cursor is one.
        if (getConfig().getBoolean("carrying.allow-carriers-in-containers", false)) return;
        if (event.getWhoClicked() instanceof Player player && hasCarrier(player)) {
            ItemStack current = event.getCurrentItem();
            ItemStack cursor = event.getCursor();
            if (isCarrier(current) || isCarrier(cursor)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDrop(PlayerDropItemEvent event) {
        // Dropping the last carrier ends the slowness, as placing it does.
        if (isCarrier(event.getItemDrop().getItemStack())) removeCarryEffectIfDone(event.getPlayer());
    }

    /**
     * Returns false silently when sneaking is required and missing. With the default config a
     * carried item in hand also blocks pick-up, since require-empty-hands defaults to true and
     * both hands must be air.
     */
    private boolean canAttemptPickup(Player player) {
        if (getConfig().getBoolean("require-sneak", true) && !player.isSneaking()) return false;
        if (!getConfig().getBoolean("carrying.multiple.enabled", false) && hasCarrier(player)) {
            tell(player, "already-carrying");
            return false;
        }

        // The limit is at least 1 even if the config holds 0 or a negative number. The default
        // here is 1, not the 3 that migrateConfig writes. Example: limit 3 and one carrier stack
        // of amount 3 gives countCarriers 3, so pick-up is refused unless the player has
        // carryon.bypass.limit.
        int maxCarried = Math.max(1, getConfig().getInt("carrying.multiple.max-carried", 1));
        if (countCarriers(player) >= maxCarried && !player.hasPermission("carryon.bypass.limit")) {
            tell(player, "carry-limit-reached", "%limit%", String.valueOf(maxCarried));
            return false;
        }

        return !getConfig().getBoolean("require-empty-hands", true)
                || (player.getInventory().getItemInMainHand().getType().isAir() && player.getInventory().getItemInOffHand().getType().isAir());
    }

    /**
     * Builds the carrier from the block, stores its data, empties and removes the block, then
     * hands over the carrier and applies slowness.
     */
    private void pickupBlock(Player player, Block block) {
        // The snapshot is taken before the block is set to air. The pick-up message still reads the
        // original type from it.
        BlockState state = block.getState();
        ItemStack carrier = createBaseCarrier("block", visualMaterialForBlock(block.getType()));
        ItemMeta meta = carrier.getItemMeta();
        // pretty turns a material name into the display form, e.g. OAK_LOG becomes "Oak Log".
        meta.setDisplayName(messages.color("&6Carried " + pretty(block.getType().name())));

        List<String> lore = new ArrayList<>();
        lore.add(messages.color("&7Block: &f" + block.getType().name()));
        lore.add(messages.color("&8Right-click a block to place."));
        meta.setLore(lore);

        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(materialKey, PersistentDataType.STRING, block.getType().name());
        data.set(blockDataKey, PersistentDataType.STRING, block.getBlockData().getAsString());

        // The contents are serialized before inventory.clear runs. In the other order the carrier
        // would store an empty inventory.
        if (getConfig().getBoolean("blocks.preserve-inventories", true) && state instanceof InventoryHolder holder) {
            // Of a double chest, only this block's half is carried.
            Inventory inventory = holder instanceof Chest chest ? chest.getBlockInventory() : holder.getInventory();
            data.set(inventoryKey, PersistentDataType.STRING, serializeInventory(inventory));
            inventory.clear();
        }

        carrier.setItemMeta(meta);
        // Passing false sets the block to air without a physics update for its neighbours.
        block.setType(Material.AIR, false);
        giveCarrier(player, carrier);
        applyCarryEffect(player);
        tell(player, "pickup-block", "%name%", pretty(state.getType().name()));
    }

    /**
     * Captures type, custom name, health, baby flag, villager trades and villager data, then
     * removes the entity. canCarryEntity has already rejected non-living entities.
     */
    private void pickupEntity(Player player, Entity entity) {
        ItemStack carrier = createBaseCarrier("entity", visualMaterialForEntity(entity.getType()));
        ItemMeta meta = carrier.getItemMeta();
        String name = entity.getCustomName() == null ? pretty(entity.getType().name()) : entity.getCustomName();
        // Only the prefix goes through color, so ampersand codes in a custom name are kept as
        // typed.
        meta.setDisplayName(messages.color("&6Carried ") + name);

        List<String> lore = new ArrayList<>();
        lore.add(messages.color("&7Entity: &f" + entity.getType().name()));
        lore.add(messages.color("&8Right-click a block to place."));
        meta.setLore(lore);

        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(entityTypeKey, PersistentDataType.STRING, entity.getType().name());
        if (entity.getCustomName() != null) {
            data.set(entityNameKey, PersistentDataType.STRING, entity.getCustomName());
        }
        if (entity instanceof LivingEntity living) {
            data.set(entityHealthKey, PersistentDataType.DOUBLE, living.getHealth());
        }
        if (entity instanceof Ageable ageable) {
            // Age is stored as 1 for a baby and 0 for an adult, and placeEntity only acts on 1.
            data.set(entityBabyKey, PersistentDataType.INTEGER, ageable.isAdult() ? 0 : 1);
        }
        if (entity instanceof AbstractVillager villager) {
            data.set(entityRecipesKey, PersistentDataType.STRING, serializeRecipes(villager.getRecipes()));
        }
        if (entity instanceof Villager villager) {
            data.set(villagerDataKey, PersistentDataType.STRING, serializeVillagerData(villager));
        }

        carrier.setItemMeta(meta);
        // The entity is removed only after all its data has been copied into the meta.
        entity.remove();
        giveCarrier(player, carrier);
        applyCarryEffect(player);
        tell(player, "pickup-entity", "%name%", name);
    }

    private ItemStack createBaseCarrier(String type) {
        return createBaseCarrier(type, getCarrierMaterial());
    }

    /**
     * Every carrier is built here. Only the string under typeKey makes an item count as a carrier,
     * whatever its material.
     */
    private ItemStack createBaseCarrier(String type, Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * With realistic items on, the carrier shows the block's own material, e.g. a chest is carried
     * as a chest item. Blocks without an item form fall back to the configured carrier material.
     */
    private Material visualMaterialForBlock(Material material) {
        if (getConfig().getBoolean("use-realistic-carrier-items", true) && material.isItem()) return material;
        return getCarrierMaterial();
    }

    /**
     * Looks for a spawn egg named after the entity type, e.g. COW gives COW_SPAWN_EGG. A type with
     * no matching egg falls back to the carrier material.
     */
    private Material visualMaterialForEntity(EntityType entityType) {
        if (getConfig().getBoolean("use-realistic-carrier-items", true)) {
            Material egg = Material.matchMaterial(entityType.name() + "_SPAWN_EGG");
            if (egg != null && egg.isItem()) return egg;
        }
        return getCarrierMaterial();
    }

    private void giveCarrier(Player player, ItemStack carrier) {
        PlayerInventory inventory = player.getInventory();
        if (getConfig().getBoolean("carrying.multiple.enabled", false)) {
            // addItem returns what did not fit, and each leftover is dropped at the player's feet.
            inventory.addItem(carrier).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        } else {
            // Single-carry mode replaces the main-hand item, which is where placement reads the
            // carrier from. The held item goes to the inventory or drops.
            ItemStack held = inventory.getItemInMainHand();
            inventory.setItemInMainHand(carrier);
            if (!held.getType().isAir()) inventory.addItem(held).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
    }

    /**
     * The event is already cancelled by the caller, so a carrier with an unknown type value does
     * nothing.
     */
    private void placeCarried(Player player, ItemStack carrier, Block clicked, BlockFace face) {
        String type = carrier.getItemMeta().getPersistentDataContainer().get(typeKey, PersistentDataType.STRING);
        if ("block".equals(type)) {
            placeBlock(player, carrier, clicked, face);
        } else if ("entity".equals(type)) {
            placeEntity(player, carrier, clicked, face);
        }
    }

    private void placeBlock(Player player, ItemStack carrier, Block clicked, BlockFace face) {
        // The block goes into the space on the clicked face. It may replace air or a passable
        // block such as grass, and anything solid there refuses placement.
        Block target = clicked.getRelative(face);
        if (!target.getType().isAir() && !target.isPassable()) {
            tell(player, "cannot-carry");
            return;
        }

        PersistentDataContainer data = carrier.getItemMeta().getPersistentDataContainer();
        String materialName = data.get(materialKey, PersistentDataType.STRING);
        String blockDataText = data.get(blockDataKey, PersistentDataType.STRING);
        // A carrier with no material key passes an empty name to matchMaterial. That yields null,
        // so placement is refused.
        Material material = Material.matchMaterial(materialName == null ? "" : materialName);
        if (material == null || material.isAir()) {
            tell(player, "cannot-carry");
            return;
        }

        // The plain type is set first. If the stored block data no longer parses, the catch sets
        // the type again, leaving the block in its default state.
        target.setType(material, false);
        if (blockDataText != null) {
            try {
                BlockData blockData = Bukkit.createBlockData(blockDataText);
                target.setBlockData(blockData, false);
            } catch (IllegalArgumentException ignored) {
                target.setType(material, false);
            }
        }

        String inventoryText = data.get(inventoryKey, PersistentDataType.STRING);
        // Contents are restored only when the new block is a container again. A chest again uses
        // its own half through getBlockInventory.
        if (inventoryText != null && target.getState() instanceof InventoryHolder holder) {
            restoreInventory(holder instanceof Chest chest ? chest.getBlockInventory() : holder.getInventory(), inventoryText);
        }

        // The carrier is taken before the effect check, so placing the last carrier ends the
        // slowness.
        removeUsedCarrier(player);
        removeCarryEffectIfDone(player);
        tell(player, "place-block", "%name%", pretty(material.name()));
    }

    private void placeEntity(Player player, ItemStack carrier, Block clicked, BlockFace face) {
        PersistentDataContainer data = carrier.getItemMeta().getPersistentDataContainer();
        String entityTypeName = data.get(entityTypeKey, PersistentDataType.STRING);
        EntityType type = parseEntityType(entityTypeName);
        if (type == null || !type.isSpawnable()) {
            tell(player, "cannot-carry");
            return;
        }

        // Adding 0.5 on x and z spawns the entity at the centre of the block on the clicked face.
        Location location = clicked.getRelative(face).getLocation().add(0.5, 0.0, 0.5);
        Entity entity = player.getWorld().spawnEntity(location, type);
        String name = data.get(entityNameKey, PersistentDataType.STRING);
        if (name != null) {
            entity.setCustomName(name);
            entity.setCustomNameVisible(true);
        }
        if (entity instanceof LivingEntity living) {
            Double health = data.get(entityHealthKey, PersistentDataType.DOUBLE);
            if (health != null) {
                // Stored health is kept between 1 and the new entity's max health. Example: stored
                // 30 with max 20 gives 20, and stored 0.5 gives 1.0.
                living.setHealth(Math.max(1.0, Math.min(health, living.getAttribute(Attribute.MAX_HEALTH).getValue())));
            }
        }
        if (entity instanceof Ageable ageable) {
            Integer baby = data.get(entityBabyKey, PersistentDataType.INTEGER);
            if (baby != null && baby == 1) ageable.setBaby();
        }
        // Villager data is restored before the trades, so the stored trade list is applied after
        // the profession and level change.
        if (entity instanceof Villager villager) {
            restoreVillagerData(villager, data.get(villagerDataKey, PersistentDataType.STRING));
        }
        if (entity instanceof AbstractVillager villager) {
            List<MerchantRecipe> recipes = deserializeRecipes(data.get(entityRecipesKey, PersistentDataType.STRING));
            // An empty list, whether nothing was stored or decoding failed, leaves the trades the
            // entity spawned with.
            if (!recipes.isEmpty()) villager.setRecipes(recipes);
        }

        removeUsedCarrier(player);
        removeCarryEffectIfDone(player);
        tell(player, "place-entity", "%name%", pretty(type.name()));
    }

    /**
     * Air and every shulker box are never carryable. The blacklist is checked before allow-all, so
     * a blacklisted block stays blocked even when all blocks are allowed, and otherwise only
     * whitelisted materials pass.
     */
    private boolean canCarryBlock(Block block) {
        Material type = block.getType();
        if (type.isAir() || Tag.SHULKER_BOXES.isTagged(type)) return false;
        List<String> blacklist = getConfig().getStringList("blocks.blacklist");
        if (containsMaterial(blacklist, type)) return false;
        if (getConfig().getBoolean("blocks.allow-all", false)) return true;
        return containsMaterial(getConfig().getStringList("blocks.whitelist"), type);
    }

    /**
     * The checks run in order: entities enabled, living only, players only when allowed,
     * blacklist, then the whitelist if it is in use. Names match the entity type
     * case-insensitively.
     */
    private boolean canCarryEntity(Player player, Entity entity) {
        if (!getConfig().getBoolean("entities.enabled", true)) return false;
        if (!(entity instanceof LivingEntity)) return false;
        if (entity instanceof Player && !getConfig().getBoolean("entities.allow-players", false)) return false;
        if (containsText(getConfig().getStringList("entities.blacklist"), entity.getType().name())) return false;
        if (getConfig().getBoolean("entities.use-whitelist", true)
                && !containsText(getConfig().getStringList("entities.whitelist"), entity.getType().name())) return false;

        // With the size check on, the defaults allow a bounding box up to 2.0 wide and 3.0 tall,
        // e.g. a 0.9 by 1.4 entity passes.
        if (!getConfig().getBoolean("entities.size-check.enabled", false)) return true;
        return entity.getBoundingBox().getWidthX() <= getConfig().getDouble("entities.size-check.max-width", 2.0)
                && entity.getBoundingBox().getHeight() <= getConfig().getDouble("entities.size-check.max-height", 3.0);
    }

    private EntityType parseEntityType(String name) {
        if (name == null) return null;
        // An unknown stored name yields null, which placeEntity reports as cannot-carry.
        try { return EntityType.valueOf(name); }
        catch (IllegalArgumentException exception) { return null; }
    }

    private boolean containsMaterial(List<String> values, Material material) {
        return values.stream().anyMatch(value -> {
            // matchMaterial accepts config names such as "oak_log". An unknown name gives null,
            // which never equals the block's type.
            Material configured = Material.matchMaterial(value);
            return configured == material;
        });
    }

    private boolean containsText(List<String> values, String text) {
        return values.stream().anyMatch(value -> value.equalsIgnoreCase(text));
    }

    private boolean hasCarrier(Player player) {
        return countCarriers(player) > 0;
    }

    /**
     * Counts stack amounts, not slots, so a stack of two carriers counts as 2. getContents covers
     * the whole player inventory.
     */
    private int countCarriers(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (isCarrier(item)) count += Math.max(1, item.getAmount());
        }
        return count;
    }

    /**
     * Only the main hand is used, since placement always starts from the main-hand carrier. A
     * stack loses one, and a single item clears the slot.
     */
    private void removeUsedCarrier(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isCarrier(hand)) return;
        if (hand.getAmount() <= 1) player.getInventory().setItemInMainHand(null);
        else hand.setAmount(hand.getAmount() - 1);
    }

    private boolean isCarrier(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(typeKey, PersistentDataType.STRING);
    }

    private Material getCarrierMaterial() {
        // An unknown or air name logs a warning on every call and falls back to PAPER.
        String configured = getConfig().getString("carrier-item-material", "PAPER");
        Material material = Material.matchMaterial(configured == null ? "PAPER" : configured);
        if (material == null || material.isAir()) {
            getLogger().warning("Invalid carrier-item-material '" + configured + "', using PAPER.");
            return Material.PAPER;
        }
        return material;
    }

    private void applyCarryEffect(Player player) {
        double modifier = getConfig().getDouble("carry-speed-modifier", -0.08);
        // A modifier of zero or above adds no effect. The ambient, no-particle, with-icon slowness
        // lasts for Integer.MAX_VALUE ticks until removeCarryEffect clears it.
        if (modifier < 0.0) {
            // Map the negative speed modifier to a slowness amplifier between 0 and 4.
            int amplifier = Math.max(0, Math.min(4, (int) Math.ceil(Math.abs(modifier) * 12.0) - 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, amplifier, true, false, true));
        }
    }

    private void removeCarryEffect(Player player) {
        // Removes every slowness effect, including one that did not come from carrying.
        player.removePotionEffect(PotionEffectType.SLOWNESS);
    }

    private void removeCarryEffectIfDone(Player player) {
        if (!hasCarrier(player)) removeCarryEffect(player);
    }

    /**
     * Stores profession, type, level, experience and restocks as a small YAML text under
     * villagerDataKey.
     */
    private String serializeVillagerData(Villager villager) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("profession", villager.getProfession().name());
        yaml.set("type", villager.getVillagerType().name());
        yaml.set("level", villager.getVillagerLevel());
        yaml.set("experience", villager.getVillagerExperience());
        yaml.set("restocks-today", villager.getRestocksToday());
        return yaml.saveToString();
    }

    private void restoreVillagerData(Villager villager, String serialized) {
        if (serialized == null || serialized.isBlank()) return;
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // An unknown profession or type name throws inside valueOf and is logged. Setters that
            // already ran before that point stay applied.
            yaml.loadFromString(serialized);
            String type = yaml.getString("type");
            String profession = yaml.getString("profession");
            if (type != null) villager.setVillagerType(Villager.Type.valueOf(type));
            if (profession != null) villager.setProfession(Villager.Profession.valueOf(profession));
            villager.setVillagerLevel(yaml.getInt("level", villager.getVillagerLevel()));
            villager.setVillagerExperience(yaml.getInt("experience", villager.getVillagerExperience()));
            villager.setRestocksToday(yaml.getInt("restocks-today", villager.getRestocksToday()));
        } catch (Exception exception) {
            getLogger().log(Level.WARNING, "Could not restore villager data.", exception);
        }
    }

    /**
     * Each trade is written under recipes.<index>. and count records how many there are. Result
     * and ingredient stacks are written by the YAML serializer as item stacks.
     */
    private String serializeRecipes(List<MerchantRecipe> recipes) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("count", recipes.size());
        for (int index = 0; index < recipes.size(); index++) {
            MerchantRecipe recipe = recipes.get(index);
            String path = "recipes." + index + ".";
            yaml.set(path + "result", recipe.getResult());
            yaml.set(path + "ingredients", recipe.getIngredients());
            yaml.set(path + "uses", recipe.getUses());
            yaml.set(path + "max-uses", recipe.getMaxUses());
            yaml.set(path + "experience-reward", recipe.hasExperienceReward());
            yaml.set(path + "villager-experience", recipe.getVillagerExperience());
            yaml.set(path + "price-multiplier", recipe.getPriceMultiplier());
            yaml.set(path + "demand", recipe.getDemand());
            yaml.set(path + "special-price", recipe.getSpecialPrice());
            yaml.set(path + "ignore-discounts", recipe.shouldIgnoreDiscounts());
        }
        return yaml.saveToString();
    }

    private List<MerchantRecipe> deserializeRecipes(String serialized) {
        // A null or blank text means no trades were stored.
        if (serialized == null || serialized.isBlank()) return Collections.emptyList();
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(serialized);
            List<MerchantRecipe> recipes = new ArrayList<>();
            int count = yaml.getInt("count", 0);
            for (int index = 0; index < count; index++) {
                String path = "recipes." + index + ".";
                ItemStack result = yaml.getItemStack(path + "result");
                // A trade whose result is missing or air is skipped, so fewer trades than count
                // can come back.
                if (result == null || result.getType().isAir()) continue;

                MerchantRecipe recipe = new MerchantRecipe(
                        result,
                        yaml.getInt(path + "uses", 0),
                        yaml.getInt(path + "max-uses", 999999),
                        yaml.getBoolean(path + "experience-reward", true),
                        yaml.getInt(path + "villager-experience", 0),
                        (float) yaml.getDouble(path + "price-multiplier", 0.05),
                        yaml.getInt(path + "demand", 0),
                        yaml.getInt(path + "special-price", 0),
                        yaml.getBoolean(path + "ignore-discounts", false)
                );

                List<?> ingredients = yaml.getList(path + "ingredients", Collections.emptyList());
                for (Object ingredient : ingredients) {
                    // Entries that do not load as item stacks are ignored, so a trade can end up
                    // with fewer ingredients than it had.
                    if (ingredient instanceof ItemStack item) recipe.addIngredient(item);
                }
                recipes.add(recipe);
            }
            return recipes;
        } catch (Exception exception) {
            getLogger().log(Level.WARNING, "Could not restore villager trades.", exception);
            return Collections.emptyList();
        }
    }

    /**
     * Writes the slot count, then one object per slot, with null for empty slots, and
     * Base64-encodes the bytes so they fit in a string key. On failure the logged result is a
     * blank string, which restoreInventory skips.
     */
    private String serializeInventory(Inventory inventory) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             BukkitObjectOutputStream data = new BukkitObjectOutputStream(output)) {
            data.writeInt(inventory.getSize());
            for (ItemStack item : inventory.getContents()) data.writeObject(item);
            return Base64.getEncoder().encodeToString(output.toByteArray());
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "Could not serialize carried block inventory.", exception);
            return "";
        }
    }

    private void restoreInventory(Inventory inventory, String serialized) {
        if (serialized.isBlank()) return;
        try (ByteArrayInputStream input = new ByteArrayInputStream(Base64.getDecoder().decode(serialized));
             BukkitObjectInputStream data = new BukkitObjectInputStream(input)) {
            // The filter is set before the first readObject call, so it applies to every object
            // read from the carrier.
            data.setObjectInputFilter(INVENTORY_FILTER);
            // Reads at most as many slots as the target has. Example: 54 stored slots into a
            // 27-slot inventory restores slots 0 to 26 and leaves the rest unread.
            int size = Math.min(data.readInt(), inventory.getSize());
            for (int slot = 0; slot < size; slot++) {
                Object value = data.readObject();
                // Empty slots come back as null, fail the instanceof check and leave that slot
                // untouched.
                if (value instanceof ItemStack item) inventory.setItem(slot, item);
            }
        } catch (IOException | ClassNotFoundException exception) {
            getLogger().log(Level.WARNING, "Could not restore carried block inventory.", exception);
        }
    }

    /**
     * Lowercases the name, swaps underscores for spaces and capitalises the first character and
     * each character after a space, e.g. RED_BED becomes "Red Bed".
     */
    private String pretty(String key) {
        String lower = key.toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder builder = new StringBuilder(lower.length());
        boolean upper = true;
        for (char c : lower.toCharArray()) {
            builder.append(upper ? Character.toUpperCase(c) : c);
            upper = c == ' ';
        }
        return builder.toString();
    }

    /**
     * Sends the message for the key and plays the sound configured under the same key.
     */
    private void tell(CommandSender sender, String key) {
        messages.send(sender, key);
        sounds.play(sender, key);
    }

    private void tell(CommandSender sender, String key, String placeholder, String value) {
        messages.send(sender, key, placeholder, value);
        sounds.play(sender, key);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument or "help" shows the help message. The command always returns true, so Bukkit
        // never prints its own usage text.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            tell(sender, "help");
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // Reloading needs carryon.reload or carryon.admin. reloadConfig also reloads both
                // services.
                if (!sender.hasPermission("carryon.reload") && !sender.hasPermission("carryon.admin")) {
                    tell(sender, "no-permission");
                    return true;
                }
                reloadConfig();
                tell(sender, "reloaded");
            }
            case "language" -> {
                if (!sender.hasPermission("carryon.language") && !sender.hasPermission("carryon.admin")) {
                    tell(sender, "no-permission");
                    return true;
                }
                // A language is accepted when its file is in the data folder or bundled with the
                // plugin.
                if (args.length < 2 || !languageExists(args[1])) {
                    tell(sender, "language-usage");
                    return true;
                }
                // The language is saved to the config and only the messages are reloaded, since
                // sounds do not depend on it.
                getConfig().set("language", args[1]);
                saveConfig();
                messages.load();
                tell(sender, "language-changed", "%language%", args[1]);
            }
            default -> tell(sender, "unknown-subcommand");
        }
        return true;
    }

    private boolean languageExists(String language) {
        return new File(getDataFolder(), "lang/" + language + ".yml").exists()
                || getResource("lang/" + language + ".yml") != null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are filtered by a case-insensitive prefix, e.g. "RE" suggests "reload".
        if (args.length == 1) return partial(args[0], List.of("help", "reload", "language"));
        if (args.length == 2 && args[0].equalsIgnoreCase("language")) return partial(args[1], List.of("en_us", "de-eu", "fr_fr", "es_es"));
        return Collections.emptyList();
    }

    private List<String> partial(String input, List<String> values) {
        String lower = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * Holds the chosen language file and turns its entries into chat components, using either
     * MiniMessage or legacy ampersand format.
     */
    private static final class MessageService {
        private final CarryOnPaperPlugin plugin;
        private FileConfiguration messages;
        private final MiniMessage miniMessage = MiniMessage.miniMessage();
        private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();

        private MessageService(CarryOnPaperPlugin plugin) {
            this.plugin = plugin;
        }

        /**
         * Falls back to en_us.yml when the chosen file is missing. The bundled file of the same
         * language is set as defaults, and copyDefaults fills keys missing from the user's file in
         * memory.
         */
        private void load() {
            String language = plugin.getConfig().getString("language", "en_us");
            File langDir = new File(plugin.getDataFolder(), "lang");
            if (!langDir.exists()) langDir.mkdirs();
            File langFile = new File(langDir, language + ".yml");
            if (!langFile.exists()) {
                language = "en_us";
                langFile = new File(langDir, "en_us.yml");
            }

            messages = YamlConfiguration.loadConfiguration(langFile);
            InputStream defaultsStream = plugin.getResource("lang/" + language + ".yml");
            if (defaultsStream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));
                messages.setDefaults(defaults);
                messages.options().copyDefaults(true);
            }
        }

        private void send(CommandSender sender, String key) {
            // The prefix defaults to nothing, and a missing key produces a red "Missing message"
            // line naming the key.
            sender.sendMessage(parse(messages.getString("prefix", "") + messages.getString(key, "<red>Missing message: " + key)));
        }

        private void send(CommandSender sender, String key, String placeholder, String value) {
            // The value goes in as plain text after parsing, so a name is never read as markup.
            sender.sendMessage(parse(messages.getString("prefix", "") + messages.getString(key, "<red>Missing message: " + key))
                    .replaceText(text -> text.matchLiteral(placeholder).replacement(value)));
        }

        /**
         * The format is read from the main config on every call, so a format change applies after
         * the next reload without rebuilding the service.
         */
        private Component parse(String input) {
            if (plugin.getConfig().getString("message-format", "minimessage").equalsIgnoreCase("legacy")) {
                return legacy.deserialize(input);
            }
            return miniMessage.deserialize(input);
        }

        /**
         * Used only for carrier names and lore, and always translates ampersand codes whatever
         * message-format says.
         */
        private String color(String input) {
            return ChatColor.translateAlternateColorCodes('&', input);
        }
    }

    /**
     * Plays the sound configured for a message key to a player, reading sounds.yml from the data
     * folder.
     */
    private static final class SoundService {
        private final CarryOnPaperPlugin plugin;
        private FileConfiguration sounds;

        private SoundService(CarryOnPaperPlugin plugin) {
            this.plugin = plugin;
        }

        private void load() {
            sounds = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "sounds.yml"));
        }

        /**
         * Console senders get no sound. A key without its own section uses the default section,
         * and enabled defaults to true.
         */
        private void play(CommandSender sender, String key) {
            if (!(sender instanceof Player player)) return;
            String section = sounds.isConfigurationSection(key) ? key : "default";
            if (!sounds.getBoolean(section + ".enabled", true)) return;

            // The sound name falls back first to default.sound and then to UI_BUTTON_CLICK. An
            // invalid name also ends up as UI_BUTTON_CLICK.
            String configured = sounds.getString(section + ".sound", sounds.getString("default.sound", "UI_BUTTON_CLICK"));
            Sound sound;
            try {
                sound = Sound.valueOf(configured);
            } catch (IllegalArgumentException exception) {
                sound = Sound.UI_BUTTON_CLICK;
            }

            // Volume defaults to 0.55 and pitch to 1.15, and the sound plays at the player's
            // position in the master category.
            float volume = (float) sounds.getDouble(section + ".volume", 0.55D);
            float pitch = (float) sounds.getDouble(section + ".pitch", 1.15D);
            player.playSound(player.getLocation(), sound, SoundCategory.MASTER, volume, pitch);
        }
    }
}
