/*
 * Applies pending updates to native libraries and loads native libraries by absolute path, through
 * one shared loader instance. A static initializer scans java.library.path once and keeps the
 * entries that contain "jmf" or "image". updateJMFLibrary runs updateLibrary on each kept
 * directory and merges the per-directory codes into one result. updateLibrary replaces the
 * platform-mapped library with a newer "<library><extension>" file placed beside it. getFullPath
 * builds the file name used for both updating and loading, so an update must run before the same
 * library is loaded to take effect.
 */
package com.zalrelix.media.codec.utils;

import java.io.File;
import java.util.Vector;

/**
 * This Class allows to load an external library.
 */
public class JMFNativeLoadLib {
  private static final boolean toTRACE = false;
  /**
   * These are the result codes of the update methods; when results from several directories are
   * merged, UPDATE_ERROR outranks UPDATE_CORRECT, which outranks UPDATE_NO.
   */
  public static final int   UPDATE_NO       = 0;
  public static final int   UPDATE_CORRECT  = 1;
  public static final int   UPDATE_ERROR    = -1;

  /** Default extension of pending native library updates */
  public static final String NAME_EXT_PENDING = ".pending";


  /** We implement Singlelton pattern, and have only one object to load libraries
   */
  private static JMFNativeLoadLib _self = null;

  /**
   * Holds the directories searched for updates; it is null when no entry matched and stays a
   * one-element array holding null when java.library.path is unset.
   */
  private static String[] jmfLibPath = new String[1];

  static {
    String libPathProperty = System.getProperty("java.library.path");
    if(libPathProperty != null) {
      // Example on Windows: "C:\a;C:\jmf\lib" splits into two entries and only the second is kept;
      // the substring test is case-sensitive, so "JMF" would not match.
      String[] libPaths = libPathProperty.split(File.pathSeparator);
      Vector<String> filteredPaths = new Vector<String>();
      for(int i = 0; i < libPaths.length; i++) {
        if(libPaths[i].indexOf("jmf") > -1 || libPaths[i].indexOf("image") > -1) {
          filteredPaths.add(libPaths[i]);
        }
      }
      if(filteredPaths.size() > 0) {
        // toArray reuses the one-slot array when exactly one directory matched and allocates a
        // larger array otherwise.
        jmfLibPath = filteredPaths.toArray(jmfLibPath);
      } else {
        jmfLibPath = null;
      }
    }
  }

  private JMFNativeLoadLib() {
  }

  /** Implement Singlelton pattern for the object. */
  public final static synchronized JMFNativeLoadLib getLoader() {
    // The method is synchronized, so concurrent first callers cannot each create an instance;
    // every caller gets the same loader.
    if(null == _self) {
      _self = new JMFNativeLoadLib();
    }
    return _self;
  }

  /** Loads specified library from specified path.
   * @param pathName - absolute path to library.
   * @param fileName - original name of library file. It will be translated due to
   * @see java.lang.System#mapLibraryName(java.lang.String) .
   * @throws SecurityException - if Runtime.getRuntime().checkLink() fails
   * @throws UnsatisfiedLinkError - if the library name cannot be found
   */
  public void loadLibrary(String pathName, String fileName)
  throws SecurityException,UnsatisfiedLinkError {
    // get full path name to library
    String fullPath = getFullPath(pathName, fileName);
    // System.load requires an absolute file name, which getFullPath supplies; no pending update is
    // applied here.
    System.load(fullPath);
  }

  /**
   * Method to update all known JMF Libraries in the system
   * @param fileName - the library file for which we cheking for pending update.
   * @return int - error code: -1 - error in update process; 0 - no update; 1 - updated OK.
   */
  public int updateJMFLibrary(String fileName) {
    return updateJMFLibrary(fileName, NAME_EXT_PENDING);
  }

  /**
   * Updates library if new version is available. To check if the library has a pending
   * version of it the method appends new extension to the end of library name
   * @param fileName: String - filename without extension (!!).
   * @param updateExtension: String.
   * @return int - error code: -1 - error in update process; 0 - no update; 1 - updated OK.
   */
  public int updateJMFLibrary(String fileName, String updateExtension) {
    if(jmfLibPath == null) {
      // no JMF lib dirs, we have nothing to update
      return UPDATE_NO;
    }
    // res holds the current directory's code, while ret accumulates the merged result across
    // directories.
    int res = UPDATE_NO;
    int ret = UPDATE_NO;
    // an error in any directory wins over a successful update
    for(int i = 0; i < jmfLibPath.length; i++) {
      res = updateLibrary(jmfLibPath[i], fileName, updateExtension);
      // Example merges: directory results CORRECT, ERROR, NO give ERROR; NO, CORRECT, NO give
      // CORRECT; all NO give NO.
      if(res == UPDATE_ERROR) {
        ret = res;
      } else
      if((ret != UPDATE_ERROR) && (res == UPDATE_CORRECT)) {
        ret = res;
      }
    }
    return ret;
  }

  /**
   * Updates library if new version is available. To check if the library is has a pending
   * version of it the method appends new extension to the end of library name.
   * <p> Calculates the full path name of library using System.mapLibraryName().
   * If the pending file exists get the modified date of original file and compare
   * with modified date of pending file:
   * <p> The function deletes the older of both files from disk and, if the pending file
   * is the newer one, renames it to the library original name.
   * @param pathName - the path to file
   * @param fileName - the library file name
   * @param updateExtension: String - pending extension for the library to detect if the library update is
   * avaliable or not.
   * @return int - error code: -1 - error in update process; 0 - no update; 1 - updated OK.
   */
  public int updateLibrary(String pathName, String fileName, String updateExtension) {
    // calculate full path to native code
    String pathNameFull = getFullPath(pathName, fileName);
    // calculate full path to the pending file
    String fileNamePending = pathNameFull + updateExtension;
    // open file
    File filePending = new File(fileNamePending);
    // The result stays UPDATE_NO when no pending file exists, or when the pending file is older
    // than the library and is only deleted.
    int updateResult = UPDATE_NO;
    try {
      boolean isRenamed = false;
      // check file exists
      if(false != filePending.exists()) {
        // try to update it; check date of library file
        File fileOrg = new File(pathNameFull);
        boolean toRename = true;
        if(false != fileOrg.exists()) {
          long dateOrg = fileOrg.lastModified();
          File fileToDelete = null;
          // Equal timestamps count as the pending file being current, so the original is deleted
          // and the pending file is renamed.
          if(dateOrg > filePending.lastModified()) {
            fileToDelete = filePending;
            // we do not rename. Pending file is old
            toRename = false;
          } else {
            // we update current file. Set it to be deleted.
            fileToDelete = fileOrg;
          }
          // The boolean returned by delete is ignored and only thrown exceptions are traced, so
          // the result depends solely on the later rename.
          try {
            // delete the file
            fileToDelete.delete();
          } catch(Exception exp) {
            // do nothing; only trace it
            traceErr(exp);
          }
        }
        // This is also reached when no original exists, so a lone pending file is simply renamed
        // into the library's place.
        if(false != toRename) {
          // rename pending file, original file is already deleted
          try {
            isRenamed = filePending.renameTo(fileOrg);
            // A false return from renameTo is reported as UPDATE_ERROR, not UPDATE_NO.
            updateResult = isRenamed ? UPDATE_CORRECT : UPDATE_ERROR;
          } catch(Exception exp) {
            updateResult = UPDATE_ERROR;
            // we try to diagnose the problem
            traceErr(exp);
          }
        }
      }
    }
    catch(Exception exp) {
      updateResult = UPDATE_ERROR;
      // we try to diagnose the problem of renaming pending file
      traceErr(exp);
    }
    // error is very important. Always writh it out
    if(UPDATE_ERROR == updateResult) {
      // Errors go to standard error together with a stack dump of the current thread, independent
      // of any trace flag.
      traceErr("Cannot Update Properly Native Library: " + pathNameFull +
          "; from path: " + pathName +
          " and name: " + fileName, true);
    }

    return updateResult;
  }

  /** Construct absolute name of requested library.
   * @param path is a absolute path to library.
   * @param file is a name of library file without extension; this method
   * automatically maps it to the appropriate file name on specific platform.
   */
  protected String getFullPath(String path, String file) {
    // Example on Windows: path "C:\jmf" and file "jmdshow" give "C:\jmf\jmdshow.dll"; other
    // platforms apply their own prefix and suffix, and a relative path resolves against the
    // working directory.
    File fileTemp = new File(path,
        // get the name of library for specific runtime
        System.mapLibraryName(file));
    // return full path name to library
    return fileTemp.getAbsolutePath();
  }


  /*
   * These are some trace facilities to create traces for JMFNativeLoadLib
   */
  private void trace(String trace) {
    System.out.println("JMFNativeLoadLib " + trace);
  }

  private void traceErr(Exception exception) {
    exception.printStackTrace();
  }

  /**
   * Trace error
   * @param trace String
   * @param dumpStackTrace boolean
   */
  private void traceErr(String trace, boolean dumpStackTrace) {
    System.err.println("JMFNativeLoadLib " + trace);
    if(true == dumpStackTrace) {
      Thread.dumpStack();
    }
  }

}
