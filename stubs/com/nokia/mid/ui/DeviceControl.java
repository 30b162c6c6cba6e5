package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API DeviceControl, which no registry serves. The emulator has
 * no backlight, so there is nothing to light.
 */
public class DeviceControl {

    /**
     * Sets the phone's backlight.
     *
     * @param light
     *   the light to set
     * @param level
     *   the brightness, 0 to 100
     */
    public static void setLights(int light, int level) {
    }
}
