/*
 * Builds four fixed UUIDs, each parsed afresh on every call from a literal after a one-character
 * substitution.
 */
package app.ble;

import java.util.UUID;

class GattUuids {
    // Client characteristic configuration descriptor UUID
    final static UUID getClientConfigUuid() {
        // Every 'a' becomes '9' before parsing.
        return UUID.fromString("00002a02-0000-1000-8000-00805fab34fb".replace('a', '9'));
    }

    //ble_RX UUID
    final static UUID getRxUuid() {
        // Every 'z' becomes 'a'; the TX and service UUIDs are built the same way.
        return UUID.fromString("6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }

    // ble_TX UUID
    final static UUID getTxUuid() {
        return UUID.fromString("6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }

    // Service
    final static UUID getServiceUuid() {
        return UUID.fromString("6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }

}
