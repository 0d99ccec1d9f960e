/*
 * Holds the state of one two-player trade: each side's item slots, experience, money, tokens and
 * invoice text, plus ready flags, a lifecycle state and the two inventory views. Every per-player
 * accessor picks side A or B by comparing a UUID with a, so callers pass a participant's UUID
 * rather than a side. The offer setters and addItem call touch, which clears both ready flags and
 * restamps lastChange, so bothReady only holds if neither offer has changed since both players
 * confirmed.
 */
package com.ixvilix.trademaster.trade;

import com.ixvilix.trademaster.util.Compat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class TradeSession {

    /**
     * Slot count for each side; itemsA and itemsB are sized from it and addItem scans every slot.
     */
    public static final int SLOTS = 16;

    public enum State { ACTIVE, COMPLETING, COMPLETED, CANCELLED }

    /**
     * Short session id taken from the first 18 characters of a random UUID string.
     */
    public final String id = UUID.randomUUID().toString().substring(0, 18);
    public final UUID a, b;
    public final String nameA, nameB;
    public final long created = System.currentTimeMillis();

    public final ItemStack[] itemsA = new ItemStack[SLOTS];
    public final ItemStack[] itemsB = new ItemStack[SLOTS];
    public int expA, expB;
    public double moneyA, moneyB;
    public double tokensA, tokensB;
    public String invoiceA = "", invoiceB = "";

    /**
     * Confirmation flags; any offer change through touch resets both to false.
     */
    public boolean readyA, readyB;
    public long lastChange = System.currentTimeMillis();
    public State state = State.ACTIVE;

    /**
     * Open inventories for each side; nothing in this class assigns them, so they are null until
     * set from outside.
     */
    public Inventory viewA, viewB;

    public TradeSession(Player p1, Player p2) {
        this.a = p1.getUniqueId();
        this.b = p2.getUniqueId();
        this.nameA = p1.getName();
        this.nameB = p2.getName();
    }

    /**
     * Builds a session from raw ids and names, so forTest can create one without Player objects or
     * a running server.
     */
    private TradeSession(UUID a, String na, UUID b, String nb) {
        this.a = a; this.b = b; this.nameA = na; this.nameB = nb;
    }

    public static TradeSession forTest(UUID a, String na, UUID b, String nb) {
        return new TradeSession(a, na, b, nb);
    }

    /**
     * Any UUID other than a, including one not in this trade, is treated as side B by every
     * accessor below.
     */
    public boolean isA(UUID u) {
        return a.equals(u);
    }
    public UUID other(UUID u) {
        return isA(u) ? b : a;
    }
    public String nameOf(UUID u) {
        return isA(u) ? nameA : nameB;
    }
    public String otherName(UUID u) {
        return isA(u) ? nameB : nameA;
    }
    /**
     * Bukkit.getPlayer returns null when that player is offline, so callers of these lookups must
     * handle null.
     */
    public Player playerA() {
        return Bukkit.getPlayer(a);
    }
    public Player playerB() {
        return Bukkit.getPlayer(b);
    }
    public Player player(UUID u) {
        return Bukkit.getPlayer(u);
    }
    public Player otherPlayer(UUID u) {
        return Bukkit.getPlayer(other(u));
    }

    public ItemStack[] items(UUID u) {
        return isA(u) ? itemsA : itemsB;
    }
    public ItemStack[] otherItems(UUID u) {
        return isA(u) ? itemsB : itemsA;
    }
    public Inventory view(UUID u) {
        return isA(u) ? viewA : viewB;
    }
    public int exp(UUID u) {
        return isA(u) ? expA : expB;
    }
    /**
     * Writes the chosen side, then touch clears both ready flags so an altered offer must be
     * confirmed again; the money, tokens and invoice setters follow the same pattern.
     */
    public void setExp(UUID u, int v) {
        if (isA(u))
            expA = v;
        else
            expB = v;
        touch();
    }
    public double money(UUID u) {
        return isA(u) ? moneyA : moneyB;
    }
    public void setMoney(UUID u, double v) {
        if (isA(u))
            moneyA = v;
        else
            moneyB = v;
        touch();
    }
    public double tokens(UUID u) {
        return isA(u) ? tokensA : tokensB;
    }
    public void setTokens(UUID u, double v) {
        if (isA(u))
            tokensA = v;
        else
            tokensB = v;
        touch();
    }
    public String invoice(UUID u) {
        return isA(u) ? invoiceA : invoiceB;
    }
    public void setInvoice(UUID u, String v) {
        if (isA(u))
            invoiceA = v;
        else
            invoiceB = v;
        touch();
    }
    public boolean ready(UUID u) {
        return isA(u) ? readyA : readyB;
    }
    /**
     * Unlike the offer setters this does not call touch, so marking one side ready leaves the
     * other side's flag and lastChange alone.
     */
    public void setReady(UUID u, boolean v) {
        if (isA(u))
            readyA = v;
        else
            readyB = v;
    }
    public boolean bothReady() {
        return readyA && readyB;
    }

    public void touch() {
        readyA = false;
        readyB = false;
        lastChange = System.currentTimeMillis();
    }
    /**
     * Milliseconds since the last offer change, or since creation if nothing has changed.
     */
    public long sinceChange() {
        return System.currentTimeMillis() - lastChange;
    }
    public boolean isActive() {
        return state == State.ACTIVE;
    }

    /** Add a stack into this player's trade slots; returns what did not fit. */
    public int addItem(UUID u, ItemStack stack) {
        // Mutates the caller's stack: first tops up similar stacks, then puts the remainder into
        // the first empty slot. Example with a max of 64: a slot holding 60 and an incoming stack
        // of 10 moves 4, leaving 6, which is cloned into an empty slot and 0 is returned; with no
        // empty slot, 6 is returned and stays in the stack.
        ItemStack[] arr = items(u);
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null && arr[i].isSimilar(stack)) {
                // Math.max keeps the limit at least 1 if getMaxStackSize reports zero or less.
                int max = Math.max(1, arr[i].getMaxStackSize());
                int space = max - arr[i].getAmount();
                if (space > 0) {
                    int move = Math.min(space, stack.getAmount());
                    arr[i].setAmount(arr[i].getAmount() + move);
                    stack.setAmount(stack.getAmount() - move);
                    touch();
                    if (stack.getAmount() <= 0)
                        return 0;
                }
            }
        }
        for (int i = 0; i < arr.length; i++) {
            if (Compat.isEmpty(arr[i])) {
                // Stores a clone, then zeroes the caller's stack so the same object is not shared
                // with the slot.
                arr[i] = stack.clone();
                stack.setAmount(0);
                touch();
                return 0;
            }
        }
        return stack.getAmount();
    }

    public List<ItemStack> itemList(UUID u) {
        // Returns clones of non-empty slots only, so changes to the list or its stacks do not
        // reach the trade.
        List<ItemStack> out = new ArrayList<ItemStack>();
        for (ItemStack it : items(u))
            if (!Compat.isEmpty(it))
                out.add(it.clone());
        return out;
    }

    public boolean isEmptyOffer(UUID u) {
        // An offer counts as empty when it has no items, no positive exp, money or tokens, and a
        // null or empty invoice; hasAnything is true if either side's offer is not empty.
        return itemList(u).isEmpty() && exp(u) <= 0 && money(u) <= 0 && tokens(u) <= 0
                && (invoice(u) == null || invoice(u).isEmpty());
    }

    public boolean hasAnything() {
        return !isEmptyOffer(a) || !isEmptyOffer(b);
    }
}
