/*
 * Holds one stored tag row: address, model, name, alert flag and publish id. The no-argument
 * constructor fills in placeholder text and a publish id of -1, and DeviceDao.readList then
 * overwrites these from each row.
 */
package cn.dalbenor.da.model;

public class DeviceInfo {
    public String mac;
    public String model;
    public String name;
    public boolean needAlert;
    public int publishId;

    public DeviceInfo() {
        mac = "No mac";
        model = "Unknown";
        name = "No name";
        needAlert = false;
        publishId = -1;
    }

    public DeviceInfo(String mac, String name, String model, boolean needAlert , boolean isOutDateOfAutoUpLoadAlert , int publishId) {
        this.mac = mac;
        this.name = name;
        this.model = model;
        this.needAlert = needAlert;
        this.publishId = publishId;
    }

}
