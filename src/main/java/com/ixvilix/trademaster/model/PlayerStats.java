/*
 * Holds one player's trade counters and totals as public mutable fields. The no-argument
 * constructor leaves uuid null and name empty, and the other sets both.
 */
package com.ixvilix.trademaster.model;

import java.util.UUID;

/** A player's trading totals. */
public class PlayerStats {

    public UUID uuid;
    public String name = "";
    public int completed;
    public int cancelled;
    public int itemsGiven;
    public int itemsReceived;
    public long expTraded;
    public double moneyTraded;
    public double cryptoVolume;
    public double tokensTraded;
    public long lastTrade;

    public PlayerStats() {
    }

    public PlayerStats(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }
}
