/*
 * One received sentence and its kind; DeviceTest expects type 0 for GGA and 1 for every other
 * sentence.
 */
package com.woncan.device.bean;

public class DeviceMessage {
    public int type;
    public String message;

    public DeviceMessage(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
