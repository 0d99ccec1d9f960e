/*
 * Stores trade history, per-player statistics, crypto invoices, queued deliveries and wallet
 * addresses in five tables, on either an embedded SQLite file or a MySQL/MariaDB server. connect()
 * must run first: it loads a JDBC driver, opens the shared connection and creates or extends the
 * schema. Every later query goes through conn(), which hands out that one connection and replaces
 * it when it has gone stale. The dialect flag chosen in the constructor picks column types and the
 * upsert syntax, INSERT OR REPLACE on SQLite and ON DUPLICATE KEY UPDATE on MySQL. Text helpers
 * cut strings to fit their VARCHAR widths and turn stored text back into UUIDs and decimals.
 */
package com.ixvilix.trademaster.storage;

import com.ixvilix.trademaster.config.Settings;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.model.PendingDelivery;
import com.ixvilix.trademaster.model.PlayerStats;
import com.ixvilix.trademaster.model.TradeRecord;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * SQL persistence provider. A single implementation serves both SQLite and
 * MySQL/MariaDB over one connection that is reopened when it becomes invalid.
 */
public class SqlStorage implements Storage {

    /**
     * Connection settings; type, file, host, credentials and table prefix are read from it when
     * the provider is built and again on each reopen.
     */
    private final Settings.Database cfg;
    private final File dataFolder;
    /**
     * Fixed at construction; it picks the driver, the URL, the column types and the upsert syntax
     * for the whole life of the object.
     */
    private final boolean sqlite;
    /**
     * Put in front of every table and index name through t(), so several installations can share
     * one database.
     */
    private final String prefix;
    /**
     * The single connection shared by all methods; conn() swaps in a new one when this one is
     * null, closed or invalid.
     */
    private Connection connection;

    public SqlStorage(Settings.Database cfg, File dataFolder) {
        this.cfg = cfg;
        this.dataFolder = dataFolder;
        // Only "mysql" or "mariadb", in any case, select the server path; any other type,
        // including null, falls back to SQLite. For example "MariaDB" gives false, while
        // "postgres" gives true.
        this.sqlite = !"mysql".equalsIgnoreCase(cfg.type) && !"mariadb".equalsIgnoreCase(cfg.type);
        // A null prefix becomes "tm_", so t("trades") resolves to "tm_trades".
        this.prefix = cfg.tablePrefix == null ? "tm_" : cfg.tablePrefix;
    }

    @Override
    public String name() {
        // Reports "MySQL" for MariaDB as well, since both use the same server code path.
        return sqlite ? "SQLite" : "MySQL";
    }

    @Override
    public void connect() throws Exception {
        loadDriver();
        open();
        createTables();
    }

    private void loadDriver() throws Exception {
        // Server drivers are tried in order, and the first class that loads ends the search. The
        // older MySQL class and the MariaDB class are only reached when the one before them is
        // absent.
        String[] drivers = sqlite ? new String[]{"org.sqlite.JDBC"}
                : new String[]{"com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver", "org.mariadb.jdbc.Driver"};
        Exception last = null;
        for (String d : drivers) {
            try {
                Class.forName(d);
                return;
            } catch (Exception e) {
                last = e;
            }
        }
        // Thrown only when every candidate failed; the message of the last failure is added to it
        // to help diagnose a missing driver jar.
        throw new IllegalStateException("No JDBC driver found for " + name()
                + (last != null ? " (" + last.getMessage() + ")" : ""));
    }

    private void open() throws SQLException {
        if (sqlite) {
            // The data folder is created before SQLite opens the file, because the driver cannot
            // create a database file inside a missing directory. The result of mkdirs is not
            // checked.
            if (!dataFolder.exists()) dataFolder.mkdirs();
            // A null file name falls back to "trademaster.db" inside the data folder.
            File db = new File(dataFolder, cfg.file == null ? "trademaster.db" : cfg.file);
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
            try {
                Statement s = connection.createStatement();
                s.execute("PRAGMA journal_mode=WAL");
                s.execute("PRAGMA synchronous=NORMAL");
                s.close();
            } catch (SQLException ignored) {}
        } else {
            // The MySQL URL is used for MariaDB too. The ssl setting is copied verbatim into
            // useSSL, and the timezone is pinned to UTC.
            String url = "jdbc:mysql://" + cfg.host + ":" + cfg.port + "/" + cfg.database
                    + "?useSSL=" + cfg.ssl + "&autoReconnect=true&characterEncoding=utf8&serverTimezone=UTC";
            Properties props = new Properties();
            // Null credentials are sent as empty strings, because Properties rejects null values.
            props.setProperty("user", cfg.username == null ? "" : cfg.username);
            props.setProperty("password", cfg.password == null ? "" : cfg.password);
            this.connection = DriverManager.getConnection(url, props);
        }
    }

    /**
     * Reopens when there is no connection, when it is closed, or when it fails a 3-second validity
     * check, closing the old one first. If the check itself throws, open() is tried once more, and
     * a second failure propagates to the caller.
     */
    private Connection conn() throws SQLException {
        try {
            if (connection == null || connection.isClosed() || !connection.isValid(3)) {
                // The old handle is closed before open() replaces it, so a half-dead connection is
                // not left holding server resources.
                close();
                open();
            }
        } catch (Throwable t) {
            close();
            open();
        }
        return connection;
    }

    @Override
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (Throwable ignored) {}
    }

    /* ----------------------------------------------------------- schema */

    private String t(String name) {
        return prefix + name;
    }

    private String text() {
        // LONGTEXT is used on MySQL because plain TEXT there caps at 64 KB, which serialized item
        // lists could exceed. SQLite's TEXT has no such cap.
        return sqlite ? "TEXT" : "LONGTEXT";
    }

    private String varchar(int n) {
        // SQLite ignores declared lengths, so every bounded string column is just TEXT there. The
        // n only constrains MySQL, which is why values are cut to fit in the methods that store
        // them.
        return sqlite ? "TEXT" : "VARCHAR(" + n + ")";
    }

    private String autoId() {
        // The key word order differs between the dialects. SQLite requires exactly "INTEGER
        // PRIMARY KEY" for an auto-assigned rowid.
        return sqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT AUTO_INCREMENT PRIMARY KEY";
    }

    /**
     * Returns 0 instead of throwing when the column cannot be read, for example when migrate()
     * could not add it to an older table.
     */
    private static double optDouble(ResultSet rs, String col) {
        try {
            return rs.getDouble(col);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Adds the token columns to tables created without them; failures are ignored. */
    private void migrate(Statement s) {
        // Each pair is a table and a column added after the first schema. Each column becomes
        // DOUBLE with default 0, so existing rows read back as 0.
        String[][] cols = {
                {t("trades"), "tokens_a"}, {t("trades"), "tokens_b"},
                {t("stats"), "tokens_traded"}
        };
        for (String[] c : cols) {
            try {
                s.executeUpdate("ALTER TABLE " + c[0] + " ADD COLUMN " + c[1] + " DOUBLE DEFAULT 0");
            } catch (Throwable ignored) {
                // column already exists
            }
        }
    }

    private void createTables() throws SQLException {
        // One Statement is reused for all schema commands and closed at the end.
        Statement s = conn().createStatement();
        // A trade id is its primary key, so a second insert with the same id fails. Both player
        // columns are NOT NULL.
        s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("trades") + " ("
                + "id " + varchar(40) + " PRIMARY KEY,"
                + "player_a " + varchar(36) + " NOT NULL,"
                + "name_a " + varchar(32) + ","
                + "player_b " + varchar(36) + " NOT NULL,"
                + "name_b " + varchar(32) + ","
                + "items_a " + text() + ","
                + "items_b " + text() + ","
                + "summary_a " + varchar(255) + ","
                + "summary_b " + varchar(255) + ","
                + "exp_a INT DEFAULT 0,exp_b INT DEFAULT 0,"
                + "money_a DOUBLE DEFAULT 0,money_b DOUBLE DEFAULT 0,"
                + "tokens_a DOUBLE DEFAULT 0,tokens_b DOUBLE DEFAULT 0,"
                + "invoice_id " + varchar(64) + ","
                + "status " + varchar(16) + ","
                + "created_at BIGINT,completed_at BIGINT,server " + varchar(64) + ")");

        // One row per player, keyed by UUID string. saveStats overwrites the whole row, so the
        // counters here are running totals.
        s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("stats") + " ("
                + "uuid " + varchar(36) + " PRIMARY KEY,"
                + "name " + varchar(32) + ","
                + "completed INT DEFAULT 0,cancelled INT DEFAULT 0,"
                + "items_given INT DEFAULT 0,items_received INT DEFAULT 0,"
                + "exp_traded BIGINT DEFAULT 0,money_traded DOUBLE DEFAULT 0,crypto_volume DOUBLE DEFAULT 0,tokens_traded DOUBLE DEFAULT 0,last_trade BIGINT DEFAULT 0)");

        // The amount column is a string rather than a number so that decimal amounts keep their
        // exact digits. See saveInvoice and readInvoice.
        s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("invoices") + " ("
                + "id " + varchar(64) + " PRIMARY KEY,"
                + "remote_id " + varchar(128) + ","
                + "trade_id " + varchar(40) + ","
                + "payer " + varchar(36) + ","
                + "payer_name " + varchar(32) + ","
                + "payee " + varchar(36) + ","
                + "payee_name " + varchar(32) + ","
                + "currency " + varchar(16) + ","
                + "amount " + varchar(40) + ","
                + "address " + varchar(255) + ","
                + "uri " + text() + ","
                + "status " + varchar(16) + ","
                + "confirmations INT DEFAULT 0,required_confirmations INT DEFAULT 1,"
                + "tx_hash " + varchar(128) + ","
                + "created_at BIGINT,paid_at BIGINT,expires_at BIGINT)");

        // The only table with a generated key. takePending relies on that id to delete exactly the
        // rows it read.
        s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("pending") + " ("
                + "id " + autoId() + ","
                + "uuid " + varchar(36) + " NOT NULL,"
                + "items " + text() + ","
                + "exp INT DEFAULT 0,money DOUBLE DEFAULT 0,"
                + "reason " + varchar(128) + ","
                + "created_at BIGINT)");

        // The composite key allows one address per player and currency, which lets the upsert in
        // setWallet replace an older address.
        s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("wallets") + " ("
                + "uuid " + varchar(36) + " NOT NULL,"
                + "currency " + varchar(16) + " NOT NULL,"
                + "address " + varchar(255) + ","
                + "updated_at BIGINT,"
                + "PRIMARY KEY (uuid, currency))");

        try {
            s.executeUpdate("CREATE INDEX IF NOT EXISTS idx_" + prefix + "trades_a ON " + t("trades") + " (player_a)");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS idx_" + prefix + "trades_b ON " + t("trades") + " (player_b)");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS idx_" + prefix + "pending_u ON " + t("pending") + " (uuid)");
        } catch (SQLException ignored) {
            // index creation is best-effort
        }

        // This runs after every CREATE, so the tables exist. On a freshly created schema all three
        // ALTERs fail because the columns were just created, and they are skipped.
        migrate(s);

        s.close();
    }

    /* ------------------------------------------------------------ trades */

    @Override
    public void saveTrade(TradeRecord r) throws Exception {
        String sql = "INSERT INTO " + t("trades")
                + " (id,player_a,name_a,player_b,name_b,items_a,items_b,summary_a,summary_b,"
                + "exp_a,exp_b,money_a,money_b,tokens_a,tokens_b,invoice_id,status,created_at,completed_at,server)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Closed by try-with-resources, also when the insert fails.
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            int i = 1;
            // Each parameter is filled in the same order as the column list above, with the
            // counter moving one place per call; reordering either side breaks the mapping.
            ps.setString(i++, r.id);
            // playerA and playerB must be non-null, since toString is called on them and their
            // columns are NOT NULL.
            ps.setString(i++, r.playerA.toString());
            ps.setString(i++, r.nameA);
            ps.setString(i++, r.playerB.toString());
            ps.setString(i++, r.nameB);
            ps.setString(i++, r.itemsA);
            ps.setString(i++, r.itemsB);
            // Null summaries are stored as "", and longer ones are cut to 250 characters, within
            // the VARCHAR(255). For example, a 300-character summary keeps its first 250.
            ps.setString(i++, cut(r.summaryA, 250));
            ps.setString(i++, cut(r.summaryB, 250));
            ps.setInt(i++, r.expA);
            ps.setInt(i++, r.expB);
            ps.setDouble(i++, r.moneyA);
            ps.setDouble(i++, r.moneyB);
            ps.setDouble(i++, r.tokensA);
            ps.setDouble(i++, r.tokensB);
            ps.setString(i++, r.invoiceId);
            ps.setString(i++, r.status);
            ps.setLong(i++, r.createdAt);
            ps.setLong(i++, r.completedAt);
            ps.setString(i, r.server);
            ps.executeUpdate();
        }
    }

    @Override
    public List<TradeRecord> history(UUID player, int limit, int offset) throws Exception {
        List<TradeRecord> out = new ArrayList<>();
        // Matches trades where the player was on either side, newest completion first. For
        // example, limit 10 with offset 20 returns the 21st to 30th most recent trades.
        PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM " + t("trades") + " WHERE player_a=? OR player_b=?"
                        + " ORDER BY completed_at DESC LIMIT ? OFFSET ?");
        ps.setString(1, player.toString());
        ps.setString(2, player.toString());
        ps.setInt(3, limit);
        ps.setInt(4, offset);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            out.add(readTrade(rs));
        }
        rs.close();
        ps.close();
        return out;
    }

    @Override
    public int historyCount(UUID player) throws Exception {
        PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM " + t("trades") + " WHERE player_a=? OR player_b=?");
        ps.setString(1, player.toString());
        ps.setString(2, player.toString());
        ResultSet rs = ps.executeQuery();
        // COUNT(*) always yields one row. The 0 branch only guards against an empty result set.
        int n = rs.next() ? rs.getInt(1) : 0;
        rs.close();
        ps.close();
        return n;
    }

    private TradeRecord readTrade(ResultSet rs) throws SQLException {
        TradeRecord r = new TradeRecord(rs.getString("id"));
        // A value that is not a valid UUID comes back as a null player instead of failing the
        // whole read.
        r.playerA = uuid(rs.getString("player_a"));
        r.nameA = rs.getString("name_a");
        r.playerB = uuid(rs.getString("player_b"));
        r.nameB = rs.getString("name_b");
        r.itemsA = rs.getString("items_a");
        r.itemsB = rs.getString("items_b");
        r.summaryA = rs.getString("summary_a");
        r.summaryB = rs.getString("summary_b");
        r.expA = rs.getInt("exp_a");
        r.expB = rs.getInt("exp_b");
        r.moneyA = rs.getDouble("money_a");
        r.moneyB = rs.getDouble("money_b");
        // The token columns are read through optDouble, so a table where migrate() could not add
        // them still loads, with 0 tokens.
        r.tokensA = optDouble(rs, "tokens_a");
        r.tokensB = optDouble(rs, "tokens_b");
        r.invoiceId = rs.getString("invoice_id");
        r.status = rs.getString("status");
        r.createdAt = rs.getLong("created_at");
        r.completedAt = rs.getLong("completed_at");
        r.server = rs.getString("server");
        return r;
    }

    /* ------------------------------------------------------------- stats */

    @Override
    public PlayerStats stats(UUID player) throws Exception {
        PreparedStatement ps = conn().prepareStatement("SELECT * FROM " + t("stats") + " WHERE uuid=?");
        ps.setString(1, player.toString());
        ResultSet rs = ps.executeQuery();
        // Stays null when the player has no row, so callers must handle a player with no stats
        // yet.
        PlayerStats s = null;
        if (rs.next()) s = readStats(rs);
        rs.close();
        ps.close();
        return s;
    }

    private PlayerStats readStats(ResultSet rs) throws SQLException {
        PlayerStats s = new PlayerStats();
        s.uuid = uuid(rs.getString("uuid"));
        s.name = rs.getString("name");
        s.completed = rs.getInt("completed");
        s.cancelled = rs.getInt("cancelled");
        s.itemsGiven = rs.getInt("items_given");
        s.itemsReceived = rs.getInt("items_received");
        s.expTraded = rs.getLong("exp_traded");
        s.moneyTraded = rs.getDouble("money_traded");
        s.cryptoVolume = rs.getDouble("crypto_volume");
        s.tokensTraded = optDouble(rs, "tokens_traded");
        s.lastTrade = rs.getLong("last_trade");
        return s;
    }

    @Override
    public void saveStats(PlayerStats s) throws Exception {
        // Both branches write the full row from the given object, so the values replace the stored
        // ones rather than adding to them. For example, a stored completed of 5 and a saved object
        // with 6 leaves 6.
        String sql;
        if (sqlite) {
            // On a uuid conflict, SQLite's REPLACE deletes the old row and inserts the new one.
            // Because every column is supplied, the result matches the MySQL update.
            sql = "INSERT OR REPLACE INTO " + t("stats")
                    + " (uuid,name,completed,cancelled,items_given,items_received,exp_traded,money_traded,crypto_volume,tokens_traded,last_trade)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        } else {
            sql = "INSERT INTO " + t("stats")
                    + " (uuid,name,completed,cancelled,items_given,items_received,exp_traded,money_traded,crypto_volume,tokens_traded,last_trade)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?)"
                    + " ON DUPLICATE KEY UPDATE name=VALUES(name),completed=VALUES(completed),cancelled=VALUES(cancelled),"
                    + "items_given=VALUES(items_given),items_received=VALUES(items_received),exp_traded=VALUES(exp_traded),"
                    + "money_traded=VALUES(money_traded),crypto_volume=VALUES(crypto_volume),tokens_traded=VALUES(tokens_traded),last_trade=VALUES(last_trade)";
        }
        PreparedStatement ps = conn().prepareStatement(sql);
        int i = 1;
        // s.uuid must be non-null, since toString is called on it.
        ps.setString(i++, s.uuid.toString());
        ps.setString(i++, s.name);
        ps.setInt(i++, s.completed);
        ps.setInt(i++, s.cancelled);
        ps.setInt(i++, s.itemsGiven);
        ps.setInt(i++, s.itemsReceived);
        ps.setLong(i++, s.expTraded);
        ps.setDouble(i++, s.moneyTraded);
        ps.setDouble(i++, s.cryptoVolume);
        ps.setDouble(i++, s.tokensTraded);
        ps.setLong(i, s.lastTrade);
        ps.executeUpdate();
        ps.close();
    }

    @Override
    public List<PlayerStats> top(int limit) throws Exception {
        List<PlayerStats> out = new ArrayList<>();
        PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM " + t("stats") + " ORDER BY completed DESC LIMIT ?");
        ps.setInt(1, limit);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            out.add(readStats(rs));
        }
        rs.close();
        ps.close();
        return out;
    }

    /* ---------------------------------------------------------- invoices */

    @Override
    public void saveInvoice(Invoice i) throws Exception {
        // When the id already exists, the MySQL branch changes only the listed columns, while the
        // SQLite branch rewrites every column from the object.
        String sql;
        if (sqlite) {
            sql = "INSERT OR REPLACE INTO " + t("invoices")
                    + " (id,remote_id,trade_id,payer,payer_name,payee,payee_name,currency,amount,address,uri,"
                    + "status,confirmations,required_confirmations,tx_hash,created_at,paid_at,expires_at)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        } else {
            sql = "INSERT INTO " + t("invoices")
                    + " (id,remote_id,trade_id,payer,payer_name,payee,payee_name,currency,amount,address,uri,"
                    + "status,confirmations,required_confirmations,tx_hash,created_at,paid_at,expires_at)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                    + " ON DUPLICATE KEY UPDATE remote_id=VALUES(remote_id),status=VALUES(status),confirmations=VALUES(confirmations),"
                    + "tx_hash=VALUES(tx_hash),paid_at=VALUES(paid_at),address=VALUES(address),uri=VALUES(uri),amount=VALUES(amount)";
        }
        PreparedStatement ps = conn().prepareStatement(sql);
        int c = 1;
        ps.setString(c++, i.id);
        ps.setString(c++, i.remoteId);
        ps.setString(c++, i.tradeId);
        // A null payer or payee is stored as "". readInvoice turns that back into null, because ""
        // is not a valid UUID.
        ps.setString(c++, i.payer == null ? "" : i.payer.toString());
        ps.setString(c++, i.payerName);
        ps.setString(c++, i.payee == null ? "" : i.payee.toString());
        ps.setString(c++, i.payeeName);
        ps.setString(c++, i.currency);
        // toPlainString keeps the exact digits without exponent notation, so 1E-8 is stored as
        // "0.00000001". A null amount becomes "0".
        ps.setString(c++, i.amount == null ? "0" : i.amount.toPlainString());
        ps.setString(c++, cut(i.address, 250));
        ps.setString(c++, i.uri);
        ps.setString(c++, i.status);
        ps.setInt(c++, i.confirmations);
        ps.setInt(c++, i.requiredConfirmations);
        // Cut to stay within the VARCHAR(128) column; the address is cut to 250 for its
        // VARCHAR(255).
        ps.setString(c++, cut(i.txHash, 120));
        ps.setLong(c++, i.createdAt);
        ps.setLong(c++, i.paidAt);
        ps.setLong(c, i.expiresAt);
        ps.executeUpdate();
        ps.close();
    }

    @Override
    public Invoice invoice(String id) throws Exception {
        // The key given may be either the local id or the provider's remote id. When several rows
        // match, only the first row returned is used.
        PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM " + t("invoices") + " WHERE id=? OR remote_id=?");
        ps.setString(1, id);
        ps.setString(2, id);
        ResultSet rs = ps.executeQuery();
        Invoice inv = rs.next() ? readInvoice(rs) : null;
        rs.close();
        ps.close();
        return inv;
    }

    @Override
    public List<Invoice> openInvoices() throws Exception {
        List<Invoice> out = new ArrayList<>();
        // Only invoices still awaiting payment or confirmations are returned, oldest first and at
        // most 200 per call.
        PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM " + t("invoices") + " WHERE status IN ('PENDING','CONFIRMING') ORDER BY created_at ASC LIMIT 200");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            out.add(readInvoice(rs));
        }
        rs.close();
        ps.close();
        return out;
    }

    private Invoice readInvoice(ResultSet rs) throws SQLException {
        Invoice inv = new Invoice();
        inv.id = rs.getString("id");
        inv.remoteId = rs.getString("remote_id");
        inv.tradeId = rs.getString("trade_id");
        inv.payer = uuid(rs.getString("payer"));
        inv.payerName = rs.getString("payer_name");
        inv.payee = uuid(rs.getString("payee"));
        inv.payeeName = rs.getString("payee_name");
        inv.currency = rs.getString("currency");
        try {
            // A null or unparsable amount reads as zero instead of failing the invoice.
            inv.amount = new BigDecimal(rs.getString("amount"));
        } catch (Exception e) {
            inv.amount = BigDecimal.ZERO;
        }
        inv.address = rs.getString("address");
        inv.uri = rs.getString("uri");
        inv.status = rs.getString("status");
        inv.confirmations = rs.getInt("confirmations");
        inv.requiredConfirmations = rs.getInt("required_confirmations");
        inv.txHash = rs.getString("tx_hash");
        inv.createdAt = rs.getLong("created_at");
        inv.paidAt = rs.getLong("paid_at");
        inv.expiresAt = rs.getLong("expires_at");
        return inv;
    }

    /* ----------------------------------------------------------- pending */

    @Override
    public void addPending(PendingDelivery d) throws Exception {
        // The id column is left out so the database assigns it.
        PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + t("pending") + " (uuid,items,exp,money,reason,created_at) VALUES (?,?,?,?,?,?)");
        ps.setString(1, d.uuid.toString());
        ps.setString(2, d.items);
        ps.setInt(3, d.exp);
        ps.setDouble(4, d.money);
        // The reason is cut to 120 characters, inside its VARCHAR(128); a null reason is stored as
        // "".
        ps.setString(5, cut(d.reason, 120));
        ps.setLong(6, d.createdAt);
        ps.executeUpdate();
        ps.close();
    }

    @Override
    public List<PendingDelivery> takePending(UUID player) throws Exception {
        List<PendingDelivery> out = new ArrayList<>();
        PreparedStatement ps = conn().prepareStatement("SELECT * FROM " + t("pending") + " WHERE uuid=?");
        ps.setString(1, player.toString());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            PendingDelivery d = new PendingDelivery();
            d.id = rs.getLong("id");
            // The uuid is filled from the argument, not read from the row, because the WHERE
            // clause already makes them equal.
            d.uuid = player;
            d.items = rs.getString("items");
            d.exp = rs.getInt("exp");
            d.money = rs.getDouble("money");
            d.reason = rs.getString("reason");
            d.createdAt = rs.getLong("created_at");
            out.add(d);
        }
        rs.close();
        ps.close();
        // The delete is skipped entirely when nothing was queued.
        if (!out.isEmpty()) {
            // By id, so a delivery added after the select stays for the next take.
            PreparedStatement del = conn().prepareStatement("DELETE FROM " + t("pending") + " WHERE id=?");
            for (PendingDelivery d : out) {
                del.setLong(1, d.id);
                del.executeUpdate();
            }
            del.close();
        }
        return out;
    }

    /* ------------------------------------------------------------ wallets */

    @Override
    public void setWallet(UUID player, String currency, String address) throws Exception {
        // Upper-casing with a fixed locale stores "btc" as "BTC" whatever the server locale is,
        // and wallet() applies the same rule. A null currency throws.
        String cur = currency.toUpperCase(Locale.US);
        // A null or blank address removes any stored wallet for that currency instead of saving an
        // empty value.
        if (address == null || address.trim().isEmpty()) {
            PreparedStatement ps = conn().prepareStatement(
                    "DELETE FROM " + t("wallets") + " WHERE uuid=? AND currency=?");
            ps.setString(1, player.toString());
            ps.setString(2, cur);
            ps.executeUpdate();
            ps.close();
            return;
        }
        String sql;
        if (sqlite) {
            sql = "INSERT OR REPLACE INTO " + t("wallets") + " (uuid,currency,address,updated_at) VALUES (?,?,?,?)";
        } else {
            sql = "INSERT INTO " + t("wallets") + " (uuid,currency,address,updated_at) VALUES (?,?,?,?)"
                    + " ON DUPLICATE KEY UPDATE address=VALUES(address),updated_at=VALUES(updated_at)";
        }
        PreparedStatement ps = conn().prepareStatement(sql);
        ps.setString(1, player.toString());
        ps.setString(2, cur);
        // The stored address is trimmed and cut to 250 characters, and updated_at records the time
        // of this call.
        ps.setString(3, cut(address.trim(), 250));
        ps.setLong(4, System.currentTimeMillis());
        ps.executeUpdate();
        ps.close();
    }

    @Override
    public String wallet(UUID player, String currency) throws Exception {
        PreparedStatement ps = conn().prepareStatement(
                "SELECT address FROM " + t("wallets") + " WHERE uuid=? AND currency=?");
        ps.setString(1, player.toString());
        ps.setString(2, currency.toUpperCase(Locale.US));
        ResultSet rs = ps.executeQuery();
        // Returns "" both when there is no row and when the stored address is null, so callers
        // never receive null.
        String v = rs.next() ? rs.getString(1) : "";
        rs.close();
        ps.close();
        return v == null ? "" : v;
    }

    @Override
    public Map<String, String> wallets(UUID player) throws Exception {
        // LinkedHashMap keeps the row order of the result, which has no ORDER BY. Keys are
        // currency codes exactly as stored, which is upper-case when written through setWallet.
        Map<String, String> out = new LinkedHashMap<>();
        PreparedStatement ps = conn().prepareStatement(
                "SELECT currency,address FROM " + t("wallets") + " WHERE uuid=?");
        ps.setString(1, player.toString());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            out.put(rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();
        return out;
    }

    /* ------------------------------------------------------------ helpers */

    private static UUID uuid(String s) {
        // A null string or malformed text both make fromString throw, and either case becomes
        // null.
        try {
            return UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null value becomes "", so null optional strings are written as empty text wherever this
     * helper is used.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
