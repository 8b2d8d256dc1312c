/*
 * Runs the plugin end to end against the stub Paper API. Each test gets a fresh server folder, a
 * freshly loaded plugin, one world and a sneaking player. Events go through the plugin manager,
 * and the helpers read back whether the plugin cancelled them, what the player heard, and what the
 * world and inventories now hold. The player's heard list records chat lines and sounds as text,
 * so feedback is compared as strings. Values set through plugin.getConfig() apply to the next
 * event, while edited files are read again by enable() or /carryon reload.
 */
package de.weltanex.carryonpaper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarryOnPaperPluginTest {
    /**
     * Sound line the plugin sends after each refusal message. Tests append it to the expected chat
     * text because heard() joins the last two recorded lines.
     */
    static final String REFUSED = " / sound: ENTITY_VILLAGER_NO volume 0.7 pitch 1.0";
    /**
     * JUnit makes a new empty folder for each test. It serves as the server root, so the plugin
     * writes its files under plugins/CarryOnPaper inside it (see file).
     */
    @TempDir
    File server;
    CarryOnPaperPlugin plugin;
    World world;
    Player player;

    /**
     * Runs before each test, and again where a test calls it by hand to act as a restart.
     * Bukkit.reset drops the old plugin manager and world, and loadPlugin enables the plugin on
     * the same folder, so files written earlier are read back. The player sneaks by default
     * because pickups need sneaking (see blockRules).
     */
    @BeforeEach
    void enable() throws Exception {
        Bukkit.reset();
        plugin = (CarryOnPaperPlugin) Bukkit.getPluginManager().loadPlugin(getClass().getClassLoader(), server);
        world = Bukkit.getWorlds().get(0);
        player = new Player("Steve", new Location(world, 0, 64, 0));
        player.setSneaking(true);
    }

    Path file(String path) {
        return server.toPath().resolve("plugins/CarryOnPaper/" + path);
    }

    <T extends Event> T call(T event) throws Exception {
        // Returns the event itself so callers can read its cancelled flag once dispatch is done.
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    boolean click(Block block) throws Exception {
        // A right click with the main hand on the top face. True means the plugin took over the
        // click: it picked up, placed or refused with a message. False means the plugin ignored
        // the click.
        return call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, BlockFace.UP, EquipmentSlot.HAND)).isCancelled();
    }

    boolean use(Entity entity) throws Exception {
        return call(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND)).isCancelled();
    }

    String heard() {
        List<String> heard = player.getHeard();
        // Joins the last two recorded lines, which for most plugin feedback are the chat message
        // and its sound, e.g. "chat: ... / sound: ...". Fewer than two lines fails.
        return heard.get(heard.size() - 2) + " / " + heard.get(heard.size() - 1);
    }

    List<String> run(String command) {
        // Clearing first leaves only this command's output in the returned copy. Dispatch must
        // report true even for denied or unknown subcommands, as the tests below rely on.
        player.getHeard().clear();
        assertTrue(Bukkit.getPluginManager().dispatchCommand(player, command));
        return List.copyOf(player.getHeard());
    }

    Inventory inventory(Block block) {
        // Only container blocks have an InventoryHolder state; any other block fails the cast.
        return ((InventoryHolder) block.getState()).getInventory();
    }

    Block block(int x, Material type) {
        // Every test block lies at y 64, z 0, so x alone picks the spot.
        world.getBlockAt(x, 64, 0).setType(type, true);
        return world.getBlockAt(x, 64, 0);
    }

    Block chest(int x) {
        Block chest = world.getBlockAt(x, 64, 0);
        // Facing east and five diamonds in slot 4 are the markers checked after placing. They show
        // that block data and contents travel with the carrier.
        chest.setBlockData(Bukkit.createBlockData("minecraft:chest[facing=east]"), true);
        inventory(chest).setItem(4, new ItemStack(Material.DIAMOND, 5));
        return chest;
    }

    ItemStack hand() {
        return player.getInventory().getItemInMainHand();
    }

    @Test
    void enableWritesTheFilesAndKeepsEditedOnes() throws Exception {
        for (String path : List.of("config.yml", "sounds.yml", "lang/en_us.yml", "lang/de-eu.yml", "lang/fr_fr.yml", "lang/es_es.yml")) {
            assertTrue(Files.isRegularFile(file(path)), path);
        }
        // A second enable on the same folder must not overwrite a file that was edited.
        Files.writeString(file("sounds.yml"), "x: 1\n");
        enable();
        assertEquals("x: 1\n", Files.readString(file("sounds.yml")));
    }

    @Test
    void migrationBringsAnOldConfigToVersionSix() throws Exception {
        // A file without config-version counts as old. allow-all is forced to false,
        // allow-hostile-in-survival becomes use-whitelist true with the size check off, the
        // message-format key stays, and version 6 plus the carrying defaults are appended.
        Files.writeString(file("config.yml"), "blocks:\n  allow-all: true\nentities:\n  allow-hostile-in-survival: true\nmessage-format: legacy\n");
        enable();
        assertEquals("blocks:\n  allow-all: false\nentities:\n  use-whitelist: true\n  size-check:\n    enabled: false\n"
                + "message-format: legacy\nconfig-version: 6\ncarrying:\n  multiple:\n    enabled: false\n    max-carried: 3\n"
                + "  allow-carriers-in-containers: false\n", Files.readString(file("config.yml")));
        // A file already at version 6 is left byte for byte, even with allow-all true.
        Files.writeString(file("config.yml"), "config-version: 6\nblocks:\n  allow-all: true\n");
        enable();
        assertEquals("config-version: 6\nblocks:\n  allow-all: true\n", Files.readString(file("config.yml")));
    }

    @Test
    void pickUpAndPlaceABlock() throws Exception {
        // Sneaking with empty hands on a chest turns the block to air. The carrier in hand is a
        // chest item with a name and lore for the block, and slowness is at amplifier 0 while
        // carrying.
        Block chest = chest(0);
        assertTrue(click(chest));
        assertEquals(Material.AIR, chest.getType());
        assertEquals(Material.CHEST, hand().getType());
        assertEquals("\u00a76Carried Chest", hand().getItemMeta().getDisplayName());
        assertEquals(List.of("\u00a77Block: \u00a7fCHEST", "\u00a78Right-click a block to place."), hand().getItemMeta().getLore());
        assertEquals(0, player.getPotionEffect(PotionEffectType.SLOWNESS).amplifier());
        assertEquals("chat: [CarryOn] You picked up Chest. / sound: ENTITY_ITEM_PICKUP volume 0.8 pitch 1.0", heard());

        // Placing targets the block above the clicked one (face UP). With stone at 5,65,0 the spot
        // is taken and the plugin refuses; short grass is passable and gets replaced.
        Block target = world.getBlockAt(5, 65, 0);
        target.setType(Material.STONE, true);
        assertTrue(click(block(5, Material.DIRT)));
        assertEquals("chat: [CarryOn] That cannot go there." + REFUSED, heard());
        target.setType(Material.SHORT_GRASS, true);
        click(world.getBlockAt(5, 64, 0));
        assertEquals("minecraft:chest[facing=east]", target.getBlockData().getAsString());
        assertEquals(5, inventory(target).getItem(4).getAmount());
        assertEquals(Material.AIR, hand().getType());
        assertNull(player.getPotionEffect(PotionEffectType.SLOWNESS));
        assertEquals("chat: [CarryOn] You placed Chest. / sound: BLOCK_WOOD_PLACE volume 1.0 pitch 1.0", heard());
        // The stub Block drops whatever a replaced container still holds. An empty drops list
        // therefore shows the diamonds left the chest only inside the carrier.
        assertTrue(world.getDrops().isEmpty());
    }

    Villager villager() {
        Villager villager = (Villager) world.spawnEntity(new Location(world, 3, 64, 3), EntityType.VILLAGER);
        // The name mixes a legacy colour code and a tag, to check that it stays plain text in the
        // carrier name and in messages.
        villager.setCustomName("&a<b>Bob");
        villager.setProfession(Villager.Profession.LIBRARIAN);
        villager.setVillagerLevel(3);
        MerchantRecipe trade = new MerchantRecipe(new ItemStack(Material.EMERALD, 2), 1, 12, true, 5, 0.2f, 0, 0, false);
        trade.addIngredient(new ItemStack(Material.BOOK));
        villager.setRecipes(List.of(trade));
        return villager;
    }

    @Test
    void pickUpAndPlaceEntities() throws Exception {
        // The villager leaves the world, so only the player remains in the entity list. Pickup
        // pitch is 0.8 here versus 1.0 for blocks.
        assertTrue(use(villager()));
        assertEquals(Material.VILLAGER_SPAWN_EGG, hand().getType());
        assertEquals(List.of(player), world.getEntities());
        assertEquals("\u00a76Carried &a<b>Bob", hand().getItemMeta().getDisplayName());
        assertEquals("chat: [CarryOn] You picked up &a<b>Bob. / sound: ENTITY_ITEM_PICKUP volume 0.8 pitch 0.8", heard());
        // Clicking the top of 0,63,0 sets the entity down at the centre of the block above, 0.5
        // 64.0 0.5. It becomes entity index 1, after the player.
        assertTrue(click(world.getBlockAt(0, 63, 0)));
        Villager villager = (Villager) world.getEntities().get(1);
        MerchantRecipe trade = villager.getRecipes().get(0);
        assertEquals("0.5 64.0 0.5 &a<b>Bob LIBRARIAN 3: 2 EMERALD for BOOK, 1 of 12 uses, 0.2", villager.getLocation() + " "
                + villager.getCustomName() + " " + villager.getProfession() + " " + villager.getVillagerLevel() + ": "
                + trade.getResult().getAmount() + " " + trade.getResult().getType() + " for " + trade.getIngredients().get(0).getType()
                + ", " + trade.getUses() + " of " + trade.getMaxUses() + " uses, " + trade.getPriceMultiplier());
        // The set-down message uses the type name, not the custom name used on pickup.
        assertEquals("chat: [CarryOn] You set down Villager. / sound: ENTITY_CHICKEN_EGG volume 1.0 pitch 1.0", heard());

        Ageable pig = (Ageable) world.spawnEntity(new Location(world, 4, 64, 4), EntityType.PIG);
        pig.setBaby();
        pig.setHealth(4.5);
        assertTrue(use(pig));
        assertEquals("\u00a76Carried Pig", hand().getItemMeta().getDisplayName());
        click(world.getBlockAt(0, 63, 0));
        // Index 2 holds the pig, after the player and the re-placed villager. Baby age and 4.5
        // health survive the carry.
        pig = (Ageable) world.getEntities().get(2);
        assertEquals("false 4.5", pig.isAdult() + " " + pig.getHealth());
    }

    @Test
    void blockRules() throws Exception {
        // Without sneaking, the click is ignored rather than cancelled.
        player.setSneaking(false);
        assertFalse(click(chest(0)));
        player.setSneaking(true);
        // Under the default settings, anything in the off hand also stops a pickup.
        player.getInventory().setItemInOffHand(new ItemStack(Material.BREAD));
        assertFalse(click(chest(0)));
        player.getInventory().setItemInOffHand(null);
        // A denied permission is the only rule in this test that cancels the click and tells the
        // player.
        player.setPermission("carryon.carry.blocks", false);
        assertTrue(click(chest(0)));
        assertEquals("chat: [CarryOn] You are not allowed to do that." + REFUSED, heard());
        player.setPermission("carryon.carry.blocks", true);
        // Stone is not carryable by default. allow-all opens ordinary blocks, but bedrock and
        // shulker boxes stay refused.
        assertFalse(click(block(1, Material.STONE)));
        plugin.getConfig().set("blocks.allow-all", true);
        assertFalse(click(block(1, Material.BEDROCK)));
        assertFalse(click(block(1, Material.SHULKER_BOX)));
        // With require-empty-hands off, the stone is picked up and the bread is kept, ending up in
        // slot 1.
        plugin.getConfig().set("require-empty-hands", false);
        player.getInventory().setItemInMainHand(new ItemStack(Material.BREAD));
        assertTrue(click(block(1, Material.STONE)));
        assertEquals(Material.BREAD, player.getInventory().getItem(1).getType());
    }

    @Test
    void entityRules() throws Exception {
        // Creepers are not on the default whitelist, and the rejection is silent.
        Entity creeper = world.spawnEntity(new Location(world, 5, 64, 5), EntityType.CREEPER);
        assertFalse(use(creeper));
        // With the whitelist off and the size check on, minecarts, players and the warden are
        // still refused.
        plugin.getConfig().set("entities.use-whitelist", false);
        plugin.getConfig().set("entities.size-check.enabled", true);
        assertFalse(use(world.spawnEntity(new Location(world, 1, 64, 1), EntityType.MINECART)));
        assertFalse(use(new Player("Alex", new Location(world, 2, 64, 2))));
        assertFalse(use(world.spawnEntity(new Location(world, 4, 64, 4), EntityType.WARDEN)));
        Entity ghast = world.spawnEntity(new Location(world, 3, 64, 3), EntityType.GHAST);
        // Raising only one of the two limits is not enough for the ghast, so both width and height
        // must fit. Setting null removes the key again before the next round.
        for (String roomy : List.of("max-width", "max-height")) {
            plugin.getConfig().set("entities.size-check." + roomy, 9.0);
            assertFalse(use(ghast), roomy);
            plugin.getConfig().set("entities.size-check." + roomy, null);
        }
        // With the whitelist off the creeper becomes carryable, so the missing permission now
        // produces the refusal message.
        player.setPermission("carryon.carry.entities", false);
        assertTrue(use(creeper));
        assertEquals("chat: [CarryOn] You are not allowed to do that." + REFUSED, heard());
        player.setPermission("carryon.carry.entities", true);
        assertTrue(use(creeper));
        assertFalse(world.getEntities().contains(creeper));
    }

    @Test
    void carryLimits() throws Exception {
        click(chest(0));
        // While the player carries one block, even a left click on another is cancelled with a
        // message.
        assertTrue(call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, chest(1), BlockFace.UP, EquipmentSlot.HAND)).isCancelled());
        assertEquals("chat: [CarryOn] You are already carrying something." + REFUSED, heard());
        plugin.getConfig().set("carrying.multiple.enabled", true);
        plugin.getConfig().set("carrying.multiple.max-carried", 2);
        // The carrier moves to slot 9 so the empty-hand rule still passes. That one carrier counts
        // toward max-carried 2: the next pickup is allowed and the third refused, with its message
        // followed by a sound line.
        player.getInventory().setItem(9, hand());
        player.getInventory().setItemInMainHand(null);
        assertTrue(click(chest(1)));
        assertFalse(click(chest(2)));
        assertEquals("chat: [CarryOn] You cannot carry more than 2 at once.", player.getHeard().get(player.getHeard().size() - 2));
        // The bypass permission lifts the limit, and all three carriers stack in slot 9.
        player.setPermission("carryon.bypass.limit", true);
        assertTrue(click(chest(2)));
        assertEquals(3, player.getInventory().getItem(9).getAmount());
    }

    @Test
    void carriersStayInThePlayersInventory() throws Exception {
        click(chest(0));
        // An inventory click while carrying is cancelled unless allow-carriers-in-containers is
        // true.
        assertTrue(call(new InventoryClickEvent(player, 0)).isCancelled());
        plugin.getConfig().set("carrying.allow-carriers-in-containers", true);
        assertFalse(call(new InventoryClickEvent(player, 0)).isCancelled());
        // Dropping the carrier, after emptying the hand, removes the slowness effect.
        ItemStack carrier = hand();
        player.getInventory().setItemInMainHand(null);
        call(new PlayerDropItemEvent(player, () -> carrier));
        assertNull(player.getPotionEffect(PotionEffectType.SLOWNESS));
    }

    @Test
    void helpAndUnknownSubcommand() {
        // No argument shows the same lines as help.
        assertTrue(run("carryon").get(0).startsWith("chat: [CarryOn] Sneak and right-click a block"));
        assertEquals(run("carryon"), run("carryon help"));
        assertEquals("chat: [CarryOn] Unknown subcommand. Try /carryon help.", run("carryon x").get(0));
    }

    @Test
    void reloadAppliesEditedFiles() throws Exception {
        // The plain player lacks the reload permission; op grants it below.
        assertEquals("chat: [CarryOn] You are not allowed to do that.", run("carryon reload").get(0));
        // One reload reads three edits together: the language switch, a French file with its own
        // prefix, and a reloaded sound whose whole-number volume and pitch come back as 1.0 and
        // 2.0.
        Files.writeString(file("config.yml"), Files.readString(file("config.yml")).replace("language: en_us", "language: fr_fr"));
        Files.writeString(file("lang/fr_fr.yml"), "prefix: '> '\nreloaded: 'Fait'\n");
        Files.writeString(file("sounds.yml"), "reloaded:\n  sound: ENTITY_VILLAGER_NO\n  volume: 1\n  pitch: 2\n");
        player.setOp(true);
        assertEquals(List.of("chat: > Fait", "sound: ENTITY_VILLAGER_NO volume 1.0 pitch 2.0"), run("carryon reload"));
    }

    @Test
    void languageCommand() throws Exception {
        // A missing or unlisted code gets the usage line. A successful switch answers in the new
        // language and writes the choice to config.yml.
        assertEquals("chat: [CarryOn] You are not allowed to do that.", run("carryon language de-eu").get(0));
        player.setPermission("carryon.language", true);
        String usage = "chat: [CarryOn] Usage: /carryon language <en_us|de-eu|fr_fr|es_es>";
        assertEquals(usage, run("carryon language").get(0));
        assertEquals(usage, run("carryon language xx").get(0));
        assertEquals("chat: [CarryOn] Sprache auf de-eu gesetzt.", run("carryon language de-eu").get(0));
        assertTrue(Files.readString(file("config.yml")).contains("language: de-eu"));
    }

    @Test
    void tabCompletion() {
        // Completion matches the typed prefix regardless of case, and help takes no arguments.
        assertEquals(List.of("language"), Bukkit.getPluginManager().tabComplete(player, "carryon la"));
        assertEquals(List.of("de-eu"), Bukkit.getPluginManager().tabComplete(player, "carryon language D"));
        assertEquals(List.of(), Bukkit.getPluginManager().tabComplete(player, "carryon help x"));
    }

    @Test
    void messageFormatPrefixAndMissingKeys() throws Exception {
        // A language file outside the usage list is accepted once it exists. Keys it lacks show as
        // Missing message: key, after its prefix.
        Files.writeString(file("lang/pirate.yml"), "prefix: '&6Arr '\n");
        player.setOp(true);
        assertEquals("chat: &6Arr Missing message: language-changed", run("carryon language pirate").get(0));
        // The default format printed &6 as typed and showed no <red>. LEGACY turns &6 into a
        // colour and leaves <red> as text.
        plugin.getConfig().set("message-format", "LEGACY");
        assertEquals("chat: Arr <red>Missing message: unknown-subcommand", run("carryon x").get(0));
    }

    @Test
    void soundFallbacks() throws Exception {
        // The default section sets sound and pitch for events without their own entry, while
        // volume keeps the built-in 0.55. An unknown sound name for help falls back to
        // UI_BUTTON_CLICK at 0.55 and 1.15 instead. enabled false leaves only the chat line.
        Files.writeString(file("sounds.yml"), "default:\n  sound: BLOCK_WOOD_PLACE\n  pitch: 2\nhelp:\n  sound: NO_SUCH_SOUND\n"
                + "unknown-subcommand:\n  enabled: false\n");
        player.setOp(true);
        assertEquals("sound: BLOCK_WOOD_PLACE volume 0.55 pitch 2.0", run("carryon reload").get(1));
        assertEquals("sound: UI_BUTTON_CLICK volume 0.55 pitch 1.15", run("carryon help").get(1));
        assertEquals(1, run("carryon x").size());
    }

    @Test
    void anUnknownCarrierMaterialFallsBackToPaper() throws Exception {
        // With realistic carriers off, the configured material is used, and an unknown name falls
        // back to paper.
        plugin.getConfig().set("use-realistic-carrier-items", false);
        plugin.getConfig().set("carrier-item-material", "NO_SUCH_ITEM");
        click(chest(0));
        assertEquals(Material.PAPER, hand().getType());
    }

    @Test
    void aCarriedInventoryOfOtherClassesIsNotRestored() throws Exception {
        // Stores a count, a File and a diamond, Base64-encoded under the plugin's inventory key on
        // the carrier. Since one entry is not an ItemStack, placing restores none of it: neither
        // this diamond nor the original five.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(2);
            out.writeObject(new File("not-an-item"));
            out.writeObject(new ItemStack(Material.DIAMOND));
        }
        click(chest(0));
        ItemMeta meta = hand().getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "inventory"), PersistentDataType.STRING,
                Base64.getEncoder().encodeToString(bytes.toByteArray()));
        hand().setItemMeta(meta);
        click(world.getBlockAt(0, 63, 0));
        assertTrue(Arrays.stream(inventory(world.getBlockAt(0, 64, 0)).getContents()).allMatch(item -> item == null));
    }
}
