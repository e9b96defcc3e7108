/*
 * Callback that receives the activated customer; errors arrive through the error method inherited
 * via the customer listener.
 */
package com.telnetro.brinemex.toolkit.interfaces.customer;

import com.telnetro.brinemex.toolkit.models.BOXCustomer;

public interface OnWebserviceCustomerActivationListener extends OnWebserviceCustomerListener {
    abstract public void onWebserviceCustomerActivationSuccesful (BOXCustomer customer);
}
