/*
 * Ledger row for one trade between two players, with each offered value kept twice, once for side
 * A and once for side B.
 */
package com.ixvilix.trademaster.model;

import java.util.UUID;

/** One row of the trade ledger. */
public class TradeRecord {

    public String id;
    public UUID playerA;
    public String nameA;
    public UUID playerB;
    public String nameB;
    public String itemsA = "";
    public String itemsB = "";
    public String summaryA = "-";
    public String summaryB = "-";
    public int expA;
    public int expB;
    public double moneyA;
    public double moneyB;
    public double tokensA;
    public double tokensB;
    public String invoiceId = "";
    public String status = "COMPLETED";
    public long createdAt;
    public long completedAt;
    public String server = "";

    public TradeRecord() {
    }

    public TradeRecord(String id) {
        this.id = id;
    }

    /**
     * Any uuid other than playerA maps to playerA, so an id from neither side returns playerA
     * rather than null; a null uuid throws NullPointerException.
     */
    public UUID other(UUID uuid) {
        return uuid.equals(playerA) ? playerB : playerA;
    }

    public String otherName(UUID uuid) {
        // Uses the same side test as other, returning the opposite side's name.
        return uuid.equals(playerA) ? nameB : nameA;
    }
}
