/*
 * Runs a once-a-second cycle over BLE tags named "SDA". The cycle opens a scan window, then
 * fetches alert records from owned tags and uploads them over SOAP. It then runs firmware updates,
 * first for owned tags and then for nearby unowned ones, and returns to scanning. onDeviceEvent
 * fills mineDevices and notMineDevices from advertisement bytes, and scanTask walks them to choose
 * work. currentMac is a one-tag claim: it is set when a tag is picked and cleared by
 * clearCurrentMac after a successful upload or by dfuListener when an update ends; while enabled,
 * the record and update phases wait as long as it is set.
 */
package cn.dalbenor.device;

import android.app.Activity;
import android.content.Context;

import app.ble.BleDevice;
import app.ble.BleFacade;
import app.ble.ConnectionState;
import app.ble.DeviceCallback;
import app.ble.DeviceEvent;

import app.util.soap.OnSoapResultListener;
import app.util.soap.SoapClient;

import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.model.CountedText;
import cn.dalbenor.da.model.DeviceCommand;
import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.model.Slot;

import cn.dalbenor.lib.bluetooth.dfu.FirmwareUpdater;
import cn.dalbenor.lib.bluetooth.dfu.UpdateListener;
import cn.dalbenor.lib.bluetooth.dfu.UpdateStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceAlertManager implements DeviceCallback {
    Context context;
    Activity activity;

    /**
     * Current step of the cycle; changed only through switchPhase, which also restarts phaseTicks.
     */
    Phase phase = Phase.Unknown;
    /**
     * Seconds spent in the current phase, bumped only by scanTask runs that reach the end of run;
     * only ScanToRefreshList reads it.
     */
    long phaseTicks = 0;
    Timer timer = new Timer();
    /**
     * Timer period in milliseconds; scanTask adds timerPeriod / 1000 to phaseTicks per run, so
     * with 1000 each run counts as one tick.
     */
    static int timerPeriod = 1000;

    /**
     * Each flag gates one phase; while false, scanTask passes straight through that phase to the
     * next one.
     */
    boolean alertReportEnabled = false;
    boolean mineDfuEnabled = false;
    boolean notMineDfuEnabled = false;

    /**
     * setListenerEnabled keeps nulls and duplicates out of this list.
     */
    List<AlertListener> listeners = new ArrayList<>();
    // filled by the BLE callbacks on the main thread, walked by the timer thread under their locks
    Map<String, Slot> mineDevices = Collections.synchronizedMap(new HashMap<String, Slot>());
    Map<String, Slot> notMineDevices = Collections.synchronizedMap(new HashMap<String, Slot>());

    /**
     * Static, so it is shared by every manager instance: a tag claimed under one manager keeps the
     * record and update phases of the others waiting until it is released.
     */
    static String currentMac;
    /**
     * Cache of firmware publish info filled from SOAP results; copy-on-write lets the timer thread
     * iterate it while a result is being added.
     */
    List<CountedText> publishInfos = new CopyOnWriteArrayList<>();

    /**
     * While true, scanTask returns at once, so the phase and phaseTicks hold until unpaused.
     */
    boolean paused = false;

    public DeviceAlertManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        BleFacade.setCallback(this, true);
        // The phase is set before the timer is scheduled, so the first run, one second later, sees
        // ScanToRefreshList at tick 0 and sets up the scan.
        switchPhase(Phase.ScanToRefreshList);
        timer.scheduleAtFixedRate(scanTask, 1000, timerPeriod);
    }

    /**
     * The alert record count is advertisement byte 2, returned signed, so a byte of 0x80 or more
     * comes back negative and fails the timer's > 0 test; it is 0 when there are fewer than 3
     * bytes.
     */
    public static int getAlertRecordCount(BleDevice device) {
        byte[] advData = device.getAdvData();
        if (advData != null && advData.length >= 3)
            return advData[2];
        return 0;
    }

    /**
     * Battery is advertisement byte 3; -1 when there are fewer than 4 bytes.
     */
    public static int getBattery(BleDevice device) {
        byte[] advData = device.getAdvData();
        if (advData != null && advData.length >= 4)
            return advData[3];
        return -1;
    }

    /**
     * Publish id is bytes 0 and 1, low byte first and each masked to 0..255, so 0x34, 0x12 gives
     * 0x34 + 0x12 * 256 = 4660; -1 for a null device or fewer than 2 bytes.
     */
    public static int getPublishId(BleDevice device) { //小端排列
        if (device == null)
            return -1;
        int value = -1;
        byte[] advData = device.getAdvData();
        if (advData != null && advData.length >= 2)
            value = (advData[0] & 0xff) + (advData[1] & 0xff) * 256;
        return value;
    }

    /**
     * Looks the tag up in BleFacade by MAC; true only when its advertisement carries at least 8
     * bytes.
     */
    public static boolean hasFullRecord(String mac) {
        BleDevice device = BleFacade.getDevice(mac);
        if (device == null)
            return false;
        byte[] advData = device.getAdvData();
        return advData != null && advData.length >= 8;
    }

    @Override
    public void onStateChanged(String mac, ConnectionState previousState, ConnectionState state) {
        // Connection changes matter only for the tag currently claimed.
        if (mac == null || !mac.equals(currentMac))
            return;

        if (phase == Phase.ReportAlertRecords) {
            if (state == ConnectionState.Connected) {
                // Two one-byte commands: hold-connection first, then the fetch command whose
                // result packets onReadData collects.
                BleFacade.sendData(mac, new byte[]{DeviceCommand.CC_HoldConnection.getCode()});
                BleFacade.sendData(mac, new byte[]{DeviceCommand.CC_FetchAlertRecording.getCode()});
            } else if (state == ConnectionState.Disconnected) {
                // A disconnect before the end packet still uploads whatever entries have arrived.
                if (!alertRecords.isEmpty())
                    uploadAlertRecords();
            }
        } else if (phase == Phase.DfuDevices_mine) {
        }
    }

    @Override
    public void onReadData(String mac, byte[] data, String text) {
        // Packets are taken only during the record phase and only from the claimed tag. Each is
        // either an 8-byte entry or a 2-byte end marker, and each must begin with the fetch-result
        // code.
        if (phase != Phase.ReportAlertRecords)
            return;

        if (mac == null || !mac.equals(currentMac))
            return;

        if (data == null || (data.length != 8 && data.length != 2))
            return;

        if (data[0] != DeviceCommand.CC_FetchAlertRecordingResult.getCode())
            return;

        if (data.length == 8) {
            // Bytes 6 down to 1, then byte 7, each as two hex digits: the packet [code, 01, 02,
            // 03, 04, 05, 06, 07] yields "06050403020107;". A negative byte prints in its unsigned
            // form, so -1 gives FF.
            String strEntry = "";
            for (int i = 6; i >= 1; i--)
                strEntry += String.format("%02X", data[i]);
            strEntry += String.format("%02X", data[7]);
            strEntry += ";";

            alertRecords += strEntry;
        } else if (data.length == 2) {
            // The 2-byte packet ends the list, so the collected entries are uploaded.
            uploadAlertRecords();
        }
    }

    @Override
    public void onWriteData(String mac, byte[] data, String text) {
    }

    @Override
    public void onDeviceEvent(DeviceEvent deviceEvent) {
        // Only devices currently seen, named "SDA" and advertising at least the 2 publish-id bytes
        // are tracked.
        if (!deviceEvent.seen) {
            return;
        }

        if (!deviceEvent.device.getName().equals("SDA"))
            return;

        if ((deviceEvent.device.getAdvData() == null) || (deviceEvent.device.getAdvData().length < 2))
            return;

        int publishId = getPublishId(deviceEvent.device);
        int alertRecordCount = getAlertRecordCount(deviceEvent.device);

        // Tags registered in DeviceDao count as owned. On first sighting their slot is seeded with
        // the stored publish id, so the comparison below catches a version change since the last
        // save.
        if (DeviceDao.existsByMac(deviceEvent.address)) {
            Slot info = mineDevices.get(deviceEvent.address);
            if (info == null) {
                info = new Slot();
                info.mac = deviceEvent.address;

                DeviceInfo device = DeviceDao.findByMac(info.mac);
                if (device != null)
                    info.publishId = device.publishId;       //记录在库的slot

                mineDevices.put(deviceEvent.address, info);
            }
            info.alertRecordCount = alertRecordCount;
            // A changed advertised id is saved and announced: with 5 stored and 6 advertised,
            // saveVersion(mac, 6) runs once, and later advertisements of 6 change nothing.
            boolean published = (info.publishId != publishId);
            info.publishId = publishId;

            if (published) {
                saveVersion(deviceEvent.address, publishId);
            }
        } else {
            // Unowned tags weaker than -80 are ignored, while -80 itself is kept; owned tags have
            // no such limit.
            if(deviceEvent.device.getRssi()<-80)
                return;

            Slot info = notMineDevices.get(deviceEvent.address);
            if (info == null) {
                info = new Slot();
                info.mac = deviceEvent.address;
                notMineDevices.put(info.mac, info);
            }
            // Unowned tags get no saved version; their slot just mirrors the latest advertisement.
            info.alertRecordCount = alertRecordCount;
            info.publishId = publishId;
        }
    }

    @Override
    public void onRssiChanged(String mac, int previousRssi, int rssi) {
    }

    public void setListenerEnabled(AlertListener listener, boolean enabled) {
        // Adds only a non-null listener not yet present; disabling removes it, and a null listener
        // is ignored either way.
        if (enabled && listener != null && !listeners.contains(listener))
            listeners.add(listener);
        else if (!enabled && listener != null)
            listeners.remove(listener);
    }

    void saveVersion(String mac, int publishId) {
        // Writes the id to the stored record when one exists, then tells every listener even when
        // none does.
        DeviceInfo device = DeviceDao.findByMac(mac);
        if (device != null) {
            device.publishId = publishId;
            DeviceDao.update(device);
        }
        for (AlertListener listener : listeners)
            if (listener != null)
                listener.onVersionChanged(mac, publishId);
    }

    public void setPaused(boolean paused) {
        // Pausing also sets the BLE timeout to 0, as leaving the scan window does; on resume the
        // cycle continues in the same phase and tick.
        this.paused = paused;

        if (this.paused)
            BleFacade.setTimeout(0);
    }

    Phase switchPhase(Phase newPhase) {
        // Ticks restart only on a real change; the caller gets the previous phase.
        Phase oldPhase = phase;
        if (phase != newPhase) {
            phase = newPhase;
            phaseTicks = 0;
        }
        return oldPhase;
    }

    public void setMineDfuEnabled(boolean mineDfuEnabled) {
        this.mineDfuEnabled = mineDfuEnabled;
    }

    public void setNotMineDfuEnabled(boolean notMineDfuEnabled) {
        this.notMineDfuEnabled = notMineDfuEnabled;
    }

    public void setAlertReportEnabled(boolean alertReportEnabled) {
        this.alertReportEnabled = alertReportEnabled;
    }

    void startDfu(String mac, int currentVersion, int latestVersion, String deviceName) {
        // Refuses while another tag is claimed. Claiming before the updater starts keeps the timer
        // phases waiting until dfuListener releases the tag, and any later call in the same loop
        // returns here, so only one update runs at a time.
        if (currentMac != null)
            return;

        currentMac = mac;
        FirmwareUpdater.start(
                context, activity, "http://firmware-service.example/default.asmx?wsdl",
                currentMac, currentVersion, latestVersion, deviceName, dfuListener
        );
    }

    void clearCurrentMac() {
        // Releases the tag after a successful upload. It disables the tag in BleFacade, drops the
        // sent entries and zeroes the slot's count, so the record phase skips the tag until its
        // next advertisement sets the count again. Listeners are told before currentMac is nulled,
        // so they still receive the MAC.
        BleFacade.setTagEnabled(currentMac, false);

        alertRecords = "";
        Slot info = mineDevices.get(currentMac);
        if (info != null)
            info.alertRecordCount = 0;

        for (AlertListener listener : listeners) {
            if (listener != null)
                listener.onRecordsUploaded(currentMac);
        }

        currentMac = null;
    }

    public CountedText findPublishInfo(int publishId) {
        // A cached entry matches when its text holds the id between semicolons, so 12 matches
        // "a;12;b" but not "a;112;b".
        for (CountedText publishInfo : publishInfos) {
            if (publishInfo.text.contains(";" + publishId + ";"))
                return publishInfo;
        }

        // not cached yet: request it, a later call will find it
        SoapClient.call(
                context, "http://firmware-service.example/default.asmx?wsdl",
                "GetFirmwareLatestPublishInfo",
                new OnSoapResultListener() {
                    @Override
                    public void onResult(String result) {
                        if (result == null)
                            return;

                        // The reply must have exactly two '|'-separated fields, and only the first
                        // is kept. Its second ';' field is the latest id, so "a;7;5|x" gives 7. An
                        // unparsable field, or a text with no ';', falls back to the requested id,
                        // which the timer's strictly-greater test treats as no update.
                        String[] pair = result.split("\\|");
                        if (pair == null || pair.length != 2)
                            return;

                        CountedText publishInfo = new CountedText();
                        publishInfo.text = pair[0];

                        String[] parts = pair[0].split(";");
                        if (parts != null && parts.length > 0) {
                            try {
                                publishInfo.latestPublishId = Integer.parseInt(parts[1]);
                            } catch (Exception e) {
                                publishInfo.latestPublishId = publishId;
                            }
                        }
                        publishInfos.add(publishInfo);
                    }
                },
                "uid", "sample_user",
                "pwd", "YOUR_PASSWORD",
                "publishID", "" + publishId
        );

        return null;
    }

    /**
     * Entries gathered by onReadData for the claimed tag; cleared only by clearCurrentMac.
     */
    String alertRecords = "";       // entry格式：14位十六进制 + ;

    void uploadAlertRecords() {
        // Sends the claimed tag's MAC and the whole entry string in one call.
        if (context != null && currentMac != null && alertRecords != null) {
            SoapClient.call(
                    context, "http://firmware-service.example/default.asmx?wsdl",
                    "UploadAlertRecords", new OnSoapResultListener() {
                        @Override
                        public void onResult(String result) {
                            // on failure the records stay, to go with the tag's next upload
                            if (result != null)
                                clearCurrentMac();
                        }
                    },
                    "uid", "sample_user",
                    "pwd", "YOUR_PASSWORD",
                    "tagMac", currentMac,
                    "alertRecords", alertRecords
            );
        }
    }

    TimerTask scanTask = new TimerTask() {
        @Override
        public void run() {
            if (paused)
                return;

            // Scan window: tick 0 sets the scan cycle and a timeout. Tick 4, on the fifth run
            // about four seconds later, sets the timeout to 0 and moves on.
            if (phase == Phase.ScanToRefreshList) {
                if (phaseTicks == 0) {
                    BleFacade.setScanCycle(2000, 2000);
                    BleFacade.setTimeout(10000);
                } else if (phaseTicks == 4) {
                    BleFacade.setTimeout(0);

                    // Returning right after each switchPhase skips the tick increment, so the next
                    // phase starts its first run at tick 0.
                    switchPhase(Phase.ReportAlertRecords);
                    return;
                }
            } else if (phase == Phase.ReportAlertRecords) {     //每次只开一个Notification
                if (!alertReportEnabled) {
                    switchPhase(Phase.DfuDevices_mine);
                    return;
                }

                // Waits while any tag is claimed.
                if (currentMac != null)
                    return;

                // Iterating a synchronized map's values needs its lock held, since onDeviceEvent
                // may add slots meanwhile. The first slot with records wins, and HashMap order
                // decides which one that is.
                synchronized (mineDevices) {
                    for (Slot device : mineDevices.values()) {
                        if (device.alertRecordCount > 0) {
                            currentMac = device.mac;
                            // With currentMac set, onStateChanged and onReadData start acting on
                            // this tag's events.
                            BleFacade.setTagEnabled(device.mac, true);
                            break;
                        }
                    }
                }

                // No owned tag has records, so the phase ends.
                if (currentMac == null) {
                    switchPhase(Phase.DfuDevices_mine);
                    return;
                }
            } else if (phase == Phase.DfuDevices_mine) {         //仅自己的设备
                if (!mineDfuEnabled) {
                    switchPhase(Phase.DfuDevices_notMine);
                    return;
                }

                if (currentMac != null)
                    return;

                // Every owned slot is checked. An uncached version only triggers a request here
                // and is skipped this run, so if nothing starts, the phase moves on and the reply
                // is used on a later cycle.
                boolean started = false;
                synchronized (mineDevices) {
                    for (Slot device : mineDevices.values()) {
                        CountedText publishInfo = findPublishInfo(device.publishId);
                        if (publishInfo != null && publishInfo.latestPublishId > device.publishId) {
                            // Owned tags are updated under the name stored for them.
                            startDfu(device.mac, device.publishId, publishInfo.latestPublishId, DeviceDao.getDeviceName(device.mac));

                            started = true;
                        }
                    }
                }
                if (!started) {
                    switchPhase(Phase.DfuDevices_notMine);
                    return;
                }
            } else if (phase == Phase.DfuDevices_notMine) {      //附近非自己的设备
                if (!notMineDfuEnabled) {
                    switchPhase(Phase.ScanToRefreshList);
                    return;
                }

                if (currentMac != null)
                    return;

                boolean started = false;
                synchronized (notMineDevices) {
                    for (Slot device : notMineDevices.values()) {
                        CountedText publishInfo = findPublishInfo(device.publishId);
                        if (publishInfo != null && publishInfo.latestPublishId > device.publishId) {
                            // Unowned tags have no stored name, so the advertised name "SDA" is
                            // passed.
                            startDfu(device.mac, device.publishId, publishInfo.latestPublishId, "SDA");
                            device.publishId = publishInfo.latestPublishId;
                            started = true;
                        }
                    }
                }
                if (!started) {
                    // Going back to the scan window restarts the whole cycle.
                    switchPhase(Phase.ScanToRefreshList);
                    return;
                }
            }

            phaseTicks += timerPeriod / 1000;
        }
    };

    /**
     * Unknown is only the value before the constructor enters ScanToRefreshList; the others run in
     * declaration order and wrap back to scanning.
     */
    enum Phase {
        Unknown,
        ScanToRefreshList,
        ReportAlertRecords,
        DfuDevices_mine,
        DfuDevices_notMine
    }

    /**
     * Reports use currentMac, not the mac argument.
     */
    UpdateListener dfuListener = new UpdateListener() {
        @Override
        public void onStageChanged(String mac, UpdateStage stage, int progress) {
            if (stage == UpdateStage.FileDownloaded) {
                for (AlertListener listener : listeners) {
                    if (listener != null)
                        listener.onFileDownloaded(currentMac);
                }
            } else if(stage == UpdateStage.DfuCompleted) {
                // Only owned tags have a slot here; for other tags no version is saved, but
                // listeners are still told.
                Slot info = mineDevices.get(currentMac);
                if (info != null) {
                    CountedText publishInfo = findPublishInfo(info.publishId);

                    // none is known for the id the tag last advertised; its next advertisement stores the version
                    if (publishInfo != null) {
                        saveVersion(currentMac, publishInfo.latestPublishId);
                        info.publishId = publishInfo.latestPublishId;
                    }
                }

                for (AlertListener listener : listeners) {
                    if (listener != null)
                        listener.onDfuCompleted(currentMac);
                }

                // Releasing the claim lets the next timer run look for more work.
                currentMac = null;
            } else if(stage == UpdateStage.Stopped_NoNewVersion || stage == UpdateStage.DfuAborted) {
                // A stopped or aborted update only releases the tag, with no listener call.
                currentMac = null;
            }
        }
    };

}
