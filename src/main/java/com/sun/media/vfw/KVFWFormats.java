/*
 * Keeps a table of bitmap formats keyed by string IDs and a table of per-camera test settings
 * keyed by name patterns, and answers which formats to try for a given camera. addFormat and
 * addCamera fill the two maps independently. A lookup first finds a pattern key that occurs in the
 * camera name (getExactKey), then resolves that entry's format IDs through the format map
 * (getFormatsVectorExact), skipping IDs that were never added. The entry stored under "default"
 * supplies a fallback order, and driver names are kept separately in the order they were added.
 */
package com.sun.media.vfw;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class KVFWFormats {
    private static final String STR_ORDER_DEFAULT = "default";
    /**
     * Camera name patterns mapped to their format ID lists and flags; a Hashtable, so its
     * enumeration order is not the insertion order.
     */
    private Hashtable<String, KCameraTestInfo> testOrders;
    /**
     * Stays null until the first addDriver call, so getDriverOrder returns null before that.
     */
    private Vector<String> driverOrder;
    /**
     * Format ID to BitMapInfo; a LinkedHashMap, so getAllFormatsVector returns formats in
     * insertion order.
     */
    private LinkedHashMap formats;

    public KVFWFormats(Vector formats) {
        this();
        // An empty vector, or one whose first element is not a BitMapInfo, leaves the format map
        // empty.
        if (formats.size() >= 1) {
            if (!(formats.get(0) instanceof BitMapInfo)) {
                return;
            }

            for (int i = 0; i < formats.size(); i++) {
                // IDs are the string indexes "0", "1", "2"… so camera entries built on this
                // constructor must refer to formats by position.
                this.formats.put(i + "", formats.get(i));
            }
        }
    }

    /**
     * Create empty formats data structure
     */
    public KVFWFormats() {
        testOrders = new Hashtable<String, KCameraTestInfo>();
        formats = new LinkedHashMap();
    }

    /**
     * Adds format in internal format storage
     * @param strID Format ID (it may be anything)
     * @param bitMapInfo Format
     */
    public void addFormat(String strID, BitMapInfo bitMapInfo) {
        // A duplicate ID replaces the earlier format and is only reported, never rejected.
        if (formats.put(strID, bitMapInfo) != null) {
            System.err.println("Overwritten camera:" + strID); //NOI18N
        }
    }

    public boolean isEmpty() {
        return formats.isEmpty();
    }

    public void addDriver(String driver) {
        if (driverOrder == null) {
            driverOrder = new Vector();
        }
        driverOrder.add(driver);
    }

    public Vector<String> getDriverOrder() {
        return driverOrder;
    }

    public void addCamera(String strCamName, String strFormatIDs[], boolean testAllIfFailed, boolean stopWhenFound) {
        // Re-adding a camera pattern replaces its whole entry, including both flags.
        if (testOrders.put(strCamName, new KCameraTestInfo(strFormatIDs, testAllIfFailed, stopWhenFound)) != null) {
            System.err.println("Overwritten camera:" + strCamName); //NOI18N
        }
    }

    /**
     * Returns the first key that, used as a regular expression, occurs in the camera name, otherwise returns null
     *
     * @param strCamName same as cameraInfo.strName
     * @return matching key, otherwise null
     */
    private String getExactKey(String strCamName) {
        String strKey = null;
        if (strCamName == null) {
            return null;
        }

        Enumeration keys = testOrders.keys();
        while (keys.hasMoreElements()) {
            strKey = (String) keys.nextElement();
            // The key is used as a regular expression, so its metacharacters take effect and a
            // malformed key makes matches throw PatternSyntaxException; key "QuickCam" matches
            // "Logitech QuickCam Pro". When several keys match, the one returned depends on
            // Hashtable enumeration order.
            if (strCamName.matches(".*" + strKey + ".*")) { //NOI18N
                return strKey;
            }
        }
        return null;
    }

    /**
     *
     * @param strCamName camera name: same as cameraInfo.strName
     * @return formats configured for the matching camera, or null if none
     */
    public Vector getFormatsVector(String strCamName) {
        // A null or unmatched name yields a null key, which getFormatsVectorExact turns into null.
        return getFormatsVectorExact(getExactKey(strCamName));
    }

    /**
     *
     * @return default format vector
     */
    public Vector getDefaultFormatsVector() {
        // Uses the literal key "default" directly, without pattern matching.
        return getFormatsVectorExact(STR_ORDER_DEFAULT);
    }

    /**
     *
     * @return all stored formats, or null if there are none
     */
    public Vector getAllFormatsVector() {
        if (formats.isEmpty()) {
            return null;
        }
        Vector formatsVector = new Vector();

        Iterator it = formats.keySet().iterator();
        while (it.hasNext()) {
            formatsVector.add(formats.get(it.next()));
        }
        return formatsVector;
    }

    /**
     *
     * @param strKey exact match for previously added camera name
     * @return formats found for the key, or null if none
     */
    private Vector getFormatsVectorExact(String strKey) {
        // Null keys come from getExactKey when no pattern matched.
        if (strKey == null) {
            return null;
        }
        // if not found key, then not found any suitable order
        KCameraTestInfo camInfo = testOrders.get(strKey);
        if (camInfo == null) {
            return null;
        }

        String fmtIDs[] = camInfo.strFormatIDs;
        if (fmtIDs == null) {
            return null;
        }

        Vector formatsVector = new Vector();
        for (int i = 0; i < fmtIDs.length; i++) {
            // Example: IDs {"1","9"} with only "1" stored gives a one-element vector and an error
            // line for "9".
            BitMapInfo bmi = (BitMapInfo) formats.get(fmtIDs[i]);
            if (bmi != null) {
                formatsVector.add(bmi);
            } else {
                System.err.println("Format not found: " + fmtIDs[i]); //NOI18N
            }
        }

        // Null rather than an empty vector, so callers can test a single condition for "no usable
        // order".
        return ((!formatsVector.isEmpty()) ? formatsVector : null);
    }

    /**
     * @param strCamName camera name: same as cameraInfo.strName
     * @return value of testAllIfFailed for the matching camera; false if none
     */
    public boolean testAllIfFailed(String strCamName) {
        return testAllIfFailedInt(getExactKey(strCamName));
    }

    /**
     *
     * @return value of testAllIfFailed for default camera information
     */
    public boolean testAllIfFailedDefault() {
        // Unlike getDefaultFormatsVector, the word "default" is matched against the patterns the
        // way a camera name would be, so any pattern occurring in "default" can supply the flag.
        return testAllIfFailedInt(getExactKey(STR_ORDER_DEFAULT));
    }

    /**
     * @param strCamName camera name: same as cameraInfo.strName
     * @return value of stopWhenFound for the matching camera; false if none
     */
    public boolean stopWhenFound(String strCamName) {
        return stopWhenFoundInt(getExactKey(strCamName));
    }

    /**
     *
     * @return value of stopWhenFound for default camera information
     */
    public boolean stopWhenFoundDefault() {
        return stopWhenFoundInt(getExactKey(STR_ORDER_DEFAULT));
    }

    /**
     * internal testAllIfFailed
     * @param strKey key like cameraInfo.strName
     * @return value of testAllIfFailed for the key; false if not found
     */
    private boolean testAllIfFailedInt(String strKey) {
        if (strKey == null) {
            return false;
        }
        KCameraTestInfo camInfo = testOrders.get(strKey);
        return ((camInfo != null) ? camInfo.testAllIfFailed : false);
    }

    /**
     * internal stopWhenFound
     * @param strKey key like cameraInfo.strName
     * @return value of stopWhenFound for the key; false if not found
     */
    private boolean stopWhenFoundInt(String strKey) {
        if (strKey == null) {
            return false;
        }
        KCameraTestInfo camInfo = testOrders.get(strKey);
        return ((camInfo != null) ? camInfo.stopWhenFound : false);
    }

    /**
     * Class for defining capability for a camera
     */
    private class KCameraTestInfo {
        /**
         * Both flags are false unless the constructor sets them, matching the false returned when
         * no entry is found.
         */
        private boolean testAllIfFailed = false;
        private boolean stopWhenFound = false;
        private String strFormatIDs[] = null;

        public KCameraTestInfo(String strFormatIDs[], boolean testAllIfFailed, boolean stopWhenFound) {
            this.strFormatIDs = strFormatIDs;
            this.testAllIfFailed = testAllIfFailed;
            this.stopWhenFound = stopWhenFound;
        }
    } // class KCameraTestInfo
}
