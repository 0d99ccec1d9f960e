// Stand-in for the Bukkit API (stubs/): the meta of a map item, which names the map it shows.
package org.bukkit.inventory.meta;

import org.bukkit.Bukkit;
import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {

    private MapView view;
    private int mapId = -1;

    public boolean hasMapView() {
        return mapId >= 0;
    }

    /** The map; after a load it is looked up by id on the running server. */
    public MapView getMapView() {
        if (view == null && mapId >= 0 && Bukkit.getServer() != null) {
            view = Bukkit.getMap(mapId);
        }
        return view;
    }

    public void setMapView(MapView map) {
        this.view = map;
        this.mapId = map == null ? -1 : map.getId();
    }

    public void setMapId(int id) {
        this.view = null;
        this.mapId = id;
    }

    /** The map's id, or -1 without a map. */
    public int getMapId() {
        return mapId;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && mapId < 0;
    }

    @Override
    public MapMeta clone() {
        return (MapMeta) super.clone();
    }
}
