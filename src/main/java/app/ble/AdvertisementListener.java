/*
 * Keeps the newest iBeacon advertisement for each address in a map that two threads share. The
 * scan path calls onAdvertisement, which stores the advert and posts onDeviceResult to every
 * manager listener on the main looper. A timer started by the constructor sweeps the map every 3
 * s, drops adverts whose age has reached manager.unseenTimeout, and posts onDeviceRemoved for each
 * one it drops.
 */
package app.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

// Gathers the iBeacon advertisements found by the scan and tells the ConnectionCallbacks
class AdvertisementListener {
    /**
     * Keeps the latest advertisement per address; listeners hear of each one, and of an address
     * that has not advertised for the manager's unseen timeout.
     */
    BluetoothTagManager manager;
    /**
     * Created once by startExpiryTimer; the null check there stops a second call from starting a
     * second sweep.
     */
    Timer timer;
    /**
     * A ConcurrentHashMap lets the timer thread iterate while the scan thread puts, without a
     * ConcurrentModificationException.
     */
    volatile ConcurrentHashMap<String, TagAdvertisement> adverts = new ConcurrentHashMap<String, TagAdvertisement>();

    AdvertisementListener(BluetoothTagManager manager) {
        this.manager = manager;

        startExpiryTimer();
    }

    public void onAdvertisement(final TagAdvertisement advert) {
        // A newer advert replaces the older one for its address, so expiry counts from the newest
        // lastSeenMillis.
        adverts.put(advert.address, advert);

        // Listeners run on the main thread, whatever thread delivered the scan.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallback cb : manager.getDeviceListeners()) {
                    cb.onDeviceResult(advert.address, advert);
                }
            }
        });
    }

    void startExpiryTimer() {
        if (timer == null) {
            timer = new Timer();
            // The first sweep runs at once, then one runs every 3000 ms. With a 60000 ms timeout,
            // an advert seen at t=0 is dropped by the first sweep at or after t=60000, so up to 3
            // s late.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    for (final TagAdvertisement advert : adverts.values()) {
                        if (System.currentTimeMillis() - advert.lastSeenMillis >= manager.unseenTimeout
                                && adverts.remove(advert.address, advert)) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    for (ConnectionCallback cb : manager.getDeviceListeners()) {
                                        cb.onDeviceRemoved(advert.address);
                                    }
                                }
                            });
                        }
                    }
                }
            }, 0, 3000);
        }
    }
}
