/*
 * Keeps the current Device in one static field: connect stores a new BdpDevice over the driver,
 * and disconnect ends it and sets the field to null, so a second disconnect does nothing.
 */
package com.woncan.device;

import android.content.Context;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import app.device.BdpDevice;

public class DeviceManager {
    public static Device device;

    public static Device connect(Context context, UsbSerialDriver driver) {
        device = new BdpDevice(context, driver);
        return device;
    }

    public static void disconnect() {
        if (device != null) {
            device.disconnect();
            device = null;
        }
    }
}
