// Stand-in for the server API: an online player. What the player is sent is printed through the
// server's output, so the console and tests read it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;

public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> permissions = new HashSet<>();
    private final Map<Particle, Integer> particles = new TreeMap<>();
    private boolean op;
    private Block target;

    public Player(Server server, String name, boolean op, Location location) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), location);
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendActionBar(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        server.print("[" + name + " action bar] " + (text.isEmpty() ? "(cleared)" : text));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + " title] " + plainLegacy(title) + " | " + plainLegacy(subtitle));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + " sound] " + sound);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra);
    }

    /**
     * The block under the crosshair (see setTarget) when it is not AIR, in this world and within
     * the distance of its centre.
     */
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode mode) {
        if (target == null || target.getType() == Material.AIR || target.getWorld() != getWorld()
                || location.distanceSquared(target.getLocation().add(0.5, 0.5, 0.5)) > maxDistance * maxDistance) {
            return null;
        }
        return new RayTraceResult(target);
    }

    /** Stand-in only: moves the player without any event; the console fires them. */
    public void teleport(Location location) {
        this.location = location.clone();
    }

    /** Stand-in only: the block under the crosshair, or null. */
    public void setTarget(Block target) {
        this.target = target;
    }

    /** Stand-in only: the permission nodes granted. */
    public Set<String> permissions() {
        return permissions;
    }

    /** Stand-in only: the particles received since the last call, by type. */
    public Map<Particle, Integer> takeParticles() {
        Map<Particle, Integer> taken = new TreeMap<>(particles);
        particles.clear();
        return taken;
    }

    private static String plainLegacy(String text) {
        return PlainTextComponentSerializer.plainText().serialize(LegacyComponentSerializer.legacySection().deserialize(text));
    }
}
