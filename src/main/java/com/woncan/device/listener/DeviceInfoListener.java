/*
 * Receives the DeviceInfo built from each $PINFO reply.
 */
package com.woncan.device.listener;

import com.woncan.device.bean.DeviceInfo;

public interface DeviceInfoListener {
    void onDeviceInfoReceiver(DeviceInfo deviceInfo);
}
