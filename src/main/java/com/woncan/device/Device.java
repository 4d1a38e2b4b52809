/*
 * Contract the app uses for a connected receiver: commands and raw bytes go out through write and
 * the rate setters, parsed results come back through one listener of each kind, and getDeviceInfo
 * holds the latest $PINFO reply. DeviceTest expects update to do nothing, with no progress and no
 * error, until that info has arrived.
 */
package com.woncan.device;

import android.content.Context;

import com.woncan.device.bean.DeviceInfo;
import com.woncan.device.listener.DeviceInfoListener;
import com.woncan.device.listener.LocationListener;
import com.woncan.device.listener.MessageListener;
import com.woncan.device.listener.ProgressListener;
import com.woncan.device.listener.SatelliteListener;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public interface Device {
    void disconnect();

    void update(Context context, ProgressListener progressListener) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException;

    void write(byte[] bytes);

    DeviceInfo getDeviceInfo();

    boolean isConnect();

    /**
     * DeviceTest expects $PRATE,1000 on the port while connected, and nothing after disconnect.
     */
    void set1Hz();

    void set5Hz();

    void setDeviceInfoListener(DeviceInfoListener listener);

    void setLocationListener(LocationListener listener);

    void setMessageListener(MessageListener listener);

    void setSatelliteListener(SatelliteListener listener);
}
