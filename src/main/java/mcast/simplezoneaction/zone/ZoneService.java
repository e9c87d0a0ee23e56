/*
 * Keeps an in-memory index of cuboid zones loaded through ZoneFileService and fires a zone's
 * configured event (give items, spawn a living entity, or spawn primed TNT) when a player walks
 * into a different zone. Every change (create or replace, delete, set or clear an event) validates
 * the data, writes it through the file service, then calls reloadAll, which rebuilds every map
 * from storage and drops all per-player state. Location lookups go through a chunk index: each
 * zone is listed under every 16x16 column its X/Z bounds touch, and the smallest matching zone
 * wins. Player tracking maps a UUID to the normalized key of the zone it stands in, and a cooldown
 * map keyed by player and zone suppresses repeat events. Size, give and cooldown limits are read
 * from the plugin config each time they are needed.
 */
package mcast.simplezoneaction.zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ZoneService {
    /**
     * One letter or digit followed by up to 63 letters, digits, underscores or hyphens, so names
     * are 1 to 64 characters with no spaces.
     */
    private static final Pattern SAFE_ZONE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,63}");
    /**
     * 2304 items, a ceiling that maxGiveAmount applies however high the config value is.
     */
    private static final int ABSOLUTE_MAX_GIVE_AMOUNT = 36 * 64;

    // Where zones overlap, the smallest one wins.
    private static final Comparator<Zone> ZONE_PRIORITY = Comparator
            .comparingLong(Zone::getVolume)
            .thenComparingInt(Zone::getEdgeLengthSum)
            .thenComparing(zone -> zone.getName().toLowerCase(Locale.ROOT));

    private final JavaPlugin plugin;
    private final ZoneFileService zoneFileService;

    /**
     * Keyed by normalizeKey of the zone name, so names differing only in case or surrounding
     * spaces share one entry and the later put replaces the earlier.
     */
    private final Map<String, Zone> zonesByName = new ConcurrentHashMap<>();
    /**
     * Chunk key to every zone whose X/Z bounds touch that column; the chunk key carries no world,
     * so zones from different worlds can share a list.
     */
    private final Map<Long, List<Zone>> zonesByChunk = new ConcurrentHashMap<>();
    /**
     * Absence of an entry means the player was last seen outside every zone.
     */
    private final Map<UUID, String> playerCurrentZone = new ConcurrentHashMap<>();
    /**
     * Value is the epoch-millisecond time until which that player's event in that zone is
     * suppressed.
     */
    private final Map<PlayerZoneKey, Long> eventCooldowns = new ConcurrentHashMap<>();

    public ZoneService(JavaPlugin plugin, ZoneFileService zoneFileService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.zoneFileService = Objects.requireNonNull(zoneFileService, "zoneFileService");
    }

    /**
     * Clears all four maps before loading, so a player already inside a zone fires its event again
     * on the next block change, with no cooldown left to stop it.
     */
    public synchronized void reloadAll() {
        zonesByName.clear();
        zonesByChunk.clear();
        playerCurrentZone.clear();
        eventCooldowns.clear();

        for (Zone zone : zoneFileService.loadZones()) {
            try {
                // A zone that fails validation is logged and skipped so one bad entry does not
                // abort the whole load.
                validateZone(zone);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Ignoring unsafe zone '" + zone.getName()
                        + "': " + exception.getMessage());
                continue;
            }

            zonesByName.put(normalizeKey(zone.getName()), zone);

            // The arithmetic shift floors toward negative infinity: x = -1 gives chunk -1, x = 15
            // gives 0 and x = 16 gives 1; Y is not indexed because a chunk is a full column.
            int minChunkX = zone.getMinX() >> 4;
            int maxChunkX = zone.getMaxX() >> 4;
            int minChunkZ = zone.getMinZ() >> 4;
            int maxChunkZ = zone.getMaxZ() >> 4;

            // Bounded by the edge-length check: a 256-block edge from x = 8 to x = 263 spans
            // chunks 0 through 16, 17 columns.
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    long key = chunkKey(chunkX, chunkZ);
                    zonesByChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(zone);
                }
            }
        }

        // Each list is left in priority order after the rebuild, though findZoneAt still compares
        // candidates itself.
        for (List<Zone> zones : zonesByChunk.values()) {
            zones.sort(ZONE_PRIORITY);
        }
    }

    /**
     * Validates the incoming zone, carries over the existing event when the replacement has none,
     * then validates the merged result, because a kept spawn target may lie in a different world
     * from the new bounds and would be rejected here before anything is saved.
     */
    public synchronized Zone createOrReplaceZone(Zone zone) {
        validateZone(zone);
        Zone existing = zonesByName.get(normalizeKey(zone.getName()));
        Zone stored = mergeReplacement(existing, zone);
        validateZone(stored);

        zoneFileService.saveZone(stored);
        reloadAll();
        // Returns the instance rebuilt by reloadAll rather than the local object; this throws if
        // the saved zone did not come back from storage.
        return requireExistingZone(stored.getName());
    }

    public synchronized boolean deleteZone(String zoneName) {
        String safeName = requireZoneName(zoneName, "zoneName");
        Zone existing = zonesByName.get(normalizeKey(safeName));
        // Passes the stored spelling of the name when the zone is known, so a request in different
        // case still names the same file entry.
        boolean fileDeleted = zoneFileService.deleteZone(existing == null ? safeName : existing.getName());
        // Reloads whether or not the file service reported a deletion; the returned flag is only
        // the file service's result.
        reloadAll();
        return fileDeleted;
    }

    public synchronized Zone setZoneEvent(String zoneName, ZoneEventData eventData) {
        Zone zone = requireExistingZone(zoneName);
        // Validated against the current zone, so a spawn target in another world is refused before
        // saving.
        validateEvent(zone, Objects.requireNonNull(eventData, "eventData"));

        Zone updated = zone.withEvent(eventData);
        zoneFileService.saveZone(updated);
        reloadAll();
        // Returns the locally built zone, not the instance reloadAll puts in the map.
        return updated;
    }

    public synchronized Zone clearZoneEvent(String zoneName) {
        return setZoneEvent(zoneName, ZoneEventData.none());
    }

    /**
     * Null or blank names are treated as absent; other names are only normalized, not checked
     * against the name pattern.
     */
    public Optional<Zone> getZone(String zoneName) {
        if (zoneName == null || zoneName.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(zonesByName.get(normalizeKey(zoneName)));
    }

    public Zone requireExistingZone(String zoneName) {
        return getZone(zoneName)
                .orElseThrow(() -> new IllegalArgumentException("Zone '" + zoneName + "' does not exist."));
    }

    /**
     * A sorted, unmodifiable snapshot; later reloads do not change an already returned list.
     */
    public List<Zone> getZones() {
        List<Zone> result = new ArrayList<>(zonesByName.values());
        result.sort(Comparator.comparing(zone -> zone.getName().toLowerCase(Locale.ROOT)));
        return Collections.unmodifiableList(result);
    }

    public List<String> getZoneNames() {
        List<String> names = new ArrayList<>();
        for (Zone zone : getZones()) {
            names.add(zone.getName());
        }
        return Collections.unmodifiableList(names);
    }

    public Optional<Zone> findZoneAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }

        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        long key = chunkKey(chunkX, chunkZ);

        // Candidates share only the X/Z chunk column; contains also checks the world name and Y
        // range.
        List<Zone> candidates = zonesByChunk.get(key);
        if (candidates == null || candidates.isEmpty()) {
            return Optional.empty();
        }

        // Picks the minimum by ZONE_PRIORITY: a point inside both a 10x10x10 zone (volume 1000)
        // and a 5x5x5 zone (volume 125) resolves to the 125-block zone.
        Zone best = null;
        for (Zone zone : candidates) {
            if (!zone.contains(location)) {
                continue;
            }
            if (best == null || ZONE_PRIORITY.compare(zone, best) < 0) {
                best = zone;
            }
        }
        return Optional.ofNullable(best);
    }

    public void handlePlayerMove(Player player, Location from, Location to) {
        if (player == null || to == null || to.getWorld() == null) {
            return;
        }

        // Movement within one block in the same world, such as turning the head, returns before
        // any lookup.
        if (from != null
                && Objects.equals(from.getWorld(), to.getWorld())
                && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }

        Zone currentZone = findZoneAt(to).orElse(null);
        String newZoneKey = currentZone == null ? null : normalizeKey(currentZone.getName());
        String previousZoneKey = playerCurrentZone.get(player.getUniqueId());

        // Staying in the same zone does nothing, so an event fires once per entry rather than on
        // every step.
        if (Objects.equals(previousZoneKey, newZoneKey)) {
            return;
        }

        // Leaving all zones only forgets the zone; no event runs on exit.
        if (newZoneKey == null) {
            playerCurrentZone.remove(player.getUniqueId());
            return;
        }

        // Moving straight from one zone into another records the new zone and fires its event.
        playerCurrentZone.put(player.getUniqueId(), newZoneKey);
        executeZoneEntry(player, currentZone);
    }

    public void handlePlayerQuit(UUID playerId) {
        if (playerId == null) {
            return;
        }
        playerCurrentZone.remove(playerId);
        // Drops every cooldown for the player, so rejoining and re-entering a zone can fire its
        // event at once.
        eventCooldowns.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    public void clearPlayerCache() {
        playerCurrentZone.clear();
        eventCooldowns.clear();
    }

    /**
     * Public and does not check that the player is inside the zone, so callers can trigger an
     * event directly; the cooldown still applies.
     */
    public void executeZoneEntry(Player player, Zone zone) {
        if (player == null || zone == null) {
            return;
        }

        ZoneEventData event = zone.getEvent();
        if (event == null || event.type() == ZoneEventType.NONE) {
            return;
        }

        long now = System.currentTimeMillis();
        PlayerZoneKey cooldownKey = new PlayerZoneKey(player.getUniqueId(), normalizeKey(zone.getName()));
        Long cooldownUntil = eventCooldowns.get(cooldownKey);
        // With a 5000 ms cooldown set at now = 1000, the stored value is 6000: entry at 5999 is
        // skipped and entry at 6000 runs, since equality does not block.
        if (cooldownUntil != null && cooldownUntil > now) {
            return;
        }

        boolean executed = switch (event.type()) {
            case GIVE -> executeGive(player, event);
            case SPAWN_MONSTER -> executeSpawnMonster(player, zone, event);
            case SPAWN_TNT -> executeSpawnTnt(player, zone, event);
            case NONE -> false;
        };

        // The cooldown is only recorded after a successful event, so a failed spawn, for instance
        // in an unloaded chunk, may run again on the next entry.
        if (executed) {
            long cooldownMillis = eventCooldownMillis();
            if (cooldownMillis > 0L) {
                eventCooldowns.put(cooldownKey, saturatedAdd(now, cooldownMillis));
            }
        }
    }

    /**
     * Rechecks material and amount at run time because the give limit is read from config now and
     * may have dropped since the zone was saved.
     */
    private boolean executeGive(Player player, ZoneEventData event) {
        Material material = event.material();
        int amount = event.amount();
        if (material == null || material == Material.AIR) {
            plugin.getLogger().warning("Invalid GIVE event material for player " + player.getName());
            return false;
        }
        if (!material.isItem()) {
            plugin.getLogger().warning("Material is not an item for GIVE event: " + material);
            return false;
        }
        int maximum = maxGiveAmount();
        if (amount <= 0 || amount > maximum) {
            plugin.getLogger().warning("Invalid GIVE event amount: " + amount);
            return false;
        }

        // Splits the amount into full stacks: 100 of a 64-stack item gives batches of 64 and 36,
        // and a 16-stack item gives six of 16 and one of 4; the floor of 1 keeps the loop finite.
        int stackSize = Math.max(1, material.getMaxStackSize());
        int remaining = amount;
        while (remaining > 0) {
            int batch = Math.min(stackSize, remaining);
            ItemStack item = new ItemStack(material, batch);
            // addItem returns what did not fit, which is dropped at the player's feet so nothing
            // is lost when the inventory is full.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            if (!leftover.isEmpty()) {
                World world = player.getWorld();
                Location dropLocation = player.getLocation();
                for (ItemStack stack : leftover.values()) {
                    world.dropItemNaturally(dropLocation, stack);
                }
            }
            remaining -= batch;
        }

        applyEffects(player, ZoneEventType.GIVE);
        return true;
    }

    private boolean executeSpawnMonster(Player player, Zone zone, ZoneEventData event) {
        EntityType entityType = event.entityType();
        SpawnTarget target = event.spawnTarget();
        if (entityType == null) {
            plugin.getLogger().warning("Missing entityType for SPAWN_MONSTER event.");
            return false;
        }
        // Only entity types that are both spawnable and alive are allowed.
        if (!entityType.isSpawnable() || !entityType.isAlive()) {
            plugin.getLogger().warning("EntityType is not valid for SPAWN_MONSTER: " + entityType);
            return false;
        }
        if (target == null) {
            plugin.getLogger().warning("Missing spawn target for SPAWN_MONSTER event.");
            return false;
        }

        Location location = resolveSpawnLocation(zone, target, true);
        if (location == null) {
            plugin.getLogger().warning("Unsafe spawn target for SPAWN_MONSTER in zone '" + zone.getName() + "'.");
            return false;
        }

        // A null result or a runtime exception from spawning counts as failure, so no effects are
        // shown and no cooldown is set.
        try {
            Entity spawned = location.getWorld().spawnEntity(location, entityType);
            if (spawned == null) {
                return false;
            }

            applyEffects(player, ZoneEventType.SPAWN_MONSTER);
            return true;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not spawn " + entityType + " for zone '"
                    + zone.getName() + "': " + exception.getMessage());
            return false;
        }
    }

    private boolean executeSpawnTnt(Player player, Zone zone, ZoneEventData event) {
        SpawnTarget target = event.spawnTarget();
        if (target == null) {
            plugin.getLogger().warning("Missing spawn target for SPAWN_TNT event.");
            return false;
        }

        Location location = resolveSpawnLocation(zone, target, false);
        if (location == null) {
            plugin.getLogger().warning("Unsafe spawn target for SPAWN_TNT in zone '" + zone.getName() + "'.");
            return false;
        }

        try {
            TNTPrimed tnt = location.getWorld().spawn(location, TNTPrimed.class);
            if (tnt == null) {
                return false;
            }

            // 80 ticks is four seconds at the normal 20 ticks per second.
            tnt.setFuseTicks(80);
            applyEffects(player, ZoneEventType.SPAWN_TNT);
            return true;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not spawn TNT for zone '"
                    + zone.getName() + "': " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns null, meaning do not spawn, when the target world differs from the zone's, the world
     * is not loaded, Y is outside the world's height range, the chunk is not loaded, or the block
     * at the target is solid.
     */
    private Location resolveSpawnLocation(Zone zone, SpawnTarget target, boolean needsHeadroom) {
        if (!zone.getWorldName().equals(target.worldName())) {
            return null;
        }
        Location location = target.toLocation(plugin);
        World world = location == null ? null : location.getWorld();
        if (world == null || location.getY() < world.getMinHeight() || location.getY() >= world.getMaxHeight()) {
            return null;
        }
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        // Checked so an event never spawns into a chunk that is not already loaded.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return null;
        }

        Block feet = location.getBlock();
        if (!feet.isPassable()) {
            return null;
        }
        // Monsters also need a passable block above: with a max height of 320 and target Y of
        // 319.5, the feet block is 319 and 319 + 1 >= 320 fails, while TNT at the same spot is
        // allowed.
        if (needsHeadroom
                && (feet.getY() + 1 >= world.getMaxHeight()
                || !feet.getRelative(0, 1, 0).isPassable())) {
            return null;
        }
        return location;
    }

    private void applyEffects(Player player, ZoneEventType eventType) {
        if (player == null || eventType == null) {
            return;
        }

        // For GIVE the keys live under effects.give, for SPAWN_MONSTER under
        // effects.spawn_monster, and so on.
        String path = "effects." + eventType.name().toLowerCase(Locale.ROOT);

        boolean titlesEnabled = plugin.getConfig().getBoolean(path + ".title.enabled", false);
        // Titles and sounds are both off unless enabled in config; & in the texts becomes the
        // section-sign colour prefix.
        if (titlesEnabled) {
            String title = colorize(plugin.getConfig().getString(path + ".title.title", ""));
            String subtitle = colorize(plugin.getConfig().getString(path + ".title.subtitle", ""));
            int fadeIn = plugin.getConfig().getInt(path + ".title.fadeIn", 5);
            int stay = plugin.getConfig().getInt(path + ".title.stay", 30);
            int fadeOut = plugin.getConfig().getInt(path + ".title.fadeOut", 10);
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }

        boolean soundEnabled = plugin.getConfig().getBoolean(path + ".sound.enabled", false);
        if (soundEnabled) {
            String soundName = plugin.getConfig().getString(path + ".sound.name", "");
            float volume = (float) plugin.getConfig().getDouble(path + ".sound.volume", 1.0D);
            float pitch = (float) plugin.getConfig().getDouble(path + ".sound.pitch", 1.0D);

            try {
                // The configured name is trimmed and upper-cased before lookup; an unknown name is
                // logged and the sound skipped without stopping the event.
                Sound sound = Sound.valueOf(soundName.trim().toUpperCase(Locale.ROOT));
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Invalid sound in config: " + soundName);
            }
        }
    }

    /**
     * Called on load and before every save; throws IllegalArgumentException on any failed rule,
     * and a null event is rejected here.
     */
    private void validateZone(Zone zone) {
        Objects.requireNonNull(zone, "zone");
        requireZoneName(zone.getName(), "zone.name");
        requireName(zone.getWorldName(), "zone.worldName");

        long maxVolume = maxZoneVolume();
        long maxEdge = maxZoneEdgeLength();
        validateGeometry(zone, maxVolume, maxEdge);
        validateEvent(zone, Objects.requireNonNull(zone.getEvent(), "zone.event"));
    }

    /**
     * Sizes are inclusive, so minX 0 and maxX 9 is 10 blocks; long arithmetic keeps extreme int
     * bounds from overflowing, and limits below 1 are treated as 1.
     */
    static void validateGeometry(Zone zone, long maxVolume, long maxEdgeLength) {
        Objects.requireNonNull(zone, "zone");
        long sizeX = (long) zone.getMaxX() - zone.getMinX() + 1L;
        long sizeY = (long) zone.getMaxY() - zone.getMinY() + 1L;
        long sizeZ = (long) zone.getMaxZ() - zone.getMinZ() + 1L;
        long safeMaxEdge = Math.max(1L, maxEdgeLength);
        if (sizeX > safeMaxEdge || sizeY > safeMaxEdge || sizeZ > safeMaxEdge) {
            throw new IllegalArgumentException("zone edge length exceeds " + safeMaxEdge + ".");
        }
        // With the defaults of 256 per edge and 262144 volume, a 256x256x4 zone is exactly at the
        // limit and 256x256x5 is refused.
        long safeMaxVolume = Math.max(1L, maxVolume);
        if (zone.getVolume() > safeMaxVolume) {
            throw new IllegalArgumentException("zone volume " + zone.getVolume()
                    + " exceeds " + safeMaxVolume + ".");
        }
    }

    private void validateEvent(Zone zone, ZoneEventData event) {
        switch (event.type()) {
            // NONE needs no fields and always passes.
            case NONE -> {
            }
            case GIVE -> {
                // Mirrors the run-time checks in executeGive, which still repeats them because
                // config can change.
                if (event.material() == null || event.material() == Material.AIR || !event.material().isItem()) {
                    throw new IllegalArgumentException("GIVE material is not a usable item.");
                }
                if (event.amount() <= 0 || event.amount() > maxGiveAmount()) {
                    throw new IllegalArgumentException("GIVE amount must be between 1 and "
                            + maxGiveAmount() + ".");
                }
            }
            case SPAWN_MONSTER -> {
                if (event.entityType() == null
                        || !event.entityType().isSpawnable()
                        || !event.entityType().isAlive()) {
                    throw new IllegalArgumentException("SPAWN_MONSTER entity is not a living spawnable entity.");
                }
                validateTargetWorld(zone, event.spawnTarget());
            }
            case SPAWN_TNT -> validateTargetWorld(zone, event.spawnTarget());
        }
    }

    /**
     * World names are compared exactly and case-sensitively; both Zone and SpawnTarget trim them
     * on construction.
     */
    static void validateTargetWorld(Zone zone, SpawnTarget target) {
        if (target == null) {
            throw new IllegalArgumentException("Spawn target is missing.");
        }
        if (!zone.getWorldName().equals(target.worldName())) {
            throw new IllegalArgumentException("Spawn target must be in the same world as its zone.");
        }
    }

    /**
     * Keeps the old event only when the replacement has none and the old one is real, so redrawing
     * the bounds of an item-giving zone keeps its give event, while a replacement with its own
     * event wins; name, world and bounds always come from the replacement.
     */
    static Zone mergeReplacement(Zone existing, Zone replacement) {
        if (existing == null
                || replacement.getEvent().type() != ZoneEventType.NONE
                || existing.getEvent().type() == ZoneEventType.NONE) {
            return replacement;
        }
        return replacement.withEvent(existing.getEvent());
    }

    private long maxZoneVolume() {
        // Default 262144 blocks, never below 1.
        return Math.max(1L, plugin.getConfig().getLong("selection.max-volume", 262_144L));
    }

    private long maxZoneEdgeLength() {
        // Default 256 blocks per edge, never below 1.
        return Math.max(1L, plugin.getConfig().getLong("selection.max-edge-length", 256L));
    }

    private int maxGiveAmount() {
        // Clamped to 1 through 2304, default 64.
        return Math.max(1, Math.min(ABSOLUTE_MAX_GIVE_AMOUNT,
                plugin.getConfig().getInt("safety.max-give-amount", 64)));
    }

    private long eventCooldownMillis() {
        double seconds = plugin.getConfig().getDouble("safety.event-cooldown-seconds", 5.0D);
        // NaN, infinite, zero or negative seconds give 0, which disables the cooldown.
        if (!Double.isFinite(seconds) || seconds <= 0.0D) {
            return 0L;
        }
        // Converts seconds to milliseconds, for example 2.5 to 2500; the min caps very large
        // values before the cast.
        return (long) Math.min(Long.MAX_VALUE, seconds * 1_000D);
    }

    /**
     * Adds without wrapping: a sum beyond Long.MAX_VALUE is clamped to it, so an expiry never
     * turns negative.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * X goes in the high 32 bits and Z in the low 32; the mask stops a negative Z from
     * sign-extending over X, so (1, -1) gives 0x00000001FFFFFFFF rather than all ones.
     */
    private static long chunkKey(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) | (chunkZ & 0xffffffffL);
    }

    /**
     * Throws NullPointerException on null; callers check for null or blank first.
     */
    static String normalizeKey(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the value unchanged; the pattern already forbids surrounding spaces.
     */
    static String requireZoneName(String value, String field) {
        String name = requireName(value, field);
        if (!SAFE_ZONE_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException(field
                    + " must contain only A-Z, a-z, 0-9, _ or - (maximum 64 characters).");
        }
        return name;
    }

    /**
     * Rejects null and whitespace-only values and returns the value untrimmed.
     */
    private static String requireName(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is empty.");
        }
        return value;
    }

    private static String colorize(String input) {
        return input == null ? "" : input.replace('&', '\u00A7');
    }

    public enum ZoneEventType {
        NONE,
        GIVE,
        SPAWN_MONSTER,
        SPAWN_TNT
    }

    /**
     * An immutable inclusive block cuboid; the constructor sorts each pair of corners, so min 10
     * and max 0 are stored as 0 and 10, and a null event becomes NONE.
     */
    public static final class Zone {
        private final String name;
        private final String worldName;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int maxX;
        private final int maxY;
        private final int maxZ;
        private final ZoneEventData event;

        public Zone(String name,
                    String worldName,
                    int minX,
                    int minY,
                    int minZ,
                    int maxX,
                    int maxY,
                    int maxZ,
                    ZoneEventData event) {
            this.name = requireZoneName(name, "name");
            this.worldName = requireName(worldName, "worldName").trim();
            this.minX = Math.min(minX, maxX);
            this.minY = Math.min(minY, maxY);
            this.minZ = Math.min(minZ, maxZ);
            this.maxX = Math.max(minX, maxX);
            this.maxY = Math.max(minY, maxY);
            this.maxZ = Math.max(minZ, maxZ);
            this.event = Objects.requireNonNullElse(event, ZoneEventData.none());
        }

        public String getName() {
            return name;
        }

        public String getWorldName() {
            return worldName;
        }

        public int getMinX() {
            return minX;
        }

        public int getMinY() {
            return minY;
        }

        public int getMinZ() {
            return minZ;
        }

        public int getMaxX() {
            return maxX;
        }

        public int getMaxY() {
            return maxY;
        }

        public int getMaxZ() {
            return maxZ;
        }

        public ZoneEventData getEvent() {
            return event;
        }

        /**
         * Uses floored block coordinates and inclusive bounds, so a zone from 0 to 9 contains x =
         * 9.99 but not x = 10.
         */
        public boolean contains(Location location) {
            if (location == null || location.getWorld() == null) {
                return false;
            }
            if (!worldName.equals(location.getWorld().getName())) {
                return false;
            }

            int x = location.getBlockX();
            int y = location.getBlockY();
            int z = location.getBlockZ();

            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }

        /**
         * Inclusive volume that saturates instead of wrapping: edges of 2^32 blocks overflow the
         * product and return Long.MAX_VALUE, which sorts such a zone last and fails the volume
         * check.
         */
        public long getVolume() {
            long dx = (long) maxX - minX + 1L;
            long dy = (long) maxY - minY + 1L;
            long dz = (long) maxZ - minZ + 1L;
            try {
                return Math.multiplyExact(Math.multiplyExact(dx, dy), dz);
            } catch (ArithmeticException ignored) {
                return Long.MAX_VALUE;
            }
        }

        /**
         * Sums differences rather than sizes, so a single-block zone gives 0; used only to break
         * volume ties.
         */
        public int getEdgeLengthSum() {
            long sum = ((long) maxX - minX) + ((long) maxY - minY) + ((long) maxZ - minZ);
            return (int) Math.min(Integer.MAX_VALUE, sum);
        }

        /**
         * Goes back through the constructor, so the name is validated again and a null event
         * becomes NONE.
         */
        public Zone withEvent(ZoneEventData newEvent) {
            return new Zone(name, worldName, minX, minY, minZ, maxX, maxY, maxZ, newEvent);
        }
    }

    /**
     * Built only through the factories, each setting just the fields its type uses and leaving the
     * rest null or 0.
     */
    public static final class ZoneEventData {
        private final ZoneEventType type;
        private final Material material;
        private final int amount;
        private final EntityType entityType;
        private final SpawnTarget spawnTarget;

        private ZoneEventData(ZoneEventType type,
                              Material material,
                              int amount,
                              EntityType entityType,
                              SpawnTarget spawnTarget) {
            this.type = Objects.requireNonNull(type, "type");
            this.material = material;
            this.amount = amount;
            this.entityType = entityType;
            this.spawnTarget = spawnTarget;
        }

        public static ZoneEventData none() {
            return new ZoneEventData(ZoneEventType.NONE, null, 0, null, null);
        }

        /**
         * Checks only non-AIR and a positive amount; whether the material is an item and the upper
         * amount limit are checked by validateEvent.
         */
        public static ZoneEventData give(Material material, int amount) {
            Objects.requireNonNull(material, "material");
            if (material == Material.AIR) {
                throw new IllegalArgumentException("GIVE material cannot be AIR.");
            }
            if (amount <= 0) {
                throw new IllegalArgumentException("GIVE amount must be positive.");
            }
            return new ZoneEventData(ZoneEventType.GIVE, material, amount, null, null);
        }

        public static ZoneEventData spawnMonster(EntityType entityType, SpawnTarget target) {
            Objects.requireNonNull(entityType, "entityType");
            Objects.requireNonNull(target, "target");
            return new ZoneEventData(ZoneEventType.SPAWN_MONSTER, null, 0, entityType, target);
        }

        public static ZoneEventData spawnTnt(SpawnTarget target) {
            Objects.requireNonNull(target, "target");
            return new ZoneEventData(ZoneEventType.SPAWN_TNT, null, 0, null, target);
        }

        public ZoneEventType type() {
            return type;
        }

        public Material material() {
            return material;
        }

        public int amount() {
            return amount;
        }

        public EntityType entityType() {
            return entityType;
        }

        public SpawnTarget spawnTarget() {
            return spawnTarget;
        }
    }

    /**
     * A stored spawn point whose world name is trimmed and whose coordinates and rotation must all
     * be finite.
     */
    public static final class SpawnTarget {
        private final String worldName;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;

        public SpawnTarget(String worldName, double x, double y, double z, float yaw, float pitch) {
            this.worldName = requireName(worldName, "worldName").trim();
            if (!Double.isFinite(x)
                    || !Double.isFinite(y)
                    || !Double.isFinite(z)
                    || !Float.isFinite(yaw)
                    || !Float.isFinite(pitch)) {
                throw new IllegalArgumentException("Spawn target contains non-finite coordinates or rotation.");
            }
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        /**
         * Throws if the location or its world is null.
         */
        public static SpawnTarget fromLocation(Location location) {
            Objects.requireNonNull(location, "location");
            World world = Objects.requireNonNull(location.getWorld(), "location.world");
            return new SpawnTarget(world.getName(), location.getX(), location.getY(), location.getZ(),
                    location.getYaw(), location.getPitch());
        }

        public String worldName() {
            return worldName;
        }

        public double x() {
            return x;
        }

        public double y() {
            return y;
        }

        public double z() {
            return z;
        }

        public float yaw() {
            return yaw;
        }

        public float pitch() {
            return pitch;
        }

        /**
         * Returns null when the server has no world of that name.
         */
        public Location toLocation(JavaPlugin plugin) {
            World world = plugin.getServer().getWorld(worldName);
            if (world == null) {
                return null;
            }
            return new Location(world, x, y, z, yaw, pitch);
        }
    }

    /**
     * Record equality on both fields makes one cooldown entry per player and normalized zone key.
     */
    private record PlayerZoneKey(UUID playerId, String zoneKey) {
    }
}
