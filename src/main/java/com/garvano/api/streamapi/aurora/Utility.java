/*
 * Static pass-throughs to native code for the library version string and for the text that matches
 * an error number.
 */
package com.garvano.api.streamapi.aurora;

public class Utility {

    private static native String nativeGetVersion();

    private native static String nativeGetErrorInfo(int errornum);

    public static String getVersion() {
        return nativeGetVersion();
    }

    public static String getErrorInfo(int error) {
        return nativeGetErrorInfo(error);
    }

}
