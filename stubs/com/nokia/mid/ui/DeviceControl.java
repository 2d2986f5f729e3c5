/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The emulated
 * phone has no vibrator: the call is taken and does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
    }
}
