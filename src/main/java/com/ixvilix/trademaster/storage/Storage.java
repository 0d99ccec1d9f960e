package com.ixvilix.trademaster.storage;

import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.model.PendingDelivery;
import com.ixvilix.trademaster.model.PlayerStats;
import com.ixvilix.trademaster.model.TradeRecord;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Minimal persistence contract. See {@link YamlStorage} for the flat-file implementation.
 */
public interface Storage
{
    /** Human readable backend name, eg. "YAML". */
    String name();

    /** Open or create the store and ensure schema/files exist. */
    void connect() throws Exception;

    /** Flush and release resources. */
    void close() throws Exception;

    // --- trades -------------------------------------------------------------

    void saveTrade(TradeRecord trade) throws Exception;
    /**
     * Trades where the player is on either side, newest completion first; offset and limit page
     * through that order.
     */
    List<TradeRecord> history(UUID uuid, int limit, int offset) throws Exception;
    /**
     * Counts the same set of trades that history pages through.
     */
    int historyCount(UUID uuid) throws Exception;

    // --- stats --------------------------------------------------------------

    PlayerStats stats(UUID uuid) throws Exception;
    /**
     * Overwrites the record keyed by the stats uuid; stats returns null for a player never saved.
     */
    void saveStats(PlayerStats stats) throws Exception;
    /**
     * Players ordered by completed trade count, highest first, at most limit entries.
     */
    List<PlayerStats> top(int limit) throws Exception;

    // --- crypto invoices ----------------------------------------------------

    void saveInvoice(Invoice invoice) throws Exception;
    /**
     * Matches the local id first, then the remote id; null when neither matches.
     */
    Invoice invoice(String id) throws Exception;
    /**
     * Invoices whose status is PENDING or CONFIRMING.
     */
    List<Invoice> openInvoices() throws Exception;

    // --- offline deliveries -------------------------------------------------

    void addPending(PendingDelivery delivery) throws Exception;
    /**
     * Returns and removes the player's queued deliveries, so a repeat call yields nothing until
     * more are added.
     */
    List<PendingDelivery> takePending(UUID uuid) throws Exception;

    // --- wallets ------------------------------------------------------------

    /** Store (or clear, when address is null/empty) a player's payout address. */
    void setWallet(UUID uuid, String ticker, String address) throws Exception;

    /** The saved payout address for a currency, or "" when none. */
    String wallet(UUID uuid, String ticker) throws Exception;

    /** All saved addresses for a player, keyed by currency ticker. */
    Map<String, String> wallets(UUID uuid) throws Exception;
}
