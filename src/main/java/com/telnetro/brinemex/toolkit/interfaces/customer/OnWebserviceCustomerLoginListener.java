/*
 * Callback with separate login and logout notifications; only login carries the customer, and
 * errors come through the inherited method.
 */
package com.telnetro.brinemex.toolkit.interfaces.customer;

import com.telnetro.brinemex.toolkit.models.BOXCustomer;

public interface OnWebserviceCustomerLoginListener extends OnWebserviceCustomerListener {
    abstract public void onWebserviceCustomerLoggedIn (BOXCustomer customer);
    abstract public void onWebserviceCustomerLoggedOut ();
}
