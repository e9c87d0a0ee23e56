// Stand-in for the server API: a few monsters and animals, the player and some non-living types.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE(true, true),
    SKELETON(true, true),
    CREEPER(true, true),
    COW(true, true),
    PIG(true, true),
    PLAYER(false, true),
    TNT(true, false),
    ITEM(false, false);

    private final boolean spawnable;
    private final boolean alive;

    EntityType(boolean spawnable, boolean alive) {
        this.spawnable = spawnable;
        this.alive = alive;
    }

    public boolean isSpawnable() {
        return spawnable;
    }

    public boolean isAlive() {
        return alive;
    }
}
