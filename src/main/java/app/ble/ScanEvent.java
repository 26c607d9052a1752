/*
 * An empty marker; listeners learn only that some advertisement was merged.
 */
package app.ble;

public class ScanEvent {
}
