/*
 * Rebuilds a customer list from saved JSON objects. It keeps those whose name contains the search
 * text and hands at most 30 of them to a card callback. It then appends a note when matches were
 * cut off or none were found.
 */
package com.quanefen.offlinesync.ledger;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.AppSettings;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Customer-list content generator. */
public final class AccountSelection {
    private AccountSelection() { }

    public interface TextFactory { TextView create(String text, int textSp, boolean centred); }
    public interface CardAction { void add(String code, String name, String mobile); }

    public static void renderCustomerList(String query, LinearLayout customerList, JSONArray savedCustomers,
            CardAction cards, TextFactory factory) {
        if (customerList == null) return;
        customerList.removeAllViews();
        // A null or blank query becomes an empty filter, which every name contains, so all
        // customers match.
        String filter = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        int matched = 0;
        int rendered = 0;
        final int maximumRendered = AppSettings.CUSTOMER_RECORD_DISPLAY_PER_PAGE;
        for (int i = 0; i < savedCustomers.length(); i++) {
            JSONObject o = savedCustomers.optJSONObject(i);
            if (o == null) continue;
            String code = o.optString("cc", "");
            String name = o.optString("cn", "");
            // Only the name ("cn") is searched, ignoring case. The code and mobile are passed on
            // but never matched.
            if (name.toLowerCase(Locale.ROOT).contains(filter)) {
                matched++;
                // Counting continues past the cap so the note can report the full total, e.g. 45
                // matches render 30 and say "first 30 of 45".
                if (rendered < maximumRendered) {
                    cards.add(code, name, o.optString("mob", ""));
                    rendered++;
                }
            }
        }
        if (matched > maximumRendered) {
            TextView more = factory.create("Showing first " + maximumRendered + " of " + matched + " matching accounts. Refine search to narrow results.", 13, false);
            more.setTextColor(Color.WHITE);
            customerList.addView(more);
        }
        if (matched == 0) {
            // No filter means nothing is saved. Otherwise the original untrimmed query is echoed.
            TextView empty = factory.create(filter.isEmpty() ? "No customer data saved yet. Connect to the PC and tap Sync Database." : "No customers found for: " + query, 15, true);
            empty.setTextColor(Color.WHITE);
            customerList.addView(empty);
        }
    }

}
