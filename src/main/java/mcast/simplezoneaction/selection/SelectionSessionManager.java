/*
 * Holds each player's in-progress selection in one of two maps keyed by player UUID: zone
 * sessions, which collect a first corner, and spawn sessions, which carry the zone name, event
 * type and entity type. Both start methods clear the player first, so a player has at most one
 * session across the two maps, and active reports whether either holds one. The maps are
 * ConcurrentHashMaps, read by the visualizer's timer and changed by the listener and command.
 */
package mcast.simplezoneaction.selection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mcast.simplezoneaction.zone.ZoneService;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public final class SelectionSessionManager {
    private final Map<UUID, ZoneSelectionSession> zones = new ConcurrentHashMap<>();
    private final Map<UUID, SpawnSelectionSession> spawns = new ConcurrentHashMap<>();

    public void startZone(UUID playerId, String zoneName) {
        // Clearing first replaces any older session of either kind, which is what lets callers
        // treat zone and spawn as mutually exclusive.
        clear(playerId);
        zones.put(playerId, new ZoneSelectionSession(zoneName));
    }

    public void startSpawn(UUID playerId, String zoneName, ZoneService.ZoneEventType eventType, EntityType entityType) {
        clear(playerId);
        spawns.put(playerId, new SpawnSelectionSession(zoneName, eventType, entityType));
    }

    public ZoneSelectionSession zone(UUID playerId) {
        return zones.get(playerId);
    }

    public SpawnSelectionSession spawn(UUID playerId) {
        return spawns.get(playerId);
    }

    public boolean active(UUID playerId) {
        return zones.containsKey(playerId) || spawns.containsKey(playerId);
    }

    public void clear(UUID playerId) {
        zones.remove(playerId);
        spawns.remove(playerId);
    }

    public void clearAll() {
        zones.clear();
        spawns.clear();
    }

    public static final class ZoneSelectionSession {
        private final String zoneName;
        /**
         * Null until the first click; the listener uses null to tell the first click from the
         * second.
         */
        private Location pos1;

        private ZoneSelectionSession(String zoneName) {
            this.zoneName = zoneName;
        }

        public String zoneName() {
            return zoneName;
        }

        public Location pos1() {
            return pos1;
        }

        public void setPos1(Location pos1) {
            // Stores a clone so later changes to the caller's Location do not move the saved
            // corner; a null argument throws NullPointerException.
            this.pos1 = pos1.clone();
        }
    }

    public record SpawnSelectionSession(String zoneName, ZoneService.ZoneEventType eventType, EntityType entityType) {
    }
}
