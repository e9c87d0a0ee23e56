// Stand-in for the server API: online players, worlds, commands, the plugin manager and the
// scheduler. Every line the server shows goes to one output.
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Consumer<String> output;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(Consumer<String> output) {
        this.output = output;
        world("world");
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Stand-in only: the world of that name, made when absent. */
    public World world(String name) {
        return worlds.computeIfAbsent(name, key -> new World(this, key));
    }

    /** Stand-in only: the command map that the loader fills from plugin.yml. */
    public Map<String, PluginCommand> commands() {
        return commands;
    }

    /** Stand-in only: the online players by name. */
    public Map<String, Player> players() {
        return players;
    }

    /** Stand-in only: one line of output. */
    public void print(String line) {
        output.accept(line);
    }
}
