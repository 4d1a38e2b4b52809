/*
 * Gets update progress as an integer; DeviceTest waits for the value 100.
 */
package com.woncan.device.listener;

public interface ProgressListener {
    void onProgress(int progress);
}
