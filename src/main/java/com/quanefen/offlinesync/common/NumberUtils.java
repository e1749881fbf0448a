/*
 * Formats numbers with grouping separators: whole counts, money with at most two decimals, and
 * ledger balances with a DR or CR suffix. Separators follow the default locale.
 */
package com.quanefen.offlinesync.common;

import java.text.DecimalFormat;

/** Formats counts, amounts and ledger balances. */
public final class NumberUtils {
    public static final String MONEY_FORMAT = "#,##0.##";
    public static final String DEBIT_SUFFIX = " DR";
    public static final String CREDIT_SUFFIX = " CR";

    private NumberUtils() {
    }

    public static String count(long value) {
        return new DecimalFormat("#,##0").format(value);
    }

    public static String money(double value) {
        return new DecimalFormat(MONEY_FORMAT).format(value);
    }

    /**
     * Shows positive balances as DR and negative balances as CR; values that round
     * to zero are shown without a side.
     */
    public static String balanceWithSide(double value) {
        // Magnitudes this small print as 0 with two decimals, so they get no side. For example,
        // -0.004 gives "0", while -12.5 gives "12.5 CR".
        if (Math.abs(value) < 0.005d) {
            return money(0d);
        }
        boolean debit = value > 0d;
        return money(Math.abs(value)) + (debit ? DEBIT_SUFFIX : CREDIT_SUFFIX);
    }
}
