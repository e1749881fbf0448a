/*
 * Decides which TBS rows are shown by combining a balance filter with a case-insensitive search.
 */
package com.quanefen.offlinesync.tbs;

import java.util.List;
import java.util.Locale;

/** Pure TBS search and balance filters. */
public final class TbsFilters {
    private TbsFilters() {}
    /**
     * Balances within 0.005 of zero count as zero, so 0.004 passes "Zero" but neither "DR" nor
     * "CR"; any other filter passes everything.
     */
    public static boolean matches(TbsEntry entry, String tbsBalanceFilter) {
        if ("DR".equals(tbsBalanceFilter)) return entry.balance > 0.005;
        if ("CR".equals(tbsBalanceFilter)) return entry.balance < -0.005;
        if ("Zero".equals(tbsBalanceFilter)) return Math.abs(entry.balance) <= 0.005;
        return true;
    }

    /**
     * Clears the output first and keeps input order; a blank query matches all, otherwise the name
     * or id must contain it.
     */
    public static void rebuild(List<TbsEntry> tbsEntries, List<TbsEntry> tbsVisibleEntries, String tbsSearchQuery, String tbsBalanceFilter) {
        tbsVisibleEntries.clear(); String filter = tbsSearchQuery.trim().toLowerCase(Locale.ROOT);
        for (TbsEntry entry : tbsEntries) if (matches(entry, tbsBalanceFilter)
                && (filter.isEmpty() || entry.name.toLowerCase(Locale.ROOT).contains(filter)
                || entry.id.toLowerCase(Locale.ROOT).contains(filter))) tbsVisibleEntries.add(entry);
    }
}
