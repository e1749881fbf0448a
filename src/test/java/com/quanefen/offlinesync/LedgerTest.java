/*
 * Robolectric tests of the account list, voice search, balance cards, ledger screen and ledger
 * PDF. app() imports StandInServer's gzipped JSON backup through importJson and can add accounts
 * and rows; the figures asserted come from that backup, such as account C001's 5,000 DR opening
 * for February 2026 and its one 2,000 receipt. Helpers find account cards, choose dates in the
 * DatePickerDialog, return speech results as activity results and send a pinch through the window.
 * PDFs are read back with pdftotext.
 */
package com.quanefen.offlinesync;

import static com.quanefen.offlinesync.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.common.DateUtils;
import com.quanefen.offlinesync.ledger.LedgerCalculation;
import com.quanefen.offlinesync.ledger.LedgerColumnSettings;
import com.quanefen.offlinesync.ledger.LedgerFilters;
import com.quanefen.offlinesync.pdf.LedgerPdfReport;
import com.quanefen.offlinesync.pdf.PdfExportProgress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import standin.StandInServer;

/** Account list, voice search, balance cards, the account ledger and its PDF. */
@RunWith(RobolectricTestRunner.class)
public class LedgerTest {
    /**
     * The refusal toast for any out-of-range choice, shown by both the ledger range dialog and the
     * PDF range dialog.
     */
    private static final String RANGE_RULE = "Choose 1 to 365 days, ending today or earlier.";

    /** The dashboard of profile 1 after a JSON backup load, plus extra accounts and C001 rows. */
    private static MainActivity app(int extraAccounts, int extraRows) throws Exception {
        // device() runs before signedIn(), so the network state and the server exist when the
        // activity starts; profile 1 is then named after the server's database.
        StandInServer server = device();
        MainActivity a = signedIn();
        a.getSharedPreferences(MainActivity.APP_PREFS, 0).edit().putString("profile_name_1", server.databaseName()).commit();
        File json = new File(a.getCacheDir(), "backup.json");
        // The backup is gunzipped into the cache folder, replacing any earlier copy, and then
        // imported from that file.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(server.jsonBackup()))) {
            Files.copy(in, json.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        a.importJson(json);
        SQLiteDatabase db = a.store.getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < extraAccounts; i++) a.store.insertAccount(db, new JSONObject().put("cc", "X" + i).put("cn", "Extra Customer " + i));
        // Extra rows alternate between a debit of 100 for even i and a credit of 50 for odd i, all
        // for C001 in D1 on 2026-03-01. 40 rows add 20 × 100 − 20 × 50 = 1,000 DR, taking C001
        // from 3,000 DR to the 4,000 DR asserted on the last page.
        for (int i = 0; i < extraRows; i++) {
            a.store.insertLedger(db, new JSONObject().put("cc", "C001").put("dcode", "D1").put("date", "2026-03-01")
                    .put("description", "Extra entry " + i).put("debit", i % 2 == 0 ? 100 : 0).put("credit", i % 2 == 0 ? 0 : 50));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Reloads the list so it includes the accounts written straight to the store.
        a.loadAccounts();
        return a;
    }

    /** The text of a view in a card, a dialog or the activity. */
    private static String text(Object parent, int id) {
        // Dialog, Activity and View each declare their own findViewById, hence the dispatch by
        // type.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id)
                : parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void type(MainActivity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
        idle();
    }

    private static List<View> cards(MainActivity a) {
        ViewGroup list = a.findViewById(R.id.ledger_account_list);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children that hold ledger_card_details count, which leaves out the note below
            // the cards and the no-match message.
            if (list.getChildAt(i).findViewById(R.id.ledger_card_details) != null) cards.add(list.getChildAt(i));
        }
        return cards;
    }

    private static View card(MainActivity a, String search) {
        click(a, R.id.dashboard_ledger);
        type(a, R.id.ledger_account_search, search);
        assertEquals(1, cards(a).size());
        return cards(a).get(0);
    }

    private static void press(View button) {
        button.performClick();
        idle();
    }

    private static Dialog openLedgerDates(MainActivity a) {
        press(card(a, "ahmed").findViewById(R.id.ledger_card_view));
        return dialog();
    }

    private static void pick(Dialog owner, int button, String iso) {
        press(owner.findViewById(button));
        DatePickerDialog picker = (DatePickerDialog) dialog();
        LocalDate date = LocalDate.parse(iso);
        // DatePicker months are zero-based, so 2026-02-28 becomes updateDate(2026, 1, 28); the
        // positive button then applies the date to the owner dialog.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        press(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
    }

    private static boolean shows(View view, Class<?> type) {
        // isShown also requires every ancestor to be visible, so a view of the type inside a
        // hidden parent does not count.
        if (type.isInstance(view) && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), type)) return true;
        }
        return false;
    }

    private static void speak(MainActivity a, String words) {
        // Takes the next startActivityForResult request, checks that it asks for speech
        // recognition, and answers it with RESULT_OK and a one-phrase EXTRA_RESULTS list.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        ArrayList<String> results = new ArrayList<>(List.of(words));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        idle();
    }

    /** Two fingers over the rows spread sideways from 200 to 300 to 450 pixels apart: a pinch of 1.5. */
    private static void pinch(MainActivity a) {
        View rows = a.findViewById(R.id.ledger_screen_vertical);
        touch(a, rows, MotionEvent.ACTION_DOWN, 150);
        // The pointer-down action carries the new pointer's index, 1, in the bits above
        // ACTION_POINTER_INDEX_SHIFT.
        touch(a, rows, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 350);
        touch(a, rows, MotionEvent.ACTION_MOVE, 100, 400);
        touch(a, rows, MotionEvent.ACTION_MOVE, 25, 475);
        touch(a, rows, MotionEvent.ACTION_UP, 25);
    }

    @Test
    public void accountListSearchesNamesAndShowsTheFirstThirtyCards() throws Exception {
        MainActivity a = app(40, 0);
        click(a, R.id.dashboard_menu);
        clickDialog(R.id.menu_ledger);
        assertEquals(MainActivity.Screen.ACCOUNTS, a.screen);
        assertTrue(shows(a.getWindow().getDecorView(), LedgerAnimationView.class));
        ViewGroup list = a.findViewById(R.id.ledger_account_list);
        // The 40 extra accounts plus the backup's accounts make 48 matches on an empty search; 30
        // cards are shown, with the note as the last child. Search ignores case, and reopening
        // after back shows 30 cards again.
        assertEquals(30, cards(a).size());
        assertEquals("Showing first 30 of 48 matching accounts. Refine search to narrow results.",
                ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());
        type(a, R.id.ledger_account_search, "BANK");
        assertEquals(2, cards(a).size());
        assertEquals("Habib Bank\nCode: B002", text(cards(a).get(0), R.id.ledger_card_details));
        type(a, R.id.ledger_account_search, "ahmed");
        assertEquals("Ahmed Traders\nCode: C001\nMobile: 03001234567", text(cards(a).get(0), R.id.ledger_card_details));
        type(a, R.id.ledger_account_search, "nobody");
        assertEquals("No customers found for: nobody\n", texts(list));

        a.onBackPressed();
        assertEquals(MainActivity.Screen.DASHBOARD, a.screen);
        click(a, R.id.dashboard_ledger);
        assertEquals(MainActivity.Screen.ACCOUNTS, a.screen);
        assertEquals(30, cards(a).size());
    }

    @Test
    public void voiceSearchFillsTheAccountSearchOrTheTbsSearch() throws Exception {
        MainActivity a = app(0, 0);
        click(a, R.id.dashboard_ledger);
        click(a, R.id.ledger_account_mic);
        speak(a, "  meezan ");
        // The spoken phrase is trimmed before it fills the search; the TBS mic fills tbs_search
        // and filters its rows in the same way.
        assertEquals("meezan", text(a, R.id.ledger_account_search));
        assertEquals(1, cards(a).size());
        assertTrue(text(cards(a).get(0), R.id.ledger_card_details).startsWith("Meezan Bank\n"));

        a.onBackPressed();
        click(a, R.id.dashboard_tbs);
        clickDialog(R.id.tbs_show);
        assertEquals(MainActivity.Screen.TBS, a.screen);
        click(a, R.id.tbs_mic);
        speak(a, "Habib");
        assertEquals("Habib", text(a, R.id.tbs_search));
        String rows = texts(a.findViewById(R.id.tbs_rows));
        assertTrue(rows, rows.contains("Habib Bank") && !rows.contains("Meezan Bank"));
    }

    @Test
    public void showBalanceGivesTheBalanceAndDaysSinceTheLastDebitForTheDistribution() throws Exception {
        MainActivity a = app(0, 0);
        View card = card(a, "ahmed");
        assertEquals("View Balance", text(card, R.id.ledger_card_show));
        press(card.findViewById(R.id.ledger_card_show));
        assertEquals(View.VISIBLE, card.findViewById(R.id.ledger_card_balance_row).getVisibility());
        assertEquals("Balance: 3,000 DR", text(card, R.id.ledger_card_balance));
        // L.Days is the inclusive count from the last debit on 2026-01-10 to today, minus 1, which
        // is the number of days elapsed: with today at 2026-01-20 the count is 11 and the card
        // shows 10. After switching to D2, the card shows Nill for both values.
        assertEquals("L.Days: " + (DateUtils.ledgerSelectedDays("2026-01-10", DateUtils.todayIso()) - 1), text(card, R.id.ledger_card_days));

        a.onBackPressed();
        a.distributions.insert("South", "D2");
        click(a, R.id.active_distribution);
        press(((ViewGroup) dialogView(R.id.selection_rows)).getChildAt(1));
        card = card(a, "ahmed");
        press(card.findViewById(R.id.ledger_card_show));
        assertEquals("Balance: Nill", text(card, R.id.ledger_card_balance));
        assertEquals("L.Days: Nill", text(card, R.id.ledger_card_days));
    }

    @Test
    public void viewAsksForAValidRangeThenShowsTheOpeningStripAndRows() throws Exception {
        MainActivity a = app(0, 0);
        Dialog dates = openLedgerDates(a);
        String today = DateUtils.todayIso();
        assertEquals("Ledger range: up to 365 days", text(dates, R.id.ledger_date_limit_title));
        // The dialog opens on the current month so far, so the selected days equal today's day of
        // the month: 17 on the 17th.
        assertEquals("Selected days: " + Integer.parseInt(today.substring(8)), text(dates, R.id.ledger_date_range));
        // Refused ranges: a start after the end; today minus 365 to today, which is 366 days
        // inclusive; and a range ending tomorrow.
        String[][] refused = {{"2026-02-10", "2026-02-09"}, {LicenceDates.plusDays(today, -365), today},
                {LicenceDates.plusDays(today, -1), LicenceDates.plusDays(today, 1)}};
        for (String[] range : refused) {
            pick(dates, R.id.ledger_date_from, range[0]);
            pick(dates, R.id.ledger_date_to, range[1]);
            press(dates.findViewById(R.id.ledger_date_action));
            assertEquals(RANGE_RULE, ShadowToast.getTextOfLatestToast());
            assertTrue(dates.isShowing());
        }
        pick(dates, R.id.ledger_date_from, "2026-02-01");
        pick(dates, R.id.ledger_date_to, "2026-02-28");
        assertEquals("Selected days: 28", text(dates, R.id.ledger_date_range));
        press(dates.findViewById(R.id.ledger_date_action));
        assertEquals(MainActivity.Screen.LEDGER, a.screen);
        // The table starts with the opening strip at 5,000 DR, and the single February row, a
        // 2,000 credit, brings the balance to 3,000 DR.
        assertEquals("Ahmed Traders  (C001)\n01-02-2026 to 28-02-2026", text(a, R.id.ledger_screen_header));
        assertEquals("Date\nINV#\nREF\nDescription\nDebit\nCredit\nBalance\n", texts(a.findViewById(R.id.ledger_screen_fixed)));
        assertEquals("Opening Balance\n5,000 DR\n15-02-2026\nRCV-01\nCash received\n2,000\n3,000 DR\n",
                texts(a.findViewById(R.id.ledger_screen_table)));
    }

    @Test
    public void completeLedgerPagesFiltersZoomsAndTurnsToLandscape() throws Exception {
        MainActivity a = app(0, 40);
        openLedgerDates(a);
        clickDialog(R.id.ledger_date_complete);
        MainActivity screen = a;
        assertEquals("Ahmed Traders  (C001)\nComplete Ledger", text(screen, R.id.ledger_screen_header));
        LinearLayout table = a.findViewById(R.id.ledger_screen_table), fixed = a.findViewById(R.id.ledger_screen_fixed);
        // With 40 extra rows the complete ledger needs two pages, with 31 table children on page 1
        // and 12 on page 2.
        assertEquals(31, table.getChildCount());
        assertEquals("Page 1 of 2", text(screen, R.id.ledger_screen_page));
        click(a, R.id.ledger_screen_next);
        assertEquals("Page 2 of 2", text(screen, R.id.ledger_screen_page));
        assertEquals(12, table.getChildCount());
        assertEquals("01-03-2026\nExtra entry 39\n50\n4,000 DR\n", texts(table.getChildAt(11)));
        int[] pages = {R.id.ledger_screen_next, R.id.ledger_screen_first, R.id.ledger_screen_last, R.id.ledger_screen_previous};
        String[] expected = {"Page 2 of 2", "Page 1 of 2", "Page 2 of 2", "Page 1 of 2"};
        for (int i = 0; i < pages.length; i++) {
            click(a, pages[i]);
            assertEquals(expected[i], text(screen, R.id.ledger_screen_page));
        }

        // The side button cycles from All to DR to CR and back to All; DR alone fits on one page
        // of 22 children. Searching for cash received shows the opening strip at 0, while the
        // matching row keeps its running balance of 3,000 DR.
        click(a, R.id.ledger_screen_side);
        assertEquals("DR", text(screen, R.id.ledger_screen_side));
        assertEquals("Page 1 of 1", text(screen, R.id.ledger_screen_page));
        assertEquals(22, table.getChildCount());
        assertTrue(texts(table).contains("Sale invoice 1001") && !texts(table).contains("Cash received"));
        click(a, R.id.ledger_screen_side);
        assertEquals("CR", text(screen, R.id.ledger_screen_side));
        assertTrue(texts(table).contains("Cash received") && !texts(table).contains("Sale invoice 1001"));
        click(a, R.id.ledger_screen_side);
        type(a, R.id.ledger_screen_search, "cash received");
        assertEquals("All", text(screen, R.id.ledger_screen_side));
        assertEquals("Opening Balance\n0\n15-02-2026\nRCV-01\nCash received\n2,000\n3,000 DR\n", texts(table));

        float density = a.getResources().getDisplayMetrics().density;
        pinch(a);
        int[] portrait = LedgerColumnSettings.screenWidths(false);
        // Width after the pinch is the dp width times 1.5, rounded, then converted to pixels with
        // +0.5 and truncated: a 100 dp column at density 2 gives 150 × 2 + 0.5 = 300.5, so 300 px.
        // The fixed header and the table rows both follow it.
        assertEquals((int) (Math.round(portrait[3] * 1.5f) * density + 0.5f), fixed.getChildAt(3).getLayoutParams().width);
        assertEquals((int) (Math.round(portrait[6] * 1.5f) * density + 0.5f), ((ViewGroup) table.getChildAt(1)).getChildAt(6).getLayoutParams().width);

        View row = table.getChildAt(1);
        // Turning to landscape rebuilds the rows, so row 1 is a new view, and applies the same 1.5
        // zoom to every landscape column width.
        RuntimeEnvironment.setQualifiers("+land");
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        idle();
        int[] landscape = LedgerColumnSettings.screenWidths(true);
        for (int i = 0; i < landscape.length; i++) {
            assertEquals((int) (Math.round(landscape[i] * 1.5f) * density + 0.5f), fixed.getChildAt(i).getLayoutParams().width);
            assertEquals((int) (Math.round(landscape[i] * 1.5f) * density + 0.5f), ((ViewGroup) table.getChildAt(1)).getChildAt(i).getLayoutParams().width);
        }
        assertNotSame(row, table.getChildAt(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rangeDialogButtonsShowTheirWordsWhole() throws Exception {
        MainActivity a = app(0, 0);
        Dialog dates = openLedgerDates(a);
        wholeWords(dates, R.id.ledger_date_cancel, R.id.ledger_date_complete, R.id.ledger_date_action);
        press(dates.findViewById(R.id.ledger_date_complete));
        click(a, R.id.ledger_screen_share);
        wholeWords(dialog(), R.id.ledger_pdf_cancel, R.id.ledger_pdf_complete, R.id.ledger_pdf_action);
    }

    /** Each button's lines break only between words. */
    private static void wholeWords(Dialog owner, int... buttons) {
        for (int id : buttons) {
            Layout layout = ((TextView) owner.findViewById(id)).getLayout();
            // For every line but the last, the character that ends it must be whitespace, so no
            // line ends inside a word.
            for (int line = 0; line + 1 < layout.getLineCount(); line++) {
                assertTrue(layout.getText().toString(), Character.isWhitespace(layout.getText().charAt(layout.getLineEnd(line) - 1)));
            }
        }
    }

    @Test
    public void ledgerPdfIsWrittenInTheBackgroundThenSharedThroughTheFileProvider() throws Exception {
        MainActivity a = app(0, 0);
        openLedgerDates(a);
        clickDialog(R.id.ledger_date_complete);
        click(a, R.id.ledger_screen_side);
        click(a, R.id.ledger_screen_share);
        Dialog range = dialog();
        // A PDF range ending tomorrow is refused in the same way as the screen range, and the
        // dialog stays open; Complete then starts the export behind a progress dialog.
        pick(range, R.id.ledger_pdf_to, LicenceDates.plusDays(DateUtils.todayIso(), 1));
        press(range.findViewById(R.id.ledger_pdf_action));
        assertEquals(RANGE_RULE, ShadowToast.getTextOfLatestToast());
        assertTrue(range.isShowing());
        press(range.findViewById(R.id.ledger_pdf_complete));
        Dialog progress = dialog();
        assertNotNull(progress.findViewById(R.id.pdf_export_status));

        // A second export started while the first is running is refused with a toast.
        click(a, R.id.ledger_screen_share);
        clickDialog(R.id.ledger_pdf_complete);
        assertEquals("Another PDF export is still running", ShadowToast.getTextOfLatestToast());

        until("the PDF", () -> "PDF exported successfully!".equals(text(progress, R.id.pdf_export_status)));
        // idle() leaves delayed tasks queued, so the clock is moved on 400 ms to let the progress
        // dialog close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(progress.isShowing());
        Uri uri = sharedPdf(a);
        // The file name joins the account name with underscores, its code, Ledger, a name that the
        // PDF text also contains, the DR filter and Complete_All_Dates. The file sits under
        // ledger_pdf in the cache folder, behind the provider authority.
        String name = "Ahmed_Traders_C001_Ledger_QuaneFenShop_DR_Complete_All_Dates.pdf";
        assertEquals("content://" + MainActivity.FILE_PROVIDER + "/ledger_pdf/" + name, uri.toString());
        String pdf = pdfText(new File(a.getCacheDir(), "ledger_pdf/" + name));
        for (String shown : new String[]{"QuaneFenShop", "Ahmed Traders", "ID: C001", "Filter: DR", "Sale invoice 1001", "Closing Balance: 3,000 DR"}) {
            assertTrue(shown + " in " + pdf, pdf.contains(shown));
        }
        assertFalse(pdf.contains("Cash received"));
    }

    @Test
    public void filteredOutRowsLeaveTheClosingSlotAtThePeriodClosing() throws Exception {
        // Rows of +100 and −30, with the credit given as text, on an opening of 50. The DR filter
        // keeps the debit row, and its prefix holds the opening 50 and then 120 = 50 + 100 − 30,
        // the period's closing rather than the 150 the kept rows alone would give. With no rows,
        // the prefix is just the opening.
        ArrayList<JSONObject> rows = new ArrayList<>(List.of(new JSONObject().put("debit", 100).put("credit", 0),
                new JSONObject().put("debit", 0).put("credit", "30")));
        LedgerFilters.Result debits = LedgerFilters.apply(rows, LedgerCalculation.prefix(rows, 50), 50, "DR", "");
        assertEquals(1, debits.rows.size());
        assertArrayEquals(new double[]{50, 120}, debits.prefix, 0);
        assertArrayEquals(new double[]{50}, LedgerFilters.apply(new ArrayList<>(), new double[0], 50, "All", "").prefix, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowTallerThanAPageIsSplitAcrossPages() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder words = new StringBuilder();
        for (int i = 1; i <= 400; i++) words.append("word").append(i).append(' ');
        ArrayList<String[]> data = new ArrayList<>();
        data.add(new String[]{"01-03-2026", "7", "R1", words.toString(), "100", "", "100 DR"});
        // The progress dialog needs a window, so a plain Activity hosts it while
        // LedgerPdfReport.create writes the 400-word narration.
        PdfExportProgress progress = PdfExportProgress.open(a, "Exporting Ledger PDF");
        File file = LedgerPdfReport.create(a, "C9", "Long Narration", "", "", progress, data,
                LedgerColumnSettings.pdfColumns(), 100, "All", "Shop", "All Distributions");
        progress.dismiss();
        // pdftotext ends each page with a form feed, so splitting gives one string per page. The
        // row is absent from page 1, begins on page 2 with word1 and the continuation note, and
        // ends on page 3 with word400 and the closing balance. Splitting on \bwordN\b with limit
        // -1 gives 2 parts only when wordN occurs once, and the word boundary stops word1 from
        // matching inside word10.
        String[] pages = pdfText(file).split("\f");
        assertEquals(3, pages.length);
        assertFalse(pages[0].contains("word"));
        assertTrue(pages[1], pages[1].contains("word1 ") && pages[1].contains("Continued on next page...") && !pages[1].contains("word400"));
        assertTrue(pages[2], pages[2].contains("Continued...") && pages[2].contains("word400") && !pages[2].contains("next page")
                && pages[2].contains("Closing Balance: 100 DR"));
        String both = pages[1] + "\n" + pages[2];
        for (int i = 1; i <= 400; i++) assertEquals("word" + i, 2, both.split("\\bword" + i + "\\b", -1).length);
    }
}
