/*
 * Tests DShowDeviceQuery, which builds the name, dshow locator and formats for a whole device or
 * for one crossbar input, and reports progress to an IJMFDetectNotify listener. The listener
 * records each call as its type followed by its message, so the test can check the order and count
 * of notices. Device 0 has no crossbar, and input 3 of device 1 is an audio line.
 */
package com.zalrelix.media.protocol.dshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.media.vfw.IJMFDetectNotify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DShowDeviceQueryTest {

    private final List<String> notes = new ArrayList<String>();
    /**
     * JUnit creates a fresh instance for each test, so notes starts empty in every test.
     */
    private final IJMFDetectNotify listener = (type, obj) -> notes.add(type + " " + obj);

    @Test
    public void queriesOneCrossbarInput() {
        DShowDeviceQuery query = new DShowDeviceQuery(1, 2, listener);
        assertEquals("dshow: Stand-in TV Card:1:VideoSVideo-2", query.getName());
        assertEquals("dshow://1/2", query.getLocator().toString());
        assertEquals(2, query.getFormats().length);
        assertEquals(230400, ((javax.media.format.VideoFormat) query.getFormats()[0]).getMaxDataLength());
        // Messages carry leading spaces, so type 0 plus the joining space plus two leading spaces
        // gives the three spaces seen here.
        assertEquals("0   Found device dshow: Stand-in TV Card:1:VideoSVideo-2", notes.get(0));
        assertEquals(2, Collections.frequency(notes, "1 " + IJMFDetectNotify.ACTION_WORKING));
        assertTrue(notes.get(3).startsWith("2     Adding format: "));
        assertEquals("0     Detected 2 supported formats", notes.get(notes.size() - 1));
    }

    @Test
    public void queriesWholeDeviceAndSkipsAudioInput() {
        // Input -1 asks for the whole device; this constructor takes no listener.
        DShowDeviceQuery camera = new DShowDeviceQuery(0, -1);
        assertEquals("dshow: Stand-in Camera:0", camera.getName());
        assertEquals("dshow://0", camera.getLocator().toString());
        // no crossbar: the input is ignored
        assertEquals("dshow://0", new DShowDeviceQuery(0, 1).getLocator().toString());

        DShowDeviceQuery audio = new DShowDeviceQuery(1, 3, listener);
        // An audio input gets no formats and no locator, and sends no notices.
        assertNull(audio.getFormats());
        assertNull(audio.getLocator());
        assertTrue(notes.isEmpty());
    }
}
