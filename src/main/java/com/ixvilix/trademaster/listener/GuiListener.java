/*
 * Routes inventory events from the plugin's trade and payment menus into trade and payment
 * actions. onClick and onDrag spot a menu by its inventory holder type and cancel the vanilla item
 * movement, and handleTrade or handlePayment then map the raw slot number to calls on
 * plugin.trades(), plugin.payments() and the menu openers. The navigating set is the shared state:
 * code that opens another menu over one of these menus calls markNavigating first, so that onClose
 * uses up the flag instead of cancelling the trade. When a trade menu closes without that flag, an
 * active session is cancelled.
 */
package com.ixvilix.trademaster.listener;

import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.config.Settings;
import com.ixvilix.trademaster.gui.PaymentHolder;
import com.ixvilix.trademaster.gui.PaymentMenu;
import com.ixvilix.trademaster.gui.TradeHolder;
import com.ixvilix.trademaster.gui.TradeMenu;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.trade.TradeSession;
import com.ixvilix.trademaster.util.Compat;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Handles every click and close inside the trade and payment menus. */
public class GuiListener implements Listener {

    private final TradeMaster plugin;
    /** Players whose next trade menu close is a switch to another menu, not a cancel. */
    private final Set<UUID> navigating = new HashSet<>();

    public GuiListener(TradeMaster plugin) {
        this.plugin = plugin;
    }

    /**
     * Call this before opening another menu over a trade menu. Because the flag is a set entry,
     * marking twice still leaves one entry, and the next close removes it.
     */
    public void markNavigating(UUID id) {
        navigating.add(id);
    }

    /** Dragging items into a plugin menu (via drag actions) could bypass the click handler. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        Inventory inv = event.getInventory();
        if (inv == null) return;
        InventoryHolder holder = inv.getHolder();
        if (holder instanceof TradeHolder || holder instanceof PaymentHolder) {
            // Raw slots below the top inventory's size belong to the menu, so a drag that touches
            // only the player's own inventory is allowed. Example: in a 54-slot menu, raw slot 53
            // cancels the drag, while 54 is the first player slot.
            for (Integer raw : event.getRawSlots()) {
                if (raw != null && raw < inv.getSize()) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Every click while a trade or payment menu is the top inventory is cancelled before it is
     * handled, including clicks in the player's own inventory, so items only move through the
     * trade manager calls below.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        Inventory inv = event.getInventory();
        if (inv == null) return;
        InventoryHolder holder = inv.getHolder();

        if (holder instanceof TradeHolder) {
            event.setCancelled(true);
            handleTrade(event, (TradeHolder) holder, inv);
        } else if (holder instanceof PaymentHolder) {
            event.setCancelled(true);
            handlePayment(event, (PaymentHolder) holder, inv);
        }
    }

    /**
     * Only the menu's owner acting on an active session is handled; any other click stays
     * cancelled and does nothing. Raw slots at or above topSize are the player's inventory and
     * offer items. Lower slots are checked in order: left offer grid, read-only right panel, ready
     * button, then the fixed control slots.
     */
    private void handleTrade(InventoryClickEvent event, TradeHolder holder, Inventory inv) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        TradeSession session = holder.session;
        if (session == null || !session.isActive() || !player.getUniqueId().equals(holder.owner)) return;

        UUID me = holder.owner;
        int raw = event.getRawSlot();
        boolean right = event.isRightClick();
        boolean shift = event.isShiftClick();
        int topSize = inv.getSize();

        // A negative raw slot means a click outside the window, which is ignored.
        if (raw < 0) return;

        // ---- click in the player's own inventory offers items ----------------
        if (raw >= topSize) {
            // offerFromInventory takes getSlot, the index inside the player's inventory, not the
            // raw view slot; the flag is true for any click that is not a right click.
            int slot = event.getSlot();
            if (slot < 0) return;
            plugin.trades().offerFromInventory(player, slot, !right);
            return;
        }

        // ---- clicking a left offer slot withdraws items ----------------------
        int left = TradeMenu.leftIndex(raw);
        if (left >= 0) {
            plugin.trades().withdrawOffer(player, left, !right);
            return;
        }
        if (TradeMenu.isRight(raw)) return; // right panel is read-only

        if (TradeMenu.isReady(raw)) {
            plugin.trades().toggleReady(player);
            return;
        }

        switch (raw) {
            case TradeMenu.SELF_EXP: {
                // Example: a shift right click gives -1 * 10 = -10 exp, and a plain left click
                // gives +1.
                int step = right ? -1 : 1;
                if (shift) step *= 10;
                plugin.trades().changeExp(player, step);
                break;
            }
            case TradeMenu.SELF_MONEY: {
                double[] steps = plugin.settings().economySteps;
                // A plain click uses the first step, and shift uses the third, or the last when
                // fewer exist. Example: steps {1, 10, 100} give 1 and shift 100, while {5, 50}
                // give 5 and shift 50. With no steps configured the value falls back to 1.
                int idx = shift ? Math.min(steps.length - 1, 2) : 0;
                double value = steps.length == 0 ? 1 : steps[idx];
                plugin.trades().changeMoney(player, right ? -value : value);
                break;
            }
            case TradeMenu.SELF_PAY:
                openPayment(player, session, right);
                break;
            case TradeMenu.SELF_TOKENS: {
                // Same step choice as money, taken from the token steps.
                double[] steps = plugin.settings().tokenSteps;
                int idx = shift ? Math.min(steps.length - 1, 2) : 0;
                double value = steps.length == 0 ? 1 : steps[idx];
                plugin.trades().changeTokens(player, right ? -value : value);
                break;
            }
            case TradeMenu.OTHER_PAY:
                // Only shift and right click together count as the confirm action.
                confirmIncoming(player, session, right && shift);
                break;
            case TradeMenu.CANCEL:
                plugin.trades().cancel(session, "trade.cancelled-by", me);
                break;
            default:
                break;
        }
    }

    /** Opens the invoice's QR when one exists (right click), otherwise the currency menu. */
    private void openPayment(Player player, TradeSession session, boolean right) {
        // Checks run in order, payments enabled and then permission; each refusal sends a message
        // and an error sound.
        if (!plugin.settings().payments.enabled) {
            plugin.messages().send(player, "payment.disabled");
            Compat.errorSound(player);
            return;
        }
        if (!player.hasPermission("trademaster.crypto")) {
            plugin.messages().send(player, "trade.no-permission");
            Compat.errorSound(player);
            return;
        }
        // session.invoice gives the invoice id stored for this player's side. A right click shows
        // that invoice's QR; any other click, or having no invoice, opens currency selection.
        Invoice existing = plugin.payments().get(session.invoice(player.getUniqueId()));
        if (existing != null && right) {
            plugin.showQr(player, existing);
            return;
        }
        // Flagged before opening so the trade menu's close does not cancel the trade.
        markNavigating(player.getUniqueId());
        PaymentMenu.openCurrencies(plugin, session, player);
    }

    /** Delivery confirmation for a received cryptocurrency payment. */
    private void confirmIncoming(Player player, TradeSession session, boolean doubleAction) {
        // The invoice checked is the one the other trader pays, so the viewer confirms money they
        // are to receive.
        UUID payer = session.other(player.getUniqueId());
        Invoice invoice = plugin.payments().get(session.invoice(payer));
        if (invoice == null) return;

        if (invoice.isPaid()) {
            plugin.messages().send(player, "payment.already-paid", "id", invoice.id);
            return;
        }

        // Safety: the confirm action needs shift and right click together.
        if (!doubleAction) {
            plugin.messages().send(player, "payment.confirm-hint", "id", invoice.id);
            return;
        }

        // Confirming by hand needs manual mode or the admin permission.
        if (!plugin.settings().payments.manual() && !player.hasPermission("trademaster.admin")) {
            plugin.messages().send(player, "payment.auto-only");
            return;
        }
        // The source string records which player confirmed it.
        plugin.payments().confirmManually(invoice, "manual:" + player.getName());
        plugin.messages().send(player, "payment.marked-paid", "id", invoice.id);
    }

    // ---- payment menu ------------------------------------------------------

    private void handlePayment(InventoryClickEvent event, PaymentHolder holder, Inventory inv) {
        // Unlike the trade menu, a stale or foreign payment menu is closed outright.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        TradeSession session = holder.session;
        if (session == null || !session.isActive() || !player.getUniqueId().equals(holder.owner)) {
            player.closeInventory();
            return;
        }

        int raw = event.getRawSlot();
        // Slots outside the top inventory are ignored, so clicks in the player's own inventory do
        // nothing here.
        if (raw < 0 || raw >= inv.getSize()) return;

        // BACK, REMOVE and SCAN are fixed slots, checked before the entry grid.
        if (raw == PaymentMenu.BACK) {
            markNavigating(player.getUniqueId());
            TradeMenu.open(plugin, session, player);
            return;
        }
        // A paid invoice is kept; an unpaid one is cancelled and this side's invoice id cleared to
        // an empty string. Either way the player returns to the trade menu, even when no invoice
        // existed.
        if (raw == PaymentMenu.REMOVE) {
            Invoice invoice = plugin.payments().get(session.invoice(player.getUniqueId()));
            if (invoice != null) {
                if (invoice.isPaid()) {
                    plugin.messages().send(player, "payment.cannot-remove", "id", invoice.id);
                } else {
                    plugin.payments().setStatus(invoice, Invoice.CANCELLED, "");
                    plugin.trades().setInvoice(session, player.getUniqueId(), "");
                    plugin.messages().send(player, "payment.removed", "id", invoice.id);
                }
            }
            markNavigating(player.getUniqueId());
            TradeMenu.open(plugin, session, player);
            return;
        }
        if (raw == PaymentMenu.SCAN) {
            Invoice invoice = plugin.payments().get(session.invoice(player.getUniqueId()));
            if (invoice != null) {
                plugin.showQr(player, invoice);
            } else {
                plugin.messages().sendList(player, "payment.help");
            }
            return;
        }

        // index maps a raw slot to a position in holder.entries; slots outside the grid or past
        // the last entry are ignored.
        int index = PaymentMenu.index(raw);
        if (index < 0 || index >= holder.entries.size()) return;
        String value = holder.entries.get(index);

        // A holder with no currency lists currency keys, and one with a currency lists amount
        // strings for it, so the same grid serves both steps.
        if (holder.currency == null) {
            // currency selection
            Settings.Currency cur = plugin.settings().payments.currency(value);
            if (cur != null) {
                markNavigating(player.getUniqueId());
                PaymentMenu.openAmounts(plugin, session, player, cur);
            }
            return;
        }

        // amount selection
        Settings.Currency cur = plugin.settings().payments.currency(holder.currency);
        // The currency is looked up again by key, and the click is dropped if it is no longer
        // configured.
        if (cur == null) return;
        try {
            // Unparsable amounts throw here; createPayment answers the other refusals itself.
            plugin.createPayment(player, session, cur, new BigDecimal(value));
        } catch (NumberFormatException e) {
            plugin.messages().send(player, "payment.bad-amount", "amount", value);
        }
    }

    // ---- cleanup on close --------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        Inventory inv = event.getInventory();
        if (inv == null) return;
        InventoryHolder holder = inv.getHolder();
        // A payment menu closing to open another menu uses up the flag as well.
        if (holder instanceof PaymentHolder) navigating.remove(((PaymentHolder) holder).owner);
        if (!(holder instanceof TradeHolder)) return;

        TradeHolder th = (TradeHolder) holder;
        UUID id = th.owner;
        // remove returns true only when the flag was set, so one flag excuses exactly one close.
        if (navigating.remove(id)) return; // closed on purpose to open another menu

        TradeSession session = th.session;
        // A session that has already ended is not cancelled again, so the close that follows a
        // finished or cancelled trade does nothing.
        if (session != null && session.isActive()) {
            plugin.trades().cancel(session, "trade.cancelled-by", id);
        }
    }
}
