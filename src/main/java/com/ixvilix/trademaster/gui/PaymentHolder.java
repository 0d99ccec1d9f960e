package com.ixvilix.trademaster.gui;

import com.ixvilix.trademaster.trade.TradeSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Holder del menú de métodos de pago (divisas o cantidades). */
public class PaymentHolder implements InventoryHolder {

    public final TradeSession session;
    public final UUID owner;
    /** Moneda elegida; null si el menú muestra la lista de divisas. */
    public final String currency;
    /** Por orden de slot: id de cada divisa, o cada cantidad en modo cantidades. */
    public final List<String> entries = new ArrayList<>();
    private Inventory inventory;

    /**
     * A null currency makes this the currency-list holder and any other value makes it the
     * amount-list holder. Entries start empty and are filled by the menu builder.
     */
    public PaymentHolder(TradeSession session, UUID owner, String currency) {
        this.session = session;
        this.owner = owner;
        this.currency = currency;
    }

    /**
     * Set after creation, because Bukkit.createInventory needs the holder before the inventory
     * exists.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
