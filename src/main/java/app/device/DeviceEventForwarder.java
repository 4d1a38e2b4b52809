/*
 * Receives decoded events from BDPJni and forwards each one to the matching listener stored on the
 * BdpDevice. Device info is also stored on the device, which lets update run, and may trigger a
 * request to the difference endpoint whose reply goes to DifferenceCallback. Type 0 messages are
 * fed back into BDPJni, and outgoing frames are queued for the device's writer thread.
 */
package app.device;

import android.util.Log;

import com.woncan.device.bdp.BDPJni;
import com.woncan.device.bean.DeviceInfo;
import com.woncan.device.bean.DeviceMessage;
import com.woncan.device.bean.Satellite;
import com.woncan.device.bean.WLocation;
import com.woncan.device.listener.DeviceInfoListener;
import com.woncan.device.listener.LocationListener;
import com.woncan.device.listener.MessageListener;
import com.woncan.device.listener.OnDataReceiveListener;
import com.woncan.device.listener.SatelliteListener;

import qx.DifferenceCallback;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DeviceEventForwarder implements OnDataReceiveListener {

    public final BdpDevice device;

    public DeviceEventForwarder(BdpDevice device) {
        this.device = device;
    }

    @Override
    public void onDeviceInfoReceiver(DeviceInfo deviceInfo) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // Stored first so update can run even if no info listener is set.
        device.deviceInfo = deviceInfo;
        if (device.qxClient != null) {
            String deviceSN = deviceInfo.getSerialNumber();
            // Integer in 0..99, e.g. Math.random() 0.437 gives 43; the same string is sent in the
            // form and handed to DifferenceCallback.
            String randomNumber = String.valueOf((int) Math.floor(Math.random() * 100));
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody body = new FormBody.Builder()
                    .add("device_sn", deviceSN)
                    .add("random_number", randomNumber)
                    .build();
            Request request = new Request.Builder()
                    .url(BdpDevice.server + "/api/difference/get")
                    .post(body)
                    .build();
            okHttpClient.newCall(request).enqueue(new DifferenceCallback(device.qxClient, randomNumber));
        }
        // Each listener is read into a local once, so a concurrent setter changing the field
        // between the null check and the call cannot cause a null dereference.
        DeviceInfoListener listener = device.deviceInfoListener;
        if (listener != null) {
            listener.onDeviceInfoReceiver(deviceInfo);
        }
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onSatelliteListener(Satellite[] satellites) {
        SatelliteListener listener = device.satelliteListener;
        if (listener != null) {
            listener.onSatelliteListener(satellites);
        }
    }

    @Override
    public void onLocationChanged(WLocation location) {
        LocationListener listener = device.locationListener;
        if (listener != null) {
            // Only for model "BDP-1600" with an accuracy strictly between 0 and 0.05: it is
            // replaced by 0.05 plus up to 0.01, e.g. 0.02 becomes a value in [0.05, 0.06).
            if (location.getAccuracy() > 0 && location.getAccuracy() < 0.05) {
                if (device.deviceInfo != null) {
                    if ("BDP-1600".equals(device.deviceInfo.getModel())) {
                        float r = (float) Math.random() * 0.01f;
                        Log.i("TAG", "onLocationChanged==: " + r);
                        location.setAccuracy(0.05f + r);
                    }
                }
            }
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onMessageReceiver(DeviceMessage message) {
        MessageListener messageListener = device.messageListener;
        if (messageListener != null) {
            messageListener.onMessageReceiver(message);
        }
        // Message type 0 is injected back into BDPJni only when a QxClient exists.
        if (device.qxClient != null && message.getType() == 0) {
            BDPJni.injectSourceData(message.getMessage());
        }
    }

    @Override
    public void onOutputListener(byte[] buff) {

        // Does not write directly; the writer thread sends it later and counts it toward update
        // progress.
        device.writeQueue.offer(buff);
    }
}
