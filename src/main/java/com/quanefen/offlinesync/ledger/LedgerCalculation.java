/*
 * Reads debit and credit amounts from loosely typed ledger JSON rows and turns them into running
 * balances, where debits add and credits subtract.
 */
package com.quanefen.offlinesync.ledger;

import com.quanefen.offlinesync.common.DateUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public final class LedgerCalculation {
    private LedgerCalculation() { }

    /**
     * Uses only the first key that is present and non-null. Numbers pass through, and strings lose
     * commas and spaces, e.g. "1, 250.50" gives 1250.5. Blank or unparseable text gives 0 without
     * trying later keys.
     */
    public static double amount(JSONObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && !o.isNull(k)) {
                Object raw = o.opt(k);
                if (raw instanceof Number) return ((Number) raw).doubleValue();
                String s = String.valueOf(raw).trim().replace(",", "").replace(" ", "");
                if (s.isEmpty()) return 0;
                try { return Double.parseDouble(s); }
                catch (NumberFormatException error) { return 0; }
            }
        }
        return 0;
    }

    public static double openingBalanceFor(ArrayList<JSONObject> rows, String fromIso) {
        if (rows == null || fromIso == null || fromIso.isEmpty()) return 0;
        double balance = 0;
        for (JSONObject entry : rows) {
            String date = DateUtils.normalizedLedgerDate(val(entry, "date", "Date"));
            // Normalised dates are compared as strings against fromIso, so both must share one
            // sortable format. Rows without a usable date are left out.
            if (!date.isEmpty() && date.compareTo(fromIso) < 0)
                balance += amount(entry, "debit", "Debit") - amount(entry, "credit", "Credit");
        }
        return balance;
    }

    /** {@code prefix[i]} is the balance before row {@code i}; the final item is closing. */
    public static double[] prefix(ArrayList<JSONObject> rows, double opening) {
        // One extra slot holds the closing balance, e.g. opening 100 with rows of debit 50 and
        // credit 30 gives {100, 150, 120}.
        double[] result = new double[rows.size() + 1];
        result[0] = opening;
        for (int i = 0; i < rows.size(); i++)
            result[i + 1] = result[i] + amount(rows.get(i), "debit", "Debit")
                    - amount(rows.get(i), "credit", "Credit");
        return result;
    }

    /** Returns the first present, non-null value among the given JSON keys as a string. */
    public static String val(JSONObject o, String... keys) {
        for (String k : keys) if (o.has(k) && !o.isNull(k)) return String.valueOf(o.opt(k));
        return "";
    }
}
