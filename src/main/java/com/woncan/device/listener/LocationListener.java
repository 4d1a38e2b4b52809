/*
 * Receives each position fix, and errors from the port, the service and QX.
 */
package com.woncan.device.listener;

import com.woncan.device.bean.WLocation;

public interface LocationListener {
    void onLocationChanged(WLocation location);

    void onError(Exception e);
}
