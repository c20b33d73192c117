/*
 * Rebuilds the DirectShow entries in the JMF capture-device registry. It removes every registered
 * device whose name starts with "dshow: " and commits, then counts devices through a short-lived
 * DShowCapture and probes each one by index. A probe reopens the device to read its crossbar input
 * pin count, then builds one DShowDeviceQuery per input, or a single query with input -1 when
 * there are none. A query is registered and committed only when it reports at least one format.
 * All of this runs in the constructor.
 */
package unnamed;

import com.zalrelix.media.protocol.dshow.DShowCapture;
import com.zalrelix.media.protocol.dshow.DShowDeviceQuery;
import com.sun.media.vfw.IJMFDetectNotify;
import com.sun.media.vfw.KVFWFormats;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;

/**
 * Detect DirectShow devices and register them in the CaptureDeviceManager
 */
public class DShowAuto {

    public DShowAuto() {
        initDShow(null, null);
    }

    public DShowAuto(KVFWFormats testFormats, IJMFDetectNotify notifyListener) {
        initDShow(testFormats, notifyListener);
    }

    private void initDShow(KVFWFormats testFormats, IJMFDetectNotify notifyListener) {

        //first clean out all of our devices in the CDM

        final Vector devices = (Vector) CaptureDeviceManager.getDeviceList(null).clone();
        for (Enumeration enumeration = devices.elements(); enumeration.hasMoreElements();) {
            final CaptureDeviceInfo cdi = (CaptureDeviceInfo) enumeration.nextElement();
            final String name = cdi.getName();
            if (name.startsWith(DShowDeviceQuery.NAME)) {
                CaptureDeviceManager.removeDevice(cdi);
            }
        }
        try {
            // Committing here saves the removals even if no device is found later. A failure is
            // only logged, and detection goes on.
            CaptureDeviceManager.commit();
        } catch (final IOException e) {
            System.err.println("DShowAuto: error committing cdm");
        }

        // execute the detection logic

        final DShowCapture capture = new DShowCapture();
        // Each index from 0 to deviceCount-1 is later passed to autoDetect as cardNo. With a count
        // of 0, nothing is probed.
        final int deviceCount = capture.getDeviceCount();
        capture.close();

        for (int i = 0; i < deviceCount; i++) {
            if (notifyListener != null) {
                notifyListener.notify(1, IJMFDetectNotify.ACTION_WORKING);
            }
            autoDetect(i, testFormats, notifyListener);
        }
    }

    /**
     * This method detects if devices are connected on a specific dshow device.
     */
    protected void autoDetect(final int cardNo, final KVFWFormats testFormats, final IJMFDetectNotify notifyListener) {
        try {

            //open up the device
            DShowCapture capture = new DShowCapture();
            capture.open(cardNo);
            int inputCount;
            try {
                inputCount = capture.getCrossbarInputPinCount();
            } finally {
                capture.close();
            }

            // With 3 crossbar inputs, queries for inputs 0, 1 and 2 are built. With 0 inputs, the
            // else branch probes the card once with input -1.
            if (inputCount > 0) {
                for (int inputNo = 0; inputNo < inputCount; inputNo++) {
                    final DShowDeviceQuery deviceQuery = new DShowDeviceQuery(cardNo, inputNo, notifyListener);

                    if (deviceQuery.getFormats() != null && deviceQuery.getFormats().length > 0) {
                        if (CaptureDeviceManager.addDevice(deviceQuery)) {
                            System.out.println("Added device " + deviceQuery.getName());
                            CaptureDeviceManager.commit();
                        }
                    }
                }
            } else {
                final DShowDeviceQuery deviceQuery = new DShowDeviceQuery(cardNo, -1, notifyListener);
                if (deviceQuery.getFormats() != null && deviceQuery.getFormats().length > 0) {
                    if (CaptureDeviceManager.addDevice(deviceQuery)) {
                        System.out.println("Added device " + deviceQuery.getName());
                        CaptureDeviceManager.commit();
                    }
                }
            }
        } catch (Throwable t) {
            // ThreadDeath is rethrown so that Thread.stop still ends the thread. Any other failure
            // on this card is printed, and initDShow moves on to the next card.
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
            System.err.println(t);
        }
    }


    public static void main(String args []) {
        new DShowAuto();

        // Exits explicitly once detection finishes.
        System.exit(0);
    }

}
