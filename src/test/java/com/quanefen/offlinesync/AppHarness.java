/*
 * Shared setup and helpers for the Robolectric tests. device() registers AndroidKeyStoreProvider,
 * marks the active network as having internet and starts StandInServer. licensed() and enrolled()
 * write the preferences that a successful licence check and password enrolment leave behind, so
 * launch() and signedIn() start from that state. UI helpers end with idle(), which runs the main
 * looper's due tasks before the test asserts, while until() polls for work done on other threads.
 * The rest read back what the activity showed, shared or wrote.
 */
package com.quanefen.offlinesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.quanefen.offlinesync.authentication.LoginAuthentication;
import com.quanefen.offlinesync.authentication.PasswordSecurity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

/** Host-side setup shared by the tests and the start command: stand-ins, network, waiting. */
final class AppHarness {
    /**
     * The password that enrolled() hashes and signedIn() types; tests that sign in again after
     * logout type it too.
     */
    static final String PASSWORD = "secret123";

    private AppHarness() { }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in servers, registers the key store stand-in and reports internet. */
    static StandInServer device() {
        AndroidKeyStoreProvider.install();
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to whatever getActiveNetwork returns, so a query of the
        // active network's capabilities sees NET_CAPABILITY_INTERNET.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        return StandInServer.start();
    }

    /** Licence state as a successful check today would have stored it. */
    static void licensed(String expiry) {
        // Both clocks are stamped with the current time, and commit() writes synchronously, so the
        // values are in place before launch() builds the activity.
        context().getSharedPreferences(MainActivity.LICENCE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("contact", "03001234567").putString("expiry", expiry)
                .putLong("checked", System.currentTimeMillis()).putLong("checked_elapsed", SystemClock.elapsedRealtime())
                .putBoolean("bound_v2", true).putBoolean("active", true).commit();
    }

    /** A stored password with phone enrolment done. */
    static void enrolled() throws Exception {
        // The 16-byte salt is stored as Base64 beside the hash made with that same salt, so
        // hashing PASSWORD again with the stored salt reproduces the stored hash.
        byte[] salt = new byte[16];
        context().getSharedPreferences(LoginAuthentication.SECURITY_PREFS, Context.MODE_PRIVATE).edit()
                .putString(LoginAuthentication.PASSWORD_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(LoginAuthentication.PASSWORD_HASH, PasswordSecurity.hashPassword(PASSWORD, salt))
                .putBoolean(LoginAuthentication.PHONE_ENROLLED, true).commit();
    }

    static MainActivity launch() {
        // Roots cached by an earlier test would point at that test's cache folder, so the cache is
        // cleared before the activity can ask FileProvider for a Uri.
        clearFileProviderPaths();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Licensed, enrolled and signed in with the password: the dashboard of profile 1. */
    static MainActivity signedIn() throws Exception {
        licensed("2099-12-31");
        enrolled();
        MainActivity activity = launch();
        ((TextView) activity.findViewById(R.id.password_input)).setText(PASSWORD);
        click(activity, R.id.auth_action);
        return activity;
    }

    /** FileProvider caches its roots statically; each Robolectric test has a new cache folder. */
    private static void clearFileProviderPaths() {
        try {
            // sCache is a private static field reached by reflection; the map serves as its own
            // lock while it is cleared, and a missing field fails the test.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) { ((java.util.Map<?, ?>) cache.get(null)).clear(); }
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** A touch event of one finger per x, all at the same y. */
    static MotionEvent fingers(long time, int action, float y, float... xs) {
        // Pointer ids follow the order of xs: fingers(t, ACTION_MOVE, 40f, 100, 400) puts pointer
        // 0 at (100, 40) and pointer 1 at (400, 40), with down time 0 and precision 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Fingers at the middle height of a view, sent through the window as a phone delivers them. */
    static void touch(MainActivity activity, View over, int action, float... xs) {
        int[] at = new int[2];
        // getLocationInWindow gives the view's top-left corner in window coordinates, so y becomes
        // the view's vertical middle, while each x is used as a window x unchanged. Dispatching to
        // the decor view lets every parent handle the event on its way down.
        over.getLocationInWindow(at);
        activity.getWindow().getDecorView().dispatchTouchEvent(fingers(SystemClock.uptimeMillis(), action, at[1] + over.getHeight() / 2f, xs));
        idle();
    }

    /** The Uri of the PDF the activity shared: ACTION_SEND of application/pdf in a chooser. */
    static Uri sharedPdf(MainActivity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call sees a
        // later start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The text of a written PDF, as poppler's pdftotext reads it. */
    static String pdfText(File pdf, String... options) throws Exception {
        // Options come before the file, and "-" sends the text to standard output, merged with
        // standard error; the output is read to its end before waitFor, and a non-zero exit fails
        // the test.
        List<String> command = new ArrayList<>(List.of("pdftotext"));
        command.addAll(List.of(options));
        command.addAll(List.of(pdf.getPath(), "-"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return out;
    }

    static void idle() {
        // Runs the tasks that are due now on the main looper; tasks posted with a later delay stay
        // queued until the clock moves on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(String what, BooleanSupplier condition) {
        // A 30-second deadline. Each round idles the main looper first, so results that other
        // threads post to it are delivered before the check, then sleeps 20 ms to let those
        // threads run.
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
        fail("Timed out waiting for " + what);
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static Dialog dialog() {
        // The latest dialog shown, which may already be dismissed; callers check isShowing where
        // that matters.
        return ShadowDialog.getLatestDialog();
    }

    static View dialogView(int id) {
        return dialog().findViewById(id);
    }

    static void clickDialog(int id) {
        dialogView(id).performClick();
        idle();
    }

    /** Every text shown under the view, one per line. */
    static String texts(View view) {
        // Depth-first in child order; a view that is not VISIBLE is skipped along with all its
        // children, so a row with a visible "Date" label and a gone "X" label gives "Date\n".
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
