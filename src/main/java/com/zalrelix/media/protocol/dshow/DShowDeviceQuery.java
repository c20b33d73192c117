/*
 * Builds a CaptureDeviceInfo for one capture device, optionally narrowed to one crossbar input, by
 * querying a temporary DShowCapture during construction. query() sets the name and media locator,
 * and getFormats fills the format list. Progress goes to standard output and, if one is given, to
 * an IJMFDetectNotify listener. An input number of -1 or lower describes the whole device.
 */
package com.zalrelix.media.protocol.dshow;

import com.sun.media.CrossbarPinInfo;
import com.sun.media.vfw.BitMapInfo;
import com.sun.media.vfw.IJMFDetectNotify;

import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;

/**
 * Provides a discrete representation of the capture device's specification.
 *
 */
public class DShowDeviceQuery
    extends CaptureDeviceInfo {

  /** DShow Device "signature" */
  public final static transient String NAME = "dshow: ";
  /**
   * This listener is optional; when it is null, progress is only printed to standard output.
   */
  private transient IJMFDetectNotify notifyListener = null;
  private transient int deviceNo;
  private transient int inputNo;


  /**
   * Initialize the object.
   *
   * @param deviceNo
   *            the device number to query
   */
  public DShowDeviceQuery(int deviceNo, int inputNo) {
    this.deviceNo = deviceNo;
    this.inputNo = inputNo;
    query();
  }


  /**
   * Initialize the object.
   *
   * @param deviceNo
   *            the device number to query
   * @param notifyListener
   *            callback for notifying detection status
   */
  public DShowDeviceQuery(int deviceNo, int inputNo, IJMFDetectNotify
                          notifyListener) {
    this.deviceNo = deviceNo;
    this.notifyListener = notifyListener;
    this.inputNo = inputNo;
    query();
  }


  /**
   * Query the device for it's name, format, and media locator.
   */
  private void query() {
    DShowCapture capture = new DShowCapture(); // open driver
    String deviceName = capture.getDeviceName(deviceNo);
    // Example: device 1 named "Cam" gives the name "dshow: Cam:1".
    name = NAME + deviceName + ":" + deviceNo; // store the device name
    String locatorStr = DShowSourceStream.DSHOW_PROTOCOL + deviceNo;
    if (inputNo > -1) {
      CrossbarPinInfo pinInfo = new CrossbarPinInfo();
      capture.open(deviceNo);
      if (capture.getCrossbarInputPinCount() > 0 &&
          capture.getCrossbarPinInfo(inputNo, true, pinInfo)) {
        // An audio input ends the query early with the capture closed, leaving only the name
        // assigned here, with no locator or formats.
        if (!pinInfo.isVideo) {
          capture.close();
          return;
        }
        // Example: input 2 of type VideoComposite extends the name to "dshow:
        // Cam:1:VideoComposite-2" and the locator to the protocol prefix plus "1/2". With no
        // crossbar inputs or a failed pin query, name and locator stay device-wide but formats are
        // still read.
        name = name + ":" + pinInfo.pinType + "-" + inputNo;
        locatorStr = locatorStr + "/" + inputNo;
      }
    }
    getFormats(capture);

    // close also uninitializes the driver, so this DShowCapture is not used again.
    capture.close();
    locator = new MediaLocator(locatorStr);
  }

  /**
   * get video frame formats
   * @param capture DShowCapture
   */
  private void getFormats(DShowCapture capture) {
    Vector bmiFormats = new Vector();
    capture.getSupportedFormats(deviceNo, bmiFormats);

    // formats is assigned only when the device reports at least one format.
    if (bmiFormats.size() > 0) {
      if (notifyListener != null) {
        notifyListener.notify(0, "  Found device " + name);
        notifyListener.notify(0, "  Querying device, please wait... ");
      }

      System.out.println("Found device " + name);
      System.out.println("Querying device. Please wait...");

      formats = new Format[bmiFormats.size()];
      for (int i = 0; i < bmiFormats.size(); i++) {
        if (notifyListener != null) {
          // The listener codes used here are 0 for status lines, 1 for per-format progress, and 2
          // for detail messages sent through message.
          notifyListener.notify(1,
                                IJMFDetectNotify.ACTION_WORKING);
        }

        BitMapInfo bmi = (BitMapInfo) bmiFormats.elementAt(i);
        message("    Adding format: " + bmi.toString());
        System.out.println("Adding format: " + bmi.toString());
        formats[i] = bmi.createVideoFormat(byte[].class);
      }

      if (notifyListener != null) {
        notifyListener.notify(0, "    Detected " +
                              formats.length + " supported formats");
      }
    }
  }

  /**
   * Log messages to the notify listener if present.
   */
  private void message(String msg) {
    if (notifyListener != null) {
      notifyListener.notify(2, msg);
    }
  }
}
