package cn.dalbenor.da.model;

/**
 * A slot of -1 means no slot has been assigned.
 */
public class Slot {
    public String label = null;
    public int index = 0;
    public int slot = -1;
}
