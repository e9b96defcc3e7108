/*
 * Callback that signals a created session; errors come through the inherited method.
 */
package com.telnetro.brinemex.toolkit.interfaces;

public interface OnWebserviceSessionListener extends OnWebserviceListener {
    abstract public void onWebserviceSessionCreated ();
}
