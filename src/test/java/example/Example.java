package example;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.woncan.device.Device;
import com.woncan.device.DeviceManager;
import com.woncan.device.bean.WLocation;
import com.woncan.device.listener.LocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import app.device.BdpDevice;
import standin.DeviceService;
import standin.Receiver;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        DeviceService service = new DeviceService();
        BdpDevice.server = service.url();
        Receiver receiver = new Receiver(Shadow.newInstanceOf(UsbDevice.class));
        Context context = RuntimeEnvironment.getApplication();
        Device device = DeviceManager.connect(context, receiver);
        System.out.println("isConnect: " + device.isConnect());
        device.setDeviceInfoListener(i -> System.out.println("info: " + i.getSerialNumber() + " " + i.getModel() + " " + i.getFirmwareVersion() + " " + i.getHardwareVersion()));
        device.setSatelliteListener(satellites -> Arrays.stream(satellites).forEach(s -> System.out.println("satellite: " + s.prn + " " + s.elevation + " " + s.azimuth + " " + s.snr)));
        device.setMessageListener(m -> System.out.println("message " + m.getType() + ": " + m.getMessage()));
        device.setLocationListener(new LocationListener() {
            @Override
            public void onLocationChanged(WLocation l) {
                System.out.println("location: " + l.getLatitude() + " " + l.getLongitude() + " " + l.getAltitude() + " ±" + l.getAccuracy());
            }

            @Override
            public void onError(Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        });
        // Each $PINFO line registers an account and the firmware file for its serial number and
        // hardware version before the line is said, so the requests that line triggers find them;
        // the version "new" makes update write the file unless the line's firmware field is itself
        // "new".
        for (String line : Files.readAllLines(Paths.get(System.getProperty("nmea")))) {
            String[] f = line.split(",");
            if (f[0].equals("$PINFO")) {
                service.account(f[1], "key", "secret", "rtk");
                service.firmware(f[4], "new", Files.readAllBytes(Paths.get(System.getProperty("firmware"))));
            }
            receiver.say(line + "\r\n");
            // 300 ms per line gives the reader thread and any service request time to finish
            // before the next line.
            Thread.sleep(300);
        }
        device.set5Hz();
        device.write("$PRAW\r\n".getBytes());
        device.update(context, p -> System.out.println("progress: " + p));
        // A fixed 3 s for the update to run before disconnect cuts it off.
        Thread.sleep(3000);
        DeviceManager.disconnect();
        System.out.println("isConnect: " + device.isConnect());
        // Firmware bytes are in sent too, so only pieces that start with $ are printed.
        for (String line : receiver.sent.toString().split("\r\n")) {
            if (line.startsWith("$")) {
                System.out.println("receiver was sent: " + line);
            }
        }
    }
}
