/*
 * Reads config.yml into a fresh, typed Settings object in one pass of load, taking a default for
 * every key the file omits. Nested Database and Payments objects hold their sections. Payments
 * keeps one Currency per child of payments.currencies, keyed by its uppercase code. The private
 * helpers normalize raw values: lists are lowercased, sub-sections become ordered string maps,
 * amounts become BigDecimal, and the API base URL loses trailing slashes. Field initializers
 * repeat the defaults used by load.
 */
package com.ixvilix.trademaster.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Typsichere Spiegelung von config.yml. */
public final class Settings {

    /**
     * Filled from database.*; the database field reads database.name and maxTrades reads
     * database.max-stored-trades.
     */
    public static final class Database {
        public String type = "sqlite"; public String file = "trademaster.db"; public String host = "localhost"; public int port = 3306;
        public String database = "minecraft"; public String username = "root"; public String password = "";
        public boolean ssl; public String tablePrefix = "tm_"; public int maxTrades = 5000;
    }

    public static final class Currency {
        public String id;            // Code, z.B. BTC oder EUR
        public String display;       // Anzeigename
        public String type = "crypto"; // crypto | qr | fiat
        public String symbol = "";
        public String address = "";  // Feste Zieladresse
        public String uriTemplate = ""; // URI-Vorlage, z.B. bitcoin:{address}?amount={amount}
        /**
         * load defaults this to 2 for qr or fiat currencies and 8 otherwise.
         */
        public int decimals = 8;
        /**
         * Parsed by decimal(), so unparsable text falls back to 0 and 1000000.
         */
        public BigDecimal min = BigDecimal.ZERO, max = new BigDecimal("1000000");  // Betragsgrenzen
        public int confirmations = 1;
        public String icon = "GOLD_INGOT";
        public List<String> presets = new ArrayList<String>();
        /**
         * The check is case-insensitive, and both "qr" and "fiat" count; "crypto" or any other
         * type returns false.
         */
        public boolean isQr() { return "qr".equalsIgnoreCase(type) || "fiat".equalsIgnoreCase(type); }
    }

    public static final class Payments {
        public boolean enabled = true;
        public String mode = "api";      // api | manual
        public String baseUrl = "", createEndpoint = "/invoices", statusEndpoint = "/invoices/{id}", createMethod = "POST";
        public String authHeader = "Authorization", authValue = "";
        public int timeoutMs = 8000, pollSeconds = 10, expiryMinutes = 20;
        public String callbackUrl = "";
        public Map<String, String> extraHeaders = new LinkedHashMap<String, String>();
        public Map<String, String> extraFields = new LinkedHashMap<String, String>();
        /**
         * Each names a response field, configured under payments.api.response.*; the defaults are
         * the values shown.
         */
        public String mapId = "id", mapAddress = "address", mapAmount = "amount", mapUri = "payment_uri",
                mapStatus = "status", mapConfirmations = "confirmations", mapTx = "tx_hash";
        /**
         * Stored lowercased; load fills in built-in status words when the configured list is
         * empty.
         */
        public List<String> paidValues = new ArrayList<String>(), failedValues = new ArrayList<String>();
        public Map<String, Currency> currencies = new LinkedHashMap<String, Currency>();

        /**
         * True for mode "manual" in any case, and also for mode "api" when baseUrl is null or
         * blank; for example, a base URL of "  " makes payments manual.
         */
        public boolean manual() { return "manual".equalsIgnoreCase(mode) || baseUrl == null || baseUrl.trim().isEmpty(); }
        /**
         * Uppercases the lookup so "btc" finds the "BTC" entry; null or an unknown code returns
         * null.
         */
        public Currency currency(String id) { return id == null ? null : currencies.get(id.toUpperCase(Locale.US)); }
    }

    public String language = "en";
    public int maxDistance;
    public boolean sameWorldOnly = true;
    public int requestTimeout = 60;
    public int confirmDelaySeconds = 2;
    public int cooldownSeconds = 5;
    public boolean blockCreative;
    public boolean cancelOnDamage;
    public boolean logToConsole = true;
    public String serverName = "main";
    public String guiTitle = "&8Trade &7» &f%other%";
    public List<String> blacklistMaterials = new ArrayList<String>();
    public List<String> blacklistNames = new ArrayList<String>();

    public boolean expEnabled = true;
    public int expMaxLevels = 100;

    public boolean economyEnabled = true;
    public String economyProvider = "auto";
    public double economyMax = 1000000;
    /**
     * Replaced entirely, not merged, when economy.steps is a non-empty list.
     */
    public double[] economySteps = {1, 10, 100, 1000};

    // Token-Währung
    public boolean tokensEnabled = true;
    public double tokensMax = 1000000;
    public double[] tokenSteps = {1, 10, 100};

    public String qrMode = "map"; public int qrQuietZone = 2;
    public final Database database = new Database();
    public final Payments payments = new Payments();

    /**
     * Builds a new instance on each call; an existing Settings object is not changed.
     */
    public static Settings load(FileConfiguration c) {
        Settings s = new Settings();
        s.language        = c.getString("settings.language", "en");
        s.maxDistance     = c.getInt("settings.max-distance", 0);
        s.sameWorldOnly   = c.getBoolean("settings.same-world-only", true);
        s.requestTimeout  = c.getInt("settings.request-timeout", 60);
        s.confirmDelaySeconds = c.getInt("settings.confirm-delay", 2);
        s.cooldownSeconds = c.getInt("settings.cooldown", 5);
        s.blockCreative   = c.getBoolean("settings.block-creative", false);
        s.cancelOnDamage  = c.getBoolean("settings.cancel-on-damage", false);
        s.logToConsole    = c.getBoolean("settings.log-to-console", true);
        s.serverName      = c.getString("settings.server-name", "main");
        s.guiTitle        = c.getString("settings.gui-title", "&8Trade &7» &f%other%");
        // Both blacklists are stored lowercased with Locale.US, and null entries are dropped.
        s.blacklistMaterials = lower(c.getStringList("settings.blacklist-materials"));
        s.blacklistNames     = lower(c.getStringList("settings.blacklist-names"));

        s.expEnabled   = c.getBoolean("exp.enabled", true);
        s.expMaxLevels = c.getInt("exp.max-levels", 100);
        s.economyEnabled  = c.getBoolean("economy.enabled", true);
        s.economyProvider = c.getString("economy.provider", "auto");
        s.economyMax      = c.getDouble("economy.max-amount", 1000000);
        List<String> es = c.getStringList("economy.steps");
        // A missing or empty list keeps the defaults {1, 10, 100, 1000}; an entry that is not a
        // number becomes 1, so ["5", "abc"] gives {5.0, 1.0}.
        if (es != null && !es.isEmpty()) {
            s.economySteps = new double[es.size()];
            for (int i = 0; i < es.size(); i++) {
                try { s.economySteps[i] = Double.parseDouble(es.get(i)); } catch (Exception e) { s.economySteps[i] = 1; }
            }
        }
        s.tokensEnabled = c.getBoolean("tokens.enabled", true);
        s.tokensMax     = c.getDouble("tokens.max-amount", 1000000);
        List<String> ts = c.getStringList("tokens.steps");
        // Same parsing as economy.steps: the default {1, 10, 100} stays unless a non-empty list is
        // given.
        if (ts != null && !ts.isEmpty()) {
            s.tokenSteps = new double[ts.size()];
            for (int i = 0; i < ts.size(); i++) {
                try { s.tokenSteps[i] = Double.parseDouble(ts.get(i)); } catch (Exception e) { s.tokenSteps[i] = 1; }
            }
        }
        s.qrMode = c.getString("qr.mode", "map");
        // qr.mode and qr.quiet-zone are read as given, with no range check.
        s.qrQuietZone = c.getInt("qr.quiet-zone", 2);

        s.database.type = c.getString("database.type", "sqlite");
        s.database.file = c.getString("database.file", "trademaster.db");
        s.database.host = c.getString("database.host", "localhost");
        s.database.port = c.getInt("database.port", 3306);
        s.database.database = c.getString("database.name", "minecraft");
        s.database.username = c.getString("database.username", "root");
        s.database.password = c.getString("database.password", "");
        s.database.ssl = c.getBoolean("database.ssl", false);
        s.database.tablePrefix = c.getString("database.table-prefix", "tm_");
        s.database.maxTrades = c.getInt("database.max-stored-trades", 5000);

        Payments p = s.payments;
        p.enabled = c.getBoolean("payments.enabled", true);
        p.mode = c.getString("payments.mode", "api");
        // Trailing slashes are removed, so "x/api//" becomes "x/api"; a missing value becomes "",
        // which manual() treats as manual mode.
        p.baseUrl = trimSlash(c.getString("payments.api.base-url", ""));
        p.createEndpoint = c.getString("payments.api.create-endpoint", "/invoices");
        p.statusEndpoint = c.getString("payments.api.status-endpoint", "/invoices/{id}");
        p.createMethod = c.getString("payments.api.method", "POST");
        p.authHeader = c.getString("payments.api.auth-header", "Authorization");
        p.authValue = c.getString("payments.api.auth-value", "");
        p.timeoutMs = c.getInt("payments.api.timeout-ms", 8000);
        p.callbackUrl = c.getString("payments.api.callback-url", "");
        // Lower bounds apply: a poll interval of 1 becomes 3 seconds and an expiry of 0 becomes 1
        // minute; larger values pass unchanged.
        p.pollSeconds = Math.max(3, c.getInt("payments.poll-interval-seconds", 10));
        p.expiryMinutes = Math.max(1, c.getInt("payments.invoice-expiry-minutes", 20));
        // A missing section yields an empty map, replacing the initializer's map.
        p.extraHeaders = readMap(c.getConfigurationSection("payments.api.headers"));
        p.extraFields  = readMap(c.getConfigurationSection("payments.api.extra-fields"));
        p.mapId = c.getString("payments.api.response.id", "id");
        p.mapAddress = c.getString("payments.api.response.address", "address");
        p.mapAmount = c.getString("payments.api.response.amount", "amount");
        p.mapUri = c.getString("payments.api.response.uri", "payment_uri");
        p.mapStatus = c.getString("payments.api.response.status", "status");
        p.mapConfirmations = c.getString("payments.api.response.confirmations", "confirmations");
        p.mapTx = c.getString("payments.api.response.tx", "tx_hash");
        p.paidValues = lower(c.getStringList("payments.api.paid-values"));
        // The defaults apply whenever the configured list is missing or empty after null entries
        // are dropped.
        if (p.paidValues.isEmpty()) { p.paidValues.addAll(java.util.Arrays.asList("paid","confirmed","completed","settled","finished")); }
        p.failedValues = lower(c.getStringList("payments.api.failed-values"));
        if (p.failedValues.isEmpty()) { p.failedValues.addAll(java.util.Arrays.asList("failed","expired","cancelled","canceled")); }

        ConfigurationSection cs = c.getConfigurationSection("payments.currencies");
        if (cs != null) {
            // getKeys(false) returns only direct children, one per currency; keys differing only
            // in case, such as btc and BTC, map to the same id, and one overwrites the other in
            // the map.
            for (String key : cs.getKeys(false)) {
                Currency cur = new Currency();
                cur.id = key.toUpperCase(Locale.US);
                // display falls back to the uppercased id.
                cur.display = cs.getString(key + ".display", cur.id);
                cur.type = cs.getString(key + ".type", "crypto");
                cur.symbol = cs.getString(key + ".symbol", "");
                cur.address = cs.getString(key + ".address", "");
                cur.uriTemplate = cs.getString(key + ".uri-template", "");
                // type must be set before this line because isQr reads it to choose the default of
                // 2 or 8.
                cur.decimals = cs.getInt(key + ".decimals", cur.isQr() ? 2 : 8);
                cur.min = decimal(cs.getString(key + ".min", "0"), BigDecimal.ZERO);
                cur.max = decimal(cs.getString(key + ".max", "1000000"), new BigDecimal("1000000"));
                cur.confirmations = cs.getInt(key + ".confirmations", 1);
                cur.icon = cs.getString(key + ".icon", "GOLD_INGOT");
                cur.presets = cs.getStringList(key + ".presets");
                // Keeps presets non-null so callers can iterate it without a null check.
                if (cur.presets == null) cur.presets = new ArrayList<String>();
                p.currencies.put(cur.id, cur);
            }
        }
        return s;
    }

    /**
     * Keeps config order via LinkedHashMap and reads only direct children; a null section gives an
     * empty map.
     */
    private static Map<String, String> readMap(ConfigurationSection sec) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (sec == null) return map;
        for (String k : sec.getKeys(false)) map.put(k, sec.getString(k, ""));
        return map;
    }
    /**
     * Locale.US keeps lowercasing independent of the server's default locale, where Turkish rules,
     * for example, would map "I" to a dotless i.
     */
    private static List<String> lower(List<String> in) {
        List<String> out = new ArrayList<String>();
        if (in == null) return out;
        for (String s : in) if (s != null) out.add(s.toLowerCase(Locale.US));
        return out;
    }
    /**
     * A null value throws inside the try and also returns the fallback; "1e3" parses as 1E+3.
     */
    private static BigDecimal decimal(String value, BigDecimal fallback) {
        try { return new BigDecimal(value.trim()); } catch (Exception e) { return fallback; }
    }
    /**
     * Trims whitespace first, then strips every trailing slash, so "/" alone becomes "" and null
     * becomes "".
     */
    private static String trimSlash(String s) {
        if (s == null) return "";
        String t = s.trim();
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t;
    }
}
