/*
 * Drives the payment commands and menus on the test server. Invoices are created by menu clicks or
 * /trade pay, and are confirmed either by the payee or by polling a local gateway server. The
 * tests also cover QR output as a map or in chat, invoice lookups after a restart, wallet storage
 * and cancellation after a payment. Replies may come from another thread, so most checks go
 * through waitFor, which keeps collecting fresh output for up to five seconds. pay runs lines,
 * waits for the creation reply and pulls the invoice id out with id. tm reaches the running
 * plugin, so tests can read or change invoices directly.
 */
package com.ixvilix.trademaster.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixvilix.trademaster.ServerTest;
import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.model.Invoice;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.gateway.GatewayServer;

/** The payment jobs (JOBS.md 10 to 14 and 22): manual and API mode, QR, invoices, wallets. */
class PaymentJobsTest extends ServerTest {

    /**
     * Only the API test starts a gateway. That test sets the field to null after stopping the
     * gateway itself, so stopGateway does not stop it a second time.
     */
    private GatewayServer gateway;

    @AfterEach
    void stopGateway() {
        if (gateway != null) gateway.stop();
    }

    /** JOBS 10: wallet, pay menu (38, currency, amount), a map that scans, slot 42 confirm, completion. */
    @Test
    void menuPaymentGivesAScannableMapAndTheConfirmedTradeCompletes() throws Exception {
        trading();
        // Bob needs a BTC wallet first. Without one, creation fails with "no payment address
        // configured", as the next test shows.
        waitFor(run("give Alice DIAMOND 5", "Bob /trade wallet set BTC bc1qbob"), "Wallet for BTC saved");
        // waitFor needs all three texts (Alice's reply, Bob's notice and the QR line) because they
        // can arrive after run returns.
        List<String> out = waitFor(run("click Alice 81", "click Alice 38", "click Alice 10", "click Alice 10"),
                "created: pay 0.001 BTC to bc1qbob", "[Bob] [Trade] Alice created an invoice", "minutes. (QR v");
        String id = id(find(out, "created: pay"));
        Invoice invoice = tm().payments().get(id);
        // The stored URI has the amount padded to eight decimals, while the chat reply shows the
        // stripped 0.001.
        assertEquals("bitcoin:bc1qbob?amount=0.00100000", invoice.uri);
        // The map command reports a file path after "written to " (11 characters). Decoding that
        // PNG must give back the invoice URI.
        String written = find(run("map Alice"), "written to");
        assertEquals(invoice.uri, decode(new File(written.substring(written.indexOf("written to ") + 11))));

        // Slot 45 is refused for Alice while her own invoice is unpaid.
        find(run("click Alice 45"), "Your invoice is not paid yet.");
        // A plain click on slot 42 only asks for confirmation. The shift right click then marks
        // the invoice paid and tells both players.
        find(run("click Bob 42"), "Shift+right-click to confirm");
        out = waitFor(run("click Bob 42 right shift"), "[Bob] [Trade] Invoice " + id + " marked as paid.",
                "[Bob] [Trade] Invoice " + id + " is paid: 0.001 BTC");
        find(out, "[Alice] [Trade] Invoice " + id + " is paid");
        // Once the invoice is paid, clicks on 45 by both players complete the trade, and Bob
        // receives the diamonds.
        find(run("click Alice 45", "click Bob 45"), "completed!");
        find(run("inv Bob"), "DIAMOND x5");
    }

    /** JOBS 10 refusals: currency, amounts, range, no address, not the payee, payments disabled. */
    @Test
    void payRefusesBadInputAndOnlyThePayeeConfirms() throws Exception {
        trading();
        // Carol joins so that a player outside the trade can try to confirm later. Both 5 and
        // 0,00001 fall outside the BTC range, hence two range messages. The comma form is read as
        // a number, since it is reported as out of range rather than invalid.
        List<String> out = run("join Carol", "Alice /trade pay XYZ 1", "Alice /trade pay BTC abc",
                "Alice /trade pay BTC 0", "Alice /trade pay BTC 5", "Alice /trade pay BTC 0,00001");
        find(out, "Unknown currency: XYZ");
        // A refused currency makes the reply list the known currencies with their ranges.
        find(out, "- EUR (Euro, QR): 1 to 500");
        find(out, "Invalid amount: abc");
        find(out, "Invalid amount: 0");
        assertEquals(2, count(out, "must be between 0.0001 and 1"));
        // None of the refused commands may reach invoice creation.
        assertFalse(has(out, "Creating"));
        // The input is valid but Bob has no wallet yet, so the failure comes later and must be
        // awaited.
        waitFor(run("Alice /trade pay BTC 0.001"), "Could not create the invoice: no payment address configured");

        // Lower-case btc and a comma decimal are accepted: 0,002 is stored as 0.00200000.
        String id = pay("Bob /trade wallet set BTC bc1qbob", "Alice /trade pay btc 0,002");
        assertEquals("0.00200000", tm().payments().get(id).amount.toPlainString());
        out = run("Alice /trade confirm " + id, "Carol /trade confirm " + id);
        // Alice, the payer, and Carol, who is outside the trade, are both refused.
        assertEquals(2, count(out, "Only the payee can confirm invoice " + id));
        waitFor(run("Bob /trade confirm NOPE"), "Invoice NOPE not found.");
        // The optional word after the id is stored as the transaction hash, checked below as tx42.
        find(run("Bob /trade confirm " + id + " tx42"), "marked as paid");
        find(run("Bob /trade confirm " + id), "is already paid");
        assertEquals("tx42", tm().payments().get(id).txHash);

        // Config is only written by start, so the server is stopped and trading starts it again
        // with payments off.
        config("payments.enabled", false);
        server.stop();
        trading();
        out = run("Alice /trade pay BTC 0.001", "click Alice 38", "view Alice");
        // Both the command and the menu click are refused. view shows that the trade menu is still
        // the open one.
        assertEquals(2, count(out, "Payments are disabled."));
        find(out, "Trade » Bob");
    }

    /** JOBS 10 payment menu: show QR (33), remove (29), back (31); a paid invoice stays. */
    @Test
    void paymentMenuShowsRemovesAndKeepsAPaidInvoice() throws Exception {
        trading();
        String id = pay("Bob /trade wallet set BTC bc1qbob", "Alice /trade pay BTC 0.001");
        run("click Alice 38");
        // Removing does not drop the invoice: it stays known with status CANCELLED, and /trade qr
        // then finds none.
        find(run("click Alice 33"), "Invoice: " + id);
        find(run("click Alice 29"), "Invoice " + id + " removed.");
        assertEquals(Invoice.CANCELLED, tm().payments().get(id).status);
        find(run("Alice /trade qr"), "You have no invoice in this trade.");
        // With no invoice, the same slot shows text beginning "Paying in a trade:".
        find(run("click Alice 38", "click Alice 33"), "Paying in a trade:");
        find(run("click Alice 31", "view Alice"), "Trade » Bob");

        // No wallet command is needed here: Bob's BTC wallet from before is still set.
        id = pay("Alice /trade pay BTC 0.001");
        waitFor(run("Bob /trade confirm " + id), "[Alice] [Trade] Invoice " + id + " is paid");
        // Once the invoice is paid, neither removal from the menu nor a new pay replaces it. The
        // session still links Alice to the first id.
        find(run("click Alice 38", "click Alice 29"), "is already paid and cannot be removed");
        find(run("Alice /trade pay BTC 0.002"), "is already paid and cannot be removed");
        assertEquals(id, tm().trades().session(server.server().getKnownPlayer("Alice").getUniqueId())
                .invoice(server.server().getKnownPlayer("Alice").getUniqueId()));
    }

    /** JOBS 11: POST to the gateway stand-in, GET polls, statuses mapped, local expiry, gateway down. */
    @Test
    void apiInvoicesArePolledAndMappedUntilPaid() throws Exception {
        gateway = new GatewayServer(0);
        gateway.start();
        // The base URL uses whatever port the gateway reports after it has started.
        config("payments.api.base-url", "http://127.0.0.1:" + gateway.port());
        // A three-second poll keeps each status change inside the five seconds that waitFor
        // allows.
        config("payments.poll-interval-seconds", 3);
        // BTC needs two confirmations, so a paid status with one confirmation is reported as
        // "confirming: 1/2".
        config("payments.currencies.BTC.confirmations", 2);
        trading();
        String a = pay("Bob /trade wallet set BTC bc1qbob", "Alice /trade pay BTC 0.001");
        Invoice invoice = tm().payments().get(a);
        // In API mode the invoice carries the gateway id gw-1 and a btc: URI instead of manual
        // mode's bitcoin: form. The gateway also receives the amount as eight-decimal text.
        assertEquals("gw-1", invoice.remoteId);
        assertEquals("btc:bc1qbob?amount=0.00100000", invoice.uri);
        assertEquals("0.00100000", gateway.invoice("gw-1").get("amount"));
        String b = pay("Bob /trade pay EUR 10");
        // For EUR the address comes from the gateway as addr-gw-2, although Bob set no EUR wallet.
        assertEquals("addr-gw-2", tm().payments().get(b).address);
        // In API mode, a non-admin cannot confirm an invoice by hand.
        find(run("Alice /trade confirm " + b), "only admins can confirm by hand");

        // The map returned by invoice is changed in place, and the next poll reads the new status.
        Map<String, Object> gwA = gateway.invoice("gw-1");
        gwA.put("status", "paid");
        gwA.put("confirmations", 1);
        gateway.invoice("gw-2").put("status", "expired");
        // run() with no lines only moves the start point. The expected lines come from the
        // plugin's polling.
        waitFor(run(), "Invoice " + a + " is confirming: 1/2", "Invoice " + b + " (10 EUR) has expired.");
        assertEquals(Invoice.EXPIRED, tm().payments().get(b).status);
        gwA.put("confirmations", 2);
        List<String> out = waitFor(run(), "[Bob] [Trade] Invoice " + a + " is paid");
        find(out, "[Alice] [Trade] Invoice " + a + " is paid:");

        String c = pay("Bob /trade pay EUR 5");
        // Putting expiresAt in the past lets the plugin expire the invoice itself with no gateway
        // status. The loop then waits up to 100 rounds of 50 ms.
        tm().payments().get(c).expiresAt = System.currentTimeMillis() - 1;
        for (int i = 0; i < 100 && !Invoice.EXPIRED.equals(tm().payments().get(c).status); i++) Thread.sleep(50);
        assertEquals(Invoice.EXPIRED, tm().payments().get(c).status);

        gateway.stop();
        gateway = null;
        // With the gateway down, creation fails with code 0 and the exception class name, as
        // Http.request reports a failed connection.
        waitFor(run("Bob /trade pay EUR 6"), "Could not create the invoice: gateway 0 ConnectException");
    }

    /** JOBS 12: /trade qr in chat mode, both map and chat, and chat when the map does not fit. */
    @Test
    void qrComesInChatBothOrInChatWhenTheMapDoesNotFit() throws Exception {
        config("qr.mode", "chat");
        trading();
        pay("Bob /trade wallet set BTC bc1qbob", "Alice /trade pay BTC 0.001");
        List<String> out = run("Alice /trade qr", "inv Alice");
        find(out, "Link: bitcoin:bc1qbob?amount=0.00100000");
        // Chat mode prints the QR as rows of block characters (more than ten) and gives no map
        // item.
        assertTrue(count(out, "[Alice] █") > 10, String.valueOf(out));
        assertFalse(has(out, "FILLED_MAP"));
        // Bob is the payee and has no invoice of his own in this trade.
        find(run("Bob /trade qr"), "You have no invoice in this trade.");
        find(run("console trade qr"), "Only players can use this command.");

        config("qr.mode", "both");
        server.stop();
        trading();
        out = waitFor(run("Alice /trade pay BTC 0.001"), "minutes. (QR v");
        assertTrue(count(out, "[Alice] █") > 10, String.valueOf(out));
        find(run("inv Alice"), "FILLED_MAP");

        config("qr.mode", "map");
        server.stop();
        trading();
        // 2304 stone is 36 stacks of 64, which fills the 36 inventory slots. The map then cannot
        // be given, and chat is used instead.
        out = waitFor(run("give Alice STONE 2304", "Alice /trade pay BTC 0.001"), "minutes. (QR v");
        find(out, "Could not give you the QR map; it is shown in chat instead.");
        assertTrue(count(out, "[Alice] █") > 10, String.valueOf(out));
    }

    /** JOBS 13: /trade invoice from a player and the console, from memory and from storage. */
    @Test
    void invoiceDetailsComeFromMemoryAndFromStorageAfterARestart() throws Exception {
        trading();
        String id = pay("Bob /trade wallet set BTC bc1qbob", "Alice /trade pay BTC 0.001");
        // Without an id, only the usage line is shown.
        find(run("Alice /trade invoice"), "Usage: /trade invoice <id>");
        find(run("Alice /trade invoice " + id), "[Alice] Status: PENDING");
        find(run("console trade invoice " + id), "[Console] Payee: Bob");
        waitFor(run("Bob /trade confirm " + id + " tx42"), "[Bob] [Trade] Invoice " + id + " is paid");

        restart();
        // After the restart the invoice is no longer in memory, so the console lookup reads it
        // from storage. That reply may come later, hence waitFor.
        assertNull(tm().payments().get(id));
        List<String> out = waitFor(run("console trade invoice " + id), "[Console] Transaction: tx42");
        find(out, "[Console] Status: PAID");
        find(out, "[Console] Address: bc1qbob");
        waitFor(run("console trade invoice TM-NOPE"), "[Console] [Trade] Invoice TM-NOPE not found.");
    }

    /** JOBS 14: /trade wallet set, list and remove, with their refusals. */
    @Test
    void walletsAreSetListedAndRemoved() throws Exception {
        start();
        // Wallets need no trade, so the server is started without one. The list reply comes back
        // later and is awaited.
        waitFor(run("join Bob", "Bob /trade wallet list"), "You have no wallets set.");
        // Only the BTC and EUR saves succeed. DOGE is unknown. A set without an address and the
        // foo subcommand each print the usage line, hence the count of two. The console is
        // refused.
        List<String> out = run("Bob /trade wallet set btc bc1qbob", "Bob /trade wallet set EUR IBAN1",
                "Bob /trade wallet set DOGE x", "Bob /trade wallet set BTC", "Bob /trade wallet foo",
                "console trade wallet list");
        out = waitFor(out, "Wallet for EUR saved: IBAN1");
        find(out, "Unknown currency: DOGE");
        assertEquals(2, count(out, "Usage: /trade wallet"));
        find(out, "Only players can use this command.");
        find(waitFor(run("Bob /trade wallet list"), "- EUR: IBAN1"), "- BTC: bc1qbob");
        waitFor(run("Bob /trade wallet remove eur"), "Wallet for EUR removed.");
        out = waitFor(run("Bob /trade wallet list"), "- BTC: bc1qbob");
        assertFalse(has(out, "EUR"));
        // When storage fails, Bob is not told that the wallet was saved.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/TradeMaster/trademaster.db"));
             Statement s = c.createStatement()) {
            // Dropping the table from a second SQLite connection makes the plugin's next wallet
            // save fail.
            s.executeUpdate("DROP TABLE tm_wallets");
        }
        out = waitFor(run("Bob /trade wallet set EUR IBAN2"), "Could not save the wallet");
        // The extra wait gives a late success line time to appear before asserting that there is
        // none.
        out.addAll(run("wait 0.2"));
        assertFalse(has(out, "saved:"), String.valueOf(out));
    }

    /** JOBS 22: cancelled after the payer's invoice was paid: a ready payee's offer goes to the payer. */
    @Test
    void cancelAfterAPaidInvoiceForwardsTheReadyOfferOrWarnsThePayer() throws Exception {
        config("settings.cooldown", 0);
        trading();
        String id = pay("give Alice DIAMOND 5", "give Bob EMERALD 3", "Bob /trade wallet set BTC bc1qbob",
                "click Alice 81", "click Bob 81", "Alice /trade pay BTC 0.001");
        waitFor(run("Bob /trade confirm " + id), "[Alice] [Trade] Invoice " + id + " is paid");
        // Bob is ready when Alice cancels. His emeralds go to Alice, not back to Bob, and no
        // refund is mentioned.
        List<String> out = run("click Bob 45", "Alice /trade cancel", "inv Bob");
        find(out, "[Bob] [Trade] The payment of Alice is confirmed (invoice " + id + ")");
        assertFalse(has(out, "EMERALD"));
        assertFalse(has(out, "refund"));
        // Alice rejoins to receive the deliveries held for her. She then has both the emeralds and
        // her own diamonds.
        waitFor(run("quit Alice", "join Alice"), "Held deliveries arrived");
        out = run("inv Alice");
        find(out, "EMERALD x3");
        find(out, "DIAMOND x5");

        // In the second case Bob offers gold but is not ready when Alice cancels. Alice is told to
        // ask an admin, and Bob keeps his gold.
        id = pay("give Bob GOLD_INGOT 2", "Alice /trade Bob", "Bob /trade accept", "click Bob 81",
                "Alice /trade pay BTC 0.001");
        waitFor(run("Bob /trade confirm " + id), "[Alice] [Trade] Invoice " + id + " is paid");
        out = run("Alice /trade cancel", "inv Bob");
        find(out, "[Alice] [Trade] Invoice " + id + " was paid but the trade was cancelled. Ask an admin");
        find(out, "GOLD_INGOT x2");
    }

    private TradeMaster tm() {
        return (TradeMaster) server.plugin();
    }

    /** Runs the lines and returns the id of the invoice they create. */
    private String pay(String... lines) throws InterruptedException {
        // Both the creation reply and the QR line must appear before the id is read from the first
        // of them.
        return id(find(waitFor(run(lines), "created: pay", "minutes. (QR v"), "created: pay"));
    }

    private static String id(String line) {
        // An invoice id is "TM-" followed by eight upper-case hex digits.
        Matcher m = Pattern.compile("TM-[0-9A-F]{8}").matcher(line);
        assertTrue(m.find(), line);
        return m.group();
    }

    private static int count(List<String> lines, String text) {
        int n = 0;
        for (String line : lines) if (line.contains(text)) n++;
        return n;
    }

    /** Waits up to five seconds until each text is in a printed line (seen first); returns them all. */
    private List<String> waitFor(List<String> lines, String... texts) throws InterruptedException {
        // Unlike ServerTest.until, this keeps the given lines plus all fresh output and needs
        // every text, not just one. It fails after 100 rounds of 50 ms.
        List<String> seen = new ArrayList<String>(lines);
        for (int i = 0; i < 100; i++) {
            seen.addAll(fresh());
            boolean all = true;
            for (String t : texts) all &= has(seen, t);
            if (all) return seen;
            Thread.sleep(50);
        }
        fail("not all of " + String.join(" | ", texts) + " in:\n" + String.join("\n", seen));
        return null;
    }

    private static String decode(File png) throws Exception {
        // The image's ARGB pixels are binarized and handed to ZXing's QR reader, which throws when
        // it finds no code.
        BufferedImage img = ImageIO.read(png);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
