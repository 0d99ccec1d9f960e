/*
 * Builds the two payment submenus opened from a trade: a list of configured currencies and, for
 * one chosen currency, a grid of preset amounts. Each builder creates a PaymentHolder, binds the
 * new inventory to it, fills the content slots in SLOTS order while appending the matching
 * currency id or amount to holder.entries, then calls decorate before opening the menu. Because
 * each entry is added at the same step as its slot, a slot's position in SLOTS is also its
 * position in entries.
 */
package com.ixvilix.trademaster.gui;

import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.config.Settings;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.trade.TradeSession;
import com.ixvilix.trademaster.util.Compat;
import com.ixvilix.trademaster.util.Text;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Submenús de pago: divisas y cantidades predefinidas. */
public final class PaymentMenu {

    private PaymentMenu() {
    }

    /**
     * Four rows of nine slots.
     */
    public static final int SIZE = 36;
    /**
     * Columns 1 to 7 of the second and third rows, so at most fourteen currencies or amounts are
     * shown.
     */
    public static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
    /**
     * Back, remove and scan sit in the bottom row and are excluded from the filler in decorate.
     */
    public static final int BACK = 31;
    public static final int REMOVE = 29;
    public static final int SCAN = 33;

    /**
     * Linear search that turns a clicked slot into its content position, for example 19 gives 7;
     * any non-content slot gives -1.
     */
    public static int index(int slot) {
        for (int i = 0; i < SLOTS.length; i++) {
            if (SLOTS[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /** Menú con todas las divisas disponibles. */
    public static void openCurrencies(TradeMaster pl, TradeSession session, Player player) {
        PaymentHolder holder = new PaymentHolder(session, player.getUniqueId(), null);
        Inventory inv = Bukkit.createInventory(holder, SIZE,
                Text.title(pl.messages().plain("gui.pay-title")));
        holder.setInventory(inv);
        int i = 0;
        // Slots follow the iteration order of the currencies map.
        for (Settings.Currency currency : pl.settings().payments.currencies.values()) {
            // Currencies beyond the fourteenth get no slot and no entry.
            if (i >= SLOTS.length) {
                break;
            }
            holder.entries.add(currency.id);
            List<String> lore = pl.messages().list("gui.currency-lore",
                    "type", currency.isQr() ? pl.messages().plain("gui.type-qr") : pl.messages().plain("gui.type-crypto"),
                    "min", Text.amount(currency.min),
                    "max", Text.amount(currency.max),
                    "confirmations", currency.confirmations);
            inv.setItem(SLOTS[i], Compat.named(Compat.item(currency.icon, "GOLD_INGOT"),
                    pl.messages().plain("gui.currency",
                            "currency", currency.display, "id", currency.id), lore));
            i++;
        }
        // The barrier takes the first slot but adds no entry, so entries stays empty.
        if (i == 0) {
            inv.setItem(SLOTS[0], Compat.named(Compat.item("BARRIER", "REDSTONE_BLOCK"),
                    pl.messages().plain("gui.no-currencies"), null));
        }
        decorate(pl, session, inv, player, true);
        player.openInventory(inv);
    }

    /** Menú con cantidades predefinidas para una divisa. */
    public static void openAmounts(TradeMaster pl, TradeSession session, Player player, Settings.Currency currency) {
        PaymentHolder holder = new PaymentHolder(session, player.getUniqueId(), currency.id);
        Inventory inv = Bukkit.createInventory(holder, SIZE,
                Text.title(pl.messages().plain("gui.amount-title", "currency", currency.id)));
        holder.setInventory(inv);
        // The list is copied so the fallback below does not change the configured presets.
        List<String> presets = new ArrayList<>(currency.presets);
        if (presets.isEmpty()) {
            // Fallback: se ofrece el mínimo (al menos 1).
            presets.add(Text.amount(currency.min.max(BigDecimal.ONE)));
        }
        int i = 0;
        for (String preset : presets) {
            if (i >= SLOTS.length) {
                break;
            }
            BigDecimal amount;
            try {
                // A preset that does not parse is skipped without advancing i, so the next valid
                // preset takes that slot and entries stays aligned with SLOTS.
                amount = new BigDecimal(preset.trim());
            } catch (Exception e) {
                continue;
            }
            // Stored in plain notation, so a preset written as 1E+3 is kept as 1000.
            holder.entries.add(amount.toPlainString());
            ItemStack item = Compat.item(currency.icon, "GOLD_INGOT");
            // The stack size shows the preset's position, 1 to 14, so the 64 cap is never reached
            // here.
            item.setAmount(Math.max(1, Math.min(64, i + 1)));
            inv.setItem(SLOTS[i], Compat.named(item,
                    pl.messages().plain("gui.amount",
                            "amount", Text.amount(amount), "currency", currency.id),
                    pl.messages().list("gui.amount-lore",
                            "amount", Text.amount(amount), "currency", currency.id, "symbol", currency.symbol)));
            i++;
        }
        decorate(pl, session, inv, player, false);
        player.openInventory(inv);
    }

    /** Relleno, botón volver y, con un pago activo, botones de quitar y ver QR; si no, la ayuda. */
    private static void decorate(TradeMaster pl, TradeSession session, Inventory inv, Player player, boolean showHelp) {
        for (int slot = 0; slot < SIZE; slot++) {
            // Only empty non-content slots get filler, and the three button slots are always
            // skipped, so REMOVE and SCAN stay empty when decorate puts nothing there.
            if (inv.getItem(slot) == null && index(slot) < 0 && slot != BACK && slot != REMOVE && slot != SCAN) {
                inv.setItem(slot, Compat.named(Compat.pane(15, "BLACK_STAINED_GLASS_PANE"), "&r", null));
            }
        }
        inv.setItem(BACK, Compat.named(Compat.item("ARROW"),
                pl.messages().plain("gui.back"), null));
        Invoice active = pl.payments().get(session.invoice(player.getUniqueId()));
        if (active != null) {
            // Ofrecer quitar el pago vigente.
            inv.setItem(REMOVE, Compat.named(Compat.item("BARRIER", "REDSTONE_BLOCK"),
                    pl.messages().plain("gui.remove-payment"),
                    pl.messages().list("gui.remove-payment-lore", "id", active.id)));
            inv.setItem(SCAN, Compat.named(Compat.item("FILLED_MAP", "MAP"),
                    pl.messages().plain("gui.show-qr"),
                    pl.messages().list("gui.show-qr-lore", "id", active.id, "amount", Text.amount(active.amount),
                            "currency", active.currency)));
        } else if (showHelp) {
            // Sin pago vigente, la lista de divisas muestra la ayuda.
            inv.setItem(SCAN, Compat.named(Compat.item("PAPER"),
                    pl.messages().plain("gui.pay-help"),
                    pl.messages().list("gui.pay-help-lore")));
        }
    }
}
