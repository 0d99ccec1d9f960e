/*
 * Ends trades when a player disconnects or takes damage, and hands over deliveries held for a
 * player when they join. Each handler looks up the player's session through plugin.trades() and
 * cancels it with a message key naming the cause and that player's id. All three handlers run at
 * MONITOR, after other listeners.
 */
package com.ixvilix.trademaster.listener;

import com.ixvilix.trademaster.TradeMaster;
import com.ixvilix.trademaster.trade.TradeSession;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Cancels trades on disconnect / damage and delivers parked items on join. */
public class PlayerListener implements Listener {

    private final TradeMaster plugin;

    public PlayerListener(TradeMaster plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        TradeSession session = plugin.trades().session(player.getUniqueId());
        if (session != null) {
            // Unlike onDamage, a quit cancels any session found, without checking isActive.
            plugin.trades().cancel(session, "trade.other-offline", player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Damage only ends trades when the setting is on. ignoreCancelled means damage that
        // another listener cancelled leaves the trade running.
        if (!plugin.settings().cancelOnDamage) return;
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        TradeSession session = plugin.trades().session(player.getUniqueId());
        if (session != null && session.isActive()) {
            plugin.trades().cancel(session, "trade.damage", player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.trades().claimPending(event.getPlayer());
    }
}
