/*
 * Debug logging entry point; log accepts a message and its body does nothing with it.
 */
package com.torneto.simplevoicechanger;

public class DebugLog {
    public static final void log(String message) {
    }
}
