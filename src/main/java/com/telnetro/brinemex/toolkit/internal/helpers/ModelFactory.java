/*
 * Builds model objects from responses already held in the local cache rather than from the
 * network. Coupons come from the cached "SearchCoupons" result and are enriched from cached claim
 * and show-claim responses and from a local SQLite queue table, then filtered and sorted.
 * Locations are parsed from cached location responses into trees whose parents gather their
 * sublocations' company ids, and these trees can be flattened into the sublocations. Every lookup
 * relies on CacheHelper building the same name for the same method and request, so the request
 * objects built here must match those used when the entries were written.
 */
package com.telnetro.brinemex.toolkit.internal.helpers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXCustomerSavings;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.io.DatabaseHelper;
import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelFactory  {

    private Context _context;
    /**
     * Single cache reader through which every lookup in this class goes.
     */
    private CacheHelper _cacheHelper;

    public ModelFactory (Context context) {
        this._context = context;
        this._cacheHelper = new CacheHelper(context);
    }

    public ArrayList<BOXCoupon> getCoupons () {
        return this.getCoupons(false);
    }

    public ArrayList<BOXCoupon> getCoupons (boolean onlyShowClaimed) {
        return this.getCoupons(onlyShowClaimed, true);
    }

    /**
     * Reads only the cache and the local database. When no search is cached the list is empty, and
     * any later failure returns whatever was gathered so far, still sorted.
     */
    public ArrayList<BOXCoupon> getCoupons (boolean onlyShowClaimed, boolean onlyShowVisible) {
        ArrayList<BOXCoupon> coupons = new ArrayList<BOXCoupon>();

        try {

            // Holds the coupon codes queued under "ShowClaim" in the queue table; they serve below
            // as the last way to mark a coupon claimed and visible.
            ArrayList<String> queuedClaimedCoupons = new ArrayList<String>();

            DatabaseHelper db = new DatabaseHelper(this._context, "com_telnetro_brinemex_toolkit.sqlite");
            try {
              db.openDataBase();

              Cursor res = db.getResults("SELECT * FROM queue WHERE method=\"ShowClaim\"");
              int keyColumnIndex = res.getColumnIndex("key");

              res.moveToFirst();
              while(res.isAfterLast() == false) {
                  queuedClaimedCoupons.add(res.getString(keyColumnIndex));
                  res.moveToNext();
              }
              res.close();
              db.close();
            } catch (Exception e) {
              Log.e("boxplosivetoolkit", "db getCoupons error: " + e.toString());
              e.printStackTrace();
            }

            // The cache name for "SearchCoupons" ignores request parameters, so there is a single
            // cached search entry.
            BOXResponse response = this._cacheHelper.getCache("SearchCoupons");

            if (response != null && response.getJSONObject() != null && response.getJSONObject().has("Result")) {
                JSONArray ar = response.getJSONObject().getJSONObject("Result").getJSONArray("Coupons");

                for (int i = 0; i < ar.length(); i++) {
                    JSONObject couponObject = ar.getJSONObject(i);
                    BOXCoupon coupon = BOXCoupon.createFromJSONObject(couponObject);

                    // Cleared coupons skip all three checks. For the others each check runs only
                    // while the coupon is still invisible: the cached claim, then the cached
                    // show-claim, then the queue.
                    if (!coupon.isCleared()) {

                        if (!coupon.getVisible()) {
                            // These pairs must equal the request the claim was cached under,
                            // because the cache name is built from them, including Amount "1".
                            JSONObject data = WebserviceHelper.getJsonObject(
                                "CouponCode", coupon.getCode(),
                                "PublicationID", coupon.getPublicationID() + "",
                                "Amount", "1");

                            BOXResponse res = this._cacheHelper.getCache("ReserveAndClaimCoupon", data);
                            if (res != null && res.getJSONObject() != null) {
                                // Only the coupon's mutation matters here; the returned response
                                // is ignored.
                                this.parseClaimedCouponResponse(coupon, res);
                            }
                        }

                        if (!coupon.getVisible()) {
                            // The serial number used here may have just been set by the claim
                            // parsing above.
                            JSONObject data = WebserviceHelper.getJsonObject(
                                "CouponCode", coupon.getCode(),
                                "SerialNumber", coupon.getSerialNumber()
                            );
                            BOXResponse res = this._cacheHelper.getCache("ShowClaim", data);
                            // The mere presence of a cached ShowClaim response marks the coupon
                            // visible; its contents are not read.
                            if (res != null) {
                                coupon.setVisible(true);
                            }
                        }

                        // A coupon code waiting in the queue counts as both claimed and visible.
                        if (!coupon.getVisible() && queuedClaimedCoupons.contains(coupon.getCode())) {
                          coupon.setClaimed(true);
                          coupon.setVisible(true);
                        }
                    }

                    // With onlyShowClaimed false every coupon is kept; otherwise claimed ones are
                    // kept if visible or onlyShowVisible is false.
                    if ((!onlyShowClaimed) || (onlyShowClaimed && coupon.getClaimed() && ((onlyShowVisible && coupon.getVisible()) || !onlyShowVisible))) {
                        coupons.add(coupon);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("boxplosivetoolkit", "getCoupons error: " + e);
            e.printStackTrace();
        }

        // Uncleared coupons sort before cleared ones. Within the same cleared state, invisible
        // comes before visible, then the later expiry date comes first, then titles sort
        // ascending. For example, two uncleared visible coupons end up with the one expiring later
        // first.
        Collections.sort(coupons, new Comparator<BOXCoupon>() {
            public int compare (BOXCoupon c1, BOXCoupon c2) {
               if (c1.isCleared() == c2.isCleared()) {
                  if (c1.getVisible() != c2.getVisible()) {
                     return c1.getVisible() ? 1 : -1;
                  }
                  // Comparing c2 to c1 reverses the order to newest expiry first; a null expiry on
                  // c2 or a null title on c1 would throw during the sort.
                  int cmp = c2.getExpireDate().compareTo(c1.getExpireDate());
                  if (cmp == 0) {
                      return c1.getTitle().compareTo(c2.getTitle());
                  } else {
                      return cmp;
                  }
               } else if (c1.isCleared()) {
                  return 1;
               }

               return -1;
            }
        });

        return coupons;
    }

    /**
     * Reads the "Result" object, whose keys are status-code strings. "100" holds an array whose
     * first entry marks the coupon claimed and sets its visibility and serial number. "102" and
     * "103" replace the returned response with an error response from WebserviceHelper.throwError,
     * so callers must inspect the returned object rather than the one they passed in.
     */
    public BOXResponse parseClaimedCouponResponse (BOXCoupon coupon, BOXResponse responseObject) {

        try {
            JSONObject resultObject = responseObject.getJSONObject().getJSONObject("Result");
            Iterator<?> iter = resultObject.keys();

            while (iter.hasNext()) {
                String key = (String) iter.next();

                if (key.equals("100") == true) {
                    JSONArray ar = resultObject.getJSONArray(key);

                    // An empty array leaves the coupon unchanged.
                    if (ar.length() > 0) {
                        JSONObject obj = ar.getJSONObject(0);

                        coupon.setClaimed(true);
                        coupon.setVisible(obj.getBoolean("Visible"));
                        coupon.setSerialNumber(obj.getString("SerialNumber"));
                    }

                } else if (key.equals("102") == true) {
                    responseObject = WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_COUPON_LIMIT_REACHED, "Maximum (coupon limit) reached");
                } else if (key.equals("103") == true) {
                    responseObject = WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_COUPON_ANONYMOUS_CLAIM_NOT_PERMITTED, "Anonymous claim not permitted");
                }

            }
        } catch (Exception e) {
            // A failure after setClaimed, such as a missing "Visible", leaves the coupon claimed
            // but otherwise partly updated.
            Log.e("boxplosivetoolkit", "requestReserveAndClaimCoupon error: " + e +" ( " + responseObject.getJSONObject() + ")");
            e.printStackTrace();
        }

        return responseObject;
    }

    /**
     * Looks up the cached "GetCouponRaw" entry for the coupon's code and serial number. Returns
     * its "Result" string, or null when nothing is cached or Result can't be read.
     */
    public String getBarcodeValue(BOXCoupon coupon) {
        JSONObject data = WebserviceHelper.getJsonObject(
            "CouponCode", coupon.getCode(),
            "SerialNumber", coupon.getSerialNumber());

        BOXResponse response = _cacheHelper.getCache("GetCouponRaw", data);

        if (response != null && response.getJSONObject() != null) {

            try {
              return response.getJSONObject().getString("Result");
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Builds savings from the whole cached "GetCustomerProfile" JSON; returns null when no profile
     * is cached.
     */
    public BOXCustomerSavings getCustomerSavings() {
        BOXResponse response = this._cacheHelper.getCache("GetCustomerProfile");

        if (response != null && response.getJSONObject() != null) {
            return new BOXCustomerSavings(response.getJSONObject());
        }

        return null;
    }

    /**
     * Uses the same cached profile and the same construction as getCustomerSavings, so both return
     * objects built from identical data.
     */
    public BOXCustomerSavings getCustomerClearedSavings() {

        BOXResponse response = this._cacheHelper.getCache("GetCustomerProfile");

        if (response != null && response.getJSONObject() != null) {
            return new BOXCustomerSavings(response.getJSONObject());
        }

        return null;
    }

    /**
     * The overload chain defaults the request to null and sublocation flattening to true. The
     * method-based forms read the cache entry keyed by method and request, then parse it.
     */
    public ArrayList<BOXLocation> parseLocations (String method) {
        return this.parseLocations(method, true);
    }

    public ArrayList<BOXLocation> parseLocations (
        String method,
        boolean includeSubLocations
    ) {
        return this.parseLocations(method, null, includeSubLocations);
    }

    public ArrayList<BOXLocation> parseLocations (
        String method,
        JSONObject requestObject
    ) {
        return this.parseLocations (method, requestObject, true);
    }

    public ArrayList<BOXLocation> parseLocations (
        String method,
        JSONObject requestObject,
        boolean includeSubLocations
    ) {
        BOXResponse response = this._cacheHelper.getCache(method, requestObject);
        return this.parseLocations(response, includeSubLocations);
    }

    public ArrayList<BOXLocation> parseLocations (BOXResponse response) {
        return this.parseLocations(response, true);
    }

    /**
     * Each top-level key of the response is a location key mapped to a location object. With
     * sublocations true, a location that has sublocations is replaced by them; otherwise the
     * parent itself is added. For example, key "A" with subs "A1" and "A2" yields [A1, A2] when
     * true and [A] when false.
     */
    public ArrayList<BOXLocation> parseLocations (BOXResponse response, boolean sublocations) {
        ArrayList<BOXLocation> locations = new ArrayList<BOXLocation>();

        if (response != null && response.getJSONObject() != null) {
            JSONObject json = response.getJSONObject();
            Iterator<?> iter = json.keys();
            while (iter.hasNext()) {

                String locationKey = (String) iter.next();

                try {
                    JSONObject locationObject = json.getJSONObject(locationKey);
                    BOXLocation loc = this.parseLocation (locationObject, locationKey);

                    if (!sublocations || loc.getSubLocations() == null || loc.getSubLocations().size() == 0) {
                        locations.add(loc);
                    } else {
                        for (BOXLocation subloc : loc.getSubLocations()) {
                            locations.add(subloc);
                        }
                    }

                } catch (Exception e) {
                    Log.e(CacheHelper.TAG, "parseLocations error: " + e);
                    e.printStackTrace();
                }
            }
        }

        return locations;
    }

    /**
     * "ids" takes precedence over "subs": a location with its own ids has its subs ignored.
     * Otherwise every sub's ids are also added to the parent's id array. A missing "public" or
     * "name", or any failure inside a sub, leaves the result null, because the exception is caught
     * before the location is built.
     */
    public BOXLocation parseLocation (JSONObject locationObject, String locationKey) {
        BOXLocation loc = null;

        try {

            // Sublocations
            ArrayList<BOXLocation> subLocations = new ArrayList<BOXLocation>();

            // Company ids
            int[] ids = new int[0];

            if (locationObject.has("ids")) {

                // Company ids
                JSONArray ar = locationObject.getJSONArray("ids");
                for (int i = 0; i < ar.length(); i++) {
                    ids = ArrayUtils.addElementToIntegerArray(ids, ar.getInt(i));
                }
            } else if (locationObject.has("subs")) {

                // Sublocations, whose ids are also collected for the parent
                JSONObject subs = locationObject.getJSONObject("subs");
                Iterator<?> iter = subs.keys();

                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    JSONObject sub = subs.getJSONObject(key);
                    JSONArray ar = sub.getJSONArray("ids");
                    int[] subids = new int[ar.length()];

                    for (int i = 0; i < ar.length(); i++) {
                        subids[i] = ar.getInt(i);
                        ids = ArrayUtils.addElementToIntegerArray(ids, ar.getInt(i));
                    }

                    // Each sub must carry "ids", "name" and "stores"; a missing one aborts parsing
                    // of the whole location.
                    BOXLocation subloc = new BOXLocation(key).name(sub.getString("name")).ids(subids);
                    subloc.setStores(sub.getJSONObject("stores"));
                    subLocations.add(subloc);
                }
            }

            // Parsing the location
            loc = new BOXLocation(locationKey)
                .publicVisible(locationObject.getBoolean("public"))
                .ids(ids)
                .name(locationObject.getString("name"));

            // Adding sublocations
            for (BOXLocation subloc : subLocations) {
                loc.addSubLocation(subloc);
            }

            // Optioneel: Stores
            if (locationObject.has("stores")) {
                loc.setStores(locationObject.getJSONObject("stores"));
            }

            // Optioneel: Values
            if (locationObject.has("attributes")) {
                // The location already exists at this point. If "value1" or "value2" is missing,
                // the partly filled location is returned rather than null.
                loc.setValue1(locationObject.getJSONObject("attributes").getString("value1"));
                loc.setValue2(locationObject.getJSONObject("attributes").getString("value2"));
            }

        } catch (Exception e) {
            Log.e(CacheHelper.TAG, "_parseLocation error: " + e);
            e.printStackTrace();
        }

        return loc;
    }

    public ArrayList<BOXLocation> getLocationsForCustomer (BOXCustomer customer) {
        return this.getLocationsForCustomer(customer, true);
    }

    /**
     * Returns an empty list when "GetAllLocations" is not cached. The customer's keys are first
     * matched against all cached locations, and the keys left over are looked up one by one in
     * cached "SearchLocation" responses.
     */
    public ArrayList<BOXLocation> getLocationsForCustomer (BOXCustomer customer, boolean includeSublocations) {
        ArrayList<BOXLocation> locs = new ArrayList<BOXLocation>();

        // Get all locations
        BOXResponse locationsobject = this._cacheHelper.getCache("GetAllLocations");
        if (locationsobject == null) {
            return locs;
        }

        // Parse all locations
        ArrayList<BOXLocation> allLocations = this.parseLocations(locationsobject, includeSublocations);

        // The keys are copied into a list so that matched ones can be removed below.
        ArrayList<String> locationKeys = ArrayUtils.arrayStringToArrayList(customer.getLocationKeys());
        ArrayList<String> locationKeysFound = new ArrayList<String>();

        // Check if customer has certain locations
        for (String key : locationKeys) {
            for (BOXLocation loc : allLocations) {
                if (loc.getKey().equals(key) == true) {
                    locs.add(loc);
                    locationKeysFound.add(key);
                    break;
                }
            }
        }

        // Clear all locationKeysFound
        for (String key : locationKeysFound) {
            locationKeys.remove(key);
        }

        // Look up the remaining location keys in the cached location searches
        for (String key : locationKeys) {
            // The whole cached response for {"StoreKey": key} is parsed as a single location; keys
            // with no cached search are silently dropped.
            locationsobject = this._cacheHelper.getCache("SearchLocation", WebserviceHelper.getJsonObject("StoreKey", key));
            if (locationsobject == null) continue;

            BOXLocation loc = this.parseLocation(locationsobject.getJSONObject(), key);
            // A null result means parseLocation hit malformed data.
            if (loc == null) continue;

            if (!includeSublocations || loc.getSubLocations() == null || loc.getSubLocations().size() == 0) {
                locs.add(loc);
            } else {
                for (BOXLocation subloc : loc.getSubLocations()) {
                    locs.add(subloc);
                }
            }
        }

        return locs;
    }

}
