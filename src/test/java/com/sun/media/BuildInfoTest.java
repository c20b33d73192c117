/*
 * Runs the BuildInfo main class in a separate JVM and checks that its output holds the version and
 * build date lines.
 */
package com.sun.media;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import unnamed.TestJvm;

public class BuildInfoTest {

    @Test
    public void printsVersionAndBuildDate() throws Exception {
        String out = TestJvm.run(Collections.<String, String>emptyMap(), "com.sun.media.BuildInfo");
        assertTrue(out, out.contains("JMF Version : 2.1.1e\nBuild Date  : 10/26/2007 14:32"));
    }
}
