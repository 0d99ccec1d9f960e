/*
 * Routes the trade command and its subcommands (English names and Spanish aliases) to the plugin's
 * trade manager, payment registry, storage and message sender, and supplies tab completion.
 * onCommand tests the first argument in a fixed order: reload, help, invoice, top and stats work
 * for any sender, and everything after that needs a Player holding trademaster.use. An
 * unrecognised first argument is treated as a player name and becomes a trade request. Storage
 * reads and writes are wrapped in a Runnable for plugin.io, and that Runnable hands its result to
 * plugin.sync, where messages are sent. Exp, money and token arguments are absolute targets,
 * turned into deltas against the player's current offer in the session.
 */
package com.ixvilix.trademaster.command;

import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.config.Settings;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.model.PlayerStats;
import com.ixvilix.trademaster.model.TradeRecord;
import com.ixvilix.trademaster.trade.TradeSession;
import com.ixvilix.trademaster.util.Text;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * El comando de trade y sus subcomandos, con alias en español e inglés.
 */
public class TradeCommand implements CommandExecutor, TabCompleter {

    /**
     * Only the English names are here, and they are used only for first-argument tab completion.
     * Spanish aliases still work in onCommand but are never suggested.
     */
    private static final String[] SUBS = {"accept", "deny", "cancel", "toggle",
            "exp", "money", "tokens", "pay", "qr", "wallet", "history",
            "stats", "top", "invoice", "confirm", "help", "reload"};

    /**
     * Single source for messages, trades, payments, storage, settings and the io/sync scheduling
     * used throughout.
     */
    private final TradeMaster plugin;

    public TradeCommand(TradeMaster plugin) {
        this.plugin = plugin;
    }

    /**
     * Every branch returns true, so Bukkit never prints the plugin.yml usage text. Each branch
     * sends its own usage or error message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        if (args.length == 0) {
            plugin.messages().sendList(sender, "help.main");
            return true;
        }
        // Lowercasing with Locale.US keeps matching independent of the server's default locale. In
        // a Turkish locale, for example, "INVOICE" would otherwise lowercase with a dotless i.
        String sub = args[0].toLowerCase(Locale.US);

        // Checked before the player-only gate, so the console can reload; only trademaster.admin
        // is required.
        if (sub.equals("reload")) {
            if (!sender.hasPermission("trademaster.admin")) {
                plugin.messages().send(sender, "trade.no-permission");
                return true;
            }
            plugin.reloadEverything();
            plugin.messages().send(sender, "admin.reloaded");
            return true;
        }

        if (sub.equals("help") || sub.equals("ayuda")) {
            plugin.messages().sendList(sender, "help.main");
            return true;
        }

        // A missing id is passed as null, and invoiceInfo answers it with the usage message.
        if (sub.equals("invoice") || sub.equals("factura")) {
            invoiceInfo(sender, args.length > 1 ? args[1] : null);
            return true;
        }

        if (sub.equals("top")) {
            top(sender);
            return true;
        }

        // Without a name argument the sender's own name is looked up, so a non-player sender must
        // give a name of an online player.
        if (sub.equals("stats") || sub.equals("estadisticas")) {
            stats(sender, args.length > 1 ? args[1] : sender.getName());
            return true;
        }

        // Everything below acts on the sender's own trade state, so a Player is required, plus the
        // trademaster.use permission.
        if (!(sender instanceof Player)) {
            plugin.messages().send(sender, "trade.players-only");
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("trademaster.use")) {
            plugin.messages().send(player, "trade.no-permission");
            return true;
        }

        if (sub.equals("accept") || sub.equals("aceptar")) {
            // The optional second argument (a requester name) is passed through as null when
            // absent; the trade manager decides what that means.
            plugin.trades().accept(player, args.length > 1 ? args[1] : null);
            return true;
        }
        if (sub.equals("deny") || sub.equals("rechazar")) {
            plugin.trades().deny(player, args.length > 1 ? args[1] : null);
            return true;
        }
        if (sub.equals("cancel") || sub.equals("cancelar")) {
            // Cancel takes the session directly instead of going through requireSession, so it
            // works even when the session is not active. The canceller's UUID goes with the reason
            // key.
            TradeSession session = plugin.trades().session(player.getUniqueId());
            if (session == null) {
                plugin.messages().send(player, "trade.not-trading");
            } else {
                plugin.trades().cancel(session, "trade.cancelled-by",
                        player.getUniqueId());
            }
            return true;
        }
        if (sub.equals("toggle")) {
            // The return value is the new ignore state: true means requests are now ignored, so
            // the "off" message is shown.
            boolean ignored = plugin.trades().toggleIgnore(player.getUniqueId());
            plugin.messages().send(player, ignored
                    ? "trade.toggle-off" : "trade.toggle-on");
            return true;
        }

        if (sub.equals("exp")) {
            // Argument count is checked before the session, so the usage message appears even for
            // a player who is not trading.
            if (args.length < 2) {
                plugin.messages().send(player, "trade.usage-exp");
                return true;
            }
            TradeSession session = requireSession(player);
            if (session == null) {
                return true;
            }
            // Non-numeric input falls back to -1 and is rejected together with real negatives, so
            // 0 is the smallest accepted value.
            int value = parseInt(args[1], -1);
            if (value < 0) {
                plugin.messages().send(player, "trade.bad-number",
                        "value", args[1]);
                return true;
            }
            // The argument is the desired total, not an increment. Offering 30 and typing "/trade
            // exp 50" gives delta 20; typing "/trade exp 10" gives delta -20, lowering the offer.
            int delta = value - session.exp(player.getUniqueId());
            plugin.trades().changeExp(player, delta);
            return true;
        }
        if (sub.equals("money") || sub.equals("dinero")) {
            if (args.length < 2) {
                plugin.messages().send(player, "trade.usage-money");
                return true;
            }
            TradeSession session = requireSession(player);
            if (session == null) {
                return true;
            }
            // parseDouble accepts a comma decimal, so "2,5" becomes 2.5. The value is then turned
            // into a delta against session.money just as exp is.
            double amount = parseDouble(args[1], -1);
            if (amount < 0) {
                plugin.messages().send(player, "trade.bad-number",
                        "value", args[1]);
                return true;
            }
            plugin.trades().changeMoney(player,
                    amount - session.money(player.getUniqueId()));
            return true;
        }
        // Same absolute-target pattern as money, using the session's token offer. "token" is
        // accepted as a singular alias.
        if (sub.equals("tokens") || sub.equals("token")) {
            if (args.length < 2) {
                plugin.messages().send(player, "trade.usage-tokens");
                return true;
            }
            TradeSession session = requireSession(player);
            if (session == null) {
                return true;
            }
            double amount = parseDouble(args[1], -1);
            if (amount < 0) {
                plugin.messages().send(player, "trade.bad-number",
                        "value", args[1]);
                return true;
            }
            plugin.trades().changeTokens(player,
                    amount - session.tokens(player.getUniqueId()));
            return true;
        }

        if (sub.equals("pay") || sub.equals("pagar")) {
            pay(player, args);
            return true;
        }
        if (sub.equals("qr")) {
            // The QR is looked up only in the in-memory payment registry, through the invoice id
            // the session stores for this player. A missing session or an uncached invoice both
            // produce "no-invoice". No active-session check is made.
            TradeSession session = plugin.trades().session(player.getUniqueId());
            Invoice invoice = session == null ? null
                    : plugin.payments().get(session.invoice(player.getUniqueId()));
            if (invoice == null) {
                plugin.messages().send(player, "payment.no-invoice");
            } else {
                plugin.showQr(player, invoice);
            }
            return true;
        }

        if (sub.equals("wallet") || sub.equals("billetera")) {
            wallet(player, args);
            return true;
        }
        if (sub.equals("history") || sub.equals("historial")) {
            // A missing or non-numeric page becomes 1; history clamps values below 1.
            history(player, args.length > 1 ? parseInt(args[1], 1) : 1);
            return true;
        }

        if (sub.equals("confirm") || sub.equals("confirmar")) {
            confirm(player, args);
            return true;
        }

        // Sin subcomando reconocido: se asume que es un nombre y se intenta
        // enviar una invitación de trade. /trade PlayerName
        Player target = Bukkit.getPlayer(args[0]);
        // Bukkit.getPlayer(String) matches online players by name prefix, so a partial name can
        // still resolve to a target.
        if (target == null || !target.isOnline()) {
            plugin.messages().send(player, "trade.player-not-found",
                    "player", args[0]);
            return true;
        }
        plugin.trades().request(player, target);
        return true;
    }

    /** Devuelve la sesión viva del jugador o avisa de que no tiene un trade. */
    private TradeSession requireSession(Player player) {
        // Rejects both a missing session and one that exists but is no longer active. It sends
        // "not-trading" itself, so callers only need to return on null.
        TradeSession session = plugin.trades().session(player.getUniqueId());
        if (session == null || !session.isActive()) {
            plugin.messages().send(player, "trade.not-trading");
            return null;
        }
        return session;
    }

    // =======================================================================
    //  Pagos
    // =======================================================================

    private void pay(Player player, String[] args) {
        // Gate order: payments enabled, crypto permission, argument count (which also lists
        // currencies), live session, known currency, then a parsable amount.
        if (!plugin.settings().payments.enabled) {
            plugin.messages().send(player, "payment.disabled");
            return;
        }
        if (!player.hasPermission("trademaster.crypto")) {
            plugin.messages().send(player, "trade.no-permission");
            return;
        }
        if (args.length < 3) {
            plugin.messages().send(player, "trade.usage-pay");
            listCurrencies(player);
            return;
        }
        TradeSession session = requireSession(player);
        if (session == null) {
            return;
        }
        // The currency is resolved through settings, so only configured currency ids pass; unknown
        // ones get the currency list as help.
        Settings.Currency currency = plugin.settings().payments.currency(args[1]);
        if (currency == null) {
            plugin.messages().send(player, "payment.unknown-currency",
                    "currency", args[1]);
            listCurrencies(player);
            return;
        }
        BigDecimal amount;
        try {
            // A comma is swapped for a dot before parsing, so "0,5" becomes 0.5. Any parse
            // exception, such as NumberFormatException, gives the bad-amount message and no
            // payment is created.
            amount = new BigDecimal(args[2].replace(",", "."));
        } catch (Exception exception) {
            plugin.messages().send(player, "payment.bad-amount",
                    "amount", args[2]);
            return;
        }
        // The session, resolved currency and exact BigDecimal are handed to the plugin, which
        // builds the invoice.
        plugin.createPayment(player, session, currency, amount);
    }

    private void listCurrencies(Player player) {
        // Prints one line per configured currency, with min and max formatted by Text.amount and
        // the type chosen by isQr().
        for (Settings.Currency currency : plugin.settings().payments.currencies.values()) {
            plugin.messages().send(player, "payment.currency-line",
                    "id", currency.id, "display", currency.display,
                    "min", Text.amount(currency.min),
                    "max", Text.amount(currency.max),
                    "type", currency.isQr() ? "QR" : "CRYPTO");
        }
    }

    private void confirm(Player player, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(player, "trade.usage-confirm");
            return;
        }
        // The id and tx are final because the anonymous Runnables below capture them.
        final String id = args[1];
        // Without an explicit transaction reference the record says "manual:" plus the confirmer's
        // name. For example, "manual:Steve".
        final String tx = args.length > 2 ? args[2] : "manual:" + player.getName();
        // The in-memory registry is tried first; only a miss costs a storage round trip.
        Invoice cached = plugin.payments().get(id);
        if (cached != null) {
            finishConfirm(player, cached, tx);
            return;
        }
        // No está en memoria: se busca en el almacenamiento.
        plugin.io(new Runnable() {
            @Override
            public void run() {
                Invoice loaded = null;
                try {
                    // Any storage failure is swallowed and treated the same as an invoice that
                    // does not exist.
                    loaded = plugin.storage().invoice(id);
                } catch (Throwable ignored) {
                    // respuesta vacía
                }
                final Invoice found = loaded;
                plugin.sync(new Runnable() {
                    @Override
                    public void run() {
                        if (found == null) {
                            plugin.messages().send(player, "payment.not-found",
                                    "id", id);
                            return;
                        }
                        // A loaded invoice is put into the registry before confirming, so later
                        // lookups and confirmManually work on the cached instance.
                        plugin.payments().put(found);
                        finishConfirm(player, found, tx);
                    }
                });
            }
        });
    }

    private void finishConfirm(Player player, Invoice invoice, String tx) {
        // Admins may confirm any invoice. Otherwise the player must be the payee, and a null payee
        // never matches a non-admin.
        boolean admin = player.hasPermission("trademaster.admin");
        boolean party = invoice.payee != null && invoice.payee.equals(player.getUniqueId());
        // Ownership is checked before payment state, so a stranger learns nothing about the
        // invoice beyond its id.
        if (!admin && !party) {
            plugin.messages().send(player, "payment.not-yours", "id", invoice.id);
            return;
        }
        // When settings allow only automatic confirmation, non-admin payees are refused. Admins
        // skip this check.
        if (!admin && !plugin.settings().payments.manual()) {
            plugin.messages().send(player, "payment.auto-only");
            return;
        }
        // Re-confirming a paid invoice is refused, so confirmManually runs at most once per
        // invoice through this command.
        if (invoice.isPaid()) {
            plugin.messages().send(player, "payment.already-paid", "id", invoice.id);
            return;
        }
        plugin.payments().confirmManually(invoice, tx);
        plugin.messages().send(player, "payment.marked-paid", "id", invoice.id);
    }

    /**
     * No permission check is made here, and console senders are allowed, since this is dispatched
     * before the player-only gate.
     */
    private void invoiceInfo(CommandSender sender, String id) {
        if (id == null) {
            plugin.messages().send(sender, "trade.usage-invoice");
            return;
        }
        Invoice invoice = plugin.payments().get(id);
        if (invoice != null) {
            printInvoice(sender, invoice);
            return;
        }
        // Same cache-then-storage lookup as confirm, but an invoice loaded from storage is only
        // printed and is not put into the registry.
        plugin.io(new Runnable() {
            @Override
            public void run() {
                Invoice loaded = null;
                try {
                    loaded = plugin.storage().invoice(id);
                } catch (Throwable ignored) {
                    // respuesta vacía
                }
                final Invoice found = loaded;
                plugin.sync(new Runnable() {
                    @Override
                    public void run() {
                        if (found == null) {
                            plugin.messages().send(sender, "payment.not-found",
                                    "id", id);
                        } else {
                            printInvoice(sender, found);
                        }
                    }
                });
            }
        });
    }

    private void printInvoice(CommandSender sender, Invoice invoice) {
        // A null or empty remote id or transaction hash prints as "-". The payee name prints as
        // "-" only when empty.
        plugin.messages().sendList(sender, "payment.details",
                "id", invoice.id,
                "remote", invoice.remoteId == null || invoice.remoteId.isEmpty()
                        ? "-" : invoice.remoteId,
                "payer", invoice.payerName,
                "payee", invoice.payeeName.isEmpty() ? "-" : invoice.payeeName,
                "amount", Text.amount(invoice.amount),
                "currency", invoice.currency,
                "status", invoice.status,
                "confirmations", invoice.confirmations,
                "required", invoice.requiredConfirmations,
                "address", invoice.address,
                "tx", invoice.txHash == null || invoice.txHash.isEmpty()
                        ? "-" : invoice.txHash,
                "created", Text.date(invoice.createdAt),
                "trade", invoice.tradeId);
    }

    // =======================================================================
    //  Wallets
    // =======================================================================

    private void wallet(final Player player, String[] args) {
        // Actions are list/ver, set/poner and remove/quitar; anything else, including a missing
        // action, shows the wallet usage.
        if (args.length < 2) {
            plugin.messages().send(player, "trade.usage-wallet");
            return;
        }
        String action = args[1].toLowerCase(Locale.US);

        if (action.equals("list") || action.equals("ver")) {
            plugin.io(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> wallets;
                    try {
                        // A storage failure ends the task silently, so the player gets no reply at
                        // all.
                        wallets = plugin.storage().wallets(player.getUniqueId());
                    } catch (Throwable exception) {
                        return;
                    }
                    final Map<String, String> found = wallets;
                    plugin.sync(new Runnable() {
                        @Override
                        public void run() {
                            // The map is fully read before the sync hop, and only this final
                            // reference is used afterwards.
                            if (found.isEmpty()) {
                                plugin.messages().send(player, "wallet.empty");
                                return;
                            }
                            plugin.messages().send(player, "wallet.header");
                            for (Map.Entry<String, String> entry : found.entrySet()) {
                                plugin.messages().send(player, "wallet.line",
                                        "currency", entry.getKey(),
                                        "address", entry.getValue());
                            }
                        }
                    });
                }
            });
            return;
        }

        if (action.equals("set") || action.equals("poner")) {
            // Set needs both a currency and an address: /trade wallet set <currency> <address>.
            if (args.length < 4) {
                plugin.messages().send(player, "trade.usage-wallet");
                return;
            }
            final Settings.Currency currency = plugin.settings().payments.currency(args[2]);
            if (currency == null) {
                plugin.messages().send(player, "payment.unknown-currency",
                        "currency", args[2]);
                return;
            }
            final String address = args[3];
            plugin.io(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The canonical currency.id from settings is stored, not the raw argument,
                        // so the key stays consistent whatever case the player typed.
                        plugin.storage().setWallet(player.getUniqueId(),
                                currency.id, address);
                    } catch (Throwable exception) {
                        // A failed save is only logged; the player gets no confirmation message.
                        plugin.warn("Could not save the wallet: "
                                + exception.getMessage());
                        return;
                    }
                    plugin.sync(new Runnable() {
                        @Override
                        public void run() {
                            plugin.messages().send(player, "wallet.saved",
                                    "currency", currency.id, "address", address);
                        }
                    });
                }
            });
            return;
        }

        if (action.equals("remove") || action.equals("quitar")) {
            if (args.length < 3) {
                plugin.messages().send(player, "trade.usage-wallet");
                return;
            }
            // Remove does not look the currency up in settings. It uppercases the raw argument and
            // uses it as the key, so "btc" targets the "BTC" entry.
            final String currency = args[2].toUpperCase(Locale.US);
            plugin.io(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null address is passed to setWallet for removal.
                        plugin.storage().setWallet(player.getUniqueId(),
                                currency, null);
                    } catch (Throwable exception) {
                        plugin.warn("Could not remove the wallet: "
                                + exception.getMessage());
                        return;
                    }
                    plugin.sync(new Runnable() {
                        @Override
                        public void run() {
                            plugin.messages().send(player, "wallet.removed",
                                    "currency", currency);
                        }
                    });
                }
            });
            return;
        }

        plugin.messages().send(player, "trade.usage-wallet");
    }

    // =======================================================================
    //  Historial y estadísticas
    // =======================================================================

    private void history(final Player player, final int requestedPage) {
        // Pages are 1-based and clamped, so 0 or negative input shows page 1.
        final int page = Math.max(1, requestedPage);
        plugin.io(new Runnable() {
            @Override
            public void run() {
                List<TradeRecord> records;
                int total;
                try {
                    // Seven records per page, at offset (page - 1) * 7: page 3 starts at record
                    // 14.
                    records = plugin.storage().history(player.getUniqueId(),
                            7, (page - 1) * 7);
                    total = plugin.storage().historyCount(player.getUniqueId());
                } catch (Throwable exception) {
                    return;
                }
                final List<TradeRecord> found = records;
                // Ceiling division with at least one page. With 15 records, (15 + 6) / 7 = 3
                // pages; with 0 records it is still 1.
                final int pages = Math.max(1, (total + 7 - 1) / 7);
                plugin.sync(new Runnable() {
                    @Override
                    public void run() {
                        // A page past the end returns no rows and shows the same "empty" message
                        // as having no history.
                        if (found.isEmpty()) {
                            plugin.messages().send(player, "history.empty");
                            return;
                        }
                        plugin.messages().send(player, "history.header",
                                "page", page, "pages", pages);
                        UUID self = player.getUniqueId();
                        for (TradeRecord record : found) {
                            // Records store both sides as A and B. If the viewer is playerA,
                            // "given" is summaryA and "received" is summaryB, otherwise they swap.
                            // Exp and money always show the viewer's own side.
                            boolean first = self.equals(record.playerA);
                            plugin.messages().send(player, "history.line",
                                    "date", Text.date(record.completedAt),
                                    "player", record.otherName(self),
                                    "given", first ? record.summaryA : record.summaryB,
                                    "received", first ? record.summaryB : record.summaryA,
                                    "exp", first ? record.expA : record.expB,
                                    "money", Text.money(first ? record.moneyA : record.moneyB),
                                    "status", record.status,
                                    "id", record.id);
                        }
                    }
                });
            }
        });
    }

    private void stats(final CommandSender sender, String name) {
        // Only online players resolve, so stats for offline players are reported as not found.
        final Player target = Bukkit.getPlayer(name);
        if (target == null) {
            plugin.messages().send(sender, "trade.player-not-found", "player", name);
            return;
        }
        plugin.io(new Runnable() {
            @Override
            public void run() {
                // Storage errors or a missing row both fall back to a fresh PlayerStats built from
                // the target's UUID and name.
                PlayerStats stats = null;
                try {
                    stats = plugin.storage().stats(target.getUniqueId());
                } catch (Throwable ignored) {
                    // sin estadísticas
                }
                final PlayerStats loaded = stats == null
                        ? new PlayerStats(target.getUniqueId(), target.getName())
                        : stats;
                plugin.sync(new Runnable() {
                    @Override
                    public void run() {
                        plugin.messages().sendList(sender, "stats.body",
                                "player", loaded.name,
                                "completed", loaded.completed,
                                "cancelled", loaded.cancelled,
                                "given", loaded.itemsGiven,
                                "received", loaded.itemsReceived,
                                "exp", loaded.expTraded,
                                "money", Text.money(loaded.moneyTraded),
                                "crypto", Text.amount(loaded.cryptoVolume),
                                "tokens", Text.money(loaded.tokensTraded),
                                "last", loaded.lastTrade == 0L ? "-" : Text.date(loaded.lastTrade));
                    }
                });
            }
        });
    }

    private void top(final CommandSender sender) {
        plugin.io(new Runnable() {
            @Override
            public void run() {
                List<PlayerStats> list;
                try {
                    // Asks storage for at most ten entries. A storage failure ends the task with
                    // no reply.
                    list = plugin.storage().top(10);
                } catch (Throwable exception) {
                    return;
                }
                final List<PlayerStats> found = list;
                plugin.sync(new Runnable() {
                    @Override
                    public void run() {
                        // The header is always sent. Positions count up from 1 in the order
                        // storage returned, and an empty list reuses the history "empty" message
                        // after the header.
                        plugin.messages().send(sender, "top.header");
                        int position = 1;
                        for (PlayerStats stats : found) {
                            plugin.messages().send(sender, "top.line",
                                    "pos", position++, "player", stats.name,
                                    "completed", stats.completed);
                        }
                        if (found.isEmpty()) {
                            plugin.messages().send(sender, "history.empty");
                        }
                    }
                });
            }
        });
    }

    // =======================================================================
    //  Autocompletado
    // =======================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        // Candidates are gathered into out first and prefix-filtered at the end, except for the
        // first argument, which returns early.
        List<String> out = new ArrayList<String>();
        // The first argument offers subcommands in SUBS order, then online player names, since a
        // bare name starts a trade. This list is prefix-filtered but not sorted.
        if (args.length == 1) {
            String filter = args[0].toLowerCase(Locale.US);
            for (String sub : SUBS) {
                if (sub.startsWith(filter)) {
                    out.add(sub);
                }
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getName().toLowerCase(Locale.US).startsWith(filter)) {
                    out.add(online.getName());
                }
            }
            return out;
        }
        String sub = args[0].toLowerCase(Locale.US);
        if (args.length == 2) {
            // The second argument of pay offers configured currency ids, which are the keys of the
            // currencies map.
            if (sub.equals("pay") || sub.equals("pagar")) {
                out.addAll(plugin.settings().payments.currencies.keySet());
            } else if (sub.equals("wallet") || sub.equals("billetera")) {
                out.add("set");
                out.add("list");
                out.add("remove");
            } else if (sub.equals("accept") || sub.equals("deny")
                    || sub.equals("aceptar") || sub.equals("rechazar")
                    || sub.equals("stats")) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    out.add(online.getName());
                }
            } else if (sub.equals("history") || sub.equals("historial")) {
                // History only suggests "1", since the page count is unknown without a storage
                // query.
                out.add("1");
            }
        } else if (args.length == 3 && (sub.equals("wallet") || sub.equals("billetera"))) {
            // The wallet third argument suggests currency ids for every action, including list,
            // which uses no third argument.
            out.addAll(plugin.settings().payments.currencies.keySet());
        } else if (args.length == 3 && (sub.equals("pay") || sub.equals("pagar"))) {
            // The pay amount argument suggests the currency's preset amounts, if the second
            // argument names a configured currency.
            Settings.Currency currency = plugin.settings().payments.currency(args[1]);
            if (currency != null) {
                out.addAll(currency.presets);
            }
        }
        // Filtering is on the argument being typed, case-insensitive. With "/trade pay BTC 0.",
        // only presets beginning with "0." remain.
        String filter = args[args.length - 1].toLowerCase(Locale.US);
        List<String> filtered = new ArrayList<String>();
        for (String entry : out) {
            if (entry.toLowerCase(Locale.US).startsWith(filter)) {
                filtered.add(entry);
            }
        }
        // Unlike the first-argument branch, later arguments are returned in alphabetical order.
        Collections.sort(filtered);
        return filtered;
    }

    /**
     * Surrounding spaces are trimmed. Any failure, including null input, returns the fallback: "
     * 12 " gives 12, but "1.5" gives the fallback.
     */
    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * Every comma becomes a dot, so "1,5" parses as 1.5. "1,000.5" becomes "1.000.5", fails to
     * parse and returns the fallback.
     */
    private static double parseDouble(String text, double fallback) {
        try {
            return Double.parseDouble(text.trim().replace(",", "."));
        } catch (Exception exception) {
            return fallback;
        }
    }
}
