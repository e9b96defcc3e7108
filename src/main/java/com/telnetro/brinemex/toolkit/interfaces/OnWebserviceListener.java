/*
 * Base callback extended by most listeners here; it delivers a webservice error object.
 */
package com.telnetro.brinemex.toolkit.interfaces;

import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;

public interface OnWebserviceListener {
    abstract public void onWebServiceError(WebserviceException error);
}
