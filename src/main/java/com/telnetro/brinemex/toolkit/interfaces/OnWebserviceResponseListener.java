/*
 * Callback for a raw response; it declares no error method of its own.
 */
package com.telnetro.brinemex.toolkit.interfaces;

import com.telnetro.brinemex.toolkit.models.BOXResponse;

public interface OnWebserviceResponseListener {
    abstract public void onWebserviceResponse (BOXResponse response);
}
