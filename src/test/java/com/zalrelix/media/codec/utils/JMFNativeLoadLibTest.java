/*
 * Tests how JMFNativeLoadLib swaps a native library for a pending copy that carries a given
 * suffix. It also tests how the loader merges the outcome over several folders of
 * java.library.path, and how it loads a library by absolute path. Each test builds files with
 * chosen contents and modification times through write, calls the loader, and checks both the
 * returned UPDATE_ constant and the files left behind. The merge and load tests rely on
 * java.library.path listing the library folders in a fixed order, with folder 0 holding jmdshow.
 */
package com.zalrelix.media.codec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

public class JMFNativeLoadLibTest {

    private final JMFNativeLoadLib loader = JMFNativeLoadLib.getLoader();

    /** The JMF library folders on java.library.path, as the build sets it */
    private static File folder(int index) {
        // Splits java.library.path on the platform separator; an index past the last entry throws
        // ArrayIndexOutOfBoundsException.
        return new File(System.getProperty("java.library.path").split(File.pathSeparator)[index]);
    }

    private static File write(File dir, String name, String text, long time) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        // The time is set after writing because writing stamps the file with the current time, and
        // the loader compares these times to decide which copy is newer.
        f.setLastModified(time);
        return f;
    }

    @Test
    public void newerPendingReplacesAndOlderIsDeleted() throws Exception {
        File dir = Files.createTempDirectory("jmf").toFile();
        String lib = System.mapLibraryName("codec");
        long now = System.currentTimeMillis();
        // An empty folder with no pending copy gives UPDATE_NO.
        assertEquals(JMFNativeLoadLib.UPDATE_NO, loader.updateLibrary(dir.getPath(), "codec", ".pending"));

        write(dir, lib, "old", now - 60000);
        File pending = write(dir, lib + ".pending", "new", now);
        assertEquals(JMFNativeLoadLib.UPDATE_CORRECT, loader.updateLibrary(dir.getPath(), "codec", ".pending"));
        assertFalse(pending.exists());
        assertEquals("new", Files.readString(new File(dir, lib).toPath()));

        // A pending copy two minutes older than the installed library is not applied and gives
        // UPDATE_NO, yet it is still deleted, so the file at the pending path is gone again.
        write(dir, lib + ".pending", "older", now - 120000);
        assertEquals(JMFNativeLoadLib.UPDATE_NO, loader.updateLibrary(dir.getPath(), "codec", ".pending"));
        assertFalse(pending.exists());
        assertEquals("new", Files.readString(new File(dir, lib).toPath()));
    }

    @Test
    public void resultsMergeAcrossJmfFolders() throws Exception {
        String lib = System.mapLibraryName("merge");
        long now = System.currentTimeMillis();
        File a = folder(1);
        File b = folder(2);
        for (File dir : new File[] {a, b}) {
            if (dir.exists()) {
                try (java.util.stream.Stream<Path> paths = Files.walk(dir.toPath())) {
                    // Reverse path order visits children before their parent, so each folder is
                    // already empty when its delete runs, and the root goes last.
                    paths.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        assertEquals(JMFNativeLoadLib.UPDATE_NO, loader.updateJMFLibrary("merge"));

        write(a, lib + ".pending", "new", now);
        // One folder updated while the other has nothing pending merges to UPDATE_CORRECT.
        assertEquals(JMFNativeLoadLib.UPDATE_CORRECT, loader.updateJMFLibrary("merge"));

        // in b the library's place is taken by a folder that can't be replaced
        File blocked = new File(b, lib);
        write(blocked, "keep", "x", now - 60000);
        // Writing keep into blocked changed the folder's time, so that time is set again to keep
        // the folder older than b's pending copy.
        blocked.setLastModified(now - 60000);
        write(a, lib + ".pending", "newer", now);
        write(b, lib + ".pending", "new", now);
        // The failure in b outranks the success in a, and a is still replaced with its newer copy.
        assertEquals(JMFNativeLoadLib.UPDATE_ERROR, loader.updateJMFLibrary("merge"));
        assertEquals("newer", Files.readString(new File(a, lib).toPath()));
    }

    @Test
    public void loadsLibraryByAbsolutePath() {
        loader.loadLibrary(folder(0).getAbsolutePath(), "jmdshow");
        try {
            // A missing library surfaces as an UnsatisfiedLinkError, not as a return value.
            loader.loadLibrary(folder(0).getAbsolutePath(), "nosuchlib");
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
    }
}
