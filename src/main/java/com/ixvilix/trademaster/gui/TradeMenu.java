/*
 * Builds and redraws each player's trade view. open creates an inventory held by a TradeHolder,
 * stores it in the session as view A or B, renders it and shows it; refresh renders both sides
 * again. Each view is mirrored: the viewer's offer sits in LEFT and the bar's left half, the
 * partner's in RIGHT and the right half, with info and cancel in the middle. render reads items,
 * exp, money, tokens, ready flags and invoices from the session and the payments store on every
 * call, so the view keeps no display state of its own.
 */
package com.ixvilix.trademaster.gui;

import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.trade.TradeSession;
import com.ixvilix.trademaster.util.Compat;
import com.ixvilix.trademaster.util.ExpUtil;
import com.ixvilix.trademaster.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Construcción y refresco de la vista del intercambio para un jugador. */
public final class TradeMenu {

    private TradeMenu() {
    }

    /** Slots de cada zona (vista propia). */
    public static final int[] LEFT = {0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30};
    public static final int[] RIGHT = {5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35};
    /**
     * Column 4 of the first four rows, plus the two slots beside CANCEL.
     */
    public static final int[] DIVIDER = {4, 13, 22, 31, 48, 50};
    /**
     * The fifth row is mirrored around INFO: exp 36/44, money 37/43, payment 38/42, tokens 39/41.
     */
    public static final int SELF_EXP = 36;
    public static final int SELF_MONEY = 37;
    public static final int SELF_PAY = 38;
    public static final int SELF_TOKENS = 39;
    public static final int INFO = 40;
    public static final int OTHER_TOKENS = 41;
    public static final int OTHER_PAY = 42;
    public static final int OTHER_MONEY = 43;
    public static final int OTHER_EXP = 44;
    /**
     * The bottom row shows the viewer's ready state on the left and the partner's on the right.
     */
    public static final int[] SELF_READY = {45, 46, 47};
    public static final int CANCEL = 49;
    public static final int[] OTHER_READY = {51, 52, 53};

    public static final int SIZE = 54;

    /**
     * Gives the item index for a clicked left slot, for example slot 10 gives 5, or -1 outside the
     * left zone.
     */
    public static int leftIndex(int slot) {
        for (int i = 0; i < LEFT.length; i++) {
            if (LEFT[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Membership only; the partner's index is not needed here.
     */
    public static boolean isRight(int slot) {
        for (int s : RIGHT) {
            if (s == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the viewer's own ready slots count; the partner's ready slots return false.
     */
    public static boolean isReady(int slot) {
        for (int s : SELF_READY) {
            if (s == slot) {
                return true;
            }
        }
        return false;
    }

    /** Crea el inventario para un jugador, lo registra en la sesión y lo despliega. */
    public static Inventory open(TradeMaster pl, TradeSession session, Player player) {
        UUID uuid = player.getUniqueId();
        TradeHolder holder = new TradeHolder(session, uuid);
        Inventory inv = Bukkit.createInventory(holder, SIZE, Text.title(pl.settings().guiTitle
                .replace("%other%", session.otherName(uuid))));
        holder.setInventory(inv);
        // The view must be stored before render, which looks it up through session.view and
        // returns early if it is missing.
        if (session.isA(uuid)) {
            session.viewA = inv;
        } else {
            session.viewB = inv;
        }
        render(pl, session, uuid);
        player.openInventory(inv);
        return inv;
    }

    /** Refresca ambas vistas. */
    public static void refresh(TradeMaster pl, TradeSession session) {
        // A side whose view has not been opened yet is skipped inside render.
        render(pl, session, session.a);
        render(pl, session, session.b);
    }

    public static void render(TradeMaster pl, TradeSession session, UUID uuid) {
        Inventory inv = session.view(uuid);
        if (inv == null) {
            return;
        }
        // Both arrays are indexed by position in LEFT and RIGHT, so each must hold at least
        // sixteen entries.
        ItemStack[] self = session.items(uuid);
        ItemStack[] other = session.otherItems(uuid);
        for (int i = 0; i < LEFT.length; i++) {
            inv.setItem(LEFT[i], self[i]);
            inv.setItem(RIGHT[i], other[i]);
        }
        for (int slot : DIVIDER) {
            inv.setItem(slot, Compat.named(Compat.pane(7, "GRAY_STAINED_GLASS_PANE"), "&r", null));
        }

        UUID otherUuid = session.other(uuid);
        boolean selfReady = session.ready(uuid);
        boolean otherReady = session.ready(otherUuid);

        // Barra de divisas: niveles de experiencia y dinero ofertado por cada lado.
        inv.setItem(SELF_EXP, expIcon(pl, session, uuid, true));
        inv.setItem(OTHER_EXP, expIcon(pl, session, otherUuid, false));
        inv.setItem(SELF_MONEY, moneyIcon(pl, session, uuid, true));
        inv.setItem(OTHER_MONEY, moneyIcon(pl, session, otherUuid, false));

        // Fichas: solo si están habilitadas; si no, relleno.
        if (pl.settings().tokensEnabled && pl.tokens().enabled()) {
            inv.setItem(SELF_TOKENS, tokenIcon(pl, session, uuid, true));
            inv.setItem(OTHER_TOKENS, tokenIcon(pl, session, otherUuid, false));
        } else {
            ItemStack blank = Compat.named(Compat.pane(15, "BLACK_STAINED_GLASS_PANE"), "&r", null);
            inv.setItem(SELF_TOKENS, blank);
            inv.setItem(OTHER_TOKENS, blank);
        }

        inv.setItem(SELF_PAY, payIcon(pl, session, uuid, true));
        inv.setItem(OTHER_PAY, payIcon(pl, session, otherUuid, false));
        inv.setItem(INFO, infoIcon(pl, session, uuid));

        inv.setItem(CANCEL, Compat.named(Compat.item("BARRIER", "REDSTONE_BLOCK"),
                pl.messages().plain("gui.cancel"),
                pl.messages().list("gui.cancel-lore")));

        // The same stack is placed in all three ready slots.
        ItemStack myReady = selfReady
                ? Compat.named(Compat.wool(5, "LIME_WOOL"),
                pl.messages().plain("gui.ready-yes"), pl.messages().list("gui.ready-yes-lore"))
                : Compat.named(Compat.wool(14, "RED_WOOL"),
                pl.messages().plain("gui.ready-no"), pl.messages().list("gui.ready-no-lore"));
        ItemStack theirReady = otherReady
                ? Compat.named(Compat.wool(5, "LIME_WOOL"),
                pl.messages().plain("gui.other-ready-yes", "player", session.otherName(uuid)), null)
                : Compat.named(Compat.wool(14, "RED_WOOL"),
                pl.messages().plain("gui.other-ready-no", "player", session.otherName(uuid)), null);
        for (int slot : SELF_READY) {
            inv.setItem(slot, myReady);
        }
        for (int slot : OTHER_READY) {
            inv.setItem(slot, theirReady);
        }

        // Bukkit.getPlayer returns null for an offline player, so the client update is only sent
        // to one who is online.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            player.updateInventory();
        }
    }

    private static ItemStack expIcon(TradeMaster pl, TradeSession session, UUID uuid, boolean self) {
        int levels = session.exp(uuid);
        // Points are derived from the offered levels for display in the name and lore.
        int points = ExpUtil.pointsForLevels(levels);
        ItemStack item = Compat.item("EXPERIENCE_BOTTLE", "EXP_BOTTLE");
        // La cantidad de la pila refleja los niveles ofertados (1-64).
        item.setAmount(Math.max(1, Math.min(64, levels)));
        List<String> lore = pl.messages().list(self ? "gui.exp-lore" : "gui.exp-lore-other",
                "levels", levels, "points", points, "player", session.nameOf(uuid));
        return Compat.named(item,
                pl.messages().plain(self ? "gui.exp" : "gui.exp-other",
                        "levels", levels, "points", points), lore);
    }

    private static ItemStack moneyIcon(TradeMaster pl, TradeSession session, UUID uuid, boolean self) {
        double money = session.money(uuid);
        ItemStack item = Compat.item("SUNFLOWER", "DOUBLE_PLANT", "GOLD_INGOT");
        List<String> lore = pl.messages().list(self ? "gui.money-lore" : "gui.money-lore-other",
                "amount", Text.money(money), "player", session.nameOf(uuid),
                "currency", pl.economy().currencyName());
        return Compat.named(item,
                pl.messages().plain(self ? "gui.money" : "gui.money-other",
                        "amount", Text.money(money)), lore);
    }

    private static ItemStack tokenIcon(TradeMaster pl, TradeSession session, UUID uuid, boolean self) {
        double amount = session.tokens(uuid);
        ItemStack item = Compat.item("NETHER_STAR", "GOLD_NUGGET");
        List<String> lore = pl.messages().list(self ? "gui.tokens-lore" : "gui.tokens-lore-other",
                "amount", Text.money(amount), "player", session.nameOf(uuid),
                "token", pl.tokens().tokenName());
        return Compat.named(item,
                pl.messages().plain(self ? "gui.tokens" : "gui.tokens-other",
                        "amount", Text.money(amount), "token", pl.tokens().tokenName()), lore);
    }

    /** Icono del pago; con factura activa muestra su estado. */
    private static ItemStack payIcon(TradeMaster pl, TradeSession session, UUID uuid, boolean self) {
        // Without an invoice the icon invites the player to pay; with one, a paid invoice shows an
        // emerald and any other status a map.
        String invoiceId = session.invoice(uuid);
        Invoice invoice = pl.payments().get(invoiceId);
        if (invoice == null) {
            return Compat.named(Compat.item("GOLD_NUGGET", "GOLD_INGOT"),
                    pl.messages().plain(self ? "gui.pay" : "gui.pay-other", "player", session.nameOf(uuid)),
                    pl.messages().list(self ? "gui.pay-lore" : "gui.pay-lore-other"));
        }
        ItemStack item = invoice.isPaid() ? Compat.item("EMERALD_BLOCK", "EMERALD")
                : Compat.item("FILLED_MAP", "MAP", "PAPER");
        // The status is lowercased into a message key, so a status of Pending reads
        // gui.status-pending.
        String statusKey = "gui.status-" + invoice.status.toLowerCase();
        return Compat.named(item,
                pl.messages().plain(self ? "gui.pay-active" : "gui.pay-active-other",
                        "amount", Text.amount(invoice.amount), "currency", invoice.currency,
                        "player", session.nameOf(uuid)),
                pl.messages().list("gui.pay-active-lore",
                        "id", invoice.id, "amount", Text.amount(invoice.amount), "currency", invoice.currency,
                        "status", pl.messages().plain(statusKey),
                        "confirmations", invoice.confirmations, "required", invoice.requiredConfirmations,
                        "expires", Text.duration(invoice.remainingMillis()),
                        "address", shorten(invoice.address)));
    }

    private static ItemStack infoIcon(TradeMaster pl, TradeSession session, UUID uuid) {
        // Lore is written from the viewer's side: partner's counts under player, items, exp and
        // money, the viewer's own under the your- keys.
        UUID other = session.other(uuid);
        List<String> lore = new ArrayList<>();
        // Resumen del desglose de ambos lados.
        lore.addAll(pl.messages().list("gui.info-lore",
                "player", session.otherName(uuid),
                "items", session.itemList(other).size(),
                "exp", session.exp(other),
                "money", Text.money(session.money(other)),
                "your-items", session.itemList(uuid).size(),
                "your-exp", session.exp(uuid),
                "your-money", Text.money(session.money(uuid))));

        // Only the partner's invoice is added here; the viewer's own shows in SELF_PAY.
        Invoice otherInvoice = pl.payments().get(session.invoice(other));
        if (otherInvoice != null) {
            lore.addAll(pl.messages().list("gui.info-payment",
                    "amount", Text.amount(otherInvoice.amount),
                    "currency", otherInvoice.currency,
                    "status", pl.messages().plain("gui.status-" + otherInvoice.status.toLowerCase())));
        }
        return Compat.named(Compat.item("BOOK", "PAPER"), pl.messages().plain("gui.info"), lore);
    }

    /**
     * Null becomes "-", text of up to 22 characters is kept, and longer text keeps its first 10
     * and last 8 characters, so a 40-character address becomes 21 characters.
     */
    private static String shorten(String text) {
        if (text == null || text.length() <= 22) {
            return text == null ? "-" : text;
        }
        return text.substring(0, 10) + "..." + text.substring(text.length() - 8);
    }
}
