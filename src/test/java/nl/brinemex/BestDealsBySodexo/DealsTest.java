/*
 * Logs in or creates customers through AccountTest, then drives the main screen and checks what
 * the toolkit's Syncer, the deals list and My Deals show. The helpers read the UI as a user would
 * see it: cells are bound on demand from the list's adapter, My Deals is read from whichever card
 * is visible, and the toolkit's SQLite queue is counted directly. Recorder sits between the Syncer
 * and MainActivity.self, so a test can see the order of sync events while the screen still reacts
 * to them. Every wait goes through App.idleUntil, so each step's webservice answer arrives before
 * the assertions that need it.
 */
package nl.brinemex.BestDealsBySodexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.io.DatabaseHelper;

import java.util.ArrayList;

import nl.brinemex.BestDealsBySodexo.fragments.DealsFragment;
import nl.brinemex.BestDealsBySodexo.fragments.MyDealsFragment;
import nl.brinemex.BestDealsBySodexo.widgets.deals.DealsCell;
import nl.brinemex.BestDealsBySodexo.widgets.deals.MyDealsCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sync, the deals list, claiming and My Deals through the main screen, against the stub
 * webservice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealsTest extends AppCase {

    /** Records the Syncer's events, passing them on to the main screen. */
    static class Recorder implements BOXService.OnSyncerListener {
        /**
         * Events in the order they arrive: "started", "finished", each method's name, or "error"
         * with its code; tests compare the list's toString with a fixed string.
         */
        final ArrayList<String> events = new ArrayList<String>();

        /**
         * Each event is passed on to MainActivity.self after it is recorded, so installing a
         * Recorder keeps the status bar and the lists updating.
         */
        public void onSyncerStarted() { events.add("started"); MainActivity.self.onSyncerStarted(); }
        public void onSyncerFinished() { events.add("finished"); MainActivity.self.onSyncerFinished(); }
        public void onSyncerMethodFinished(String method) { events.add(method); MainActivity.self.onSyncerMethodFinished(method); }
        /**
         * An error is recorded as "error " plus its code, for example "error 1001" when the sync
         * test runs offline.
         */
        public void onSyncerError(WebserviceException error) { events.add("error " + error.getCode()); MainActivity.self.onSyncerError(error); }
    }

    static int queued() {
        // Opens the toolkit's own database file by name and counts every row of its queue table,
        // which holds calls that are waiting to be sent.
        DatabaseHelper db = new DatabaseHelper(App.context(), "com_telnetro_brinemex_toolkit.sqlite");
        db.openDataBase();
        Cursor rows = db.getResults("SELECT * FROM queue");
        int count = rows.getCount();
        rows.close();
        db.close();
        return count;
    }

    static View main() {
        // The decor view holds the whole window, so the tab bar, the status bar and any fragment's
        // views can all be found from it.
        return MainActivity.self.getWindow().getDecorView();
    }

    static ListView list() {
        return MainActivity.self.findViewById(R.id.deals_listview);
    }

    /** The deals list's cell for the coupon, bound by the list's adapter; null when not listed. */
    static DealsCell cell(String code) {
        ListAdapter adapter = list().getAdapter();
        // Position 0 is skipped here and in codes(), as it is not read as a DealsCell; every later
        // position is bound afresh with a null convertView, so no recycled cell is ever returned.
        for (int i = 1; i < adapter.getCount(); i++) {
            DealsCell cell = (DealsCell) adapter.getView(i, null, list());
            if (cell.getCoupon().getCode().equals(code)) return cell;
        }
        // Null when the code isn't listed; a caller that then clicks the result fails on the null
        // view.
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static MyDealsCard shownCard() {
        ViewGroup cards = MainActivity.self.findViewById(R.id.mydeals_container);
        // Null while the container is not in the view hierarchy, as before My Deals has shown.
        if (cards == null) return null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            // The first visible child counts as the shown card; the drag test checks that exactly
            // one child is visible after a snap back.
            if (cards.getChildAt(i).getVisibility() == View.VISIBLE) return (MyDealsCard) cards.getChildAt(i);
        }
        return null;
    }

    @Test
    public void syncRunsEveryStepInOrderRetriesAndRepeats() {
        AccountTest.logIn(AccountTest.DEMO, AccountTest.DEMO_PASSWORD);
        // Right after login the latest dialog is a progress dialog, and it must be hidden once the
        // first sync is done.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waiting on both flags makes sure the first run has ended before any restart below.
        App.idleUntil("the first sync", () -> BOXService.getInstance().hasSynced() && !BOXService.getInstance().getSyncer().getIsSyncing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The tab bar splits the total: "€ 1," on the left and the cents "00" on the right.
        assertEquals("€ 1,", text(main(), R.id.tabbar_price_left));
        assertEquals("00", text(main(), R.id.tabbar_price_right));
        assertEquals(App.string(R.string.sync_finished), text(main(), R.id.statusbar_text));
        // The registration ID the toolkit holds must equal the one saved under this key in the
        // default preferences.
        assertEquals(BOXService.getInstance().getDeviceRegistrationID(), android.preference.PreferenceManager.getDefaultSharedPreferences(App.context())
                .getString("BOXSERVICE_PREFERENCE_VALUE_CLIENT_REGISTRATION_ID", null));

        Recorder recorder = new Recorder();
        // From here on events pass through the recorder, which forwards them, so the screen still
        // updates.
        BOXService.getInstance().setOnSyncerListener(recorder);
        App.offline();
        // With no network, the restarted run fails at its first step: the recorder gets only
        // "started" and "error 1001".
        BOXService.getInstance().getSyncer().restart();
        // 100 ms is enough here, as the failure comes without any webservice answer to wait for.
        App.idle(100);
        assertEquals("[started, error 1001]", recorder.events.toString());

        recorder.events.clear();
        App.online();
        // 29 s online with no events shows that the failed run is not retried before 30 s have
        // passed.
        App.idle(29000);
        assertEquals("[]", recorder.events.toString());
        // The extra second crosses the 30 s mark; the retry then runs every step in order, from
        // GetCustomerProfile down to GetFile.
        App.idle(1000);
        App.idleUntil("the retry", () -> recorder.events.contains("finished"));
        assertEquals("[started, GetCustomerProfile, GetAllLocations, SearchLocation, SearchCoupons, GetCouponRaw, GetFile, finished]", recorder.events.toString());

        // a restart while the first run's device registration is under way drops that run's answer
        recorder.events.clear();
        // A new registration ID gives the first restarted run a device registration to do, which
        // the second restart then cuts off.
        BOXService.getInstance().setDeviceRegistrationID("another-device");
        BOXService.getInstance().getSyncer().restart();
        // Both restarts come before any idling, so two "started" events arrive but only one set of
        // method events and one "finished".
        BOXService.getInstance().getSyncer().restart();
        App.idleUntil("the restarted sync", () -> recorder.events.contains("finished"));
        assertEquals("[started, started, GetCustomerProfile, GetAllLocations, SearchLocation, SearchCoupons, GetCouponRaw, GetFile, finished]", recorder.events.toString());

        // a queued row that can't be read ends the queue step, not the sync
        DatabaseHelper db = new DatabaseHelper(App.context(), "com_telnetro_brinemex_toolkit.sqlite");
        db.openDataBase();
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("method", "ShowClaim");
        // "{" is not valid JSON, so the Syncer can't parse this row's data.
        row.put("data", "{");
        // The row goes straight into the toolkit's queue table, so the Syncer finds it at its next
        // queue step.
        db.insert("queue", row);
        db.close();
        recorder.events.clear();
        BOXService.getInstance().getSyncer().restart();
        App.idleUntil("the sync past the queue", () -> recorder.events.contains("finished"));

        recorder.events.clear();
        // Ten minutes of looper time with nothing else happening must start another run on its
        // own.
        App.idle(600000);
        assertEquals("started", recorder.events.get(0));
    }

    private static void _tab(int id) {
        App.click(main(), id);
    }

    static String codes() {
        ArrayList<String> codes = new ArrayList<String>();
        ListAdapter adapter = list().getAdapter();
        // Skips position 0 as cell() does; the adapter's order is returned as a string such as
        // "[C009, C004, ...]" for tests to compare.
        for (int i = 1; i < adapter.getCount(); i++) {
            codes.add(((DealsCell) adapter.getView(i, null, list())).getCoupon().getCode());
        }
        return codes.toString();
    }

    private static android.graphics.Bitmap _image(DealsCell cell) {
        // The image arrives from a background download, so the wait passes both a drawable of
        // another type and a BitmapDrawable whose bitmap is still null.
        App.idleUntil("the image", () -> cell.getCouponImageView().getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) cell.getCouponImageView().getDrawable()).getBitmap() != null);
        return ((android.graphics.drawable.BitmapDrawable) cell.getCouponImageView().getDrawable()).getBitmap();
    }

    @Test
    public void theDealsListShowsTheLocationsCouponsAsTheirCellsSetThem() throws Exception {
        AccountTest.newCustomer(0);
        assertTrue(MainActivity.self.getVisibleFragment() instanceof DealsFragment);
        // C010 is sold out once the claim test has run
        assertEquals("[C009, C004, C005, C006, C003, C002, C001, C007]", codes().replace(", C010", ""));
        _tab(R.id.deals_segmentcontrol_2);
        assertTrue(codes().contains("C001"));
        assertFalse(codes().contains("C004"));
        _tab(R.id.deals_segmentcontrol_3);
        assertTrue(codes().contains("C002"));
        assertFalse(codes().contains("C009"));
        // Back to the first segment, so the cells below come from the full list.
        _tab(R.id.deals_segmentcontrol_1);

        DealsCell cell = cell("C003");
        assertEquals("Soep van de dag", text(cell, R.id.dealscell_title));
        assertEquals("Restaurant De Kade", text(cell, R.id.dealscell_location));
        assertTrue(text(cell, R.id.dealscell_date).contains(" " + App.string(R.string.untill) + " "));
        // The five parts make up the whole line; price_left and price_right are joined without a
        // space, giving the "€ 2,50" at the end.
        assertEquals("Van € 3,95 voor € 2,50", text(cell, R.id.dealscell_pricefromPrefix) + " " + text(cell, R.id.dealscell_pricefrom) + " "
                + text(cell, R.id.dealscell_pricefromPostfix) + " " + text(cell, R.id.dealscell_price_left) + text(cell, R.id.dealscell_price_right));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.dealscell_flag).getVisibility());
        assertEquals(App.string(R.string.scan_direct), text(cell, R.id.dealscell_button));

        cell = cell("C002");
        assertEquals("Restaurant De Kade en Koffiebar Perron", text(cell, R.id.dealscell_location));
        assertEquals("2 + 1 Gratis", text(cell, R.id.dealscell_pricefromPostfix) + " " + text(cell, R.id.dealscell_price_left));
        cell = cell("C004");
        assertEquals("Korting 25%", text(cell, R.id.dealscell_pricefromPrefix) + " " + text(cell, R.id.dealscell_price_left) + text(cell, R.id.dealscell_price_right));
        cell = cell("C005");
        assertEquals("Korting € 1,00", text(cell, R.id.dealscell_pricefromPrefix) + " " + text(cell, R.id.dealscell_price_left) + text(cell, R.id.dealscell_price_right));
        assertEquals(View.GONE, cell.findViewById(R.id.dealscell_flag).getVisibility());
        cell = cell("C006");
        assertEquals("Nu voor € 1,95", text(cell, R.id.dealscell_pricefromPrefix) + " " + text(cell, R.id.dealscell_price_left) + text(cell, R.id.dealscell_price_right));
        // At pixel (5, 5) red must exceed blue by more than 100, which shows the available
        // coupon's image in full colour.
        int orange = _image(cell).getPixel(5, 5);
        assertTrue(android.graphics.Color.red(orange) > android.graphics.Color.blue(orange) + 100);

        cell = cell("C007");
        assertEquals("Slechts € 0,95", text(cell, R.id.dealscell_pricefromPrefix) + " " + text(cell, R.id.dealscell_price_left) + text(cell, R.id.dealscell_price_right));
        // For the cleared coupon the button shows the cleared text and is disabled, and at the
        // same pixel red equals blue, so the image is grey.
        assertEquals(App.string(R.string.coupon_cleared), text(cell, R.id.dealscell_button));
        assertFalse(cell.findViewById(R.id.dealscell_button).isEnabled());
        int grey = _image(cell).getPixel(5, 5);
        assertEquals(android.graphics.Color.red(grey), android.graphics.Color.blue(grey));
    }

    @Test
    public void anImageIsDownloadedAgainOnlyWhenTheWebsitesCopyIsNewer() throws Exception {
        AccountTest.logIn(AccountTest.DEMO, AccountTest.DEMO_PASSWORD);
        App.idleUntil("the first sync", () -> BOXService.getInstance().hasSynced() && !BOXService.getInstance().getSyncer().getIsSyncing());
        // The cache file's name is the MD5 of the method name and its JSON arguments joined by
        // "-", plus ".boxcache", which picks out the one download of c006.png.
        java.io.File cached = new java.io.File(App.context().getCacheDir(),
                com.telnetro.crypto.CommonCrypto.MD5("GetFile-{\"Filename\":\"c006.png\"}") + ".boxcache");
        assertTrue(cached.exists());

        // The time is rounded down to whole seconds, since file systems may keep modification
        // times only to the second, then set a day ahead so the local copy is newer than the
        // website's.
        long future = System.currentTimeMillis() / 1000 * 1000 + 86400000L;
        cached.setLastModified(future);
        _syncAgain();
        // An unchanged time shows that the file was not downloaded again.
        assertEquals(future, cached.lastModified());

        // 1000000 ms after the epoch makes the local copy older than the website's, so the sync
        // must rewrite it.
        cached.setLastModified(1000000L);
        _syncAgain();
        assertTrue(cached.lastModified() > 1000000L);
    }

    private static void _syncAgain() {
        // A fresh recorder, so the "finished" waited for belongs to this run and not to an earlier
        // one.
        Recorder recorder = new Recorder();
        BOXService.getInstance().setOnSyncerListener(recorder);
        BOXService.getInstance().getSyncer().restart();
        App.idleUntil("the sync", () -> recorder.events.contains("finished"));
    }

    @Test
    public void aLocationWithoutCouponsShowsNoDeals() throws Exception {
        AccountTest.newCustomer(2);
        assertEquals(View.VISIBLE, MainActivity.self.findViewById(R.id.deals_nodeals).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    /** Claims the coupon through its cell and waits for My Deals. */
    static void claim(String code) {
        App.click(cell(code), R.id.dealscell_button);
        // Waits for both the fragment and a visible card, since the switch to My Deals comes only
        // after the claim's webservice answer.
        App.idleUntil("My Deals", () -> MainActivity.self.getVisibleFragment() instanceof MyDealsFragment && shownCard() != null);
    }

    @Test
    public void claimingAddsTheDealAndOpensItInMyDeals() throws Exception {
        AccountTest.newCustomer(0);
        DealsCell cell = cell("C006");
        App.click(cell, R.id.dealscell_button);
        App.idleUntil("My Deals", () -> MainActivity.self.getVisibleFragment() instanceof MyDealsFragment && shownCard() != null);
        // The cell taken before the claim is updated in place to show the added state.
        assertEquals(App.string(R.string.coupon_added), text(cell, R.id.dealscell_button));
        assertEquals("C006", shownCard().getCoupon().getCode());
        // The barcode value is twelve digits beginning with "000016".
        assertTrue(shownCard().getCoupon().getBarcodeValue().matches("000016\\d{6}"));
        assertEquals("1", text(main(), R.id.tabbar_mydeals_badge));
    }

    @Test
    public void claimingShowsTheLimitAndTheNetworkErrors() throws Exception {
        AccountTest.newCustomer(0);
        // Another customer claims C010 first, so this customer's claim must be refused with the
        // limit message.
        App.claimElsewhere("collega@example.com", "geheim2", "C010");
        App.click(cell("C010"), R.id.dealscell_button);
        App.idleUntil("an error", () -> App.alert() != null);
        assertEquals(App.string(R.string.error_limitreached), App.alert());

        // Clears the recorded dialogs so that App.alert can't return the first alert again.
        ShadowDialog.reset();
        App.offline();
        App.click(cell("C006"), R.id.dealscell_button);
        App.idleUntil("an error", () -> App.alert() != null);
        assertEquals(App.string(R.string.error_nonetwork), App.alert());
    }

    @Test
    public void aClaimedDealOpensThroughTheQueuedShowClaim() throws Exception {
        AccountTest.logIn(AccountTest.DEMO, AccountTest.DEMO_PASSWORD);
        App.idleUntil("the first sync", () -> BOXService.getInstance().hasSynced() && !BOXService.getInstance().getSyncer().getIsSyncing());
        DealsCell cell = cell("C002");
        assertEquals(App.string(R.string.scan_direct), text(cell, R.id.dealscell_button));
        App.click(cell, R.id.dealscell_button);
        App.idleUntil("My Deals", () -> MainActivity.self.getVisibleFragment() instanceof MyDealsFragment && shownCard() != null);
        assertEquals("C002", shownCard().getCoupon().getCode());
        // The claim leaves one row in the queue; the next sync sends it, empties the queue and
        // marks C002 as claimed and visible in the cache.
        assertEquals(1, queued());

        _syncAgain();
        assertEquals(0, queued());
        assertTrue(BOXService.getInstance().getCachedCoupons().stream().anyMatch(c -> c.getCode().equals("C002") && c.getClaimed() && c.getVisible()));
    }

    /** The text of the QR code that the view draws. */
    private static String _decode(View barcode) throws Exception {
        // Draws the view into an offscreen ARGB bitmap at its laid-out size; a zero width or
        // height would make createBitmap throw.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(barcode.getWidth(), barcode.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        barcode.draw(new android.graphics.Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // RGBLuminanceSource reads the packed ARGB ints and HybridBinarizer thresholds them for
        // MultiFormatReader, which throws when it finds no code.
        com.google.zxing.LuminanceSource source = new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source))).getText();
    }

    /** Drags the card from (250, 200) through moveX and lets go at upX, both at height y. */
    private static void _drag(View card, int moveX, int upX, int y) {
        long t = android.os.SystemClock.uptimeMillis();
        // All three events share the down time t, with move and up 50 ms apart, so the gesture's
        // speed depends only on the distances given.
        card.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 250, 200, 0));
        card.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, moveX, y, 0));
        card.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, upX, y, 0));
        // 600 ms lets the card's snap-back or slide finish before the caller reads the shown card.
        App.idle(600);
    }

    private static String _next(int button) {
        App.click(main(), button);
        App.idle(600);
        return shownCard().getCoupon().getCode();
    }

    @Test
    public void myDealsCyclesTheClaimsAndEnlargesAndSharesTheBarcode() throws Exception {
        AccountTest.newCustomer(0);
        claim("C006");
        App.click(main(), R.id.tabbar_deals);
        App.idleUntil("the deals", () -> MainActivity.self.getVisibleFragment() instanceof DealsFragment && list() != null);
        claim("C001");
        App.idle(600);
        assertEquals("2", text(main(), R.id.tabbar_mydeals_badge));
        assertEquals("C001", shownCard().getCoupon().getCode());
        // With two claims the right arrow shows; the arrows cycle through the claims and wrap
        // around, so C006, C001 and back.
        assertEquals(View.VISIBLE, MainActivity.self.findViewById(R.id.mydeals_button_right).getVisibility());
        assertEquals("C006", _next(R.id.mydeals_button_right));
        assertEquals("C001", _next(R.id.mydeals_button_right));
        assertEquals("C006", _next(R.id.mydeals_button_left));

        // a short drag snaps back and hides the card prepared behind it
        MyDealsCard card = shownCard();
        // A 20 px drag, from 250 to 230, is too short to turn the card.
        _drag(card, 230, 230, 200);
        ViewGroup cards = MainActivity.self.findViewById(R.id.mydeals_container);
        assertEquals(1, java.util.stream.IntStream.range(0, cards.getChildCount()).filter(i -> cards.getChildAt(i).getVisibility() == View.VISIBLE).count());
        assertEquals("C006", shownCard().getCoupon().getCode());

        // A drag of 200 px to the left, released at x 50, turns to the other claim, C001.
        _drag(card, 150, 50, 205);
        assertEquals("C001", shownCard().getCoupon().getCode());

        card = shownCard();
        View barcode = card.findViewById(R.id.barcodeview);
        assertEquals(card.getCoupon().getBarcodeValue(), _decode(barcode));
        assertTrue(card.getCoupon().getBarcodeValue().startsWith("000011"));
        assertTrue(barcode.performClick());
        // A click enlarges the barcode: MainActivity records the card, and the barcode's parent is
        // moved into the main frame layout.
        assertEquals(card, MainActivity.self.enlargeMyDealsBarcodeViewCard);
        assertEquals(MainActivity.self.getMainFrameLayout(), ((View) barcode.getParent()).getParent());
        // The enlarged barcode is laid out at 640 × 640 by hand, as no layout pass runs here, and
        // it must still decode.
        barcode.layout(0, 0, 640, 640);
        assertEquals(card.getCoupon().getBarcodeValue(), _decode(barcode));
        // A second click shrinks it back into the card's container; after a third click, the back
        // press must restore it too.
        assertTrue(barcode.performClick());
        assertEquals(null, MainActivity.self.enlargeMyDealsBarcodeViewCard);
        assertEquals(card.findViewById(R.id.mydealcard_barcode_container), barcode.getParent());
        assertTrue(barcode.performClick());
        MainActivity.self.onBackPressed();
        assertEquals(card.findViewById(R.id.mydealcard_barcode_container), barcode.getParent());

        App.click(card, R.id.dealscard_share_button);
        // Sharing goes through a chooser that wraps an ACTION_SEND intent, whose text ends with a
        // link carrying the coupon's code.
        Intent chooser = shadowOf(MainActivity.self).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://shop.example/en/?ogcode=C001"));

        // scrolling the card's text leaves the side menu's swipe from the edge working
        _drag(card, 250, 250, 100);
        View menu = MainActivity.self.getSlidingMenu(), edge = MainActivity.self.findViewById(R.id.mydeals_button_right);
        int[] from = new int[2], to = new int[2];
        menu.getLocationInWindow(from);
        edge.getLocationInWindow(to);
        // Turns the right arrow's centre into the sliding menu's coordinates, since the touch
        // events are sent to the menu.
        float x = to[0] - from[0] + edge.getWidth() / 2, y = to[1] - from[1] + edge.getHeight() / 2;
        long t = android.os.SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // A 100 px move to the left from that edge must open the side panel, leaving its items
        // shown.
        menu.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x - 100, y, 0));
        assertTrue(MainActivity.self.findViewById(R.id.sidepanel_items).isShown());
    }
}
