/*
 * Holder of the four fields of a $PINFO reply, which BDPJni.parse fills in this order: serial
 * number, model, firmware version, hardware version.
 */
package com.woncan.device.bean;

public class DeviceInfo {
    public String serialNumber;
    public String model;
    public String firmwareVersion;
    public String hardwareVersion;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }
}
