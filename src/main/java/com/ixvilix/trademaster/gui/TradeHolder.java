package com.ixvilix.trademaster.gui;

import com.ixvilix.trademaster.trade.TradeSession;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Holder of one player's trade menu. */
public class TradeHolder implements InventoryHolder {

    public final TradeSession session;
    public final UUID owner;
    private Inventory inventory;

    public TradeHolder(TradeSession session, UUID owner) {
        this.session = session;
        this.owner = owner;
    }

    /** Set after creation, because Bukkit.createInventory needs the holder first. */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
