/*
 * The data source of the "dshow://" protocol: JMF finds it through the protocol prefix
 * "com.zalrelix". It holds one DShowSourceStream, created on connect from the locator, and hands
 * the controls and the capture device information on to it.
 */
package com.zalrelix.media.protocol.dshow;

import java.io.IOException;

import javax.media.CaptureDeviceInfo;
import javax.media.Duration;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice {

    /**
     * Null until connect and again after disconnect; while it is null the getters below return
     * empty arrays or null.
     */
    private DShowSourceStream stream = null;

    public DataSource() {
    }

    public String getContentType() {
        return ContentDescriptor.RAW;
    }

    public void connect() throws IOException {
        // A repeated connect keeps the existing stream instead of opening the device again.
        if (stream == null) {
            stream = new DShowSourceStream(getLocator());
        }
    }

    public void disconnect() {
        if (stream != null) {
            // Closes the stream before dropping it, so a later connect builds a fresh one from the
            // locator.
            stream.close();
            stream = null;
        }
    }

    public void start() throws IOException {
        // start and stop both pass a flag to the stream's start method, and both need connect
        // first.
        stream.start(true);
    }

    public void stop() throws IOException {
        stream.start(false);
    }

    public PushBufferStream[] getStreams() {
        // Builds a new array on each call, holding at most the one stream.
        return (stream == null) ? new PushBufferStream[0] : new PushBufferStream[] {stream};
    }

    public Object[] getControls() {
        return (stream == null) ? new Object[0] : stream.getControls();
    }

    public Object getControl(String controlType) {
        return (stream == null) ? null : stream.getControl(controlType);
    }

    public CaptureDeviceInfo getCaptureDeviceInfo() {
        return (stream == null) ? null : stream.getCaptureDeviceInfo();
    }

    public FormatControl[] getFormatControls() {
        return (stream == null) ? new FormatControl[0] : stream.getFormatControls();
    }

    public Time getDuration() {
        return Duration.DURATION_UNKNOWN;
    }
}
