/*
 * Receives every parsed sentence as a DeviceMessage, GGA and others alike.
 */
package com.woncan.device.listener;

import com.woncan.device.bean.DeviceMessage;

public interface MessageListener {
    void onMessageReceiver(DeviceMessage message);
}
