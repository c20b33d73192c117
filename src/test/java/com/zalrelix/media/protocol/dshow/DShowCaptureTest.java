/*
 * Tests DShowCapture against the jmdshow native driver. It covers replacing the driver from a
 * pending copy when the class is first used, the device calls for formats and frame reads,
 * crossbar routing, tuner inputs, and the private pin type names. The class setup copies the
 * installed driver to a .pending file with a later time before any test creates a DShowCapture.
 * The expected names, counts and sizes are the ones the driver reports for devices 0 and 1.
 */
package com.zalrelix.media.protocol.dshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.media.CrossbarPinInfo;
import com.sun.media.vfw.BitMapInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class DShowCaptureTest {

    /**
     * The installed driver file, its pending copy, and the time given to that copy, all set once
     * in placePendingUpdate.
     */
    private static File library;
    private static File pending;
    private static long pendingTime;

    /** A newer copy of the driver waits beside it before DShowCapture is loaded. */
    @BeforeClass
    public static void placePendingUpdate() throws Exception {
        String dir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
        library = new File(dir, System.mapLibraryName("jmdshow"));
        pending = new File(library.getPath() + ".pending");
        Files.copy(library.toPath(), pending.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Drops the milliseconds and adds 60 s, so 1234567 ms becomes (1234 + 60) * 1000 =
        // 1294000, a later whole-second time the test can compare exactly after the file system
        // stores it.
        pendingTime = (library.lastModified() / 1000 + 60) * 1000;
        pending.setLastModified(pendingTime);
    }

    @Test
    public void pendingUpdateReplacesTheDriverOnLoad() {
        DShowCapture capture = new DShowCapture();
        // Creating a DShowCapture has consumed the pending copy, and the installed driver now
        // carries the pending copy's time.
        assertFalse(pending.exists());
        assertEquals(pendingTime, library.lastModified());
        assertEquals(2, capture.getDeviceCount());
        capture.close();
    }

    @Test
    public void drivesTheDevice() {
        DShowCapture capture = new DShowCapture();
        assertEquals("Stand-in TV Card", capture.getDeviceName(1));
        assertTrue(capture.isDeviceAvailable(1));
        // Device 2 doesn't exist, so it is reported as unavailable rather than raising an error.
        assertFalse(capture.isDeviceAvailable(2));
        assertTrue(capture.open(1));

        Vector formats = new Vector();
        // Formats are appended to the caller's Vector, RGB first and YUY2 second.
        capture.getSupportedFormats(1, formats);
        assertEquals(2, formats.size());
        BitMapInfo rgb = (BitMapInfo) formats.get(0);
        BitMapInfo yuy2 = (BitMapInfo) formats.get(1);
        assertEquals("RGB", rgb.fourcc);
        assertEquals(230400, rgb.biSizeImage);
        assertEquals("YUY2", yuy2.fourcc);
        assertEquals(16, yuy2.biBitCount);
        // fourcc packed back the other way reaches the device
        assertTrue(capture.setFormat(yuy2, 30));
        // A lowercase fourcc with a matching image size is accepted, while the YUY2 header with a
        // 153600 image size is refused, so setFormat checks the size as well as the fourcc.
        assertTrue(capture.setFormat(new BitMapInfo("rgb", 320, 240, 1, 24, 230400, 0, 0), 30));
        assertFalse(capture.setFormat(new BitMapInfo("YUY2", 320, 240, 1, 16, 153600, 0, 0), 30));
        // YUY2 is chosen again so that the reads below get YUY2 frames of 614400 bytes.
        assertTrue(capture.setFormat(yuy2, 30));

        byte[] frame = new byte[614400];
        // Before nStart, and again after nStop, a read returns -1 instead of a frame.
        assertEquals(-1, capture.nReadNextFrame(frame));
        assertTrue(capture.nStart());
        assertEquals(614400, capture.nReadNextFrame(frame));
        byte[] first = frame.clone();
        assertEquals(614400, capture.nReadNextFrame(frame));
        // Consecutive reads give different contents, so each read delivers a new frame.
        assertFalse(java.util.Arrays.equals(first, frame));
        // A buffer smaller than the current frame, here only the RGB size of 230400, is refused
        // with -1.
        assertEquals(-1, capture.nReadNextFrame(new byte[230400]));
        assertTrue(capture.nStop());
        assertEquals(-1, capture.nReadNextFrame(frame));

        assertEquals(4, capture.getCrossbarInputPinCount());
        assertEquals(2, capture.getCrossbarOutputPinCount());
        // getCrossbarPinInfo fills the caller's CrossbarPinInfo; true selects an input pin and
        // false an output pin.
        CrossbarPinInfo pin = new CrossbarPinInfo();
        assertTrue(capture.getCrossbarPinInfo(3, true, pin));
        assertEquals("AudioLine", pin.pinType);
        assertFalse(pin.isVideo);
        assertTrue(capture.getCrossbarPinInfo(1, false, pin));
        assertEquals("AudioDecoder", pin.pinType);
        // Audio input 3 can't feed video output 0, while routing video input 2 there succeeds and
        // then shows up as routedToPinNo.
        assertFalse(capture.canRouteTo(3, 0));
        assertTrue(capture.route(2, 0));
        assertTrue(capture.getCrossbarPinInfo(0, false, pin));
        assertEquals("VideoDecoder", pin.pinType);
        assertTrue(pin.isVideo);
        assertEquals(2, pin.routedToPinNo);

        assertEquals(2, capture.getTunerInputCount());
        assertTrue(capture.setTunerInputNo(1));
        assertTrue(capture.setTunerInputType(1, 1));
        assertEquals(1, capture.getTunerInputNo());
        assertEquals(1, capture.getTunerInputType(1));
        capture.close();

        // Device 0 has no crossbar or tuner, so both counts come back as 0.
        capture = new DShowCapture();
        capture.open(0);
        assertEquals(0, capture.getCrossbarInputPinCount());
        assertEquals(0, capture.getTunerInputCount());
        capture.close();
    }

    @Test
    public void pinTypeNames() throws Exception {
        DShowCapture capture = new DShowCapture();
        // getPinType is private, so the test reaches it through reflection.
        Method pinType = DShowCapture.class.getDeclaredMethod("getPinType", int.class);
        pinType.setAccessible(true);
        String[] names = new String[5];
        int[] ids = {1, 15, 4096, 4105, 26};
        for (int i = 0; i < ids.length; i++) {
            names[i] = (String) pinType.invoke(capture, ids[i]);
        }
        assertArrayEquals(new String[] {"VideoTuner", "NotUsed", "AudioTuner", "AudioDecoder", "Unknown"},
                names);
        // Ids outside the known set, including negative ones, map to Unknown.
        assertEquals("Unknown", pinType.invoke(capture, -1));
        capture.close();
    }
}
