/*
 * Java front end for a native capture library: it lists video devices, opens one, sets a frame
 * format, reads frames, and controls the device's crossbar and TV tuner. The static initializer
 * applies any pending update to the native library before loading it, so the file renamed into
 * place is the one that gets loaded. The constructor initializes the native driver, and close()
 * both closes the device and uninitializes the driver, so each instance covers one
 * initialize/close cycle. Public methods forward to private native ones, converting packed
 * integers from the native side into Java objects such as BitMapInfo and CrossbarPinInfo.
 */
package com.zalrelix.media.protocol.dshow;

import com.zalrelix.media.codec.utils.JMFNativeLoadLib;
import com.sun.media.CrossbarPinInfo;
import com.sun.media.JMFSecurityManager;
import com.sun.media.vfw.BitMapInfo;

import java.util.Vector;

/**
 * <p>
 * Title: DShowCapture.java
 * </p>
 * <p>
 * Description: This class is used by DShowSourceStream to get data from a DShow
 * Capture Source
 * </p>
 *
 */
public class DShowCapture {
  /** DLL name for the Capture driver */
  private final static String LIB_NAME_DSHOW_CAPTURE = "jmdshow";
  /**
   * Each supported format takes four consecutive ints in the native buffer: fourcc, width, height
   * and bits per pixel.
   */
  private final static int IMAGE_FORMAT_DWORD_SIZE = 4;
  private final static int VIDEO_TYPES_COUNT = 16;
  /**
   * Pin type ids at or above 4096 are audio types; adding the offset -4080 maps 4096 onto index
   * 16, the first audio entry in PIN_TYPES.
   */
  private final static int AUDIO_TYPE_IDS_INDEX = 4096;
  private final static int AUDIO_TYPE_IDS_OFFSET = -4080;

  /**
   * Indexes 0 to 15 are video pin types and 16 to 25 are audio pin types, matching the mapping
   * done in getPinType.
   */
  private final String PIN_TYPES[] = {"Undefined",
      "VideoTuner",
      "VideoComposite",
      "VideoSVideo",
      "VideoRGB",
      "VideoYRYBY",
      "VideoSerialDigital",
      "VideoParallelDigital",
      "VideoSCSI",
      "VideoAUX",
      "Video1394",
      "VideoUSB",
      "VideoDecoder",
      "VideoEncoder",
      "VideoSCART",
      "NotUsed",
      "AudioTuner",
      "AudioLine",
      "AudioMic",
      "AudioAESDigital",
      "AudioSPDIFDigital",
      "AudioSCSI",
      "AudioAUX",
      "Audio1394",
      "AudioUSB",
      "AudioDecoder"};

  static {
    // Apply a pending update of the native library
    JMFNativeLoadLib loadLib = JMFNativeLoadLib.getLoader();
    // The returned update code is ignored, so the existing library is still loaded when the update
    // fails.
    loadLib.updateJMFLibrary(LIB_NAME_DSHOW_CAPTURE, JMFNativeLoadLib.NAME_EXT_PENDING);
    // tell the security manager that we are native
    JMFSecurityManager.loadLibrary(LIB_NAME_DSHOW_CAPTURE);
  }

  // Native Driver Methods
  /*
   * jboolean nInitialize(JNIEnv *env, jobject);
   * void nUnInitialize(JNIEnv *env, jobject);
   * jint nGetDeviceCount(JNIEnv *env, jobject);
   * jstring nGetDeviceName(JNIEnv *env, jobject, jint deviceIndex);
   * jboolean nIsDeviceAvailable(JNIEnv *env, jobject, jint deviceIndex);
   *
   * jboolean nOpen(JNIEnv *env, jobject, jint deviceIndex);
   * void nClose(JNIEnv *env, jobject);
   * jboolean nSetFormat(JNIEnv *env, jobject, jint fourCC, jint bpp, jint
   * width, jint height, jfloat frameRate);
   * jint nGetSupportedFormats(JNIEnv *env, jobject, jint index, jintArray
   * bitmapInfo);
   * jboolean nStart(JNIEnv *env, jobject);
   * jboolean nStop(JNIEnv *env, jobject);
   * jint nReadNextFrame(JNIEnv *env, jobject, jbyteArray buffer);
   * jint nGetCrossbarPinCount(JNIEnv *env, jobject);
   * jboolean nGetCrossbarPinInfo(JNIEnv *env, jobject, jint pinIdx, jboolean
   *  isInput, jintArray pinInfo);
   * jboolean nCanRouteTo(JNIEnv *env, jobject, jint inputPinIdx, jint
   * outputPinIdx);
   * jboolean nRoute(JNIEnv *env, jobject, jint inputPinIdx, jint
   * outputPinIdx);
   * jint nGetTunerInputCount(JNIEnv *env, jobject);
   * jint nGetTunerInputNo(JNIEnv *env, jobject);
   * jboolean nSetTunerInputNo(JNIEnv *env, jobject, jint inputIdx);
   * jint nGetTunerInputType(JNIEnv *env, jobject, jint idx);
   * jboolean nSetTunerInputType(JNIEnv *env, jobject, jint idx, jint
   * inputType);
   */

  /**
   * Initialize the Native Capture driver
   */
  private native boolean nInitialize();

  /**
   * UnInitialize the Native Capture driver
   */
  private native void nUnInitialize();

  /**
   * get number of video input devices
   */
  private native int nGetDeviceCount();

  /**
   * Get the name of video devices
   */
  private native String nGetDeviceName(int deviceNo);

  /**
   * Returns whether the specified device is available or not
   */
  private native boolean nIsDeviceAvailable(int deviceNo);

  /**
   * This method is used to open a device
   */
  private native boolean nOpen(int deviceNo);

  /**
   * This method is used to close the current device
   */
  private native void nClose();

  /**
   * Sets the desired Video Format
   */
  private native boolean nSetFormat(int fourcc, int bpp, int width, int
                                    height, float frameRate);

  /**
   * Returns the supported Video Formats of the device driver
   */
  private native int nGetSupportedFormats(int deviceNo, int[] bitmapInfo);

  /**
   * Start the current device driver
   */
  native boolean nStart();

  /**
   * Stop the current device driver
   */
  native boolean nStop();

  /**
   * Get the next frame from device
   *
   * @param buffer
   *            the source buffer
   */
  native int nReadNextFrame(byte[] buffer);

  // Crossbar Driver methods
  // returns inputs in the low byte; outputs from bit 16 up.
  private native int nGetCrossbarPinCount();

  /**
   * pinInfo must have at least three slots; getCrossbarPinInfo reads them only when this returns
   * true.
   */
  private native boolean nGetCrossbarPinInfo(int pinNo,
                                             boolean isInput,
                                             int[] pinInfo);

  private native boolean nCanRouteTo(int inputPin, int outputPin);

  private native boolean nRoute(int inputPin, int outputPin);

  // TV Tuner Methods
  private native int nGetTunerInputCount();

  private native int nGetTunerInputNo();

  private native boolean nSetTunerInputNo(int inputNo);

  private native int nGetTunerInputType(int inputNo);

  private native boolean nSetTunerInputType(int inputNo, int inputType);


  /**
   * Default Constructor
   */
  public DShowCapture() {
    // The boolean from nInitialize is discarded, so construction never reports a failed
    // initialization.
    nInitialize();
  }


  /**
   * This method is used to open a device
   */
  public boolean open(int deviceNo) {
    // The device opened here becomes the current device that setFormat, nStart, nStop and
    // nReadNextFrame act on.
    return nOpen(deviceNo);
  }

  /**
   * This method is used to close the current device
   */
  public void close() {
    // Closing and uninitializing run together under the instance lock; since only the constructor
    // initializes, a new DShowCapture is needed to use the driver again.
    synchronized (this) {
      nClose();
      nUnInitialize();
    }
  }

  /**
   * Returns the supported Video Formats of the device driver
   */
  public void getSupportedFormats(int deviceNo, Vector formats) {
    // The query runs in two passes: a null buffer asks only for the count, then a buffer of count
    // × 4 ints is filled. A zero or negative count leaves formats unchanged.
    int formatsCount = nGetSupportedFormats(deviceNo, null);
    if (formatsCount > 0) {
      int[] formatData = new int[formatsCount * IMAGE_FORMAT_DWORD_SIZE];
      nGetSupportedFormats(deviceNo, formatData);

      int index = 0;
      byte[] fourccBytes;
      for (int i = 0; i < formatsCount; i++) {
        int fourcc = formatData[index++];
        String fourccStr;
        // A fourcc of 0 denotes uncompressed RGB; setFormat applies the reverse mapping.
        if (fourcc == 0) {
          fourccStr = "RGB";
        } else {
          fourccBytes = new byte[4];
          for (int j = 0; j < IMAGE_FORMAT_DWORD_SIZE; j++) {
            // The lowest byte becomes the first character, so the four bytes are read in
            // little-endian order; new String decodes them with the platform default charset.
            fourccBytes[j] = (byte) ( (fourcc >> (j * 8)) & 0xFF);
          }
          fourccStr = new String(fourccBytes);
        }
        int width = formatData[index++];
        int height = formatData[index++];
        int bits = formatData[index++];
        // The image size is width × height × bits / 8; for example, 320 × 240 at 24 bits gives
        // 230400 bytes.
        formats.add(new BitMapInfo(fourccStr, width, height, 1, bits,
                                   width * height * bits / 8, 0, 0));
      }
    }
  }

  /**
   * Sets the desired Video Format
   */
  public boolean setFormat(BitMapInfo bmi, float frameRate) {
    int fourcc;
    // This reverses the unpacking in getSupportedFormats: "RGB" in any letter case becomes 0, and
    // otherwise the first character goes in the lowest byte. Any other fourcc needs at least four
    // characters or charAt throws.
    if (bmi.fourcc.equalsIgnoreCase("RGB")) {
      fourcc = 0;
    } else {
      fourcc = (((byte) bmi.fourcc.charAt(0))) |
          (((byte) bmi.fourcc.charAt(1)) << 8) |
          (((byte) bmi.fourcc.charAt(2)) << 16) |
          (((byte) bmi.fourcc.charAt(3)) << 24);
    }

    return nSetFormat(fourcc, bmi.biBitCount, bmi.biWidth, bmi.biHeight,
                      frameRate);
  }

  /**
   * get number of video input devices
   */
  public int getDeviceCount() {
    return nGetDeviceCount();
  }

  /**
   * Get the name of video devices
   */
  public String getDeviceName(int deviceNo) {
    return nGetDeviceName(deviceNo);
  }

  /**
   * Returns whether the specified device is available or not
   */
  public boolean isDeviceAvailable(int deviceNo) {
    return nIsDeviceAvailable(deviceNo);
  }

  /**
   * Returns number of input pins of the video crossbar
   *
   * @return int
   */
  public int getCrossbarInputPinCount() {
    // Example: a packed count of 0x00020005 gives 5 inputs here and 2 from
    // getCrossbarOutputPinCount; the mask limits the input count to 0–255.
    return nGetCrossbarPinCount() & 0xFF;
  }

  /**
   * Returns number of output pins of the video crossbar
   *
   * @return int
   */
  public int getCrossbarOutputPinCount() {
    // The shift discards the low 16 bits and keeps everything above them as the output count.
    return nGetCrossbarPinCount() >> 16;
  }

  /**
   * Fills in the Pin Information of the Crossbar into the Java Object
   *
   * @param pinNo
   *            int
   * @param isInput
   *            boolean
   * @param pinInfo
   *            CrossbarPinInfo
   * @return boolean
   */
  public boolean getCrossbarPinInfo(int pinNo, boolean isInput,
                                    CrossbarPinInfo pinInfo) {
    // The native call fills slots 0 to 2 with the related pin, the pin type id and the routed-to
    // pin; pinInfo is changed only when the call succeeds.
    int[] infoArray = new int[3];
    boolean bRet = nGetCrossbarPinInfo(pinNo, isInput, infoArray);
    if (bRet) {
      pinInfo.relatedPinNo = infoArray[0];
      pinInfo.pinType = getPinType(infoArray[1]);
      pinInfo.routedToPinNo = infoArray[2];
      // isVideo is tested on the raw id, before getPinType applies its audio offset.
      pinInfo.isVideo = (infoArray[1] < AUDIO_TYPE_IDS_INDEX);
    }

    return bRet;
  }

  /**
   * Returns the Pin Type based on the typeIndex
   *
   * @param typeIndex
   *            int
   * @return String
   */
  private String getPinType(int typeIndex) {
    // Example: id 4097 becomes 17, "AudioLine", while id 3 stays 3, "VideoSVideo".
    if (typeIndex >= AUDIO_TYPE_IDS_INDEX) {
      typeIndex += AUDIO_TYPE_IDS_OFFSET;
    }

    // Indexes outside the table, such as negatives or 26 and above, throw inside the try and yield
    // "Unknown".
    try {
      return PIN_TYPES[typeIndex];
    } catch (Exception e) {
      return "Unknown";
    }
  }

  /**
   * Returns whether a particular input can be routed to an output
   *
   * @param inputPin
   *            int
   * @param outputPin
   *            int
   * @return boolean
   */
  public boolean canRouteTo(int inputPin, int outputPin) {
    return nCanRouteTo(inputPin, outputPin);
  }

  /**
   * Routes the specified input pin to the specified output pin
   *
   * @param inputPin
   *            int
   * @param outputPin
   *            int
   * @return boolean
   */
  public boolean route(int inputPin, int outputPin) {
    return nRoute(inputPin, outputPin);
  }

  /**
   * Returns the number of independent input sources the tv tuner supports.
   * Each input is given an ordinal number starting in zero.
   */
  public int getTunerInputCount() {
    return nGetTunerInputCount();
  }

  /**
   * Returns the current input for the tv tuner. This is an index into the
   * input connector array.
   */
  public int getTunerInputNo() {
    return nGetTunerInputNo();
  }

  /**
   * Sets the current input for the tv tuner. This is an index into the input
   * connector array.
   *
   * @param inputNo
   */
  public boolean setTunerInputNo(int inputNo) {
    return nSetTunerInputNo(inputNo);
  }

  /**
   * Returns the input type of the input number specified
   *
   * @param inputNo
   */
  public int getTunerInputType(int inputNo) {
    // The input type is returned as the native integer, with no mapping to names.
    return nGetTunerInputType(inputNo);
  }

  /**
   * Sets the input type of the input number specified
   *
   * @param inputNo
   *            int
   * @param inputType
   *            int
   * @return boolean
   */
  public boolean setTunerInputType(int inputNo, int inputType) {
    return nSetTunerInputType(inputNo, inputType);
  }

}
