// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what Mindpanic calls.
package com.nokia.mid.ui;

/** The backlight belongs to the phone: this stand-in does nothing. */
public class DeviceControl {

    /**
     * Both arguments are ignored here, unlike Nokia's, which sets the backlight.
     */
    public static void setLights(int num, int level) {
    }
}
