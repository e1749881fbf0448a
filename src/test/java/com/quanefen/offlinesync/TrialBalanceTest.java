/*
 * Drives MainActivity under Robolectric through the trial balance screen. loaded() imports a JSON
 * backup into profile 1's store and loads the accounts, and showSheet() walks the filter dialog,
 * type list and date picker before Show. Tests then read the grid, subtitle and page label as
 * text, follow a row into its ledger and back, send touch gestures at the grid, and read exported
 * PDFs back as text with whitespace collapsed. The last test calls TrialBalancePdfReport directly
 * on a bare Activity, without the dashboard.
 */
package com.quanefen.offlinesync;

import static com.quanefen.offlinesync.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.pdf.PdfExportProgress;
import com.quanefen.offlinesync.pdf.TrialBalancePdfReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The Trial Balance Sheet, a row to its ledger and back, and the TBS PDF. */
@RunWith(RobolectricTestRunner.class)
public class TrialBalanceTest {
    /** The dashboard of profile 1 with its store filled as a sync does, from json (the stand-in's backup when null). */
    private static MainActivity loaded(String json) throws Exception {
        StandInServer server = device();
        MainActivity activity = signedIn();
        activity.getSharedPreferences(MainActivity.APP_PREFS, 0).edit().putString("profile_name_1", server.databaseName()).commit();
        File file = new File(activity.getCacheDir(), "backup.json");
        // With json null, the server's backup is gunzipped while it is copied; a given json string
        // is copied as its UTF-8 bytes, so importJson gets an uncompressed file either way.
        try (InputStream in = json == null ? new GZIPInputStream(new ByteArrayInputStream(server.jsonBackup()))
                : new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))) {
            // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when
            // backup.json is already in the cache from an earlier call.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        activity.importJson(file);
        // Accounts are loaded only after the import, so they come from the filled store.
        activity.loadAccounts();
        return activity;
    }

    /** Dashboard TBS button, account type choice `type` (0 keeps "All"), a date, Show; returns the type choices offered. */
    private static String showSheet(MainActivity activity, int type, int year, int month, int day) {
        click(activity, R.id.dashboard_tbs);
        Dialog filters = dialog();
        String choices = "";
        // Type 0 never opens the type list, so its default "All" stays. Otherwise the list's
        // labels are captured and item `type` is clicked, so 2 picks "Customers" out of All,
        // Banks, Customers, Suppliers.
        if (type > 0) {
            filters.findViewById(R.id.tbs_type).performClick();
            idle();
            choices = texts(((AlertDialog) dialog()).getListView());
            shadowOf((AlertDialog) dialog()).clickOnItem(type);
            idle();
        }
        filters.findViewById(R.id.tbs_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months count from zero, so month - 1 maps the calendar month given here;
        // (2026, 3, 1) sets 1 March 2026.
        picker.updateDate(year, month - 1, day);
        // OK commits the picked date to the filter dialog before Show is pressed.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        filters.findViewById(R.id.tbs_show).performClick();
        idle();
        return choices;
    }

    private static String shown(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String pdfText(File file) throws Exception {
        // Every run of spaces and line breaks in the -layout text becomes one space, so an
        // assertion can match a phrase that crosses columns and lines.
        return AppHarness.pdfText(file, "-layout").replaceAll("\\s+", " ");
    }

    @Test
    public void selectionShowsBalancesThroughTheDateNarrowedBySearchAndDrFilter() throws Exception {
        MainActivity activity = loaded(null);
        assertEquals("All\nBanks\nCustomers\nSuppliers\n", showSheet(activity, 2, 2026, 3, 1));
        assertEquals(MainActivity.Screen.TBS, activity.screen);
        // The subtitle echoes the date in day-month-year order and the chosen type, with area and
        // distribution left at All.
        assertEquals("As of 01-03-2026  |  Type: Customers  |  Area: All  |  All Distributions", shown(activity, R.id.tbs_subtitle));
        String rows = texts(activity.findViewById(R.id.tbs_rows));
        // texts() flattens each row into ID, name, contact and two balance cells: C001 shows 3,000
        // and 0. C002 is listed with 0 in both cells, because no side filter is set yet.
        assertTrue(rows, rows.startsWith("C001\nAhmed Traders\n03001234567\n3,000\n0\nC002\nBilal Store\n03007654321\n0\n0\n"));
        // The supplier S001 is left out because the type filter is Customers.
        assertFalse(rows, rows.contains("S001"));
        // An empty and a null first argument to tbsBalances yield the same number of rows;
        // try-with-resources closes both cursors.
        try (Cursor all = activity.store.tbsBalances("", "2026-03-01"); Cursor none = activity.store.tbsBalances(null, "2026-03-01")) {
            assertEquals(all.getCount(), none.getCount());
        }
        // One click on the side toggle switches to DR, which drops the second balance column from
        // header and rows.
        click(activity, R.id.tbs_side);
        ((EditText) activity.findViewById(R.id.tbs_search)).setText("store");
        // The lowercase search "store" matches both "Bilal Store" and "Zain General Store". C002's
        // balance is zero, so the DR filter leaves only C003 with 2,500.
        idle();
        assertEquals("DR", shown(activity, R.id.tbs_side));
        assertEquals("ID\nAccount Name\nContact No.\nBalance DR\n", texts(activity.findViewById(R.id.tbs_header)));
        assertEquals("C003\nZain General Store\n03111234567\n2,500\n", texts(activity.findViewById(R.id.tbs_rows)));
        assertEquals("Page 1 of 1", shown(activity, R.id.tbs_page));
    }

    @Test
    public void rowOpensItsLedgerWhosePdfRangeEndsAtTheSheetDateAndBackRestoresPageFilterAndSearch() throws Exception {
        StringBuilder accounts = new StringBuilder(), ledger = new StringBuilder();
        // Builds 120 accounts, A001 to A120, in one type and area, each with one opening entry on
        // 10 Jan 2026. The amount i is a debit, except for multiples of ten, where it is a credit:
        // 108 DR and 12 CR accounts.
        for (int i = 1; i <= 120; i++) {
            String code = String.format("A%03d", i), sep = i > 1 ? "," : "";
            accounts.append(sep).append(String.format("{\"cc\":\"%s\",\"cn\":\"Acct %03d\",\"dcode\":\"D1\",\"mob\":\"\",\"accode\":\"CUS\",\"ccode\":\"KHI\"}", code, i));
            ledger.append(sep).append(String.format("{\"cc\":\"%s\",\"dcode\":\"D1\",\"date\":\"2026-01-10\",\"inv\":\"\",\"ref\":\"\","
                    + "\"description\":\"Opening\",\"debit\":%d,\"credit\":%d}", code, i % 10 == 0 ? 0 : i, i % 10 == 0 ? i : 0));
        }
        MainActivity activity = loaded("{\"metadata\":{\"sql_database_name\":\"QuaneFenShop\"},\"accounts\":[" + accounts + "],\"ledger\":[" + ledger + "]}");
        // "Page 1 of 3" for 120 rows means one page holds 40 to 59 rows.
        showSheet(activity, 0, 2026, 3, 1);
        assertEquals("Page 1 of 3", shown(activity, R.id.tbs_page));
        // DR plus the search "acct 0" keeps Acct 001 to Acct 099 less the nine credit accounts: 90
        // rows.
        click(activity, R.id.tbs_side);
        ((EditText) activity.findViewById(R.id.tbs_search)).setText("acct 0");
        idle();
        String[] pages = new String[4];
        // The four nav buttons are pressed out of numeric order and each resulting label is
        // recorded: from page 1, nav_2 goes to 2, nav_0 to 1, nav_3 to 2 and nav_1 to 1.
        int[] nav = {R.id.tbs_nav_2, R.id.tbs_nav_0, R.id.tbs_nav_3, R.id.tbs_nav_1};
        for (int i = 0; i < 4; i++) {
            click(activity, nav[i]);
            pages[i] = shown(activity, R.id.tbs_page);
        }
        assertArrayEquals(new String[]{"Page 2 of 2", "Page 1 of 2", "Page 2 of 2", "Page 1 of 2"}, pages);
        // Page 2 starts at A056, so page 1 holds the 50 DR accounts A001 to A055, less A010 to
        // A050. This fits the 40 to 59 bound found above.
        click(activity, R.id.tbs_nav_3);
        LinearLayout rows = activity.findViewById(R.id.tbs_rows);
        assertTrue(texts(rows).startsWith("A056\n"));
        // Child 1 is the second row on page 2, A057; tapping it opens the account dialog for "Acct
        // 057  (A057)".
        rows.getChildAt(1).performClick();
        idle();
        assertEquals("Acct 057  (A057)", ((TextView) dialogView(R.id.tbs_account)).getText().toString());
        clickDialog(R.id.tbs_view_confirm);
        assertEquals(MainActivity.Screen.LEDGER, activity.screen);
        // The ledger opens from the start up to the sheet date, 1 March 2026.
        assertEquals("Acct 057  (A057)\nStart to 01-03-2026", shown(activity, R.id.ledger_screen_header));
        click(activity, R.id.ledger_screen_share);
        // The ledger PDF dialog's date field starts at the sheet date too.
        assertEquals("01-03-2026", ((TextView) dialogView(R.id.ledger_pdf_from)).getText().toString());
        clickDialog(R.id.ledger_pdf_action);
        assertNotNull(dialogView(R.id.pdf_export_status));
        // Each poll advances the main looper 400 ms, and the wait ends once an activity start, the
        // share chooser, has been queued.
        until("the share chooser", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // Back from the ledger must restore the sheet as left: page 2, DR, the search text and the
        // rows from A056.
        activity.onBackPressed();
        idle();
        assertEquals(MainActivity.Screen.TBS, activity.screen);
        assertEquals("Page 2 of 2", shown(activity, R.id.tbs_page));
        assertEquals("DR", shown(activity, R.id.tbs_side));
        assertEquals("acct 0", shown(activity, R.id.tbs_search));
        assertTrue(texts(activity.findViewById(R.id.tbs_rows)).startsWith("A056\n"));
    }

    @Test
    public void pdfOfTheVisibleEntriesIsWrittenAndShared() throws Exception {
        MainActivity activity = loaded(null);
        // All types as of 30 June 2026. DR is set before nav_4 starts the export, so both the file
        // name and the PDF carry DR.
        showSheet(activity, 0, 2026, 6, 30);
        click(activity, R.id.tbs_side);
        click(activity, R.id.tbs_nav_4);
        until("the share chooser", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Uri uri = sharedPdf(activity);
        // The shared URI is a FileProvider content URI for the file in the cache's ledger_pdf
        // folder. Its name joins TBS, the database name, the side and the date with underscores.
        assertEquals("content://com.quanefen.offlinesync.fileprovider/ledger_pdf/TBS_QuaneFenShop_DR_2026_06_30.pdf", uri.toString());
        String text = pdfText(new File(activity.getCacheDir(), "ledger_pdf/TBS_QuaneFenShop_DR_2026_06_30.pdf"));
        assertTrue(text, text.contains("QuaneFenShop All Distributions Trial Balance Sheet Balance Date: 30-06-2026 "
                + "Account Type: All | City Area: All | Filter: DR ID Account Name Contact No. Balance DR Account Type: Banks"));
        // Rows group by type, then by area with an area total, then a type total. Customers'
        // 5,750.5 includes Lahore's 750.5, and Net Total 6,750.5 over 4 records leaves 1,000
        // outside Customers.
        assertTrue(text, text.contains("City / Area: Lahore C004 Faisal Mart 03211234567 750.5 Lahore Total 750.5 Customers TOTAL 5,750.5 "
                + "Records: 4 Net Total 6,750.5 Net Balance: 6,750.5 DR"));
    }

    @Test
    public void pinchThroughTheWindowZoomsTheGridUpToItsLimitOneFingerScrollsAndTapsAndRotationCompacts() throws Exception {
        MainActivity activity = loaded(null);
        showSheet(activity, 0, 2026, 6, 30);
        View grid = activity.findViewById(R.id.tbs_vertical);
        // A one-finger drag from x 250 to 50 in 50-pixel steps must scroll the horizontal
        // scroller.
        touch(activity, grid, MotionEvent.ACTION_DOWN, 250);
        for (int x = 200; x >= 50; x -= 50) touch(activity, grid, MotionEvent.ACTION_MOVE, x);
        touch(activity, grid, MotionEvent.ACTION_UP, 50);
        assertTrue(activity.findViewById(R.id.tbs_horizontal).getScrollX() > 0);
        touch(activity, grid, MotionEvent.ACTION_DOWN, 100);
        // The second finger, pointer index 1 shifted into the action's index bits, lands at x 300
        // while the first stays at 100.
        touch(activity, grid, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        // The second finger moves to x 400, 700, 1000, 1300 and 1600. The gap grows from 200 to
        // 1,500 pixels (7.5 times), yet the widths below show the zoom stops at 2.
        for (int x = 400; x <= 1600; x += 300) touch(activity, grid, MotionEvent.ACTION_MOVE, 100, x);
        touch(activity, grid, MotionEvent.ACTION_UP, 100);
        // Ending the pinch must not count as a tap on a row, so no account dialog opens.
        assertNull(dialogView(R.id.tbs_account));
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout header = activity.findViewById(R.id.tbs_header), firstRow = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.tbs_rows)).getChildAt(0);
        // Widths are dp times zoom 2 times density, rounded by adding 0.5: 65 dp for the ID column
        // and 260 dp for the name cell.
        assertEquals((int) (65 * 2 * density + 0.5f), header.getChildAt(0).getLayoutParams().width);
        assertEquals((int) (260 * 2 * density + 0.5f), firstRow.getChildAt(1).getLayoutParams().width);
        touch(activity, grid, MotionEvent.ACTION_DOWN, 100);
        // A plain tap after the pinch does open the row's account dialog.
        touch(activity, grid, MotionEvent.ACTION_UP, 100);
        assertNotNull(dialogView(R.id.tbs_account));
        // In landscape the title and subtitle are hidden and the ID column's base becomes 70 dp,
        // still doubled by the kept zoom.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tbs_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tbs_subtitle).getVisibility());
        assertEquals((int) (70 * 2 * density + 0.5f), header.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void reportRepeatsTheTypeHeaderWhenAnAreaStartsAPageAndGrandTotalsEqualTypeTotals() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<TrialBalancePdfReport.Entry> entries = new ArrayList<>();
        // The 28 Karachi customers, K10 to K37, at 100.25 each sum to 2,807; three Lahore
        // customers add 150, making 2,957.
        for (int i = 10; i < 38; i++) entries.add(new TrialBalancePdfReport.Entry("K" + i, "Karachi " + i, 100.25, "Customers", "Karachi", ""));
        for (int i = 0; i < 3; i++) entries.add(new TrialBalancePdfReport.Entry("L" + i, "Lahore " + i, 50, "Customers", "Lahore", ""));
        // Balances within 0.005 of zero are neither DR nor CR, in the type totals and in the grand totals alike.
        for (int i = 0; i < 6; i++) entries.add(new TrialBalancePdfReport.Entry("S" + i, "Supplier " + i, i == 0 ? -300 : i % 2 == 0 ? 0.004 : -0.004, "Suppliers", "Lahore", ""));
        // The progress dialog opened here is passed to create and dismissed once the file is
        // returned.
        PdfExportProgress progress = PdfExportProgress.open(activity, "TBS");
        File file = new TrialBalancePdfReport(activity).create(entries, "All DC", "2026-03-01", "All Distributions", "Shop",
                "All", "All", "rules.pdf", progress);
        progress.dismiss();
        String text = pdfText(file);
        // Karachi and its total fill page 1, so page 2 opens with the page header and repeats
        // "Account Type: Customers" before the Lahore area.
        assertTrue(text, text.contains("Karachi 37 100.25 0 Karachi Total 2,807 0 Page 1 of 2 Balance Date: 01-03-2026 "
                + "Account Type: All | City Area: All | Filter: All DC ID Account Name Contact No. Balance DR Balance CR "
                + "Account Type: Customers City / Area: Lahore L0 Lahore 0 50 0"));
        assertTrue(text, text.contains("Customers TOTAL 2,957 0 Account Type: Suppliers"));
        // Records counts all 37 entries, including the five near-zero suppliers; the net balance
        // is 2,957 DR less 300 CR, 2,657 DR.
        assertTrue(text, text.contains("Suppliers TOTAL 0 300 Records: 37 Net Total 2,957 300 Net Balance: 2,657 DR"));
    }
}
