/*
 * Callback that receives a customer's savings; failures arrive through the inherited error method.
 */
package com.telnetro.brinemex.toolkit.interfaces;

import com.telnetro.brinemex.toolkit.models.BOXCustomerSavings;

public interface OnWebServiceCustomerSavingsListener extends OnWebserviceListener {
    abstract public void onWebServiceCustomerSavings(BOXCustomerSavings savings);
}
