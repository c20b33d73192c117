/*
 * Tests the dshow DataSource end to end through the JMF Manager. It covers opening locators,
 * pushing frames to a transfer handler, choosing the format with a FormatControl, and the errors
 * from bad locators and from reads outside a capture. Devices are detected once for the class;
 * each test then opens locators with open, gathers frames with capture, and checks them with
 * assertFrames. capture stops the source before it returns, so the same source can be captured
 * from again or disconnected.
 */
package com.zalrelix.media.protocol.dshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import allero.util.JMFInitHelper;

import com.sun.media.controls.CrossbarAdapter;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.PushBufferStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataSourceTest {

    @BeforeClass
    public static void detect() {
        // Detection, given a timeout of 60000, must report success before any test opens a dshow
        // locator.
        assertTrue(JMFInitHelper.detect(null, 60000));
    }

    static DataSource open(String locator) throws Exception {
        javax.media.protocol.DataSource ds = Manager.createDataSource(new MediaLocator(locator));
        // Manager must resolve the dshow protocol to this package's DataSource, which is checked
        // before the cast.
        assertTrue(ds instanceof DataSource);
        ds.connect();
        return (DataSource) ds;
    }

    /** Starts the source, collects frames as a transfer handler until count arrive, and stops it. */
    static List<Buffer> capture(DataSource ds, int count) throws Exception {
        final List<Buffer> frames = new ArrayList<Buffer>();
        // Each transfer notice reads one buffer; an IOException, such as a read arriving after the
        // source has stopped, drops that frame.
        ds.getStreams()[0].setTransferHandler((PushBufferStream stream) -> {
            Buffer buffer = new Buffer();
            try {
                stream.read(buffer);
                synchronized (frames) {
                    frames.add(buffer);
                    frames.notifyAll();
                }
            } catch (IOException stopped) {
            }
        });
        ds.start();
        synchronized (frames) {
            long end = System.currentTimeMillis() + 10000;
            // Waits on the list in 100 ms steps, releasing its lock so the handler can add frames,
            // until count frames arrive or 10 s pass.
            while (frames.size() < count && System.currentTimeMillis() < end) {
                frames.wait(100);
            }
        }
        ds.stop();
        // the capture thread ends within a frame time
        Thread.sleep(100);
        synchronized (frames) {
            assertTrue(frames.size() >= count);
            // More than count frames may have arrived, so only the first count are copied out of
            // the shared list.
            return new ArrayList<Buffer>(frames.subList(0, count));
        }
    }

    private static void assertFrames(List<Buffer> frames, int length, Format format) {
        for (int i = 0; i < frames.size(); i++) {
            Buffer b = frames.get(i);
            assertEquals(length, b.getLength());
            assertEquals(format, b.getFormat());
            if (i > 0) {
                // Frames must follow one another with no gap in sequence numbers and with strictly
                // rising timestamps.
                assertEquals(frames.get(i - 1).getSequenceNumber() + 1, b.getSequenceNumber());
                assertTrue(b.getTimeStamp() > frames.get(i - 1).getTimeStamp());
            }
        }
    }

    @Test
    public void capturesFrames() throws Exception {
        DataSource ds = open("dshow://0");
        assertEquals("dshow: Stand-in Camera:0", ds.getCaptureDeviceInfo().getName());
        Format format = ds.getStreams()[0].getFormat();
        // 230400 bytes per frame matches the RGB image size the device reports.
        assertFrames(capture(ds, 3), 230400, format);
        ds.disconnect();

        // a crossbar input is routed before the capture
        ds = open("dshow://1/2");
        CrossbarAdapter crossbar = (CrossbarAdapter) ds.getControl("com.sun.media.controls.CrossbarAdapter");
        assertEquals(2, crossbar.getPinInfo(0, false).routedToPinNo);
        assertFrames(capture(ds, 2), 230400, format);
        ds.disconnect();
    }

    @Test
    public void formatControlChoosesTheFormat() throws Exception {
        DataSource ds = open("dshow://0");
        FormatControl control = ds.getFormatControls()[0];
        Format rgb = control.getSupportedFormats()[0];
        Format yuy2 = control.getSupportedFormats()[1];
        assertNotNull(control.setFormat(yuy2));
        // The format set before start governs the frames, here 614400-byte YUY2 frames.
        assertFrames(capture(ds, 2), 614400, control.getFormat());

        ds.start();
        // While the source runs, setFormat returns the requested format but getFormat still
        // reports YUY2; RGB frames appear only once capture starts the source again.
        assertEquals(rgb, control.setFormat(rgb));
        assertEquals(yuy2, control.getFormat());
        ds.stop();
        Thread.sleep(100);
        assertFrames(capture(ds, 2), 230400, rgb);

        // A 100x100 format that the device doesn't offer is refused with null.
        assertNull(control.setFormat(new RGBFormat(new Dimension(100, 100), 30000, byte[].class,
                Format.NOT_SPECIFIED, 24, 3, 2, 1)));
        ds.disconnect();
    }

    @Test
    public void errorPaths() throws Exception {
        try {
            open("dshow://7");
            fail();
        } catch (Throwable t) {
            assertTrue(t.getMessage(), t.getMessage().endsWith("No such capture device!"));
        }
        DataSource ds = open("dshow://0");
        capture(ds, 1);
        try {
            // capture has already stopped the source, so a direct read fails.
            ds.getStreams()[0].read(new Buffer());
            fail();
        } catch (IOException e) {
            assertEquals("Not started", e.getMessage());
        }
        ds.disconnect();

        // the stream is closed while a read is past its first check
        ds = open("dshow://0");
        ds.start();
        final DShowSourceStream stream = (DShowSourceStream) ds.getStreams()[0];
        try {
            // Overriding getData lets the stream be closed from inside read, and read must still
            // fail with Not started rather than return a frame.
            stream.read(new Buffer() {
                public Object getData() {
                    stream.close();
                    return null;
                }
            });
            fail();
        } catch (IOException e) {
            assertEquals("Not started", e.getMessage());
        }
        ds.disconnect();
    }
}
