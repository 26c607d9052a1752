/*
 * Callback that receives each update stage and its percent for a device.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public interface UpdateListener {
    void onStageChanged(String deviceAddress, UpdateStage stage, int progressPercent);
}
