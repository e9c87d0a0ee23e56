// Stand-in for the server API: the sounds the code and the bundled config name.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_ZOMBIE_AMBIENT,
    ENTITY_TNT_PRIMED
}
