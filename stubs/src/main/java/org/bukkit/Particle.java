// Stand-in for the server API: particles, DUST with its colour and size.
package org.bukkit;

public enum Particle {
    DUST,
    FLAME;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
