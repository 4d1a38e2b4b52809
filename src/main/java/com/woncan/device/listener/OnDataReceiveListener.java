/*
 * Single sink that BDPJni reports into: parsed info, satellites, fixes and sentences, plus
 * onOutputListener with the bytes meant for the serial port, which BDPJni queues while no sink is
 * set. onDeviceInfoReceiver may throw the java.security exceptions; BDPJni.parse catches them and
 * passes them to onError.
 */
package com.woncan.device.listener;

import com.woncan.device.bean.DeviceInfo;
import com.woncan.device.bean.DeviceMessage;
import com.woncan.device.bean.Satellite;
import com.woncan.device.bean.WLocation;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public interface OnDataReceiveListener {
    void onDeviceInfoReceiver(DeviceInfo deviceInfo) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException;

    void onSatelliteListener(Satellite[] satellites);

    void onLocationChanged(WLocation location);

    void onMessageReceiver(DeviceMessage message);

    void onOutputListener(byte[] buff);

    void onError(Exception e);
}
