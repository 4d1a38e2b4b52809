/*
 * Drives a serial-attached GNSS receiver over USB and exposes it through the Device interface.
 * connect opens the first serial port, starts a reader that feeds incoming bytes to BDPJni,
 * registers DeviceEventForwarder for decoded events, creates the QxClient, and starts a writer
 * thread that drains writeQueue to the port. update asks a version service for firmware and hands
 * the download to FirmwareDownloader, which sets sentCount and totalCount so the writer can report
 * progress. Listener fields are shared with DeviceEventForwarder and the callbacks, and disconnect
 * tears everything down in reverse.
 */
package app.device;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.woncan.device.Device;
import com.woncan.device.DeviceManager;
import com.woncan.device.bdp.BDPJni;
import com.woncan.device.bean.DeviceInfo;
import com.woncan.device.listener.DeviceInfoListener;
import com.woncan.device.listener.LocationListener;
import com.woncan.device.listener.MessageListener;
import com.woncan.device.listener.OnErrorListener;
import com.woncan.device.listener.ProgressListener;
import com.woncan.device.listener.QXReceiverListener;
import com.woncan.device.listener.SatelliteListener;

import qx.QxClient;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class BdpDevice implements Device {
    public static String server = "https://device-service.example";
    /**
     * Unbounded queue of outgoing frames: DeviceEventForwarder offers into it and only the writer
     * thread takes from it, so offer never blocks or fails.
     */
    public final BlockingQueue<byte[]> writeQueue = new LinkedBlockingDeque<>();
    public boolean connected;
    public DeviceInfo deviceInfo;
    public LocationListener locationListener;
    public MessageListener messageListener;
    public DeviceInfoListener deviceInfoListener;
    public SatelliteListener satelliteListener;

    public SerialLink serialLink;
    public QxClient qxClient;
    /**
     * Firmware progress counter: -1 means no update is running; FirmwareDownloader sets it to 0
     * when the firmware is handed to BDPJni.update.
     */
    public int sentCount = -1;
    /**
     * Number of frames the current update is expected to send, taken from BDPJni.update; 0
     * disables percentage reporting.
     */
    public int totalCount = 0;
    public ProgressListener progressListener;
    public Thread writer;

    public BdpDevice(Context context, UsbSerialDriver driver) {
        connect(context, driver);
    }

    /**
     * Any exception in the sequence below is only printed, so connected stays false and the writer
     * thread is not started.
     */
    public final void connect(final Context context, UsbSerialDriver driver) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try {
            UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
            // Closing an existing link first means a reconnect stops the old reader before this
            // field is overwritten.
            if (serialLink != null) {
                serialLink.close();
            }
            // Only the first port of the driver is ever used.
            serialLink = new SerialLink(driver.getPorts().get(0));
            serialLink.errorListener = new OnErrorListener() {
                @Override
                public void onError(Exception e) {
                    // A serial read error is surfaced to the location listener and then the whole
                    // device is disconnected through DeviceManager.
                    reportError(BdpDevice.this, "串口连接异常");
                    DeviceManager.disconnect();
                }
            };
            serialLink.port.open(usbConnection);
            serialLink.port.setDTR(true);
            serialLink.ioManager = new SerialInputOutputManager(serialLink.port, serialLink);
            // The reader thread polls the port with a 500 ms read timeout and passes each chunk to
            // SerialLink.onNewData.
            serialLink.ioManager.setReadTimeout(500);
            serialLink.ioManager.start();

            BDPJni.getDeviceInfo();
            // Decoded device info, positions, satellites, messages and outgoing frames arrive
            // through this forwarder, which reads and writes this object's public fields.
            BDPJni.setDataReceiverListener(new DeviceEventForwarder(this));
            qxClient = new QxClient(context.getFilesDir().getPath(), context.getExternalFilesDir("qxlog").getAbsolutePath());
            qxClient.errorListener = new OnErrorListener() {
                @Override
                public void onError(Exception e) {
                    if (locationListener != null) {
                        locationListener.onError(e);
                    }
                }
            };
            BDPJni.setOnchangeListener(new QXReceiverListener() {
                @Override
                public void onNMEAReceive(long timestamp, String nmea) {
                }

                @Override
                public void ModuleSendCallback(byte[] bytes) {
                    // Bytes produced by the receiver library are passed straight back into
                    // BDPJni.sendEphemeris.
                    BDPJni.sendEphemeris(bytes);
                }

                @Override
                public void onStatusCallback(int code) {
                    // Only the listed status codes produce an error; every other code is ignored.
                    switch (code) {
                        case 2001:
                        case 2003:
                            reportError(BdpDevice.this, "初始化失败,错误码：" + code);
                            break;
                        case 4001:
                        case 4002:
                        case 4003:
                        case 4004:
                        case 4006:
                        case 4012:
                            reportError(BdpDevice.this, "账号出错,错误码：" + code);
                            break;
                    }
                }
            });
            // Set only after every step above succeeded; set1Hz and set5Hz check this flag.
            connected = true;

            startWriter();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the writer thread until interrupted: InterruptedException from take or sleep ends
     * the loop, which is how disconnect stops it.
     */
    private void writeLoop() {
        while (true) {
            try {
                byte[] data = writeQueue.take(); // 阻塞式，等待有数据再处理，0CPU 空转等待

                if (data != null) {
                    SerialLink link = serialLink;
                    if (link != null) {
                        try {
                            // Each frame gets a 3000 ms write timeout; a failed write is printed
                            // and the frame is still counted toward progress.
                            link.port.write(data, 3000);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // 升级进度统计
                    if (sentCount != -1) {
                        sentCount++;
                        if (totalCount != 0) {
                            if (progressListener != null) {
                                progressListener.onProgress(sentCount * 100 / totalCount);
                            }
                        }

                        // Once the last expected frame is sent the counters return to their idle
                        // values and the listener is dropped, so later traffic reports nothing.
                        if (sentCount == totalCount) {
                            totalCount = 0;
                            sentCount = -1;
                            progressListener = null;
                        }
                    }

                    // Paces the port to at most one frame per 50 ms after each write.
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void startWriter() {
        writer = new Thread(() -> writeLoop());
        writer.start();
    }

    @Override
    public void disconnect() {
        connected = false;
        if (writer != null) {
            // The interrupt ends writeLoop at its next take or sleep.
            writer.interrupt();
        }
        if (qxClient != null && qxClient.disposable != null) {
            qxClient.disposable.dispose();
        }
        SerialLink link = serialLink;
        if (link != null) {
            link.close();
        }
        BDPJni.removeListener();
        // Clearing the location listener means reportError calls arriving after this point are
        // dropped.
        locationListener = null;
        serialLink = null;
        BDPJni.stopQX();
    }

    @Override
    public void update(Context context, final ProgressListener progressListener) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // deviceInfo is filled by DeviceEventForwarder once the device reports it; before that the
        // call silently does nothing.
        if (deviceInfo == null) {
            return;
        }
        this.progressListener = progressListener;
        final File file = new File(context.getExternalFilesDir("download"), "firmware.bin");
        // Makes sure the target file and its directory exist; if the parent exists but is not a
        // directory, no file is created here.
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            boolean result = false;
            if (parentFile != null) {
                if (parentFile.exists()) {
                    result = parentFile.isDirectory();
                } else {
                    result = parentFile.mkdirs();
                }
            }
            if (result) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        String deviceSN = deviceInfo.getSerialNumber();
        String firmwareVersion = deviceInfo.getFirmwareVersion();
        String hardwareVersion = deviceInfo.getHardwareVersion();
        RequestBody body = new FormBody.Builder()
                .add("device_sn", deviceSN)
                .add("firmware_version", firmwareVersion)
                .add("hardware_version", hardwareVersion)
                .build();
        Request request = new Request.Builder()
                .url(server + "/api/version/get")
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reportError(BdpDevice.this, "网络错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String string = responseBody.string();
                    try {
                        JSONObject jsonObject = new JSONObject(string);
                        int code = jsonObject.optInt("code");
                        // Only code 10000 starts a download, using firmware_url and ext_code from
                        // the data object; ext_code is passed on to BDPJni.update.
                        if (code == 10000) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            final String url = data.optString("firmware_url");
                            final String extCode = data.optString("ext_code");
                            Request request = new Request.Builder()
                                    .url(url)
                                    .build();
                            new OkHttpClient().newCall(request).enqueue(new FirmwareDownloader(BdpDevice.this, file, extCode));
                        }
                        // The server message is reported in every branch, including after a
                        // download was started; reportError drops it when empty.
                        String message = jsonObject.optString("message");
                        reportError(BdpDevice.this, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void write(byte[] bytes) {
        if (serialLink != null) {
            try {
                serialLink.port.write(bytes, 3000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public boolean isConnect() {
        return connected;
    }

    @Override
    public void set1Hz() {
        // Ignored while not connected.
        if (connected) {
            BDPJni.setRate(1000);
        }
    }

    @Override
    public void set5Hz() {
        if (connected) {
            BDPJni.setRate(200);
        }
    }

    @Override
    public void setDeviceInfoListener(DeviceInfoListener listener) {
        deviceInfoListener = listener;
    }

    @Override
    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    @Override
    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    @Override
    public void setSatelliteListener(SatelliteListener listener) {
        satelliteListener = listener;
    }

    /**
     * Static so callbacks and FirmwareDownloader can reach it; null or empty messages and a
     * missing location listener both make it a no-op.
     */
    public static void reportError(BdpDevice device, String message) {
        if (!TextUtils.isEmpty(message)) {
            LocationListener listener = device.locationListener;
            if (listener != null) {
                listener.onError(new Exception(message));
            }
        }
    }

}
