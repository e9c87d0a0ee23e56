/*
 * Routes Bukkit player events into zone tracking and the click-driven selection flow. Movement
 * goes straight to ZoneService. While a player has a selection session, interact and block-break
 * events are cancelled and left clicks advance the session: a zone session takes two targeted
 * blocks as opposite corners, checked against the configured edge and volume limits, and a spawn
 * session takes one targeted block and stores the space above it as the event's spawn point. Right
 * click, losing permission, quitting or changing world ends the session through the command
 * object, and any RuntimeException thrown during a click, including the size-limit errors, is
 * passed to command.handleException.
 */
package mcast.simplezoneaction;

import java.util.Objects;
import java.util.UUID;

import mcast.simplezoneaction.selection.SelectionSessionManager;
import mcast.simplezoneaction.selection.SelectionVisualizer;
import mcast.simplezoneaction.zone.ZoneService;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class SimpleZoneActionListener implements Listener {
    private final SimpleZoneActionPlugin plugin;
    private final ZoneService zones;
    private final SelectionSessionManager sessions;
    private final SelectionVisualizer visualizer;
    private final SimpleZoneActionCommand command;
    private final PermissionService permissions;

    public SimpleZoneActionListener(SimpleZoneActionPlugin plugin, ZoneService zones, SelectionSessionManager sessions,
                                    SelectionVisualizer visualizer, SimpleZoneActionCommand command, PermissionService permissions) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.zones = Objects.requireNonNull(zones, "zones");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.visualizer = Objects.requireNonNull(visualizer, "visualizer");
        this.command = Objects.requireNonNull(command, "command");
        this.permissions = Objects.requireNonNull(permissions, "permissions");
    }

    /**
     * MONITOR with ignoreCancelled means handlePlayerMove only receives moves that no other
     * listener cancelled, after all of them have run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        zones.handlePlayerMove(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        // A second interact event fires for the off hand; skipping it keeps one click from being
        // processed twice. A null hand is let through.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        // Runs at HIGHEST even for already-cancelled events, so clicks still reach the selection
        // flow when another listener cancelled them.
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        if (!sessions.active(playerId)) {
            return;
        }

        // Cancelling and denying both block use and item use happens before the permission check,
        // so every click during a session is swallowed, even one that then ends the session.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        if (!permissions.canUse(player)) {
            command.cancel(player, false);
            return;
        }

        try {
            // Right click is tested first and always ends the session; left click advances it; any
            // other action, such as a physical one, does nothing beyond the cancellation above.
            if (isRight(event.getAction())) {
                command.cancel(player, true);
            } else if (isLeft(event.getAction())) {
                handleLeftClick(player);
            }
        } catch (RuntimeException exception) {
            command.handleException(player, exception);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockBreak(BlockBreakEvent event) {
        // Left-clicking a block to pick a corner would otherwise break it; this blocks that for as
        // long as a session exists.
        if (sessions.active(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Called whether or not a session exists, so both ZoneService's per-player state and the
        // session maps drop this player.
        zones.handlePlayerQuit(event.getPlayer().getUniqueId());
        command.cancel(event.getPlayer(), false);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // A stored first corner from the old world would fail the same-world check in
        // handleZoneClick, so the session is ended with a message instead.
        if (sessions.active(event.getPlayer().getUniqueId())) {
            command.cancel(event.getPlayer(), false);
            command.lang(event.getPlayer(), "selection.cancelled-world");
        }
    }

    private void handleLeftClick(Player player) {
        // Zone sessions are checked first; the start methods in SelectionSessionManager clear both
        // maps before adding one, so normally only one of the two exists.
        SelectionSessionManager.ZoneSelectionSession zoneSession = sessions.zone(player.getUniqueId());
        if (zoneSession != null) {
            handleZoneClick(player, zoneSession);
            return;
        }
        SelectionSessionManager.SpawnSelectionSession spawnSession = sessions.spawn(player.getUniqueId());
        if (spawnSession != null) {
            handleSpawnClick(player, spawnSession);
        }
    }

    private void handleZoneClick(Player player, SelectionSessionManager.ZoneSelectionSession session) {
        // The target comes from a ray trace up to selection.range rather than from the event's
        // block, so a left click into the air still selects the block being looked at.
        Block target = visualizer.getTargetBlock(player);
        if (target == null) {
            command.lang(player, "error.no-target");
            return;
        }
        Location location = target.getLocation();
        // The first click only stores the corner and returns; the session stays open for the
        // second click.
        if (session.pos1() == null) {
            session.setPos1(location);
            command.lang(player, "selection.pos1-saved", "x", location.getBlockX(), "y", location.getBlockY(), "z", location.getBlockZ());
            return;
        }
        // A second click in another world leaves the session and pos1 as they are, so the player
        // can click again in the right world.
        if (!session.pos1().getWorld().equals(location.getWorld())) {
            command.lang(player, "error.different-world");
            return;
        }

        // checkZoneSize throws before anything is saved, so an oversized selection saves nothing
        // and keeps pos1 for another try.
        checkZoneSize(session.pos1(), location);
        // Corners are stored in click order without sorting, and the new zone starts with no event
        // data, replacing any zone of the same name.
        ZoneService.Zone zone = new ZoneService.Zone(session.zoneName(), location.getWorld().getName(),
                session.pos1().getBlockX(), session.pos1().getBlockY(), session.pos1().getBlockZ(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(), ZoneService.ZoneEventData.none());
        zones.createOrReplaceZone(zone);
        sessions.clear(player.getUniqueId());
        visualizer.clearActionBar(player);
        command.lang(player, "selection.zone-saved", "zone", session.zoneName());
        command.playComplete(player);
    }

    private void handleSpawnClick(Player player, SelectionSessionManager.SpawnSelectionSession session) {
        Block clicked = visualizer.getTargetBlock(player);
        if (clicked == null) {
            command.lang(player, "error.no-target");
            return;
        }
        // A RuntimeException thrown here reaches command.handleException through onInteract's
        // catch.
        ZoneService.Zone zone = zones.requireExistingZone(session.zoneName());
        if (!clicked.getWorld().getName().equals(zone.getWorldName())) {
            command.lang(player, "error.spawn-different-world");
            return;
        }

        // The spawn point is the block above the clicked one; it must be passable, and for
        // SPAWN_MONSTER the block above that too, giving two blocks of height, while TNT needs
        // only one.
        Block feet = clicked.getRelative(BlockFace.UP);
        boolean needsHeadSpace = session.eventType() == ZoneService.ZoneEventType.SPAWN_MONSTER;
        if (!feet.isPassable() || (needsHeadSpace && !feet.getRelative(BlockFace.UP).isPassable())) {
            command.lang(player, "error.spawn-blocked");
            return;
        }

        // Centres the point horizontally and keeps y at the block floor: feet block (10, 64, -3)
        // gives (10.5, 64, -3.5). The player's current yaw and pitch are stored with it.
        Location location = feet.getLocation().add(0.5, 0, 0.5);
        ZoneService.SpawnTarget target = new ZoneService.SpawnTarget(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), player.getYaw(), player.getPitch());
        // Any event type other than SPAWN_MONSTER is saved as a TNT event.
        if (session.eventType() == ZoneService.ZoneEventType.SPAWN_MONSTER) {
            zones.setZoneEvent(session.zoneName(), ZoneService.ZoneEventData.spawnMonster(session.entityType(), target));
        } else {
            zones.setZoneEvent(session.zoneName(), ZoneService.ZoneEventData.spawnTnt(target));
        }

        sessions.clear(player.getUniqueId());
        visualizer.clearActionBar(player);
        command.lang(player, "selection.spawn-saved", "zone", session.zoneName(), "event", session.eventType().name());
        command.playComplete(player);
    }

    /**
     * Edge lengths are inclusive block counts: x = 0 and x = 9 give 10. The long casts keep the
     * subtraction from overflowing int at extreme coordinates, and config limits below 1 are
     * raised to 1. With the defaults, a 64×64×64 cuboid has volume 262144 and passes, while
     * 65×64×64 = 266240 fails.
     */
    private void checkZoneSize(Location first, Location second) {
        long sizeX = Math.abs((long) first.getBlockX() - second.getBlockX()) + 1L;
        long sizeY = Math.abs((long) first.getBlockY() - second.getBlockY()) + 1L;
        long sizeZ = Math.abs((long) first.getBlockZ() - second.getBlockZ()) + 1L;

        long maxEdge = Math.max(1L, plugin.getConfig().getLong("selection.max-edge-length", 256L));
        if (sizeX > maxEdge || sizeY > maxEdge || sizeZ > maxEdge) {
            throw new IllegalArgumentException(plugin.getLanguageService().text("error.zone-edge-too-large", "limit", maxEdge));
        }

        long volume;
        try {
            // If the product overflows long, the volume is treated as Long.MAX_VALUE, so it always
            // exceeds the limit.
            volume = Math.multiplyExact(Math.multiplyExact(sizeX, sizeY), sizeZ);
        } catch (ArithmeticException exception) {
            volume = Long.MAX_VALUE;
        }
        long maxVolume = Math.max(1L, plugin.getConfig().getLong("selection.max-volume", 262144L));
        if (volume > maxVolume) {
            throw new IllegalArgumentException(plugin.getLanguageService().text("error.zone-too-large", "volume", volume, "limit", maxVolume));
        }
    }

    private boolean isLeft(Action action) {
        return action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
    }

    private boolean isRight(Action action) {
        return action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
    }
}
