// Stand-in for the server API: an entity of some type at a location.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Bukkit declares Entity an interface; this stub is a class storing type and location.
 */
public class Entity {
    private final EntityType type;
    private final UUID uniqueId;
    protected Location location;

    public Entity(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    protected Entity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public float getYaw() {
        return location.getYaw();
    }

    public float getPitch() {
        return location.getPitch();
    }
}
