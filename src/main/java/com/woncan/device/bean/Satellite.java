/*
 * Four numbers describing one satellite from a GSV sentence, set through the public fields.
 */
package com.woncan.device.bean;

public class Satellite {
    public int prn;
    public int elevation;
    public int azimuth;
    public int snr;
}
