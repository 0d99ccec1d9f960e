// Stand-in for the Bukkit API (stubs/): a player's open inventory view closes.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends Event {

    private final Player player;
    private final Inventory top;

    public InventoryCloseEvent(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    /** The top inventory of the view that closed. */
    public Inventory getInventory() {
        return top;
    }

    public Player getPlayer() {
        return player;
    }
}
