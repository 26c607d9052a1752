/*
 * Downloads a firmware package over SOAP, caches it in the app's cache directory, and hands it to
 * the Nordic DFU library to flash a Bluetooth device, reporting each stage to an UpdateListener.
 * start builds an updater, registers it, then fetches; register must come first because it stores
 * the context that fetchAndUpdate and the DFU callbacks use. If a cached file named after
 * latestPublishId already exists, the download is skipped. Progress broadcasts from DfuService are
 * mapped to UpdateStage values and sent to the same listener, and completion, abort and error each
 * cancel the DFU notification shortly afterwards.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import app.util.StorageDirs;
import app.util.soap.OnSoapResultListener;
import app.util.soap.SoapClient;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FirmwareUpdater {

    /**
     * Set by register; read by fetchAndUpdate, startDfu and the delayed notification cancels.
     */
    Context context;
    /**
     * Cache path of the package for the current update, rebuilt on each fetchAndUpdate call.
     */
    String filePath;
    /**
     * Set by fetchAndUpdate before any DFU run starts, and read by every progress callback as well
     * as the download handler.
     */
    UpdateListener listener;

    public static void start(
            Context context,
            Activity targetActivityToOpen,
            String serviceUrl,
            String address,
            int publishId,
            int latestPublishId,
            String deviceName,
            UpdateListener listener
    ) {
        // Each call makes a fresh updater, so every update registers its own progress listener.
        FirmwareUpdater updater = new FirmwareUpdater();
        updater.register(context, targetActivityToOpen);
        updater.fetchAndUpdate(serviceUrl, address, publishId, latestPublishId, deviceName, listener);
    }

    void startDfu(String address, String deviceName, String path) {
        // Targets the device by Bluetooth address and asks the library not to keep the bond.
        final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                ;
        // Lets the library use its experimental buttonless switch into DFU mode on Secure DFU
        // devices.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(path);
        // Progress from this run arrives through the listener registered in register.
        starter.start(context, DfuService.class);
    }

    void register(Context context, Activity targetActivityToOpen) {
        this.context = context;
        // Kept statically so RelayActivity, opened from the DFU notification, can start the
        // caller's activity class.
        RelayActivity.hostActivity = targetActivityToOpen.getClass();
        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
    }

    void fetchAndUpdate(final String serviceUrl, final String address, int publishId, int latestPublishId, final String deviceName, final UpdateListener listener) {

        StorageDirs.initStorage(context);
        this.listener = listener;
        final String cacheDir = context.getCacheDir().getAbsolutePath();
        // For example, latestPublishId 12 gives <cacheDir>/FWPID=12.dat, so each published version
        // gets its own file.
        filePath = cacheDir + File.separator + "FWPID=" + latestPublishId + ".dat";

        // Reuse a previously downloaded firmware package if present
        File firmwareFile = new File(filePath);
        // A cached package goes straight to DFU, so no FileDownloaded stage is reported in this
        // case.
        if(firmwareFile.exists()){
            startDfu(address, deviceName, filePath);
            return;
        }

        // The request sends publishId, while the cache file is named after latestPublishId; the
        // reply is either null or the package as Base64 text.
        SoapClient.call(context, serviceUrl, "GetFirmwareIfNewVersionAvaible", new OnSoapResultListener(){

                    @Override
                    public void onResult(String result) {

                        // A null reply ends the update here with progress 0, and no file is
                        // written.
                        if(result == null){
                            listener.onStageChanged(address, UpdateStage.Stopped_NoNewVersion, 0);
                        }else{

                            // The cache directory may not exist yet, so it is created before the
                            // file is written.
                            StorageDirs.ensureDir(cacheDir);
                            File file = new File(filePath);

                            try {
                                // Deleting first discards any old content; an IOException is only
                                // logged, because the stream below opens the file either way.
                                file.delete();
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {

                                // Malformed Base64 throws IllegalArgumentException, which the
                                // catch below handles like a write failure.
                                byte[] bytes = Base64.decode(result, Base64.DEFAULT);

                                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                    fileOutputStream.write(bytes);
                                }

                                // Reported before DFU starts, so the listener sees the download
                                // finish at 100 before the Connecting stage.
                                listener.onStageChanged(address, UpdateStage.FileDownloaded, 100);

                                startDfu(address, deviceName, filePath);

                            } catch (Exception e) {
                                e.printStackTrace();
                                // no half-written file is taken up by the next update
                                file.delete();
                                // Download failures use the same DfuAborted stage as DFU failures,
                                // so listeners cannot tell them apart.
                                listener.onStageChanged(address, UpdateStage.DfuAborted, 0);
                            }
                        }
                    }

                },
                "uid", "sample_user",
                "pwd", "YOUR_PASSWORD",
                "publishID", publishId
        );

    }


    /**
     * Forwards library callbacks as stages; the percent is 0 for every stage except upload
     * progress and completion.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            listener.onStageChanged(deviceAddress, UpdateStage.Connecting, 0);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            listener.onStageChanged(deviceAddress, UpdateStage.Disconnecting, 0);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            listener.onStageChanged(deviceAddress, UpdateStage.ProcessStarting, 0);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            listener.onStageChanged(deviceAddress, UpdateStage.EnablingDfuMode, 0);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart,
                                      final int partsTotal) {
            // Only the percent is forwarded; the speed and part counts are dropped.
            listener.onStageChanged(deviceAddress, UpdateStage.UploadingProgressChanged, percent);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            listener.onStageChanged(deviceAddress, UpdateStage.ValidatingFirmware, 0);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {

            listener.onStageChanged(deviceAddress, UpdateStage.DfuCompleted, 100);

            // The Handler uses the calling thread's looper, and the DFU notification is cancelled
            // 200 ms after the stage is reported.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {

            listener.onStageChanged(deviceAddress, UpdateStage.DfuAborted, 0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Errors are reported as DfuAborted with progress 0, and the error code and message
            // are not passed on.
            listener.onStageChanged(deviceAddress, UpdateStage.DfuAborted, 0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }
    };
}
