/*
 * Robolectric tests that sign in through AppHarness and drive the dashboard through its menu,
 * admin list and chooser dialogs, checking shown texts, toasts, the activity's screen field and
 * its store and distributions databases. fill writes three accounts in two distributions in one
 * transaction, and shown turns the balance cards on and waits for their background totals. The
 * other helpers tap menu rows, admin items, dialog buttons and chooser rows, and each idles the
 * main looper afterwards so the assertions see the result.
 */
package com.quanefen.offlinesync;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.quanefen.offlinesync.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Change password, dashboard, menu, database profiles, distributions, back, logout. */
@RunWith(RobolectricTestRunner.class)
public class DashboardAndProfilesTest {
    /**
     * Figures for all distributions of fill's data, as accounts|receivable|payable|net: 3
     * accounts, receivable 1,300 from A1's 300 DR and A3's 1,000 DR, payable 70 from A2's 70 CR,
     * and net 1,300 − 70 = 1,230 DR.
     */
    private static final String ALL = "3|1,300|70|1,230 DR";

    /** Three accounts: A1 and A2 in distribution D1 (net 300 DR and 70 CR), A3 in D2 (1,000 DR). */
    private static void fill(MainActivity a) throws Exception {
        SQLiteDatabase db = a.store.getWritableDatabase();
        // Only setTransactionSuccessful marks the transaction to commit, so an insert that throws
        // leaves endTransaction to roll back every row. A1 gives 500 − 200 = 300 DR and A2 gives
        // 50 − 120 = 70 CR, with amounts passed as text.
        db.beginTransaction();
        try {
            for (String[] r : new String[][]{{"A1", "D1", "500", "200"}, {"A2", "D1", "50", "120"}, {"A3", "D2", "1000", "0"}}) {
                a.store.insertAccount(db, new JSONObject().put("cc", r[0]).put("cn", "Account " + r[0]).put("dcode", r[1]));
                a.store.insertLedger(db, new JSONObject().put("cc", r[0]).put("dcode", r[1]).put("date", "2024-01-10")
                        .put("debit", r[2]).put("credit", r[3]));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String cards(MainActivity a) {
        // Joined with bars so that one assertEquals compares all four cards.
        return text(a, R.id.total_accounts_value) + "|" + text(a, R.id.receivable_value) + "|"
                + text(a, R.id.payable_value) + "|" + text(a, R.id.net_balance_value);
    }

    /** Show Balance, then the four figures once calculated. */
    private static String shown(MainActivity a) {
        // Expects the balances to be hidden beforehand, because the click toggles them and would
        // hide cards already shown. until keeps polling while any card still reads Calculating,
        // and then the label and the net card confirm the shown state.
        click(a, R.id.dashboard_balance);
        until("the dashboard totals", () -> !cards(a).contains("Calculating"));
        assertEquals("Hide Balance", text(a, R.id.dashboard_balance));
        assertEquals(View.VISIBLE, a.findViewById(R.id.net_balance_value).getVisibility());
        return cards(a);
    }

    private static void signIn(MainActivity a) {
        ((TextView) a.findViewById(R.id.password_input)).setText(PASSWORD);
        click(a, R.id.auth_action);
    }

    private static void menu(MainActivity a, int row) {
        click(a, R.id.dashboard_menu);
        clickDialog(row);
    }

    private static void admin(MainActivity a, int item) {
        menu(a, R.id.menu_admin);
        // The admin menu is a plain AlertDialog list, so items are chosen by index through the
        // shadow: 0 is Sync Database, and these tests open Database Settings with 1 and
        // Distributions with 2.
        shadowOf((AlertDialog) dialog()).clickOnItem(item);
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** Taps row i of the latest database or distribution chooser. */
    private static void row(int i) {
        ((ViewGroup) dialogView(R.id.selection_rows)).getChildAt(i).performClick();
        idle();
    }

    private static String heading() {
        return ((TextView) dialogView(R.id.popup_heading)).getText().toString();
    }

    /**
     * Collects EditTexts depth-first in child order, so in the Distributions dialog index 0 is the
     * name field and index 1 is the code field.
     */
    private static List<EditText> inputs(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) inputs(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<EditText> inputs() {
        return inputs(dialog().getWindow().getDecorView(), new ArrayList<>());
    }

    /** Admin → Distributions: types name and code, presses the button and returns what the dialog listed. */
    private static String distributions(MainActivity a, int button, String name, String code) {
        admin(a, 2);
        assertEquals("Distributions", heading());
        // The listing is read before typing and pressing, so it shows the distributions as they
        // stood before the button acted; in these tests POSITIVE adds, NEUTRAL renames by code and
        // NEGATIVE deletes by code.
        String listed = texts(dialog().getWindow().getDecorView());
        inputs().get(0).setText(name);
        inputs().get(1).setText(code);
        press(button);
        return listed;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePasswordFromTheMenuNeedsTheCurrentOneAndSignsInWithTheNew() throws Exception {
        MainActivity a = signedIn();
        menu(a, R.id.menu_password);
        EditText old = (EditText) dialogView(R.id.change_old_password);
        old.setText("not-the-password");
        ((EditText) dialogView(R.id.change_new_password)).setText("fresh-pass");
        ((EditText) dialogView(R.id.change_confirm_password)).setText("fresh-pass");
        // A wrong current password sets an error on its field and keeps the dialog open; the right
        // one closes it.
        clickDialog(R.id.update);
        assertEquals("Incorrect current password", old.getError().toString());
        assertTrue(dialog().isShowing());
        old.setText(PASSWORD);
        clickDialog(R.id.update);
        assertFalse(dialog().isShowing());
        assertEquals("Password updated", toast());

        // After logout, only the new password is typed, and reaching DASHBOARD shows that it now
        // signs in.
        menu(a, R.id.menu_logout);
        ((TextView) a.findViewById(R.id.password_input)).setText("fresh-pass");
        click(a, R.id.auth_action);
        assertEquals(MainActivity.Screen.DASHBOARD, a.screen);
    }

    @Test
    public void dashboardShowsAndHidesTheFourFiguresOfTheActiveDistribution() throws Exception {
        MainActivity a = signedIn();
        fill(a);
        a.distributions.insert("North", "D1");
        assertEquals("All Distributions  ▾", text(a, R.id.active_distribution));
        assertEquals(ALL, shown(a));
        click(a, R.id.dashboard_balance);
        assertEquals("Show Balance", text(a, R.id.dashboard_balance));
        assertEquals(View.GONE, a.findViewById(R.id.receivable_value).getVisibility());

        // Choosing a distribution hides the cards again. For D1 the figures are A1's 300 DR and
        // A2's 70 CR, giving a net of 230 DR, while the account count stays 3 and still counts A3
        // of D2.
        click(a, R.id.active_distribution);
        row(1);
        assertEquals("North  ▾", text(a, R.id.active_distribution));
        assertEquals(View.GONE, a.findViewById(R.id.receivable_value).getVisibility());
        assertEquals("3|300|70|230 DR", shown(a));
    }

    @Test
    public void totalsArrivingAfterBalancesWereHiddenAreDropped() throws Exception {
        MainActivity a = signedIn();
        fill(a);
        // The two clicks show the balances and then hide them before the background query can
        // finish. The wait is for the executor's completed-task count to pass its value from
        // before the clicks, and idle then delivers the result; a card that still reads
        // Calculating... and stays GONE shows that the result was dropped.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) a.executor;
        long done = pool.getCompletedTaskCount();
        View balance = a.findViewById(R.id.dashboard_balance);
        balance.performClick();
        balance.performClick();
        until("the dashboard query", () -> pool.getCompletedTaskCount() > done);
        idle();
        assertEquals("Calculating...", text(a, R.id.total_accounts_value));
        assertEquals(View.GONE, a.findViewById(R.id.total_accounts_value).getVisibility());
        assertEquals(ALL, shown(a));
    }

    @Test
    public void menuShowsItsRowsAndEachOpensItsPart() throws Exception {
        MainActivity a = signedIn();
        click(a, R.id.dashboard_menu);
        StringBuilder visible = new StringBuilder();
        for (int id : new int[]{R.id.menu_admin, R.id.menu_password, R.id.menu_database, R.id.menu_distribution,
                R.id.menu_ledger, R.id.menu_tbs, R.id.menu_dashboard, R.id.menu_logout}) {
            visible.append(dialogView(id).getVisibility() == View.VISIBLE ? 'Y' : 'n');
        }
        // One letter per row in the order above, Y for visible: after a plain sign-in the database
        // and distribution rows are hidden and the other six are shown.
        assertEquals("YYnnYYYY", visible.toString());
        clickDialog(R.id.menu_ledger);
        assertEquals(MainActivity.Screen.ACCOUNTS, a.screen);
        a.onBackPressed();

        menu(a, R.id.menu_tbs);
        assertTrue(dialog().isShowing());
        assertNotNull(dialogView(R.id.tbs_show));
        dialog().dismiss();

        assertEquals("0|0|0|0", shown(a));
        // Choosing Dashboard from the menu resets the cards to Show Balance with the placeholder
        // value, even after they were shown.
        menu(a, R.id.menu_dashboard);
        assertEquals(MainActivity.Screen.DASHBOARD, a.screen);
        assertEquals("Show Balance", text(a, R.id.dashboard_balance));
        assertEquals("—", text(a, R.id.total_accounts_value));

        menu(a, R.id.menu_admin);
        assertEquals("QuaneFen - Admin", heading());
        AlertDialog chooser = (AlertDialog) dialog();
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        assertEquals("Sync Database", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        idle();
        assertSame(a.syncPanel.dialog, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void databaseSettingsNameAndAddProfilesAndChangeDatabaseSwitchesEverything() throws Exception {
        MainActivity a = signedIn();
        fill(a);
        // Database Settings opens with an empty name. POSITIVE saves it as profile 1's name, and
        // NEUTRAL adds a second profile named ShopB, so the database chooser then lists both.
        admin(a, 1);
        assertEquals("Database Settings", heading());
        assertEquals("", inputs().get(0).getText().toString());
        inputs().get(0).setText("ShopA");
        press(BUTTON_POSITIVE);
        assertEquals("ShopA", a.profileName(1));
        admin(a, 1);
        inputs().get(0).setText("ShopB");
        press(BUTTON_NEUTRAL);

        menu(a, R.id.menu_database);
        assertEquals("▣  ShopA\n▣  ShopB\n", texts(dialogView(R.id.selection_rows)));
        // While syncRunning is set, choosing another profile is refused with a toast and the
        // chooser stays open; once it is cleared, the same tap switches to profile 2.
        a.syncRunning = true;
        row(1);
        assertTrue(dialog().isShowing());
        assertEquals("Wait for Sync to finish", toast());
        a.syncRunning = false;
        row(1);
        assertEquals(2, a.activeProfileId);
        // Profile 2's files carry a _2 suffix while profile 1's distributions file has its own
        // name; the new profile has no rows, hence 0|0|0|0.
        assertEquals("rbs_large_ledger_2.db", a.store.getDatabaseName());
        assertEquals("rbs_distributions_2.db", a.distributions.getDatabaseName());
        assertEquals(MainActivity.Screen.DASHBOARD, a.screen);
        assertEquals("0|0|0|0", shown(a));

        // With two profiles, signing in leaves the screen at AUTH with a chooser as the latest
        // dialog; row 0 picks profile 1, stores it as active_profile and brings back fill's
        // figures.
        menu(a, R.id.menu_logout);
        signIn(a);
        assertEquals(MainActivity.Screen.AUTH, a.screen);
        row(0);
        assertEquals(1, context().getSharedPreferences(MainActivity.APP_PREFS, 0).getLong("active_profile", 0));
        assertEquals("rbs_ledger_distributions.db", a.distributions.getDatabaseName());
        assertEquals(ALL, shown(a));
    }

    @Test
    public void distributionsAreAddedChosenRenamedAndDeletedFromAdmin() throws Exception {
        MainActivity a = signedIn();
        fill(a);
        // The first listing reads No distributions yet.; after D1 and D2 are added, the chooser
        // lists All Distributions first and then both names.
        assertTrue(distributions(a, BUTTON_POSITIVE, "North", "D1").contains("No distributions yet."));
        assertEquals("Distribution added: North", toast());
        distributions(a, BUTTON_POSITIVE, "South", "D2");

        menu(a, R.id.menu_distribution);
        assertEquals("◈  All Distributions\n◈  North\n◈  South\n", texts(dialogView(R.id.selection_rows)));
        // South (D2) holds only A3, so receivable and net are 1,000 DR with no payable, while the
        // account count stays 3.
        row(2);
        assertEquals("South  ▾", text(a, R.id.active_distribution));
        assertEquals("3|1,000|0|1,000 DR", shown(a));

        // Renaming the active distribution updates its label, and deleting it falls back to All
        // Distributions with the full figures; the last listing shows that North alone remains.
        assertTrue(distributions(a, BUTTON_NEUTRAL, "Southern", "D2").contains("North  (D1)\nSouth  (D2)"));
        assertEquals("Distribution renamed: Southern", toast());
        assertEquals("Southern  ▾", text(a, R.id.active_distribution));
        distributions(a, BUTTON_NEGATIVE, "", "D2");
        assertEquals("Distribution deleted", toast());
        assertEquals("All Distributions  ▾", text(a, R.id.active_distribution));
        assertEquals(ALL, shown(a));
        String left = distributions(a, BUTTON_NEGATIVE, "", "");
        assertTrue(left, left.contains("North  (D1)") && !left.contains("South"));
    }

    @Test
    public void renameRefusesANameClashIgnoringCaseAndAnUnknownCode() throws Exception {
        MainActivity a = signedIn();
        a.distributions.insert("North", "D1");
        a.distributions.insert("South", "D2");
        // The clash check ignores case and compares against other distributions only: renaming D1
        // to south is refused, while D2 may rename itself to SOUTH. An unknown code is refused for
        // both rename and delete, leaving both rows.
        distributions(a, BUTTON_NEUTRAL, "south", "D1");
        assertEquals("A distribution named south already exists", toast());
        distributions(a, BUTTON_NEUTRAL, "SOUTH", "D2");
        assertEquals("Distribution renamed: SOUTH", toast());
        distributions(a, BUTTON_NEUTRAL, "West", "D9");
        assertEquals("No distribution has the code D9", toast());
        assertTrue(distributions(a, BUTTON_NEGATIVE, "", "D9").contains("North  (D1)\nSOUTH  (D2)"));
        assertEquals("No distribution has the code D9", toast());
        assertEquals(2, a.distributions.list().size());
    }

    @Test
    public void backFollowsTheScreenAndRecreationShowsTheSameScreen() throws Exception {
        licensed("2099-12-31");
        enrolled();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity a = controller.get();
        // Back on the sign-in screen neither leaves it nor finishes the activity. After
        // recreation, a new instance restores the accounts screen with its search field; back
        // returns to the dashboard, and back there asks to exit, which finishes on confirm.
        a.onBackPressed();
        assertEquals(MainActivity.Screen.AUTH, a.screen);
        assertFalse(a.isFinishing());
        signIn(a);
        click(a, R.id.dashboard_ledger);
        assertEquals(MainActivity.Screen.ACCOUNTS, a.screen);

        controller.recreate();
        idle();
        assertNotSame(a, controller.get());
        a = controller.get();
        assertEquals(MainActivity.Screen.ACCOUNTS, a.screen);
        assertNotNull(a.findViewById(R.id.ledger_account_search));
        a.onBackPressed();
        assertEquals(MainActivity.Screen.DASHBOARD, a.screen);
        a.onBackPressed();
        assertEquals("Exit Application?", shadowOf((AlertDialog) dialog()).getTitle().toString());
        press(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutFromTheMenuReturnsToSignInWithTheProfileClosed() throws Exception {
        MainActivity a = signedIn();
        SQLiteDatabase db = a.store.getWritableDatabase();
        SQLiteDatabase distributions = a.distributions.getReadableDatabase();
        menu(a, R.id.menu_logout);
        assertEquals(MainActivity.Screen.AUTH, a.screen);
        assertNotNull(a.findViewById(R.id.password_input));
        // Handles taken before logout report closed afterwards, store and dashboardScreen are
        // null, and the dashboard views are gone, replaced by the password field.
        assertFalse(db.isOpen());
        assertFalse(distributions.isOpen());
        assertNull(a.store);
        assertNull(a.dashboardScreen);
        assertNull(a.findViewById(R.id.dashboard_menu));
    }
}
