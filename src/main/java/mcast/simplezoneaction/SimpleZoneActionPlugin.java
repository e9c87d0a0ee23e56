/*
 * Bukkit entry point that builds and wires the plugin's services. onEnable first copies the
 * default config and bundled language and readme files into the data folder, then creates the
 * language, permission, zone-file and zone services, loads all zones, and builds the session
 * manager and visualizer, which reads config and starts its timer in its constructor. One command
 * object is both executor and tab completer for "zoneaction", and the listener shares the same
 * zones, sessions, visualizer and command instances. reloadPluginState re-reads config, language,
 * storage and zones; onDisable stops the visualizer and clears ZoneService's player cache.
 */
package mcast.simplezoneaction;

import java.io.File;

import mcast.simplezoneaction.selection.SelectionSessionManager;
import mcast.simplezoneaction.selection.SelectionVisualizer;
import mcast.simplezoneaction.zone.ZoneFileService;
import mcast.simplezoneaction.zone.ZoneService;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimpleZoneActionPlugin extends JavaPlugin {
    private ZoneFileService zoneFiles;
    private ZoneService zones;
    private LanguageService language;
    private SelectionSessionManager sessions;
    private SelectionVisualizer visualizer;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveResourceIfMissing("language/en.yml");
        saveResourceIfMissing("language/cz.yml");
        saveResourceIfMissing("README_Mcast-SimpleZoneAction.txt");
        saveResourceIfMissing("README_Mcast-SimpleZoneAction_cs.txt");

        language = new LanguageService(this);
        PermissionService permissions = new PermissionService(this);
        zoneFiles = new ZoneFileService(this);
        zones = new ZoneService(this, zoneFiles);
        // Zones are loaded before the command and listener exist, so no event or command sees an
        // unloaded zone list.
        zones.reloadAll();
        sessions = new SelectionSessionManager();
        visualizer = new SelectionVisualizer(this, sessions, permissions, language);

        SimpleZoneActionCommand command = new SimpleZoneActionCommand(this, zones, sessions, visualizer, permissions, language);
        PluginCommand pluginCommand = getCommand("zoneaction");
        // Throwing here aborts enabling, so the listener is never registered without its command.
        if (pluginCommand == null) {
            throw new IllegalStateException("Command 'zoneaction' is not defined in plugin.yml");
        }
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        getServer().getPluginManager().registerEvents(new SimpleZoneActionListener(this, zones, sessions, visualizer, command, permissions), this);
        getLogger().info("Mcast - SimpleZoneAction enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks cover onDisable running after onEnable failed before these fields were
        // set.
        if (visualizer != null) {
            visualizer.shutdown();
        }
        if (zones != null) {
            zones.clearPlayerCache();
        }
        getLogger().info("Mcast - SimpleZoneAction disabled.");
    }

    public void reloadPluginState() {
        reloadConfig();
        language.reload();
        zoneFiles.ensureStorage();
        zones.reloadAll();
    }

    public LanguageService getLanguageService() {
        return language;
    }

    /**
     * saveResource warns when the file already exists and throws when the jar lacks the resource;
     * checking both first avoids each case and never overwrites a file the server owner edited.
     */
    private void saveResourceIfMissing(String path) {
        File file = new File(getDataFolder(), path);
        if (!file.exists() && getResource(path) != null) {
            saveResource(path, false);
        }
    }
}
