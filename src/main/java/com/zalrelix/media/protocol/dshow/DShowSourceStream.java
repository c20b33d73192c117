/*
 * Implements a push stream of raw video frames from a capture device reached through DShowCapture,
 * and acts as its own format control. The constructor parses the locator into device and input
 * numbers, then finds or auto-detects a CaptureDeviceInfo. It opens the device, optionally routes
 * the crossbar, and applies a format. Calling start(true) applies any pending format, starts the
 * device and launches run on a new thread. That thread waits for a transfer handler, then calls
 * transferData about once per frame time, and the handler's read call fills its buffer from the
 * device. The read, start, close and setTransferHandler methods synchronize on the stream itself.
 */
package com.zalrelix.media.protocol.dshow;

import com.sun.media.BasicPlugIn;
import com.sun.media.vfw.BitMapInfo;

import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Control;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Owned;
import javax.media.SystemTimeBase;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

public class DShowSourceStream implements PushBufferStream, FormatControl, Runnable, Owned
{
    public static String DSHOW_PROTOCOL = "dshow://";

    protected CaptureDeviceInfo cdi = null;
    protected FormatControl[] formatControls = null;
    protected ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW);
    protected int maxDataLength;
    protected byte[] data;
    protected int deviceNo  = 0; // by default if no param specified
    /**
     * -1 means the locator gave no input, so no crossbar routing is done and the lookup URL has no
     * input part.
     */
    protected int inputNo   = -1;
    protected int seqNo     = 0;
    protected VideoFormat currentFormat = null;
    protected VideoFormat requestedFormat = null;
    protected boolean started = false;
    protected Thread thread;
    protected float defFrameRate = 30;
    /**
     * With the default 30 fps this is (long)33.33 = 33 ms, the pause run takes after each
     * transfer.
     */
    protected long frameTime = (long)(1000.0f / defFrameRate);
    protected BufferTransferHandler transferHandler;
    protected Control[] controls = null;

    protected DShowCapture capture;
    SystemTimeBase systemTimeBase = new SystemTimeBase();

    public DShowSourceStream(MediaLocator locator)
    {
	VideoFormat  vf;

	vf = parseLocator(locator);
	if (getCaptureDeviceInfo() == null)
	    throw new Error("No such capture device!");

	// The first format the device reports is the default; when parseLocator yields a format,
	// intersects merges its specified fields into that default.
	requestedFormat = (VideoFormat)getSupportedFormats()[0];
	if (vf != null)
	    requestedFormat = (VideoFormat)vf.intersects(requestedFormat);

	try
	{
	    capture = new DShowCapture();
	    // A failed open ends up as the Error thrown in the catch block below.
	    if (!capture.open(deviceNo))
		throw new Throwable("SHIT");

	    // route the crossbar
	    if (inputNo > -1)
	    {
		int outCount = capture.getCrossbarOutputPinCount();
		// Routes the requested input to the first crossbar output pin that accepts it; if no pin
		// accepts it, nothing is routed.
		for (int i = 0; i < outCount; i++)
		{
		    if (capture.canRouteTo(inputNo, i))
		    {
			capture.route(inputNo, i);
			break;
		    }
		}
	    }
	}
	catch (Throwable t)
	{
	    throw new Error("Couldn't initialize capture device");
	}

	// The stream is not started yet, so setFormat applies the format to the device immediately.
	setFormat(requestedFormat);
    }

    public CaptureDeviceInfo getCaptureDeviceInfo()
    {
	if (cdi == null)
	{
	    // First try to find the device in the CaptureDeviceManager
	    String url = DSHOW_PROTOCOL + deviceNo;
	    if (inputNo > -1)
		url += "/" + inputNo;
	    // A VideoFormat with a null encoding matches any video format, so this lists every video
	    // capture device.
	    Vector cdiList = CaptureDeviceManager.getDeviceList(new VideoFormat(null));
	    if (cdiList != null && cdiList.size() > 0)
	    {
		for (int i = 0; i < cdiList.size(); i++)
		{
		    CaptureDeviceInfo tempCDI = (CaptureDeviceInfo)cdiList.elementAt(i);
		    if (tempCDI.getLocator().toString().equalsIgnoreCase(url))
		    {
			cdi = tempCDI;
			break;
		    }
		}
	    }
	    // Falling back to a device query also registers the device with the manager, so later
	    // lookups find it.
	    if (cdi == null)
		cdi = autoDetect(deviceNo, inputNo);
	}

	return cdi;
    }

    /**
     * Registration and commit happen only when the queried device reports at least one format and
     * addDevice accepts it. Any failure other than ThreadDeath is swallowed, and the result is
     * null only if constructing the query threw.
     */
    protected static CaptureDeviceInfo autoDetect(int cardNo, int inputNo)
    {
	CaptureDeviceInfo cdi = null;
	try
	{
	    cdi = new DShowDeviceQuery(cardNo, inputNo);
	    if ((cdi.getFormats() != null) && (cdi.getFormats().length > 0) &&
		CaptureDeviceManager.addDevice(cdi))
		CaptureDeviceManager.commit();
	}
	catch (Throwable t)
	{
	    if (t instanceof ThreadDeath)
		throw (ThreadDeath)t;
	}

	return cdi;
    }

    public FormatControl[] getFormatControls()
    {
	if (formatControls == null)
	{
	    formatControls = new FormatControl[1]; 
	    formatControls[0] = this;
	}
	return formatControls;
    }

    /**
     * Example: remainder "//2/1" is stripped to "2/1", giving deviceNo 2 and inputNo 1, while "3"
     * gives deviceNo 3 and leaves inputNo at -1. A non-numeric part makes parseInt throw
     * NumberFormatException.
     */
    protected VideoFormat parseLocator(MediaLocator loc)
    {
	String remainder = loc.getRemainder();
	VideoFormat vf = null;

	if (remainder != null && remainder.length() > 0)
	{
	    // strip leading slashes if any
	    while (remainder.length() > 1 && remainder.charAt(0) == '/')
		remainder = remainder.substring(1);

	    int off = remainder.indexOf('/');
	    if (off == -1) 
	    {
		// no input number specified
		if (remainder.length() > 0)
		    deviceNo = Integer.parseInt(remainder);
	    }
	    else 
	    {
		deviceNo = Integer.parseInt(remainder.substring(0, off));
		remainder = remainder.substring(off+1);
		if (remainder.length() > 0)
		    inputNo = Integer.parseInt(remainder);		    
	    }
	}

	return vf;
    }
  
    public Format[] getSupportedFormats()
    {
	if (cdi == null)
	    cdi = getCaptureDeviceInfo();
	if (cdi == null)
	    return new Format[0];
	return cdi.getFormats();
    }

    /**
     * Returns null when the format matches none of the device's formats. While stopped, the format
     * is applied at once and the result of handleFormatChange is returned; while started, it is
     * only stored and applied on the next start(true).
     */
    public Format setFormat(Format inf)
    {
	if (BasicPlugIn.matches(inf, getSupportedFormats()) == null)
	    return null;
	requestedFormat = (VideoFormat)inf;
	if (!started)
	    return handleFormatChange();
	else
	    return requestedFormat;
    }

    /**
     * Consumes the pending request; if the device refuses it, currentFormat keeps its old value
     * and null is returned.
     */
    protected Format handleFormatChange()
    {
	VideoFormat inf = requestedFormat;
	requestedFormat = null;

	BitMapInfo bmi = new BitMapInfo(inf);
	if (!capture.setFormat(bmi, inf.getFrameRate()))
	    return null;

	currentFormat = inf;
	return currentFormat;
    }

    public void setEnabled(boolean value) 
    { 
    }
    public boolean isEnabled() { return true; }
    public Component getControlComponent() { return null; }
    public Object getOwner() { return this; }

    public ContentDescriptor getContentDescriptor() {
        return cd;
    }
    public long getContentLength() { return LENGTH_UNKNOWN; }
    public boolean endOfStream() { return false; }
    public Format getFormat() { return currentFormat; }
  
    public void read(javax.media.Buffer buffer) throws IOException { 
	int count;

	if (!started)
	    throw new IOException("Not started");

	// The frame size comes from the current format, and a buffer whose data is missing, not a byte
	// array, or too short gets a new array.
	maxDataLength = currentFormat.getMaxDataLength();

	Object outdata = buffer.getData();
	if (outdata instanceof byte[] == false ||
	    ((byte[])outdata).length < maxDataLength)
	{
	    outdata = new byte[maxDataLength];
	    buffer.setData(outdata);
	}

	synchronized(this)
	{
	    // A stop or close may have come while the lock was awaited.
	    if (!started)
		throw new IOException("Not started");

	    // Try to read a frame up to 20 times, 10ms apart.  If every read
	    // fails, the buffer is returned with whatever data it holds.
	    for (count = 0;
		 capture.nReadNextFrame((byte[])outdata) < 0 && count < 20;
		 count++)
	    {
		try { Thread.sleep(10L); } catch (InterruptedException ie) {}
	    }

	    buffer.setFormat(currentFormat);
	    buffer.setSequenceNumber(seqNo);
	    // The length is always the full maximum size, whether or not a frame was actually read.
	    buffer.setLength(maxDataLength);
	    buffer.setFlags(Buffer.FLAG_LIVE_DATA |
			    Buffer.FLAG_SYSTEM_TIME |
			    Buffer.FLAG_KEY_FRAME);
	    buffer.setHeader(null);
	    // Stamped from the system time base, which is what FLAG_SYSTEM_TIME announces.
	    buffer.setTimeStamp(systemTimeBase.getNanoseconds());
	    seqNo++;
	}
    }

    public void setTransferHandler(BufferTransferHandler transferHandler) 
    {
	synchronized (this)
	{
	    this.transferHandler = transferHandler;
	    // Wakes the run thread if it is waiting for a handler.
	    notifyAll();
	}
    }

    /**
     * A call with the current state returns without effect. Starting applies any pending format
     * before the device starts, and stopping stops the device; the run loop exits once it sees
     * started as false.
     */
    void start(boolean started)
    {
	synchronized(this)
	{
	    if (this.started == started)
		return;
	
	    this.started = started;
	    if (started)
	    {
		if (requestedFormat != null)
		    handleFormatChange();
			
		thread = new Thread(this);
		if (controls != null && controls.length > 0)
		{
		    if (controls[1] instanceof ThreadPriorityAdapter)
		    {
			ThreadPriorityAdapter threadPriorityAdapter = 
			    (ThreadPriorityAdapter)controls[1];
			thread.setPriority(threadPriorityAdapter.getThreadPriority());
		    }
		}
		capture.nStart();
		thread.start();
	    }
	    else
		capture.nStop();
	
	    notifyAll();
	}
    }

    /**
     * Stops capture first if it is running, then releases the device; later calls do nothing
     * because capture becomes null.
     */
    synchronized void close()
    {
	if (capture != null)
	{
	    if (started)
		start(false);
	    capture.close();
	    capture = null;
	}   
    }

    public void run()
    {
        while (started) {
            synchronized (this) {
                // The wait is bounded at 100 ms so a stop is noticed even if no handler ever
                // arrives.
                while (transferHandler == null && started) {
                    try {
                        wait(100);
                    } catch (InterruptedException ie) {}
                }
            }
  
            if (started && transferHandler != null) {
                transferHandler.transferData(this);
		try {
		    // Pacing uses the fixed frameTime, not the current format's frame rate.
		    Thread.sleep(frameTime);
		} catch (InterruptedException ise) {}
            }
        }
    }

    public Object[] getControls()
    {
	if (controls == null)
	{
	    // Built once; the adapters query capture in their constructors, so the device must be open
	    // when this first runs.
	    controls = new Control[4];
	    controls[0] = this;
	    controls[1] = new ThreadPriorityAdapter(this);
	    controls[2] = new CrossbarAdapter();
            controls[3] = new TunerInputAdapter();
	}

	return controls;
    }

    /**
     * Returns the first control that is an instance of the named class; an unknown class name or
     * any exception yields null.
     */
    public Object getControl(String controlType)
    {
	try
	{
	    Class cls = Class.forName(controlType);
	    Object cs[] = getControls();
	    for (int i = 0; i < cs.length; i++)
	    {
		if (cls.isInstance(cs[i]))
		{
		    return cs[i];
		}
	    }

	    return null;
	}
	catch (Exception e) {}

	return null;
    }

    class ThreadPriorityAdapter extends com.sun.media.controls.ThreadPriorityAdapter
    {
	DShowSourceStream owner;

	ThreadPriorityAdapter(DShowSourceStream dshowSS)
	{
	    owner = dshowSS;
	}

	public String getName()
	{
	    return "Video capture priority";
	}

	/**
	 * Also applies the new priority to the capture thread if one exists.
	 */
	public void setThreadPriority(int priority)
	{
	    super.setThreadPriority(priority);
	    if (owner.thread != null)
		owner.thread.setPriority(value);
	}
    }

    class TunerInputAdapter extends com.sun.media.controls.TunerInputAdapter
    {
        TunerInputAdapter()
        {
            super(capture.getTunerInputCount());
            update();
        }

        /**
         * Refreshes the control's input number and type from the device's current state.
         */
        public void update()
        {
            if (capture != null)
            {
                super.setInputNo(capture.getTunerInputNo());
            }
            if (capture != null)
            {
                super.setInputType(
                    inputNo, 
                    capture.getTunerInputType(inputNo));
            }
        }

        public int setInputNo(int inputNo)
        {
            super.setInputNo(inputNo);
            // Passes the value to the device only when the control is settable and the device is
            // open, and returns the value the base class stored.
            if (settable && capture != null)
            {
                capture.setTunerInputNo(this.inputNo);
            }
            
            return this.inputNo;
        }

        public int setInputType(int inputNo, int inputType)
        {
            inputType = super.setInputType(inputNo, inputType);
            if (settable && capture != null)
            {
                capture.setTunerInputType(inputNo, inputType);
            }

            return inputType;
        }

        public Component getControlComponent()
        {
            update();
            return super.getControlComponent();
        }
    }
    
    class CrossbarAdapter extends com.sun.media.controls.CrossbarAdapter
    {
	public CrossbarAdapter()
	{
	    super(capture.getCrossbarInputPinCount(), capture.getCrossbarOutputPinCount());
	    update();
	}

	/**
	 * Fills the base class's pin info objects in place from the device, for every input and every
	 * output pin.
	 */
	public void update()
	{
	    if (capture != null)
	    {
		for (int i = 0; i < inputCount; i++)
		    capture.getCrossbarPinInfo(i, true, super.getPinInfo(i, true));
		for (int j = 0; j < outputCount; j++)
		    capture.getCrossbarPinInfo(j, false, super.getPinInfo(j, false));
	    }
	}

	public boolean canRouteTo(int inputPin, int outputPin)
	{
	    return (capture != null && super.canRouteTo(inputPin, outputPin) && 
		    capture.canRouteTo(inputPin, outputPin));
	}

	public boolean route(int inputPin, int outputPin)
	{
	    // Short-circuit order: check routability, route on the device, then record the route in
	    // the base class only if the device accepted it.
	    return (canRouteTo(inputPin, outputPin) && 
		    capture.route(inputPin, outputPin) && 
		    super.route(inputPin, outputPin));
	}

	public Component getControlComponent()
	{
	    update();
	    return super.getControlComponent();
	}
    }
}
