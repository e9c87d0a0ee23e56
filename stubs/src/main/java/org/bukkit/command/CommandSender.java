// Stand-in for the server API: whoever runs a command.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean isOp();

    boolean hasPermission(String node);
}
