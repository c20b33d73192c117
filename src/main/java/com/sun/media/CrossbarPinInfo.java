/*
 * Information on one pin of a video crossbar, as DShowCapture reads it from the device.
 */
package com.sun.media;

public class CrossbarPinInfo {
    public int relatedPinNo;
    public String pinType;
    public int routedToPinNo;
    public boolean isVideo;

    public CrossbarPinInfo() {
    }
}
