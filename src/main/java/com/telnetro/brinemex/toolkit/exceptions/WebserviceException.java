/*
 * Carries an integer error code and a message as a plain value object. It extends no exception
 * type, so it is handed to listeners rather than thrown.
 */
package com.telnetro.brinemex.toolkit.exceptions;

public class WebserviceException {

    private String _message = null;
    private int _errorCode = 0;

    public static WebserviceException create (int errorCode) {
        // The one-argument form stores an empty message rather than null.
        return new WebserviceException(errorCode, "");
    }

    public static WebserviceException create (int errorCode, String msg) {
        return new WebserviceException (errorCode, msg);
    }

    public WebserviceException(int errorCode, String msg) {
        _message = msg;
        _errorCode = errorCode;
    }

    public String getMessage () {
        return _message;
    }

    public int getCode () {
        return _errorCode;
    }

    public String toString () {
        return "<WebserviceException> [" + getCode() +"] " + getMessage ();
    }

}
