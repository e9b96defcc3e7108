package com.telnetro.brinemex.toolkit;

/**
 * Contains the webservice method names for BrineMex.
 *
 */
public class BOXValues {
    /**
     * Methodname CreateSession to the webservice
     */
    public static final String BOX_METHOD_CREATE_SESSION = "CreateSession";
    /**
     * Methodname GetAllLocations to the webservice
     */
    public static final String BOX_METHOD_GET_ALL_LOCATIONS = "GetAllLocations";
    /**
     * Methodname SearchLocation to the webservice
     */
    public static final String BOX_METHOD_SEARCH_LOCATION = "SearchLocation";

    /**
     * Methodname LoginCustomer to the webservice
     */
    public static final String BOX_METHOD_LOGIN_CUSTOMER = "LoginCustomer";
    
    /**
     * Methodname LogoutCustomer to the webservice
     */
    public static final String BOX_METHOD_LOGOUT_CUSTOMER = "LogoutCustomer";
    
    /**
     * Methodname CreateCustomer to the webservice
     */
    public static final String BOX_METHOD_CREATE_CUSTOMER = "CreateCustomer";
    
    /**
     * Methodname GetCustomerProfile to the webservice
     */
    public static final String BOX_METHOD_GET_CUSTOMER_PROFILE = "GetCustomerProfile";
    /**
     * Methodname ActivateCustomer to the webservice
     */
    public static final String BOX_METHOD_ACTIVATE_CUSTOMER = "ActivateCustomer";
    
    /**
     * Methodname ChangeCustomerEmail to the webservice
     */
    public static final String BOX_METHOD_GHANGE_CUSTOMER_EMAIL = "ChangeCustomerEmail";
    
    /**
     * Methodname ChangeCustomerPassword to the webservice
     */
    public static final String BOX_METHOD_GHANGE_CUSTOMER_PASSWORD = "ChangeCustomerPassword";
    
    /**
     * Methodname ChangeForm to the webservice
     */
    public static final String BOX_METHOD_GHANGE_FORM = "ChangeForm";
    
    /**
     * Methodname SearchCoupons to the webservice
     */
    public static final String BOX_METHOD_SEARCH_COUPONS = "SearchCoupons";
    
    /**
     * Methodname RegisterCustomerDevice to the webservice
     */
    public static final String BOX_METHOD_REGISTER_CUSTOMER_DEVICE = "RegisterCustomerDevice";
    
    /**
     * Methodname UnregisterCustomerDevice to the webservice
     */
    public static final String BOX_METHOD_UNREGISTER_CUSTOMER_DEVICE = "UnregisterCustomerDevice";
    
    /**
     * Methodname ShowClaim to the webservice
     */
    public static final String BOX_METHOD_SHOW_CLAIM = "ShowClaim";
    
    /**
     * Methodname ReserveAndClaimCoupon to the webservice
     */
    public static final String BOX_METHOD_RESERVE_AND_CLAIM_COUPON = "ReserveAndClaimCoupon";
    
    /**
     * Methodname GetFile to the webservice
     */
    public static final String BOX_METHOD_GET_FILE = "GetFile";
    /**
     * Methodname GetFileInfo to the webservice
     */
    public static final String BOX_METHOD_GET_FILE_INFO = "GetFileInfo";

    /**
     * Methodname GetCouponRaw to the webservice
     */
    public static final String BOX_METHOD_GET_COUPON_RAW = "GetCouponRaw";
}
