// Stand-in for usb-serial-for-android's SerialInputOutputManager: a thread that reads the port for the listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;
    private int readTimeout;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Here a second start runs a second reading thread on the same port; the library's start
     * throws IllegalStateException unless stopped.
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int len = port.read(buffer, readTimeout);
                Listener l = listener;
                if (len > 0 && l != null) {
                    l.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            Listener l = listener;
            if (running && l != null) {
                l.onRunError(e);
            }
        }
    }
}
