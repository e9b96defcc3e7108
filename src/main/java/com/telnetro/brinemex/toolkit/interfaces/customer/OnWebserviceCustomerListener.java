/*
 * Empty grouping interface for the customer callbacks; it adds nothing beyond the error method.
 */
package com.telnetro.brinemex.toolkit.interfaces.customer;

import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceListener;

public interface OnWebserviceCustomerListener extends OnWebserviceListener {

}
