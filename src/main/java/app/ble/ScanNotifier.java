/*
 * Keeps one merged DeviceAdvert per address from parsed adverts. After each merge it posts an
 * empty ScanEvent to every ScanListener on the main looper. A 3 s timer lowers the stored RSSI of
 * stale entries.
 */
package app.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

// 汇总扫描到的广播数据并通知监听者
class ScanNotifier {
    BluetoothTagManager manager;
    Timer timer;
    volatile DeviceAdvertMap devices = new DeviceAdvertMap();

    ScanNotifier(BluetoothTagManager manager)
    {
        this.manager = manager;

        startExpiryTimer();
    }

    public void onAdvertisement(final DeviceAdvert advert)
    {
        DeviceAdvert dev = devices.getOrCreate(advert.address);
        dev.setRssi(advert.rssi);

        // RSSI is always overwritten. Text fields change only when the new value is non-empty, and
        // numeric ones only when it is not -255, so a frame lacking a field keeps the earlier
        // value.
        if(advert.scheme != null && advert.scheme.isEmpty() == false)
        {
            dev.scheme = advert.scheme;
        }

        if(advert.url != null && advert.url.isEmpty() == false)
        {
            dev.url = advert.url;
        }
        if(advert.uuid != null && advert.uuid.isEmpty() == false)
        {
            dev.uuid = advert.uuid;
        }
        if(advert.mac != null && advert.mac.isEmpty() == false)
        {
            dev.mac = advert.mac;
        }
        if(advert.txPower != -255)
        {
            dev.txPower = advert.txPower;
        }
        if(advert.level != -255)
        {
            dev.level = advert.level;
        }

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                ScanEvent event = new ScanEvent();

                for(ScanListener cb : manager.getScanListeners())
                {
                    cb.onEvent(event);
                }
            }
        });
    }

    void startExpiryTimer()
    {
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    for (DeviceAdvert b : devices.getAll()) {
                        // lastSeenMillis is set when the entry is created. Once it is 5 s old,
                        // each pass lowers RSSI by 2, so -60 becomes -62 and then -64 three
                        // seconds later.
                        if(System.currentTimeMillis() - b.lastSeenMillis > 5000){
                            b.setRssi(b.rssi - 2);
                        }
                    }
                }
            }, 0, 3000);
        }
    }
}
