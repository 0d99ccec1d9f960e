package com.ixvilix.trademaster.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvilix.trademaster.ServerTest;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The ledger jobs (JOBS.md 15-17, 19 and 23) typed on the stand-in server console. */
class LedgerJobsTest extends ServerTest {

    /** SQLite is the default; MariaDB gets its own tables; a MySQL port nothing listens on falls back to YAML. */
    private void backend(String backend) throws Exception {
        // Every backend turns the cooldown off, because the tests trade the same pair many times
        // in a row.
        config("settings.cooldown", 0);
        if (backend.equals("sqlite")) return;
        // The mariadb and yaml cases both use type mysql with a table prefix. They differ only in
        // the port.
        config("database.type", "mysql");
        config("database.host", "127.0.0.1");
        config("database.name", "test");
        config("database.table-prefix", "tmjobs_");
        if (backend.equals("yaml")) {
            // Nothing listens on port 1, so the connection fails and the plugin logs the fallback
            // that is checked after the restart.
            config("database.port", 1);
            return;
        }
        // Dropping the five prefixed tables gives each mariadb run empty tables.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement s = c.createStatement()) {
            s.executeUpdate("DROP TABLE IF EXISTS tmjobs_trades, tmjobs_stats, tmjobs_invoices, tmjobs_pending,"
                    + " tmjobs_wallets");
        }
    }

    /** Alice offers the given levels to Bob, who completes or cancels. */
    private void trade(int levels, boolean complete) {
        run("Alice /trade Bob", "Bob /trade accept", "Alice /trade exp " + levels);
        // A click on slot 45 by both players completes the trade, while Bob's cancel ends it with
        // the levels unmoved.
        if (complete) run("click Alice 45", "click Bob 45");
        else run("Bob /trade cancel");
    }

    private static List<String> matching(List<String> lines, String text) {
        List<String> out = new ArrayList<String>();
        for (String line : lines) {
            if (line.contains(text)) out.add(line);
        }
        return out;
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb", "yaml"})
    void historyPagesCompletedAndCancelledTradesSevenAtATimeAcrossARestart(String backend) throws Exception {
        backend(backend);
        start();
        // The enable line names the backend, and the mariadb case reports MySQL.
        find(server.output(), "storage: " + (backend.equals("sqlite") ? "SQLite"
                : backend.equals("mariadb") ? "MySQL" : "YAML"));
        run("join Alice", "join Bob", "level Alice 60");
        // Levels 1 to 8 are offered. Trades 3 and 6 are cancelled and the other six completed.
        // Completed levels sum to 1+2+4+5+7+8 = 27, within Alice's 60.
        for (int levels = 1; levels <= 8; levels++) {
            trade(levels, levels % 3 != 0);
            // As in a game, no two trades of a player end in the same millisecond.
            run("wait 0.01");
        }
        run("Alice /trade history", "Alice /trade history 2", "Alice /trade history 3");
        // Eight trades at seven per page give two pages. Page 3 prints "No trades found.", the
        // last reply to await.
        List<String> out = until("No trades found.");
        find(out, "Trade history (page 1 of 2)");
        find(out, "Trade history (page 2 of 2)");
        List<String> lines = matching(out, " Bob (");
        assertEquals(8, lines.size(), String.valueOf(out));
        for (int i = 0; i < 8; i++) {
            int levels = 8 - i;
            String line = lines.get(i);
            assertTrue(line.contains("exp: " + levels + " |"), line);
            assertTrue(line.contains(levels % 3 != 0 ? "(COMPLETED, " : "(CANCELLED, "), line);
        }

        restart();
        if (backend.equals("yaml")) {
            find(server.output(), "Could not start MySQL (");
            find(server.output(), "Falling back to YAML storage.");
            assertTrue(new File(dir, "plugins/TradeMaster/data.yml").length() > 0);
        }
        // A non-numeric page such as x still shows page 1 of 2.
        run("join Alice", "Alice /trade history x", "Alice /trade history 2", "Alice /trade history 3");
        out = until("No trades found.");
        find(out, "page 1 of 2");
        // The first COMPLETED line is the newest, with exp 8. Exp 1 appears only once, on page 2.
        assertTrue(find(out, "(COMPLETED, ").contains("exp: 8 |"), String.valueOf(out));
        assertEquals(1, matching(out, "exp: 1 |").size(), String.valueOf(out));
    }

    @Test
    void statsShowTheTotalsToAPlayerAndTheConsole() throws Exception {
        backend("sqlite");
        start();
        run("join Alice", "join Bob", "level Alice 30", "money Bob 100");
        // Alice gives 5 levels for Bob's 40 money, then trades 3 levels (completed) and 2
        // (cancelled). Her totals are 8 levels, 2 completed and 1 cancelled.
        run("Alice /trade Bob", "Bob /trade accept", "Alice /trade exp 5", "Bob /trade money 40",
                "click Alice 45", "click Bob 45");
        trade(3, true);
        trade(2, false);

        run("Bob /trade stats Alice");
        List<String> alice = until("Last trade:");
        find(alice, "Stats of Alice");
        find(alice, "Completed: 2 | Cancelled: 1");
        find(alice, "Experience: 8 levels");
        run("console trade stats Bob");
        List<String> bob = until("Last trade:");
        assertTrue(find(bob, "Stats of Bob").startsWith("[Console]"));
        // Bob's money total counts the 40 he gave, shown with two decimals.
        find(bob, "Money: 40.00");
        find(bob, "Completed: 2 | Cancelled: 1");
        run("Bob /trade stats");
        find(until("Last trade:"), "[Bob] ----- Stats of Bob");
        // Stats for a player who is not online are refused.
        find(run("console trade stats Nobody"), "Player Nobody is not online.");
    }

    @Test
    void topRanksPlayersByCompletedTrades() throws Exception {
        backend("sqlite");
        start();
        run("console trade top");
        // With no trades yet, top prints its heading and then "No trades found.".
        find(until("No trades found."), "Top traders");
        run("join Alice", "join Bob", "join Carol", "level Alice 30", "level Carol 30");
        // Alice and Bob complete two trades and cancel one, then Carol and Bob complete one. Bob
        // has 3, Alice 2 and Carol 1, because cancelled trades do not count.
        trade(1, true);
        trade(1, true);
        trade(1, false);
        run("Carol /trade Bob", "Bob /trade accept", "Carol /trade exp 1", "click Carol 45", "click Bob 45");

        run("Alice /trade top");
        List<String> top = until("#3 ");
        find(top, "[Alice] [Trade] Top traders");
        find(top, "#1 Bob - 3 trades");
        find(top, "#2 Alice - 2 trades");
        find(top, "#3 Carol - 1 trades");
    }

    @Test
    void reloadByAnAdminRereadsConfigAndMessages() throws Exception {
        backend("sqlite");
        start();
        run("join Alice", "join Bob");
        // Without trademaster.admin, Alice is refused.
        find(run("Alice /trade reload"), "You do not have permission.");

        File data = new File(dir, "plugins/TradeMaster");
        // The files are edited on disk while the server runs. Only a reload makes the new timeout
        // and history.empty text appear.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        config.set("settings.request-timeout", 33);
        config.save(new File(data, "config.yml"));
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File(data, "messages_en.yml"));
        messages.set("history.empty", "&7Nothing traded yet.");
        messages.save(new File(data, "messages_en.yml"));

        find(run("console trade reload"), "[Console] [Trade] TradeMaster reloaded.");
        find(run("Alice /trade Bob"), "It expires in 33s.");
        run("Alice /trade history");
        until("Nothing traded yet.");
        // After the permission is granted, Alice may reload too.
        run("perm Alice trademaster.admin true");
        find(run("Alice /trade reload"), "[Alice] [Trade] TradeMaster reloaded.");
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb", "yaml"})
    void walletsInvoicesDeliveriesAndStatsAreKeptAcrossARestart(String backend) throws Exception {
        backend(backend);
        start();
        // Bob sets two wallets and removes EUR, so only BTC must survive the restart.
        run("join Alice", "join Bob", "give Bob DIAMOND 3", "level Alice 10",
                "Bob /trade wallet set BTC bc1qbob", "Bob /trade wallet set EUR iban-bob", "Bob /trade wallet remove EUR");
        until("Wallet for EUR removed.");
        trade(4, true);
        run("Alice /trade Bob", "Bob /trade accept", "Alice /trade pay BTC 0.002");
        String created = find(until("created: pay"), "created: pay");
        // The id is the word starting at "TM-" in the creation reply.
        String id = created.substring(created.indexOf("TM-")).split(" ")[0];
        assertTrue(created.contains("to bc1qbob"), created);
        // Bob offers his diamonds, then has no room left for them when the trade is cancelled.
        run("click Bob 81");
        // Thirty-six stacks of 64 stone fill Bob's 36 slots, so the diamonds that come back cannot
        // fit and are held for delivery.
        for (int i = 0; i < 36; i++) run("give Bob STONE 64");
        find(run("Bob /trade cancel"), "Some items did not fit");

        restart();
        // A short wait lets the open invoices load before the log is checked.
        run("wait 0.3");
        find(server.output(), "1 open invoice(s) loaded.");
        List<String> invoice = run("console trade invoice " + id);
        find(invoice, "Status: PENDING");
        find(invoice, "Address: bc1qbob");
        find(invoice, "Amount: 0.002 BTC");
        run("join Bob", "Bob /trade wallet list", "Bob /trade history 9");
        List<String> bob = until("No trades found.");
        find(bob, "- BTC: bc1qbob");
        assertFalse(has(bob, "EUR"), String.valueOf(bob));
        // On join the held diamonds are delivered into Bob's first slot.
        find(bob, "Held deliveries arrived: 3 item(s)");
        assertEquals(3, server.server().getKnownPlayer("Bob").getInventory().getItem(0).getAmount());
        run("console trade stats Bob");
        // Bob has 1 completed trade (the experience trade) and 1 cancelled (the payment trade).
        find(until("Last trade:"), "Completed: 1 | Cancelled: 1");
    }
}
