/*
 * Adapts a USB serial port to the SerialInputOutputManager callbacks: bytes read from the port go
 * straight into BDPJni, and read errors go to errorListener. close stops the reader, closes the
 * port and is a no-op once the port is null.
 */
package app.device;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.woncan.device.bdp.BDPJni;
import com.woncan.device.listener.OnErrorListener;

import java.io.IOException;

public class SerialLink implements SerialInputOutputManager.Listener {

    public UsbSerialPort port;
    public SerialInputOutputManager ioManager;
    public OnErrorListener errorListener;

    public SerialLink(UsbSerialPort port) {
        this.port = port;
    }

    public void close() {
        if (port == null) {
            return;
        }
        if (ioManager != null) {
            // The listener is detached before stopping so no further onNewData or onRunError calls
            // reach this object.
            ioManager.setListener(null);
            ioManager.stop();
            ioManager = null;
        }
        try {
            port.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleared even if close throws, so a second close returns immediately.
            port = null;
        }
    }

    @Override
    public void onNewData(byte[] bytes) {
        BDPJni.injectData(bytes);
    }

    @Override
    public void onRunError(Exception e) {
        if (errorListener != null) {
            errorListener.onError(new Exception("Serial Exception ", e));
        }
    }

}
