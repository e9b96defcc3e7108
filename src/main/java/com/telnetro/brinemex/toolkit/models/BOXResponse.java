/*
 * Wraps one service reply as parsed JSON, a bitmap, or a WebserviceException. The JSON
 * constructors go through _init, which keeps the JSON only for status 200 and otherwise builds the
 * exception from the body. hasError tells callers which case they hold, and getShouldCache limits
 * caching to a fixed set of method names.
 */
package com.telnetro.brinemex.toolkit.models;

import android.graphics.Bitmap;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.utils.ArrayUtils;

import org.json.JSONObject;

/**
 * Represents the response from the service.
 *
 */
public class BOXResponse {
	
	private WebserviceException _exception = null;
	private JSONObject 			_json;
	private String				_method;
	
	private Bitmap _bmp;
	
	public BOXResponse(WebserviceException exception) {
		this._exception = exception;
	}
	
	public BOXResponse(String method, Bitmap bmp) {
		this._method = method;
		this._bmp = bmp;
	}
	
	public BOXResponse(JSONObject json, String method) {
		this._init(json, method, 200);
	}
	
	public BOXResponse(JSONObject json, String method, int status_code) {
		this._init(json, method, status_code);
	}
	
	private void _init(JSONObject json, String method, int status_code) {
		
		int original_status_code = status_code;
		
		// A missing body is treated as a 404, so it always becomes an error, even when the status
		// was 200.
		if( json == null ) status_code = 404;
		
		this._method = method;
		
		if( status_code == 200 ) {
			this._json = json;
		} else {
			
			int 	error = BOXErrors.BOX_EXCEPTION_UNKNOWN_ERROR;
			String 	msg = "Unknown error";
			
			// This compares the status as passed in, since a null body has already replaced
			// status_code with 404.
			if( original_status_code == BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE ) {
				error = original_status_code;
			}
			
			// A Fault object overrides both code and message: Code 12, Message "Bad" and Argument
			// "id" give error 12 with "Bad (id)". InternalError replaces only the message. With a
			// null body the first call on json throws, and the catch uses the exception's
			// localized message as the error text.
			try {
				if( json.has("Fault") && json.getJSONObject("Fault") != null ) {
					
					error 	= json.getJSONObject("Fault").getInt("Code");
					msg 	= json.getJSONObject("Fault").getString("Message");
					
					if( json.getJSONObject("Fault").has("Argument") ) {
						msg += " ("+json.getJSONObject("Fault").getString("Argument")+")";
					}
					
				} else if( json.has("InternalError") && json.getString("InternalError") != null ) {
					msg = json.getString("InternalError");
				}
			} catch( Exception e ) {
				msg = e.getLocalizedMessage();
			}
			
			this._exception = new WebserviceException(error, msg);
		}
	}
	
	public Bitmap getBitmap() {
		return this._bmp;
	}
	
	public boolean hasError() {
		return this._exception != null;
	}
	
	public WebserviceException getError() {
		return this._exception;
	}
	
	public String getMethod() {
		return this._method;
	}
	
	public boolean isQueued() {
		boolean queued = false;
		
		// Missing JSON or a missing Result key falls into the catch, so the answer is false.
		try { queued = this._json.getString("Result").equals("queued"); }
		catch (Exception e) { }
		
		return queued;
	}
	
	public JSONObject getJSONObject() {
		return this._json;
	}
	
	public boolean getShouldCache() {
		
		String[] allowed = { "GetAllLocations", "ReserveAndClaimCoupon", "ShowClaim", "GetFile", "SearchLocation", "GetCustomerProfile", "GetCouponRaw", "SearchCoupons" };
		
		return ArrayUtils.arrayStringToArrayList(allowed).contains(this.getMethod());
	}
	
}
