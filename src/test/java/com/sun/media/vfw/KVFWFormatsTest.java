/*
 * Tests the format table: formats registered by ID, camera entries that map a name pattern to
 * format IDs and two flags, the default entry, the driver list and the constructor that takes a
 * vector of formats.
 */
package com.sun.media.vfw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class KVFWFormatsTest {

    private final BitMapInfo rgb = new BitMapInfo("RGB", 320, 240);
    private final BitMapInfo yuy2 = new BitMapInfo("YUY2", 640, 480);

    private KVFWFormats table() {
        KVFWFormats formats = new KVFWFormats();
        formats.addFormat("rgb", rgb);
        formats.addFormat("yuy2", yuy2);
        // An unknown ID sits between two known ones, to show that lookups skip it and keep the
        // order of the rest.
        formats.addCamera("QuickCam", new String[] {"yuy2", "missing", "rgb"}, true, false);
        // The entry named "default" supplies the default formats and flags.
        formats.addCamera("default", new String[] {"rgb"}, false, true);
        return formats;
    }

    @Test
    public void looksUpFormatsByCameraPattern() {
        KVFWFormats formats = table();
        // the pattern occurs in the name; IDs never added are skipped
        assertEquals(Arrays.asList(yuy2, rgb), formats.getFormatsVector("Logitech QuickCam Pro"));
        assertTrue(formats.testAllIfFailed("Logitech QuickCam Pro"));
        assertFalse(formats.stopWhenFound("Logitech QuickCam Pro"));
        // nothing matches
        assertNull(formats.getFormatsVector("Other Camera"));
        // An unmatched name gives false for the flags as well as null for the formats.
        assertFalse(formats.testAllIfFailed("Other Camera"));
        // A null name gives null rather than an exception.
        assertNull(formats.getFormatsVector(null));
    }

    @Test
    public void defaultEntryAndItsFlags() {
        KVFWFormats formats = table();
        assertEquals(Arrays.asList(rgb), formats.getDefaultFormatsVector());
        assertFalse(formats.testAllIfFailedDefault());
        assertTrue(formats.stopWhenFoundDefault());
        // A table with no default entry gives null for the default vector.
        assertNull(new KVFWFormats().getDefaultFormatsVector());
    }

    @Test
    public void onlyMissingIdsGiveNull() {
        KVFWFormats formats = table();
        formats.addCamera("Ghost", new String[] {"missing"}, true, true);
        // When none of a camera's IDs exists, the lookup gives null, not an empty list.
        assertNull(formats.getFormatsVector("Ghost Cam"));
    }

    @Test
    public void driversKeepTheirOrder() {
        KVFWFormats formats = new KVFWFormats();
        // A table with no drivers gives null, not an empty list.
        assertNull(formats.getDriverOrder());
        formats.addDriver("vfw");
        formats.addDriver("dshow");
        assertEquals(Arrays.asList("vfw", "dshow"), formats.getDriverOrder());
    }

    @Test
    public void vectorConstructorGivesPositionalIds() {
        KVFWFormats formats = new KVFWFormats(new Vector<Object>(Arrays.asList(rgb, yuy2)));
        // The vector constructor uses positions as IDs, so "1" then "0" selects yuy2 and then rgb.
        formats.addCamera("Cam", new String[] {"1", "0"}, false, false);
        assertEquals(Arrays.asList(yuy2, rgb), formats.getFormatsVector("My Cam"));
        assertArrayEquals(new Object[] {rgb, yuy2}, formats.getAllFormatsVector().toArray());
        // not a vector of BitMapInfo: empty
        assertTrue(new KVFWFormats(new Vector<Object>(Arrays.asList("x"))).isEmpty());
        assertNull(new KVFWFormats().getAllFormatsVector());
    }
}
