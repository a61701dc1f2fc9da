package org.fmod;

import android.content.Context;

/**
 * Stand-in for FMOD's Java helper, which the real engine needs on Android before its C API is used.
 * The C stand-in in stubs/fmod plays to no device, so there is nothing to open or close here.
 */
public class FMOD {

    public static void init(Context context) {
    }

    public static void close() {
    }
}
