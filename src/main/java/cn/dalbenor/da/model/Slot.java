package cn.dalbenor.da.model;

/**
 * A tag that the alert manager follows. A publishId of -1 means none has been seen yet.
 */
public class Slot {
    public String mac = null;
    public int alertRecordCount = 0;
    public int publishId = -1;
}
