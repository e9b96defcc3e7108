/*
 * Static helpers shared by the webservice requests. They sign outgoing JSON with a
 * ClientValidation node, convert between Date and the service's text forms for date-times and
 * dates, wrap error codes in a BOXResponse, and build flat JSON objects from alternating strings.
 * Each formatter or parser is created inside its call, so no SimpleDateFormat instance is shared
 * between calls or threads. Signing reads the client ID and key from the BOXService singleton, so
 * that object has to hold them before a request is signed.
 */
package com.telnetro.brinemex.toolkit.internal.helpers;

import android.annotation.SuppressLint;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.internal.vars.PrivateVars;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.crypto.CommonCrypto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Class that contains methods for general purpose in combination with the
 * webservice.<br/>
 * All methods here are for internal use. These methods are also not necessary
 * for the implementation of the API.
 * 
 */
@SuppressLint("SimpleDateFormat")
public class WebserviceHelper {

	/**
	 * This method appends simple validation data to an existing JSONObject.<br/>
	 * JSON Output:<br/>
	 * <b>\"ClientValidation\":</b> <br/>
	 * {<br/>
	 * <b>\"ClientID\"</b>:\"0\",<br/>
	 * <b>\"ClientSignature\"</b>:\"satc2q158oY+gSqh/NeftnoW06o=\",<br/>
	 * <b>\"ClientSubmitTime\"</b>:\"2012-11-14T21:30:54Z\"<br/>
	 * }<br/>
	 * 
	 * @param methodName
	 *            <p>
	 *            Should be the <b>exact</b> method name of the webmethod which
	 *            is called via the webservice.
	 *            <p/>
	 * @param json
	 *            JSONObject to which you would like to append the
	 *            clientValidation node.
	 */
	public static void appendClientData(String methodName, JSONObject json){

		try{
			// The timestamp is formatted once, in UTC, and reused both inside the signature and as
			// ClientSubmitTime, so the two values always match within one request.
			String date = getJsonPresentationOfDateTime(new Date(), true);
			// The signature is the SHA1 of the plain concatenation of date, methodName and client
			// key, for example "2012-11-14T21:30:54Z" followed by the method name and then the
			// key, so a method name that differs even in letter case gives a different signature.
			String hash = CommonCrypto.SHA1(date + methodName + BOXService.getInstance().getClientKey());
			
			// The three fields go into their own object, which is then nested under the
			// ClientValidation key of the caller's json.
			JSONObject clientValidation = new JSONObject();
			clientValidation.put(PrivateVars.BOXSERVICE_PARAMETER_CLIENT_ID, BOXService.getInstance().getClientID());
			clientValidation.put(PrivateVars.BOXSERVICE_PARAMETER_CLIENT_SIGNATURE, hash);
			clientValidation.put(PrivateVars.BOXSERVICE_PARAMETER_CLIENT_SUBMITTIME, date);
			
			// The node is attached only after all three fields are filled in; any exception on the
			// way is swallowed, so the caller then gets no ClientValidation node and no error
			// signal.
			json.put(PrivateVars.BOXSERVICE_PARAMETER_CLIENT_VALIDATION, clientValidation);
		}catch(Exception e){
			
		}
	}

	/*
	 * JSON date examples: "2012-01-01T09:04:00Z" "2008-06-25"
	 */

	/**
	 * This method returns the current date and time in JSON presentation.
	 * 
	 * @return Current date and time in JSON presentaton.
	 */
	public static String getJsonPresentationOfCurrentDateTime(){
		// Uses the overload with useUtc false, so the digits are in the device's default time
		// zone.
		return getJsonPresentationOfDateTime(new Date());
	}
	
	/**
	 * Combine the date and the time to one Date
	 */
	public static Date getJsonDateFromDateAndTime(String date, String time){
		Calendar c = Calendar.getInstance();
		// The date string is parsed with the full date-time pattern, so it must contain the T and
		// the trailing Z; its hour, minute and second are overwritten below.
		c.setTime(getDateTimeFromJSONPresentation(date, true));
		
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// time string is in the format of "14:00:00"
		String[] timeParts = time.split(":");
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
		c.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));

		// Switch the calendar to the Europe/Amsterdam timezone before reading the time.
		c.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		return c.getTime();
	}

	/**
	 * Returns the given date in JSON presentation. <br/>
	 * 
	 * @return Date in JSON presentation.
	 */
	public static String getJsonPresentationOfDateTime(Date date){
		// Defaults to the device's local time zone.
		return getJsonPresentationOfDateTime(date, false);
	}

	/**
	 * Returns the given date in JSON presentation. <br/>
	 * 
	 * If 'useUtc' is true, then the date is returned in UTC. If 'useUtc' is
	 * false then the local system date/time is used.<br />
	 * 
	 * @return Date in JSON presentation
	 */
	public static String getJsonPresentationOfDateTime(Date date, boolean useUtc){
		// T and Z are quoted literals, so the output always ends in Z whichever zone is used, e.g.
		// 2012-11-14T21:30:54Z.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

		// Without this, the formatter uses the device's default time zone.
		if(useUtc)
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

		return df.format(date);
	}

	/**
	 * This method returns the current Date in JSON presentation.
	 * 
	 * @return Current Date in JSON presentation.
	 */
	public static String getJsonPresentationOfCurrentDate(){
		return getJsonPresentationOfDate(new Date());
	}

	/**
	 * Returns the given date in JSON presentation. <br/>
	 * 
	 * @return Date in JSON presentation.
	 */
	public static String getJsonPresentationOfDate(Date date){
		return getJsonPresentationOfDate(date, false);
	}

	/**
	 * Returns the given date in JSON presentation. <br/>
	 * 
	 * If 'useUtc' is true, then the date is returned in UTC. If 'useUtc' is
	 * false then the local system date/time is used.<br />
	 * 
	 * @return Date in JSON presentation
	 */
	public static String getJsonPresentationOfDate(Date date, boolean useUtc){
		// Date-only pattern such as 2008-06-25; the time of day is dropped.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		if(useUtc)
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

		return df.format(date);
	}

	/**
	 * Returns a date object for a given date in JSON presentation. <br /> If
	 * {@link ParseException} occurs, null will be returned.
	 * 
	 * @return Date object.
	 */
	public static Date getDateFromJSONPresentation(String date){
		// Local time zone, so "2008-06-25" becomes local midnight at the start of that day.
		return getDateFromJSONPresentation(date, false);
	}

	/**
	 * Returns a date object for a given date in JSON presentation. <br/> If
	 * 'useUtc' is true, then the date is returned in UTC. If 'useUtc' is false
	 * then the local system date/time is used.<br />
	 * 
	 * If {@link ParseException} occurs, null will be returned.
	 * 
	 * @return Date object.
	 */
	public static Date getDateFromJSONPresentation(String date, boolean useUtc){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		if(useUtc)
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date d = null;
		try{
			// parse(String) only needs the text to begin with a matching date, so
			// "2012-01-01T09:04:00Z" yields 2012-01-01 and the rest is ignored.
			d = df.parse(date);
		}catch(ParseException e){

		}

		// Null when the text does not begin with a date in this pattern, so callers must check for
		// null.
		return d;
	}

	/**
	 * Returns a date object for a given date-time in JSON presentation. <br />
	 * If {@link ParseException} occurs, null will be returned.
	 * 
	 * @return Date object.
	 */
	public static Date getDateTimeFromJSONPresentation(String date){
		return getDateTimeFromJSONPresentation(date, false);
	}

	/**
	 * Returns a date object for a given date-time in JSON presentation. <br/> If
	 * 'useUtc' is true, then the date is returned in UTC. If 'useUtc' is false
	 * then the local system date/time is used.<br />
	 * 
	 * If {@link ParseException} occurs, null will be returned.
	 * 
	 * @return Date object.
	 */
	public static Date getDateTimeFromJSONPresentation(String date, boolean useUtc){
		// Needs the literal T and the trailing Z; a date-only string such as 2008-06-25 fails to
		// parse, and the method returns null.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

		if(useUtc)
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date d = null;
		try{
			d = df.parse(date);
		}catch(ParseException e){

		}

		return d;
	}

	/**
	 * Known error codes map to fixed English messages, and any other code keeps "Unknown error".
	 * The error is wrapped in a BOXResponse and returned to the caller, not thrown.
	 */
	public static BOXResponse throwError(int code){
		String message = "Unknown error";

		switch(code){
		case BOXErrors.BOX_EXCEPTION_CLIENT_NOT_SET:
			message = "clientID and/or clientKey are not set yet.";
			break;
		case BOXErrors.BOX_EXCEPTION_NOT_INITIALIZED:
			message = "BOXService is not initialized yet. Call init() before any other request";
			break;

		case BOXErrors.BOX_EXCEPTION_LOCATION_CODE_INVALID:
			message = "Location cannot be found";
			break;

		case BOXErrors.BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL:
			message = "Invalid e-mail";
			break;

		case BOXErrors.BOX_EXCEPTION_CUSTOMER_EMPTY_FIELDS:
			message = "Missing fields in the customer's profile";
			break;

		case BOXErrors.BOX_EXCEPTION_NO_NETWORK_CONNECTION:
			message = "No network connection available";
			break;

		case BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE:
			message = "Host not reachable";
			break;
		}

		return throwError(code, message);
	}

	public static BOXResponse throwError(int code, String message){
		// The WebserviceException travels inside the response, where the caller can read its code
		// and message.
		return new BOXResponse(new WebserviceException(code, message));
	}

	/**
	 * Returns a JSONObject with the parameters as given (key and value
	 * alternating). Example: (key, value, key, value, key, value)
	 * 
	 * @param jsonKeyValues
	 *            Value is always preceded by its key.
	 * @return JSONObject
	 */
	public static JSONObject getJsonObject(String... jsonKeyValues){
		JSONObject o = new JSONObject();

		try{
			int i = 0;
			String key = "";

			// i++ is compared before it is incremented, so even positions (0, 2, …) are keys and
			// odd positions are values for the key read just before. For example ("a","1","b","2")
			// gives {"a":"1","b":"2"}. An odd count leaves the last key unused, and a repeated key
			// keeps its last value.
			for(String j : jsonKeyValues){
				if(i++ % 2 == 1)
					o.put(key, j);
				else
					key = j;
			}
		}catch(Exception e){}

		return o;
	}
}
