/*
 * Callbacks a listener receives about one tag, each keyed by its MAC address.
 */
package cn.dalbenor.device;

public interface AlertListener {
    void onFileDownloaded(String mac);
    void onDfuCompleted(String mac);
    void onRecordsUploaded(String mac);
    void onVersionChanged(String mac, int firmwareVersion);
}
