/*
 * Decides whether a command sender may use the plugin or administer it. Operators pass both
 * checks, admin nodes also grant use, and each current node has a legacy equivalent that is
 * accepted too.
 */
package mcast.simplezoneaction;

import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Central permission model for the plugin.
 */
public final class PermissionService {
    public static final String USE = "mcast.simplezoneaction.use";
    public static final String ADMIN = "mcast.simplezoneaction.admin";

    private static final String LEGACY_USE = "mcast.zoneaction.use";
    private static final String LEGACY_ADMIN = "mcast.zoneaction.admin";

    /**
     * The plugin is only null-checked, not kept.
     */
    public PermissionService(JavaPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * A null sender is always refused.
     */
    public boolean canUse(CommandSender sender) {
        return sender != null && (sender.isOp()
                || sender.hasPermission(ADMIN)
                || sender.hasPermission(USE)
                || sender.hasPermission(LEGACY_ADMIN)
                || sender.hasPermission(LEGACY_USE));
    }

    /**
     * Use-only nodes are not enough here.
     */
    public boolean canAdmin(CommandSender sender) {
        return sender != null && (sender.isOp() || sender.hasPermission(ADMIN) || sender.hasPermission(LEGACY_ADMIN));
    }

    public String useNode() {
        return USE;
    }

    public String adminNode() {
        return ADMIN;
    }
}
