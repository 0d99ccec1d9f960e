/*
 * Keeps trade records, player statistics, crypto invoices, queued offline deliveries and payout
 * addresses in one YAML tree. connect loads the tree into memory from data.yml, and every change
 * rewrites the whole file. connect must run before any other call, because data is null until
 * then. The record read and write methods are synchronized on the instance, and the private
 * helpers run only inside them. Each record sits under a top-level key (trades, stats, invoices,
 * pending, wallets) followed by its id or player UUID, and reads rebuild model objects field by
 * field with a default for every missing key.
 */
package com.ixvilix.trademaster.storage;

import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.model.PendingDelivery;
import com.ixvilix.trademaster.model.PlayerStats;
import com.ixvilix.trademaster.model.TradeRecord;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Flat-file storage held in a single data.yml. No external database required.
 */
public class YamlStorage implements Storage
{
    /**
     * Both loading and saving use this one path, data.yml inside the directory given to the
     * constructor.
     */
    private final File file;
    /**
     * Upper bound on stored trades, enforced by trim after each saveTrade.
     */
    private final int maxTrades;
    /**
     * In-memory tree that every read answers from; the disk is only read again by another connect.
     */
    private YamlConfiguration data;
    /**
     * Key for the next addPending entry, kept under meta.next-pending-id so ids keep rising across
     * restarts: a stored 7 puts the next delivery under key 7 and leaves 8.
     */
    private long nextPendingId = 1;

    public YamlStorage(File dir, int maxTrades)
    {
        this.file = new File(dir, "data.yml");
        // A zero or negative limit, for example 0 or -5, becomes 2000.
        this.maxTrades = maxTrades <= 0 ? 2000 : maxTrades;
    }

    @Override
    public String name()
    {
        return "YAML";
    }

    @Override
    public void connect() throws Exception
    {
        // The parent directory is created first because File.createNewFile throws an IOException
        // when the parent is missing.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
        {
            parent.mkdirs();
        }
        if (!file.exists())
        {
            file.createNewFile();
        }
        // A freshly created empty file loads as an empty tree, so every section lookup below
        // returns null until something is written.
        this.data = YamlConfiguration.loadConfiguration(file);
        // A fresh file has no counter, so ids start at 1.
        this.nextPendingId = data.getLong("meta.next-pending-id", 1L);
    }

    @Override
    public void close() throws IOException
    {
        // Only writes the file; the in-memory tree stays loaded.
        save();
    }

    /**
     * Every mutating method ends here, rewriting the whole file. A failed write reaches the caller.
     */
    private synchronized void save() throws IOException
    {
        // The counter is written together with the data, so an id handed out by addPending is
        // persisted in the same write as its entry.
        data.set("meta.next-pending-id", nextPendingId);
        data.save(file);
    }

    // --- trades -------------------------------------------------------------

    @Override
    public synchronized void saveTrade(TradeRecord t) throws IOException
    {
        // Saving a record with an existing id overwrites its fields in place instead of adding a
        // second entry.
        String p = "trades." + t.id;
        data.set(p + ".player-a", t.playerA.toString());
        data.set(p + ".name-a", t.nameA);
        data.set(p + ".player-b", t.playerB.toString());
        data.set(p + ".name-b", t.nameB);
        data.set(p + ".items-a", t.itemsA);
        data.set(p + ".items-b", t.itemsB);
        data.set(p + ".summary-a", t.summaryA);
        data.set(p + ".summary-b", t.summaryB);
        data.set(p + ".exp-a", t.expA);
        data.set(p + ".exp-b", t.expB);
        data.set(p + ".money-a", t.moneyA);
        data.set(p + ".money-b", t.moneyB);
        data.set(p + ".tokens-a", t.tokensA);
        data.set(p + ".tokens-b", t.tokensB);
        data.set(p + ".invoice", t.invoiceId);
        data.set(p + ".status", t.status);
        data.set(p + ".created", t.createdAt);
        data.set(p + ".completed", t.completedAt);
        data.set(p + ".server", t.server);
        // Trimming runs before the write so the file never holds more than maxTrades trades.
        trim();
        save();
    }

    /**
     * Drops the trades with the lowest completed timestamps once the count exceeds maxTrades.
     * Example: with a limit of 2000 and 2003 stored trades, the ids are sorted ascending and the
     * first 3 are removed. A trade without a completed value counts as 0 and sorts first.
     */
    private void trim()
    {
        ConfigurationSection sec = data.getConfigurationSection("trades");
        if (sec == null) return;
        List<String> ids = new ArrayList<>(sec.getKeys(false));
        if (ids.size() <= maxTrades) return;
        Collections.sort(ids, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                long ta = sec.getLong(a + ".completed");
                long tb = sec.getLong(b + ".completed");
                return ta < tb ? -1 : ta > tb ? 1 : 0;
            }
        });
        // ids.size() - maxTrades is the number of surplus trades, taken from the oldest end.
        for (int i = 0; i < ids.size() - maxTrades; i++)
        {
            // Setting a path to null removes that trade's whole subtree.
            data.set("trades." + ids.get(i), null);
        }
    }

    @Override
    public synchronized List<TradeRecord> history(UUID uuid, int limit, int offset)
    {
        List<TradeRecord> all = allTrades(uuid);
        List<TradeRecord> out = new ArrayList<TradeRecord>();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++)
        {
            out.add(all.get(i));
        }
        return out;
    }

    @Override
    public synchronized int historyCount(UUID uuid)
    {
        // Builds the same filtered list as history, so the count always agrees with what paging
        // can return.
        return allTrades(uuid).size();
    }

    /**
     * Scans every stored trade on each call and keeps those where the player is either side. The
     * UUIDs are compared as their string form, the same form saveTrade wrote.
     */
    private List<TradeRecord> allTrades(UUID uuid)
    {
        List<TradeRecord> matching = new ArrayList<TradeRecord>();
        ConfigurationSection sec = data.getConfigurationSection("trades");
        if (sec == null) return matching;
        String target = uuid.toString();
        for (String id : sec.getKeys(false))
        {
            String a = sec.getString(id + ".player-a", "");
            String b = sec.getString(id + ".player-b", "");
            if (!target.equals(a) && !target.equals(b)) continue;
            TradeRecord t = new TradeRecord(id);
            // safe turns a stored value that is not a UUID into null rather than failing the whole
            // read.
            t.playerA = safe(a);
            t.nameA = sec.getString(id + ".name-a", "?");
            t.playerB = safe(b);
            t.nameB = sec.getString(id + ".name-b", "?");
            t.itemsA = sec.getString(id + ".items-a", "");
            t.itemsB = sec.getString(id + ".items-b", "");
            t.summaryA = sec.getString(id + ".summary-a", "-");
            t.summaryB = sec.getString(id + ".summary-b", "-");
            t.expA = sec.getInt(id + ".exp-a", 0);
            t.expB = sec.getInt(id + ".exp-b", 0);
            t.moneyA = sec.getDouble(id + ".money-a", 0.0);
            t.moneyB = sec.getDouble(id + ".money-b", 0.0);
            t.tokensA = sec.getDouble(id + ".tokens-a", 0.0);
            t.tokensB = sec.getDouble(id + ".tokens-b", 0.0);
            t.invoiceId = sec.getString(id + ".invoice", "");
            // A trade without a status reads as COMPLETED.
            t.status = sec.getString(id + ".status", "COMPLETED");
            t.createdAt = sec.getLong(id + ".created", 0L);
            t.completedAt = sec.getLong(id + ".completed", 0L);
            t.server = sec.getString(id + ".server", "");
            matching.add(t);
        }
        Collections.sort(matching, new Comparator<TradeRecord>()
        {
            public int compare(TradeRecord x, TradeRecord y)
            {
                // Sorts in descending order of completed. Collections.sort is stable, so trades
                // with equal timestamps keep their scan order.
                return x.completedAt < y.completedAt ? 1 : x.completedAt > y.completedAt ? -1 : 0;
            }
        });
        return matching;
    }

    // --- stats --------------------------------------------------------------

    @Override
    public synchronized PlayerStats stats(UUID uuid)
    {
        String p = "stats." + uuid;
        // Returns null rather than a zeroed object, so callers can tell a player with no entry
        // from one with all-zero counters.
        if (!data.contains(p)) return null;
        return readStats(uuid.toString());
    }

    /**
     * Takes the key as a string so that top can pass raw section keys; a key that is not a UUID
     * leaves uuid null.
     */
    private PlayerStats readStats(String uuid)
    {
        String p = "stats." + uuid;
        PlayerStats s = new PlayerStats();
        s.uuid = safe(uuid);
        s.name = data.getString(p + ".name", "?");
        s.completed = data.getInt(p + ".completed", 0);
        s.cancelled = data.getInt(p + ".cancelled", 0);
        s.itemsGiven = data.getInt(p + ".items-given", 0);
        s.itemsReceived = data.getInt(p + ".items-received", 0);
        s.expTraded = data.getLong(p + ".exp-traded", 0L);
        s.moneyTraded = data.getDouble(p + ".money-traded", 0.0);
        s.cryptoVolume = data.getDouble(p + ".crypto-volume", 0.0);
        s.tokensTraded = data.getDouble(p + ".tokens-traded", 0.0);
        s.lastTrade = data.getLong(p + ".last-trade", 0L);
        return s;
    }

    @Override
    public synchronized void saveStats(PlayerStats s) throws IOException
    {
        // Writes every counter each time, so the stored entry always matches the object passed in.
        String p = "stats." + s.uuid;
        data.set(p + ".name", s.name);
        data.set(p + ".completed", s.completed);
        data.set(p + ".cancelled", s.cancelled);
        data.set(p + ".items-given", s.itemsGiven);
        data.set(p + ".items-received", s.itemsReceived);
        data.set(p + ".exp-traded", s.expTraded);
        data.set(p + ".money-traded", s.moneyTraded);
        data.set(p + ".crypto-volume", s.cryptoVolume);
        data.set(p + ".tokens-traded", s.tokensTraded);
        data.set(p + ".last-trade", s.lastTrade);
        save();
    }

    @Override
    public synchronized List<PlayerStats> top(int limit)
    {
        List<PlayerStats> all = new ArrayList<PlayerStats>();
        ConfigurationSection sec = data.getConfigurationSection("stats");
        if (sec == null) return all;
        for (String key : sec.getKeys(false))
        {
            all.add(readStats(key));
        }
        Collections.sort(all, new Comparator<PlayerStats>()
        {
            public int compare(PlayerStats x, PlayerStats y)
            {
                // Orders from most to fewest completed trades: for 12 and 5 the result is 5 - 12 =
                // -7, so the player with 12 comes first.
                return y.completed - x.completed;
            }
        });
        // A limit of at least the list size returns the whole list.
        return all.size() > limit ? all.subList(0, limit) : all;
    }

    // --- invoices -----------------------------------------------------------

    @Override
    public synchronized void saveInvoice(Invoice inv) throws IOException
    {
        String p = "invoices." + inv.id;
        data.set(p + ".remote", inv.remoteId);
        data.set(p + ".trade", inv.tradeId);
        // A null payer is stored as an empty string, and safe turns it back into null on read.
        data.set(p + ".payer", inv.payer == null ? "" : inv.payer.toString());
        data.set(p + ".payer-name", inv.payerName);
        data.set(p + ".payee", inv.payee == null ? "" : inv.payee.toString());
        data.set(p + ".payee-name", inv.payeeName);
        data.set(p + ".currency", inv.currency);
        // Stored as a plain decimal string so that no exponent form or double rounding enters the
        // file; readInvoice parses it back with BigDecimal.
        data.set(p + ".amount", inv.amount == null ? "0" : inv.amount.toPlainString());
        data.set(p + ".address", inv.address);
        data.set(p + ".uri", inv.uri);
        data.set(p + ".status", inv.status);
        data.set(p + ".confirmations", inv.confirmations);
        data.set(p + ".required", inv.requiredConfirmations);
        data.set(p + ".tx", inv.txHash);
        data.set(p + ".created", inv.createdAt);
        data.set(p + ".paid", inv.paidAt);
        data.set(p + ".expires", inv.expiresAt);
        save();
    }

    @Override
    public synchronized Invoice invoice(String id)
    {
        // The local id is tried first with a direct path lookup; only then are all invoices
        // scanned by remote id.
        if (data.contains("invoices." + id))
        {
            return readInvoice(id);
        }
        // id might be a remote id; find by remote id
        ConfigurationSection sec = data.getConfigurationSection("invoices");
        if (sec == null) return null;
        for (String key : sec.getKeys(false))
        {
            // Returns the first invoice in key order whose remote id matches.
            if (id.equals(sec.getString(key + ".remote"))) return readInvoice(key);
        }
        return null;
    }

    private Invoice readInvoice(String id)
    {
        String p = "invoices." + id;
        Invoice inv = new Invoice();
        inv.id = id;
        inv.remoteId = data.getString(p + ".remote", "");
        inv.tradeId = data.getString(p + ".trade", "");
        inv.payer = safe(data.getString(p + ".payer", ""));
        inv.payerName = data.getString(p + ".payer-name", "");
        inv.payee = safe(data.getString(p + ".payee", ""));
        inv.payeeName = data.getString(p + ".payee-name", "");
        inv.currency = data.getString(p + ".currency", "");
        try
        {
            // A malformed or non-numeric amount reads as zero instead of failing the lookup.
            inv.amount = new BigDecimal(data.getString(p + ".amount", "0"));
        }
        catch (Exception e)
        {
            inv.amount = BigDecimal.ZERO;
        }
        inv.address = data.getString(p + ".address", "");
        inv.uri = data.getString(p + ".uri", "");
        inv.status = data.getString(p + ".status", "PENDING");
        inv.confirmations = data.getInt(p + ".confirmations", 0);
        // Missing required confirmations default to 1.
        inv.requiredConfirmations = data.getInt(p + ".required", 1);
        inv.txHash = data.getString(p + ".tx", "");
        inv.createdAt = data.getLong(p + ".created", 0L);
        inv.paidAt = data.getLong(p + ".paid", 0L);
        inv.expiresAt = data.getLong(p + ".expires", 0L);
        return inv;
    }

    @Override
    public synchronized List<Invoice> openInvoices()
    {
        List<Invoice> open = new ArrayList<Invoice>();
        ConfigurationSection sec = data.getConfigurationSection("invoices");
        if (sec == null) return open;
        for (String key : sec.getKeys(false))
        {
            String status = sec.getString(key + ".status", "");
            // Only these two statuses count as open. An invoice with no stored status is skipped
            // here, even though readInvoice would report it as PENDING.
            if ("PENDING".equals(status) || "CONFIRMING".equals(status))
            {
                open.add(readInvoice(key));
            }
        }
        return open;
    }

    // --- pending deliveries -------------------------------------------------

    @Override
    public synchronized void addPending(PendingDelivery d) throws IOException
    {
        // The id is taken before the write. Entries nest under the player's UUID and then the id,
        // so takePending can fetch one player's queue as a single section.
        long id = nextPendingId++;
        String p = "pending." + d.uuid + "." + id;
        data.set(p + ".items", d.items);
        data.set(p + ".exp", d.exp);
        data.set(p + ".money", d.money);
        data.set(p + ".reason", d.reason);
        data.set(p + ".created", d.createdAt);
        save();
    }

    @Override
    public synchronized List<PendingDelivery> takePending(UUID uuid) throws IOException
    {
        List<PendingDelivery> out = new ArrayList<PendingDelivery>();
        ConfigurationSection sec = data.getConfigurationSection("pending." + uuid);
        if (sec == null) return out;
        for (String key : sec.getKeys(false))
        {
            PendingDelivery d = new PendingDelivery();
            try
            {
                // A key that is not a number leaves id at its default.
                d.id = Long.parseLong(key);
            }
            catch (Exception ignored)
            {
            }
            d.uuid = uuid;
            d.items = sec.getString(key + ".items", "");
            d.exp = sec.getInt(key + ".exp", 0);
            d.money = sec.getDouble(key + ".money", 0.0);
            d.reason = sec.getString(key + ".reason", "");
            d.createdAt = sec.getLong(key + ".created", 0L);
            out.add(d);
        }
        // The whole section is removed and saved after reading, so each entry is handed out only
        // once. When the removal cannot be written, the entries stay for a later take.
        data.set("pending." + uuid, null);
        try
        {
            save();
        }
        catch (IOException e)
        {
            // Putting the read section back restores the entries in memory to match the file that
            // failed to change.
            data.set("pending." + uuid, sec);
            throw e;
        }
        return out;
    }

    // --- wallets ------------------------------------------------------------

    @Override
    public synchronized void setWallet(UUID uuid, String ticker, String address) throws IOException
    {
        // Tickers are upper-cased with a fixed locale, so "btc" and "BTC" share one key whatever
        // the server's default locale is.
        String p = "wallets." + uuid + "." + ticker.toUpperCase(Locale.US);
        // A null or blank address removes the key; any other address is stored trimmed.
        data.set(p, address == null || address.trim().isEmpty() ? null : address.trim());
        save();
    }

    @Override
    public synchronized String wallet(UUID uuid, String ticker)
    {
        // A missing key reads as an empty string, never null.
        return data.getString("wallets." + uuid + "." + ticker.toUpperCase(Locale.US), "");
    }

    @Override
    public synchronized Map<String, String> wallets(UUID uuid)
    {
        // LinkedHashMap keeps the tickers in the order the section lists them.
        Map<String, String> out = new LinkedHashMap<String, String>();
        ConfigurationSection sec = data.getConfigurationSection("wallets." + uuid);
        if (sec != null)
        {
            for (String ticker : sec.getKeys(false))
            {
                out.put(ticker, sec.getString(ticker, ""));
            }
        }
        return out;
    }

    private static UUID safe(String s)
    {
        // UUID.fromString throws on null or malformed text; both cases are caught and turned into
        // null.
        try { return UUID.fromString(s); } catch (Exception e) { return null; }
    }
}
