/*
 * Runs KJMFInit device detection with default settings and can block the caller for a bounded
 * time. detect builds an optional listener that appends text messages to a Swing or AWT text area,
 * then creates the helper. When the timeout is positive it polls the done flag until the timeout
 * passes. The overriding run sets done once super.run() returns or throws. On timeout the abort is
 * reported to the listener and the detection is cancelled.
 */
package allero.util;

import com.sun.media.vfw.IJMFDetectNotify;

import java.awt.Component;
import java.awt.TextArea;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Detects JMF devices: KJMFInit decorator
 *
 */
public final class JMFInitHelper extends KJMFInit {

    /**
     * Timestamp for starting detection
     */
    private long startTime;

    /**
     * Set when detection has finished
     */
    private volatile boolean done = false;

    /**
     * Constructor
     *
     * @param tempDir
     * @param setAllowCapture
     * @param setAllowSave
     * @param notifyListener
     * @param formatsFileName formats file; "formats.xml" if null
     */
    private JMFInitHelper(final String tempDir,
                          final Boolean setAllowCapture,
                          final Boolean setAllowSave,
                          final IJMFDetectNotify notifyListener,
                          final String formatsFileName) {
        // A null formats file name falls back to "formats.xml".
        super(tempDir, setAllowCapture, setAllowSave,
                notifyListener,
                null != formatsFileName ? formatsFileName : "formats.xml");
    }

    /**
     * Wait not more than specified time
     */
    private boolean waitUntilDone(final long timeoutWaitMax, final IJMFDetectNotify notifyListener) {
        long slept = 0;
        startTime = System.currentTimeMillis();
        // Elapsed time comes from the clock; the check can overshoot by up to 500 ms, e.g. a
        // 3000 ms timeout ends after roughly six polls. An interrupt ends the wait early and is
        // kept for the caller.
        while (!done && slept < timeoutWaitMax) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
            slept = System.currentTimeMillis() - startTime;
        }

        if (!done) {
            // Integer division: a 2500 ms timeout is reported as "2 s".
            final String msg = "Aborting detection! It takes more than " + (timeoutWaitMax / 1000) + " s";
            KDbg.traceErr(msg, KDbg.Level.ERROR, false);
            if (null != notifyListener) {
                // Type 0 is a text message, so GuiListener shows it in the component.
                notifyListener.notify(0, msg);
            }
            // Cancels the detection after the timeout.
            super.cancel();
            return false;
        }

        return true;
    }

    /**
     * Start and intercept any error
     */
    @Override
    public void run() {
        try {
            // Catching Throwable ensures done is still set, so a failing detection never leaves
            // the waiter sleeping until the timeout.
            super.run();
        } catch (Throwable e) {
            KDbg.traceErr(e, KDbg.Level.ERROR);
        }
        // done is volatile so the waiting thread sees this write.
        done = true;
    }

    /**
     * GUI listener
     */
    private static class GuiListener implements IJMFDetectNotify {

        private final Component textBox;

        public GuiListener(final Component textBox) {
            this.textBox = textBox;
        }

        public void notify(final int type, final Object obj) {
            // Only text messages (types 0 and 2) are shown; action notifications are ignored.
            if ((type == 0 || type == 2) && (obj instanceof String)) {
                message(obj + "\n"); //NOI18N
            }
        }

        private void message(final String msg) {
            if (null != textBox) {
                // Appends are queued to the event dispatch thread, since notifications may arrive
                // from the detection thread.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        if (textBox instanceof JTextArea) {
                            ((JTextArea) textBox).append(msg);
                        } else if (textBox instanceof TextArea) {
                            ((TextArea) textBox).append(msg);
                        } else {
                            KDbg.traceErr("Unknown component!", KDbg.Level.WARNING, false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Factory method
     *
     * @param setAllowCapture
     * @param setAllowSave
     * @param tempDir
     * @param formatsFileName
     * @param timeoutWaitMax time for waiting in ms; if not found in that time
     * detection stops; a value not greater than 0 does not wait
     * @param componentInfo text component for linstening errors; "null" does
     * not return errors on screen ( it is responsibility of other listeners to
     * handle it )
     * @return false if detection was aborted on timeout; otherwise true
     */
    public final static boolean detect(final String tempDir,
                                       final Boolean setAllowCapture,
                                       final Boolean setAllowSave,
                                       final String formatsFileName,
                                       final Component componentInfo,
                                       final long timeoutWaitMax) {
        // Without a component there is no listener, so messages aren't shown on screen.
        final IJMFDetectNotify listener = (null != componentInfo) 
                ? new GuiListener(componentInfo) : null;
        final JMFInitHelper module = new JMFInitHelper(tempDir, setAllowCapture, setAllowSave,
                listener, formatsFileName);

        // A timeout of 0 or less returns true at once without waiting for the result.
        return (timeoutWaitMax > 0) ? module.waitUntilDone(timeoutWaitMax, listener) : true;
    }

    /**
     * Detect with default setting
     *
     * @param traceComponent component for notification info
     * @param timeoutWaitMax time for waiting in ms
     * @return true if completed; false if canceled
     */
    public final static boolean detect(final Component traceComponent, final long timeoutWaitMax) {
        return detect(null, null, null, null, traceComponent, timeoutWaitMax);
    }

    /**
     * Non-blocking detection
     *
     * @param traceComponent component for notification info
     * @return always true
     */
    public final static boolean detectNoBlocking(final Component traceComponent) {
        // A timeout of -1 takes the non-waiting branch of detect.
        return detect(null, null, null, null, traceComponent, -1L);
    }
}
