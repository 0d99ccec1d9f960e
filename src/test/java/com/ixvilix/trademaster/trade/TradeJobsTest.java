/*
 * Drives the plugin on a test server by passing `run` scripted lines such as "Alice /trade Bob" or
 * "click Alice 81". Each test then asserts on the printed messages and on players' inventories,
 * levels and balances. Options are set with `config` before `start` or `trading`; after `trading`,
 * Alice and Bob have an open trade menu, and slot clicks place their offers. The tests cover
 * requests and refusals; accepting, denying and expiry; item, experience, money and token offers;
 * every way a trade is cancelled; tab completion; held deliveries; and which menu clicks and drags
 * are blocked.
 */
package com.ixvilix.trademaster.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.ixvilix.trademaster.ServerTest;
import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.model.PendingDelivery;
import com.ixvilix.trademaster.storage.Storage;

/** The trading jobs (JOBS.md 2-9, 20, 21, 24), typed on the console as players would. */
class TradeJobsTest extends ServerTest {

    /**
     * Looks up a player on the test server by name; callers use it after that player has joined.
     */
    private Player player(String name) {
        return server.server().getKnownPlayer(name);
    }

    /** How many items of the material the player holds. */
    private int count(String name, String material) {
        // Adds up stack sizes across every slot and skips empty ones, so items split over several
        // stacks still give one total.
        int n = 0;
        for (ItemStack item : player(name).getInventory().getContents()) {
            if (item != null && item.getType().name().equals(material)) n += item.getAmount();
        }
        return n;
    }

    private List<String> ready() {
        // Slot 45 of the trade menu is the ready button. The swap runs only after both players
        // have clicked it, and the returned lines include the completion record.
        return run("click Alice 45", "click Bob 45");
    }

    @Test
    void requestsAndTheirRefusals() throws Exception {
        // Dave at x 50 is beyond the max-distance of 10 and Eve is in another world, while Carol
        // at x 3 stays in range.
        config("settings.block-creative", true);
        config("settings.max-distance", 10);
        start();
        find(run("console trade Bob"), "[Console] [Trade] Only players can use this command.");
        run("join Alice", "join Bob", "join Carol world 3 64 0", "join Dave world 50 64 0",
                "join Eve world_nether 0 64 0");
        find(run("Alice /trade Alice"), "[Alice] [Trade] You cannot trade with yourself.");
        find(run("Alice /trade Zed"), "[Alice] [Trade] Player Zed is not online.");
        find(run("Alice /trade Dave"), "[Alice] [Trade] Dave is too far away or in another world.");
        find(run("Alice /trade Eve"), "[Alice] [Trade] Eve is too far away or in another world.");
        // The creative check applies to the target as well as to the sender.
        find(run("gamemode Bob creative", "Alice /trade Bob"), "[Alice] [Trade] Bob is in creative mode.");
        find(run("gamemode Bob survival", "gamemode Carol creative", "Carol /trade Bob"),
                "[Carol] [Trade] Trading is not allowed in creative mode.");
        run("gamemode Carol survival");
        // Job 4: toggle ignores requests, then accepts them again.
        find(run("Bob /trade toggle"), "[Bob] [Trade] You now ignore trade requests.");
        find(run("Alice /trade Bob"), "[Alice] [Trade] Bob is not accepting trade requests.");
        find(run("Bob /trade toggle"), "[Bob] [Trade] You accept trade requests again.");
        find(run("Alice /trade Bob"), "[Bob] [Trade] Alice wants to trade.");
        // Alice's request to Bob is still pending, so a second request is refused.
        find(run("Alice /trade Carol"), "before sending another request.");
        run("Bob /trade accept");
        // After accepting, both sides count as trading, so a request to Alice and a request from
        // Alice are both refused.
        find(run("Carol /trade Alice"), "[Carol] [Trade] Alice is already trading.");
        find(run("Alice /trade Carol"), "[Alice] [Trade] You are already in a trade.");
    }

    @Test
    void acceptDenyAndExpiry() throws Exception {
        // A one-second timeout lets Dave's request run out within the test.
        config("settings.request-timeout", 1);
        start();
        // Three requests wait at Alice at once, and each is handled by name.
        run("join Alice", "join Bob", "join Carol", "join Dave", "Bob /trade Alice", "Carol /trade Alice",
                "Dave /trade Alice");
        find(run("Alice /trade deny Zed"), "[Alice] [Trade] No trade request from Zed.");
        List<String> denied = run("Alice /trade deny Bob");
        find(denied, "[Alice] [Trade] You denied the request from Bob.");
        find(denied, "[Bob] [Trade] Alice denied your trade request.");
        find(run("Alice /trade accept Carol"), "[Alice] [Trade] Trading with Carol.");
        assertTrue(player("Alice").getOpenTopInventory().getTitle().contains("Carol"));
        assertTrue(player("Carol").getOpenTopInventory().getTitle().contains("Alice"));
        await("[Dave] [Trade] Your trade request expired.");
        // With Bob denied, Carol accepted and Dave expired, no request is left after the cancel.
        find(run("Alice /trade cancel", "Alice /trade accept"), "[Alice] [Trade] You have no trade requests.");
    }

    @Test
    void itemOffersSwapAndAreRecorded() throws Exception {
        config("settings.blacklist-materials", Arrays.asList("BEDROCK"));
        trading();
        run("give Alice DIAMOND 5", "give Alice STONE 10", "give Alice BEDROCK", "give Bob EMERALD 3");
        // Left click offers the stack, right click one item; a left slot gives it back.
        run("click Alice 81", "click Alice 82 right", "click Alice 82 right", "click Bob 81");
        // Raw slot 81 onward are the player's own slots, in the order of the gives: diamonds,
        // stone, bedrock. Two right clicks took 2 of the 10 stone, leaving 8.
        assertEquals(8, count("Alice", "STONE"));
        find(run("click Alice 83"), "[Alice] [Trade] You cannot trade Bedrock.");
        // Right-clicking offer slot 1 hands one stone back, so 9 are held and 1 is still offered,
        // as Bob's view shows.
        run("click Alice 1 right");
        assertEquals(9, count("Alice", "STONE"));
        find(run("view Bob"), "6: STONE x1");
        List<String> done = ready();
        assertEquals(3, count("Alice", "EMERALD"));
        assertEquals(5, count("Bob", "DIAMOND"));
        assertEquals(1, count("Bob", "STONE"));
        // The bedrock was refused, so it never left Alice.
        assertEquals(1, count("Alice", "BEDROCK"));
        // The record lists each side's items, levels and money, with "-" where there are no items.
        find(done, "Alice [5x Diamond, 1x Stone | 0 lvl | 0.00] <-> Bob [3x Emerald | 0 lvl | 0.00]");
        run("Alice /trade history");
        assertTrue(await("(COMPLETED").contains("gave: 5x Diamond, 1x Stone | got: 3x Emerald"));
    }

    @Test
    void experienceMovesAndIsCounted() throws Exception {
        trading();
        run("level Alice 3", "give Bob EMERALD 1", "click Alice 36 shift");
        // After the shift-click, a further click on slot 36 is refused at Alice's 3 levels.
        find(run("click Alice 36"), "[Alice] [Trade] You can offer at most 3 levels.");
        run("click Alice 36 right", "click Alice 36 right", "click Alice 36");
        find(run("Alice /trade exp x"), "[Alice] [Trade] Not a valid number: x");
        // Offers are checked again at ready time: with the level dropped to 2, below the 3
        // offered, Alice's ready click is refused until her level is back at 3.
        run("Alice /trade exp 3", "level Alice 2");
        find(run("click Alice 45"), "[Alice] [Trade] Your experience changed");
        run("level Alice 3", "click Bob 81");
        ready();
        // Alice's 3 levels move to Bob, leaving her at 0 and him at 3.
        assertEquals(0, player("Alice").getLevel());
        assertEquals(3, player("Bob").getLevel());
        // The record and the stats keep the 3 levels offered.
        run("Alice /trade history");
        assertTrue(await("(COMPLETED").contains("exp: 3"));
        run("console trade stats Alice");
        await("Experience: 3 levels");
    }

    @Test
    void moneyMovesThroughTheEconomy() throws Exception {
        trading();
        run("money Alice 150", "give Bob EMERALD 1", "click Bob 81");
        // Bob has no money, so his largest possible offer is 0.00.
        find(run("click Bob 37"), "[Bob] [Trade] You can offer at most 0.00.");
        run("click Alice 37", "click Alice 37 shift", "click Alice 37 right");
        find(run("view Alice"), "Your money: 100.00");
        // An amount above the 150 balance leaves the shown money at the full 150, where the
        // earlier clicks had shown 100.
        run("Alice /trade money 500");
        find(run("view Alice"), "Your money: 150.00");
        // A balance of 30 under the 40 offered blocks ready. At 50 the trade goes through, leaving
        // Alice 50 - 40 = 10 and Bob 0 + 40 = 40.
        run("Alice /trade money 40", "money Alice 30");
        find(run("click Alice 45"), "[Alice] [Trade] Your balance changed");
        run("money Alice 50");
        find(ready(), "Alice [- | 0 lvl | 40.00]");
        find(run("inv Alice"), "Balance: 10.00");
        find(run("inv Bob"), "Balance: 40.00");
    }

    @Test
    void moneyMovesThroughEssentials() throws Exception {
        config("economy.provider", "essentials");
        trading();
        // At 20, Alice cannot cover her 25, so ready is refused. Back at 80, both offers move:
        // Alice ends with 80 - 25 + 5 = 60 and Bob with 10 - 5 + 25 = 30.
        run("money Alice 80", "money Bob 10", "Alice /trade money 25", "Bob /trade money 5", "money Alice 20");
        find(run("click Alice 45"), "[Alice] [Trade] Your balance changed");
        run("money Alice 80");
        find(ready(), "Alice [- | 0 lvl | 25.00] <-> Bob [- | 0 lvl | 5.00]");
        find(run("inv Alice"), "Balance: 60.00");
        find(run("inv Bob"), "Balance: 30.00");
    }

    @Test
    void tokensMoveThroughTokenEnchant() throws Exception {
        trading();
        run("tokens Bob 30", "click Bob 39", "click Bob 39 shift");
        find(run("click Bob 39"), "[Bob] [Trade] You can offer at most 30.00 tokens.");
        // Tokens get the same check: holding 20 under the 25 offered blocks ready. At 30, Bob
        // keeps 30 - 25 = 5 and Alice gets 25.
        run("Bob /trade tokens 25", "tokens Bob 20");
        find(run("click Bob 45"), "[Bob] [Trade] Your tokens changed");
        run("tokens Bob 30");
        ready();
        find(run("inv Alice"), "Tokens: 25.00");
        find(run("inv Bob"), "Tokens: 5.00");
    }

    @Test
    void everyCancelGivesTheOffersBackAndIsRecorded() throws Exception {
        // A cooldown of 0 lets Alice send a new request at once for each of the seven ways.
        config("settings.cooldown", 0);
        config("settings.max-distance", 10);
        config("settings.cancel-on-damage", true);
        trading();
        find(run("join Carol", "Carol /trade cancel"), "[Carol] [Trade] You are not in a trade.");
        run("give Alice DIAMOND 5", "level Alice 5");
        // Each row holds the steps that end the trade, followed by the text Alice must then see.
        String[][] ways = {
            {"Alice /trade cancel", "Alice cancelled the trade"},
            {"click Bob 49", "Bob cancelled the trade"},
            // The pay menu and back to the trade menu, then a close, still cancels.
            {"click Alice 38", "click Alice 31", "close Alice", "Alice cancelled the trade"},
            {"damage Bob", "because Bob took damage"},
            {"move Alice world 20 64 0", "too far from Bob"},
            {"move Alice world_nether 0 64 0", "too far from Bob"},
            {"quit Bob", "a player is no longer online"},
        };
        for (String[] way : ways) {
            // Starts a fresh trade with Alice's 5 diamonds and 2 levels on offer; the diamonds
            // leave her inventory while they are offered.
            run("Alice /trade Bob", "Bob /trade accept", "click Alice 81", "Alice /trade exp 2");
            assertEquals(0, count("Alice", "DIAMOND"));
            // The tick notices a move within a second; the rest answer at once.
            run(Arrays.copyOf(way, way.length - 1));
            String said = way[way.length - 1];
            assertTrue(await(said).startsWith("[Alice] [Trade]"), way[0]);
            assertEquals(5, count("Alice", "DIAMOND"), way[0]);
            // After the cancel, her level is still 5, the diamonds are back at 5 and her menu is
            // closed.
            assertEquals(5, player("Alice").getLevel());
            assertNull(player("Alice").getOpenTopInventory(), way[0]);
            // Puts Alice back in range and Bob back online for the next way.
            run("move Alice world 0 64 0", "join Bob");
        }
        // Each cancel is recorded with the items and levels that were offered.
        run("Alice /trade history");
        await("Trade history");
        // The short wait lets every history line print before the output is scanned.
        run("wait 0.2");
        int recorded = 0;
        for (String line : server.output()) {
            if (line.contains("(CANCELLED") && line.contains("gave: 5x Diamond | got: - | exp: 2")) recorded++;
        }
        // There is one cancelled record per way, seven in all, each with the items and levels that
        // were offered.
        assertEquals(7, recorded);
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        run("join Alice", "join Bob");
        // With an empty argument, the subcommands come first, then the online player names.
        find(run("tab Alice trade "), "Completions: accept, deny, cancel, toggle, exp, money, tokens, pay, qr, "
                + "wallet, history, stats, top, invoice, confirm, help, reload, Alice, Bob");
        // Prefix matching ignores case, so "a" gives both accept and Alice.
        find(run("tab Alice trade a"), "Completions: accept, Alice");
        find(run("tab Alice trade deny "), "Completions: Alice, Bob");
        find(run("tab Alice trade wallet r"), "Completions: remove");
        // The amount suggestions come in text order, so 10 sorts before 5.
        find(run("tab Alice trade pay eur "), "Completions: 10, 25, 5, 50");
        // Suggestions are filtered by the typed prefix.
        find(run("tab Alice trade pay BTC 0.00"), "Completions: 0.001, 0.005");
    }

    @Test
    void whatDoesNotFitArrivesOnTheNextJoin() throws Exception {
        config("settings.cooldown", 0);
        trading();
        run("give Alice DIAMOND 5", "click Alice 81", "give Bob EMERALD", "click Bob 81");
        // Alice's diamonds are already on offer, so 36 stacks of cobblestone fill her 36 storage
        // slots.
        for (int i = 0; i < 36; i++) run("give Alice COBBLESTONE 64");
        // A full inventory stops the swap; the cancel then queues what does not fit.
        List<String> full = ready();
        find(full, "[Alice] [Trade] Your inventory is full.");
        find(full, "[Bob] [Trade] The other player's inventory is full.");
        // The returned diamonds have no room, so they are held instead of given back.
        find(run("Alice /trade cancel"), "[Alice] [Trade] Some items did not fit");
        assertEquals(0, count("Alice", "DIAMOND"));
        // A second trade gives Bob the two cobblestone stacks from slots 81 and 82, which makes
        // room before the rejoin.
        run("Alice /trade Bob", "Bob /trade accept", "click Alice 81", "click Alice 82");
        ready();
        run("quit Alice", "join Alice");
        // On joining, Alice is given the held items, here the 5 diamonds.
        assertTrue(await("[Alice] [Trade] Held deliveries arrived").contains(": 5 item(s)"));
        assertEquals(5, count("Alice", "DIAMOND"));
        // A held delivery whose items cannot be read stays held, whole, and is reported.
        Storage storage = ((TradeMaster) server.plugin()).storage();
        storage.addPending(new PendingDelivery(player("Alice").getUniqueId(), "H4sIAAAAAAAAA", 30, 5, "retry"));
        run("quit Alice", "join Alice");
        await("[WARNING] [TradeMaster] Could not read a held delivery for Alice");
        run("wait 0.2");
        // The 30 levels of the unreadable delivery are not given; the whole delivery, levels
        // included, is still held.
        assertEquals(0, player("Alice").getLevel());
        assertEquals(30, storage.takePending(player("Alice").getUniqueId()).get(0).exp);
    }

    @Test
    void clicksAndDragsInTheMenusMoveNothing() throws Exception {
        trading();
        Player alice = player("Alice");
        Inventory top = alice.getOpenTopInventory();
        for (int raw : new int[] {5, 40}) {
            // Clicks on raw slots 5 and 40 of the trade menu are cancelled, so nothing is taken
            // out of it.
            InventoryClickEvent click = new InventoryClickEvent(alice, top, raw, raw, false, false);
            server.server().getPluginManager().callEvent(click);
            assertTrue(click.isCancelled(), "click " + raw);
        }
        // A drag that touches menu slot 0 is cancelled, even though it also covers the player's
        // slot 81.
        InventoryDragEvent drag = new InventoryDragEvent(alice, top, new HashSet<Integer>(Arrays.asList(81, 0)));
        server.server().getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
        // A drag wholly inside the player's own inventory goes through.
        drag = new InventoryDragEvent(alice, top, new HashSet<Integer>(Arrays.asList(81, 82)));
        server.server().getPluginManager().callEvent(drag);
        assertFalse(drag.isCancelled());
        // Slot 38 opens the pay menu, a 36-slot inventory where every click and drag tried here is
        // also cancelled.
        run("click Alice 38");
        Inventory pay = alice.getOpenTopInventory();
        assertEquals(36, pay.getSize());
        InventoryClickEvent click = new InventoryClickEvent(alice, pay, 0, 0, false, false);
        server.server().getPluginManager().callEvent(click);
        assertTrue(click.isCancelled());
        drag = new InventoryDragEvent(alice, pay, new HashSet<Integer>(Arrays.asList(0)));
        server.server().getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
    }
}
