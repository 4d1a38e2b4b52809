/*
 * Receives all the satellites of one GSV sentence as one array.
 */
package com.woncan.device.listener;

import com.woncan.device.bean.Satellite;

public interface SatelliteListener {
    void onSatelliteListener(Satellite[] satellites);
}
