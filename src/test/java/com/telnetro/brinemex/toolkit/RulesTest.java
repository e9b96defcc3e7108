/*
 * Checks ModelFactory, CacheHelper, BOXCoupon, BOXCouponDiscount, BOXResponse, AppHelper and
 * StringUtils against inline JSON on Robolectric's application context. ModelFactory reads coupons
 * from what CacheHelper stored, so the coupon test writes its cache entry first.
 */
package com.telnetro.brinemex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnetro.brinemex.toolkit.internal.helpers.CacheHelper;
import com.telnetro.brinemex.toolkit.internal.helpers.ModelFactory;
import com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXCouponDiscount;
import com.telnetro.brinemex.toolkit.models.BOXCouponDiscount.DiscountType;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.crypto.CommonCrypto;
import com.telnetro.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import nl.brinemex.BestDealsBySodexo.helpers.AppHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the jobs: how the toolkit reads locations, coupons, discounts and answers, names
 * its cache files, and how prices and names are written.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context _context = RuntimeEnvironment.getApplication();

    private static String _keys(ArrayList<BOXLocation> locations) {
        ArrayList<String> keys = new ArrayList<String>();
        for (BOXLocation l : locations) keys.add(l.getKey());
        return keys.toString();
    }

    @Test
    public void locationsAreParsedWithTheirSublocationsKeysAndNames() throws Exception {
        // Two top-level locations: b is public, with subs z and n and attributes P1 and P2; a is
        // not public and has its own ids and stores.
        JSONObject all = new JSONObject("{"
                + "\"b\":{\"public\":true,\"name\":\"Stad\",\"attributes\":{\"value1\":\"P1\",\"value2\":\"P2\"},"
                + "  \"subs\":{\"z\":{\"name\":\"Zuid\",\"ids\":[3],\"stores\":{\"3\":\"Zuidkantine\"}},\"n\":{\"name\":\"Noord\",\"ids\":[1,2],\"stores\":{}}}},"
                + "\"a\":{\"public\":false,\"name\":\"Kantoor\",\"ids\":[9],\"stores\":{\"9\":\"Kantine\",\"x\":\"geen id\"},\"attributes\":{\"value1\":\"Q1\"}}}");
        ModelFactory factory = new ModelFactory(_context);
        // Flattened, b gives way to its subs, keyed b_n and b_z, with n first though the JSON
        // lists z first; a has no subs and stays itself.
        assertEquals("[b_n, b_z, a]", _keys(factory.parseLocations(new BOXResponse(all, "GetAllLocations"), true)));
        ArrayList<BOXLocation> top = factory.parseLocations(new BOXResponse(all, "GetAllLocations"), false);
        assertEquals("[b, a]", _keys(top));

        BOXLocation city = top.get(0), north = city.getSubLocations().get(0);
        // The parent's ids gather its subs' ids in JSON order, z's 3 before n's 1 and 2, unlike
        // the order of the sub list.
        assertEquals("[3, 1, 2]", Arrays.toString(city.getIds()));
        // A sub's name adds the parent's name in parentheses, while its short name is its own; it
        // takes the parent's attributes and public flag.
        assertEquals("Noord (Stad)", north.getName());
        assertEquals("Noord", north.getShortName());
        assertEquals("P1", north.getValue1());
        assertEquals("P2", north.getValue2());
        assertTrue(north.getPublicVisible());

        BOXLocation office = top.get(1);
        assertFalse(office.getPublicVisible());
        assertEquals("Q1", office.getValue1());
        assertNull(office.getValue2());
        // Only the store under "9", one of the location's ids, is kept; the store under "x" is
        // dropped.
        assertEquals(1, office.getRetailerStores().size());
        assertEquals("Kantine", office.getRetailerStores().get(0).getName());
        // A location without "public" parses to null instead of failing, and a response with no
        // JSON gives an empty list.
        assertNull(factory.parseLocation(new JSONObject("{\"name\":\"zonder public\",\"ids\":[4]}"), "broken"));
        assertEquals(0, factory.parseLocations(new BOXResponse(null, "GetAllLocations"), true).size());
    }

    /**
     * Builds one coupon entry that expires at UTC midnight of the given day; own holds its
     * CustomerCoupons entries.
     */
    private static String _coupon(String code, String title, String expire, int left, String own) {
        return "{\"CouponCode\":\"" + code + "\",\"CouponTitle\":\"" + title + "\",\"ExpireDate\":\"" + expire + "T00:00:00Z\","
                + "\"CouponsLeft\":" + left + ",\"CustomerCoupons\":[" + own + "]}";
    }

    @Test
    public void cachedCouponsComeHiddenFirstThenByLaterExpiryAndTitleWithClearedLast() throws Exception {
        // X1 has none left, X2 has a claimed customer coupon, X3 and X4 share an expiry with
        // titles B and A, and X5 expires later than X2 to X4.
        String coupons = "[" + _coupon("X1", "Op", "2099-12-31", 0, "") + ","
                + _coupon("X2", "Mijn", "2099-01-01", 5, "{\"CouponCode\":\"X2\",\"SerialNumber\":\"1\",\"BarcodeRaw\":\"9\",\"Visible\":true}") + ","
                + _coupon("X3", "B", "2099-06-01", 5, "") + ","
                + _coupon("X4", "A", "2099-06-01", 5, "") + ","
                + _coupon("X5", "Z", "2099-07-01", 5, "") + "]";
        new CacheHelper(_context).writeToCache(new BOXResponse(new JSONObject("{\"Result\":{\"Coupons\":" + coupons + "}}"), "SearchCoupons", 200));
        ModelFactory factory = new ModelFactory(_context);

        ArrayList<String> codes = new ArrayList<String>();
        for (BOXCoupon c : factory.getCoupons()) codes.add(c.getCode());
        // X1 sorts last though it expires latest, since it has none left; the rest go by later
        // expiry, with X4 before X3 by title; getCoupons(true) keeps only X2.
        assertEquals("[X5, X4, X3, X2, X1]", codes.toString());
        assertEquals(1, factory.getCoupons(true).size());
        assertEquals("X2", factory.getCoupons(true).get(0).getCode());
    }

    private static long _utc(String time) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(time).getTime();
    }

    @Test
    public void aCouponsDatesAreAmsterdamTimesAndItsClaimNeedsSerialCodeAndBarcode() throws Exception {
        BOXCoupon coupon = new BOXCoupon(new JSONObject("{\"CouponCode\":\"K\",\"CouponTitle\":\"Café & Bar/Shop\","
                + "\"StartValidityDate\":\"2026-03-05T00:00:00Z\",\"ExpireDate\":\"2026-07-07T00:00:00Z\",\"CouponsLeft\":3,"
                + "\"Attributes\":{\"StartTime\":\"14:00:00\",\"EndTime\":\"20:30:00\",\"PromotionType\":\"social\"},"
                + "\"CustomerCoupons\":[{\"SerialNumber\":\"7\",\"CouponCode\":\"K\",\"BarcodeRaw\":\"123\",\"Visible\":true}]}"));
        // A winter day at 14:00 Amsterdam time is 13:00 UTC, and the end, a summer day at 20:30,
        // is 18:30 UTC.
        assertEquals(_utc("2026-03-05 13:00"), coupon.getStartDate().getTime());
        assertEquals(_utc("2026-07-07 18:30"), coupon.getEndDate().getTime());
        // Expired, it can't be claimed, yet it counts as claimed and visible, because its customer
        // coupon has a serial number, a code and a barcode.
        assertTrue(coupon.getIsExpired());
        assertFalse(coupon.getCanClaim());
        assertTrue(coupon.getClaimed());
        assertTrue(coupon.getVisible());
        assertEquals("123", coupon.getBarcodeValue());
        // "social" maps to the social-deal type; in the title, accents and case go and each run of
        // other characters becomes one hyphen.
        assertEquals(BOXCoupon.PromotionType.PROMOTION_TYPE_SOCIALDEAL, coupon.getPromotionType());
        assertEquals("cafe-bar-shop", coupon.getURLSafeTitle());

        BOXCoupon other = new BOXCoupon(new JSONObject("{\"CouponCode\":\"L\",\"ExpireDate\":\"2099-01-01T00:00:00Z\","
                + "\"StartValidityDate\":\"2020-01-01T00:00:00Z\",\"CouponsLeft\":0,\"Attributes\":{\"StartTime\":\"00:00:00\",\"EndTime\":\"10:00:00\",\"PromotionType\":\"other\"},"
                + "\"CustomerCoupons\":[{\"SerialNumber\":\"8\",\"CouponCode\":\"L\",\"Visible\":true}]}"));
        // Without BarcodeRaw the customer coupon is not claimed; with none left the coupon is
        // cleared and, despite Visible true, not visible.
        assertFalse(other.getClaimed());
        assertTrue(other.isCleared());
        assertFalse(other.getVisible());
        // Not expired, yet not claimable with none left; an unknown promotion type reads as
        // regular.
        assertFalse(other.getIsExpired());
        assertFalse(other.getCanClaim());
        assertEquals(BOXCoupon.PromotionType.PROMOTION_TYPE_REGULAR, other.getPromotionType());

        BOXCoupon undated = new BOXCoupon(new JSONObject("{\"CouponCode\":\"M\",\"CouponsLeft\":2,\"CustomerCoupons\":[]}"));
        // Without dates a coupon can't be claimed even with coupons left, and it has 0 seconds to
        // expire.
        assertFalse(undated.getCanClaim());
        assertEquals(0, undated.getTimeToExpireInSeconds());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), WebserviceHelper.getJsonPresentationOfCurrentDate());
    }

    /**
     * Reads a coupon's discount for a location whose value1 and value2 are P1 and P2, the
     * attribute keys the prices sit under.
     */
    private static BOXCouponDiscount _discount(String attributes) throws Exception {
        BOXLocation location = new BOXLocation("l").value1("P1").value2("P2");
        return new BOXCoupon(new JSONObject("{\"Attributes\":" + attributes + ",\"CustomerCoupons\":[]}")).getDiscount(location);
    }

    @Test
    public void aDiscountReadsItsPricesUnderTheLocationsKeys() throws Exception {
        // from-to takes P1 as the original price and P2 as the discount price, as ints: 395 and
        // 250; the other forms' fields stay 0 or null.
        BOXCouponDiscount fromTo = _discount("{\"DiscountForm\":\"from-to\",\"P1\":\"395\",\"P2\":\"250\"}");
        assertEquals(DiscountType.TYPE_FROMTO, fromTo.getDiscountType());
        assertEquals(395, fromTo.getOriginalPrice());
        assertEquals(250, fromTo.getDiscountPrice());
        assertEquals(0, fromTo.getPercentage());
        assertNull(fromTo.getXPlusY());

        // pctdiscount reads P1 as the percentage even with P2 empty; xplusy returns P1 as text; an
        // unknown form such as half gives TYPE_NONE.
        assertEquals(25, _discount("{\"DiscountForm\":\"pctdiscount\",\"P1\":\"25\",\"P2\":\"\"}").getPercentage());
        assertEquals("2", _discount("{\"DiscountForm\":\"xplusy\",\"P1\":\"2\",\"P2\":\"1\"}").getXPlusY());
        assertEquals(DiscountType.TYPE_NONE, _discount("{\"DiscountForm\":\"half\",\"P1\":\"1\",\"P2\":\"1\"}").getDiscountType());

        // With P1 missing, value2's raw text is still available and the original price falls back
        // to 0.
        BOXCouponDiscount missing = _discount("{\"DiscountForm\":\"now\",\"P2\":\"250\"}");
        assertEquals(DiscountType.TYPE_NOW, missing.getDiscountType());
        assertEquals("250", missing.getLocationValue2());
        assertEquals(0, missing.getOriginalPrice());
    }

    @Test
    public void cacheFilesAreNamedByMethodAndSortedRequestWithoutSessionValues() throws Exception {
        // Cache file names are the MD5 of a key built per method, plus .boxcache, in the context's
        // cache folder.
        CacheHelper cache = new CacheHelper(_context);
        JSONObject request = new JSONObject("{\"SerialNumber\":\"7\",\"CouponCode\":\"C1\",\"SessionTicket\":\"t\",\"ClientValidation\":{\"ClientID\":9}}");
        cache.writeToCache(new BOXResponse(new JSONObject("{\"Result\":\"123\"}"), "GetCouponRaw", 200), request);
        // For GetCouponRaw the key is the method, a hyphen, and the request's fields sorted by
        // name as name=value pairs, with SessionTicket and ClientValidation left out; so a lookup
        // with only the two other fields finds the same file.
        File named = new File(_context.getCacheDir(), CommonCrypto.MD5("GetCouponRaw-CouponCode=C1,SerialNumber=7") + ".boxcache");
        assertTrue(named.exists());
        assertEquals("123", cache.getCache("GetCouponRaw", WebserviceHelper.getJsonObject("CouponCode", "C1", "SerialNumber", "7")).getJSONObject().getString("Result"));

        cache.writeToCache(new BOXResponse(new JSONObject("{\"ids\":[1]}"), "SearchLocation", 200), WebserviceHelper.getJsonObject("StoreKey", "HQ"));
        // SearchLocation keys on the request's JSON text instead.
        assertTrue(new File(_context.getCacheDir(), CommonCrypto.MD5("SearchLocation-{\"StoreKey\":\"HQ\"}") + ".boxcache").exists());
        cache.writeToCache(new BOXResponse(new JSONObject("{\"Result\":{}}"), "SearchCoupons", 200), request);
        // SearchCoupons ignores the request: its key is the method name alone.
        assertTrue(new File(_context.getCacheDir(), CommonCrypto.MD5("SearchCoupons") + ".boxcache").exists());

        cache.writeToCache(new BOXResponse(new JSONObject("{\"Result\":{}}"), "LoginCustomer", 200));
        cache.writeToCache(new BOXResponse(new JSONObject("{\"Fault\":{\"Code\":402,\"Message\":\"m\"}}"), "GetCustomerProfile", 400));
        // LoginCustomer answers, and faulted answers such as this one with status 400, are not
        // cached.
        assertNull(cache.getCache("LoginCustomer"));
        assertNull(cache.getCache("GetCustomerProfile"));

        File other = new File(_context.getCacheDir(), "other.txt");
        other.createNewFile();
        cache.clearCache();
        // clearCache removes the .boxcache files, while other files in the folder stay.
        assertEquals("[other.txt]", Arrays.toString(_context.getCacheDir().list()));
    }

    @Test
    public void answersCarryTheirFaultOrAreQueued() throws Exception {
        // A fault's code is read from the body, and its message gets the argument appended in
        // parentheses.
        BOXResponse fault = new BOXResponse(new JSONObject("{\"Fault\":{\"Code\":411,\"Message\":\"In gebruik\",\"Argument\":\"Email\"}}"), "CreateCustomer", 400);
        assertEquals(411, fault.getError().getCode());
        assertEquals("In gebruik (Email)", fault.getError().getMessage());
        // Without a body, the given status becomes the code; an empty body with status 500 gets
        // 1002.
        assertEquals(1003, new BOXResponse(null, "LoginCustomer", 1003).getError().getCode());
        assertEquals(1002, new BOXResponse(new JSONObject("{}"), "LoginCustomer", 500).getError().getCode());
        // Result "queued" marks the answer as queued; the unquoted key is accepted by org.json's
        // lenient parser.
        assertTrue(new BOXResponse(new JSONObject("{Result:\"queued\"}"), "ShowClaim", 200).isQueued());
        assertFalse(new BOXResponse(new JSONObject("{\"Result\":true}"), "ShowClaim", 200).isQueued());
    }

    @Test
    public void pricesAreEurosWithTwoCentDigits() {
        // Amounts are cents, written with a decimal comma after the euro sign and a space; below
        // one euro a leading 0 is kept.
        assertEquals("\u20ac 12,05", AppHelper.getPrice(1205));
        assertEquals("\u20ac 0,95", AppHelper.getPrice(95));
        assertEquals("\u20ac 3,00", AppHelper.getPrice(300));
    }

    @Test
    public void emailsAreCheckedAndNamesJoinedWithTheLastSeparator() {
        // An address without a dotted domain fails the platform pattern; null fails the emptiness
        // check before any matching.
        assertTrue(StringUtils.isValidEmail("tess@example.com"));
        assertFalse(StringUtils.isValidEmail("tess@example"));
        assertFalse(StringUtils.isValidEmail(null));
        assertEquals("", StringUtils.specialJoin(new ArrayList<String>(), ", ", " en "));
        assertEquals("a", StringUtils.specialJoin(new ArrayList<String>(Arrays.asList("a")), ", ", " en "));
        assertEquals("a en b", StringUtils.specialJoin(new ArrayList<String>(Arrays.asList("a", "b")), ", ", " en "));
        assertEquals("a, b en c", StringUtils.specialJoin(new ArrayList<String>(Arrays.asList("a", "b", "c")), ", ", " en "));
    }
}
