/*
 * QX callbacks: nonzero start codes go to onStatusCallback, and bytes for the receiver go to
 * ModuleSendCallback.
 */
package com.woncan.device.listener;

public interface QXReceiverListener {
    void onNMEAReceive(long timestamp, String nmea);

    void ModuleSendCallback(byte[] bytes);

    void onStatusCallback(int code);
}
