/*
 * Drives the app under Robolectric for the tests. launch builds MainActivity from an intent, and
 * follow sets up whichever activity it started; idleUntil and idle move the main looper's clock so
 * that posted work and webservice answers get delivered. The static field main keeps the
 * controller of the last launch for later calls. The dialog, menu and click helpers read and work
 * the UI after a launch, and offline and online switch the shadow connectivity state.
 * claimElsewhere, changePasswordElsewhere and activationLink act on the webservice or its log
 * beside the app, as a second device would.
 */
package nl.brinemex.BestDealsBySodexo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test helpers: the app started as the launcher starts it, against the stub webservice that Maven
 * runs for the tests, and the main looper run until the webservice has answered.
 */
public class App {

    /**
     * Every helper below reaches resources, system services and the package manager through this
     * application context.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity of the last launch. */
    public static ActivityController<MainActivity> main;

    /** Opens the launcher activity; returns the activity that shows, following one it starts. */
    public static Activity launch() {
        // launch(Intent) always builds MainActivity, so this intent only supplies the starting
        // action and categories that the launcher would send.
        return launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /**
     * Opens MainActivity with the intent, as Android does for the launcher or a link. An activity
     * that it starts is created before the main looper runs, as on a device.
     */
    public static Activity launch(Intent intent) {
        // create, start, postCreate and resume run in Android's order, and postCreate gets a null
        // saved state as on a fresh start; visible() is left for after follow.
        main = Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume();
        // follow takes the next started intent off the shadow's queue, so calling it again on the
        // same activity returns that activity itself.
        Activity shown = follow(main.get());
        // The window is attached only after any followed activity has been fully set up.
        main.visible();
        return shown;
    }

    /** The activity that the given one started, set up, or the given one when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity activity) {
        // getNextStartedActivity removes the oldest recorded start, so only the first activity
        // started is followed and any later ones stay queued.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) return activity;
        try {
            // The intent must name an explicit component; the class is loaded by name so that any
            // activity type can be built.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // setup() takes the followed activity through its whole lifecycle up to visible,
            // unlike the separate steps launch uses.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            // A started activity missing from the classpath fails the test as an assertion rather
            // than as a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, as time passes, until the condition holds; fails after 20 seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time: every pass moves the looper 100 ms, so
        // looper time can run far past 20 s while real threads such as network requests are still
        // working.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the messages and timers that fall due within the next 100 ms, which delivers
            // results that background threads have posted back.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The condition is checked only after a step, so even a condition that already holds
            // costs one 100 ms step.
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition fails, so a condition met on the
            // last pass still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The short real sleep gives background threads time to work between looper steps,
                // because the looper's clock moves without waiting for them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle(long millis) {
        // Runs everything due within millis of simulated time; idle(0) runs only what is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The message of the last alert dialog that shows, progress dialogs aside, or null. */
    public static String alert() {
        // The shadow records every dialog ever shown, in order, so walking back from the end meets
        // the newest first; dismissed ones are skipped by the isShowing check.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // ProgressDialog extends AlertDialog, so it must be excluded by name, or a sync's
            // progress dialog would be read instead of the alert.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                // Returns at the first showing alert even when it has no message view, so an older
                // alert behind it is never read.
                return message == null ? null : message.getText().toString();
            }
        }
        return null;
    }

    public static String string(int id) {
        return context().getString(id);
    }

    public static void click(View root, int id) {
        // performClick returns true only when a click listener ran, so clicking a view that has
        // none fails the test.
        assertTrue(root.findViewById(id).performClick());
    }

    /** Clicks the side menu's item with the given key. */
    public static void menu(String key) {
        // Needs MainActivity.self to be set, which takes a launch first; the items container is
        // searched directly rather than by opening the menu.
        android.view.ViewGroup items = MainActivity.self.findViewById(R.id.sidepanel_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every child of the container is cast to SidepanelItem, so any other view type there
            // fails the cast.
            nl.brinemex.BestDealsBySodexo.widgets.sidepanel.SidepanelItem item = (nl.brinemex.BestDealsBySodexo.widgets.sidepanel.SidepanelItem) items.getChildAt(i);
            if (item.getKey().equals(key)) {
                click(item, R.id.sidepanel_item_button);
                return;
            }
        }
        // An unknown key fails the test rather than doing nothing.
        throw new AssertionError("no menu item " + key);
    }

    /** Clicks a button of the alert dialog showing last. */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // idle(0) runs the messages that the button click posted, without moving the clock.
        idle(0);
    }

    public static void offline() {
        // With a null active network the device reads as offline until online() is called or the
        // test ends.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    public static void online() {
        // Restores a connected Wi-Fi network, marked available, so connectivity checks see a
        // usable connection.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Claims a coupon for a customer from another device, straight through the webservice, as
     * the toolkit would: log in, then ReserveAndClaimCoupon.
     */
    public static void claimElsewhere(String email, String password, String code) throws Exception {
        // The login goes without a ticket; the reply's Result object carries the SessionTicket
        // that authorises the next call.
        org.json.JSONObject login = post("LoginCustomer", null, "Email", email, "Password", password);
        String ticket = login.getJSONObject("Result").getString("SessionTicket");
        // Claims one unit of the coupon, with PublicationID 0, under the session just opened.
        post("ReserveAndClaimCoupon", ticket, "CouponCode", code, "PublicationID", "0", "Amount", "1");
    }

    /** Changes a customer's password from another device, straight through the webservice. */
    public static void changePasswordElsewhere(String email, String password, String newPassword) throws Exception {
        org.json.JSONObject login = post("LoginCustomer", null, "Email", email, "Password", password);
        String ticket = login.getJSONObject("Result").getString("SessionTicket");
        // The old password is sent again along with the new one, under the same session.
        post("ChangeCustomerPassword", ticket, "PasswordOld", password, "PasswordNew", newPassword);
    }

    private static org.json.JSONObject post(String method, String ticket, String... keyValues) throws Exception {
        // Builds the body from alternating key and value strings, then adds the client fields the
        // toolkit attaches for this method, so the stub gets the same fields the app sends.
        org.json.JSONObject data = com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper.getJsonObject(keyValues);
        com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper.appendClientData(method, data);
        // The login call passes a null ticket, so only the calls after it carry SessionTicket.
        if (ticket != null) data.put("SessionTicket", ticket);
        // The method name is the last path segment of the JSON endpoint.
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL("http://api.service.example/Service.svc/json/" + method).openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST once the body is
        // written.
        con.setDoOutput(true);
        con.getOutputStream().write(data.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the input stream completes the request; an HTTP error status throws here and
        // fails the calling test.
        return new org.json.JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    public static String newEmail() {
        // Eight hex characters from a random UUID give each test its own customer, so
        // registrations don't collide across tests or runs.
        return "t" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** The activation link that the stub webservice printed for the customer, with this scheme. */
    public static String activationLink(String email, String scheme) throws Exception {
        // The path is relative, so the tests must run with the project directory as the working
        // directory; the whole log is read again on every call.
        String log = new String(Files.readAllBytes(Paths.get("target/stub.log")), StandardCharsets.UTF_8);
        // The email is quoted so that its dots match literally, but the scheme goes in as a
        // pattern; the link runs up to the next whitespace.
        Matcher m = Pattern.compile("activation link for " + Pattern.quote(email) + ": (" + scheme + ":\\S+)").matcher(log);
        // find returns the first match, so when the log holds several links for the same email the
        // earliest one is returned.
        assertTrue("no activation link for " + email, m.find());
        return m.group(1);
    }
}
