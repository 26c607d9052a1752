/*
 * Pairs a device address with its alert distance, which DistanceDao stores.
 */
package cn.dalbenor.da.model;

public class DeviceSettings {
    public String deviceMac;
    public int alertDistance;
}
