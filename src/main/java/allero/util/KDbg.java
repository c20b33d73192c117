/*
 * Debug traces: written to standard error with their level; the debug logs, such as
 * jmfdetect.log, go to the system temp folder.
 */
package allero.util;

public final class KDbg {

    public enum Level {
        WARNING, ERROR
    }

    private KDbg() {
    }

    public static String getFolderDebug() {
        return System.getProperty("java.io.tmpdir");  //NOI18N
    }

    public static void traceErr(final String msg, final Level level, final boolean dumpStack) {
        System.err.println(level + ": " + msg);
        if (dumpStack) {
            Thread.dumpStack();
        }
    }

    public static void traceErr(final Throwable t, final Level level) {
        System.err.print(level + ": ");
        t.printStackTrace();
    }
}
