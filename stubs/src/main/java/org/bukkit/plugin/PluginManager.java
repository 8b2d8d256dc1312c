// Stand-in of the Paper API.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    private record Handler(Listener listener, Method method, EventHandler settings) { }

    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(ClassLoader loader, File serverFolder) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        ((Map<String, ?>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(label -> commands.put(label, new PluginCommand(label)));
        ((Map<String, Map<String, ?>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, settings) -> permissionDefaults.put(permission, String.valueOf(settings.get("default"))));
        plugin.init(name, new File(serverFolder, "plugins/" + name), loader, commands);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    public boolean hasDefaultPermission(String permission, boolean op) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        return value.equals("true") || value.equals("op") && op || value.equals("not op") && !op;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null) handlers.add(new Handler(listener, method, settings));
        }
        handlers.sort(Comparator.comparing((Handler handler) -> handler.settings().priority()));
    }

    public void callEvent(Event event) throws ReflectiveOperationException {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)
                    && !(handler.settings().ignoreCancelled() && event.isCancelled())) {
                // A throwing handler aborts dispatch here with InvocationTargetException; Bukkit
                // logs the error and goes on to the next handler.
                handler.method().invoke(handler.listener(), event);
            }
        }
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0]);
        // Returns what the command returns; Bukkit's dispatch returns true for any command it
        // finds.
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
