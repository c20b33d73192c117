package com.sun.media.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import allero.util.JMFInitHelper;

import com.zalrelix.media.protocol.dshow.DShowCapture;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stream's controls, on a stream of the stand-in TV card's composite input. */
public class ControlsTest {

    private DataSource ds;

    @BeforeClass
    public static void detect() {
        // Detection registers the dshow prefix and devices, which createDataSource needs to
        // resolve the locator in open.
        assertTrue(JMFInitHelper.detect(null, 60000));
    }

    @Before
    public void open() throws Exception {
        ds = Manager.createDataSource(new MediaLocator("dshow://1/1"));
    }

    @After
    public void close() {
        ds.disconnect();
    }

    /**
     * The search is depth-first, so boxes come back in layout order; for the crossbar that means
     * one per output pin, in pin order.
     */
    private static List<JComboBox<?>> boxes(Component c) {
        List<JComboBox<?>> found = new ArrayList<JComboBox<?>>();
        if (c instanceof JComboBox) {
            found.add((JComboBox<?>) c);
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(boxes(child));
            }
        }
        return found;
    }

    @Test
    public void crossbarRoutesOnTheDevice() {
        CrossbarAdapter crossbar = (CrossbarAdapter) ds.getControl("com.sun.media.controls.CrossbarAdapter");
        String[] inputs = {"VideoTuner", "VideoComposite", "VideoSVideo", "AudioLine"};
        for (int i = 0; i < inputs.length; i++) {
            assertEquals(inputs[i], crossbar.getPinInfo(i, true).pinType);
        }
        assertEquals("VideoDecoder", crossbar.getPinInfo(0, false).pinType);
        assertEquals("AudioDecoder", crossbar.getPinInfo(1, false).pinType);
        // Output 0 starts routed to input 1, the composite input.
        assertEquals(1, crossbar.getPinInfo(0, false).routedToPinNo);

        // update rereads the pins from the device, so the new route shows in the pin info only if
        // it reached the device.
        assertTrue(crossbar.route(2, 0));
        crossbar.update();
        assertEquals(2, crossbar.getPinInfo(0, false).routedToPinNo);
        // Routing audio input 3 to video output 0 is refused.
        assertFalse(crossbar.route(3, 0));
        // Video input 0 cannot feed audio output 1; the next two calls use an input and an output
        // number out of range.
        assertFalse(crossbar.canRouteTo(0, 1));
        assertFalse(crossbar.canRouteTo(4, 0));
        assertFalse(crossbar.canRouteTo(0, 2));
        assertTrue(crossbar.canRouteTo(3, 1));

        // one choice per output pin, holding the inputs that can route to it
        List<JComboBox<?>> choices = boxes(crossbar.getControlComponent());
        // Output 0 lists the three video inputs, with input 2 selected as the current route;
        // output 1 lists only the audio input.
        assertEquals(2, choices.size());
        assertEquals(3, choices.get(0).getItemCount());
        assertEquals("2: VideoSVideo", choices.get(0).getSelectedItem());
        assertEquals(1, choices.get(1).getItemCount());
        // Selecting in the box routes through its listener, and update confirms the device took
        // the route.
        choices.get(0).setSelectedIndex(0);
        crossbar.update();
        assertEquals(0, crossbar.getPinInfo(0, false).routedToPinNo);
    }

    @Test
    public void tunerInputReachesTheDevice() {
        TunerInputAdapter tuner = (TunerInputAdapter) ds.getControl("com.sun.media.controls.TunerInputAdapter");
        assertTrue(tuner.settable);
        // Input 5 is out of range, so setInputNo keeps 1 and returns it.
        assertEquals(1, tuner.setInputNo(1));
        assertEquals(1, tuner.setInputNo(5));
        assertEquals(1, tuner.setInputType(0, 1));
        assertEquals(0, tuner.setInputType(1, 0));

        // A second handle on the device reads back what the control set, then changes the input on
        // its own; tuner.update() must pick that change up.
        DShowCapture device = new DShowCapture();
        device.open(1);
        assertEquals(1, device.getTunerInputNo());
        assertEquals(1, device.getTunerInputType(0));
        assertEquals(0, device.getTunerInputType(1));
        device.setTunerInputNo(0);
        device.close();

        tuner.update();
        assertEquals(0, tuner.inputNo);
        List<JComboBox<?>> choices = boxes(tuner.getControlComponent());
        assertEquals(2, choices.size());
        assertEquals(0, choices.get(0).getSelectedItem());
        // Input 0's type, set to 1 above, shows as Antenna.
        assertEquals("Antenna", choices.get(1).getSelectedItem());
        // Changing the input box first also resyncs the type box, so the type chosen next applies
        // to input 1.
        choices.get(0).setSelectedIndex(1);
        choices.get(1).setSelectedIndex(1);
        assertEquals(1, tuner.inputNo);
        assertEquals(1, tuner.inputTypes[1]);
    }

    @Test
    public void priorityReachesTheCaptureThread() throws Exception {
        ThreadPriorityAdapter priority =
                (ThreadPriorityAdapter) ds.getControl("com.sun.media.controls.ThreadPriorityAdapter");
        // Records the priority of the thread delivering each frame; an IOException from read means
        // the stream stopped during the read.
        final List<Integer> seen = new ArrayList<Integer>();
        ((PushBufferDataSource) ds).getStreams()[0].setTransferHandler(stream -> {
            try {
                stream.read(new Buffer());
            } catch (java.io.IOException stopped) {
                return;
            }
            synchronized (seen) {
                seen.add(Thread.currentThread().getPriority());
            }
        });
        // Set before start, so the first frames come from a thread at minimum priority. The later
        // change through the box must then reach the running thread.
        priority.setThreadPriority(Thread.MIN_PRIORITY);
        ds.start();
        // Gives the capture thread time to deliver frames at each priority.
        Thread.sleep(150);
        JComboBox<?> choice = boxes(priority.getControlComponent()).get(0);
        assertEquals(Thread.MIN_PRIORITY, choice.getSelectedItem());
        choice.setSelectedItem(Thread.MAX_PRIORITY);
        assertEquals(Thread.MAX_PRIORITY, priority.getThreadPriority());
        Thread.sleep(150);
        ds.stop();
        synchronized (seen) {
            assertEquals(Thread.MIN_PRIORITY, (int) seen.get(0));
            assertEquals(Thread.MAX_PRIORITY, (int) seen.get(seen.size() - 1));
        }
    }
}
