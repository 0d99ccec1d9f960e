// Stand-in for the Bukkit API (stubs/): a numbered map with the renderers that draw it.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;

/**
 * A class built directly here; Bukkit's MapView is an interface obtained from the server.
 */
public class MapView {

    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<MapRenderer>();

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public synchronized List<MapRenderer> getRenderers() {
        return new ArrayList<MapRenderer>(renderers);
    }

    public synchronized void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    public synchronized boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }
}
