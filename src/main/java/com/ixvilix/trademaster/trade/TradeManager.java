/*
 * Runs two-player trades from request to finished swap. Requests queue per target, and an accepted
 * one creates one TradeSession that is stored under both players' UUIDs, so offer edits, readiness
 * toggles and the periodic tick all find it through the sessions map. When both sides confirm,
 * complete() checks everything again, checks inventory space, then deducts experience, money and
 * tokens in a fixed order, refunding earlier deductions if a later one fails, and finally hands
 * everything across and writes the record on the io thread. cancel() settles each side on its own:
 * it forwards an offer whose counterpart invoice is already paid and returns everything else.
 * Items that do not fit, or that belong to an offline player, go to stored pending deliveries,
 * which claimPending() gives out later.
 */
package com.ixvilix.trademaster.trade;

import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.gui.TradeMenu;
import com.ixvilix.trademaster.model.Invoice;
import com.ixvilix.trademaster.model.PendingDelivery;
import com.ixvilix.trademaster.model.PlayerStats;
import com.ixvilix.trademaster.model.TradeRecord;
import com.ixvilix.trademaster.util.Compat;
import com.ixvilix.trademaster.util.ExpUtil;
import com.ixvilix.trademaster.util.ItemSerializer;
import com.ixvilix.trademaster.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Everything about two players trading.
 */
public class TradeManager {

    /**
     * Supplies the settings, messages, storage, economy, tokens, payments and the io/sync runners
     * that every step below uses.
     */
    private final TradeMaster plugin;

    /**
     * Both participants map to the same session object, so ending a trade must remove both keys. A
     * session stays here until cancel() or complete() removes it.
     */
    private final Map<UUID, TradeSession> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed first by the target's UUID and then by the requester's UUID. Each requester therefore
     * has at most one pending request per target, and a repeat replaces the earlier one with a
     * fresh expiry.
     */
    private final Map<UUID, Map<UUID, Request>> requests = new ConcurrentHashMap<>();
    /**
     * Maps a requester to the epoch millisecond when they may send again. This class only ever
     * writes entries, never removes them.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Players that request() turns away as targets; toggleIgnore() flips membership.
     */
    private final Set<UUID> ignoring = new HashSet<>();

    /** A pending trade request. */
    public static final class Request {
        public final UUID from;
        public final String fromName;
        /**
         * Epoch milliseconds after which tick() drops the request. The timeout is added to the
         * send time, so a later expiry normally means a later request, which is what accept()
         * relies on when no name is given.
         */
        public final long expires;

        Request(UUID from, String fromName, long expires) {
            this.from = from;
            this.fromName = fromName;
            this.expires = expires;
        }
    }

    public TradeManager(TradeMaster plugin) {
        this.plugin = plugin;
    }

    /**
     * Can return a session that is not ACTIVE, for example while complete() is in the middle of a
     * swap; trading() adds that check.
     */
    public TradeSession session(UUID player) {
        return sessions.get(player);
    }

    public boolean trading(UUID player) {
        TradeSession session = sessions.get(player);
        return session != null && session.isActive();
    }

    public boolean ignoring(UUID player) {
        return ignoring.contains(player);
    }

    /**
     * Returns the new state: true means the player now ignores requests.
     */
    public boolean toggleIgnore(UUID player) {
        if (ignoring.contains(player)) {
            ignoring.remove(player);
            return false;
        }
        ignoring.add(player);
        return true;
    }

    // =================================================================
    // Requests
    // =================================================================

    /** Sends a request to start a trade. */
    public void request(Player from, Player to) {
        // The checks run in a fixed order, and the first one that fails sends its message and
        // stops. The cooldown is only started once every check has passed.
        if (from.getUniqueId().equals(to.getUniqueId())) {
            plugin.messages().send(from, "trade.self");
            return;
        }

        if (trading(from.getUniqueId())) {
            plugin.messages().send(from, "trade.already-trading");
            return;
        }

        if (trading(to.getUniqueId())) {
            plugin.messages().send(from, "trade.target-busy", "player", to.getName());
            return;
        }

        if (creativeBlocked(from)) {
            plugin.messages().send(from, "trade.creative");
            return;
        }

        if (creativeBlocked(to)) {
            plugin.messages().send(from, "trade.target-creative", "player", to.getName());
            return;
        }

        if (ignoring.contains(to.getUniqueId())) {
            plugin.messages().send(from, "trade.target-ignoring", "player", to.getName());
            return;
        }

        // The distance in the message is the configured limit, not the players' real separation.
        if (!inRange(from, to)) {
            plugin.messages().send(from, "trade.too-far",
                    "player", to.getName(), "distance", plugin.settings().maxDistance);
            return;
        }

        Long cooldownEnd = cooldowns.get(from.getUniqueId());
        long now = System.currentTimeMillis();
        // Holders of the bypass permission skip the wait but still get a new cooldown below.
        if (cooldownEnd != null && cooldownEnd > now && !from.hasPermission("trademaster.bypass.cooldown")) {
            // Rounds up to whole seconds: 2500 ms left gives 2 + 1 = 3, and exactly 2000 ms left
            // also gives 3.
            long left = (cooldownEnd - now) / 1000L + 1;
            plugin.messages().send(from, "trade.cooldown", "seconds", left);
            return;
        }

        // The cooldown starts when the request is sent, whether or not it is ever accepted.
        cooldowns.put(from.getUniqueId(), now + plugin.settings().cooldownSeconds * 1000L);

        // Created the first time someone requests this target. After that it is only emptied by
        // accept, deny and tick, until shutdown clears the outer map.
        Map<UUID, Request> queue = requests.get(to.getUniqueId());
        if (queue == null) {
            queue = new ConcurrentHashMap<>();
            requests.put(to.getUniqueId(), queue);
        }
        // put replaces any earlier request from the same sender, which also resets its expiry.
        queue.put(from.getUniqueId(), new Request(from.getUniqueId(), from.getName(),
                now + plugin.settings().requestTimeout * 1000L));

        plugin.messages().send(from, "trade.request-sent", "player", to.getName(),
                "seconds", plugin.settings().requestTimeout);
        plugin.messages().send(to, "trade.request-received", "player", from.getName(),
                "seconds", plugin.settings().requestTimeout);
        Compat.noteSound(to);
    }

    /** Accepts a request, optionally from a specific player. */
    public void accept(Player player, String fromName) {
        // Returns early with a message when the player has no queue or the queue is empty.
        Map<UUID, Request> queue = requests.get(player.getUniqueId());
        if (queue == null || queue.isEmpty()) {
            plugin.messages().send(player, "trade.no-requests");
            return;
        }

        Request request = null;
        // Names match case-insensitively, and the first hit wins in ConcurrentHashMap iteration
        // order, which is unspecified.
        if (fromName != null) {
            for (Request candidate : queue.values()) {
                if (candidate.fromName.equalsIgnoreCase(fromName)) {
                    request = candidate;
                    break;
                }
            }
        } else {
            // The newest request by default.
            for (Request candidate : queue.values()) {
                // Picks the latest expiry. The comparison is strict, so on a tie the candidate
                // seen first is kept.
                if (request == null || candidate.expires > request.expires) {
                    request = candidate;
                }
            }
        }

        if (request == null) {
            plugin.messages().send(player, "trade.no-request-from", "player", fromName);
            return;
        }

        // Removed before the checks below, so a request that then fails (requester offline, busy,
        // in creative or too far) is used up and must be sent again.
        queue.remove(request.from);

        Player other = Bukkit.getPlayer(request.from);
        if (other == null || !other.isOnline()) {
            plugin.messages().send(player, "trade.requester-offline", "player", request.fromName);
            return;
        }
        // Checked again because either player may have started another trade since the request was
        // sent.
        if (trading(other.getUniqueId()) || trading(player.getUniqueId())) {
            plugin.messages().send(player, "trade.already-trading");
            return;
        }
        if (creativeBlocked(other) || creativeBlocked(player)) {
            plugin.messages().send(player, "trade.creative");
            return;
        }
        if (!inRange(other, player)) {
            plugin.messages().send(player, "trade.too-far",
                    "player", other.getName(), "distance", plugin.settings().maxDistance);
            return;
        }

        // The requester becomes side a of the session and the accepting player becomes side b.
        start(other, player);
    }

    /** Rejects a request, optionally from a specific player. */
    public void deny(Player player, String fromName) {
        Map<UUID, Request> queue = requests.get(player.getUniqueId());
        if (queue == null || queue.isEmpty()) {
            plugin.messages().send(player, "trade.no-requests");
            return;
        }

        Request request = null;
        // With no name given, this takes the first request in map iteration order; accept()
        // instead prefers the latest expiry.
        for (Request candidate : queue.values()) {
            if (fromName == null || candidate.fromName.equalsIgnoreCase(fromName)) {
                request = candidate;
                break;
            }
        }
        if (request == null) {
            plugin.messages().send(player, "trade.no-request-from", "player", fromName);
            return;
        }

        // Denying leaves the requester's cooldown as it was.
        queue.remove(request.from);
        plugin.messages().send(player, "trade.denied", "player", request.fromName);
        Player other = Bukkit.getPlayer(request.from);
        // Bukkit.getPlayer returns null for players who are not online, so the requester is only
        // told when they are on the server.
        if (other != null) {
            plugin.messages().send(other, "trade.denied-by", "player", player.getName());
        }
    }

    /**
     * Returns a fresh list that is empty when the player has no queue, so callers can change it
     * without touching the queue.
     */
    public List<Request> requestsFor(UUID player) {
        Map<UUID, Request> queue = requests.get(player);
        return queue == null ? new ArrayList<Request>() : new ArrayList<>(queue.values());
    }

    /**
     * All three must hold: blocking is enabled, the player lacks the bypass permission, and the
     * game mode is creative. A game mode that cannot be read comes back null and so never blocks.
     */
    private boolean creativeBlocked(Player player) {
        return plugin.settings().blockCreative && !player.hasPermission("trademaster.bypass.creative")
                && gameMode(player) == GameMode.CREATIVE;
    }

    private GameMode gameMode(Player player) {
        // Any Throwable from getGameMode, Errors included, becomes null.
        try {
            return player.getGameMode();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Worlds are compared by name. With sameWorldOnly off and a maxDistance of zero or less, any
     * two players are in range, even in different worlds; with a positive limit, players in
     * different worlds are always out of range.
     */
    private boolean inRange(Player a, Player b) {
        if (plugin.settings().sameWorldOnly && !a.getWorld().getName().equals(b.getWorld().getName())) {
            return false;
        }
        int max = plugin.settings().maxDistance;
        if (max <= 0) {
            return true;
        }
        if (!a.getWorld().getName().equals(b.getWorld().getName())) {
            return false;
        }
        // Squared distances avoid a square root. With max 10, players 6 and 8 blocks apart on two
        // axes give 36 + 64 = 100, which is not above 100 and passes.
        return a.getLocation().distanceSquared(b.getLocation()) <= (double) max * max;
    }

    // =================================================================
    // Trades
    // =================================================================

    public void start(Player a, Player b) {
        // No checks happen here, so callers must already have confirmed both players are free; a
        // put would otherwise replace an existing session for either UUID.
        TradeSession session = new TradeSession(a, b);
        sessions.put(a.getUniqueId(), session);
        sessions.put(b.getUniqueId(), session);

        // Each player gets a view on the same session object, so any change is visible from both
        // views after a refresh.
        TradeMenu.open(plugin, session, a);
        TradeMenu.open(plugin, session, b);

        plugin.messages().send(a, "trade.started", "player", b.getName());
        plugin.messages().send(b, "trade.started", "player", a.getName());
        Compat.clickSound(a);
        Compat.clickSound(b);
    }

    /**
     * Cancels a trade returning the offered items. If the other side's payment
     * had already gone through, this side's offer is forwarded to them instead.
     */
    public void cancel(TradeSession session, String messageKey, UUID cancelledBy) {
        // Stops a second cancel and any cancel after completion. A session in COMPLETING still
        // passes, and complete() sets it back to ACTIVE before it cancels for offline players.
        if (session == null || session.state == TradeSession.State.CANCELLED
                || session.state == TradeSession.State.COMPLETED) {
            return;
        }

        // State and map entries change before settling, so any later cancel call on this session
        // returns at the guard above, and trading() reports both players as free.
        session.state = TradeSession.State.CANCELLED;
        sessions.remove(session.a);
        sessions.remove(session.b);

        // The record is built before settling empties the offers.
        recordCancel(session);

        // Each side is settled against the other side's invoice: a's offer goes to b only if a had
        // confirmed and b's invoice is paid, and the same holds the other way round.
        settleAfterCancel(session, session.a);
        settleAfterCancel(session, session.b);

        // Views close after settling, so the items have already been returned or queued when the
        // players see the message.
        closeView(session, session.a, messageKey, cancelledBy);
        closeView(session, session.b, messageKey, cancelledBy);
    }

    /**
     * Settles one side of a cancelled trade. A confirmed payment is forwarded to
     * the other side because they delivered their part; anything else is returned
     * to its owner.
     */
    private void settleAfterCancel(TradeSession session, UUID player) {
        // The counterparty's invoice is the payment for this player's offer, so that is the
        // invoice looked up here.
        UUID other = session.other(player);
        Invoice invoice = plugin.payments().get(session.invoice(other));

        // Forwarding needs all three: this player had confirmed, the counterparty's invoice exists
        // and is paid, and there are items or experience levels to send. Money and tokens are only
        // withdrawn in complete(), so here they have nothing to forward.
        boolean delivered = session.ready(player)
                && (invoice != null && invoice.isPaid())
                && (!session.itemList(player).isEmpty() || session.exp(player) > 0);

        if (delivered) {
            // deliver turns the levels into points, so the counterparty gets the experience
            // through storage whether online or not; the money argument is zero.
            deliver(other, session.otherName(player), session.itemList(player),
                    session.exp(player), 0.0, "trade " + session.id + " (payment confirmed)");
            Player p = session.player(player);
            if (p != null) {
                plugin.messages().send(p, "payment.forwarded", "player", session.otherName(player),
                        "id", invoice.id);
            }
            // The levels are taken from the giver after the delivery is queued, and only when the
            // giver is online; pointsForLevels converts levels to raw points first.
            if (session.exp(player) > 0) {
                Player holder = session.player(player);
                if (holder != null) {
                    ExpUtil.take(holder, ExpUtil.pointsForLevels(session.exp(player)));
                }
            }
            // Emptied here so that nothing handed over can also be returned; the early return
            // skips returnEscrow for this side.
            clearOffer(session, player);
            return;
        }

        // Reached when the invoice is paid but this player never confirmed or offered nothing. The
        // payer is told a refund is needed, and this player's items still go back to them below.
        if (invoice != null && invoice.isPaid()) {
            // The payment confirmed but this side's offer was not forwarded;
            // flag it for manual review.
            plugin.warn("Paid invoice " + invoice.id + " was not delivered (trade "
                    + session.id + "). Needs manual review.");
            Player payer = session.player(other);
            if (payer != null) {
                plugin.messages().send(payer, "payment.needs-refund", "id", invoice.id);
            }
        }

        returnEscrow(session, player);
    }

    /**
     * Empties every item slot and sets the level count to zero; money, tokens and the invoice id
     * stay on the session.
     */
    private void clearOffer(TradeSession session, UUID player) {
        ItemStack[] items = session.items(player);
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        // Not setExp: its touch() would clear the other side's ready flag before that side is settled.
        if (session.isA(player)) {
            session.expA = 0;
        } else {
            session.expB = 0;
        }
    }

    /**
     * Returns the offered items. If the player no longer has room, the rest goes
     * to the deliveries queue instead of disappearing.
     */
    public void returnEscrow(TradeSession session, UUID player) {
        // Read before clearOffer runs, so the items to return are known before the offer is
        // emptied. An offer with no items returns at once, after its levels have been set to zero.
        List<ItemStack> items = session.itemList(player);
        clearOffer(session, player);
        if (items.isEmpty()) {
            return;
        }

        Player p = session.player(player);
        // An offline owner gets the whole list as a stored delivery.
        if (p == null || !p.isOnline()) {
            deliver(player, session.nameOf(player), items, 0, 0.0, "returned from trade " + session.id);
            return;
        }

        // Whatever the inventory cannot take is stored as a delivery, and the player is told about
        // it.
        List<ItemStack> leftovers = giveItems(p, items);
        if (!leftovers.isEmpty()) {
            deliver(player, session.nameOf(player), leftovers, 0, 0.0, "returned from trade " + session.id);
            plugin.messages().send(p, "trade.items-queued");
        }
    }

    /**
     * Closes the inventory only when the player has a view in this session. The message names the
     * canceller, or a dash when there is none, as with tick, shutdown and offline cancels.
     */
    private void closeView(TradeSession session, UUID player, String messageKey, UUID cancelledBy) {
        Player p = session.player(player);
        if (p == null) {
            return;
        }
        if (session.view(player) != null) {
            p.closeInventory();
        }
        if (messageKey != null) {
            String by = cancelledBy == null ? "-" : session.nameOf(cancelledBy);
            plugin.messages().send(p, messageKey, "player", by, "other", session.otherName(player));
        }
        // The error sound plays even when no message key is given.
        Compat.errorSound(p);
    }

    /**
     * Takes the item summaries, levels, balances and invoices before settling clears the offers.
     * Only the storage writes run in the io runnable, and any failure there is logged, not thrown.
     */
    private void recordCancel(final TradeSession session) {
        // Built on the calling thread, from the offers as they stand before settling.
        final TradeRecord record = new TradeRecord(session.id);
        record.playerA = session.a;
        record.nameA = session.nameA;
        record.playerB = session.b;
        record.nameB = session.nameB;
        record.summaryA = ItemSerializer.describe(session.itemList(session.a));
        record.summaryB = ItemSerializer.describe(session.itemList(session.b));
        record.expA = session.expA;
        record.expB = session.expB;
        record.moneyA = session.moneyA;
        record.moneyB = session.moneyB;
        record.tokensA = session.tokensA;
        record.tokensB = session.tokensB;
        // Holds a's invoice id, followed by a space and b's id only when b has one.
        record.invoiceId = session.invoiceA + (session.invoiceB.isEmpty() ? "" : " " + session.invoiceB);
        record.status = "CANCELLED";
        record.createdAt = session.created;
        record.completedAt = System.currentTimeMillis();
        record.server = plugin.settings().serverName;
        plugin.io(new Runnable() {
            @Override
            public void run() {
                try {
                    plugin.storage().saveTrade(record);

                    // Counters change only after saveTrade succeeds; if it throws, neither
                    // player's cancelled count is raised.
                    bumpCancelled(session.a, session.nameA);
                    bumpCancelled(session.b, session.nameB);
                } catch (Throwable t) {
                    plugin.warn("Could not record the cancellation: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Creates stats the first time a player is seen and always stores the current name, so a
     * renamed player's record shows the latest name.
     */
    private void bumpCancelled(UUID player, String name) throws Exception {
        PlayerStats stats = plugin.storage().stats(player);
        if (stats == null) {
            stats = new PlayerStats(player, name);
        }
        stats.name = name;
        stats.cancelled++;
        plugin.storage().saveStats(stats);
    }

    // =================================================================
    // Offer editing
    // =================================================================

    /** Moves an item (or a stack) from the player's inventory into the offer. */
    public void offerFromInventory(Player player, int slot, boolean all) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isActive()) {
            return;
        }

        // slot is the raw index into the player's inventory contents.
        ItemStack stack = player.getInventory().getItem(slot);
        if (Compat.isEmpty(stack)) {
            return;
        }
        if (isBlacklisted(stack)) {
            plugin.messages().send(player, "trade.item-blocked", "item", Compat.displayName(stack));
            Compat.errorSound(player);
            return;
        }

        // A copy is offered, so the real stack is reduced below only by the amount that actually
        // moved.
        ItemStack take = stack.clone();
        if (!all) {
            take.setAmount(1);
        }

        // addItem reports how much did not fit into the offer.
        int leftover = session.addItem(player.getUniqueId(), take);
        // Example: a stack of 64 with all set, and addItem reporting 14 left over, moves 50 and
        // leaves 14 in the slot; with all unset only one item is requested.
        int requested = all ? stack.getAmount() : 1;
        int moved = requested - leftover;

        if (moved <= 0) {
            plugin.messages().send(player, "trade.offer-full");
            Compat.errorSound(player);
            return;
        }

        // The slot is written back even when only reduced, so the inventory stores the new amount.
        if (stack.getAmount() - moved <= 0) {
            player.getInventory().setItem(slot, null);
        } else {
            stack.setAmount(stack.getAmount() - moved);
            player.getInventory().setItem(slot, stack);
        }

        // updateInventory sends the changed slot to the client.
        player.updateInventory();
        Compat.clickSound(player);
        TradeMenu.refresh(plugin, session);
    }

    /** Takes an item out of the offer and into the player's inventory. */
    public void withdrawOffer(Player player, int index, boolean all) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isActive()) {
            return;
        }

        ItemStack[] offer = session.items(player.getUniqueId());
        // Out-of-range indexes and empty slots are ignored without a message.
        if (index < 0 || index >= offer.length || Compat.isEmpty(offer[index])) {
            return;
        }

        ItemStack stack = offer[index];
        ItemStack take = stack.clone();
        if (!all) {
            take.setAmount(1);
        }

        List<ItemStack> leftovers = giveItems(player, Collections.singletonList(take));
        // The amount that fit. Taking 16 with 6 left over moves 10, and the offer keeps 6.
        int moved = take.getAmount() - (leftovers.isEmpty() ? 0 : leftovers.get(0).getAmount());
        if (moved <= 0) {
            plugin.messages().send(player, "trade.inventory-full");
            Compat.errorSound(player);
            return;
        }

        if (stack.getAmount() - moved <= 0) {
            offer[index] = null;
        } else {
            stack.setAmount(stack.getAmount() - moved);
        }

        // The array was edited directly instead of through a session setter, so touch() is called
        // here to register the change.
        session.touch();
        player.updateInventory();
        Compat.clickSound(player);
        TradeMenu.refresh(plugin, session);
    }

    /** Adjusts the offered experience by a number of levels. */
    public void changeExp(Player player, int delta) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isActive()) {
            return;
        }
        if (!plugin.settings().expEnabled) {
            plugin.messages().send(player, "trade.exp-disabled");
            return;
        }

        // Works in levels, not points. Example: current 5 and delta +10 against min(expMaxLevels
        // 30, 12 available) = 12 gives next = 12.
        int current = session.exp(player.getUniqueId());
        int next = Math.max(0, current + delta);
        int available = Math.min(plugin.settings().expMaxLevels, ExpUtil.levelsAvailable(player));
        // On any change, clamp to what the player really has.
        if (next > available) {
            next = available;
        }

        // No change: a positive delta means the limit was reached and the player is told; a
        // negative delta already at zero stays silent.
        if (next == current) {
            if (delta > 0) {
                plugin.messages().send(player, "trade.exp-not-enough", "levels", available);
                Compat.errorSound(player);
            }
            return;
        }

        session.setExp(player.getUniqueId(), next);
        Compat.clickSound(player);
        TradeMenu.refresh(plugin, session);
    }

    /** Adjusts the offered money by an amount. */
    public void changeMoney(Player player, double delta) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isActive()) {
            return;
        }
        if (!plugin.settings().economyEnabled || !plugin.economy().enabled()) {
            plugin.messages().send(player, "trade.economy-disabled");
            return;
        }

        double current = session.money(player.getUniqueId());
        double next = Math.max(0.0, current + delta);
        // A negative balance makes available negative, and the max with zero below keeps the offer
        // from going negative.
        double available = Math.min(plugin.settings().economyMax, plugin.economy().balance(player));
        // On any change, clamp to what the player really has.
        if (next > available) {
            next = Math.max(0.0, available);
        }

        // Compared with a 0.0001 tolerance because doubles built from repeated additions rarely
        // land exactly on the same value.
        if (Math.abs(next - current) < 0.0001) {
            if (delta > 0) {
                plugin.messages().send(player, "trade.money-not-enough", "amount", Text.money(available));
                Compat.errorSound(player);
            }
            return;
        }

        session.setMoney(player.getUniqueId(), next);
        Compat.clickSound(player);
        TradeMenu.refresh(plugin, session);
    }

    /** Adjusts the offered tokens by an amount. */
    public void changeTokens(Player player, double delta) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isActive()) {
            return;
        }
        if (!plugin.settings().tokensEnabled || !plugin.tokens().enabled()) {
            plugin.messages().send(player, "trade.tokens-disabled");
            return;
        }

        double current = session.tokens(player.getUniqueId());
        double next = Math.max(0.0, current + delta);
        // Same clamping as money: the configured cap or the current token balance, whichever is
        // smaller.
        double available = Math.min(plugin.settings().tokensMax, plugin.tokens().balance(player));
        if (next > available) {
            next = Math.max(0.0, available);
        }

        if (Math.abs(next - current) < 0.0001) {
            if (delta > 0) {
                plugin.messages().send(player, "trade.tokens-not-enough", "amount", Text.money(available));
                Compat.errorSound(player);
            }
            return;
        }

        session.setTokens(player.getUniqueId(), next);
        Compat.clickSound(player);
        TradeMenu.refresh(plugin, session);
    }

    /** Associates an invoice with the player's side of the trade. */
    public void setInvoice(TradeSession session, UUID player, String invoiceId) {
        // null is stored as an empty string, which validateSide and tick treat as having no
        // invoice.
        session.setInvoice(player, invoiceId == null ? "" : invoiceId);
        TradeMenu.refresh(plugin, session);
    }

    // =================================================================
    // Validations
    // =================================================================

    public boolean isBlacklisted(ItemStack stack) {
        if (Compat.isEmpty(stack)) {
            return false;
        }
        // Lowercased with Locale.US so the result does not depend on the server locale;
        // blacklistMaterials matches only entries written in lowercase.
        String type = stack.getType().name().toLowerCase(Locale.US);
        if (plugin.settings().blacklistMaterials.contains(type)) {
            return true;
        }
        String name = Compat.displayName(stack).toLowerCase(Locale.US);
        // Substring match on the lowercased display name. Empty needles are skipped because an
        // empty string would be found in every name.
        for (String needle : plugin.settings().blacklistNames) {
            if (!needle.isEmpty() && name.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    // =================================================================
    // Confirmation and completion
    // =================================================================

    /** Toggles whether the player confirms the current state of the trade. */
    public void toggleReady(Player player) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.isActive()) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // Only becoming ready is checked; taking readiness back always succeeds.
        boolean ready = !session.ready(uuid);

        if (ready) {
            String problem = validateSide(session, uuid);
            if (problem != null) {
                plugin.messages().send(player, problem);
                Compat.errorSound(player);
                return;
            }

            long wait = plugin.settings().confirmDelaySeconds * 1000L;
            // Example: with confirmDelaySeconds 3 and 1200 ms since the last change, left = 1800 /
            // 1000 + 1 = 2 seconds.
            if (session.sinceChange() < wait) {
                long left = (wait - session.sinceChange()) / 1000L + 1;
                plugin.messages().send(player, "trade.wait-confirm", "seconds", left);
                Compat.errorSound(player);
                return;
            }
        }

        session.setReady(uuid, ready);
        Compat.clickSound(player);

        Player other = session.otherPlayer(uuid);
        if (other != null) {
            plugin.messages().send(other, ready ? "trade.other-ready" : "trade.other-unready",
                    "player", player.getName());
            Compat.noteSound(other);
        }

        TradeMenu.refresh(plugin, session);

        // complete() is started by whichever player confirms second.
        if (session.bothReady()) {
            complete(session);
        }
    }

    /** Validates one side: everything it offers must still be valid. */
    private String validateSide(TradeSession session, UUID player) {
        Player p = session.player(player);
        // Uses the message key for an offline other player.
        if (p == null) {
            return "trade.other-offline";
        }
        // hasAnything takes no player, so this check applies to the session as a whole and not to
        // this side alone.
        if (!session.hasAnything()) {
            return "trade.empty-trade";
        }

        int exp = session.exp(player);
        // Compares levels, the same unit the offer is stored in.
        if (exp > 0 && ExpUtil.levelsAvailable(p) < exp) {
            return "trade.exp-changed";
        }

        double money = session.money(player);
        if (money > 0 && !plugin.economy().has(p, money)) {
            return "trade.money-changed";
        }

        double tokens = session.tokens(player);
        if (tokens > 0 && !plugin.tokens().has(p, tokens)) {
            return "trade.tokens-changed";
        }

        String invoiceId = session.invoice(player);
        // A linked invoice must both exist and be paid; an empty id skips the check.
        if (invoiceId != null && !invoiceId.isEmpty()) {
            Invoice invoice = plugin.payments().get(invoiceId);
            if (invoice == null) {
                return "trade.invoice-missing";
            }
            if (!invoice.isPaid()) {
                return "trade.invoice-unpaid";
            }
        }

        return null;
    }

    /**
     * Completes the swap. If it cannot be guaranteed for both sides, the trade
     * is left active and what was already taken is given back.
     */
    public void complete(TradeSession session) {
        // COMPLETING blocks a second call to complete() while this one runs; every early exit
        // below sets the state back to ACTIVE.
        if (session.state != TradeSession.State.ACTIVE) {
            return;
        }
        session.state = TradeSession.State.COMPLETING;

        Player a = session.playerA();
        Player b = session.playerB();
        // Set back to ACTIVE so that cancel, which then marks it CANCELLED, returns the offers.
        if (a == null || b == null || !a.isOnline() || !b.isOnline()) {
            session.state = TradeSession.State.ACTIVE;
            cancel(session, "trade.other-offline", null);
            return;
        }

        // A last validation, at the moment of the real swap.
        String problemA = validateSide(session, session.a);
        String problemB = validateSide(session, session.b);
        // Each player sees their own problem, or a notice that the other side failed; the trade
        // stays open.
        if (problemA != null || problemB != null) {
            session.state = TradeSession.State.ACTIVE;
            session.touch();
            plugin.messages().send(a, problemA != null ? problemA : "trade.other-invalid");
            plugin.messages().send(b, problemB != null ? problemB : "trade.other-invalid");
            TradeMenu.refresh(plugin, session);
            return;
        }

        List<ItemStack> itemsOfA = session.itemList(session.a);
        List<ItemStack> itemsOfB = session.itemList(session.b);

        // Space first, so that nothing is left half done.
        if (freeSlots(a) < itemsOfB.size() || freeSlots(b) < itemsOfA.size()) {
            session.state = TradeSession.State.ACTIVE;
            plugin.messages().send(freeSlots(a) < itemsOfB.size() ? a : b, "trade.inventory-full");
            plugin.messages().send(freeSlots(a) < itemsOfB.size() ? b : a, "trade.other-inventory-full");
            TradeMenu.refresh(plugin, session);
            return;
        }

        // Points are worked out once, so every rollback gives back exactly what was taken.
        int pointsA = ExpUtil.pointsForLevels(session.expA);
        int pointsB = ExpUtil.pointsForLevels(session.expB);

        // Deduct experience and balances before handing over items.
        if (session.expA > 0 && !ExpUtil.take(a, pointsA)) {
            session.state = TradeSession.State.ACTIVE;
            plugin.messages().send(a, "trade.exp-changed");
            return;
        }
        if (session.expB > 0 && !ExpUtil.take(b, pointsB)) {
            session.state = TradeSession.State.ACTIVE;
            ExpUtil.give(a, pointsA);
            plugin.messages().send(b, "trade.exp-changed");
            return;
        }
        if (session.moneyA > 0 && !plugin.economy().withdraw(a, session.moneyA)) {
            session.state = TradeSession.State.ACTIVE;
            ExpUtil.give(a, pointsA);
            ExpUtil.give(b, pointsB);
            plugin.messages().send(a, "trade.money-changed");
            return;
        }
        if (session.moneyB > 0 && !plugin.economy().withdraw(b, session.moneyB)) {
            session.state = TradeSession.State.ACTIVE;
            ExpUtil.give(a, pointsA);
            ExpUtil.give(b, pointsB);
            plugin.economy().deposit(a, session.moneyA);
            plugin.messages().send(b, "trade.money-changed");
            return;
        }
        if (session.tokensA > 0 && !plugin.tokens().take(a, session.tokensA)) {
            session.state = TradeSession.State.ACTIVE;
            ExpUtil.give(a, pointsA);
            ExpUtil.give(b, pointsB);
            plugin.economy().deposit(a, session.moneyA);
            plugin.economy().deposit(b, session.moneyB);
            plugin.messages().send(a, "trade.tokens-changed");
            return;
        }
        if (session.tokensB > 0 && !plugin.tokens().take(b, session.tokensB)) {
            session.state = TradeSession.State.ACTIVE;
            ExpUtil.give(a, pointsA);
            ExpUtil.give(b, pointsB);
            plugin.economy().deposit(a, session.moneyA);
            plugin.economy().deposit(b, session.moneyB);
            plugin.tokens().give(a, session.tokensA);
            plugin.messages().send(b, "trade.tokens-changed");
            return;
        }

        // Serialized and counted now, before the items are handed out and the offers are cleared.
        final String itemsOfAB64 = ItemSerializer.toBase64(itemsOfA);
        final String itemsOfBB64 = ItemSerializer.toBase64(itemsOfB);
        final String summaryA = ItemSerializer.describe(itemsOfA);
        final String summaryB = ItemSerializer.describe(itemsOfB);
        final int givenA = ItemSerializer.countItems(itemsOfA);
        final int givenB = ItemSerializer.countItems(itemsOfB);

        // Marked COMPLETED and removed before anything is handed over, so tick and cancel ignore
        // this session from here on.
        session.state = TradeSession.State.COMPLETED;
        sessions.remove(session.a);
        sessions.remove(session.b);

        // At this point, everything is paid up on both sides.
        List<ItemStack> leftoversA = giveItems(a, itemsOfB);
        List<ItemStack> leftoversB = giveItems(b, itemsOfA);

        if (!leftoversA.isEmpty()) {
            deliver(session.a, session.nameA, leftoversA, 0, 0.0, "trade " + session.id);
            plugin.messages().send(a, "trade.items-queued");
        }
        if (!leftoversB.isEmpty()) {
            deliver(session.b, session.nameB, leftoversB, 0, 0.0, "trade " + session.id);
            plugin.messages().send(b, "trade.items-queued");
        }

        // Everything crosses over: a receives b's points, money and tokens, and b receives a's.
        ExpUtil.give(a, pointsB);
        ExpUtil.give(b, pointsA);
        if (session.moneyB > 0) plugin.economy().deposit(a, session.moneyB);
        if (session.moneyA > 0) plugin.economy().deposit(b, session.moneyA);
        if (session.tokensB > 0) plugin.tokens().give(a, session.tokensB);
        if (session.tokensA > 0) plugin.tokens().give(b, session.tokensA);

        a.closeInventory();
        b.closeInventory();

        plugin.messages().send(a, "trade.completed", "player", session.nameB);
        plugin.messages().send(b, "trade.completed", "player", session.nameA);
        Compat.successSound(a);
        Compat.successSound(b);

        // Record the completed trade.
        final TradeRecord record = new TradeRecord(session.id);
        record.playerA = session.a;
        record.nameA = session.nameA;
        record.playerB = session.b;
        record.nameB = session.nameB;
        record.itemsA = itemsOfAB64;
        record.itemsB = itemsOfBB64;
        record.summaryA = summaryA;
        record.summaryB = summaryB;
        record.expA = session.expA;
        record.expB = session.expB;
        record.moneyA = session.moneyA;
        record.moneyB = session.moneyB;
        record.tokensA = session.tokensA;
        record.tokensB = session.tokensB;
        // Trimmed so a single invoice has no stray space; with no invoices the value is empty.
        record.invoiceId = (session.invoiceA + " " + session.invoiceB).trim();
        record.status = "COMPLETED";
        record.createdAt = session.created;
        record.completedAt = System.currentTimeMillis();
        record.server = plugin.settings().serverName;

        // Read on this thread before the io task. Only a paid invoice's amount counts toward
        // volume.
        final double cryptoA = volumeOf(session.invoiceA);
        final double cryptoB = volumeOf(session.invoiceB);

        plugin.io(new Runnable() {
            public void run() {
                try {
                    plugin.storage().saveTrade(record);
                    // a's items out are what a offered (givenA) and a's items in are what b
                    // offered (givenB); for b the two are swapped.
                    updateStats(record.playerA, record.nameA, givenA, givenB,
                            record.expA, record.moneyA, cryptoA, record.tokensA);
                    updateStats(record.playerB, record.nameB, givenB, givenA,
                            record.expB, record.moneyB, cryptoB, record.tokensB);
                } catch (Throwable t) {
                    plugin.warn("Could not save the trade: " + t.getMessage());
                }
            }
        });

        if (plugin.settings().logToConsole) {
            plugin.info("Trade " + session.id + ": "
                    + session.nameA + " [" + summaryA + " | " + session.expA + " lvl | "
                    + Text.money(session.moneyA) + "] <-> "
                    + session.nameB + " [" + summaryB + " | " + session.expB + " lvl | "
                    + Text.money(session.moneyB) + "]");
        }

        // The negotiation state is cleared only now, after the record and the log have read it.
        clearOffer(session, session.a);
        clearOffer(session, session.b);
    }

    private double volumeOf(String invoiceId) {
        Invoice invoice = plugin.payments().get(invoiceId);
        // Unknown or unpaid invoices count as zero volume.
        return invoice == null || !invoice.isPaid() ? 0.0 : invoice.amount.doubleValue();
    }

    private void updateStats(UUID player, String name, int itemsOut, int itemsIn,
                             int exp, double money, double crypto, double tokens) throws Exception {
        // Each call raises completed by one and adds this trade's totals to the stored stats.
        PlayerStats stats = plugin.storage().stats(player);
        if (stats == null) {
            stats = new PlayerStats(player, name);
        }
        stats.name = name;
        stats.completed++;
        stats.itemsGiven += itemsOut;
        stats.itemsReceived += itemsIn;
        stats.expTraded += exp;
        stats.moneyTraded += money;
        stats.cryptoVolume += crypto;
        stats.tokensTraded += tokens;
        stats.lastTrade = System.currentTimeMillis();
        plugin.storage().saveStats(stats);
    }

    // =================================================================
    // Inventory helpers
    // =================================================================

    /** How many free slots the player has in their main inventory (36). */
    public static int freeSlots(Player player) {
        int free = 0;
        ItemStack[] contents = player.getInventory().getContents();
        // Only the first 36 entries are counted, which in Bukkit's player inventory are the hotbar
        // and main storage, so armor and offhand slots never count as free.
        int limit = Math.min(36, contents.length);
        for (int i = 0; i < limit; i++) {
            if (Compat.isEmpty(contents[i])) {
                free++;
            }
        }
        return free;
    }

    /** Gives items and returns whatever did not fit. */
    public static List<ItemStack> giveItems(Player player, List<ItemStack> items) {
        // Empty entries are skipped. Each item is cloned before addItem, and every overflow value
        // is collected; for example, 70 arrows into room for 64 give one leftover stack of 6.
        List<ItemStack> leftovers = new ArrayList<>();
        for (ItemStack item : items) {
            if (Compat.isEmpty(item)) {
                continue;
            }
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(item.clone());
            if (overflow != null && !overflow.isEmpty()) {
                leftovers.addAll(overflow.values());
            }
        }
        player.updateInventory();
        return leftovers;
    }

    // =================================================================
    // Deliveries
    // =================================================================

    /** Puts something aside for a player, whether they are online or not. */
    public void deliver(final UUID player, final String name, final List<ItemStack> items,
                        final int exp, final double money, final String reason) {
        // Serialized on the calling thread and written to storage in the io task. Levels become
        // points here, and claimPending hands them out as points.
        final String data = ItemSerializer.toBase64(items);
        final int points = ExpUtil.pointsForLevels(exp);
        plugin.io(new Runnable() {
            public void run() {
                try {
                    plugin.storage().addPending(new PendingDelivery(player, data, points, money, reason));
                } catch (Throwable t) {
                    plugin.warn("Could not queue the delivery for " + name + ": " + t.getMessage());
                }
            }
        });
    }

    /** Delivers whatever is pending for this player. */
    public void claimPending(final Player player) {
        // Storage is read in the io task, and the inventory, experience and economy changes run
        // later in the sync task.
        plugin.io(new Runnable() {
            public void run() {
                List<PendingDelivery> pending;
                try {
                    pending = plugin.storage().takePending(player.getUniqueId());
                } catch (Throwable t) {
                    plugin.warn("Could not read pending deliveries: " + t.getMessage());
                    return;
                }
                // Nothing pending means no message at all.
                if (pending.isEmpty()) {
                    return;
                }
                plugin.sync(new Runnable() {
                    public void run() {
                        if (!player.isOnline()) {
                            return;
                        }
                        int gotItems = 0;
                        int gotExp = 0;
                        double gotMoney = 0.0;
                        List<ItemStack> leftovers = new ArrayList<>();

                        for (PendingDelivery delivery : pending) {
                            List<ItemStack> items;
                            try {
                                items = ItemSerializer.fromBase64(delivery.items);
                            } catch (IllegalArgumentException e) {
                                // The whole delivery goes back to storage instead of being lost.
                                plugin.warn("Could not read a held delivery for " + player.getName()
                                        + ": " + e.getMessage());
                                final PendingDelivery kept = delivery;
                                plugin.io(new Runnable() {
                                    public void run() {
                                        try {
                                            plugin.storage().addPending(kept);
                                        } catch (Throwable t) {
                                            plugin.warn("Could not queue the delivery for " + player.getName()
                                                    + ": " + t.getMessage());
                                        }
                                    }
                                });
                                continue;
                            }
                            // Counted before giving, so the total includes items that are then
                            // queued again as leftovers.
                            gotItems += ItemSerializer.countItems(items);
                            gotExp += delivery.exp;
                            gotMoney += delivery.money;
                            // Leftovers from every delivery are gathered and queued together as
                            // one retry delivery below.
                            leftovers.addAll(giveItems(player, items));
                        }

                        if (gotExp > 0) {
                            // delivery.exp already holds points, so it goes to give without
                            // conversion.
                            ExpUtil.give(player, gotExp);
                        }
                        if (gotMoney > 0) {
                            plugin.economy().deposit(player, gotMoney);
                        }
                        if (!leftovers.isEmpty()) {
                            deliver(player.getUniqueId(), player.getName(), leftovers, 0, 0.0, "retry");
                        }

                        plugin.messages().send(player, "trade.pending-delivered",
                                "items", gotItems, "exp", gotExp, "money", Text.money(gotMoney));
                    }
                });
            }
        });
    }

    // =================================================================
    // Upkeep
    // =================================================================

    /** Repaints the views of a trade after an external change. */
    public void refreshFor(String tradeId) {
        // Each session appears twice in the values; the loop stops at the first match.
        for (TradeSession session : sessions.values()) {
            if (session.id.equals(tradeId)) {
                TradeMenu.refresh(plugin, session);
                return;
            }
        }
    }

    /** Periodic upkeep. */
    public void tick() {
        long now = System.currentTimeMillis();

        // Expired requests.
        for (Map.Entry<UUID, Map<UUID, Request>> entry : requests.entrySet()) {
            Iterator<Map.Entry<UUID, Request>> it = entry.getValue().entrySet().iterator();
            while (it.hasNext()) {
                Request request = it.next().getValue();
                if (request.expires < now) {
                    it.remove();
                    Player from = Bukkit.getPlayer(request.from);
                    if (from != null) {
                        plugin.messages().send(from, "trade.request-expired");
                    }
                }
            }
        }

        // Distance and logins in ongoing trades.
        for (TradeSession session : new HashSet<>(sessions.values())) {
            if (!session.isActive()) {
                continue;
            }

            Player a = session.playerA();
            Player b = session.playerB();
            // A missing or offline side cancels the trade, and the offline side's items become
            // stored deliveries.
            if (a == null || b == null || !a.isOnline() || !b.isOnline()) {
                cancel(session, "trade.other-offline", null);
                continue;
            }

            // Uses the same rules as request and accept, so moving out of range or into another
            // world ends the trade.
            if (!inRange(a, b)) {
                cancel(session, "trade.moved-away", null);
                continue;
            }

            // Trades with a linked invoice are repainted so the payment status stays current.
            if (!session.invoiceA.isEmpty() || !session.invoiceB.isEmpty()) {
                TradeMenu.refresh(plugin, session);
            }
        }
    }

    /** Closes everything on shutdown, returning the offers. */
    public void shutdown() {
        // Cancelling each session returns or forwards its offers before the maps are cleared, so
        // the later clear drops nothing unsettled from sessions.
        for (TradeSession session : new HashSet<>(sessions.values())) {
            cancel(session, "trade.plugin-reload", null);
        }
        sessions.clear();
        // Pending requests are discarded without telling the requesters.
        requests.clear();
    }
}
