/*
 * Tests that the DShowAuto program registers one capture device per video source and drops devices
 * registered by an earlier run. Each check runs DShowAuto and then ListDevices in separate JVMs
 * with the same environment, so ListDevices sees only what the registration left stored. The
 * JMDSHOW_DEVICES variable changes which devices end up registered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.zalrelix.media.protocol.dshow.DShowDeviceQuery;

import java.util.Collections;
import java.util.Map;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;

import org.junit.Test;

public class DShowAutoTest {

    /** Lists the registered DirectShow devices, in a second JVM. */
    public static class ListDevices {
        public static void main(String[] args) {
            for (Object o : CaptureDeviceManager.getDeviceList(null)) {
                CaptureDeviceInfo cdi = (CaptureDeviceInfo) o;
                // Only devices whose names start with DShowDeviceQuery.NAME are printed, each with
                // its locator and its format count.
                if (cdi.getName().startsWith(DShowDeviceQuery.NAME)) {
                    System.out.println("device " + cdi.getName() + " " + cdi.getLocator()
                            + " " + cdi.getFormats().length);
                }
            }
        }
    }

    private static String registered(Map<String, String> env) throws Exception {
        TestJvm.run(env, "unnamed.DShowAuto");
        StringBuilder devices = new StringBuilder();
        // The child's output may hold other lines, so only lines starting with device are kept.
        for (String line : TestJvm.run(env, ListDevices.class.getName()).split("\n")) {
            if (line.startsWith("device ")) {
                devices.append(line).append('\n');
            }
        }
        return devices.toString();
    }

    @Test
    public void registersDevicesAndRemovesOldOnes() throws Exception {
        // Device 1 is registered once for each of its video inputs 0 to 2, while its audio input 3
        // is left out.
        assertEquals("device dshow: Stand-in Camera:0 dshow://0 2\n"
                + "device dshow: Stand-in TV Card:1:VideoTuner-0 dshow://1/0 2\n"
                + "device dshow: Stand-in TV Card:1:VideoComposite-1 dshow://1/1 2\n"
                + "device dshow: Stand-in TV Card:1:VideoSVideo-2 dshow://1/2 2\n",
                registered(Collections.<String, String>emptyMap()));
        // The four devices from the previous run are gone, leaving only the single device the
        // variable names.
        assertEquals("device dshow: Only Cam:0 dshow://0 2\n",
                registered(Collections.singletonMap("JMDSHOW_DEVICES", "Only Cam")));
        // An empty value leaves no dshow devices registered.
        assertEquals("", registered(Collections.singletonMap("JMDSHOW_DEVICES", "")));
    }
}
