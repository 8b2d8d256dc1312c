// Stand-in of the Paper API.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private TabExecutor executor;
    private TabExecutor completer;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(TabExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabExecutor completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Skips Bukkit's permission check and the usage message on false.
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }
}
