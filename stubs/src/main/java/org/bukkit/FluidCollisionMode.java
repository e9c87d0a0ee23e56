// Stand-in for the server API: whether a ray stops at fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
