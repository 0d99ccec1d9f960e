// Stand-in for the Bukkit API (stubs/): draws onto a map's canvas.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {

    private final boolean contextual;

    public MapRenderer() {
        this(false);
    }

    /** A contextual renderer draws per player; the stand-in keeps one canvas per map either way. */
    public MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }

    public boolean isContextual() {
        return contextual;
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
