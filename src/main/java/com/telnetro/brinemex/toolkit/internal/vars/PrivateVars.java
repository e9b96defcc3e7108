/*
 * String constants used as JSON field names in webservice requests and responses, plus the keys
 * under which a client registration ID, an email and a password are kept in preferences.
 * WebserviceHelper builds its ClientValidation node from the four CLIENT constants. A field name
 * that the server expects differently only has to change here, as long as callers use the constant
 * and not the literal.
 */
package com.telnetro.brinemex.toolkit.internal.vars;

public class PrivateVars {
	public static final String BOXSERVICE_PARAMETER_SESSION_TICKET = "SessionTicket";
	
	/**
	 * Name of the nested object that WebserviceHelper.appendClientData adds; the next three
	 * constants are its inner keys: client ID, SHA1 signature and UTC submit time.
	 */
	public static final String BOXSERVICE_PARAMETER_CLIENT_VALIDATION = "ClientValidation";
	public static final String BOXSERVICE_PARAMETER_CLIENT_ID = "ClientID";
	public static final String BOXSERVICE_PARAMETER_CLIENT_SIGNATURE = "ClientSignature";
	public static final String BOXSERVICE_PARAMETER_CLIENT_SUBMITTIME = "ClientSubmitTime";
	
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_NEWSLETTER = "Newsletter";
	/**
	 * The activation token is sent under the generic key Token.
	 */
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_ACTIVATION_TOKEN = "Token";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_EMAIL = "Email";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_NEW_EMAIL = "NewEmail";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_PASSWORD = "Password";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_TOC = "TOC";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_FIRSTNAME = "FirstName";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_BIRTHDATE = "Birthday";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_GENDER = "Gender";
	/**
	 * The value is the plural Locations, although the constant name is singular.
	 */
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_LOCATION = "Locations";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_DEVICE_ID = "DeviceId";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_PASSWORD_OLD = "PasswordOld";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_PASSWORD_NEW = "PasswordNew";
	
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_SAVINGS_CLEARED = "ClearedSavings";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_SAVINGS_CLAIMED = "ClaimedSavings";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_SAVINGS_RESERVED = "ReservedSavings";
	
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_PROFILEFIELDS = "ProfileFields";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_PROFILEFIELDVALUES = "ProfileFieldValues";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_PROFILEFIELDVALUE = "ProfileFieldValue";
	/**
	 * Profile fields are read and written through the generic inner keys Name and Value.
	 */
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_PROFILEFIELD_NAME = "Name";
	public static final String BOXSERVICE_PARAMETER_CUSTOMER_PROFILEFIELD_VALUE = "Value";
	
	public static final String BOXSERVICE_PARAMETER_COUPONS = "Coupons";
	public static final String BOXSERVICE_PARAMETER_COUPON_STARTTIME = "StartTime";
	public static final String BOXSERVICE_PARAMETER_COUPON_ENDTIME = "EndTime";
	public static final String BOXSERVICE_PARAMETER_COUPON_TITLE = "CouponTitle";
	public static final String BOXSERVICE_PARAMETER_COUPON_STARTDATE = "StartDate";
	public static final String BOXSERVICE_PARAMETER_COUPON_DESCRIPTION = "CouponDescription";
	public static final String BOXSERVICE_PARAMETER_COUPON_EXPIREDATE = "ExpireDate";
	public static final String BOXSERVICE_PARAMETER_COUPON_CODE = "CouponCode";
	public static final String BOXSERVICE_PARAMETER_COUPON_PUBLICATON_ID = "PublicationID";
	public static final String BOXSERVICE_PARAMETER_COUPON_IMAGEDETAILS = "ImageDetails";
	public static final String BOXSERVICE_PARAMETER_COUPON_DETAIL = "CouponDetail";
	public static final String BOXSERVICE_PARAMETER_COUPON_IMAGEDETAILS_FILENAME = "FileName";
	/**
	 * Same string as BOXSERVICE_PARAMETER_FILE_MODIFCATION_UTC below, so both constants refer to
	 * the same JSON field.
	 */
	public static final String BOXSERVICE_PARAMETER_COUPON_IMAGEDETAILS_LASTMODIFIEDDATE = "LastModifiedDateUtc";
	public static final String BOXSERVICE_PARAMETER_COUPON_STARTVALIDITYDATE = "StartValidityDate";
	public static final String BOXSERVICE_PARAMETER_COUPON_CUSTOMER_COUPONS = "CustomerCoupons";
	public static final String BOXSERVICE_PARAMETER_COUPON_SERIALNUMBER = "SerialNumber";
	
	/**
	 * The retailer ID goes out as StoreID, while the search retailer ID below uses RetailerID; in
	 * JSON these are two different keys.
	 */
	public static final String BOXSERVICE_PARAMETER_RETAILER_ID = "StoreID";
	public static final String BOXSERVICE_PARAMETER_RETAILER_NAME = "StoreName";
	public static final String BOXSERVICE_PARAMETER_RETAILER_IDS = "RetailerIDs";
	public static final String BOXSERVICE_PARAMETER_RETAILER_STORE_ID = "RetailerStoreID";
	
	public static final String BOXSERVICE_PARAMETER_SEARCH = "Search";
	public static final String BOXSERVICE_PARAMETER_SEARCH_RETAILER_ID = "RetailerID";
	
	public static final String BOXSERVICE_PARAMETER_ATTRIBUTES = "Attributes";
	public static final String BOXSERVICE_PARAMETER_ATTRIBUTES_IMAGE = "MainImage";
	public static final String BOXSERVICE_PARAMETER_ATTRIBUTES_PROMOTIONTYPE = "PromotionType";
	public static final String BOXSERVICE_PARAMETER_BARCODERAW = "BarcodeRaw";
	public static final String BOXSERVICE_PARAMETER_AMOUNT = "Amount";
	public static final String BOXSERVICE_PARAMETER_VISIBLE = "Visible";
	
	public static final String BOXSERVICE_PARAMETER_FILENAME = "Filename";
	public static final String BOXSERVICE_PARAMETER_FILE_MODIFCATION_UTC = "LastModifiedDateUtc";
	
	public static final String BOXSERVICE_PARAMETER_COUPON_CONDITIONS = "Conditions";
	public static final String BOXSERVICE_PARAMETER_COUPON_DISCOUNTFORM = "DiscountForm";
	public static final String BOXSERVICE_PARAMETER_COUPON_COUPONSLEFT = "CouponsLeft";
	
	/**
	 * The location key is sent as StoreKey.
	 */
	public static final String BOXSERVICE_PARAMETER_LOCATION_KEY = "StoreKey";
	
	public static final String BOXSERVICE_PARAMETER_FORM_NAME = "FormName";
	
	public static final String BOXSERVICE_PARAMETER_RESULT = "Result";
	public static final String BOXSERVICE_PARAMETER_LOCALE = "Locale";
	
	/**
	 * Unlike the parameters above, each preference key uses its own constant name as its value.
	 * Changing one of these strings would leave values stored under the old key unreadable.
	 */
	public static final String BOXSERVICE_PREFERENCE_VALUE_CLIENT_REGISTRATION_ID = "BOXSERVICE_PREFERENCE_VALUE_CLIENT_REGISTRATION_ID";
	public static final String BOXSERVICE_PREFERENCE_VALUE_EMAIL = "BOXSERVICE_PREFERENCE_VALUE_EMAIL";
	public static final String BOXSERVICE_PREFERENCE_VALUE_PASSWORD = "BOXSERVICE_PREFERENCE_VALUE_PASSWORD";
}
