/*
 * Builds TBS account balances from JSON account and ledger arrays. selectAccounts picks accounts
 * and records their normalized customer keys; legacyTotals sums debit minus credit per key for
 * ledger rows up to a date; entry turns each account into a TbsEntry from those totals and label
 * maps. customerKey is the shared normalization that lets the steps match the same customer across
 * arrays.
 */
package com.quanefen.offlinesync.tbs;

import static com.quanefen.offlinesync.ledger.LedgerCalculation.amount;
import static com.quanefen.offlinesync.ledger.LedgerCalculation.val;

import com.quanefen.offlinesync.common.DateUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure TBS account selection and legacy balance rules. */
public final class TbsCalculation {
    private TbsCalculation() {}

    /**
     * An empty accountTypeCode or cityAreaCode matches every account; otherwise the comparison
     * ignores case and only the account's side is trimmed. Matches are appended, so earlier list
     * contents stay.
     */
    public static void selectAccounts(JSONArray accounts, String accountTypeCode, String cityAreaCode,
                                      ArrayList<JSONObject> selectedAccounts, Set<String> selectedKeys) {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account == null) continue;
            String typeCode = val(account, "accode", "ACCode").trim();
            String areaCode = val(account, "ccode", "CCode").trim();
            if ((accountTypeCode.isEmpty() || accountTypeCode.equalsIgnoreCase(typeCode))
                    && (cityAreaCode.isEmpty() || cityAreaCode.equalsIgnoreCase(areaCode))) {
                selectedAccounts.add(account);
                // Keys pass through customerKey, so " C01" and "c01" become one entry in
                // selectedKeys.
                selectedKeys.add(customerKey(val(account, "cc", "customerCode", "customer_code")));
            }
        }
    }

    /**
     * Adds into the caller's totals map rather than replacing it, so pass an empty map for a fresh
     * run. Example: rows for "c01" with debit 100, credit 30, then credit 20 give 50.
     */
    public static void legacyTotals(JSONArray ledger, Set<String> selectedKeys, boolean allDistributions,
                                    String activeDistributionId, String dateIso, Map<String, Double> totals) {
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject o = ledger.optJSONObject(i);
            if (o == null) continue;
            String key = customerKey(val(o, "cc", "customerCode", "customer_code"));
            if (!selectedKeys.contains(key)) continue;
            String dcode = val(o, "dcode", "DCode", "distribution_id").trim();
            if (!allDistributions && !activeDistributionId.equalsIgnoreCase(dcode)) continue;
            String date = DateUtils.normalizedLedgerDate(val(o, "date", "Date"));
            // Rows with no usable date are skipped; the cutoff is inclusive and is a plain string
            // comparison, so both dates need the same fixed-width layout.
            if (!date.isEmpty() && date.compareTo(dateIso) <= 0) {
                double delta = amount(o, "debit", "Debit") - amount(o, "credit", "Credit");
                totals.put(key, totals.containsKey(key) ? totals.get(key) + delta : delta);
            }
        }
    }

    /**
     * The id keeps the raw customer code while the balance lookup uses the normalized key; an
     * account with no counted ledger rows gets 0.0.
     */
    public static TbsEntry entry(JSONObject o, Map<String, Double> totals, Map<String, String> typeLabels,
                                 Map<String, String> areaLabels) {
        String key = customerKey(val(o, "cc", "customerCode", "customer_code"));
        String name = val(o, "cn", "name", "customerName");
        return new TbsEntry(val(o, "cc", "customerCode", "customer_code"), name,
                totals.containsKey(key) ? totals.get(key) : 0.0,
                tbsGroupLabel(typeLabels, val(o, "accode", "ACCode")),
                tbsGroupLabel(areaLabels, val(o, "ccode", "CCode")),
                o.optString("mob", ""));
    }

    /**
     * Lookups use the trimmed, lower-cased code, so label maps must be keyed that way; a blank
     * code gives "Not Specified" and unlisted code "X9" gives "Unknown (X9)".
     */
    private static String tbsGroupLabel(Map<String, String> labels, String code) {
        String key = code.trim();
        String label = labels.get(key.toLowerCase(Locale.ROOT));
        return label != null ? label : (key.isEmpty() ? "Not Specified" : "Unknown (" + key + ")");
    }
    public static String customerKey(String code) { return code == null ? "" : code.trim().toLowerCase(Locale.ROOT); }
}
