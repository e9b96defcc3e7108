/*
 * Callback with two result paths, a list of locations or a single location, plus the inherited
 * error method.
 */
package com.telnetro.brinemex.toolkit.interfaces;

import com.telnetro.brinemex.toolkit.models.BOXLocation;

import java.util.ArrayList;

public interface OnWebserviceLocationListener extends OnWebserviceListener {
    abstract public void onWebServiceLocations (ArrayList<BOXLocation> locations);
    abstract public void onWebServiceLocation (BOXLocation location);
}
