/*
 * Prints the JMF version reported by Manager and the stored build date to standard output.
 */
package com.sun.media;

import javax.media.Manager;

public class BuildInfo {

    public static String date = "10/26/2007 14:32";

    public static void main(String[] args) {
	System.out.println("JMF Version : "+Manager.getVersion()+"\n"+
			   "Build Date  : "+date);
    }
}
