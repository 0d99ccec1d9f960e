/*
 * Holds items, exp and money owed to a player until they can receive them. The full constructor
 * stamps createdAt with the current time in milliseconds, while the empty one leaves every field
 * at its default.
 */
package com.ixvilix.trademaster.model;

import java.util.UUID;

/** Items, exp and money held for a player until they are online. */
public class PendingDelivery {

    public long id;
    public UUID uuid;
    public String items = "";
    public int exp;
    public double money;
    public String reason = "";
    public long createdAt;

    public PendingDelivery() {
    }

    public PendingDelivery(UUID uuid, String items, int exp, double money, String reason) {
        this.uuid = uuid;
        this.items = items;
        this.exp = exp;
        this.money = money;
        this.reason = reason;
        this.createdAt = System.currentTimeMillis();
    }
}
