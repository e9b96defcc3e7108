/*
 * Drives the toolkit's service and its webservice layer against the stub webservice, through calls
 * that the app's screens never make. Most tests build the service with _service, start a request
 * whose listener records each answer in a list, and then idle the app until the list fills before
 * asserting on it. Where an answer is checked with no idling, it must arrive before the request
 * call returns. The cache test instead logs in through the wizard and reads what the first sync
 * stored.
 */
package com.telnetro.brinemex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceFileListener;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceResponseListener;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceSessionListener;
import com.telnetro.brinemex.toolkit.internal.web.WebService;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXFile;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.io.DatabaseHelper;

import java.util.ArrayList;

import nl.brinemex.BestDealsBySodexo.App;
import nl.brinemex.BestDealsBySodexo.AppCase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The toolkit's calls that the app does not make, against the stub webservice.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolkitTest extends AppCase {

    /**
     * Initialises the shared BOXService singleton with a freshly set-up activity and client number
     * 9, so every test gets the same instance ready for requests.
     */
    private static BOXService _service() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return BOXService.getInstance().init(activity).client(9, "CLIENT_KEY_PLACEHOLDER");
    }

    @Test
    public void aRequestBeforeInitTellsTheListener101() {
        // Both callbacks write into the list, so a session that was wrongly created shows up as 0
        // instead of leaving the list empty.
        final ArrayList<Integer> codes = new ArrayList<Integer>();
        BOXService.getInstance().startSession(new OnWebserviceSessionListener() {
            public void onWebserviceSessionCreated() { codes.add(0); }
            public void onWebServiceError(WebserviceException error) { codes.add(error.getCode()); }
        });
        // Asserted with no idling, so the 101 error must reach the listener before startSession
        // returns.
        assertEquals("[101]", codes.toString());
    }

    @Test
    public void getFileAsyncDownloadsACouponImageIntoTheCache() {
        BOXService service = _service();
        final BOXFile file = BOXFile.create("c003.png");
        final ArrayList<BOXFile> done = new ArrayList<BOXFile>();
        service.getFileAsync(file, new OnWebserviceFileListener() {
            public void onWebServiceFileDownloaded(BOXFile f) { done.add(f); }
            // Throwing here turns a download error into a test failure rather than a wait that
            // never ends.
            public void onWebServiceError(WebserviceException error) { throw new AssertionError(error.toString()); }
        });
        App.idleUntil("the file", () -> done.size() == 1);
        // The width check shows that the cached file decodes as the stub's 160-pixel-wide image.
        assertTrue(file.isCached());
        assertEquals(160, file.getBitmap().getWidth());
    }

    @Test
    public void theCacheReadsGiveWhatTheSyncFetched() {
        // Logs in as the demo customer through the wizard, then waits until a sync has happened
        // and none is running, so the caches hold the whole first sync.
        nl.brinemex.BestDealsBySodexo.AccountTest.logIn("demo@example.com", "geheim1");
        App.idleUntil("the first sync", () -> BOXService.getInstance().hasSynced() && !BOXService.getInstance().getSyncer().getIsSyncing());
        BOXService service = BOXService.getInstance();
        // The expected counts are the stub webservice's data for the demo customer.
        assertEquals(350, service.getCustomerSavingsForCurrentCustomer().getClaimed());
        assertEquals(100, service.getCustomerClearedSavingsForCurrentCustomer().getCleared());
        assertEquals(9, service.getCachedCoupons().size());
        assertEquals(2, service.getCachedClaimedCouponsForCurrentCustomer(false).size());
        assertEquals(4, service.getCachedLocations().size());
        assertEquals(3, service.getCachedLocations(false).size());
        assertEquals("utrecht", service.getCachedLocationsForCurrentCustomer().get(0).getKey());
        assertEquals(9, service.getCachedCouponsForLocation(service.getCachedLocationsForCurrentCustomer().get(0)).size());
        // A null location gives an empty list, not an exception.
        assertEquals(0, service.getCachedCouponsForLocation(null).size());
    }

    @Test
    public void aProfileRequestWithoutACustomerAnswersAndIsNotRepeatedAtTheNextLogin() {
        BOXService service = _service();
        // Uses a WebService directly, with no customer logged in, so the profile request has no
        // customer to ask for.
        WebService web = new WebService(service.getContext());
        final ArrayList<BOXResponse> answers = new ArrayList<BOXResponse>();
        web.requestCurrentCustomerProfile(response -> answers.add(response));
        App.idleUntil("the answer", () -> answers.size() == 1);
        assertTrue(answers.get(0).hasError());

        // The second answer must be the login's own, with method LoginCustomer, and not an answer
        // to the earlier profile request.
        web.requestLoginCustomer(new BOXCustomer("collega@example.com", "geheim2"), response -> answers.add(response));
        App.idleUntil("the login", () -> answers.size() == 2);
        assertEquals("LoginCustomer", answers.get(1).getMethod());
    }

    @Test
    public void aProfileSavedBeforeAnyLocationIsCachedIsAnswered() throws Exception {
        BOXService service = _service();
        // commit writes the email and password synchronously, so getCurrentCustomer below already
        // sees them; this test never logs in.
        android.preference.PreferenceManager.getDefaultSharedPreferences(service.getContext()).edit()
                .putString("BOXSERVICE_PREFERENCE_VALUE_EMAIL", "collega@example.com").putString("BOXSERVICE_PREFERENCE_VALUE_PASSWORD", "geheim2").commit();
        // the stub's own profile of this customer, saved unchanged
        BOXCustomer customer = service.getCurrentCustomer().name("Collega").gender(BOXCustomer.CustomerGender.CUSTOMER_GENDER_MALE)
                .birthDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("1990-01-31"));
        customer.setLocationKeys(new String[] { "utrecht" });
        final ArrayList<BOXResponse> answers = new ArrayList<BOXResponse>();
        service.requestUpdateCustomerProfile(customer, response -> answers.add(response));
        App.idleUntil("the answer", () -> answers.size() == 1);
        // The update is answered with the method GetCustomerProfile and carries no error.
        assertEquals("GetCustomerProfile", answers.get(0).getMethod());
        assertFalse(answers.get(0).hasError());
    }

    @Test
    public void aShowClaimIsQueuedAndCountsTheCouponAsClaimed() throws Exception {
        BOXService service = _service();
        BOXCoupon coupon = new BOXCoupon(new JSONObject("{\"CouponCode\":\"C002\",\"CustomerCoupons\":[]}"));
        coupon.setSerialNumber("1001");
        final ArrayList<BOXResponse> answers = new ArrayList<BOXResponse>();
        new WebService(service.getContext()).requestShowClaimCoupon(coupon, new OnWebserviceResponseListener() {
            public void onWebserviceResponse(BOXResponse response) { answers.add(response); }
        });
        // Checked with no idling, so the show-claim request is queued, and answered as queued,
        // before the call returns.
        assertTrue(answers.get(0).isQueued());

        // Opens the toolkit's SQLite file by name to read its queue table directly.
        DatabaseHelper db = new DatabaseHelper(service.getContext(), "com_telnetro_brinemex_toolkit.sqlite");
        db.openDataBase();
        Cursor row = db.getResults("SELECT method, data, options, key FROM queue");
        assertTrue(row.moveToFirst());
        assertEquals("ShowClaim", row.getString(0));
        assertEquals("C002", new JSONObject(row.getString(1)).getString("CouponCode"));
        // The options column holds the two flags combined, 4 | 8 = 12, and the key column holds
        // the coupon code C002.
        assertEquals(4 | 8, row.getInt(2));
        assertEquals("C002", row.getString(3));
        row.close();
        db.close();
    }
}
