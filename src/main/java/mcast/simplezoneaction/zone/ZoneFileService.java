/*
 * Stores each zone as its own YAML file in a zones folder under the plugin's data folder, named by
 * ZoneService.normalizeKey of the zone name plus .yml. The constructor creates the folder.
 * saveZone writes the corners and event keys, loadZones reads every .yml file back through
 * readZone, readEvent and readTarget, and deleteZone removes one file. Every value is read through
 * required as text and then parsed, so a missing or unparsable value throws, and loadZones turns
 * that into a logged skip of just that file. The folder, fixed at construction, is the only state.
 */
package mcast.simplezoneaction.zone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps one YAML file per zone in the zones/ folder of the plugin's data folder.
 */
public final class ZoneFileService {
    private final JavaPlugin plugin;
    private final File folder;

    public ZoneFileService(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.folder = new File(plugin.getDataFolder(), "zones");
        // Creating the folder at construction lets saveZone write without checking for it. A
        // folder that cannot be made stops construction with IllegalStateException.
        ensureStorage();
    }

    public void ensureStorage() {
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Cannot create zones folder: " + folder.getAbsolutePath());
        }
    }

    /**
     * Zones are built through the Zone and ZoneEventData checks. A file that cannot be read or
     * built is logged and skipped, and the others still load.
     */
    public List<ZoneService.Zone> loadZones() {
        List<ZoneService.Zone> zones = new ArrayList<>();
        // The filter is case-sensitive, so a file ending in .YML is not read. listFiles gives null
        // when the folder is not a readable directory, and the next line turns that into an empty
        // loop.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        for (File file : files == null ? new File[0] : files) {
            try {
                // YamlConfiguration.loadConfiguration logs a file it cannot read or parse and
                // returns an empty configuration, so such a file fails later in required with
                // "missing name".
                zones.add(readZone(YamlConfiguration.loadConfiguration(file)));
            } catch (RuntimeException exception) {
                // RuntimeException covers the IllegalArgumentException from required or an enum
                // valueOf, the NumberFormatException from the parse calls, and whatever the
                // ZoneService constructors throw. For example, a file holding only name and world
                // is skipped with "missing min.x".
                plugin.getLogger().warning("Skipping zone file " + file.getName() + ": " + exception.getMessage());
            }
        }
        return zones;
    }

    /**
     * The file is named by the normalized zone name, so "Spawn" replaces the file of "spawn".
     */
    public void saveZone(ZoneService.Zone zone) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", zone.getName());
        yaml.set("world", zone.getWorldName());
        yaml.set("min.x", zone.getMinX());
        yaml.set("min.y", zone.getMinY());
        yaml.set("min.z", zone.getMinZ());
        yaml.set("max.x", zone.getMaxX());
        yaml.set("max.y", zone.getMaxY());
        yaml.set("max.z", zone.getMaxZ());
        ZoneService.ZoneEventData event = zone.getEvent();
        yaml.set("event.type", event.type().name());
        // Material and amount are written together, and only when a material is set. readEvent
        // asks for them only when the type is GIVE.
        if (event.material() != null) {
            yaml.set("event.material", event.material().name());
            yaml.set("event.amount", event.amount());
        }
        if (event.entityType() != null) {
            yaml.set("event.entity", event.entityType().name());
        }
        ZoneService.SpawnTarget target = event.spawnTarget();
        if (target != null) {
            yaml.set("event.target.world", target.worldName());
            yaml.set("event.target.x", target.x());
            yaml.set("event.target.y", target.y());
            yaml.set("event.target.z", target.z());
            yaml.set("event.target.yaw", target.yaw());
            yaml.set("event.target.pitch", target.pitch());
        }
        File file = file(zone.getName());
        try {
            yaml.save(file);
        } catch (IOException exception) {
            // The IOException is rethrown unchecked with the path, so callers of saveZone have no
            // checked exception to handle.
            throw new IllegalStateException("Cannot save zone file " + file.getAbsolutePath() + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns false when the zone has no file.
     */
    public boolean deleteZone(String zoneName) {
        File file = file(zoneName);
        if (!file.exists()) {
            return false;
        }
        if (!file.delete()) {
            throw new IllegalStateException("Cannot delete zone file " + file.getAbsolutePath());
        }
        return true;
    }

    private File file(String zoneName) {
        return new File(folder, ZoneService.normalizeKey(zoneName) + ".yml");
    }

    private ZoneService.Zone readZone(YamlConfiguration yaml) {
        return new ZoneService.Zone(required(yaml, "name"), required(yaml, "world"),
                Integer.parseInt(required(yaml, "min.x")), Integer.parseInt(required(yaml, "min.y")), Integer.parseInt(required(yaml, "min.z")),
                Integer.parseInt(required(yaml, "max.x")), Integer.parseInt(required(yaml, "max.y")), Integer.parseInt(required(yaml, "max.z")),
                readEvent(yaml));
    }

    private ZoneService.ZoneEventData readEvent(YamlConfiguration yaml) {
        // valueOf needs the exact upper-case constant name and throws IllegalArgumentException
        // otherwise. The switch expression has no default, so it compiles only while it names
        // every ZoneEventType constant.
        return switch (ZoneService.ZoneEventType.valueOf(required(yaml, "event.type"))) {
            case NONE -> ZoneService.ZoneEventData.none();
            case GIVE -> ZoneService.ZoneEventData.give(Material.valueOf(required(yaml, "event.material")), Integer.parseInt(required(yaml, "event.amount")));
            case SPAWN_MONSTER -> ZoneService.ZoneEventData.spawnMonster(EntityType.valueOf(required(yaml, "event.entity")), readTarget(yaml));
            case SPAWN_TNT -> ZoneService.ZoneEventData.spawnTnt(readTarget(yaml));
        };
    }

    private ZoneService.SpawnTarget readTarget(YamlConfiguration yaml) {
        return new ZoneService.SpawnTarget(required(yaml, "event.target.world"),
                Double.parseDouble(required(yaml, "event.target.x")), Double.parseDouble(required(yaml, "event.target.y")), Double.parseDouble(required(yaml, "event.target.z")),
                Float.parseFloat(required(yaml, "event.target.yaw")), Float.parseFloat(required(yaml, "event.target.pitch")));
    }

    /**
     * Values are read as text, so a missing field fails here instead of reading as 0.
     */
    private static String required(YamlConfiguration yaml, String path) {
        // getString turns a stored number into its text, so "min.x: 1" becomes "1" for
        // Integer.parseInt and "x: 5.5" becomes "5.5" for Double.parseDouble.
        String value = yaml.getString(path);
        if (value == null) {
            throw new IllegalArgumentException("missing " + path);
        }
        return value;
    }
}
