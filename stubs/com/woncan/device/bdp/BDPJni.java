// Stand-in for the receiver's native protocol library (not to be had): NMEA 0183 in, $P... commands out.
// It plays the QX correction service plainly.
package com.woncan.device.bdp;

import com.woncan.device.bean.DeviceInfo;
import com.woncan.device.bean.DeviceMessage;
import com.woncan.device.bean.Satellite;
import com.woncan.device.bean.WLocation;
import com.woncan.device.listener.OnDataReceiveListener;
import com.woncan.device.listener.QXReceiverListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BDPJni {
    private static OnDataReceiveListener dataListener;
    private static QXReceiverListener qxListener;
    private static final List<byte[]> pending = new ArrayList<>();
    private static final StringBuilder line = new StringBuilder();
    private static float accuracy;
    private static volatile boolean qxOn;

    public static void injectData(byte[] bytes) {
        for (byte b : bytes) {
            if (b == '$') {
                line.setLength(0);
            }
            if (b == '\n') {
                parse(line.toString().trim());
                line.setLength(0);
            } else {
                line.append((char) b);
            }
        }
    }

    private static void parse(String text) {
        OnDataReceiveListener l = dataListener;
        if (!text.startsWith("$") || l == null) {
            return;
        }
        String[] f = text.split("\\*")[0].split(",", -1);
        String type = f[0].length() == 6 ? f[0].substring(3) : f[0];
        try {
            if (type.equals("GST")) {
                double lat = Double.parseDouble(f[6]), lon = Double.parseDouble(f[7]);
                accuracy = (float) Math.sqrt(lat * lat + lon * lon);
            } else if (type.equals("GGA")) {
                WLocation location = new WLocation("gps");
                location.setLatitude(degrees(f[2], f[3]));
                location.setLongitude(degrees(f[4], f[5]));
                location.setAltitude(Double.parseDouble(f[9]));
                location.setAccuracy(accuracy);
                l.onLocationChanged(location);
            } else if (type.equals("GSV")) {
                Satellite[] satellites = new Satellite[(f.length - 4) / 4];
                for (int i = 0; i < satellites.length; i++) {
                    Satellite s = satellites[i] = new Satellite();
                    s.prn = number(f[4 * i + 4]);
                    s.elevation = number(f[4 * i + 5]);
                    s.azimuth = number(f[4 * i + 6]);
                    s.snr = number(f[4 * i + 7]);
                }
                l.onSatelliteListener(satellites);
            } else if (f[0].equals("$PINFO")) {
                DeviceInfo info = new DeviceInfo();
                info.serialNumber = f[1];
                info.model = f[2];
                info.firmwareVersion = f[3];
                info.hardwareVersion = f[4];
                l.onDeviceInfoReceiver(info);
            }
        } catch (Exception e) {
            l.onError(e);
        }
        l.onMessageReceiver(new DeviceMessage(type.equals("GGA") ? 0 : 1, text));
    }

    private static double degrees(String value, String hemisphere) {
        double v = Double.parseDouble(value);
        double d = Math.floor(v / 100) + v % 100 / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -d : d;
    }

    private static int number(String value) {
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static synchronized void send(byte[] bytes) {
        if (dataListener != null) {
            dataListener.onOutputListener(bytes);
        } else {
            pending.add(bytes);
        }
    }

    private static void send(String command) {
        send((command + "\r\n").getBytes());
    }

    public static void getDeviceInfo() {
        send("$PINFO");
    }

    public static void setRate(int ms) {
        send("$PRATE," + ms);
    }

    public static synchronized void setDataReceiverListener(OnDataReceiveListener listener) {
        dataListener = listener;
        for (byte[] bytes : pending) {
            listener.onOutputListener(bytes);
        }
        pending.clear();
    }

    public static void setOnchangeListener(QXReceiverListener listener) {
        qxListener = listener;
    }

    public static synchronized void removeListener() {
        dataListener = null;
        qxListener = null;
    }

    public static void startQX(String key, String secret, String deviceId, String deviceType, String dataPath, String logPath) {
        int code = !new File(dataPath).isDirectory() ? 2001 : key.isEmpty() || secret.isEmpty() ? 4001 : 0;
        qxOn = code == 0;
        QXReceiverListener l = qxListener;
        if (code != 0 && l != null) {
            l.onStatusCallback(code);
        }
    }

    public static void stopQX() {
        qxOn = false;
    }

    public static void injectSourceData(String gga) {
        String[] f = gga.split("\\*")[0].split(",", -1);
        QXReceiverListener l = qxListener;
        if (qxOn && l != null && f.length > 5) {
            l.ModuleSendCallback(("$PQXC," + String.join(",", Arrays.asList(f).subList(1, 6)) + "\r\n").getBytes());
        }
    }

    public static void sendEphemeris(byte[] bytes) {
        send(bytes);
    }

    public static int update(String path, String extCode) throws IOException {
        byte[] firmware = Files.readAllBytes(Paths.get(path));
        send("$PUPD," + extCode + "," + firmware.length);
        for (int i = 0; i < firmware.length; i += 1024) {
            send(Arrays.copyOfRange(firmware, i, Math.min(firmware.length, i + 1024)));
        }
        return 1 + (firmware.length + 1023) / 1024;
    }
}
