/*
 * Wraps a detection listener so that every notification is first written to the "jmf.init" logger
 * and then forwarded. A static block prepares a rotating log file in the debug folder: it deletes
 * an existing file that is too large or too old, then attaches a FileHandler with a compact
 * one-line formatter. Types 0 and 2 carry text messages and type 1 carries one of the
 * IJMFDetectNotify action constants. Any other type is logged as a warning.
 */
package allero.util;

import com.sun.media.vfw.IJMFDetectNotify;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Detection listener that logs notifications to a file and forwards them to
 * the wrapped listener.
 */
class JMFDetectNotifyWrapper implements IJMFDetectNotify {

    private static Logger logger = Logger.getLogger("jmf.init");    //NOI18N
    private static final String NAME_FILE = "jmfdetect.log";    //NOI18N
    /**
     * Byte limit per log file, 30720 bytes.
     */
    private static final int SIZE_MAX = 30 * 1024;
    /**
     * The L suffix makes the last multiplication long: 7,776,000 × 1000 = 7,776,000,000 ms exceeds
     * the int range.
     */
    private static final long DATE_MAX = 3 * 30 * 24 * 60 * 60 * 1000L; // 3 months
    private final IJMFDetectNotify listenerOrg;

    static {
        try {
            final File file = new File(KDbg.getFolderDebug(), NAME_FILE);
            // With a count of 2 the handler writes generation files, and appends to the ".0" one.
            final File current = new File(file.getPath() + ".0");
            if (current.exists()) {
                // Deleted when over 15360 bytes (half the limit) or when the last change is more
                // than 90 days old, so each run starts with a short file.
                if (current.length() > SIZE_MAX / 2
                        || current.lastModified() + DATE_MAX < System.currentTimeMillis()) {
                    current.delete();
                }
            }
            // The handler is limited to 30720 bytes and 2 rotating files, and it appends instead
            // of truncating.
            final Handler handler = new FileHandler(file.getPath(), SIZE_MAX, 2, true);
            handler.setFormatter(new JMFFormatterLogDetect());
            logger.addHandler(handler);
        } catch (Throwable e) {
            // Failure to open the file is only traced, so the class still loads and notifications
            // still reach the wrapped listener.
            KDbg.traceErr("Cannot open JMF detection logger file: " + e.toString(),
                    KDbg.Level.WARNING, false);
        }
        // Runs even when the handler could not be added, so records never reach the parent
        // (console) handlers.
        logger.setUseParentHandlers(false);
    }

    public JMFDetectNotifyWrapper(final IJMFDetectNotify listenerOrg) {
        this.listenerOrg = listenerOrg;
    }

    /**
     *
     * @param type notification type
     * @param obj notification data
     */
    public void notify(final int type, final Object obj) {
        log(type, obj);
        // The wrapped listener may be null; then notifications are only logged.
        if (null != listenerOrg) {
            listenerOrg.notify(type, obj);
        }
    }

    /**
     * Logs informational and error messages.
     *
     * @param type notification type
     * @param obj notification message
     */
    protected final void log(final int type, final Object obj) {
        // For types 0 and 2 the payload must be a String, or the cast throws ClassCastException.
        if (type == 0 || type == 2) {
            log(Level.INFO, (String) obj);
        } else if (type == 1) {
            if (IJMFDetectNotify.ACTION_STARTED.equals(obj)) {
                // The start action writes a timestamped separator line so separate runs can be
                // told apart within the appended file.
                log(Level.INFO, "========= " + new Date() + " =========");//NOI18N
                log(Level.INFO, "-> Started"); //NOI18N
            } else if (IJMFDetectNotify.ACTION_STOPPED.equals(obj)) {
                log(Level.INFO, "<- Stoppped"); //NOI18N
            } else if (IJMFDetectNotify.ACTION_CANCELED.equals(obj)) {
                log(Level.INFO, "<- Cancel"); //NOI18N
            } else if (IJMFDetectNotify.ACTION_WORKING.equals(obj)) {
                log(Level.INFO, "..."); //NOI18N
            } else {
                log(Level.WARNING, "Unknown notification action: "
                        + obj); //NOI18N
            }
        } else {
            log(Level.WARNING, "Unknown notification type: "
                    + type); //NOI18N
        }
    }

    protected final void log(final Level level, final String msg) {
        //log system
        if (null != logger) {
            // Records go through the shared logger and so to its file handler when one was
            // attached.
            logger.log(level, msg); //NOI18N
        } else // use normal log
        {
            if (logger.isLoggable(level)) {
                if (level.intValue() < Level.WARNING.intValue()) {
                    System.out.println(msg);
                } else {
                    System.err.println(msg);
                }
            }
        }
    }

    /**
     *
     * @return always true, so formats are always traced
     */
    public final boolean isFormatsTraceEnabled() {
        return true;
    }

    /**
     * Ignored; formats tracing is always enabled.
     *
     * @param enFormatsListener true to enable tracing of formats; false to
     * disable it
     */
    public final void setEnableFormatsTrace(final boolean enFormatsListener) {
    }

    /**
     * Formater for JMF detection log file
     */
    private static class JMFFormatterLogDetect extends Formatter {

        private static final String FORMAT = "[{2}] {1,time,HH.mm.ss.SSS}: {0}"; //NOI18N
        /**
         * INFO, WARNING and SEVERE become "1", "2" and "3"; any other level keeps its own name.
         */
        private static final String formatLevel(final Level level) {
            if (level.equals(Level.INFO)) {
                return "1"; //NOI18N
            }
            if (level.equals(Level.WARNING)) {
                return "2"; //NOI18N
            }
            if (level.equals(Level.SEVERE)) {
                return "3"; //NOI18N
            }
            return level.toString();
        }
        /**
         * These objects are reused on every call, which is why format is synchronized.
         */
        private final Object[] args = new Object[3];
        private final Date date = new Date();
        private final MessageFormat formatter = new MessageFormat(FORMAT);

        @Override
        public synchronized String format(final LogRecord record) {
            try {
                date.setTime(record.getMillis());
                args[0] = record.getMessage();
                args[1] = date;
                args[2] = formatLevel(record.getLevel());


                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                // Writes straight into the StringWriter's buffer; the following println then
                // appends the line separator through the PrintWriter.
                formatter.format(args, sw.getBuffer(), null);
                pw.println();

                if (record.getThrown() != null) {
                    // A thrown exception's stack trace follows the message line in the same
                    // record.
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                }

                return sw.toString();
            } catch (Exception ex) {
                // On any formatting failure the bare message is returned, without a line
                // separator.
                return record.getMessage();
            }
        }
    }
}
