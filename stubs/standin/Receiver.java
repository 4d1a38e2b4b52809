// Stand-in for the USB GNSS receiver (a device, not rebuilt): the driver and its one port.
// What say() is handed is what the port reads; what the host writes is kept in sent. It interprets nothing.
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Receiver implements UsbSerialDriver, UsbSerialPort {
    public final UsbDevice device;
    public final LinkedBlockingQueue<Byte> toHost = new LinkedBlockingQueue<>();
    public final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    public volatile boolean open;
    public boolean dtr;

    public Receiver(UsbDevice device) {
        this.device = device;
    }

    public void say(String text) {
        for (byte b : text.getBytes()) {
            toHost.add(b);
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return List.of(this);
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (open) {
            throw new IOException("already open");
        }
        open = true;
    }

    @Override
    public void setDTR(boolean value) {
        dtr = value;
    }

    /**
     * A timeout of 0 returns at once here; the library waits without limit.
     */
    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        try {
            Byte b = open ? toHost.poll(timeout, TimeUnit.MILLISECONDS) : null;
            if (!open) {
                throw new IOException("port closed");
            }
            int len = 0;
            while (b != null) {
                dest[len++] = b;
                b = len < dest.length ? toHost.poll() : null;
            }
            return len;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Ignores the timeout and never blocks, unlike the library's ports.
     */
    @Override
    public void write(byte[] src, int timeout) throws IOException {
        if (!open) {
            throw new IOException("port closed");
        }
        sent.write(src);
    }

    /**
     * Closing twice is silent here; the library throws IOException.
     */
    @Override
    public void close() {
        open = false;
    }
}
