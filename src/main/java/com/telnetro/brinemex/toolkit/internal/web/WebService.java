/*
 * Sends JSON requests to a remote service by HTTP POST and hands every answer back through
 * OnWebserviceResponseListener callbacks on the UI thread. Each public request method builds a
 * JSONObject and calls post with bit flags. post then does one of four things: it rejects the
 * request, stores it in the local SQLite queue table, first obtains a session or login and reposts
 * itself, or sends it on a background thread and passes the reply to _parse. _parse picks up
 * session tickets, writes every reply to the cache, and recovers once from session or login errors
 * through _retryObject. Customer credentials persist in default SharedPreferences, and the context
 * must be an Activity for replies to be delivered.
 */
package com.telnetro.brinemex.toolkit.internal.web;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceResponseListener;
import com.telnetro.brinemex.toolkit.internal.helpers.CacheHelper;
import com.telnetro.brinemex.toolkit.internal.helpers.ModelFactory;
import com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXFile;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.events.ContentLoaderEvent;
import com.telnetro.io.DatabaseHelper;
import com.telnetro.loaders.ContentLoader;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own session ticket, login flag and retry state. Several methods compare
 * this instance with the syncer's WebService to mirror customer changes into it; equals is not
 * overridden, so that comparison is by identity.
 */
public class WebService {
    public static final String TAG = "boxplosivetoolkit";
    /**
     * The flags are distinct powers of two, combined with | by callers and tested with & in post;
     * for example, APPEND_SESSION | REQUIRES_LOGIN is 12.
     */
    private static final int BOXSERVICE_POST_OPTIONS_APPEND_LOCALE = 2;
    private static final int BOXSERVICE_POST_OPTIONS_APPEND_SESSION = 4;
    /**
     * When this flag is set, _loggedin is false and a customer can be restored, post logs in first
     * and then reposts the original request.
     */
    private static final int BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN = 8;
    /**
     * Without this flag or FORCE_QUEUE, a request made while offline fails with a no-network error
     * instead of being queued.
     */
    private static final int BOXSERVICE_POST_OPTIONS_CAN_PERFORM_OFFLINE = 16;
    /**
     * Queues the request even when a network connection exists; post strips this flag and
     * CAN_PERFORM_OFFLINE from the options it stores.
     */
    private static final int BOXSERVICE_POST_OPTIONS_FORCE_QUEUE = 32;

    /**
     * Must be an Activity: callbacks are delivered by casting it and calling runOnUiThread, so any
     * other Context fails at delivery time.
     */
    private Context _context;
    /**
     * Lazily rebuilt from the stored email and password by getCurrentCustomer; set on successful
     * login and nulled by clearCustomer.
     */
    private BOXCustomer _currentCustomer = null;
    /**
     * Only _parse assigns this, from a successful reply's Result; null makes post create a session
     * before requests that need one.
     */
    private String _sessionTicket;
    /**
     * Set by a successful login, cleared by clearCustomer or setLoggedinFlag(false); it is not
     * persisted, so a restored customer starts logged out.
     */
    private boolean _loggedin = false;
    /**
     * Holds the one request waiting on an automatic session or login retry; while it is non-null,
     * _parse starts no second retry.
     */
    private _RetryObject _retryObject = null;
    private ModelFactory _modelFactory;
    /**
     * Caches replies keyed by method and request data; getCurrentCustomer, hasSynced and
     * requestFile read from it.
     */
    private CacheHelper _cacheHelper;

    /**
     * Create an instance of the WebService class
     *
     * @param context
     */
    public WebService(Context context) {
        _context = context;
        // Both helpers are created from the same context, so the cache and model data they use
        // belong to that context.
        _modelFactory = new ModelFactory(context);
        _cacheHelper = new CacheHelper(_context);
    }

    /**
     * Check if the websystem has synchronised already
     *
     * @return boolean true if a coupon search result is cached
     */
    public boolean hasSynced() {
        // _parse passes every SearchCoupons reply to writeToCache, so this is true whenever the
        // cache helper kept an entry for that method.
        return _cacheHelper.getCache("SearchCoupons") != null;
    }

    /**
     * Returns the url that should be used to contact the server
     *
     * @return String
     */
    public String getURL() {
        return "http" + (BOXService.getInstance().getSecure() ? "s" : "") + "://" + getHost() + (BOXService.getInstance().getUseTestEnvironment() ? "/test/distribution" : "") + "/Service.svc/json/";
    }

    public String getHost() {
        // The host is picked by the same test flag that getURL and getWebsiteHost read, so all
        // three switch together.
        return BOXService.getInstance().getUseTestEnvironment() ? "test.service.example" : "api.service.example";
    }

    public String getWebsiteHost() {
        // In the test environment, website files come from the API test host; otherwise they come
        // from a separate website host.
        return BOXService.getInstance().getUseTestEnvironment() ? getHost() : "deals.website.example";
    }

    /**
     * returns the url that should be used to contact the server with the supplied method
     *
     * @param method
     * @return String
     */
    public String getURLWithMethod(String method) {
        // The method name is appended without encoding; "LoginCustomer" gives getURL() followed
        // directly by LoginCustomer.
        return (getURL() + method);
    }

    /**
     * Checks if a session ticket has been set.
     *
     * @return boolean if there is a session ticket that can be used
     * @category Session
     */
    public boolean getIsSessionCreated() {
        // A ticket being present does not mean the server still accepts it; expired or invalid
        // tickets are handled in _parse by creating a new session.
        return _sessionTicket != null;
    }

    public void setLoggedinFlag(boolean flag) {
        // Passing false forces the next REQUIRES_LOGIN post, or a coupon claim retry, to log in
        // again before sending.
        _loggedin = flag;
    }

    public boolean getIsLoggedIn() {
        // A restored customer alone is not enough; a login reply in this instance must also have
        // set the flag.
        return _currentCustomer != null && _loggedin;
    }

    /**
     * Returns the current customer. If a customer has been logged in successfully, this customer will be available.
     *
     * @return BOXCustomer object if there is a customer.
     * @category Customer
     */
    public BOXCustomer getCurrentCustomer() {
        // Restores a customer only when both the stored email and the stored password exist; this
        // does not set _loggedin.
        if (_currentCustomer == null) {
            String email = PreferenceManager.getDefaultSharedPreferences(_context).getString("BOXSERVICE_PREFERENCE_VALUE_EMAIL", null);
            String pass = PreferenceManager.getDefaultSharedPreferences(_context).getString("BOXSERVICE_PREFERENCE_VALUE_PASSWORD", null);
            if (email != null && pass != null) {
                _currentCustomer = new BOXCustomer(email, pass);
            }
        }

        // Until the profile counts as full, each call tries to fill it from a cached, error-free
        // GetCustomerProfile reply.
        if (_currentCustomer != null && !_currentCustomer.getIsProfileFull()) {
            BOXResponse response = _cacheHelper.getCache("GetCustomerProfile");
            if (response != null && !response.hasError()) {
                _currentCustomer.setProfileData(response.getJSONObject());
            }
        }
        return _currentCustomer;
    }

    /**
     * Create a session.
     *
     * @param listener
     * @category Session
     */
    public void requestCreateSession(final OnWebserviceResponseListener listener) {
        Log.i(TAG, "requestCreateSession");
        // Only the locale is appended, and there is no session flag, so post never tries to create
        // a session before this request; _parse stores the ticket from the reply.
        post("CreateSession", null, BOXSERVICE_POST_OPTIONS_APPEND_LOCALE, listener);
    }

    /**
     * Log in to the service with customer details.
     *
     * @param customer
     * @param listener
     * @category Customer
     */
    public void requestLoginCustomer(BOXCustomer customer, final OnWebserviceResponseListener listener) {
        // A null customer is replaced by an empty one, so the checks below report a missing email
        // instead of throwing.
        if (customer == null) {
            customer = BOXCustomer.emptyCustomer();
        }
        final BOXCustomer finalCustomer = customer;

        // Checks run in a fixed order: email present, password present, email format. The first
        // failure is reported synchronously and nothing is sent.
        if (customer.getEmail() == null || customer.getEmail().length() == 0) {
            if (listener != null) {
                listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_VALUE_NOT_SET, "Value not set (Email)"));
            }
        } else if (customer.getPassword() == null || customer.getPassword().length() == 0) {
            if (listener != null) {
                listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_VALUE_NOT_SET, "Value not set (Password)"));
            }
        } else if (!StringUtils.isValidEmail(customer.getEmail())) {
            if (listener != null) {
                listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL));
            }
        } else {
            // A JSONException from these puts is ignored, and the request is still posted with
            // whatever was added.
            JSONObject customerObject = new JSONObject();
            try {
                customerObject.put("Email", customer.getEmail());
                customerObject.put("Password", customer.getPassword());
            } catch (JSONException e) {
            }

            // On success, credentials are stored and the customer and flag are set before the
            // caller's listener runs, so the caller already sees getIsLoggedIn() as true.
            OnWebserviceResponseListener proxyListener = new OnWebserviceResponseListener() {
                @Override
                public void onWebserviceResponse(BOXResponse responseObject) {
                    if (!responseObject.hasError()) {
                        PreferenceManager.getDefaultSharedPreferences(_context).edit()
                                .putString("BOXSERVICE_PREFERENCE_VALUE_EMAIL", finalCustomer.getEmail())
                                .putString("BOXSERVICE_PREFERENCE_VALUE_PASSWORD", finalCustomer.getPassword())
                                .commit();
                        _currentCustomer = finalCustomer;
                        _loggedin = true;
                    }
                    if (listener != null) {
                        listener.onWebserviceResponse(responseObject);
                    }
                }
            };


            // The session flag is added only when a ticket exists, so login never triggers
            // CreateSession first; with no ticket, the body carries only locale and client data.
            post("LoginCustomer", customerObject, _sessionTicket == null ? BOXSERVICE_POST_OPTIONS_APPEND_LOCALE : (BOXSERVICE_POST_OPTIONS_APPEND_LOCALE | BOXSERVICE_POST_OPTIONS_APPEND_SESSION), proxyListener);
        }
    }

    /**
     * Log out the current customer. This will clear the stored email/password
     *
     * @param listener
     * @category Customer
     */
    public void requestLogoutCurrentCustomer(final OnWebserviceResponseListener listener) {
        // Requires both session and login, so post may create a session or log in before sending
        // LogoutCustomer.
        post("LogoutCustomer", null, BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(BOXResponse responseObject) {
                if (!responseObject.hasError()) {
                    // On a successful logout, every row of the local queue table is deleted;
                    // failures of that DELETE are ignored, and the customer is still cleared.
                    DatabaseHelper db = new DatabaseHelper(_context, "com_telnetro_brinemex_toolkit.sqlite");
                    db.openDataBase();
                    try {
                        db.query("DELETE FROM queue");
                    } catch (Exception e) {
                    }
                    db.close();

                    clearCustomer();
                }
                if (listener != null) {
                    listener.onWebserviceResponse(responseObject);
                }
            }
        });
    }

    /**
     * Clears in-memory login state, the whole reply cache, and the stored email, password and
     * registration id, then repeats the clearing on the syncer's instance.
     */
    public void clearCustomer() {
        Log.i(_tag(), "[!] clear customer");

        _currentCustomer = null;
        _loggedin = false;

        // The cache is cleared too, so hasSynced becomes false and no cached profile can refill a
        // later customer.
        _cacheHelper.clearCache();

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        prefs.remove("BOXSERVICE_PREFERENCE_VALUE_EMAIL");
        prefs.remove("BOXSERVICE_PREFERENCE_VALUE_PASSWORD");
        prefs.remove("BOXSERVICE_PREFERENCE_VALUE_CLIENT_REGISTRATION_ID");
        prefs.commit();

        _currentCustomer = null;

        // The recursion stops after one level, because the syncer's instance equals itself and
        // skips this branch.
        if (!this.equals(BOXService.getInstance().getSyncer().getWebService())) {
            BOXService.getInstance().getSyncer().getWebService().clearCustomer();
        }
    }

    /**
     * Create a new customer
     *
     * @param customer
     * @param location
     * @param listener
     * @category Customer
     */
    @SuppressWarnings("deprecation")
    public void requestCreateCustomer(BOXCustomer customer, BOXLocation location, OnWebserviceResponseListener listener) {
        // A null customer becomes an empty one, which then fails the required-field check.
        if (customer == null) {
            customer = BOXCustomer.emptyCustomer();
        }

        // Required fields are checked before the email format; each failure is reported
        // synchronously without a request.
        if (!customer.getAreRequiredFieldsValid()) {
            if (listener != null) {
                listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_CUSTOMER_EMPTY_FIELDS));
            }
        } else if (!StringUtils.isValidEmail(customer.getEmail())) {
            if (listener != null) {
                listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL));
            }
        } else {
            // Only the password and email go at top level; everything else goes under
            // ProfileFields.
            JSONObject customerObject = WebserviceHelper.getJsonObject("Password", customer.getPassword(), "Email", customer.getEmail());
            try {
                // Newsletter is "yes" or "no" and TOC is always "agree"; Gender is "female" only
                // for CUSTOMER_GENDER_FEMALE, so any other value, unset included, is sent as
                // "male".
                JSONObject profileFields = WebserviceHelper.getJsonObject(
                        "FirstName", customer.getName(),
                        "Birthday", WebserviceHelper.getJsonPresentationOfDate(customer.getBirthDate()),
                        "Newsletter", customer.getReceiveNewsletter() ? "yes" : "no",
                        "TOC", "agree",
                        "Gender", (customer.getGender() == BOXCustomer.CustomerGender.CUSTOMER_GENDER_FEMALE ? "female" : "male")
                );
                // A Locations key is added only when a location is given.
                if (location != null) {
                    profileFields.put("Locations", location.getKey());
                }
                customerObject.put("ProfileFields", profileFields);
            } catch (JSONException e) {
                Log.e(_tag(), "requestCreateCustomer error: " + e.toString());
                e.printStackTrace();
            }
            // There is no locale and no login requirement; post creates a session first if no
            // ticket exists.
            post("CreateCustomer", customerObject, BOXSERVICE_POST_OPTIONS_APPEND_SESSION, listener);
        }
    }

    /**
     * The log tag tells the syncer's instance apart from others, so interleaved logs can be
     * attributed.
     */
    private String _tag() {
        return this.equals(BOXService.getInstance().getSyncer().getWebService()) ? "boxplosivetoolkit_syncer" : WebService.TAG;
    }

    /**
     * Activate an existing user
     *
     * @param customer
     * @param activationToken
     * @param listener
     * @category Customer
     */
    public void requestActivateCustomer(BOXCustomer customer, String activationToken, OnWebserviceResponseListener listener) {
        if (customer == null) {
            customer = BOXCustomer.emptyCustomer();
        }

        // Only the email format is validated; the activation token is sent as given, null
        // included.
        if (!StringUtils.isValidEmail(customer.getEmail())) {
            if (listener != null) {
                listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL));
            }
        } else {
            JSONObject customerObject = WebserviceHelper.getJsonObject("Token", activationToken, "Email", customer.getEmail());
            post("ActivateCustomer", customerObject, BOXSERVICE_POST_OPTIONS_APPEND_SESSION, listener);
        }
    }

    /**
     * Request the complete profile of the logged in customer
     *
     * @param listener
     * @category Customer
     */
    public void requestCurrentCustomerProfile(final OnWebserviceResponseListener listener) {
        // Stores the fetched profile on the current customer; the listener is called without a
        // null check, so callers must pass one.
        OnWebserviceResponseListener proxyListener = new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(BOXResponse responseObject) {
                if (getCurrentCustomer() != null && !responseObject.hasError()) {
                    getCurrentCustomer().setProfileData(responseObject.getJSONObject());
                }
                listener.onWebserviceResponse(responseObject);
            }
        };
        post("GetCustomerProfile", null, BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, proxyListener);
    }

    /**
     * There is no null check on customer. Any exception here, such as from a null customer or null
     * location keys, is only logged, and the listener is never called.
     */
    public void requestUpdateCustomerProfile(BOXCustomer customer, final OnWebserviceResponseListener listener) {
        try {
            JSONObject data = new JSONObject();
            data.put("FormName", "Profile");
            // Location keys are joined with newlines; keys {"a","b"} are sent as "a\nb".
            JSONObject profileFields = WebserviceHelper.getJsonObject(
                    "FirstName", customer.getName(),
                    "Birthday", WebserviceHelper.getJsonPresentationOfDate(customer.getBirthDate()),
                    "Newsletter", customer.getReceiveNewsletter() ? "yes" : "no",
                    "Locations", TextUtils.join("\n", customer.getLocationKeys()),
                    "Gender", (customer.getGender() == BOXCustomer.CustomerGender.CUSTOMER_GENDER_FEMALE ? "female" : "male")
            );
            data.put("ProfileFields", profileFields);
            // The profile is sent as the "Profile" form through ChangeForm, which requires session
            // and login.
            post("ChangeForm", data, BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, listener);
        } catch (Exception e) {
            Log.e(TAG, "requestUpdateCustomerProfile error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Update the email of the current customer
     *
     * @param customer
     * @param listener
     * @category Customer
     */
    public void requestUpdateCustomerEmail(final BOXCustomer customer, final OnWebserviceResponseListener listener) {
        // The password goes along with the new email; the JSON helper is used without a null check
        // on customer.
        JSONObject data = WebserviceHelper.getJsonObject("NewEmail", customer.getEmail(), "Password", customer.getPassword());
        post("ChangeCustomerEmail", data, BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(BOXResponse responseObject) {
                // Only the stored email preference and the syncer's customer are updated here; the
                // listener is called unconditionally and must be non-null.
                if (!responseObject.hasError()) {
                    PreferenceManager.getDefaultSharedPreferences(_context).edit()
                            .putString("BOXSERVICE_PREFERENCE_VALUE_EMAIL", customer.getEmail())
                            .commit();
                    if (!WebService.this.equals(BOXService.getInstance().getSyncer().getWebService())) {
                        BOXService.getInstance().getSyncer().getWebService().getCurrentCustomer().setEmail(customer.getEmail());
                    }
                }
                listener.onWebserviceResponse(responseObject);
            }
        });
    }

    /**
     * Update the password of the current customer
     *
     * @param oldPassword
     * @param newPassword
     * @param listener
     * @category Customer
     */
    public void requestUpdateCustomerPassword(final String oldPassword, final String newPassword, final OnWebserviceResponseListener listener) {
        // Both the old and the new password are sent; post masks both in its request log.
        JSONObject data = WebserviceHelper.getJsonObject("PasswordOld", oldPassword, "PasswordNew", newPassword);
        post("ChangeCustomerPassword", data, BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(BOXResponse responseObject) {
                // On success the new password goes to the current customer, the stored preference
                // and, through the syncer check, the syncer's customer.
                if (!responseObject.hasError()) {
                    getCurrentCustomer().setPassword(newPassword);
                    PreferenceManager.getDefaultSharedPreferences(_context).edit()
                            .putString("BOXSERVICE_PREFERENCE_VALUE_PASSWORD", newPassword)
                            .commit();
                    if (!WebService.this.equals(BOXService.getInstance().getSyncer().getWebService())) {
                        BOXService.getInstance().getSyncer().getWebService().getCurrentCustomer().setPassword(newPassword);
                    }
                }
                listener.onWebserviceResponse(responseObject);
            }
        });
    }

    /**
     * Register the customer device with the service to accept push notifications
     *
     * @param deviceToken The device token against which the service will send push notifications
     * @param listener
     * @category Customer
     */
    public void requestRegisterDevice(String deviceToken, OnWebserviceResponseListener listener) {
        // The device token is sent as DeviceId and needs both session and login.
        post("RegisterCustomerDevice", WebserviceHelper.getJsonObject("DeviceId", deviceToken), BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, listener);
    }

    /**
     * Unregister the device from the service to stop accepting push notifications
     *
     * @param deviceToken The device token that should be unregistered
     * @param listener    OnWebserviceResponseListener
     * @category Customer
     */
    public void requestUnregisterDevice(String deviceToken, OnWebserviceResponseListener listener) {
        // Uses the same options and field as registration, against the unregister method.
        post("UnregisterCustomerDevice", WebserviceHelper.getJsonObject("DeviceId", deviceToken), BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, listener);
    }

    /**
     * Always plain http to the website host, with a test path segment in the test environment; the
     * file name is appended unencoded.
     */
    private String _getDownloadFile(BOXFile file) {
        return "http://" + getWebsiteHost() + (BOXService.getInstance().getUseTestEnvironment() ? "/test/drupal" : "") + "/sites/default/files/styles/deal/public/coupons/" + file.getFilename();
    }

    /**
     * With no usable cached copy, the file is downloaded at once. Otherwise a conditional HEAD
     * request on a background thread decides: 304 returns the cache, any other code downloads
     * again, and a failure returns the cache.
     */
    public void requestFile(final BOXFile file, final OnWebserviceResponseListener listener) {
        boolean download = false;
        final JSONObject data = WebserviceHelper.getJsonObject("Filename", file.getFilename());
        // The cache key is the GetFile method plus only the file name, matching the key that
        // _download writes under.
        final BOXResponse cacheResponse = _cacheHelper.getCache("GetFile", data);
        if (cacheResponse == null || cacheResponse.hasError()) {
            download = true;
        }

        final String url = _getDownloadFile(file);

        if (download) {
            _download(file, listener);
        } else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // This is a static setting, so it applies to every HttpURLConnection
                        // created afterwards in the process, not just this one.
                        HttpURLConnection.setFollowRedirects(false);
                        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                        // Without a stored modification date, time 0 is sent as If-Modified-Since.
                        Date modifiedSince = _cacheHelper.getCacheModificationDate("GetFile", data);
                        if (modifiedSince == null) {
                            modifiedSince = new Date(0);
                        }
                        con.setIfModifiedSince(modifiedSince.getTime());
                        // HEAD fetches only status and headers, so checking freshness does not
                        // transfer the file.
                        con.setRequestMethod("HEAD");

                        // The first getResponseCode call sends the request; the later call reads
                        // the same stored code.
                        Log.d(TAG, "HTTP-HEAD for: " + url + " (last modified since: " + modifiedSince + "): " + con.getResponseCode());

                        // The code is captured in a final local so the UI-thread runnable can
                        // decide between download and cache.
                        final int responseCode = con.getResponseCode();

                        ((Activity) _context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Not modified: the cached file is still up to date
                                if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                                    _download(file, listener);
                                } else {
                                    if (listener != null) {
                                        listener.onWebserviceResponse(cacheResponse);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any network or cast failure falls back to the cached reply, which is
                        // known here to be non-null and error-free.
                        e.printStackTrace();
                        if (listener != null) {
                            ((Activity) _context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onWebserviceResponse(cacheResponse);
                                }
                            });
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * ContentLoader fetches the file. A load error is reported as an unknown error; success writes
     * the stream to the cache and answers with that cache entry.
     */
    private void _download(final BOXFile file, final OnWebserviceResponseListener listener) {
        String url = _getDownloadFile(file);

        Log.d(TAG, "download: " + url);

        new ContentLoader(url, new ContentLoaderEvent() {
            @Override
            public void onContentLoadError(ContentLoader loader, Exception error) {
                if (listener != null) {
                    listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_UNKNOWN_ERROR));
                }
            }

            @Override
            public void onContentLoaded(ContentLoader loader, final InputStream content) {
                // Reading the stream into the cache is done on a new thread, and only the callback
                // moves to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        // The key holds only Filename, as in requestFile, so the read below and
                        // later freshness checks find this entry.
                        final JSONObject obj = new JSONObject();
                        try {
                            obj.put("Filename", file.getFilename());
                        } catch (Exception e) {
                        }

                        _cacheHelper.writeCache(content, obj);

                        if (listener != null) {
                            ((Activity) _context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The listener gets the entry just written, read back under
                                    // the GetFile method, not the raw stream.
                                    listener.onWebserviceResponse(_cacheHelper.getCache("GetFile", obj));
                                }
                            });
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Request coupons for the retailers at the customer's locations
     *
     * @param customer
     * @param listener
     * @category Coupons
     */
    public void requestCouponsForCustomer(BOXCustomer customer, OnWebserviceResponseListener listener) {
        // The customer's retailer ids come from getRetailerIDsForCustomer, flattened across all of
        // their locations.
        requestCouponsForRetailers(getRetailerIDsForCustomer(customer), listener);
    }

    public void requestCouponsForRetailers(int[] retailerIDs, OnWebserviceResponseListener listener) {
        // CouponDetail is always "high"; the retailer filter is added under Search.
        JSONObject data = WebserviceHelper.getJsonObject("CouponDetail", "high");

        try {
            // Ids are joined with semicolons: {3, 7} becomes "3;7", and an empty array gives an
            // empty string.
            String retailerIDsString = TextUtils.join(";", ArrayUtils.integerArrayToStringArray(retailerIDs));
            JSONObject searchData = WebserviceHelper.getJsonObject("RetailerID", retailerIDsString);
            // If anything here throws, the error is ignored and the search is sent without a
            // Search object.
            data.put("Search", searchData);
        } catch (Exception e) {
        }
        // No login is required, but locale and session are appended; a missing ticket triggers
        // CreateSession first.
        post("SearchCoupons", data, BOXSERVICE_POST_OPTIONS_APPEND_LOCALE | BOXSERVICE_POST_OPTIONS_APPEND_SESSION, listener);
    }

    /**
     * Reserve and claim a coupon instantly. This method will return a coupon with all relevant information
     *
     * @param coupon
     * @param listener
     * @category Coupons
     */
    public void requestReserveAndClaimCoupon(final BOXCoupon coupon, final OnWebserviceResponseListener listener) {
        // Amount is always "1", and the publication id becomes a string by concatenation.
        JSONObject data = WebserviceHelper.getJsonObject(
                "CouponCode", coupon.getCode(),
                "PublicationID", "" + coupon.getPublicationID(),
                "Amount", "1"
        );
        post("ReserveAndClaimCoupon", data, BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(BOXResponse responseObject) {
                // Everything in this callback, including the re-login retry, runs only when a
                // listener was given.
                if (listener != null) {
                    if (!responseObject.hasError()) {
                        // Only successful replies are turned into the claimed coupon by the model
                        // factory; error replies pass on unchanged.
                        responseObject = _modelFactory.parseClaimedCouponResponse(coupon, responseObject);
                    }

                    // 103: log in again and retry the claim; a failed login is the answer
                    if (responseObject.hasError() && responseObject.getError().getCode() == BOXErrors.BOX_EXCEPTION_COUPON_ANONYMOUS_CLAIM_NOT_PERMITTED) {
                        // Clearing the flag marks the session as logged out. A successful login
                        // then re-runs the whole claim with the same listener, and a login error
                        // ends it.
                        setLoggedinFlag(false);
                        requestLoginCustomer(getCurrentCustomer(), new OnWebserviceResponseListener() {
                            @Override
                            public void onWebserviceResponse(BOXResponse responseObject) {
                                if (responseObject.hasError()) listener.onWebserviceResponse(responseObject);
                                else requestReserveAndClaimCoupon(coupon, listener);
                            }
                        });
                    } else {
                        listener.onWebserviceResponse(responseObject);
                    }
                }
            }
        });
    }

    /**
     * Request to show a claimed coupon. Queued when it can't be sent right away.
     *
     * @param coupon
     * @param listener
     * @category Coupons
     */
    public void requestShowClaimCoupon(final BOXCoupon coupon, final OnWebserviceResponseListener listener) {
        // FORCE_QUEUE makes post always store this request in the queue, so the reply is the local
        // "queued" response, not a server answer.
        JSONObject data = WebserviceHelper.getJsonObject("CouponCode", coupon.getCode(), "SerialNumber", coupon.getSerialNumber());
        post("ShowClaim", data, BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN | BOXSERVICE_POST_OPTIONS_CAN_PERFORM_OFFLINE | BOXSERVICE_POST_OPTIONS_FORCE_QUEUE, new OnWebserviceResponseListener() {

            @Override
            public void onWebserviceResponse(BOXResponse responseObject) {
                if (!responseObject.hasError()) {
                    // Because the reply is the queued response, the coupon is marked visible as
                    // soon as the request is stored; the listener must be non-null.
                    coupon.setVisible(true);
                }
                listener.onWebserviceResponse(responseObject);
            }
        });
    }

    public void requestGetCouponBarcodeValue(BOXCoupon coupon, OnWebserviceResponseListener listener) {
        // Coupon code and serial number form the body, as for ShowClaim.
        JSONObject data = WebserviceHelper.getJsonObject("CouponCode", coupon.getCode(), "SerialNumber", coupon.getSerialNumber());
        // Sent directly, not queued; _parse does not read a session ticket from GetCouponRaw
        // replies.
        post("GetCouponRaw", data, BOXSERVICE_POST_OPTIONS_APPEND_SESSION | BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN, listener);
    }

    /**
     * Collects the ids of every location of the customer in order, keeping duplicates; the array
     * is replaced by each add's result.
     */
    public int[] getRetailerIDsForCustomer(BOXCustomer customer) {
        int[] ids = new int[]{};
        for (BOXLocation loc : _modelFactory.getLocationsForCustomer(customer)) {
            for (int id : loc.getIds()) {
                ids = ArrayUtils.addElementToIntegerArray(ids, id);
            }
        }
        return ids;
    }

    /**
     * Post data to the server
     *
     * @param method  The method that should be called on the server
     * @param data    The data that will be sent as POST data
     * @param options (bitwise) Options for the http request (append session, locale, requires login, can be performed offline or force queue)
     * @param listener
     */
    public void post(final String method, JSONObject data, final int options, final OnWebserviceResponseListener listener) {
        // Exceptions that escape the branches below, such as JSONException from the locale or
        // ticket puts, are only printed, and the listener is not called.
        try {
			/* validate request */
            if (BOXService.getInstance().getClientID() == 0 || BOXService.getInstance().getClientKey() == null) {
                // Without a client id and key, nothing is sent or queued.
                if (listener != null) {
                    listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_CLIENT_NOT_SET));
                }
            } else if (!BOXService.getInstance().getHasNetworkConnection() || (options & BOXSERVICE_POST_OPTIONS_FORCE_QUEUE) == BOXSERVICE_POST_OPTIONS_FORCE_QUEUE) {
                // This branch runs when offline or when queueing is forced; an offline request is
                // rejected unless CAN_PERFORM_OFFLINE or FORCE_QUEUE is set.
                if ((options & BOXSERVICE_POST_OPTIONS_CAN_PERFORM_OFFLINE) != BOXSERVICE_POST_OPTIONS_CAN_PERFORM_OFFLINE && (options & BOXSERVICE_POST_OPTIONS_FORCE_QUEUE) != BOXSERVICE_POST_OPTIONS_FORCE_QUEUE) {
                    if (listener != null) {
                        listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_NO_NETWORK_CONNECTION, "No network connection available."));
                    }
                } else {
                    // Each queued request is one row with method, data, options and a timestamp;
                    // with no key column set, the row has no key.
                    DatabaseHelper db = new DatabaseHelper(_context, "com_telnetro_brinemex_toolkit.sqlite");
                    try {
                        db.openDataBase();
                        ContentValues cv = new ContentValues();
                        cv.put("method", method);
                        // A null data throws here, and that failure ends in the unknown-error
                        // reply below.
                        cv.put("data", data.toString());
                        int newOptions = options;
                        // Both queue flags are cleared in the stored options: ShowClaim's
                        // 4|8|16|32 = 60 is stored as "12".
                        newOptions &= ~BOXSERVICE_POST_OPTIONS_CAN_PERFORM_OFFLINE;
                        newOptions &= ~BOXSERVICE_POST_OPTIONS_FORCE_QUEUE;
                        cv.put("options", "" + newOptions);
                        // The timestamp is in whole seconds since the epoch, stored as a string.
                        cv.put("timestamp", "" + (new Date().getTime() / 1000));

                        // Only ShowClaim rows get a key, the coupon code; data must then contain
                        // CouponCode, or the insert is skipped with an error.
                        if (method.equals("ShowClaim")) {
                            cv.put("key", data.getString("CouponCode"));
                        }
                        db.insert("queue", cv);
                        db.close();
                    } catch (Exception e) {
                        Log.e(TAG, "db error: " + e.toString());
                        e.printStackTrace();
                        // not queued
                        if (listener != null) {
                            listener.onWebserviceResponse(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_UNKNOWN_ERROR));
                        }
                        // Returning here stops the queued reply below, so the listener receives
                        // exactly one answer.
                        return;
                    }
                    if (listener != null) {
                        // A synthetic reply with status 200 and Result "queued"; it bypasses
                        // _parse, so it is neither cached nor checked for tickets.
                        listener.onWebserviceResponse(new BOXResponse(new JSONObject("{Result:\"queued\"}"), method, 200));
                    }
                }
            } else {
                // From here on the request goes to the network.
                final JSONObject finalData = data;
                // Once the prerequisite session or login reply succeeds, the original request is
                // posted again with the same data and options; an error is passed straight to the
                // caller.
                OnWebserviceResponseListener retryListener = new OnWebserviceResponseListener() {
                    @Override
                    public void onWebserviceResponse(BOXResponse responseObject) {
                        if (responseObject.hasError()) {
                            if (listener != null) {
                                listener.onWebserviceResponse(responseObject);
                            }
                        } else {
                            post(method, finalData, options, listener);
                        }
                    }

                };

                // Login comes before the session check, and it runs only when a customer can be
                // restored; with no customer, the request goes ahead unauthenticated.
                if (!_loggedin && (options & BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN) == BOXSERVICE_POST_OPTIONS_REQUIRES_LOGIN && getCurrentCustomer() != null) {
                    requestLoginCustomer(getCurrentCustomer(), retryListener);
                } else if ((options & BOXSERVICE_POST_OPTIONS_APPEND_SESSION) == BOXSERVICE_POST_OPTIONS_APPEND_SESSION && _sessionTicket == null && !method.equals("CreateSession")) {
                    Log.d(TAG, "request requires session ticket, but session ticket is empty");
                    requestCreateSession(retryListener);
                } else {
                    // Requests with no body still get an object, so client data, locale and ticket
                    // can be added.
                    if (data == null) {
                        data = new JSONObject();
                    }

                    WebserviceHelper.appendClientData(method, data);

                    if ((options & BOXSERVICE_POST_OPTIONS_APPEND_LOCALE) == BOXSERVICE_POST_OPTIONS_APPEND_LOCALE) {
                        data.put("Locale", BOXService.getInstance().getLanguage());
                    }
                    if ((options & BOXSERVICE_POST_OPTIONS_APPEND_SESSION) == BOXSERVICE_POST_OPTIONS_APPEND_SESSION && _sessionTicket != null) {
                        // put replaces an existing SessionTicket, so replayed data that holds an
                        // old ticket gets the current one.
                        data.put("SessionTicket", _sessionTicket);
                    }

                    // The body is serialized once, before the masked copy is made, so masking
                    // never changes what is sent.
                    final String postData = data.toString();

                    // The copy is used only for logging; password fields of the listed methods are
                    // replaced with asterisks.
                    final JSONObject printData = new JSONObject(postData);
                    if (method.equals("LoginCustomer") || method.equals("CreateCustomer") || method.equals("ChangeCustomerEmail")) {
                        printData.put("Password", "******");
                    }
                    if (method.equals("ChangeCustomerPassword")) {
                        printData.put("PasswordOld", "******");
                        printData.put("PasswordNew", "******");
                    }

                    final String url = getURLWithMethod(method);

                    // The data passed to _parse, and any retry stored from it, already carries the
                    // client data, locale and ticket added above.
                    final JSONObject finaldata = data;

                    Log.v(_tag(), "request: " + url + ": " + printData);

                    // Each request uses a new HttpClient on its own thread; the reply reaches the
                    // listener through _parse on the UI thread.
                    new Thread() {
                        public void run() {
                            try {
                                HttpClient httpclient = new DefaultHttpClient();
                                HttpPost httppost = new HttpPost(url);
                                StringEntity se = new StringEntity(postData);
                                httppost.setEntity(se);

                                HttpResponse response = httpclient.execute(httppost);
                                int statusCode = response.getStatusLine().getStatusCode();

                                // The body must be JSON; a non-JSON body throws and is handled as
                                // a failure below.
                                JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));

                                // GetFile replies are logged by size only, not by content.
                                if (!method.equals("GetFile")) {
                                    Log.d(_tag(), "response: (" + method + ", " + statusCode + ") " + responseObject);
                                } else {
                                    Log.d(_tag(), "response: (" + method + ", " + statusCode + ") " + (responseObject.toString().getBytes().length) + " bytes");
                                }

                                _parse(responseObject, method, statusCode, finaldata, options, listener);
                            } catch (Exception e) {
                                // Any failure becomes status 404, except an unknown host, which
                                // gets the host-not-reachable code.
                                int statusCode = 404;
                                if (e instanceof UnknownHostException) {
                                    statusCode = BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE;
                                }
                                Log.e(_tag(), "_post error: " + e.toString());
                                e.printStackTrace();
                                // _parse receives a null body and builds the error reply from the
                                // status code alone.
                                _parse(null, method, statusCode, finaldata, options, listener);
                            }
                        }
                    }.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the reply, records any session ticket, caches the reply, then on the UI thread
     * chooses between retrying, clearing the customer, replaying a pending request and calling the
     * listener.
     */
    private void _parse(JSONObject obj, String method, int statusCode, JSONObject finaldata, int options, final OnWebserviceResponseListener listener) {
        try {
            final BOXResponse responseObject = new BOXResponse(obj, method, statusCode);

            // Tickets are read only from successful replies of methods other than GetFile and
            // GetCouponRaw. {"Result":"abc"} sets the ticket to "abc", and
            // {"Result":{"SessionTicket":"x"}} sets it to "x".
            if (!responseObject.hasError() && !method.equals("GetFile") && !method.equals("GetCouponRaw")) {
                if (responseObject.getJSONObject().has("Result")) {
                    final Object jsonObj = responseObject.getJSONObject().get("Result");
                    if (jsonObj instanceof String) {
                        _sessionTicket = (String) jsonObj;
                    } else if (jsonObj instanceof JSONObject && ((JSONObject) jsonObj).has("SessionTicket")) {
                        _sessionTicket = ((JSONObject) jsonObj).getString("SessionTicket");
                    }
                }
            }

            // A session or login request made for a retry ends that retry when it fails
            final OnWebserviceResponseListener retryRequestListener = new OnWebserviceResponseListener() {
                @Override
                public void onWebserviceResponse(BOXResponse response) {
                    // Clearing the retry state on error lets a later failure start a new automatic
                    // retry.
                    if (response.hasError()) {
                        _retryObject = null;
                    }
                    if (listener != null) {
                        listener.onWebserviceResponse(response);
                    }
                }
            };

            // Every reply is cached, errors and null-body failures included, before it is
            // delivered on the UI thread.
            _cacheHelper.writeToCache(responseObject, finaldata);

            ((Activity) _context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseObject.hasError()) {
                        // 322/321: session problem, create a new session and retry once
                        if (_retryObject == null &&
                                (responseObject.getError().getCode() == BOXErrors.BOX_EXCEPTION_EXPIRED_SESSION_TICKET ||
                                        responseObject.getError().getCode() == BOXErrors.BOX_EXCEPTION_INVALID_SESSION_TICKET)) {
                            // The original request is saved and a new session is requested; the
                            // return defers the caller's answer until the replayed request
                            // finishes.
                            _retryObject = new _RetryObject(method, finaldata, options);
                            requestCreateSession(retryRequestListener);
                            return;
                        } else if (_retryObject == null &&
                                (responseObject.getError().getCode() == BOXErrors.BOX_EXCEPTION_CLIENT_NOG_LOGGEDIN)) {
                            // 401: log in again and retry once
                            _retryObject = new _RetryObject(method, finaldata, options);
                            // The return keeps the error away from the caller while the login and
                            // replay run.
                            requestLoginCustomer(getCurrentCustomer(), retryRequestListener);
                            return;
                        } else if (responseObject.getError().getCode() == BOXErrors.BOX_EXCEPTION_CUSTOMER_INCORRECT_CREDENTIALS) {
                            // Wrong credentials clear the stored customer and cache; the error is
                            // still delivered below.
                            clearCustomer();
                        }
                    } else if (_retryObject != null && (method.equals("CreateSession") || method.equals("LoginCustomer"))) {
                        // This runs for any successful CreateSession or LoginCustomer reply while
                        // a retry is pending. The saved request is posted with this reply's
                        // listener, which is retryRequestListener, so its result reaches the
                        // original caller.
                        Log.v(TAG, "retry request: " + _retryObject.method);
                        post(_retryObject.method, _retryObject.data, _retryObject.options, listener);
                        // The retry state is cleared right after posting, so the replay can start
                        // at most one new retry of its own.
                        _retryObject = null;
                        return;
                    }

                    // Errors, ordinary successes and uncaught retry cases all end here.
                    if (listener != null) {
                        listener.onWebserviceResponse(responseObject);
                    }
                }
            });

        } catch (JSONException e) {
            // On a JSONException the listener is never called.
            Log.e(_tag(), "_parse error: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The saved method, data and options of one request waiting to be replayed after a session or
     * login succeeds.
     */
    private class _RetryObject {
        public String method;
        public JSONObject data;
        public int options;

        public _RetryObject(String aMethod, JSONObject aData, int aOptions) {
            method = aMethod;
            data = aData;
            options = aOptions;
        }
    }
}
