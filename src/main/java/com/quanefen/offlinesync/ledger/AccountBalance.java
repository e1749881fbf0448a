/*
 * Fills a balance label and a days-since-last-debit label from a net balance, colouring and
 * styling both according to the balance.
 */
package com.quanefen.offlinesync.ledger;

import android.graphics.Typeface;
import android.widget.TextView;

import com.quanefen.offlinesync.common.DateUtils;
import com.quanefen.offlinesync.common.NumberUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class AccountBalance {
    private AccountBalance() { }

    public static void renderAccountBalance(TextView balance, TextView days,
                                            double net, String lastDebit) {
        // Amounts within half a cent of zero, e.g. 0.004, count as a zero balance shown as "Nill".
        // A zero balance also suppresses the day count.
        boolean nill = Math.abs(net) < 0.005;
        // A positive net shows in red, a negative net in green, and zero in grey.
        int color = nill ? 0xFF555555 : (net > 0 ? 0xFFC62828 : 0xFF168044);

        String age = "Nill";
        if (!nill && lastDebit != null && !lastDebit.isEmpty()) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                f.setLenient(false);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));

                long today = f.parse(DateUtils.todayIso()).getTime();
                long sale = f.parse(lastDebit).getTime();
                // Both dates are parsed strictly as UTC midnights, so the difference is whole
                // days, e.g. a debit nine days before today gives 9. An unparseable lastDebit
                // leaves "Nill".
                long value = (today - sale) / 86400000L;
                // A last debit dated after today gives a negative count, which keeps "Nill".
                if (value >= 0) age = String.valueOf(value);
            } catch (Exception ignored) { }
        }
        balance.setText("Balance: " + (nill ? "Nill" : NumberUtils.balanceWithSide(net)));
        days.setText("L.Days: " + age);

        // Both labels share the balance colour; a zero balance is shown in italics, otherwise bold.
        for (TextView label : new TextView[]{balance, days}) {
            label.setTextColor(color);
            label.setTypeface(label.getTypeface(), nill ? Typeface.ITALIC : Typeface.BOLD);
        }
    }
}
