// Stand-in for the server API: a world of blocks and entities. Blocks are flat until set: STONE
// below y 64, AIR from 64 up.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Both limits are fixed at -64 and 320 for every world here, nether included, whereas Bukkit
     * returns each world's own limits, 0 and 256 for a standard nether.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z, y < 64 ? Material.STONE : Material.AIR));
    }

    /**
     * A chunk is loaded while an online player in this world stands within 8 chunks of it.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Bukkit answers from the chunks the server actually holds, not from the distance to
        // players.
        for (Player player : server.getOnlinePlayers()) {
            Location at = player.getLocation();
            if (at.getWorld() == this && Math.abs((at.getBlockX() >> 4) - chunkX) <= 8 && Math.abs((at.getBlockZ() >> 4) - chunkZ) <= 8) {
                return true;
            }
        }
        return false;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return add(new Entity(type, location), "spawned " + type);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location);
            return add(entity, "spawned " + entity.getType());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
    }

    /**
     * Bukkit's dropItemNaturally adds a small random offset to the position, but here the item
     * lands exactly at the given location.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return add(new Item(location, item), "dropped " + item.getAmount() + " " + item.getType());
    }

    private <T extends Entity> T add(T entity, String what) {
        entities.add(entity);
        // A Bukkit world prints nothing for spawns or drops, but this stub prints a line for each
        // one.
        server.print("[" + name + "] " + what + " at " + entity.getLocation());
        return entity;
    }
}
