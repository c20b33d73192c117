/*
 * Example host application: detects the devices, opens the first detected DirectShow device
 * through JMF, prints some frames and closes it again.
 */
import allero.util.JMFInitHelper;
import com.zalrelix.media.protocol.dshow.DShowDeviceQuery;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Manager;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.swing.JTextArea;

public class CaptureExample {

    public static void main(String[] args) throws Exception {
        JTextArea messages = new JTextArea();
        // Runs the detection with a 60-second limit, logging into a text area that is never shown.
        // A false result means the detection was aborted, and the program then exits with status
        // 1.
        if (!JMFInitHelper.detect(messages, 60000)) {
            System.err.println("Detection aborted");
            System.exit(1);
        }
        CaptureDeviceInfo device = null;
        // Keeps the first device whose name starts with the DirectShow prefix. Later matches are
        // still iterated but ignored, because device is no longer null.
        for (Object o : CaptureDeviceManager.getDeviceList(null)) {
            CaptureDeviceInfo cdi = (CaptureDeviceInfo) o;
            if (device == null && cdi.getName().startsWith(DShowDeviceQuery.NAME)) {
                device = cdi;
            }
        }
        if (device == null) {
            System.err.println("No DirectShow device found");
            System.exit(1);
        }
        System.out.println("Opening " + device.getName() + " at " + device.getLocator());

        // The locator resolves to the dshow data source that the detection registered, which is a
        // push source, so the cast holds for it.
        PushBufferDataSource source =
                (PushBufferDataSource) Manager.createDataSource(device.getLocator());
        source.connect();
        PushBufferStream stream = source.getStreams()[0];
        // A one-element array serves two purposes: it is a counter the handler lambda can change,
        // and it is the monitor shared with the main thread.
        final int[] frames = {0};
        stream.setTransferHandler(s -> {
            Buffer buffer = new Buffer();
            try {
                s.read(buffer);
                synchronized (frames) {
                    // Only the first five frames are printed, but the counter keeps growing after
                    // that, and every frame wakes the waiting main thread.
                    if (frames[0]++ < 5) {
                        System.out.println("Frame " + buffer.getSequenceNumber() + ": "
                                + buffer.getLength() + " bytes, " + buffer.getFormat());
                    }
                    frames.notifyAll();
                }
            } catch (Exception e) {
                // the stream stopped while reading
            }
        });
        source.start();
        synchronized (frames) {
            // The loop re-checks the count after each wake-up, so a spurious wake-up cannot end
            // the wait before five frames have arrived.
            while (frames[0] < 5) {
                frames.wait();
            }
        }
        // Stops and disconnects before exiting; System.exit then ends the process even if capture
        // threads are still running.
        source.stop();
        source.disconnect();
        System.exit(0);
    }
}
