// Stand-in for the Bukkit API (stubs/): a fixed number of item slots with an optional holder.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public String getTitle() {
        return title;
    }

    /** The stack in the slot (changes to it show in the inventory), or null when empty. */
    public synchronized ItemStack getItem(int slot) {
        return slot < 0 || slot >= slots.length ? null : slots[slot];
    }

    /** Stores a copy of the stack; null, air or an amount below 1 empties the slot. */
    public synchronized void setItem(int slot, ItemStack item) {
        if (slot < 0 || slot >= slots.length) {
            throw new IndexOutOfBoundsException("Slot " + slot + " of " + slots.length);
        }
        slots[slot] = empty(item) ? null : item.clone();
    }

    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    /**
     * Adds copies of the stacks: first onto similar stacks up to their max stack size, then into
     * empty slots in slot order. Returns what did not fit, keyed by the argument's index.
     */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
        for (int i = 0; i < items.length; i++) {
            if (empty(items[i])) {
                continue;
            }
            ItemStack rest = items[i].clone();
            int max = Math.max(1, rest.getMaxStackSize());
            for (int s = 0; s < slots.length && rest.getAmount() > 0; s++) {
                ItemStack here = slots[s];
                if (here != null && here.isSimilar(rest) && here.getAmount() < max) {
                    int move = Math.min(max - here.getAmount(), rest.getAmount());
                    here.setAmount(here.getAmount() + move);
                    rest.setAmount(rest.getAmount() - move);
                }
            }
            for (int s = 0; s < slots.length && rest.getAmount() > 0; s++) {
                if (slots[s] == null) {
                    int move = Math.min(max, rest.getAmount());
                    ItemStack put = rest.clone();
                    put.setAmount(move);
                    slots[s] = put;
                    rest.setAmount(rest.getAmount() - move);
                }
            }
            if (rest.getAmount() > 0) {
                left.put(i, rest);
            }
        }
        return left;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType() == null || item.getType().name().equals("AIR")
                || item.getAmount() <= 0;
    }
}
