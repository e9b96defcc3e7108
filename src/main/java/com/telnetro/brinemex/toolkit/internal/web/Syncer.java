/*
 * Runs a chain of webservice steps one at a time: login, queued posts, device registration,
 * profile, locations, private locations, coupons, coupon barcodes and coupon images. _state holds
 * the current step, and _nextSync increments it and starts that step; each step calls
 * _prepareNextSync or _nextSync when done, so steps never overlap. After the last step the run
 * reports completion, and a timer restarts it after SYNC_INTERVAL seconds; errors and a missing
 * customer restart it after SYNC_INTERVAL_ERROR seconds. stop() returns to idle and bumps _run so
 * that responses still in flight are ignored.
 */
package com.telnetro.brinemex.toolkit.internal.web;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceResponseListener;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXFile;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.events.UITimerEvent;
import com.telnetro.io.DatabaseHelper;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class Syncer {
	private static final String TAG = "boxplosivetoolkit_syncer";
	private Context _context;
	private WebService _service;
	private LocationsWebservice _locationsWebservice;
	private BOXService.OnSyncerListener _listener;
	
	/**
	 * Seconds between runs after a finished sync. _retry multiplies this by 1000, so 600 means ten
	 * minutes.
	 */
	public static final int SYNC_INTERVAL = 600;
	/**
	 * Seconds before a new attempt after an error or when no customer is set, which becomes 30000
	 * ms once converted.
	 */
	public static final int SYNC_INTERVAL_ERROR = 30;
	/**
	 * Steps run in numeric order because _nextSync only adds one. IDLE (0) means no run, and a
	 * state past 9 reaches the finishing default branch.
	 */
	private static final int BOX_SYNC_STATE_IDLE = 0;
	private static final int BOX_SYNC_STATE_LOGIN = 1;
	private static final int BOX_SYNC_SEND_QUEUE = 2;
	private static final int BOX_SYNC_SEND_DEVICE_REGISTRATION = 3;
	private static final int BOX_SYNC_STATE_CUSTOMER_PROFILE = 4;
	private static final int BOX_SYNC_STATE_LOCATIONS = 5;
	private static final int BOX_SYNC_STATE_PRIVATE_LOCATIONS = 6;
	private static final int BOX_SYNC_COUPONS = 7;
	private static final int BOX_SYNC_COUPON_CLAIMS = 8;
	private static final int BOX_SYNC_COUPON_IMAGES = 9;
	/**
	 * Preference key for the time, in milliseconds, when the coupon image step last completed.
	 * _prepareNextSync writes it.
	 */
	public static final String BOX_SYNC_IMAGE_PREF = "imageSyncDate";
	private int _state = BOX_SYNC_STATE_IDLE;
	/**
	 * Method name of the current step, which the shared handler in _nextSync compares against
	 * response methods. The field below holds that step's start time for duration logs.
	 */
	private String _currentMethod = null;
	private long _currentStartMethodTime = 0;
	private long _syncStartTime = 0;		
	/**
	 * Counts stopped runs. A callback compares it with the count when its request went out, so a
	 * response of a run that was stopped is dropped even when restart() has begun a new run.
	 */
	private int _run = 0;
	/**
	 * Pending restart timer. At most one exists, because start, stop and _retry cancel it before
	 * replacing or clearing it.
	 */
	private UITimer _timer;
	
	public Syncer(Context $context){
		_context = $context;
		_service = new WebService($context);
		_locationsWebservice = new LocationsWebservice(_service);
		
	}
	
	/**
	 * True from the first step until stop, _retry or the finish resets the state to IDLE.
	 */
	public boolean getIsSyncing(){
		return _state != BOX_SYNC_STATE_IDLE;
	}
	
	public WebService getWebService(){
		return _service;
	}
	
	/**
	 * Ignored while a run is active. A pending retry timer is cancelled so it can't start a second
	 * run, and _nextSync then moves IDLE to the login step.
	 */
	public void start(){
		if(!getIsSyncing()){
			if(_timer!=null){
				_timer.cancel();
				_timer = null;
			}
		
			Log.i(TAG, "Start sync");
			_state = BOX_SYNC_STATE_IDLE;
			_syncStartTime = Calendar.getInstance().getTimeInMillis();
			_nextSync();
		}
	}
	
	/**
	 * Gives the method name that a step's response carries, used for logging and for matching in
	 * the shared handler. Returns null for idle and for unknown states, including the finishing
	 * state 10.
	 */
	private String _methodForState(int $state) {	
		switch ($state) {
			case BOX_SYNC_STATE_IDLE:
				return null;
			case BOX_SYNC_STATE_LOGIN: 
				return "LoginCustomer";
			case BOX_SYNC_STATE_CUSTOMER_PROFILE:
				return "GetCustomerProfile";
			case BOX_SYNC_STATE_LOCATIONS:
				return "GetAllLocations";
			case BOX_SYNC_STATE_PRIVATE_LOCATIONS:
				return "SearchLocation";
			case BOX_SYNC_COUPONS:
				return "SearchCoupons";
			case BOX_SYNC_COUPON_CLAIMS:
				return "GetCouponRaw";
			case BOX_SYNC_SEND_DEVICE_REGISTRATION:
				return "RegisterCustomerDevice";
			case BOX_SYNC_SEND_QUEUE:
				return "ShowClaim";
			case BOX_SYNC_COUPON_IMAGES:
				return "GetFile";
			default:
				return null;
		}
	}
	
	/**
     * Handles all syncing of webservice calls to ensure the calls occur in the right order
     */
	private void _nextSync(){
		// Without a current customer the run doesn't begin; it goes back to idle and tries again
		// in SYNC_INTERVAL_ERROR seconds.
		if(_state == BOX_SYNC_STATE_IDLE && _service.getCurrentCustomer()==null){
			Log.d(TAG, "Sync stopped: 'Not loggedin'");
			_retry(false);
			return;
		}
		
		_state ++;
		
		// Fired on reaching the queue step, once per run, after login has been done or skipped.
		if(_state==BOX_SYNC_SEND_QUEUE && _listener!=null)
			_listener.onSyncerStarted();
	
		_currentMethod = _methodForState(_state);
		if(_currentMethod!=null)
			Log.i(TAG, "%%%%% Next sync: " + _state + " (" + _currentMethod + ")" + " %%%%%");

		// Shared handler for single-request steps. Late responses after stop() are ignored. A
		// response for another method is logged and otherwise dropped; an error made before
		// sending (no network) names no method and belongs to the current step.
		final int run = _run;
		OnWebserviceResponseListener listener = new OnWebserviceResponseListener(){
			@Override
			public void onWebserviceResponse(BOXResponse $responseObject) {	
				if(_state==BOX_SYNC_STATE_IDLE || run!=_run)
					return;
				
				// _currentMethod is non-null here, because this handler is only given to steps
				// that have a method name.
				if($responseObject.getMethod()!=null && !_currentMethod.equals($responseObject.getMethod())){
					Log.e(TAG,"[ ! ] Out of sync: " + $responseObject.getMethod() + " (current: " + _currentMethod + ")");
				}else{
					Log.w(TAG,"Sync response: " + $responseObject.getMethod() + " (" + ((Calendar.getInstance().getTimeInMillis() - _currentStartMethodTime) / 1000.0) + "s" + ")");
					
					// A success moves on to the next step; an error ends or restarts the run
					// below.
					if($responseObject.hasError()==false){
						if(_listener!=null)
							_listener.onSyncerMethodFinished($responseObject.getMethod());
						
						_prepareNextSync();					
					}else{
						Log.e(TAG, "Sync error (syncstate " + _state + "): " + $responseObject.getError());
						// On 401 the logged-in flag is cleared and the sync restarts, so the next
						// run goes through login again; a 401 to the login itself is retried later.
						if($responseObject.getError().getCode()==BOXErrors.BOX_EXCEPTION_CLIENT_NOG_LOGGEDIN && _state!=BOX_SYNC_STATE_LOGIN){
							//Logged out
							_service.setLoggedinFlag(false);
							restart();
						}else{
							// Any other error ends the run, schedules a retry in
							// SYNC_INTERVAL_ERROR seconds and reports the error.
							_retry(false);
							if(_listener!=null)
								_listener.onSyncerError($responseObject.getError());
						}
					}
				}
			}
		};
		
		//Do 'next' sync, first time it will start sync at 1
		_currentStartMethodTime = Calendar.getInstance().getTimeInMillis();
		switch (_state) {
			case BOX_SYNC_STATE_LOGIN:
				// Login is skipped when the service already reports a session.
				if (_service.getIsLoggedIn()) {
					Log.v(TAG, " ^ Already loggedin, skipping");
					_prepareNextSync();
				} else {
					// stop() leaves no timer, so with no customer nothing restarts this sync until
					// start() is called again.
					if(_service.getCurrentCustomer()==null)
						stop();
					else
						_service.requestLoginCustomer(_service.getCurrentCustomer(), listener);
				}
				break;
			case BOX_SYNC_STATE_CUSTOMER_PROFILE:
				_service.requestCurrentCustomerProfile(listener);
				break;
			case BOX_SYNC_SEND_DEVICE_REGISTRATION:
				final String deviceID = BOXService.getInstance().getDeviceRegistrationID();
				// Registration is optional. Without an ID, or when this ID was already sent, the
				// step is passed over at once.
				if (deviceID == null) {
					Log.d(TAG, "BOX_SYNC_SEND_DEVICE_REGISTRATION: no device registrationID for GCM");
					_nextSync();
					break;
				}
				
				final String regDeviceID = PreferenceManager.getDefaultSharedPreferences(_context).getString("BOXSERVICE_PREFERENCE_VALUE_CLIENT_REGISTRATION_ID", "");
				
				if (regDeviceID.equals(deviceID)) {
					Log.d(TAG, "BOX_SYNC_SEND_DEVICE_REGISTRATION: device already registered with webservice");
					_nextSync();
					break;
				}
				
				// This callback checks only the run count and advances on success and failure
				// alike. Only a success stores the ID, so a failed registration is tried again on
				// the next run.
				_service.requestRegisterDevice(deviceID, new OnWebserviceResponseListener() {
					@Override
					public void onWebserviceResponse(BOXResponse $responseObject) {
						if (run != _run) return;
						if (!$responseObject.hasError()) {
							//remember last registered device id
							PreferenceManager.getDefaultSharedPreferences(_context).edit()
								.putString("BOXSERVICE_PREFERENCE_VALUE_CLIENT_REGISTRATION_ID", deviceID).commit();
							
							Log.d(TAG, "BOX_SYNC_SEND_DEVICE_REGISTRATION: success");
						} else {
							Log.e(TAG, "BOX_SYNC_SEND_DEVICE_REGISTRATION error: " + $responseObject.getError());
						}
						
						_nextSync();
					}
				});
				break;
            case BOX_SYNC_STATE_LOCATIONS:
                 _locationsWebservice.requestLocations(listener);
                 break;
            case BOX_SYNC_SEND_QUEUE:
                 // Id 0 means no row is deleted on this first call.
                 _sendQueue(0);
                 break;
            case BOX_SYNC_STATE_PRIVATE_LOCATIONS:
                 // Null makes the step build its key list from the current customer.
                 _syncPrivateLocation(null,0);
                 break;
            case BOX_SYNC_COUPONS:
                 _service.requestCouponsForCustomer(_service.getCurrentCustomer(), listener);
                 break;
            case BOX_SYNC_COUPON_CLAIMS:
                 _syncCouponClaims(0, null);
                 break;
            case BOX_SYNC_COUPON_IMAGES:
                 // Images are synced for the cached coupons as they stand when this step begins.
                 _syncCouponImage(BOXService.getInstance().getCachedCoupons(),0);
                 break;
			default:
				// Reached after the image step, once _state exceeds the last step. The run reports
				// completion and schedules the next run after SYNC_INTERVAL seconds.
				Log.i(TAG, "Sync finished (" + ((Calendar.getInstance().getTimeInMillis() - _syncStartTime) / 1000.0) + "s)");
				if(_listener!=null)
					_listener.onSyncerFinished();				
				_retry(true);
				return;
		}
	}
	
	/** Stop a 'live' sync **/	
	public void stop(){
		Log.e(TAG,"[!] Stop syncer");
		// Pending callbacks check for IDLE and the run count and return, so responses that arrive
		// after stopping are dropped.
		_state = BOX_SYNC_STATE_IDLE;
		_run++;
		// No retry is scheduled here, so after stop the syncer stays idle until start or restart
		// is called.
		if(_timer!=null){
			_timer.cancel();
			_timer = null;
		}
	}
	
	/** Restart a 'live' sync **/
	public void restart(){
		// stop first sets the state to IDLE, which lets start's guard pass even while a run is
		// active.
		stop();
		start();
	}
	
	/**
	 * Each call deletes the row that was just posted, if any, then posts the oldest remaining row.
	 * The callback recurses whatever the response, so a row is removed even when its post fails.
	 * The step advances once the queue is empty, or the database or a row can't be read.
	 */
	private void _sendQueue(final int $id){
		final int run = _run;
		int numRows = 0;
		// The database is opened and closed on each call, which happens once per queued row.
		DatabaseHelper myDbHelper = new DatabaseHelper(_context,"com_telnetro_brinemex_toolkit.sqlite");
		try {
			myDbHelper.openDataBase();
			
			//delete old
	        if($id > 0)
	        	myDbHelper.query("DELETE FROM queue WHERE _id="+$id);
			
			// LIMIT 1 means the loop below posts at most one row per call.
			Cursor res = myDbHelper.getResults("SELECT * FROM queue ORDER BY _id ASC LIMIT 1");
			
			
			
			int methodIndex = res.getColumnIndex("method");
			int jsonIndex = res.getColumnIndex("data");
			int optionsIndex = res.getColumnIndex("options");
			int idIndex = res.getColumnIndex("_id");
			
			res.moveToFirst();
			numRows = res.getCount();
			
			while (!res.isAfterLast()){
				// The row id is captured so that the callback's recursive call deletes exactly the
				// posted row.
				final int rowId = res.getInt(idIndex);
				
				
				Log.w(TAG,"send queued method: " + res.getString(methodIndex) + " (" + res.getString(jsonIndex) + ")");
				_service.post(res.getString(methodIndex), new JSONObject(res.getString(jsonIndex)), res.getInt(optionsIndex), new OnWebserviceResponseListener() {
					public void onWebserviceResponse(BOXResponse $response) {
						if (run == _run) _sendQueue(rowId);
					}
				});

				res.moveToNext();
			}
			
			res.close();
			myDbHelper.close();
		} catch (Exception $e) {
            Log.e(TAG,"db _sendQueue error: " + $e.toString());
			$e.printStackTrace();
			// On any failure the step counts as done, so an unreadable queue doesn't stall the
			// sync.
			numRows = 0;
		}
		
		// When a row was posted, advancing waits for its callback, which calls this method again.
		// Example: two rows give three calls, and the last call finds none and moves on.
		if(numRows==0)
			_nextSync();
		
	}
	
	/**
	 * Fetches missing barcode values of the customer's claimed coupons, one request at a time. The
	 * first call passes null to load the list, and later calls reuse that same list.
	 */
	private void _syncCouponClaims(final int $index, ArrayList<BOXCoupon> $coupons){
		final int run = _run;
		final ArrayList<BOXCoupon> coupons = $coupons == null ? BOXService.getInstance().getCachedClaimedCouponsForCurrentCustomer(false) : $coupons;
		
		if(coupons.size()==0){
			if(_listener!=null)
				_listener.onSyncerMethodFinished("GetCouponRaw");
			_prepareNextSync();
		}else if(coupons.get($index).getBarcodeValue()!=null && coupons.get($index).getBarcodeValue().length() > 2){
			//Existing barcode value, goto next	
			int newIndex = $index+1;
			if(newIndex==coupons.size()){
				if(_listener!=null)
					_listener.onSyncerMethodFinished("GetCouponRaw");
				_prepareNextSync();
			}else{
				_syncCouponClaims(newIndex, coupons);
			}
			
		}else{			
			_service.requestGetCouponBarcodeValue(coupons.get($index), new OnWebserviceResponseListener(){
				@Override
				public void onWebserviceResponse(BOXResponse $responseObject) {
					if(_state==BOX_SYNC_STATE_IDLE || run!=_run)
						return;
					
					// An error ends the run and schedules a retry, so the remaining coupons are
					// not fetched.
					if($responseObject.hasError())	{
						if(_listener!=null)
							_listener.onSyncerError($responseObject.getError());	
						_retry(false);
					}else{									
						int newIndex = $index+1;
						
						if(newIndex==coupons.size()){
							Log.w(TAG,"Sync response: GetCouponRaw (" + ((Calendar.getInstance().getTimeInMillis() - _currentStartMethodTime) / 1000.0) + "s" + ")");
							if(_listener!=null)
								_listener.onSyncerMethodFinished($responseObject.getMethod());
							_prepareNextSync();
						}else{
							_syncCouponClaims(newIndex, coupons);
						}
					}						
				}});
		}		
	}
	
	private void _prepareNextSync(){
		// A step that finishes after the run went idle must not start a new step.
		if(_state==BOX_SYNC_STATE_IDLE)
			return;
		 
		// Records when the image step last succeeded, in milliseconds since the epoch.
		if(_state==BOX_SYNC_COUPON_IMAGES)
			PreferenceManager.getDefaultSharedPreferences(_context).edit().putLong(BOX_SYNC_IMAGE_PREF, Calendar.getInstance().getTime().getTime()).commit();
		
		_nextSync();
	}
	
	private void _syncPrivateLocation(final ArrayList<String> $locs, final int $index){
		final int run = _run;
		// On the first call the key list comes from the current customer, with public keys
		// dropped. Recursive calls reuse the filtered list and only change the index.
		final ArrayList<String> locationKeys = $locs == null ? ArrayUtils.arrayStringToArrayList(_service.getCurrentCustomer().getLocationKeys()) : $locs;
		
		if($locs==null){
			ArrayList<BOXLocation> localLocations = BOXService.getInstance().getCachedLocationsForCurrentCustomer();
		
			// public locations are already synced, only keep the private ones
			for(BOXLocation l : localLocations){
				if(l.getPublicVisible())
					locationKeys.remove(l.getKey());
			}
		}
		
		
		if ($index == locationKeys.size()) {
			if(_listener!=null)
				_listener.onSyncerMethodFinished("SearchLocation");
			_prepareNextSync();
		} else {
			_locationsWebservice.requestLocationByActivationCode(locationKeys.get($index), new OnWebserviceResponseListener() {
				@Override
				public void onWebserviceResponse(BOXResponse $responseObject) {
					if(_state==BOX_SYNC_STATE_IDLE || run!=_run)
						return;
					
					// A failed lookup ends the run and schedules a retry instead of skipping that
					// key.
					if($responseObject.hasError()) {
						if(_listener!=null)
							_listener.onSyncerError($responseObject.getError());
						_retry(false);
					} else {
						_syncPrivateLocation(locationKeys, $index + 1);
					}
				}
			});
		}
	}
	
	private void _syncCouponImage(final ArrayList<BOXCoupon> $coupons, final int $index){
		final int run = _run;
		// An empty list or an index past the end finishes the step.
		if ($coupons.size() == 0 || $index >= $coupons.size()) {
			if(_listener!=null)
				_listener.onSyncerMethodFinished("GetFile");
			_prepareNextSync();
		} else {
			final BOXFile file = $coupons.get($index).getImageFile();
			
			// Coupons without an image file are skipped with no request.
			if(file == null){
				_syncCouponImage($coupons, $index+1);
			}else{	
				_service.requestFile(file, new OnWebserviceResponseListener() {
					@Override
					public void onWebserviceResponse(BOXResponse $responseObject) {
						if(_state==BOX_SYNC_STATE_IDLE || run!=_run)
							return;
						
						// Failed downloads are only logged, and the step moves on to the next
						// coupon.
						if($responseObject.hasError())
							Log.e(TAG, "_syncCouponImage error: " + "(" + file.getFilename() + ") " + $responseObject.getError() + ", coupon: " + $coupons.get($index));
						
						int newIndex = $index+1;
						
						// Only reached after a requested file. When the last coupons have no file,
						// the step finishes through the size check at the top instead.
						if (newIndex == $coupons.size()) {
							Log.w(TAG,"Sync response: " + "GetFile" + " (" + ((Calendar.getInstance().getTimeInMillis() - _currentStartMethodTime) / 1000.0) + "s" + ")");
							if(_listener!=null)
								_listener.onSyncerMethodFinished("GetFile");
							_prepareNextSync();
						} else {
							_syncCouponImage($coupons, newIndex);
						}
					}
				});					
			}
		}
	}
	
	/**
	 * Returns to idle and replaces any pending timer with one that calls start after 600 seconds
	 * when $completed, or after 30 seconds otherwise.
	 */
	private void _retry(boolean $completed){
		_state = BOX_SYNC_STATE_IDLE;
		if(_timer!=null){
			_timer.cancel();
			_timer = null;
		}
		
		_timer = new UITimer(new UITimerEvent(){
			@Override
			public void onFinished(UITimer $timer) {
				start();
			}}, ($completed ? Syncer.SYNC_INTERVAL : Syncer.SYNC_INTERVAL_ERROR) * 1000);
	}
	
	/**
	 * Every use of the listener checks for null, so passing null turns callbacks off.
	 */
	public void setOnSyncerListener(BOXService.OnSyncerListener $listener){
		_listener = $listener;
	}

}
