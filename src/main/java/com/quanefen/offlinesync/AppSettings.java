/*
 * Fixed tuning constants for the ledger, customer-list and trial balance screens. They set a cap
 * on ledger date ranges, the page size of each listing, and button and label sizes in dp; the
 * class holds no state.
 */
package com.quanefen.offlinesync;

/** Tuning values for ledger, customer and trial balance listings. */
public final class AppSettings {
    /** Maximum ledger date range in days. */
    public static final int MAXIMUM_LEDGER_DATE_RANGE_DAYS = 365;
    /** Ledger records displayed per page. */
    public static final int LEDGER_DISPLAY_RECORD_PER_PAGE = 30;
    /** Ledger pager button height in dp. */
    public static final int LEDGER_PAGER_BUTTON_HEIGHT_DP = 44;
    /** Ledger page-label width in dp. */
    public static final int LEDGER_PAGE_LABEL_WIDTH_DP = 84;
    /** Customer-list button height in dp. */
    public static final int CUSTOMER_BUTTON_HEIGHT_DP = 58;
    /** Items displayed per customer-list page. */
    public static final int CUSTOMER_RECORD_DISPLAY_PER_PAGE = 30;
    /** Trial Balance list rows rendered per page. */
    public static final int TBS_DISPLAY_RECORD_PER_PAGE = 50;

    /**
     * Private, so this constants holder is never instantiated.
     */
    private AppSettings() {}
}
