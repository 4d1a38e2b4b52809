/*
 * A Location subclass with only the provider constructor, so fixes carry Location's fields.
 */
package com.woncan.device.bean;

import android.location.Location;

public class WLocation extends Location {
    public WLocation(String provider) {
        super(provider);
    }
}
