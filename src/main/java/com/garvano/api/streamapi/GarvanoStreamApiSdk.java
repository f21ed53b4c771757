/*
 * Loads the native stream library and reports the SDK version string from the app's resources.
 * `initialize` must run before any native method in the aurora classes is called.
 */
package com.garvano.api.streamapi;

import android.content.Context;

import com.garvano.api.R;

public class GarvanoStreamApiSdk {
    /**
     * Guards `loadLibrary` so repeated `initialize` calls load the library only on the first call
     * in the process.
     */
    private static boolean bLibraryLoaded = false;

    private GarvanoStreamApiSdk(){}

    public static void initialize(){
        if (!bLibraryLoaded){
            System.loadLibrary("garvano_streamapi_aurora.jni");
            bLibraryLoaded = true;
        }
    }

    /**
     * @deprecated Use {@link #getApiVersion(Context)} instead.
     */
    @Deprecated
    public static String getVersion(Context context)
    {
        return getApiVersion(context);
    }

    public static String getApiVersion(Context context)
    {
        return context.getResources().getString(R.string.sdk_version);
    }


}
