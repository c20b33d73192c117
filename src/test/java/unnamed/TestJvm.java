/*
 * Builds a java command from the running JVM's home, library path and class path, adds headless
 * mode and the given arguments, and returns the child's stdout and stderr merged.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class of the project in a JVM of its own, as a user starts it, and returns what it
 * printed.
 */
public final class TestJvm {

    public static String run(Map<String, String> env, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String a : args) {
            cmd.add(a);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // env is laid over the inherited environment, overriding any variable of the same name.
        pb.environment().putAll(env);
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // Output is read to its end before waiting, so the child never stalls on a full pipe.
            in.transferTo(out);
        }
        // A child still running after 120 s is killed, and the test fails with whatever it
        // printed.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + out);
        }
        // The bytes are decoded with the platform default charset.
        return out.toString();
    }
}
