/*
 * Draws particle previews and action-bar prompts for active selection sessions, and provides the
 * ray-trace targeting the listener also uses. The constructor loads settings from config and then
 * starts a timer that runs tick every 2 server ticks. Each tick, for every online player with a
 * session, it highlights the targeted block and, for a zone session whose first corner is in the
 * same world, the anchor block and the cuboid's wireframe, then refreshes the action-bar prompt.
 * Particles are sent per viewer, only to the session owner and to players passing canAdmin, within
 * the visible radius. shutdown cancels the timer and clears every session.
 */
package mcast.simplezoneaction.selection;

import java.util.Locale;
import java.util.Objects;

import mcast.simplezoneaction.LanguageService;
import mcast.simplezoneaction.PermissionService;
import mcast.simplezoneaction.SimpleZoneActionPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class SelectionVisualizer {
    private final SimpleZoneActionPlugin plugin;
    private final SelectionSessionManager sessions;
    private final PermissionService permissions;
    private final LanguageService language;
    /**
     * Handle from runTaskTimer, kept so shutdown can cancel it.
     */
    private final BukkitTask task;
    private Particle particle;
    private float particleSize;
    private double particleStep;
    /**
     * Kept squared so it can be compared with distanceSquared directly; 0 turns the distance check
     * off.
     */
    private double visibleRadiusSquared;
    private int previewMaxPoints;
    private Color selectionColor;
    private Color anchorColor;

    public SelectionVisualizer(SimpleZoneActionPlugin plugin, SelectionSessionManager sessions, PermissionService permissions, LanguageService language) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.permissions = Objects.requireNonNull(permissions, "permissions");
        this.language = Objects.requireNonNull(language, "language");
        reload();
        // Delay and period are both 2 ticks; settings are loaded first so the first tick has them.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 2L, 2L);
    }

    /**
     * Each value is clamped: particle size to at least 0.1, step to at least 0.2, point budget to
     * at least 48 and radius to at least 0. A radius of 64 is stored as 4096, and a negative
     * radius becomes 0, meaning no distance limit.
     */
    public void reload() {
        particle = parseParticle(plugin.getConfig().getString("selection.particle", "DUST"));
        particleSize = (float) Math.max(0.1D, plugin.getConfig().getDouble("selection.particle-size", 1.0D));
        particleStep = Math.max(0.2D, plugin.getConfig().getDouble("selection.particle-step", 0.4D));
        previewMaxPoints = Math.max(48, plugin.getConfig().getInt("selection.preview-max-points", 1200));
        double radius = Math.max(0.0D, plugin.getConfig().getDouble("selection.visible-radius-blocks", 64.0D));
        visibleRadiusSquared = radius * radius;
        selectionColor = parseColor("selection.color", Color.fromRGB(80, 220, 255));
        anchorColor = parseColor("selection.anchor-color", Color.fromRGB(255, 190, 0));
    }

    public void shutdown() {
        task.cancel();
        clearAllSelections();
    }

    /**
     * Action bars are cleared before the maps are wiped, because afterwards active would report
     * false for everyone.
     */
    public void clearAllSelections() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (sessions.active(player.getUniqueId())) {
                clearActionBar(player);
            }
        }
        sessions.clearAll();
    }

    public Block getTargetBlock(Player player) {
        // The range is read from config on each call and is at least 1; fluids are ignored, so the
        // ray passes through water and lava. Returns null when no block is hit within range.
        int range = Math.max(1, plugin.getConfig().getInt("selection.range", 20));
        RayTraceResult result = player.rayTraceBlocks(range, FluidCollisionMode.NEVER);
        return result == null ? null : result.getHitBlock();
    }

    public void clearActionBar(Player player) {
        player.sendActionBar(Component.empty());
    }

    /**
     * The action bar is re-sent on every tick, which keeps the prompt on screen while the session
     * lasts.
     */
    private void tick() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            SelectionSessionManager.ZoneSelectionSession zone = sessions.zone(player.getUniqueId());
            if (zone != null) {
                renderZone(player, zone);
            }
            SelectionSessionManager.SpawnSelectionSession spawn = sessions.spawn(player.getUniqueId());
            if (spawn != null) {
                renderSpawn(player, spawn);
            }
        }
    }

    private void renderZone(Player player, SelectionSessionManager.ZoneSelectionSession session) {
        Block target = getTargetBlock(player);
        if (target != null) {
            Location current = target.getLocation();
            spawnBlockHighlight(player, current, selectionColor);
            // The anchor and wireframe need pos1 in the current target's world; otherwise only the
            // targeted block is highlighted.
            if (session.pos1() != null && session.pos1().getWorld().equals(current.getWorld())) {
                spawnBlockHighlight(player, session.pos1(), anchorColor);
                drawCuboidEdges(player, session.pos1(), current, selectionColor);
            }
        }
        // The prompt depends only on whether pos1 is set and is shown even when no block is
        // targeted.
        String key = session.pos1() == null ? "actionbar.zone-first" : "actionbar.zone-second";
        actionBar(player, language.text(key, "zone", session.zoneName()));
    }

    private void renderSpawn(Player player, SelectionSessionManager.SpawnSelectionSession session) {
        Block target = getTargetBlock(player);
        if (target != null) {
            spawnBlockHighlight(player, target.getLocation(), anchorColor);
        }
        actionBar(player, language.text("actionbar.spawn", "zone", session.zoneName(), "event", session.eventType().name()));
    }

    /**
     * Places the eight corner points inset 0.02 from each face: block (5, 70, 5) gives corners at
     * 5.02 and 5.98 on each axis.
     */
    private void spawnBlockHighlight(Player owner, Location blockLocation, Color color) {
        World world = blockLocation.getWorld();
        if (world == null) {
            return;
        }
        double offset = 0.02D;
        double minX = blockLocation.getBlockX() + offset;
        double minY = blockLocation.getBlockY() + offset;
        double minZ = blockLocation.getBlockZ() + offset;
        double maxX = blockLocation.getBlockX() + 1.0D - offset;
        double maxY = blockLocation.getBlockY() + 1.0D - offset;
        double maxZ = blockLocation.getBlockZ() + 1.0D - offset;

        spawnPoint(owner, world, minX, minY, minZ, color);
        spawnPoint(owner, world, maxX, minY, minZ, color);
        spawnPoint(owner, world, minX, maxY, minZ, color);
        spawnPoint(owner, world, minX, minY, maxZ, color);
        spawnPoint(owner, world, maxX, maxY, minZ, color);
        spawnPoint(owner, world, maxX, minY, maxZ, color);
        spawnPoint(owner, world, minX, maxY, maxZ, color);
        spawnPoint(owner, world, maxX, maxY, maxZ, color);
    }

    private void drawCuboidEdges(Player owner, Location first, Location second, Color color) {
        World world = first.getWorld();
        if (world == null || !world.equals(second.getWorld())) {
            return;
        }
        double minX = Math.min(first.getBlockX(), second.getBlockX());
        double minY = Math.min(first.getBlockY(), second.getBlockY());
        double minZ = Math.min(first.getBlockZ(), second.getBlockZ());
        // Adding 1 to the maximum makes the box cover the whole far block, matching the inclusive
        // size in the listener.
        double maxX = Math.max(first.getBlockX(), second.getBlockX()) + 1.0D;
        double maxY = Math.max(first.getBlockY(), second.getBlockY()) + 1.0D;
        double maxZ = Math.max(first.getBlockZ(), second.getBlockZ()) + 1.0D;

        // The step grows so the twelve edges stay near previewMaxPoints. A 100×10×100 box has
        // total edge length 4 × 210 = 840, so the step is 840 / 1200 = 0.7 instead of 0.4; a 3×3×3
        // box gives 36 / 1200 = 0.03, so the step stays 0.4.
        double totalEdgeLength = 4.0D * ((maxX - minX) + (maxY - minY) + (maxZ - minZ));
        double step = Math.max(particleStep, totalEdgeLength / previewMaxPoints);

        // Three edges run from the min corner and three from the max corner; the last six join the
        // remaining corners.
        drawLine(owner, world, new Vector(minX, minY, minZ), new Vector(maxX, minY, minZ), color, step);
        drawLine(owner, world, new Vector(minX, minY, minZ), new Vector(minX, maxY, minZ), color, step);
        drawLine(owner, world, new Vector(minX, minY, minZ), new Vector(minX, minY, maxZ), color, step);
        drawLine(owner, world, new Vector(maxX, maxY, maxZ), new Vector(minX, maxY, maxZ), color, step);
        drawLine(owner, world, new Vector(maxX, maxY, maxZ), new Vector(maxX, minY, maxZ), color, step);
        drawLine(owner, world, new Vector(maxX, maxY, maxZ), new Vector(maxX, maxY, minZ), color, step);
        drawLine(owner, world, new Vector(maxX, minY, minZ), new Vector(maxX, maxY, minZ), color, step);
        drawLine(owner, world, new Vector(maxX, minY, minZ), new Vector(maxX, minY, maxZ), color, step);
        drawLine(owner, world, new Vector(minX, maxY, minZ), new Vector(maxX, maxY, minZ), color, step);
        drawLine(owner, world, new Vector(minX, maxY, minZ), new Vector(minX, maxY, maxZ), color, step);
        drawLine(owner, world, new Vector(minX, minY, maxZ), new Vector(maxX, minY, maxZ), color, step);
        drawLine(owner, world, new Vector(minX, minY, maxZ), new Vector(minX, maxY, maxZ), color, step);
    }

    private void drawLine(Player owner, World world, Vector from, Vector to, Color color, double effectiveStep) {
        Vector direction = to.clone().subtract(from);
        double length = direction.length();
        // A zero-length line still shows as one point.
        if (length == 0.0D) {
            spawnPoint(owner, world, from.getX(), from.getY(), from.getZ(), color);
            return;
        }
        Vector step = direction.normalize().multiply(effectiveStep);
        Vector current = from.clone();
        // Points fall at 0, step, 2·step and so on while within the length, then the end point is
        // always added: length 1 with step 0.4 gives 0, 0.4, 0.8 and 1.0. When the length is a
        // multiple of the step, the end point is sent twice.
        for (double travelled = 0.0D; travelled <= length; travelled += effectiveStep) {
            spawnPoint(owner, world, current.getX(), current.getY(), current.getZ(), color);
            current.add(step);
        }
        spawnPoint(owner, world, to.getX(), to.getY(), to.getZ(), color);
    }

    private void spawnPoint(Player owner, World world, double x, double y, double z, Color color) {
        // Particles go to each viewer separately rather than to the world, so only players passing
        // the checks see them.
        Location point = new Location(world, x, y, z);
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            // The same-world test comes before distanceSquared, which throws for locations in
            // different worlds.
            if (!viewer.getWorld().equals(world) || !canSee(owner, viewer)) {
                continue;
            }
            if (visibleRadiusSquared > 0.0D && viewer.getLocation().distanceSquared(point) > visibleRadiusSquared) {
                continue;
            }
            // DUST needs DustOptions to carry the colour and size; other particles are sent
            // without data and ignore the colours.
            if (particle == Particle.DUST) {
                viewer.spawnParticle(Particle.DUST, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D, new Particle.DustOptions(color, particleSize));
            } else {
                viewer.spawnParticle(particle, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    private boolean canSee(Player owner, Player viewer) {
        return owner.equals(viewer) || permissions.canAdmin(viewer);
    }

    private void actionBar(Player player, String text) {
        // Text is parsed with legacy ampersand colour codes, so language entries like "&a" become
        // coloured components.
        player.sendActionBar(LegacyComponentSerializer.legacyAmpersand().deserialize(text));
    }

    /**
     * Blank, null or unknown names fall back to DUST; matching is on the upper-cased enum name.
     */
    private Particle parseParticle(String raw) {
        if (raw == null || raw.isBlank()) {
            return Particle.DUST;
        }
        try {
            return Particle.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Particle.DUST;
        }
    }

    /**
     * Expects exactly three comma-separated integers; each is clamped to 0–255, so "300, -5, 128"
     * becomes (255, 0, 128). A wrong count or a non-numeric part returns the fallback.
     */
    private Color parseColor(String path, Color fallback) {
        String raw = plugin.getConfig().getString(path, "");
        String[] parts = raw == null ? new String[0] : raw.split(",");
        if (parts.length != 3) {
            return fallback;
        }
        try {
            return Color.fromRGB(clamp(Integer.parseInt(parts[0].trim())), clamp(Integer.parseInt(parts[1].trim())), clamp(Integer.parseInt(parts[2].trim())));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
