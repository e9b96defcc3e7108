/*
 * Defines the integer error codes of the toolkit, grouped by hundreds: 100s for service setup and
 * coupon claims, 200s for values, 300s for session tickets and tokens, 400s for client
 * authentication and customers, 600s for validation, and 1000s for device-side conditions. Callers
 * compare these against the code of a response error.
 */
package com.telnetro.brinemex.toolkit;

public class BOXErrors {
    
    /***
     * 100 - BO class exceptions
     */
    public static final int BOX_EXCEPTION_CLIENT_NOT_SET = 100;
    /**
     * Reported through the listener's error callback when a request is made before init has
     * created the webservice.
     */
    public static final int BOX_EXCEPTION_NOT_INITIALIZED = 101;
    public static final int BOX_EXCEPTION_COUPON_LIMIT_REACHED = 102;
    public static final int BOX_EXCEPTION_COUPON_ANONYMOUS_CLAIM_NOT_PERMITTED = 103;
    
    /**
     * 200 - Value exceptions
     */
    public static final int BOX_EXCEPTION_VALUE_NOT_SET = 201;
    public static final int BOX_EXCEPTION_VALUE_INCORRECT_PASSWORD = 222;
    public static final int BOX_EXCEPTION_VALUE_INCORRECT_TOKEN = 223;
    
    /**
     * 400 - Client authentication exceptions
     */
    public static final int BOX_EXCEPTION_CLIENT_AUTHENTICATION_FAULT = 400;
    /**
     * Logout treats this code as success, so the stored preferred location is still cleared and
     * the syncer stopped.
     */
    public static final int BOX_EXCEPTION_CLIENT_NOG_LOGGEDIN = 401;

    /**
     * 400 - Customer exceptions
     */
    public static final int BOX_EXCEPTION_CUSTOMER_INCORRECT_CREDENTIALS = 402;
    public static final int BOX_EXCEPTION_CUSTOMER_NOT_ACTIVATED = 403;
    public static final int BOX_EXCEPTION_CUSTOMER_ALREADY_ACTIVATED = 404;
    public static final int BOX_EXCEPTION_CUSTOMER_EMPTY_FIELDS = 405;
    public static final int BOX_EXCEPTION_CUSTOMER_EMAIL_ALREADY_IN_USE = 411;
    public static final int BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL= 412;
    public static final int BOX_EXCEPTION_CUSTOMER_INCORRECT_PASSWORD = 413;

    /**
     * 600 - Validation Exceptions
     */
    public static final int BOX_EXCEPTION_CUSTOMER_PROFILE_FIELD_INVALID = 611;
    public static final int BOX_EXCEPTION_CUSTOMER_FIELD_INVALID = 612;
    
    /**
     * Falls in the 600 validation range although it concerns location codes rather than customer
     * fields.
     */
    public static final int BOX_EXCEPTION_LOCATION_CODE_INVALID = 622;
    
    /**
     * 1000s - Native Android exceptions
     */
    public static final int BOX_EXCEPTION_NO_NETWORK_CONNECTION = 1001;
    public static final int BOX_EXCEPTION_UNKNOWN_ERROR = 1002;
    public static final int BOX_EXCEPTION_HOST_NOT_REACHABLE = 1003;

    /**
     * 1000s - Customer related errors for different location.
     */
    public static final int BOX_EXCEPTION_CUSTOMER_PROFILE_LOCATION_ALREAD_ADDED = 1004;
    
    /**
     * 300 - Session ticket and token error codes
     */
    public static final int BOX_EXCEPTION_INVALID_SESSION_TICKET = 321;
    public static final int BOX_EXCEPTION_EXPIRED_SESSION_TICKET = 322;
    
    /**
     * Kept in the 300 range beside the session ticket codes, apart from the value token code 223.
     */
    public static final int BOX_EXCEPTION_VALIDATION_INVALID_TOKEN = 341;
	
}
