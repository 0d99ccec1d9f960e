// Stand-in for the Bukkit API (stubs/): a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends Event implements Cancellable {

    private final Player who;
    private final Inventory top;
    private final int rawSlot;
    private final int slot;
    private final boolean right;
    private final boolean shift;
    private boolean cancelled;

    /**
     * rawSlot counts through the view (top first, then the player's 27 main slots, then the
     * hotbar); slot is the index inside the clicked inventory.
     */
    public InventoryClickEvent(Player who, Inventory top, int rawSlot, int slot, boolean right, boolean shift) {
        this.who = who;
        this.top = top;
        this.rawSlot = rawSlot;
        this.slot = slot;
        this.right = right;
        this.shift = shift;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return top;
    }

    public Player getWhoClicked() {
        return who;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return slot;
    }

    public boolean isRightClick() {
        return right;
    }

    public boolean isLeftClick() {
        return !right;
    }

    public boolean isShiftClick() {
        return shift;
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
