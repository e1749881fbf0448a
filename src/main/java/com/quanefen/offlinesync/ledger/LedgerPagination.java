/*
 * Pages ledger rows thirty at a time using ceiling division, with at least one page even when
 * there are no rows, e.g. 61 rows give 3 pages.
 */
package com.quanefen.offlinesync.ledger;

import com.quanefen.offlinesync.AppSettings;

/** Client-side ledger page calculations. */
public final class LedgerPagination {
    private LedgerPagination() { }

    public static int pageCount(int size) {
        return Math.max(1, (size + AppSettings.LEDGER_DISPLAY_RECORD_PER_PAGE - 1)
                / AppSettings.LEDGER_DISPLAY_RECORD_PER_PAGE);
    }

    public static int lastPage(int size) {
        return pageCount(size) - 1;
    }

    /** Keeps a requested page inside the currently filtered ledger rows. */
    public static int clamp(int requested, int size) {
        return Math.max(0, Math.min(requested, pageCount(size) - 1));
    }
}
