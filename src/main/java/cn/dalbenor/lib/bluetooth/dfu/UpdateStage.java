/*
 * Stages reported during an update, from the download result to DFU completion or abort.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public enum UpdateStage {
    Stopped_NoNewVersion,
    FileDownloaded,
    Connecting,
    ProcessStarting,
    EnablingDfuMode,
    UploadingProgressChanged,
    ValidatingFirmware,
    Disconnecting,
    DfuCompleted,
    DfuAborted
}
