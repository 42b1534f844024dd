/*
 * Stand-in for the device API com.nokia.mid.ui.DeviceControl, which MicroEmulator does not
 * serve: the emulated device has no backlight, so setting the lights does nothing visible.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int light, int level)
    {
    }
}
