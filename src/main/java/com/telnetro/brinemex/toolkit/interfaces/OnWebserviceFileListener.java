/*
 * Callback that receives a downloaded file; errors come through the inherited error method.
 */
package com.telnetro.brinemex.toolkit.interfaces;

import com.telnetro.brinemex.toolkit.models.BOXFile;

public interface OnWebserviceFileListener extends OnWebserviceListener {
    abstract public void onWebServiceFileDownloaded(BOXFile file);
}
