/*
 * Detects the JMF capture devices on a thread of its own, which the constructor starts. run()
 * applies the given settings to JMF's registry, makes "dshow://" reach this project's data source,
 * reads the formats file and registers the DirectShow devices. Every notification goes through a
 * JMFDetectNotifyWrapper, which logs it to jmfdetect.log and hands it on to the listener.
 */
package allero.util;

import com.sun.media.util.Registry;
import com.sun.media.vfw.BitMapInfo;
import com.sun.media.vfw.IJMFDetectNotify;
import com.sun.media.vfw.KVFWFormats;

import java.io.File;
import java.util.Vector;

import javax.media.PackageManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.DShowAuto;

public class KJMFInit implements Runnable {

    /** Protocol prefix of com.zalrelix.media.protocol.dshow.DataSource */
    private static final String PROTOCOL_PREFIX = "com.zalrelix";  //NOI18N

    private final String tempDir;
    private final Boolean allowCapture;
    private final Boolean allowSave;
    private final String formatsFileName;
    private final IJMFDetectNotify notifyListener;
    private final Thread thread;

    /**
     * Starts the detection thread.
     *
     * @param tempDir JMF's cache folder; null leaves it alone
     * @param allowCapture capture allowed from applets; null leaves it alone
     * @param allowSave file saving allowed from applets; null leaves it alone
     * @param notifyListener listener of the detection; may be null
     * @param formatsFileName the formats file
     */
    public KJMFInit(final String tempDir, final Boolean allowCapture, final Boolean allowSave,
                    final IJMFDetectNotify notifyListener, final String formatsFileName) {
        this.tempDir = tempDir;
        this.allowCapture = allowCapture;
        this.allowSave = allowSave;
        this.formatsFileName = formatsFileName;
        this.notifyListener = new JMFDetectNotifyWrapper(notifyListener);
        thread = new Thread(this, "JMF detection");  //NOI18N
        thread.start();
    }

    public void run() {
        notifyListener.notify(1, IJMFDetectNotify.ACTION_STARTED);
        applySettings();
        addProtocolPrefix();
        new DShowAuto(readFormats(formatsFileName, notifyListener), notifyListener);
        notifyListener.notify(1, IJMFDetectNotify.ACTION_STOPPED);
    }

    /**
     * Stops the detection thread.
     */
    @SuppressWarnings("deprecation")
    public void cancel() {
        thread.stop();
        notifyListener.notify(1, IJMFDetectNotify.ACTION_CANCELED);
    }

    private void applySettings() {
        boolean changed = setRegistry("secure.cacheDir", tempDir);  //NOI18N
        changed |= setRegistry("secure.allowCaptureFromApplets", allowCapture);   //NOI18N
        changed |= setRegistry("secure.allowSaveFileFromApplets", allowSave); //NOI18N
        if (changed) {
            try {
                Registry.commit();
            } catch (Exception e) {
                notifyListener.notify(2, "Cannot save JMF settings: " + e);
            }
        }
    }

    private static boolean setRegistry(final String key, final Object value) {
        return null != value && Registry.set(key, value);
    }

    private void addProtocolPrefix() {
        final Vector prefixes = PackageManager.getProtocolPrefixList();
        if (!prefixes.contains(PROTOCOL_PREFIX)) {
            prefixes.addElement(PROTOCOL_PREFIX);
            PackageManager.setProtocolPrefixList(prefixes);
            PackageManager.commitProtocolPrefixList();
        }
    }

    /**
     * Reads the formats file: format elements (id, fourcc, width, height, bits), camera elements
     * (name, formats: IDs separated by spaces, testAllIfFailed, stopWhenFound) and driver
     * elements (name). A file that is missing or unreadable gives an empty table.
     */
    static KVFWFormats readFormats(final String formatsFileName,
                                   final IJMFDetectNotify notifyListener) {
        final KVFWFormats formats = new KVFWFormats();
        final File file = new File(formatsFileName);
        if (!file.isFile()) {
            notifyListener.notify(2, "Formats file not found: " + file.getAbsolutePath());
            return formats;
        }
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList list = doc.getElementsByTagName("format");    //NOI18N
            for (int i = 0; i < list.getLength(); i++) {
                final Element e = (Element) list.item(i);
                final int width = Integer.parseInt(e.getAttribute("width"));   //NOI18N
                final int height = Integer.parseInt(e.getAttribute("height")); //NOI18N
                final int bits = Integer.parseInt(e.getAttribute("bits")); //NOI18N
                formats.addFormat(e.getAttribute("id"), new BitMapInfo(e.getAttribute("fourcc"),   //NOI18N
                        width, height, 1, bits, width * height * bits / 8, 0, 0));
            }
            list = doc.getElementsByTagName("camera"); //NOI18N
            for (int i = 0; i < list.getLength(); i++) {
                final Element e = (Element) list.item(i);
                formats.addCamera(e.getAttribute("name"),  //NOI18N
                        e.getAttribute("formats").trim().split("\\s+"),   //NOI18N
                        Boolean.parseBoolean(e.getAttribute("testAllIfFailed")),   //NOI18N
                        Boolean.parseBoolean(e.getAttribute("stopWhenFound")));    //NOI18N
            }
            list = doc.getElementsByTagName("driver"); //NOI18N
            for (int i = 0; i < list.getLength(); i++) {
                formats.addDriver(((Element) list.item(i)).getAttribute("name"));  //NOI18N
            }
        } catch (Exception e) {
            notifyListener.notify(2, "Cannot read formats file " + file + ": " + e);
        }
        return formats;
    }
}
