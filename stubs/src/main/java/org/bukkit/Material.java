// Stand-in for the server API: the few materials the jobs use.
package org.bukkit;

/**
 * There are only six constants, unlike Bukkit's full list. So valueOf throws for names a real
 * server knows, such as DIAMOND_BLOCK, and prefix matches find far fewer names.
 */
public enum Material {
    AIR(false, 0, false),
    STONE(true, 64, true),
    WATER(false, 0, false),
    DIAMOND(true, 64, false),
    ENDER_PEARL(true, 16, false),
    DIAMOND_SWORD(true, 1, false);

    private final boolean item;
    private final int maxStackSize;
    private final boolean solid;

    Material(boolean item, int maxStackSize, boolean solid) {
        this.item = item;
        this.maxStackSize = maxStackSize;
        this.solid = solid;
    }

    public boolean isItem() {
        return item;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isSolid() {
        return solid;
    }
}
