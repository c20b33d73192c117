/*
 * Exercises the JMF detection end to end: blocking and non-blocking detection, the settings
 * written to JMF's registry, the formats-file reader and the timeout path. Results are checked
 * through four outputs: the text area the detection writes to, the CaptureDeviceManager, the
 * registry and the jmfdetect.log file in the debug folder. Cases that need a fresh process or
 * another temp folder run the nested Detect class in a separate JVM through TestJvm and inspect
 * its standard output.
 */
package allero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.media.util.Registry;
import com.sun.media.vfw.BitMapInfo;
import com.sun.media.vfw.IJMFDetectNotify;
import com.sun.media.vfw.KVFWFormats;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.CaptureDeviceManager;
import javax.media.PackageManager;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import unnamed.TestJvm;

public class JMFInitHelperTest {

    /** Runs a detection in a JVM of its own and prints what it gave. */
    public static class Detect {
        public static void main(String[] args) throws Exception {
            // The first argument selects the mode. "settings" prints the three registry values as
            // a new JVM loads them; anything else is parsed as the detection timeout in
            // milliseconds.
            if (args[0].equals("settings")) {
                System.out.println("settings " + Registry.get("secure.cacheDir") + " "
                        + Registry.get("secure.allowCaptureFromApplets") + " "
                        + Registry.get("secure.allowSaveFileFromApplets"));
            } else {
                JTextArea text = new JTextArea();
                System.out.println("result " + JMFInitHelper.detect(text, Long.parseLong(args[0])));
                // Waits for an empty task on the event thread, so Swing events queued before it
                // have run when the area's text is read.
                SwingUtilities.invokeAndWait(() -> { });
                System.out.println(text.getText());
            }
            System.exit(0);
        }
    }

    private static String text(JTextArea area) throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        return area.getText();
    }

    /** The notifications of the last detection; FileHandler numbers the first jmfdetect.log file .0 */
    private static String lastLog(File folder) throws Exception {
        String log = Files.readString(new File(folder, "jmfdetect.log.0").toPath());
        // Keeps only the part from the last separator onward, which is the section of the most
        // recent detection.
        return log.substring(log.lastIndexOf("========="));
    }

    @Test
    public void detectsDevicesWhileTheCallerWaits() throws Exception {
        JTextArea area = new JTextArea();
        assertTrue(JMFInitHelper.detect(area, 60000));
        String text = text(area);
        assertTrue(text, text.contains("  Found device dshow: Stand-in Camera:0\n"));
        assertTrue(text, text.contains("    Detected 2 supported formats\n"));
        assertNotNull(CaptureDeviceManager.getDevice("dshow: Stand-in TV Card:1:VideoSVideo-2"));
        String log = lastLog(new File(KDbg.getFolderDebug()));
        assertTrue(log, log.matches("(?s).*-> Started.*\\.\\.\\..*Adding format.*<- Stoppped\\s*"));
    }

    @Test
    public void appliesSettingsOnce() throws Exception {
        String cache = Files.createTempDirectory("cache").toString();
        // The first call sets a cache folder, both applet flags and the formats file; the second
        // passes null everywhere, so the first values must survive it.
        assertTrue(JMFInitHelper.detect(cache, Boolean.TRUE, Boolean.FALSE, "formats.xml", null, 60000));
        // null leaves a setting alone
        assertTrue(JMFInitHelper.detect(null, null, null, null, null, 60000));
        assertEquals(cache, Registry.get("secure.cacheDir"));
        assertEquals(Boolean.TRUE, Registry.get("secure.allowCaptureFromApplets"));
        assertEquals(Boolean.FALSE, Registry.get("secure.allowSaveFileFromApplets"));
        // Two detections in one JVM must add the protocol prefix only once.
        assertEquals(1, Collections.frequency(PackageManager.getProtocolPrefixList(), "com.zalrelix"));
        // A new JVM reads the registry as it was committed, which shows the settings were saved
        // and not only set in memory.
        assertTrue(TestJvm.run(Collections.<String, String>emptyMap(), Detect.class.getName(), "settings")
                .contains("settings " + cache + " true false"));
    }

    @Test
    public void readsTheFormatsFile() throws Exception {
        List<Object> notes = new ArrayList<Object>();
        IJMFDetectNotify listener = (type, obj) -> notes.add(obj);
        KVFWFormats formats = KJMFInit.readFormats("formats.xml", listener);
        assertEquals(2, formats.getDefaultFormatsVector().size());
        BitMapInfo yuy2 = (BitMapInfo) formats.getDefaultFormatsVector().get(1);
        assertEquals("YUY2", yuy2.fourcc);
        // readFormats computes this size as width * height * bits / 8 from the file's attributes.
        assertEquals(614400, yuy2.biSizeImage);
        assertTrue(formats.testAllIfFailedDefault());
        assertFalse(formats.stopWhenFoundDefault());
        assertTrue(notes.isEmpty());

        // A missing file yields an empty table and a notification rather than an exception.
        assertTrue(KJMFInit.readFormats("no-such-file.xml", listener).isEmpty());
        assertTrue(notes.get(0).toString().startsWith("Formats file not found: "));
    }

    @Test
    public void abortsOnTimeout() throws Exception {
        File tmp = Files.createTempDirectory("slow").toFile();
        Map<String, String> env = new HashMap<String, String>();
        // With this delay variable at 3000 and a 1000 ms limit, the test expects the timeout path:
        // a false result, the abort message and a cancel entry. Pointing the temp folder at a
        // fresh directory makes the log read afterwards hold only this run.
        env.put("JMDSHOW_INIT_DELAY_MS", "3000");
        env.put("JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + tmp);
        String out = TestJvm.run(env, Detect.class.getName(), "1000");
        assertTrue(out, out.contains("result false\n"));
        assertTrue(out, out.contains("Aborting detection! It takes more than 1 s\n"));
        assertTrue(lastLog(tmp).contains("<- Cancel"));
    }

    @Test
    public void detectsWithoutBlocking() throws Exception {
        JTextArea area = new JTextArea();
        // Returns at once, and the area is still empty right after the call, so detection runs
        // while the caller moves on.
        assertTrue(JMFInitHelper.detectNoBlocking(area));
        assertEquals("", text(area));
        // Polls for up to 30 s until the last device appears in the area and the log section has
        // closed; only then are the results checked.
        long end = System.currentTimeMillis() + 30000;
        // the text area shows only this detection, so its log section is the last one then
        while (!(text(area).contains("VideoSVideo-2")
                && lastLog(new File(KDbg.getFolderDebug())).contains("<- Stoppped"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(text(area).contains("Detected 2 supported formats"));
        assertNotNull(CaptureDeviceManager.getDevice("dshow: Stand-in Camera:0"));
    }
}
