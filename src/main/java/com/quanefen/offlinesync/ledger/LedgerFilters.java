/*
 * Filters ledger rows by amount side and search text while each kept row carries its original
 * running balance. Displayed balances therefore stay those of the full period rather than being
 * recomputed over the filtered rows.
 */
package com.quanefen.offlinesync.ledger;

import com.quanefen.offlinesync.common.NumberUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/** Applies the selected debit/credit side and search query to the ledger period rows. */
public final class LedgerFilters {
    /**
     * rows[i] is shown with the balance before it, prefix[i]. prefix has one extra trailing entry
     * for the closing balance.
     */
    public static final class Result {
        public final ArrayList<JSONObject> rows;
        public final double[] prefix;
        Result(ArrayList<JSONObject> rows, double[] prefix) { this.rows = rows; this.prefix = prefix; }
    }
    private LedgerFilters() { }

    public static Result apply(ArrayList<JSONObject> ledgerPeriodRows, double[] ledgerPeriodPrefix,
            double ledgerSelectedOpening, String ledgerAmountSide, String search) {
        ArrayList<JSONObject> displayedLedgerRows = new ArrayList<>();
        ArrayList<Double> prefixes = new ArrayList<>();
        String query = search.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < ledgerPeriodRows.size(); i++) {
            JSONObject row = ledgerPeriodRows.get(i);
            double debit = LedgerCalculation.amount(row, "debit", "Debit");
            double credit = LedgerCalculation.amount(row, "credit", "Credit");
            // "DR" keeps only rows with a debit above 0.005, and "CR" only rows with a credit
            // above it. Any other side keeps all rows.
            if ("DR".equals(ledgerAmountSide) && debit <= 0.005) continue;
            if ("CR".equals(ledgerAmountSide) && credit <= 0.005) continue;
            if (!query.isEmpty()) {
                // The search covers date, invoice, reference, description and the formatted debit
                // and credit, so an amount typed as displayed can match.
                String haystack = (LedgerCalculation.val(row, "date", "Date") + " " +
                        LedgerCalculation.val(row, "inv", "INV#", "invNo", "invoice") + " " +
                        LedgerCalculation.val(row, "ref", "REF", "reference") + " " +
                        LedgerCalculation.val(row, "description", "desc", "narration") + " " +
                        NumberUtils.money(debit) + " " + NumberUtils.money(credit))
                        .toLowerCase(Locale.ROOT);
                if (!haystack.contains(query)) continue;
            }
            displayedLedgerRows.add(row);
            prefixes.add(ledgerPeriodPrefix[i]);
        }
        double[] ledgerPagePrefix = new double[prefixes.size() + 1];
        for (int i = 0; i < prefixes.size(); i++) ledgerPagePrefix[i] = prefixes.get(i);
        // The closing slot is the period's closing balance even when rows were filtered out, or
        // the opening balance when the period prefix is empty.
        ledgerPagePrefix[prefixes.size()] = ledgerPeriodPrefix.length == 0
                ? ledgerSelectedOpening : ledgerPeriodPrefix[ledgerPeriodPrefix.length - 1];
        return new Result(displayedLedgerRows, ledgerPagePrefix);
    }

}
