/*
 * Checks plugin start and stop on the test server, and the help output. The first test starts with
 * defaults and reads the enable line from the log. It then checks the files created in the plugin
 * folder and stops the server during an open trade, expecting Alice's offered diamonds back in her
 * first slot. The second test compares the console help with a player's help by line count.
 */
package com.ixvilix.trademaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Start and stop, and the help (JOBS.md 1 and 18). */
class LifecycleTest extends ServerTest {

    @Test
    void startHooksEverythingAndStopHandsBackTheOffers() throws Exception {
        start();
        List<String> log = server.output();
        String enabled = find(log, "TradeMaster enabled");
        assertTrue(enabled.contains("storage: SQLite") && enabled.contains("economy: Vault")
                && enabled.contains("tokens: TokenEnchant"), enabled);
        assertTrue(new File(dir, "plugins/TradeMaster/messages_en.yml").isFile());
        assertTrue(new File(dir, "plugins/TradeMaster/trademaster.db").isFile());

        run("join Alice", "join Bob", "give Alice DIAMOND 5", "Alice /trade Bob", "Bob /trade accept",
                "click Alice 81");
        // After the click the diamonds are no longer in Alice's inventory, so only the stop's
        // cancellation can give them back.
        assertFalse(has(run("inv Alice"), "DIAMOND"));
        server.stop();
        assertTrue(has(server.output(), "TradeMaster disabled."));
        assertTrue(has(server.output(), "[Alice] [Trade] The trade was cancelled"));
        assertEquals(5, server.server().getKnownPlayer("Alice").getInventory().getItem(0).getAmount());
    }

    @Test
    void helpListsTheCommandsForPlayersAndTheConsole() throws Exception {
        start();
        List<String> console = run("console trade");
        assertTrue(console.size() > 10, String.valueOf(console));
        find(console, "/trade accept");
        run("join Alice");
        assertEquals(console.size(), run("Alice /trade help").size());
    }
}
