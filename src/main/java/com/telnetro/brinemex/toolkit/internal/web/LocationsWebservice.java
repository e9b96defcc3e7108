/*
 * Fetches location data as JSON from an HTTP endpoint built from the service's language, security
 * and environment settings. Each public request downloads on a new background thread, turns the
 * result or the caught exception into a BOXResponse, writes that response to the cache helper and
 * then hands it to the listener on the UI thread. getURL gives the shared base address, and the
 * request methods append either "all" or an activation code to it.
 */
package com.telnetro.brinemex.toolkit.internal.web;

import android.app.Activity;
import android.util.Log;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceResponseListener;
import com.telnetro.brinemex.toolkit.internal.helpers.CacheHelper;
import com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper;
import com.telnetro.brinemex.toolkit.models.BOXResponse;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class LocationsWebservice {
	public static final String TAG = "boxplosivetoolkit_locationswebservice";
	private WebService _service;
	private CacheHelper _cacheHelper;
	
	public LocationsWebservice(WebService service){
		_service = service;
		// BOXService.getInstance() must already hold a context when this is constructed, because
		// the cache helper is built from it here.
		_cacheHelper = new CacheHelper(BOXService.getInstance().getContext());
	}
	
	/**
	 * Reads the whole body, joining lines without separators, and parses it as one JSON object.
	 * Network and parse failures propagate to the caller, which maps them to error responses.
	 */
	private JSONObject _getJSONFromURL(String $url) throws Exception{
		Log.v(TAG,"request: " + $url);
		URL url = new URL($url);
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
 
        String inputLine;
        String responseBody = "";
        while ((inputLine = in.readLine()) != null)
        	responseBody += inputLine;
        in.close();
 
		return new JSONObject(responseBody);
	}
	
	public void requestLocations(final OnWebserviceResponseListener $listener) {
		new Thread(){
            public void run(){
            	BOXResponse response;
            	try{
            		JSONObject json = _getJSONFromURL(getURL() + "all");
            		response = new BOXResponse(json,"GetAllLocations");
            		Log.v(TAG,"response: (GetAllLocations) " + response.getJSONObject());
            	}catch(UnknownHostException e){
            		response = WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE);
            		Log.e(TAG,"response: (GetAllLocations) " + response.getError());
            	}catch(Exception e){
            		response = WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_UNKNOWN_ERROR);
            		Log.e(TAG,"response: (GetAllLocations) " + response.getError());
            	}
            	final BOXResponse finalResponse = response;
            	
            	//cache JSONObject
            	_cacheHelper.writeToCache(finalResponse);
            	
            	if($listener!=null)
                	((Activity)BOXService.getInstance().getContext()).runOnUiThread(new Runnable(){
                		public void run() {
                			$listener.onWebserviceResponse(finalResponse);
                		}
                	});
            }
        }.start();
	}
	
	public void requestLocationByActivationCode(final String $code, final OnWebserviceResponseListener $listener){
		new Thread(){
            public void run(){
            	BOXResponse response;
            	try{
            		JSONObject json = _getJSONFromURL(getURL() + $code);
            		response = new BOXResponse(json,"SearchLocation");
            		Log.v(TAG,"response: (SearchLocation) " + response.getJSONObject().toString());
            	}catch(FileNotFoundException e){
            		response = WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_LOCATION_CODE_INVALID);
            		Log.e(TAG,"response: (SearchLocation) " + response.getError());
            	}catch(UnknownHostException e){
            		response = WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE);
            		Log.e(TAG,"response: (SearchLocation) " + response.getError());
            	}catch(Exception e){
            		response = WebserviceHelper.throwError(BOXErrors.BOX_EXCEPTION_UNKNOWN_ERROR);
            		Log.e(TAG,"response: (SearchLocation) " + response.getError());
            	}
            	final BOXResponse finalResponse = response;
            	
            	//cache JSONObject
            	_cacheHelper.writeToCache(finalResponse,WebserviceHelper.getJsonObject("StoreKey", $code));
            	
            	if($listener!=null)
                	((Activity)BOXService.getInstance().getContext()).runOnUiThread(new Runnable(){
                		public void run() {
                			$listener.onWebserviceResponse(finalResponse);
                		}
                	});
            }
        }.start();
	}
	
	public String getURL(){
		// Only the part before the first hyphen is used, so "en-GB" becomes "en". "nl" adds no
		// path segment, while any other language adds "<lang>/".
		String lang = BOXService.getInstance().getLanguage().split("-")[0];
		
		String path = "";
		if(!lang.equals("nl"))
			path += lang + "/";
		
		String url = "";
		url += "http";
		url += BOXService.getInstance().getSecure() ? "s" : "";
		url += "://";
		url += BOXService.getInstance().getUseTestEnvironment() ? _service.getHost() + "/test/drupal" : "deals.example";
		url += "/";
		url += path;
		url += "locations/";
		return url;
	}

}
