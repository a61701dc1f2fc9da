package org.fmod;

import android.content.Context;

/**
 * Stand-in for FMOD's Java helper, which the real engine needs on Android before its C API is used.
 * The C stand-in in stubs/fmod plays to no device, so there is no audio device to open here; it only
 * keeps the application context between init and close.
 */
public class FMOD {

    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static void close() {
        context = null;
    }
}
