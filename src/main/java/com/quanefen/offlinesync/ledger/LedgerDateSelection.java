/*
 * Accepts a ledger From/To range only when its day count is 1 to 365 and To is not later than
 * today's ISO date.
 */
package com.quanefen.offlinesync.ledger;

import com.quanefen.offlinesync.AppSettings;
import com.quanefen.offlinesync.common.DateUtils;

/** Date-range validation for ledger output. */
public final class LedgerDateSelection {
    private LedgerDateSelection() { }

    /** A From/To range must cover between one and 365 days and must not end after today. */
    public static boolean valid(String from, String to) {
        long days = DateUtils.ledgerSelectedDays(from, to);
        return days >= 1 && days <= AppSettings.MAXIMUM_LEDGER_DATE_RANGE_DAYS && to.compareTo(DateUtils.todayIso()) <= 0;
    }
}
