/*
 * Single error callback; QxClient calls it for service, network and QX start failures.
 */
package com.woncan.device.listener;

public interface OnErrorListener {
    void onError(Exception e);
}
