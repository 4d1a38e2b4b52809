/*
 * Robolectric tests that drive the whole stack end to end: a Receiver plays the USB port, a local
 * DeviceService answers account and firmware requests, and each test feeds NMEA lines through
 * say() and checks what the listeners collect and what the host wrote to receiver.sent. connect()
 * runs before every test, points BdpDevice.server at the service and installs a LocationListener
 * that records fixes and error messages; disconnect() clears DeviceManager afterwards. Parsing and
 * replies happen on other threads, so checks poll with await instead of asserting at once.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.woncan.device.Device;
import com.woncan.device.DeviceManager;
import com.woncan.device.bdp.BDPJni;
import com.woncan.device.bean.WLocation;
import com.woncan.device.listener.LocationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.DeviceService;
import standin.Receiver;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Fields 1 to 5 (time, latitude, hemisphere, longitude, hemisphere) come back verbatim in the
     * $PQXC line that the QX test expects.
     */
    static final String GGA = "$GPGGA,092725.00,4717.11399,S,00833.91590,W,4,08,1.01,499.6,M,48.0,M,1.0,0000";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because listeners add from reader and network threads while the test
     * thread reads.
     */
    final List<WLocation> locations = new CopyOnWriteArrayList<>();
    final List<String> errors = new CopyOnWriteArrayList<>();
    final List<Object> got = new CopyOnWriteArrayList<>();
    /**
     * A new instance for each test: its say() queue feeds the port's reads, and sent collects
     * every host write.
     */
    Receiver receiver = new Receiver(Shadow.newInstanceOf(UsbDevice.class));
    DeviceService service;
    Device device;

    @Before
    public void connect() throws Exception {
        service = new DeviceService();
        BdpDevice.server = service.url();
        device = DeviceManager.connect(context, receiver);
        device.setLocationListener(new LocationListener() {
            @Override
            public void onLocationChanged(WLocation location) {
                locations.add(location);
            }

            @Override
            public void onError(Exception e) {
                errors.add(e.getMessage());
            }
        });
    }

    @After
    public void disconnect() {
        DeviceManager.disconnect();
    }

    /**
     * Appends CRLF to each line; BDPJni.injectData parses only when it meets '\n', so a line
     * without one would never be handled.
     */
    void say(String... lines) {
        for (String line : lines) {
            receiver.say(line + "\r\n");
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s in all, then asserts once more, so a condition
     * that never holds fails the test instead of passing silently.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void connectOpensThePortAndAsksForInfo() throws Exception {
        assertTrue(device.isConnect() && receiver.open && receiver.dtr);
        await(() -> receiver.sent.toString().equals("$PINFO\r\n"));
    }

    @Test
    public void deviceInfoReachesListenerAndDevice() throws Exception {
        // DeviceInfo has no equals, so the assertion below compares identity: getDeviceInfo must
        // return the very object the listener got.
        device.setDeviceInfoListener(got::add);
        say("$PINFO,SN1,BDP-2000,F1,H1");
        await(() -> got.size() == 1);
        assertEquals(List.of(device.getDeviceInfo()), got);
    }

    @Test
    public void ggaGivesLocationWithLatestGstAccuracyAndBdp1600ShowsFiveToSixCentimetres() throws Exception {
        // The latest GST wins: the second one's fields 6 and 7 (0.3 and 0.4) give sqrt(0.09 +
        // 0.16) = 0.5, while the first one's 0.9 and 0.9 would give about 1.27.
        say("$GPGST,092725.00,1.0,0.02,0.01,0.0,0.9,0.9,0.05", "$GPGST,092725.00,1.0,0.02,0.01,0.0,0.3,0.4,0.05", GGA);
        await(() -> locations.size() == 1);
        assertEquals(0.5, locations.get(0).getAccuracy(), 1e-6);
        // For a BDP-1600, the values 0.02 and 0.03 give only about 0.036, yet the fix must report
        // 0.05 to 0.06, so the model from $PINFO is expected to change the reported accuracy.
        say("$PINFO,SN1,BDP-1600,F1,H1", "$GPGST,092725.00,1.0,0.02,0.01,0.0,0.02,0.03,0.05", GGA);
        await(() -> locations.size() == 2);
        assertTrue(locations.get(1).getAccuracy() >= 0.05f && locations.get(1).getAccuracy() <= 0.06f);
    }

    @Test
    public void gsvReachesSatelliteListener() throws Exception {
        device.setSatelliteListener(s -> got.add(s.length));
        // Without its checksum the sentence has 12 fields, so (12 - 4) / 4 = 2 satellites.
        say("$GPGSV,1,1,02,03,03,111,40,04,15,270,35*7F");
        await(() -> got.equals(List.of(2)));
    }

    @Test
    public void eachSentenceIsAMessageOfType0ForGga() throws Exception {
        device.setMessageListener(m -> got.add(m.getType() + m.getMessage()));
        // This GSV has four fields and so (4 - 4) / 4 = 0 satellites; it still counts as a type 1
        // message, with its checksum kept in the text.
        say(GGA, "$GPGSV,1,1,00*79");
        await(() -> got.size() == 2);
        assertEquals(List.of("0" + GGA, "1$GPGSV,1,1,00*79"), got);
    }

    @Test
    public void rateCommandsAreSentOnlyWhileConnected() throws Exception {
        // 5 Hz must become $PRATE,200 and 1 Hz $PRATE,1000, both after the initial $PINFO.
        device.set5Hz();
        device.set1Hz();
        await(() -> receiver.sent.toString().equals("$PINFO\r\n$PRATE,200\r\n$PRATE,1000\r\n"));
        DeviceManager.disconnect();
        // This calls the old, disconnected device, so nothing may be written.
        device.set5Hz();
        DeviceManager.connect(context, receiver);
        // An absence can't be awaited, so a fixed 300 ms gives a late write time to appear; only
        // the reconnect's own $PINFO may follow.
        Thread.sleep(300);
        assertEquals("$PINFO\r\n$PRATE,200\r\n$PRATE,1000\r\n$PINFO\r\n", receiver.sent.toString());
    }

    @Test
    public void writeReachesTheReceiver() {
        // There is no await: write must reach the port before it returns.
        device.write("$PRAW\r\n".getBytes());
        assertTrue(receiver.sent.toString().contains("$PRAW\r\n"));
    }

    @Test
    public void disconnectClosesThePortAndEndsCallbacks() throws Exception {
        DeviceManager.disconnect();
        assertFalse(device.isConnect() || receiver.open);
        // Feeds a GGA straight into BDPJni, bypassing the port, to show that no listener is left
        // after disconnect.
        BDPJni.injectData((GGA + "\r\n").getBytes());
        assertTrue(locations.isEmpty());
        await(() -> !((BdpDevice) device).writer.isAlive());
        // With open already true, Receiver.open throws, so this reconnect meets a failing port;
        // connect and the following disconnect only need not to throw.
        receiver.open = true;
        DeviceManager.connect(context, receiver);
        DeviceManager.disconnect();
    }

    @Test
    public void readErrorReportsAndDisconnects() throws Exception {
        // Closing the port makes the next read throw. The test expects this to produce exactly one
        // onError with 串口连接异常 and to clear DeviceManager.device without any call from the test.
        receiver.open = false;
        await(() -> DeviceManager.device == null);
        assertEquals(List.of("串口连接异常"), errors);
        assertFalse(device.isConnect());
    }

    @Test
    public void accountStartsQxAndCorrectionsReachTheReceiver() throws Exception {
        service.account("SN9", "key", "secret", "rtk");
        say("$PINFO,SN9,BDP-2000,F1,H1");
        // QX starts on an io thread only after the account reply, and a GGA sent before that is
        // dropped, so every poll says GGA again until the $PQXC line shows up.
        await(() -> {
            say(GGA);
            return receiver.sent.toString().contains("$PQXC,092725.00,4717.11399,S,00833.91590,W\r\n");
        });
        assertTrue(errors.isEmpty());
    }

    @Test
    public void serviceAndQxErrorsReachOnError() throws Exception {
        // SN0 has no account, so the service answers 20001 and its message must reach onError
        // unchanged.
        say("$PINFO,SN0,BDP-2000,F1,H1");
        await(() -> errors.contains("设备未开通差分账号"));
        // The service accepts an empty key, but startQX then reports status 4001, which must reach
        // onError as the message awaited below.
        service.account("SN9", "", "secret", "rtk");
        say("$PINFO,SN9,BDP-2000,F1,H1");
        await(() -> errors.contains("账号出错,错误码：4001"));
    }

    @Test
    public void updateWritesFirmwareAndReportsProgress() throws Exception {
        // 2500 bytes must go out as $PUPD,<CRC32 in hex>,2500 followed by chunks of 1024, 1024 and
        // 452; the regex allows nothing but $PINFO before them.
        String firmware = "f".repeat(2500);
        service.firmware("H1", "F2", firmware.getBytes());
        say("$PINFO,SN1,BDP-2000,F1,H1");
        // update needs the versions from $PINFO, so the info is awaited first.
        await(() -> device.getDeviceInfo() != null);
        device.update(context, got::add);
        await(() -> got.contains(100));
        assertTrue(receiver.sent.toString().matches("\\$PINFO\r\n\\$PUPD,\\p{XDigit}+,2500\r\n" + firmware));
    }

    @Test
    public void updateDoesNothingWithoutInfoAndReportsUpToDateAndNetworkErrors() throws Exception {
        device.update(context, got::add);
        Thread.sleep(300);
        assertTrue(got.isEmpty() && errors.isEmpty());
        // The service's version F1 equals the device's, so it answers 20002.
        service.firmware("H1", "F1", new byte[1]);
        say("$PINFO,SN1,BDP-2000,F1,H1");
        await(() -> device.getDeviceInfo() != null);
        device.update(context, got::add);
        await(() -> errors.contains("已是最新版本"));
        service.firmware("H1", "F2", new byte[1]);
        // A handler that closes without answering makes the firmware download fail, which must
        // come out as 网络错误.
        service.server.removeContext("/firmware/");
        service.server.createContext("/firmware/", e -> e.close());
        device.update(context, got::add);
        await(() -> errors.contains("网络错误"));
        // Cleared so that the next await can only match the error from the stopped server.
        errors.clear();
        service.server.stop(0);
        device.update(context, got::add);
        await(() -> errors.contains("网络错误"));
    }
}
