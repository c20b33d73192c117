/*
 * Listener of the device detection. Types 0 and 2 carry a text message, type 1 one of the
 * ACTION_ constants.
 */
package com.sun.media.vfw;

public interface IJMFDetectNotify {

    String ACTION_STARTED = "started";  //NOI18N
    String ACTION_STOPPED = "stopped";  //NOI18N
    String ACTION_CANCELED = "canceled";    //NOI18N
    String ACTION_WORKING = "working";  //NOI18N

    void notify(int type, Object obj);
}
