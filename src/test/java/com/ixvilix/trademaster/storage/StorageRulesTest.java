/*
 * Runs each storage rule against a SQLite, MariaDB or YAML backend that `open` creates fresh, so
 * every test starts on empty data. Each test writes through the `Storage` methods and reads the
 * results back. The tests check history paging and order, that stats are overwritten and how the
 * top list ranks, invoice lookup by either id, that pending deliveries are taken once, and how
 * wallets are stored. For YAML alone, a final test checks that write failures reach the caller as
 * `IOException` without losing held deliveries.
 */
package com.ixvilix.trademaster.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvilix.trademaster.config.Settings;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.model.PendingDelivery;
import com.ixvilix.trademaster.model.PlayerStats;
import com.ixvilix.trademaster.model.TradeRecord;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The storage rules the ledger jobs rest on, for SQLite, MariaDB and YAML alike. */
class StorageRulesTest {

    /**
     * Fresh random ids on each run keep these two players apart from the stranger's random
     * partner.
     */
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();

    private static Storage open(String backend) throws Exception {
        File dir = Files.createTempDirectory("tm-storage").toFile();
        if (backend.equals("yaml")) {
            Storage yaml = new YamlStorage(dir, 5000);
            yaml.connect();
            return yaml;
        }
        // The sqlite case runs on these default settings unchanged; the name check below requires
        // them to give SQLite.
        Settings.Database db = new Settings().database;
        if (backend.equals("mariadb")) {
            db.type = "mysql";
            db.host = "127.0.0.1";
            db.database = "test";
            // The prefix keeps these tables apart from others in the test database, and it names
            // the five tables the drop below clears.
            db.tablePrefix = "tmrules_";
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
                 Statement s = c.createStatement()) {
                // Dropping the prefixed tables first makes counts such as `historyCount` start
                // from zero on each run, instead of piling up rows from earlier runs.
                s.executeUpdate("DROP TABLE IF EXISTS tmrules_trades, tmrules_stats, tmrules_invoices,"
                        + " tmrules_pending, tmrules_wallets");
            }
        }
        Storage sql = new SqlStorage(db, dir);
        sql.connect();
        // Catches settings that open the wrong engine; a MariaDB server is expected to report
        // itself as "MySQL".
        assertEquals(backend.equals("mariadb") ? "MySQL" : "SQLite", sql.name());
        return sql;
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb", "yaml"})
    void historyPagesNewestFirstAndCountsOnlyThePlayersTrades(String backend) throws Exception {
        Storage storage = open(backend);
        // An even i puts Alice as player A and an odd i as player B, so she is in all nine trades.
        // `completedAt` grows with i, which makes t9 the newest.
        for (int i = 1; i <= 9; i++) {
            TradeRecord r = new TradeRecord("t" + i);
            r.playerA = i % 2 == 0 ? ALICE : BOB;
            r.playerB = i % 2 == 0 ? BOB : ALICE;
            r.nameA = "A";
            r.nameB = "B";
            r.completedAt = 1000L * i;
            storage.saveTrade(r);
        }
        // The stranger's trade has Bob but not Alice, so Alice's count stays 9 while Bob's reaches
        // 10.
        TradeRecord stranger = new TradeRecord("other");
        stranger.playerA = BOB;
        stranger.playerB = UUID.randomUUID();
        storage.saveTrade(stranger);

        // A page of 7 from offset 0 holds t9 down to t3, newest first; offset 7 leaves t2 and t1,
        // so t1 comes last.
        List<TradeRecord> first = storage.history(ALICE, 7, 0);
        assertEquals(7, first.size());
        assertEquals("t9", first.get(0).id);
        assertEquals("t3", first.get(6).id);
        List<TradeRecord> second = storage.history(ALICE, 7, 7);
        assertEquals(2, second.size());
        assertEquals("t1", second.get(1).id);
        assertEquals(9, storage.historyCount(ALICE));
        assertEquals(10, storage.historyCount(BOB));
        storage.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb", "yaml"})
    void statsKeepTheSavedTotalsAndTopRanksByCompletedTrades(String backend) throws Exception {
        Storage storage = open(backend);
        // A player who was never saved gives null, not empty stats.
        assertNull(storage.stats(ALICE));
        PlayerStats alice = new PlayerStats(ALICE, "Alice");
        alice.completed = 2;
        alice.expTraded = 30;
        alice.moneyTraded = 12.5;
        storage.saveStats(alice);
        // The second save replaces the first, so completed reads back 3, not 2 + 3 = 5. Exp and
        // money keep their values because the same object is saved again.
        alice.completed = 3;
        alice.cancelled = 1;
        storage.saveStats(alice);
        PlayerStats bob = new PlayerStats(BOB, "Bob");
        bob.completed = 5;
        storage.saveStats(bob);

        PlayerStats read = storage.stats(ALICE);
        assertEquals(3, read.completed);
        assertEquals(1, read.cancelled);
        assertEquals(30, read.expTraded);
        assertEquals(12.5, read.moneyTraded, 0.001);
        // Bob, with 5 completed, ranks above Alice with 3; `top(1)` shows that the limit is
        // applied.
        List<PlayerStats> top = storage.top(10);
        assertEquals(2, top.size());
        assertEquals("Bob", top.get(0).name);
        assertEquals(1, storage.top(1).size());
        storage.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb", "yaml"})
    void invoicesAreFoundByLocalAndRemoteIdAndOnlyOpenOnesReload(String backend) throws Exception {
        Storage storage = open(backend);
        Invoice inv = new Invoice();
        inv.id = "TM-1";
        inv.remoteId = "gw-7";
        inv.payer = ALICE;
        inv.payee = BOB;
        inv.currency = "BTC";
        inv.amount = new BigDecimal("0.00100000");
        storage.saveInvoice(inv);

        // One lookup accepts either the local id or the remote id.
        assertEquals("gw-7", storage.invoice("TM-1").remoteId);
        assertEquals("TM-1", storage.invoice("gw-7").id);
        // `compareTo` ignores scale, so the stored 0.00100000 matches 0.001 whether or not a
        // backend keeps trailing zeros.
        assertEquals(0, new BigDecimal("0.001").compareTo(storage.invoice("TM-1").amount));
        assertNull(storage.invoice("nope"));
        // The new invoice counts as open; once it is saved as PAID it drops out of `openInvoices`.
        assertEquals(1, storage.openInvoices().size());
        inv.status = Invoice.PAID;
        storage.saveInvoice(inv);
        assertTrue(storage.openInvoices().isEmpty());
        storage.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb", "yaml"})
    void pendingDeliveriesAreTakenOnceAndWalletsSetAndCleared(String backend) throws Exception {
        Storage storage = open(backend);
        // Alice gets two deliveries and Bob one. `takePending` hands back all of a player's
        // deliveries and removes them, so Alice's second take is empty.
        storage.addPending(new PendingDelivery(ALICE, "x", 7, 2.5, "a"));
        storage.addPending(new PendingDelivery(ALICE, "", 0, 1.0, "b"));
        storage.addPending(new PendingDelivery(BOB, "", 3, 0, "c"));
        assertEquals(2, storage.takePending(ALICE).size());
        assertTrue(storage.takePending(ALICE).isEmpty());
        assertEquals(3, storage.takePending(BOB).get(0).exp);

        // The currency is matched ignoring case and the address is trimmed: it is saved as "btc"
        // with spaces and read back as "BTC" and "addr1". Saving null clears the wallet, after
        // which `wallet` gives "" and `wallets` is empty.
        storage.setWallet(ALICE, "btc", " addr1 ");
        assertEquals("addr1", storage.wallet(ALICE, "BTC"));
        assertEquals("addr1", storage.wallets(ALICE).get("BTC"));
        storage.setWallet(ALICE, "BTC", null);
        assertEquals("", storage.wallet(ALICE, "btc"));
        assertTrue(storage.wallets(ALICE).isEmpty());
        storage.close();
    }

    @Test
    void yamlWriteFailuresReachTheCallerAndHeldDeliveriesStay() throws Exception {
        File dir = Files.createTempDirectory("tm-storage").toFile();
        Storage yaml = new YamlStorage(dir, 5000);
        yaml.connect();
        yaml.addPending(new PendingDelivery(ALICE, "", 7, 0, "a"));
        // A folder in place of data.yml makes every write fail.
        File data = new File(dir, "data.yml");
        // data.yml must exist by now, since `delete` succeeds only on an existing file. While the
        // folder stands, `setWallet`, `takePending` and `close` each throw `IOException`.
        assertTrue(data.delete() && data.mkdir());
        assertThrows(IOException.class, () -> yaml.setWallet(ALICE, "BTC", "addr1"));
        assertThrows(IOException.class, () -> yaml.takePending(ALICE));
        assertThrows(IOException.class, yaml::close);
        // With the folder gone, writes work again, and the delivery that the failed take could not
        // save is still held with its 7 levels.
        assertTrue(data.delete());
        assertEquals(7, yaml.takePending(ALICE).get(0).exp);
    }
}
