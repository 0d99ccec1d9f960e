/*
 * Tracks payment invoices for trades. create fills in an Invoice, resolves a payout address and,
 * unless payments are manual, registers the invoice with an HTTP gateway inside a plugin.io task,
 * then reports back through a Callback run via plugin.sync. Successful invoices are saved and kept
 * in an in-memory cache keyed by id. A repeating async task from start() calls poll, which queries
 * the gateway for each open invoice and maps its status and confirmations through applyStatus; a
 * status change is persisted and announced. setStatus and confirmManually change status directly,
 * persist writes through plugin.io, and announce messages participants and refreshes the trade
 * through plugin.sync.
 */
package com.ixvilix.trademaster.payment;

import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.config.Settings;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.util.Http;
import com.ixvilix.trademaster.util.Json;
import com.ixvilix.trademaster.util.Text;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Creates invoices against a hosted gateway (or tracks manual payments),
 * polls the gateway for status changes and announces payment events back
 * to the trade. All network work runs off the main thread.
 */
public class PaymentManager {

    /**
     * Exactly one argument is non-null: the invoice on success, or the error text on failure.
     */
    public interface Callback {
        void done(Invoice invoice, String error);
    }

    private final TradeMaster plugin;
    /**
     * Concurrent map, because the async poll task reads it while create tasks add to it.
     */
    private final Map<String, Invoice> cache = new ConcurrentHashMap<String, Invoice>();
    private BukkitTask pollTask;

    public PaymentManager(TradeMaster plugin) {
        this.plugin = plugin;
    }

    /**
     * stop() runs first so that repeated calls never leave two timers running. The period is in
     * ticks at 20 per second; for example, pollSeconds 30 gives 600 ticks, which is also the delay
     * before the first poll.
     */
    public void start() {
        stop();
        Settings.Payments p = plugin.settings().payments;
        if (!p.enabled) {
            return;
        }
        long ticks = 20L * p.pollSeconds;
        pollTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, ticks, ticks);
    }

    public void stop() {
        if (pollTask != null) {
            try {
                pollTask.cancel();
            } catch (Throwable ignored) {
            }
            pollTask = null;
        }
    }

    public Invoice get(String id) {
        return id == null || id.isEmpty() ? null : cache.get(id);
    }

    public void put(Invoice invoice) {
        if (invoice != null && invoice.id != null) {
            cache.put(invoice.id, invoice);
        }
    }

    /**
     * Returns a snapshot list so callers can iterate while the cache keeps changing.
     */
    public List<Invoice> open() {
        List<Invoice> out = new ArrayList<Invoice>();
        for (Invoice i : cache.values()) {
            if (i.isOpen()) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Creates an invoice for the payee and asks the gateway for payment
     * details. The callback is invoked on the main thread.
     */
    public void create(final String tradeId, final Player payer, final UUID payee,
                       final String payeeName, final Settings.Currency currency,
                       final BigDecimal amount, final Callback callback) {
        final Settings.Payments p = plugin.settings().payments;
        final Invoice invoice = new Invoice();
        // Uses the first eight hex characters of a random UUID, uppercased and prefixed with
        // "TM-".
        invoice.id = "TM-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
        invoice.tradeId = tradeId == null ? "" : tradeId;
        invoice.payer = payer.getUniqueId();
        invoice.payerName = payer.getName();
        invoice.payee = payee;
        invoice.payeeName = payeeName == null ? "" : payeeName;
        invoice.currency = currency.id;
        invoice.amount = Text.round(amount, currency.decimals);
        // At least one confirmation is always required, even if the currency configures zero.
        invoice.requiredConfirmations = Math.max(1, currency.confirmations);
        invoice.createdAt = System.currentTimeMillis();
        // For example, expiryMinutes 15 puts expiry 900000 ms after creation.
        invoice.expiresAt = invoice.createdAt + p.expiryMinutes * 60_000L;

        plugin.io(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String address = "";
                try {
                    // The payee's stored wallet for this currency is preferred; a storage error or
                    // an empty result falls back to the currency's configured address.
                    address = payee == null ? "" : plugin.storage().wallet(payee, currency.id);
                } catch (Throwable ignored) {
                }
                if (address == null || address.isEmpty()) {
                    address = currency.address == null ? "" : currency.address;
                }
                invoice.address = address;

                // In manual mode no gateway is contacted; otherwise the gateway may replace the
                // address, URI and amount on the invoice.
                if (!p.manual()) {
                    error = callGateway(invoice, currency, p);
                }
                if (error == null) {
                    // A local URI is built only when the gateway did not supply one.
                    if (invoice.uri == null || invoice.uri.isEmpty()) {
                        invoice.uri = buildUri(invoice, currency);
                    }
                    // An invoice that still has no address is rejected and is neither saved nor
                    // cached.
                    if (invoice.address == null || invoice.address.isEmpty()) {
                        error = "no payment address configured";
                    }
                }
                if (error == null) {
                    // A failed save only logs a warning; the invoice is still cached, so polling
                    // tracks it.
                    try {
                        plugin.storage().saveInvoice(invoice);
                    } catch (Throwable e) {
                        plugin.warn("Could not save invoice " + invoice.id + ": " + e.getMessage());
                    }
                    put(invoice);
                }
                final String finalError = error;
                plugin.sync(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(finalError == null ? invoice : null, finalError);
                    }
                });
            }
        });
    }

    /**
     * Returns null on success or a short error string, and updates the invoice from the gateway
     * reply as a side effect.
     */
    private String callGateway(Invoice invoice, Settings.Currency currency, Settings.Payments p) {
        try {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("order_id", invoice.id);
            body.put("currency", currency.id);
            body.put("amount", invoice.amount.toPlainString());
            body.put("description", "Trade " + invoice.tradeId + " en " + plugin.settings().serverName);
            if (invoice.address != null && !invoice.address.isEmpty()) {
                body.put("payout_address", invoice.address);
            }
            if (p.callbackUrl != null && !p.callbackUrl.isEmpty()) {
                body.put("callback_url", p.callbackUrl);
            }
            Map<String, Object> meta = new LinkedHashMap<String, Object>();
            meta.put("payer", invoice.payerName);
            meta.put("payer_uuid", String.valueOf(invoice.payer));
            meta.put("payee", invoice.payeeName);
            meta.put("trade", invoice.tradeId);
            body.put("metadata", meta);
            // Extra fields go in last, so a key equal to a built-in one replaces that value.
            for (Map.Entry<String, String> e : p.extraFields.entrySet()) {
                body.put(e.getKey(), e.getValue());
            }

            Http.Response r = Http.request(p.createMethod, p.baseUrl + p.createEndpoint,
                headers(p), Json.write(body), p.timeoutMs);
            if (!r.ok()) {
                // For example, an HTTP 500 with error text gives "gateway 500 " followed by that
                // text.
                return "gateway " + r.code + (r.error == null ? "" : " " + r.error);
            }
            Object json = r.json();
            // The local invoice id serves as the remote id when the reply lacks the mapped id
            // field.
            invoice.remoteId = Json.string(json, p.mapId, invoice.id);
            String address = Json.string(json, p.mapAddress, "");
            if (address != null && !address.isEmpty()) {
                invoice.address = address;
            }
            String uri = Json.string(json, p.mapUri, "");
            if (uri != null && !uri.isEmpty()) {
                invoice.uri = uri;
            }
            // A positive gateway amount replaces the requested one; going through String.valueOf
            // keeps 0.00123 as 0.00123 instead of a binary expansion.
            double crypto = Json.number(json, p.mapAmount, -1D);
            if (crypto > 0D) {
                invoice.amount = Text.round(new BigDecimal(String.valueOf(crypto)), currency.decimals);
            }
            // An invoice can already come back CONFIRMING or PAID at creation.
            applyStatus(invoice, Json.string(json, p.mapStatus, ""),
                (int) Json.number(json, p.mapConfirmations, 0D),
                Json.string(json, p.mapTx, ""), p);
            return null;
        } catch (Throwable t) {
            return t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    /**
     * The auth header is sent only when both its name and value are non-empty. Extra headers can
     * override it, and Content-Type is set last so it always wins.
     */
    private Map<String, String> headers(Settings.Payments p) {
        Map<String, String> h = new LinkedHashMap<String, String>();
        if (p.authHeader != null && !p.authHeader.isEmpty() && p.authValue != null && !p.authValue.isEmpty()) {
            h.put(p.authHeader, p.authValue);
        }
        h.putAll(p.extraHeaders);
        h.put("Content-Type", "application/json; charset=utf-8");
        return h;
    }

    /**
     * Builds the payment URI / QR content for this invoice.
     */
    public String buildUri(Invoice invoice, Settings.Currency currency) {
        // Without a template, QR currencies use the bare address; others use
        // scheme:address?amount=…, so currency "BTC", address "abc" and amount 0.5 give
        // "btc:abc?amount=0.5".
        String template = currency.uriTemplate;
        if (template == null || template.isEmpty()) {
            template = currency.isQr() ? "{address}" : "{scheme}:{address}?amount={amount}";
        }
        // Placeholders are substituted in order, and only {label} is URL-encoded.
        return template
            .replace("{scheme}", currency.id.toLowerCase(Locale.US))
            .replace("{address}", invoice.address == null ? "" : invoice.address)
            .replace("{amount}", invoice.amount.toPlainString())
            .replace("{currency}", currency.id)
            .replace("{invoice}", invoice.id)
            .replace("{remote}", invoice.remoteId == null ? "" : invoice.remoteId)
            .replace("{player}", invoice.payerName)
            .replace("{payee}", invoice.payeeName)
            .replace("{label}", Http.urlEncode(plugin.settings().serverName));
    }

    /**
     * Polls the gateway for every open invoice, or only expires invoices
     * locally when the gateway is not used.
     */
    public void poll() {
        // When payments are disabled or manual, the only work is local expiry.
        Settings.Payments p = plugin.settings().payments;
        if (!p.enabled || p.manual()) {
            expireLocally();
            return;
        }
        for (Invoice invoice : open()) {
            // Expired invoices are marked without a gateway call; setStatus persists them but does
            // not announce.
            if (invoice.isExpired()) {
                setStatus(invoice, "EXPIRED", "");
                continue;
            }
            // The gateway's own id is used when known; otherwise the local id is used.
            String remote = invoice.remoteId == null || invoice.remoteId.isEmpty() ? invoice.id : invoice.remoteId;
            String endpoint = p.baseUrl + p.statusEndpoint.replace("{id}", Http.urlEncode(remote));
            Http.Response r = Http.get(endpoint, headers(p), p.timeoutMs);
            // Failed requests are skipped and retried on the next poll.
            if (!r.ok()) {
                continue;
            }
            Object json = r.json();
            String before = invoice.status;
            // Current confirmations and tx hash serve as defaults, so fields missing from the
            // reply keep their values.
            applyStatus(invoice, Json.string(json, p.mapStatus, ""),
                (int) Json.number(json, p.mapConfirmations, invoice.confirmations),
                Json.string(json, p.mapTx, invoice.txHash), p);
            // Only a status change triggers persist and announce; a new confirmation count alone
            // stays in memory.
            if (!before.equals(invoice.status)) {
                persist(invoice);
                announce(invoice);
            }
        }
    }

    private void expireLocally() {
        for (Invoice invoice : open()) {
            if (invoice.isExpired()) {
                setStatus(invoice, "EXPIRED", "");
            }
        }
    }

    /**
     * The status text is lowercased and matched against the configured value sets. A paid value
     * yields CONFIRMING while confirmations fall short of a requirement above one, and PAID
     * otherwise. A failed value yields EXPIRED if it starts with "exp", and CANCELLED otherwise.
     * Any other status is derived from confirmations: for example, with 3 required, 1 gives
     * CONFIRMING and 3 gives PAID, while 0 leaves the status unchanged.
     */
    private void applyStatus(Invoice invoice, String status, int confirmations, String txHash, Settings.Payments p) {
        if (txHash != null && !txHash.isEmpty()) {
            invoice.txHash = txHash;
        }
        // A reported 0 never overwrites a known confirmation count.
        if (confirmations > 0) {
            invoice.confirmations = confirmations;
        }
        String s = status == null ? "" : status.toLowerCase(Locale.US);
        if (!s.isEmpty() && p.paidValues.contains(s)) {
            if (invoice.confirmations < invoice.requiredConfirmations && invoice.requiredConfirmations > 1) {
                invoice.status = "CONFIRMING";
            } else {
                invoice.status = "PAID";
                invoice.paidAt = System.currentTimeMillis();
            }
            return;
        }
        if (!s.isEmpty() && p.failedValues.contains(s)) {
            invoice.status = s.startsWith("exp") ? "EXPIRED" : "CANCELLED";
            return;
        }
        if (invoice.confirmations >= invoice.requiredConfirmations && invoice.confirmations > 0) {
            invoice.status = "PAID";
            invoice.paidAt = System.currentTimeMillis();
        } else if (invoice.confirmations > 0) {
            invoice.status = "CONFIRMING";
        }
    }

    /**
     * Marks an invoice as paid.
     */
    public void confirmManually(Invoice invoice, String txHash) {
        // Raises confirmations to the requirement so the invoice reads as fully confirmed. A null
        // hash keeps the existing one, and setStatus persists the change before participants are
        // told.
        invoice.confirmations = Math.max(invoice.confirmations, invoice.requiredConfirmations);
        invoice.txHash = txHash == null ? invoice.txHash : txHash;
        setStatus(invoice, "PAID", txHash);
        announce(invoice);
    }

    /**
     * paidAt is stamped only for PAID, and an empty hash keeps the stored one.
     */
    public void setStatus(Invoice invoice, String status, String txHash) {
        invoice.status = status;
        if ("PAID".equals(status)) {
            invoice.paidAt = System.currentTimeMillis();
        }
        if (txHash != null && !txHash.isEmpty()) {
            invoice.txHash = txHash;
        }
        persist(invoice);
    }

    /**
     * Storage writes go through plugin.io; a failure is only logged.
     */
    private void persist(final Invoice invoice) {
        plugin.io(new Runnable() {
            @Override
            public void run() {
                try {
                    plugin.storage().saveInvoice(invoice);
                } catch (Throwable e) {
                    plugin.warn("Could not update invoice " + invoice.id + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Notifies trade participants and refreshes the trade.
     */
    public void announce(final Invoice invoice) {
        // The message key follows the status, checking isPaid() first. The vars alternate between
        // name and value, offline participants are skipped, and the trade is refreshed either way.
        plugin.sync(new Runnable() {
            @Override
            public void run() {
                Player payer = invoice.payer == null ? null : Bukkit.getPlayer(invoice.payer);
                Player payee = invoice.payee == null ? null : Bukkit.getPlayer(invoice.payee);
                String key;
                if (invoice.isPaid()) {
                    key = "payment.paid";
                } else if ("CONFIRMING".equals(invoice.status)) {
                    key = "payment.confirming";
                } else if ("EXPIRED".equals(invoice.status)) {
                    key = "payment.expired";
                } else {
                    key = "payment.status";
                }
                Object[] vars = new Object[]{
                    "id", invoice.id,
                    "amount", Text.amount(invoice.amount),
                    "currency", invoice.currency,
                    "status", invoice.status,
                    "confirmations", invoice.confirmations,
                    "required", invoice.requiredConfirmations,
                    "tx", invoice.txHash == null ? "-" : invoice.txHash
                };
                if (payer != null) {
                    plugin.messages().send(payer, key, vars);
                }
                if (payee != null) {
                    plugin.messages().send(payee, key, vars);
                }
                plugin.trades().refreshFor(invoice.tradeId);
            }
        });
    }
}
