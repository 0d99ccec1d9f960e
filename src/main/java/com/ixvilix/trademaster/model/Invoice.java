/*
 * Mutable record of a cryptocurrency payment owed from payer to payee within one trade. Its status
 * is one of the string constants below, and the helpers derive open, paid and expired states from
 * that status and the millisecond timestamps.
 */
package com.ixvilix.trademaster.model;

import java.math.BigDecimal;
import java.util.UUID;

/** A cryptocurrency invoice attached to one side of a trade. */
public class Invoice {

    /**
     * PENDING and CONFIRMING count as open, and only PAID counts as paid.
     */
    public static final String PENDING = "PENDING";
    public static final String CONFIRMING = "CONFIRMING";
    public static final String PAID = "PAID";
    public static final String EXPIRED = "EXPIRED";
    public static final String CANCELLED = "CANCELLED";
    public static final String FAILED = "FAILED";

    public String id;
    public String remoteId = "";
    public String tradeId = ""; // trade the payment belongs to
    public UUID payer;         // player who must pay
    public String payerName = "";
    public UUID payee;         // player who will receive
    public String payeeName = "";
    public String currency = "";
    public BigDecimal amount = BigDecimal.ZERO;
    public String address = "";
    public String uri = "";
    public String status = PENDING;
    public int confirmations;
    public int requiredConfirmations = 1;
    public String txHash = "";
    public long createdAt;
    public long paidAt;
    public long expiresAt;

    public boolean isPaid() {
        return PAID.equals(status);
    }

    public boolean isOpen() {
        return PENDING.equals(status) || CONFIRMING.equals(status);
    }

    public boolean isExpired() {
        // An expiresAt of 0 or less means no deadline, and a paid invoice never reports expired,
        // even past its deadline.
        return expiresAt > 0 && System.currentTimeMillis() > expiresAt && !isPaid();
    }

    public long remainingMillis() {
        // Clamped at zero: an invoice expiring at 1000 read at 1500 gives 0, not -500; with
        // expiresAt 0 it also returns 0.
        return Math.max(0L, expiresAt - System.currentTimeMillis());
    }
}
