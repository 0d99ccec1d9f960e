// Stand-in for the Bukkit API (stubs/): the 128x128 pixels of a map, as palette indices.
package org.bukkit.map;

public class MapCanvas {

    public static final int SIZE = 128;

    private final MapView view;
    private final byte[] pixels = new byte[SIZE * SIZE];

    public MapCanvas(MapView view) {
        this.view = view;
    }

    public MapView getMapView() {
        return view;
    }

    /** Pixels outside the canvas are ignored. */
    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && x < SIZE && y >= 0 && y < SIZE) {
            pixels[y * SIZE + x] = color;
        }
    }

    /** The palette index at the pixel; 0 (transparent) outside the canvas or where nothing was drawn. */
    public byte getPixel(int x, int y) {
        return x >= 0 && x < SIZE && y >= 0 && y < SIZE ? pixels[y * SIZE + x] : 0;
    }
}
