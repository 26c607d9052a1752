/*
 * Receives ScanNotifier's empty event on the main looper after each merge.
 */
package app.ble;

public interface ScanListener {
    void onEvent(ScanEvent event);
}
