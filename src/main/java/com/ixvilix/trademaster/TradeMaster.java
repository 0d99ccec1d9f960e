/*
 * Runs the trade plugin's lifecycle and provides the shared services the other components reach
 * through its accessors. On enable, the steps run in a fixed order: settings and messages load
 * first, then the single IO thread starts, storage connects, and the optional economy and token
 * hooks are attempted. After that the payment and trade managers, listeners, /trade command and
 * once-a-second trade tick are set up, and finally payments start and open invoices load on the IO
 * thread. io() pushes blocking work onto that thread and sync() hands work back to the server's
 * main thread. createPayment validates a typed amount, replaces any unpaid invoice on the player's
 * side and, when PaymentManager reports back, attaches the new invoice to the session, notifies
 * both players and shows the QR through showQr.
 */
package com.ixvilix.trademaster;

import com.ixvilix.trademaster.command.TradeCommand;
import com.ixvilix.trademaster.config.Messages;
import com.ixvilix.trademaster.config.Settings;
import com.ixvilix.trademaster.gui.TradeMenu;
import com.ixvilix.trademaster.listener.GuiListener;
import com.ixvilix.trademaster.listener.PlayerListener;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.payment.EconomyHook;
import com.ixvilix.trademaster.payment.PaymentManager;
import com.ixvilix.trademaster.payment.TokenHook;
import com.ixvilix.trademaster.qr.QrRenderer;
import com.ixvilix.trademaster.storage.SqlStorage;
import com.ixvilix.trademaster.storage.Storage;
import com.ixvilix.trademaster.storage.YamlStorage;
import com.ixvilix.trademaster.trade.TradeManager;
import com.ixvilix.trademaster.trade.TradeSession;
import com.ixvilix.trademaster.util.Compat;
import com.ixvilix.trademaster.util.Text;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TradeMaster extends JavaPlugin {

    private Settings settings;
    private Messages messages;
    private Storage storage;
    private TradeManager trades;
    private PaymentManager payments;
    private EconomyHook economy;
    private TokenHook tokens;
    private GuiListener guiListener;
    /**
     * A single daemon thread, so queued storage tasks run one at a time in submission order and
     * never keep the JVM alive on exit.
     */
    private ExecutorService io;

    @Override
    public void onEnable() {
        Compat.init();
        saveDefaultConfig();
        settings = Settings.load(getConfig());

        messages = new Messages(this);
        messages.load(settings.language);

        io = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TradeMaster-IO");
                t.setDaemon(true);
                return t;
            }
        });

        // Storage is ready before payments start and before loadOpenInvoices reads from it.
        setupStorage();

        economy = new EconomyHook();
        // The hook is only tried when enabled in config; a disabled feature logs nothing, and a
        // failed setup just logs that the feature is off.
        if (settings.economyEnabled && economy.setup(settings.economyProvider)) {
            info("Economy hooked through " + economy.backend()
                    + " (" + economy.currencyName() + ").");
        } else if (settings.economyEnabled) {
            info("No economy provider found (Vault or EssentialsX): money trading is disabled.");
        }

        tokens = new TokenHook();
        if (settings.tokensEnabled && tokens.setup()) {
            info("TokenEnchant hooked, trading " + tokens.tokenName() + ".");
        } else if (settings.tokensEnabled) {
            info("TokenEnchant not found: token trading is disabled.");
        }

        payments = new PaymentManager(this);
        trades = new TradeManager(this);

        guiListener = new GuiListener(this);
        Bukkit.getPluginManager().registerEvents(guiListener, this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);

        PluginCommand cmd = getCommand("trade");
        if (cmd != null) {
            TradeCommand executor = new TradeCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        } else {
            warn("The /trade command is not declared in plugin.yml");
        }

        // A 20-tick delay and period is about one trade tick per second at the normal 20 ticks per
        // second.
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override public void run() { trades.tick(); }
        }, 20L, 20L);

        // Payments start before the invoice load is queued, so the IO task's payments.put calls
        // reach a running manager.
        payments.start();
        loadOpenInvoices();

        info("TradeMaster enabled on Minecraft " + Compat.versionString()
                + " | storage: " + storage.name()
                + " | economy: " + economy.backend()
                + " | tokens: " + (tokens.enabled() ? "TokenEnchant" : "off")
                + " | payments: " + (settings.payments.enabled
                    ? (settings.payments.manual() ? "manual" : "API") : "off"));
    }

    @Override
    public void onDisable() {
        // Each step is null-checked because onEnable may have stopped partway through. The IO
        // queue is drained for up to 10 seconds before storage closes, so writes already queued
        // can still finish.
        if (trades != null) trades.shutdown();
        if (payments != null) payments.stop();
        if (io != null) {
            io.shutdown();
            // On interrupt the flag is restored and shutdown continues to the storage close.
            try { io.awaitTermination(10, TimeUnit.SECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        if (storage != null) {
            try { storage.close(); }
            catch (Exception e) { warn("Could not close " + storage.name() + " storage: " + e.getMessage()); }
        }
        info("TradeMaster disabled.");
    }

    /**
     * SQL is tried first, with any Throwable (including linkage errors from a missing driver)
     * caught. The YAML fallback is assigned even when its own connect fails, so storage is not
     * null after this method.
     */
    private void setupStorage() {
        Storage primary = new SqlStorage(settings.database, getDataFolder());
        try {
            primary.connect();
            storage = primary;
            return;
        } catch (Throwable t) {
            warn("Could not start " + primary.name() + " (" + t.getMessage()
                    + "). Falling back to YAML storage.");
        }
        Storage fallback = new YamlStorage(getDataFolder(), settings.database.maxTrades);
        try { fallback.connect(); }
        catch (Throwable t) { warn("YAML storage failed as well: " + t.getMessage()); }
        storage = fallback;
    }

    /**
     * Runs on the IO thread; any failure is logged rather than thrown, leaving the payment manager
     * without those invoices.
     */
    private void loadOpenInvoices() {
        io(new Runnable() {
            @Override public void run() {
                try {
                    List<Invoice> open = storage.openInvoices();
                    for (Invoice inv : open) payments.put(inv);
                    if (!open.isEmpty()) info(open.size() + " open invoice(s) loaded.");
                } catch (Throwable t) {
                    warn("Could not load open invoices: " + t.getMessage());
                }
            }
        });
    }

    /** Full reload: config, messages, payments. */
    public void reloadEverything() {
        // Trades and payments stop before the config is reread, and payments restart afterwards.
        // Storage, the IO thread, listeners and the command are not rebuilt. Hooks are only set up
        // when not already enabled, so turning a feature off or changing the economy provider does
        // not unhook a running hook.
        trades.shutdown();
        payments.stop();
        reloadConfig();
        settings = Settings.load(getConfig());
        messages.load(settings.language);
        if (settings.economyEnabled && !economy.enabled()) economy.setup(settings.economyProvider);
        if (settings.tokensEnabled && !tokens.enabled()) tokens.setup();
        payments.start();
        loadOpenInvoices();
    }

    // ----- accessors ---------------------------------------------------------

    public Settings settings() { return settings; }
    public Messages messages() { return messages; }
    public Storage storage() { return storage; }
    public TradeManager trades() { return trades; }
    public PaymentManager payments() { return payments; }
    public EconomyHook economy() { return economy; }
    public TokenHook tokens() { return tokens; }

    // ----- threading ---------------------------------------------------------

    public void io(Runnable task) {
        // With no executor, or after onDisable shut it down, the task runs inline on the calling
        // thread instead of being dropped.
        if (io == null || io.isShutdown()) { task.run(); return; }
        io.submit(task);
    }

    public void sync(Runnable task) {
        // Bukkit refuses to schedule tasks for a disabled plugin, so such tasks are silently
        // dropped instead.
        if (!isEnabled()) return;
        Bukkit.getScheduler().runTask(this, task);
    }

    // ----- logging -----------------------------------------------------------

    public void info(String msg) { getLogger().info(msg); }
    public void warn(String msg) { getLogger().warning(msg); }

    // ----- payments ----------------------------------------------------------

    /** Validate the typed amount and open a new payment for the player's side. */
    public void createPayment(final Player player, final TradeSession session,
                               Settings.Currency currency, BigDecimal amount) {
        // Null, zero and negative amounts are rejected before any rounding; a null amount is
        // reported as the text "null".
        if (amount == null || amount.signum() <= 0) {
            messages.send(player, "payment.bad-amount", "amount", String.valueOf(amount));
            return;
        }
        // The range check uses the rounded value, so a typed amount inside the limits can still be
        // rejected if rounding moves it outside them.
        amount = Text.round(amount, currency.decimals);
        if (amount.compareTo(currency.min) < 0 || amount.compareTo(currency.max) > 0) {
            messages.send(player, "payment.out-of-range",
                    "min", Text.amount(currency.min),
                    "max", Text.amount(currency.max),
                    "currency", currency.id);
            return;
        }

        // A paid invoice on this side blocks a new payment. An unpaid one is cancelled before the
        // replacement is requested.
        Invoice current = payments.get(session.invoice(player.getUniqueId()));
        if (current != null && current.isPaid()) {
            messages.send(player, "payment.cannot-remove", "id", current.id);
            return;
        }
        if (current != null) payments.setStatus(current, "CANCELLED", "");

        // Final copies let the anonymous callback capture these values.
        final UUID payerId = player.getUniqueId();
        final UUID beneficiaryId = session.other(payerId);
        final BigDecimal finalAmount = amount;
        messages.send(player, "payment.creating",
                "amount", Text.amount(finalAmount), "currency", currency.id);

        payments.create(session.id, player, beneficiaryId,
                session.otherName(payerId), currency, finalAmount, new PaymentManager.Callback() {
            @Override public void done(Invoice invoice, String error) {
                // A null invoice means creation failed; "?" is shown when no error text was given.
                if (invoice == null) {
                    messages.send(player, "payment.failed", "error", error == null ? "?" : error);
                    Compat.errorSound(player);
                    return;
                }
                // The session may have ended while the invoice was being created, so the new
                // invoice is cancelled instead of being attached.
                if (!session.isActive()) {
                    payments.setStatus(invoice, "CANCELLED", "");
                    return;
                }
                trades.setInvoice(session, payerId, invoice.id);
                messages.send(player, "payment.created",
                        "id", invoice.id,
                        "amount", Text.amount(invoice.amount),
                        "currency", invoice.currency,
                        "address", invoice.address,
                        "minutes", settings.payments.expiryMinutes);

                // The other player is only notified when otherPlayer returns a player; a null
                // result skips the message.
                Player other = session.otherPlayer(payerId);
                if (other != null) {
                    messages.send(other, "payment.incoming",
                            "player", player.getName(),
                            "amount", Text.amount(invoice.amount),
                            "currency", invoice.currency);
                }
                showQr(player, invoice);
                // markNavigating is called before TradeMenu.open because opening a new inventory
                // closes the one currently shown.
                if (player.isOnline()) {
                    guiListener.markNavigating(payerId);
                    TradeMenu.open(TradeMaster.this, session, player);
                }
            }
        });
    }

    /** Show the payment QR as a map item, in chat, or both. */
    public void showQr(Player player, Invoice invoice) {
        // The payment URI is preferred, with the bare address as fallback; with neither there is
        // nothing to encode.
        String payload = (invoice.uri != null && !invoice.uri.isEmpty()) ? invoice.uri : invoice.address;
        if (payload == null || payload.isEmpty()) {
            messages.send(player, "payment.no-payload", "id", invoice.id);
            return;
        }
        // Modes match case-insensitively by prefix, a null mode defaults to "map", and "ambos" is
        // treated like "both".
        String mode = settings.qrMode == null ? "map" : settings.qrMode.toLowerCase();
        boolean gaveMap = false;

        if (mode.startsWith("map") || mode.startsWith("both") || mode.startsWith("ambos")) {
            gaveMap = QrRenderer.giveMap(player, payload,
                    messages.plain("payment.map-name", "currency", invoice.currency),
                    QrRenderer.defaultLore(invoice.currency,
                            Text.amount(invoice.amount), invoice.address));
            if (!gaveMap) messages.send(player, "payment.map-failed");
        }
        // Chat output also covers every case where no map was given. For example, "map" with a
        // failed giveMap, or an unknown mode such as "none", both end up here.
        if (!gaveMap || mode.startsWith("chat") || mode.startsWith("both") || mode.startsWith("ambos")) {
            QrRenderer.sendChat(player, payload, settings.qrQuietZone);
        }

        // The info lines are sent whatever the display mode and whether or not a map was given.
        messages.sendList(player, "payment.qr-info",
                "id", invoice.id,
                "amount", Text.amount(invoice.amount),
                "currency", invoice.currency,
                "address", invoice.address,
                "uri", payload,
                "minutes", settings.payments.expiryMinutes,
                "size", QrRenderer.describe(payload));
        Compat.noteSound(player);
    }
}
