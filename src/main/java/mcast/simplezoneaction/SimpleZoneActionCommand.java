/*
 * Handles the plugin's command and its tab completion. onCommand checks the use permission, then
 * sends the first argument to a handler. Handlers report user errors by throwing
 * IllegalArgumentException with a localized text, which reaches the sender in red, while other
 * runtime failures are logged and answered with a generic message. setZone and the "click" forms
 * only open a selection session for the player, while the coordinate forms save an event straight
 * through ZoneService. The public cancel, handleException, playComplete and lang methods give
 * other callers the same session clearing, error reporting, sound and message formatting.
 */
package mcast.simplezoneaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import mcast.simplezoneaction.selection.SelectionSessionManager;
import mcast.simplezoneaction.selection.SelectionVisualizer;
import mcast.simplezoneaction.zone.ZoneService;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Holds no state of its own beyond the injected services.
 */
public final class SimpleZoneActionCommand implements CommandExecutor, TabCompleter {
    /**
     * Zone names are 1 to 64 ASCII letters, digits, underscores or hyphens, the first a letter or
     * digit, as ZoneService requires.
     */
    private static final Pattern SAFE_ZONE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,63}");
    private final SimpleZoneActionPlugin plugin;
    private final ZoneService zones;
    private final SelectionSessionManager sessions;
    private final SelectionVisualizer visualizer;
    private final PermissionService permissions;
    private final LanguageService language;

    public SimpleZoneActionCommand(SimpleZoneActionPlugin plugin, ZoneService zones, SelectionSessionManager sessions, SelectionVisualizer visualizer, PermissionService permissions, LanguageService language) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.zones = Objects.requireNonNull(zones, "zones");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.visualizer = Objects.requireNonNull(visualizer, "visualizer");
        this.permissions = Objects.requireNonNull(permissions, "permissions");
        this.language = Objects.requireNonNull(language, "language");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check runs first and throws, so a sender without permission sees neither
        // the help nor any subcommand.
        try {
            requireUse(sender);
            if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
                sendHelp(sender);
                return true;
            }
            // Matching is case-insensitive, so the camelCase names offered by tab completion, such
            // as "setZone", reach the lowercase cases.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "reload" -> handleReload(sender);
                case "listzones" -> handleListZones(sender);
                case "deletezone" -> handleDeleteZone(sender, args);
                case "setzone" -> handleSetZone(sender, args);
                case "setzoneevent" -> handleSetZoneEvent(sender, args);
                case "cancel" -> handleCancel(sender);
                // The label is passed on so the message can show the alias the sender actually
                // typed.
                default -> lang(sender, "command.unknown", "label", label);
            }
        } catch (IllegalArgumentException exception) {
            msg(sender, "&c" + exception.getMessage());
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Command error: " + exception.getMessage());
            lang(sender, "command.error");
        }
        // Always returns true, so the platform never prints a usage line of its own.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without use permission get no suggestions at all.
        if (!permissions.canUse(sender)) return Collections.emptyList();
        if (args.length == 1) {
            // Admin-only subcommands are offered only to admins, matching the help output.
            List<String> values = new ArrayList<>(List.of("help", "setZone", "listZones", "setZoneEvent", "cancel"));
            if (permissions.canAdmin(sender)) {
                values.add("reload");
                values.add("deleteZone");
            }
            return filterPrefix(values, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Two arguments means the second word, the zone name, is being typed.
        if (("deletezone".equals(sub) || "setzoneevent".equals(sub)) && args.length == 2) {
            return filterPrefix(zones.getZoneNames(), args[1]);
        }
        if ("setzoneevent".equals(sub) && args.length == 3) {
            return filterPrefix(List.of("GIVE", "SPAWN_MONSTER", "SPAWN_TNT"), args[2]);
        }
        if ("setzoneevent".equals(sub) && args.length == 4) {
            // For example, "setZoneEvent arena give d" has four arguments; "give" is upper-cased
            // to GIVE, so item names starting with "d" are suggested.
            return switch (args[2].toUpperCase(Locale.ROOT)) {
                case "GIVE" -> filterPrefix(itemMaterialNames(), args[3]);
                case "SPAWN_MONSTER" -> filterPrefix(livingEntityNames(), args[3]);
                case "SPAWN_TNT" -> filterPrefix(List.of("click"), args[3]);
                default -> Collections.emptyList();
            };
        }
        // Only the "click" keyword is suggested after the monster type; coordinates get no
        // suggestions.
        if ("setzoneevent".equals(sub) && args.length == 5 && "SPAWN_MONSTER".equalsIgnoreCase(args[2])) {
            return filterPrefix(List.of("click"), args[4]);
        }
        return Collections.emptyList();
    }

    /**
     * When no session is active, only the message is sent; announce set to false clears silently.
     */
    public void cancel(Player player, boolean announce) {
        if (!sessions.active(player.getUniqueId())) {
            if (announce) lang(player, "selection.nothing-to-cancel");
            return;
        }
        sessions.clear(player.getUniqueId());
        visualizer.clearActionBar(player);
        if (announce) lang(player, "selection.cancelled");
    }

    /**
     * Shows user errors to the sender and logs other errors, in the same way onCommand's catch
     * blocks do.
     */
    public void handleException(CommandSender sender, RuntimeException exception) {
        if (exception instanceof IllegalArgumentException) {
            msg(sender, "&c" + exception.getMessage());
        } else {
            plugin.getLogger().warning("Selection error: " + exception.getMessage());
            lang(sender, "command.error");
        }
    }

    public void playComplete(Player player) {
        // The configured name is upper-cased, so "entity_experience_orb_pickup" also works.
        String raw = plugin.getConfig().getString("selection.complete-sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        try {
            player.playSound(player.getLocation(), Sound.valueOf(raw.toUpperCase(Locale.ROOT)), 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        }
    }

    public void lang(CommandSender sender, String key, Object... placeholders) {
        msg(sender, language.text(key, placeholders));
    }

    private void handleReload(CommandSender sender) {
        // Selections are cleared before the plugin state reloads, and the visualizer reloads
        // afterwards.
        requireAdmin(sender);
        visualizer.clearAllSelections();
        plugin.reloadPluginState();
        visualizer.reload();
        lang(sender, "command.reloaded");
    }

    private void handleListZones(CommandSender sender) {
        List<ZoneService.Zone> loaded = zones.getZones();
        if (loaded.isEmpty()) {
            lang(sender, "zones.empty");
            return;
        }
        lang(sender, "zones.header");
        for (ZoneService.Zone zone : loaded) {
            // Each zone is one message, with its bounds and the name of its event type as
            // placeholders.
            lang(sender, "zones.item", "name", zone.getName(), "world", zone.getWorldName(), "minX", zone.getMinX(), "minY", zone.getMinY(), "minZ", zone.getMinZ(), "maxX", zone.getMaxX(), "maxY", zone.getMaxY(), "maxZ", zone.getMaxZ(), "event", zone.getEvent().type().name());
        }
    }

    private void handleDeleteZone(CommandSender sender, String[] args) {
        requireAdmin(sender);
        // The form is exactly "deleteZone <name>", and the name is checked before ZoneService sees
        // it.
        if (args.length != 2) throw new IllegalArgumentException(language.text("usage.delete-zone"));
        validateZoneName(args[1]);
        if (zones.deleteZone(args[1])) {
            lang(sender, "zones.deleted", "zone", args[1]);
        } else {
            // A false result from deleteZone gets a separate message instead of the deleted one.
            lang(sender, "zones.runtime-removed");
        }
    }

    private void handleSetZone(CommandSender sender, String[] args) {
        // Only players can select a zone, since the session is keyed by the player's UUID.
        if (!(sender instanceof Player player)) throw new IllegalArgumentException(language.text("error.player-only"));
        if (args.length != 2) throw new IllegalArgumentException(language.text("usage.set-zone"));
        String zoneName = args[1].trim();
        validateZoneName(zoneName);
        sessions.startZone(player.getUniqueId(), zoneName);
        lang(player, "selection.zone-started", "zone", zoneName);
        lang(player, "selection.zone-instructions");
    }

    private void handleSetZoneEvent(CommandSender sender, String[] args) {
        if (args.length < 3) throw new IllegalArgumentException(language.text("usage.set-event"));
        String zoneName = args[1];
        validateZoneName(zoneName);
        // Called only so an unknown zone fails before any event arguments are parsed; the result
        // is not used here.
        zones.requireExistingZone(zoneName);
        switch (args[2].toUpperCase(Locale.ROOT)) {
            case "GIVE" -> handleGive(sender, args, zoneName);
            case "SPAWN_MONSTER" -> handleSpawnMonster(sender, args, zoneName);
            case "SPAWN_TNT" -> handleSpawnTnt(sender, args, zoneName);
            default -> throw new IllegalArgumentException(language.text("error.invalid-event"));
        }
    }

    private void handleGive(CommandSender sender, String[] args, String zoneName) {
        // Exactly five arguments: "setZoneEvent arena GIVE diamond 3" saves DIAMOND with amount 3.
        if (args.length != 5) throw new IllegalArgumentException(language.text("usage.give"));
        Material material = parseMaterial(args[3]);
        int amount = parsePositiveInt(args[4], "amount");
        zones.setZoneEvent(zoneName, ZoneService.ZoneEventData.give(material, amount));
        lang(sender, "event.give-saved", "zone", zoneName, "material", material.name(), "amount", amount);
    }

    private void handleSpawnMonster(CommandSender sender, String[] args, String zoneName) {
        if (args.length < 5) throw new IllegalArgumentException(language.text("usage.spawn-monster"));
        // The type is parsed before the form is chosen, so an invalid monster is rejected in both
        // forms.
        EntityType type = parseEntityType(args[3]);
        // "setZoneEvent arena SPAWN_MONSTER zombie click" opens a session in which the player
        // picks the spawn point.
        if (args.length == 5 && "click".equalsIgnoreCase(args[4])) {
            if (!(sender instanceof Player player)) throw new IllegalArgumentException(language.text("error.player-only-click"));
            sessions.startSpawn(player.getUniqueId(), zoneName, ZoneService.ZoneEventType.SPAWN_MONSTER, type);
            lang(player, "selection.spawn-started", "zone", zoneName, "event", "SPAWN_MONSTER");
            lang(player, "selection.spawn-instructions");
            return;
        }
        // The coordinate form needs x, y and z at the fifth to seventh arguments, seven in total.
        if (args.length != 7) throw new IllegalArgumentException(language.text("usage.spawn-monster"));
        ZoneService.SpawnTarget target = coordinateTarget(sender, zoneName, args, 4);
        zones.setZoneEvent(zoneName, ZoneService.ZoneEventData.spawnMonster(type, target));
        lang(sender, "event.spawn-monster-saved", "zone", zoneName, "entity", type.name());
    }

    private void handleSpawnTnt(CommandSender sender, String[] args, String zoneName) {
        // TNT takes no type argument, so "click" is the fourth argument and the coordinates start
        // at index 3, six arguments in all.
        if (args.length == 4 && "click".equalsIgnoreCase(args[3])) {
            if (!(sender instanceof Player player)) throw new IllegalArgumentException(language.text("error.player-only-click"));
            sessions.startSpawn(player.getUniqueId(), zoneName, ZoneService.ZoneEventType.SPAWN_TNT, null);
            lang(player, "selection.spawn-started", "zone", zoneName, "event", "SPAWN_TNT");
            lang(player, "selection.spawn-instructions");
            return;
        }
        if (args.length != 6) throw new IllegalArgumentException(language.text("usage.spawn-tnt"));
        ZoneService.SpawnTarget target = coordinateTarget(sender, zoneName, args, 3);
        zones.setZoneEvent(zoneName, ZoneService.ZoneEventData.spawnTnt(target));
        lang(sender, "event.spawn-tnt-saved", "zone", zoneName);
    }

    private void handleCancel(CommandSender sender) {
        if (!(sender instanceof Player player)) throw new IllegalArgumentException(language.text("error.player-only"));
        cancel(player, true);
    }

    /**
     * Block coordinates are centred horizontally: 10 64 -3 becomes 10.5, 64, -2.5. The world is
     * always the zone's world. A player's current yaw and pitch are stored, while the console
     * stores 0 for both.
     */
    private ZoneService.SpawnTarget coordinateTarget(CommandSender sender, String zoneName, String[] args, int start) {
        int x = parseInt(args[start], "x");
        int y = parseInt(args[start + 1], "y");
        int z = parseInt(args[start + 2], "z");
        ZoneService.Zone zone = zones.requireExistingZone(zoneName);
        float yaw = sender instanceof Player player ? player.getYaw() : 0.0f;
        float pitch = sender instanceof Player player ? player.getPitch() : 0.0f;
        return new ZoneService.SpawnTarget(zone.getWorldName(), x + 0.5d, y, z + 0.5d, yaw, pitch);
    }

    private void validateZoneName(String zoneName) {
        // The whole name must match, so "arena_1" passes while "_arena" and "a b" fail.
        if (!SAFE_ZONE_NAME.matcher(zoneName).matches()) {
            throw new IllegalArgumentException(language.text("error.invalid-zone-name"));
        }
    }

    private Material parseMaterial(String value) {
        try {
            // valueOf throws for unknown names, and the throw below for AIR or non-item materials
            // lands in the same catch. Every failure therefore gives the invalid-material message
            // with the input as typed.
            Material material = Material.valueOf(value.trim().toUpperCase(Locale.ROOT));
            if (material == Material.AIR || !material.isItem()) throw new IllegalArgumentException();
            return material;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(language.text("error.invalid-material", "value", value));
        }
    }

    private EntityType parseEntityType(String value) {
        try {
            EntityType type = EntityType.valueOf(value.trim().toUpperCase(Locale.ROOT));
            // Only living types that can be spawned are accepted: "zombie" gives ZOMBIE, but a
            // non-living type such as ARROW is refused.
            if (!type.isSpawnable() || !type.isAlive()) throw new IllegalArgumentException();
            return type;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(language.text("error.invalid-entity", "value", value));
        }
    }

    private int parsePositiveInt(String value, String field) {
        int parsed = parseInt(value, field);
        // Zero and negative amounts are refused.
        if (parsed <= 0) throw new IllegalArgumentException(language.text("error.positive-number", "name", field));
        return parsed;
    }

    private int parseInt(String value, String field) {
        try {
            // A leading sign is allowed, but decimals such as "1.5" and values beyond the int
            // range throw and become the invalid-number message.
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(language.text("error.invalid-number", "name", field, "value", value));
        }
    }

    private void requireUse(CommandSender sender) {
        if (!permissions.canUse(sender)) throw new IllegalArgumentException(language.text("error.no-permission"));
    }

    private void requireAdmin(CommandSender sender) {
        if (!permissions.canAdmin(sender)) throw new IllegalArgumentException(language.text("error.no-admin-permission"));
    }

    private void sendHelp(CommandSender sender) {
        lang(sender, "help.header");
        lang(sender, "help.set-zone");
        lang(sender, "help.list-zones");
        lang(sender, "help.set-give");
        lang(sender, "help.set-monster");
        lang(sender, "help.set-tnt");
        lang(sender, "help.cancel");
        // Admin entries appear only for admins, matching tab completion.
        if (permissions.canAdmin(sender)) {
            lang(sender, "help.delete-zone");
            lang(sender, "help.reload");
        }
    }

    private void msg(CommandSender sender, String text) {
        // The prefix is read on every message, so a changed config applies after reload; its "&"
        // colour codes are converted together with the text.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&bMcast SimpleZoneAction&8] &r");
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(prefix + text));
    }

    private List<String> filterPrefix(Collection<String> values, String prefix) {
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        // Matching and sorting both ignore case, null entries are dropped, and an empty prefix
        // keeps every value.
        return values.stream().filter(Objects::nonNull).filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized)).sorted(String::compareToIgnoreCase).toList();
    }

    private List<String> itemMaterialNames() {
        List<String> result = new ArrayList<>();
        for (Material material : Material.values()) {
            // AIR and non-item materials are excluded, matching what parseMaterial accepts; the
            // list is rebuilt on each call.
            if (material.isItem() && material != Material.AIR) result.add(material.name());
        }
        return result;
    }

    private List<String> livingEntityNames() {
        List<String> result = new ArrayList<>();
        for (EntityType entityType : EntityType.values()) {
            // Uses the same spawnable and living filter as parseEntityType.
            if (entityType.isSpawnable() && entityType.isAlive()) result.add(entityType.name());
        }
        return result;
    }
}
