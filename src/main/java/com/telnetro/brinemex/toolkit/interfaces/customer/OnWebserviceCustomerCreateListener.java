/*
 * Callback that receives a newly created customer together with a location, plus the error method
 * inherited through the customer listener.
 */
package com.telnetro.brinemex.toolkit.interfaces.customer;

import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXLocation;

public interface OnWebserviceCustomerCreateListener extends OnWebserviceCustomerListener {
    abstract public void onWebserviceCustomerCreated (BOXCustomer customer, BOXLocation location);
}
