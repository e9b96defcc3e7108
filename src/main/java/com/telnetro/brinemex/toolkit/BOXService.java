package com.telnetro.brinemex.toolkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceCouponListener;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceFileListener;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceListener;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceLocationListener;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceResponseListener;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceSessionListener;
import com.telnetro.brinemex.toolkit.interfaces.customer.OnWebserviceCustomerActivationListener;
import com.telnetro.brinemex.toolkit.interfaces.customer.OnWebserviceCustomerCreateListener;
import com.telnetro.brinemex.toolkit.interfaces.customer.OnWebserviceCustomerLoginListener;
import com.telnetro.brinemex.toolkit.internal.helpers.ModelFactory;
import com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper;
import com.telnetro.brinemex.toolkit.internal.web.LocationsWebservice;
import com.telnetro.brinemex.toolkit.internal.web.Syncer;
import com.telnetro.brinemex.toolkit.internal.web.WebService;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXCustomerSavings;
import com.telnetro.brinemex.toolkit.models.BOXFile;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.io.DatabaseHelper;
import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.json.JSONObject;

/**
 * The main singleton class for the BrineMex Toolkit
 */
public class BOXService {
    public static final String TAG = "boxplosivetoolkit";
    
    /**
     * getInstance creates this without calling init, so every helper field stays null until init
     * runs.
     */
    private static BOXService _instance;
        
    private Context _context;
    /**
     * _service carries session, customer, coupon and location requests; _secondaryService is used
     * only by getFileAsync for file downloads.
     */
    private WebService _service;
    private WebService _secondaryService;
    private Syncer _syncer;
    private LocationsWebservice _locationsWebservice;
    private int _clientID = 0;
    private boolean _secure = false;
    private String _clientKey = null;
    private boolean _testEnvironment = false;
    private String _deviceRegistrationID = null;
    /**
     * In-memory copy of the location whose key is stored under the preference
     * "_preferedLocationKey"; null means getPreferedLocation resolves it again.
     */
    private BOXLocation _preferedLocation = null;
    
    /**
     * An interface to listen for Syncer events.
     */
    public interface OnSyncerListener {
        /**
         * Called when the Syncer is started
         */
        public void onSyncerStarted();
        /**
         * Called when the Syncer has finished the current synchronisation request
         */
        public void onSyncerFinished();
        /**
         * Called when the Syncer calls a synchronisation method
         * @param method the method's name
         */
        public void onSyncerMethodFinished(String method);
        /**
         * Called when the Syncer has an exception
         * @param error
         */
        public void onSyncerError(WebserviceException error);
    }
    
    /**
     * Built in init; every getCached* method reads through it.
     */
    private ModelFactory _modelFactory;
    /**
     * Constructor
     */    
    private BOXService() {

    }
    
    /**
     * Initialize the BOXService. 
     * <b>Make sure to call this method before any other.</b>
     * @param context a valid android application Context
     * @return the initialized BOXService
     */
    public BOXService init(final Context context) {
        // Calling init again replaces every helper with new instances, while the singleton itself
        // and the client settings stay.
        _context = context;   
       
        // The helper object is not kept; only its construction with this database file name
        // happens here.
        new DatabaseHelper(_context, "com_telnetro_brinemex_toolkit.sqlite");
        _service = new WebService(context);
        _secondaryService = new WebService(context);
        // Location requests share the main WebService, so _service must be built before this line.
        _locationsWebservice = new LocationsWebservice(_service);
        _syncer = new Syncer(context);
        _modelFactory = new ModelFactory(context);
        return this;
    }

    /**
     * Returns the singleton instance of the BOXService.
     * <p><b>note:</b></p> create and init the BOXService yourself to avoid null objects.
     * @return the BOXService
     */  
    public static BOXService getInstance() {
        // Only creates the object; without init, _service and the other helpers stay null.
        if(_instance == null) {
            _instance = new BOXService();
        }
        return _instance;
    }
    
    /**
     * Gets the context given in BOXService#init
     * @return the context
     */
    public Context getContext() {
        return _context;
    }
    
    /**
     * A 'writefriendly' proxy to BOXService#setClient.
     * Sets the clientID and clientKey for this BOXService.
     * <p>Example use: <code>BOXService.getInstance().client(1234, "YOUR_CLIENT_KEY").secure(false)</code></p>
     * @param clientID
     * @param clientKey
     * @return BOXService
     */
    public BOXService client(final int clientID, final String clientKey) {
        setClient(clientID, clientKey);
        return this;
    }
    
    /**
     * This method returns the device language. 
     * FIXME Should work with all the available languages.
     * 
     * @return The language (nl-NL or en-US)
     */
    public String getLanguage() {
        // Any device language other than Dutch maps to en-US, e.g. "de" gives en-US and "nl" gives
        // nl-NL.
        String loc = "nl-NL";
        
        if (!Locale.getDefault().getLanguage().equals("nl")) {
            loc = "en-US";
        }
        
        return loc;
    }
    
    /**
     * Returns the registration id of the current device
     * @return the registration id
     */
    public String getDeviceRegistrationID(){
        return _deviceRegistrationID;
    }
    
    /**
     * Sets the registration id of the current device.
     * @param id - The registration ID.
     */
    public void setDeviceRegistrationID(String id){
        _deviceRegistrationID = id;
    }
    
    /**
     * A 'writefriendly' proxy to BOXService#setSecure.
     * @param secure
     * @return BOXService
     */
    public BOXService secure(final boolean secure) {
        setSecure(secure);
        return this;
    }
    
    /**
     * A 'writefriendly' proxy to BOXService#setUsetestEnvironment
     * @param test
     * @return BOXService
     */
    public BOXService testEnvironment(final boolean test) {
        setUsetestEnvironment(test);
        return this;
    }
    
    /**
     * Gets the status if the BOXService has synchronized
     * @return true if synchronized
     */
    public boolean hasSynced() {
        // Requires init, since _service is null before it.
        return _service.hasSynced();
    }

    
    /**
     * Sets the clientID and clientKey for this BOXService.
     * 
     * <p><b>NOTE</b>: Failing to set the correct clientID and key will result in authorization faults from the webservice.</p> 
     * 
     * @param clientID
     * @param clientKey
     */
    public void setClient(final int clientID, final String clientKey) {
        _clientID = clientID;
        _clientKey = clientKey;
    }
    
    /**
     * 
     * @return the clientID
     */
    public int getClientID() {
        return _clientID;
    }
    
    /**
     * 
     * @return the clientKey
     */
    public String getClientKey() {
        return _clientKey;
    }
    
    /**
     * Sets the environment mode of this BOXService.
     * @param testEnvironment the environment flag
     */
    public void setUsetestEnvironment(final boolean testEnvironment) {
        _testEnvironment = testEnvironment;
    }
    
    /**
     * Gets the current environment mode if this BOXService
     * @return true if test environment
     */
    public boolean getUseTestEnvironment() {
        return _testEnvironment;
    }
    
    /**
     * Sets to https or http 
     * @param s
     */
    public void setSecure(final boolean s) {
        this._secure = s;        
    }
    
    /**
     * Gets the current value of https vs http
     * @return true if secure (https)
     */
    public boolean getSecure() {
        return _secure;
    }
    
    /**
     * 
     * @return the internal Syncer
     */
    public Syncer getSyncer() {
        return _syncer;
    }
    
    /**
     * Logs an error and notifies the listener if the BOXService is not initialized yet
     * @return true if initialized
     */
    private boolean _throwInitWarning(OnWebserviceListener listener) {
        // Only _service is checked, standing for all objects init builds. Returns false so callers
        // skip the request, after the listener, if any, gets BOX_EXCEPTION_NOT_INITIALIZED.
        if(_service == null) {
            Log.e(TAG, "BOXService is not initialized yet. Call init() before any other request");
            if (listener != null) {
                listener.onWebServiceError(WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_NOT_INITIALIZED).getError());
            }
            return false;
        }
        return true;
    }

    public boolean getHasNetworkConnection() {
        // Requires init for _context. A null NetworkInfo means no active network; only the
        // CONNECTED state counts, so CONNECTING returns false.
        final ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Starts the session. This should be done at application startup.
     * 
     * @param listener Optional listener for receiving callbacks for events
     */
    public void startSession(final OnWebserviceSessionListener listener) {
        // Starts the session without logging the stored customer in.
        startSession(false, listener);
    }
    
    /**
     * Starts the session.
     * 
     * @param automaticallyLoginCustomer Login the current customer directly after the session has been created.
     * @param listener Optional listener for receiving callbacks for events
     */
    public void startSession(final boolean automaticallyLoginCustomer, final OnWebserviceSessionListener listener) {
        if(_throwInitWarning(listener)) {
            _service.requestCreateSession(new OnWebserviceResponseListener() {
                @Override
                public void onWebserviceResponse(BOXResponse responseObject) {
                    if(responseObject.hasError()) {
                        if (listener != null) {
                            listener.onWebServiceError(responseObject.getError());
                        }
                    }
                    else {
                        // Auto login current customer;
                        if (automaticallyLoginCustomer == true &&
                            _service.getIsLoggedIn() == false && 
                            _service.getCurrentCustomer() != null) 
                            {
                            // No listener is passed, so the session listener learns nothing of the
                            // login result; it is told the session exists right after the login
                            // request is started.
                            loginCustomer(_service.getCurrentCustomer(), null);
                        }
                        
                        if (listener != null) {
                            listener.onWebserviceSessionCreated();
                        }
                    }
                }
            });
        }
    }
    
    
    /**
     * Gets cached BOXCoupon objects.
     * 
     * @return {@link ArrayList} an ArrayList of {@link BOXCoupon} objects.
     */
    public ArrayList<BOXCoupon> getCachedCoupons() {
        return _modelFactory.getCoupons();
    }
    
    /**
     * Gets cached BOXCoupon objects for a {@link BOXLocation}.
     * This method returns the same set of coupons as {@link BOXService#getCachedCoupons}
     * but filters on the provided location.
     * 
     * @param location the {@link BOXLocation} object
     * @return {@link ArrayList} an ArrayList of {@link BOXCoupon} objects.
     */
    public ArrayList<BOXCoupon> getCachedCouponsForLocation(final BOXLocation location) {
        final ArrayList<BOXCoupon> coupons = new ArrayList<BOXCoupon>();
        // A null location gives an empty list.
        if(location != null) {
            for(BOXCoupon coupon : getCachedCoupons()) {
                for(int retailerID : coupon.getRetailerIDs()) {
                    if(ArrayUtils.arrayContainsInteger(location.getIds(), retailerID)) {
                        coupons.add(coupon);
                        // Stops at the first matching retailer ID, so each coupon is added at most
                        // once.
                        break;
                    }
                }
            }
           
            return coupons;
        }
       
        return coupons;
    }
    
    /**
     * Gets cached visible BOXCoupon objects that are claimed by the current customer. 
     * 
     * @return {@link ArrayList} an ArrayList of {@link BOXCoupon} objects.
     */
    public ArrayList<BOXCoupon> getCachedClaimedCouponsForCurrentCustomer() {
        return getCachedClaimedCouponsForCurrentCustomer(true);
    }
    
    /**
     * Gets cached BOXCoupon objects that are claimed by the current customer. 
     * 
     * @param onlyShowVisible only returns coupons that are visible for the active user.
     * @return {@link ArrayList} an ArrayList of {@link BOXCoupon} objects.
     */
    public ArrayList<BOXCoupon> getCachedClaimedCouponsForCurrentCustomer(final boolean onlyShowVisible) {
        return _modelFactory.getCoupons(true, onlyShowVisible);
    }
    
    /**
     * Gets cached BOXCoupon objects for the location that have been claimed by the current customer
     * and are visible, in reversed order.
     * 
     * @param location the {@link BOXLocation} object
     * @return {@link ArrayList} an ArrayList of {@link BOXCoupon} objects.
     */
    public ArrayList<BOXCoupon> getCachedClaimedCouponsForCurrentCustomerForLocation(final BOXLocation location) {
        // This is a new list built by getCachedCouponsForLocation, so filtering it in place leaves
        // the cached coupons untouched. A null location yields an empty list, so the predicate
        // never reads location.
        final ArrayList<BOXCoupon> coupons = getCachedCouponsForLocation(location);
        CollectionUtils.filter(coupons, new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                boolean containsID = false;
                final BOXCoupon coupon = (BOXCoupon) object;
                
                for(int retailerID :  coupon.getRetailerIDs()) {
                    // Keeps the location match and adds that the coupon must be claimed and
                    // visible.
                    if(ArrayUtils.arrayContainsInteger(location.getIds(), retailerID) && 
                            coupon.getClaimed() && coupon.getVisible()) 
                    {
                       containsID = true;
                        break;
                    }
                }
                
                return containsID;
            }
        });
        
        // Reverses the order in which the cache returned the remaining coupons.
        Collections.reverse(coupons);
        
        return coupons;
    }
    

    
    /**
     * Gets the current customer. If no customer is set, null is returned
     * @return the currentCustomer
     */
    public BOXCustomer getCurrentCustomer() {        
        return _service.getCurrentCustomer();
    }

    
    /**
     * To obtain the isLoggedIn status o the current user. 
     * @return true if the user is logged in or a current customer is set, otherwise false
     */
    public boolean isLoggedIn() {
        // Also true when a customer is only stored, even before LoginCustomer has succeeded.
        return _service.getIsLoggedIn() || _service.getCurrentCustomer() != null;
    }
            
    /**
     * Requests LoginCustomer to the webservice, setting the current BOXCustomer object
     * @param customer the BOXCustomer
     * @param listener OnWebserviceCustomerLoginListener
     */
    public void loginCustomer(final BOXCustomer customer, final OnWebserviceCustomerLoginListener listener) {
        if(_throwInitWarning(listener)) {
            _service.requestLoginCustomer(customer, new OnWebserviceResponseListener() {
                @Override
                public void onWebserviceResponse(BOXResponse responseObject) {
                    if(responseObject.hasError()) {
                        if (listener != null) {
                            listener.onWebServiceError(responseObject.getError());
                        }
                    }
                    else {
                        if (listener != null) {
                            listener.onWebserviceCustomerLoggedIn(customer);
                        }
                        
                         // The syncer restarts only after a successful login, and after the
                         // listener has been told.
                         _syncer.restart();
                    }
                }
            });
        } 
    }
    
    
    /**
     * Request LogoutCustomer from the webservice, unsetting the current BOXCustomer object.
     * @param listener OnWebserviceCustomerLoginListener
     */
    public void logoutCustomer(final OnWebserviceCustomerLoginListener listener) {
        if(_throwInitWarning(listener)) {
            _service.requestLogoutCurrentCustomer(new OnWebserviceResponseListener() {
                @Override
                public void onWebserviceResponse(BOXResponse responseObject) {
                    // A not-logged-in error counts as success, so the local logout still runs when
                    // the server holds no login.
                    if(responseObject.hasError() && responseObject.getError().getCode() != BOXErrors.BOX_EXCEPTION_CLIENT_NOG_LOGGEDIN) {
                        if (listener != null) {
                            listener.onWebServiceError(responseObject.getError());
                        }
                    }
                    else {
                        // Clears both the stored key and the cached copy, so getPreferedLocation
                        // resolves again for the next customer.
                        PreferenceManager.getDefaultSharedPreferences(_context).edit().remove("_preferedLocationKey").commit();
                        _preferedLocation = null;
                        
                        if (listener != null) {
                            listener.onWebserviceCustomerLoggedOut();
                        }
                        
                        PreferenceManager.getDefaultSharedPreferences(_context).edit().remove("imageSyncDate").commit();
                        
                        // The syncer stops only after a successful logout, after the listener has
                        // been told.
                        _syncer.stop();
                    }
                }
            });
        } 
    }
    
    public void createCustomer(final BOXCustomer customer, final BOXLocation location, final OnWebserviceCustomerCreateListener listener) {
       if(_throwInitWarning(listener)) {
           _service.requestCreateCustomer(customer, location, new OnWebserviceResponseListener() {
                @Override
                public void onWebserviceResponse(BOXResponse responseObject) {
                    // Without a listener the response is dropped.
                    if(listener != null) {
                        if(responseObject.hasError()) {
                            listener.onWebServiceError(responseObject.getError());
                        }
                        else {
                            listener.onWebserviceCustomerCreated(customer, location);
                        }
                    }
                }
           });
       } 
    }
    
    public void activateCustomer(final BOXCustomer customer, final String activationToken, final OnWebserviceCustomerActivationListener listener) {
        if(_throwInitWarning(listener)) {
            _service.requestActivateCustomer(customer, activationToken, new OnWebserviceResponseListener() {
               @Override
               public void onWebserviceResponse(BOXResponse responseObject) {
                   if(listener != null) {
                       if(responseObject.hasError()) {
                           listener.onWebServiceError(responseObject.getError());
                       }
                       else {
                           listener.onWebserviceCustomerActivationSuccesful(customer);
                       }
                   }
               }
            });
        } 
    }
    
    public BOXCustomerSavings getCustomerSavingsForCurrentCustomer() {
        return _modelFactory.getCustomerSavings();
    } 
    
    public BOXCustomerSavings getCustomerClearedSavingsForCurrentCustomer() {
        return _modelFactory.getCustomerClearedSavings();
    }
    
    /**
     * This method and the request methods below skip the init check, so calling them before init
     * throws NullPointerException; their listener is called without a null check.
     */
    public void requestChangeCustomerPassword(final String oldPassword, final String password, final OnWebserviceResponseListener listener) {
        _service.requestUpdateCustomerPassword(oldPassword, password, listener);
    }
        
    /**
     * Updates the customer's email address and, when successful, requests the current customer's profile.
     * 
     * @param customer A {@link BOXCustomer} object.
     * @param listener {@link OnWebserviceResponseListener}  A listener to receive events back.
     */
    public void requestChangeCustomerEmail(final BOXCustomer customer, final OnWebserviceResponseListener listener) {
        _service.requestUpdateCustomerEmail(customer, new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(final BOXResponse responseObject) {
                // listener must not be null.
                if(responseObject.hasError()) {
                    // Pass through
                    listener.onWebserviceResponse(responseObject);
                }
                else {
                    // On success the caller's listener receives the profile response, not the
                    // email change response.
                    BOXService.this._service.requestCurrentCustomerProfile(listener);
                }
            }
            
        });
    }
    

    /**
     * Updates the customer's profile. 
     * 
     * @param customer A {@link BOXCustomer} object
     * @param listener {@link OnWebserviceResponseListener}
     */
    public void requestUpdateCustomerProfile(final BOXCustomer customer, final OnWebserviceResponseListener listener) {
        _service.requestUpdateCustomerProfile(customer, new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(BOXResponse responseObject) {
                // Needs a current customer, since it is used here without a null check.
                if(!responseObject.hasError()) {
                    
                    // If after updating profile, the customer no longer has his prefered location active, set the first active location
                    // A sublocation counts as its parent, which holds the customer's location key
                    boolean found = false;
                    BOXLocation prefered = getPreferedLocation();
                    if(prefered != null && prefered.getParentLocation() != null) prefered = prefered.getParentLocation();
                    for(String locKey : getCurrentCustomer().getLocationKeys()) {
                        if(prefered != null && locKey.equals(prefered.getKey())) {
                            found = true;
                            break;
                        }
                    }
                    
                    if(found == false) {
                        // Falls back to the first cached location of the customer; with no cached
                        // locations there is none to prefer yet.
                        ArrayList<BOXLocation> cached = getCachedLocationsForCurrentCustomer();
                        if(cached.size() > 0) setPreferedLocation(cached.get(0));
                    }
                    
                    BOXService.this._service.requestCurrentCustomerProfile(listener);
                } else {
                    // Pass through
                    listener.onWebserviceResponse(responseObject);
                }
            }
        });
    }
    
    
    public void requestRegisterDeviceRegistration(final String deviceToken, final OnWebserviceResponseListener listener){
        _service.requestRegisterDevice(deviceToken, listener);
    }
    
    public void requestUnregisterDeviceRegistration(final OnWebserviceResponseListener listener){
        final String deviceToken = getDeviceRegistrationID();
        // Nothing is sent without a stored registration ID; the listener at once gets an empty
        // response tagged with the unregister method name.
        if(deviceToken == null) {
            // Nothing registered: report an empty response
            listener.onWebserviceResponse(new BOXResponse(new JSONObject(), BOXValues.BOX_METHOD_UNREGISTER_CUSTOMER_DEVICE));
            return;
        }
        _service.requestUnregisterDevice(deviceToken, listener);
    }
    
    /**
     * Claims a coupon. A coupon that is not yet claimed is reserved and claimed, an already claimed
     * coupon is requested with ShowClaim. Afterwards the barcode value of the coupon is requested,
     * unless an already claimed coupon's request has been queued.
     * 
     * @param coupon the {@link BOXCoupon} object
     * @param listener the {@link OnWebserviceCouponListener}
     */
    public void requestReserveAndClaimCoupon(final BOXCoupon coupon, final OnWebserviceCouponListener listener) {
        // An unclaimed coupon goes through ReserveAndClaimCoupon, an already claimed one through
        // ShowClaim.
        final boolean unclaimed = !coupon.getClaimed();

        OnWebserviceResponseListener proxyListener = new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(final BOXResponse responseObject) {
                // Without a listener the claim request still runs, but no barcode is requested.
                if(listener != null) {
                    if(responseObject.hasError()) {
                        listener.onWebServiceError(responseObject.getError());
                    }
                    else {
                        // A new claim always fetches the barcode. A queued ShowClaim reports the
                        // coupon as claimed without a barcode.
                        if(unclaimed || !responseObject.isQueued()) {
                            
                            BOXService.this._service.requestGetCouponBarcodeValue(coupon, new OnWebserviceResponseListener() {
                                public void onWebserviceResponse(BOXResponse responseObject) {
                                    if(responseObject.hasError()) {
                                        listener.onWebServiceError(responseObject.getError());    
                                    } else {
                                        // The barcode value is read from the model factory only
                                        // after the barcode request succeeded.
                                        coupon.setBarcodeValue(_modelFactory.getBarcodeValue(coupon));
                                        listener.onWebServiceCouponClaimed(coupon);
                                    }
                                }                            
                            });

                        } else {
                            listener.onWebServiceCouponClaimed(coupon);
                        }
                    }
                }
            }
        };
          
        if(unclaimed) {
            _service.requestReserveAndClaimCoupon(coupon, proxyListener);
        }
        else {      
            _service.requestShowClaimCoupon(coupon, proxyListener);    
        }
    } 
    
    /**
     * Calls the webservice to download the file for a {@link BOXFile}.
     * 
     * @param file a {@link BOXFile} object
     * @param listener the {@link OnWebserviceFileListener}
     */
    public void getFileAsync(final BOXFile file, final OnWebserviceFileListener listener) {
        // Files go through _secondaryService, the WebService that init builds just for them;
        // listener must not be null.
        _secondaryService.requestFile(file, new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(BOXResponse responseObject) {
                if(responseObject.hasError()) {
                    listener.onWebServiceError(responseObject.getError());
                } else {
                    listener.onWebServiceFileDownloaded(file);
                }
            }
        });      
    }
    
    /**
     * Set the prefered location for the current user.
     * @param location
     */
    public void setPreferedLocation(BOXLocation location) {
        // A null location is ignored, leaving the previous preference in place.
        if(location != null) {
            PreferenceManager.getDefaultSharedPreferences(_context).edit().putString("_preferedLocationKey", location.getKey()).commit();
            _preferedLocation = location;
        }
    }
    
    /**
     * Returns the prefered location. 
     * @return BOXLocation
     */
    public BOXLocation getPreferedLocation() {
        // Resolution order: cached copy, then the stored key among the customer's cached
        // locations, then the first of those locations.
        if(_preferedLocation != null) return _preferedLocation;
        
        String locKey = PreferenceManager.getDefaultSharedPreferences(_context).getString("_preferedLocationKey", "");
        ArrayList<BOXLocation> locations = getCachedLocationsForCurrentCustomer();
      
        // With no cached locations this returns null and leaves the stored key as it is.
        if(locations.size() == 0) return null;
        
        // An empty string means no key has been stored yet.
        if(!locKey.equals("")) {
            for(BOXLocation loc : locations) {
                if(loc.getKey().equals(locKey)) {
                    _preferedLocation = loc;
                    break;
                }
            }
            
        } else {
            _preferedLocation = locations.get(0); 
        }
        
        // A stored key that none of the locations carries falls back to the first one. The
        // fallback is cached in memory only; the stored key stays unchanged.
        if(_preferedLocation == null) {
            _preferedLocation = locations.get(0);
        }
        
        return _preferedLocation;
    }
    
    /**
     * Requests a {@link BOXLocation} by <b>activationCode</b>. 
     * 
     * @param code the BOXLocation activationCode
     * @param listener the {@link OnWebserviceLocationListener}
     */
    public void getLocationByActivationCodeAsync(final String code, final OnWebserviceLocationListener listener) {
        if(_throwInitWarning(listener)) {
            _locationsWebservice.requestLocationByActivationCode(code, new OnWebserviceResponseListener() {
                @Override
                public void onWebserviceResponse(BOXResponse responseObject) {
                    if(responseObject.hasError()) {
                        if (listener != null) {
                            listener.onWebServiceError(responseObject.getError());
                        }
                    }
                    else {
                        final BOXLocation loc = _modelFactory.parseLocation(responseObject.getJSONObject(), code);
                        if (listener != null) {
                            listener.onWebServiceLocation(loc);  
                        }
                    }
                }
            });
        } 
    }
    
    /**
     * Gets cached BOXLocation objects, including sublocations.
     * 
     * @return {@link ArrayList} an ArrayList of {@link BOXLocation} objects.
     */
    public ArrayList<BOXLocation> getCachedLocations() {
        // Includes sublocations by default, while getLocationsAsync(listener) leaves them out.
        return getCachedLocations(true);
    }
    
    /**
     * Gets cached BOXLocation objects.
     * 
     * @return {@link ArrayList} an ArrayList of {@link BOXLocation} objects.
     */
    public ArrayList<BOXLocation> getCachedLocations(final boolean includeSubLocations) {
        return _modelFactory.parseLocations(BOXValues.BOX_METHOD_GET_ALL_LOCATIONS, includeSubLocations);
    }
    
    /**
     * Requests the locations from the webservice and passes the cached locations,
     * without sublocations, to the listener.
     *   
     * @param listener {@link OnWebserviceLocationListener}
     */
    public void getLocationsAsync(final OnWebserviceLocationListener listener) {
        getLocationsAsync(listener, false);
    }
    
    public void getLocationsAsync(final OnWebserviceLocationListener listener, final boolean showSubLocations) {
    	// The listener gets the cached locations whether or not the request failed; errors are not
    	// passed on, and no init check is made.
    	_locationsWebservice.requestLocations(new OnWebserviceResponseListener() {
    		@Override
    		public void onWebserviceResponse(BOXResponse responseObject) {
    			if(listener != null) {
                    listener.onWebServiceLocations(getCachedLocations(showSubLocations));
                }
    		}
    	});
    }
    
    /**
     * Gets all the cached locations for the current customer, including sublocations.
     * 
     * @return {@link ArrayList} an ArrayList of {@link BOXLocation} objects.
     */
    public ArrayList<BOXLocation> getCachedLocationsForCurrentCustomer() {
        return getCachedLocationsForCurrentCustomer(true);
    }
    
    /**
     * Gets all the cached locations for the current customer.
     * 
     * @return {@link ArrayList} an ArrayList of {@link BOXLocation} objects.
     */
    public ArrayList<BOXLocation> getCachedLocationsForCurrentCustomer(final boolean includeSublocations) {
        // Uses the current customer of _service as it is, which is null when none is set.
        return _modelFactory.getLocationsForCustomer(_service.getCurrentCustomer(), includeSublocations);
    }
    
    public void setOnSyncerListener(OnSyncerListener listener) {
        // Requires init, since _syncer is created there.
        _syncer.setOnSyncerListener(listener);
    }
}
