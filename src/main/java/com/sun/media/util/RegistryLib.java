package com.sun.media.util;

public abstract class RegistryLib {

    public static byte[] getData() {

	byte[] data = new byte[30588];
	// each byte is stored as a character shifted up by one
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte)(encodedData.charAt(i) - 1);
	}
	return data;

    }

    private static String encodedData =
        "";

}
