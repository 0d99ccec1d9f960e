// Stand-in for the Bukkit API (stubs/): an item dragged across slots of an open inventory view.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends Event implements Cancellable {

    private final Player who;
    private final Inventory top;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    public InventoryDragEvent(Player who, Inventory top, Set<Integer> rawSlots) {
        this.who = who;
        this.top = top;
        this.rawSlots = Collections.unmodifiableSet(new LinkedHashSet<Integer>(rawSlots));
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return top;
    }

    public Player getWhoClicked() {
        return who;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
