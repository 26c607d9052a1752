/*
 * Drives the BLE cycle as a state machine that its own Timer ticks every 50 ms after start. The
 * cycle checks the adapter, waits for it to turn on, sets up the manager's GATT server, scans,
 * connects requested devices, sends queued messages, pauses and repeats. stateElapsed counts ticks
 * in the current state and tickCount counts all ticks. Every transition returns early, so a new
 * state's first tick sees stateMillis 0. scanRemaining limits scanning across cycles, and
 * rssiPolling reads one connected device's RSSI in turn.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Timer-based state machine that asynchronously performs operations
// needed for reliable BLE operations
class GattStateTask extends TimerTask {
    // Ble Connection state
    enum ConnectState {
        CheckingBluetoothStatus,
        TurningOnBluetooth,
        AddingServiceToMobileGatt,
        Scanning,
        Connecting,
        SendingData,
        ScanningInterval,
    }

    // Scan duration in ms
    long scanDuration = 3000;
    // Scan interval in ms
    long intervalMillis = 3000;

    String lastAddress;
    Timer timer;
    BluetoothTagManager manager;
    ConnectState currentState;
    long stateElapsed = 0;// 当前状态持续的 50 毫秒的倍数
    long tickCount = 0;//_timer 定时器次数
    /**
     * This flag is set during the blocking connect loop; while it is true, run returns before
     * counting anything.
     */
    boolean suppressed = false;

    long scanRemaining = 0;// 剩余扫描时间(ms)，为0时不扫描，直接进入connect 和 send
    // 如果设置了scanRemaining (>0) 进行scan, 每个tick减少50ms
    // 如果你指定了超时时间为10秒，over 10 秒, 自动从 scan 结束，切换到 connect-tag 环节
    // 如果是-1，不限制扫描时间

    boolean rssiPolling = false;// 是否周期性读取已连接tag的RSSI


    // 切换下一个gatt操作的设备
    String nextAddress() {
        // Round robin over devices connected for over 3 s. With [A, B, C] and last B the result is
        // C, and with last C it is A. An address no longer listed restarts at the first device,
        // and null means none are connected.
        List<BleDevice> connectedList = manager.registry.getConnectedDevices();
        if (connectedList.size() == 0) {
            return null;
        } else {
            if (lastAddress == null) {
                lastAddress = connectedList.get(0).address;
            } else {
                for (int i = 0; i < connectedList.size(); i++) {
                    if (connectedList.get(i).address.equalsIgnoreCase(lastAddress)) {
                        // find lastAddress, 把下一个device的address返回，准备下次gatt操作它
                        int nextIdx = i + 1;// 尝试找下一个device
                        if(nextIdx >= connectedList.size()){
                            // 如果找不到，说明列表中最后一个找到的是上一次的，那我们重新取第一个device
                            nextIdx = 0;
                        }
                        lastAddress = connectedList.get(nextIdx).address;
                        return lastAddress;
                    }
                }

                //都没找到，那把列表的第一个返回
                lastAddress = connectedList.get(0).address;
            }
        }

        return lastAddress;
    }

    /**
     * Each call sets the state to TurningOnBluetooth, but only the first creates the timer,
     * because scheduling this TimerTask again would throw IllegalStateException. The first tick
     * runs with no delay.
     */
    public void start(BluetoothTagManager manager) {
        this.manager = manager;
        currentState = ConnectState.TurningOnBluetooth;
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(this, 0, 50);
        }
    }

    // Change state
    void changeState(ConnectState newState) {
        if (currentState != newState) {
            currentState = newState;
            stateElapsed = 0;
        }
    }

    // 设置剩余扫描时间；为0时立即结束当前的扫描或扫描间隔
    public void setScanTimeout(long v) {
        scanRemaining = v;

        // Zero ends a running scan or the pause after sending at once; other states see the new
        // value on their next check.
        if (scanRemaining == 0) {
            // 结束当前scan
            if (currentState == ConnectState.Scanning) {
                manager.stopScan();
                Log.d("DalbenorLog", "======\u8bbe\u7f6e\u4e0d\u9700\u8981\u626b\u63cf\uff0c\u7acb\u5373\u8df3\u8f6c\u72b6\u6001\u5230\u201c\u8fde\u63a5TAG\u72b6\u6001\u201d======");
                changeState(ConnectState.Connecting);
            } else if (currentState == ConnectState.ScanningInterval) {
                // 当前如果是ScanningInterval
                Log.d("DalbenorLog", "======\u8bbe\u7f6e\u4e0d\u9700\u8981\u626b\u63cf\uff0c\u7acb\u5373\u8df3\u8f6c\u72b6\u6001\u5230\u201c\u68c0\u67e5\u84dd\u7259\u5f00\u5173\u72b6\u6001\u201d======");
                changeState(ConnectState.CheckingBluetoothStatus);
            }
        }
    }

    @Override
    public void run() {
        if (suppressed) {
            //  在执行某些耗时耗资源的任务时，不希望timerEvent来打扰，就直接返回
            Log.d("DalbenorLog", "\u5728\u6267\u884c\u67d0\u4e9b\u8017\u65f6\u8017\u8d44\u6e90\u7684\u4efb\u52a1\u65f6\uff0c\u4e0d\u5e0c\u671btimerEvent\u6765\u6253\u6270\uff0c\u5c31\u76f4\u63a5\u8fd4\u56de\n");
            return;
        }

        long stateMillis = stateElapsed * 50;
        long totalMillis = tickCount * 50;

        // 每隔500ms，轮流对一个已连接的tag读一次RSSI
        if (rssiPolling && (totalMillis % 500) == 0) {
            // Counted ticks divisible by 10 trigger this, so with three connected devices each is
            // read about every 1500 ms.
            String addr = nextAddress();
            if (BleFacade.isConnected(addr) == true) {
                BleDevice d = manager.getTag(addr);
                if (d != null && d.gatt != null) {
                    d.gatt.readRemoteRssi();
                    Log.d("DalbenorLog", "readRemoteRssi:" + d.address);
                }
            }
        }

        if(currentState == ConnectState.CheckingBluetoothStatus){
            // stateMillis is 0 on entry, and each branch below returns before it can grow, so this
            // check runs on every tick the state lasts.
            if((stateMillis%20000) == 0)
            {
                // 周期是20000ms
                BluetoothAdapter adapter = manager.adapter;
                if(adapter != null){
                    if (adapter.isEnabled()) {
                        changeState(ConnectState.Scanning);
                        tickCount++;
                        return;
                    }else{
                        // Asks the adapter to turn on, then waits in TurningOnBluetooth for it to
                        // report enabled.
                        manager.adapter.enable();
                        Log.d("DalbenorLog", "\u84dd\u7259\u6ca1\u5f00\uff0c\u73b0\u5728\u6253\u5f00\u5b83\u3002\u3002\u3002\n");
                        changeState(ConnectState.TurningOnBluetooth);
                        tickCount++;
                        return;
                    }
                }else{
                    Log.d("DalbenorLog", "\u3010\u5f02\u5e38\u3011_bt._adapter\u662fNULL");
                    // No tick is counted, so stateMillis stays 0 and the adapter is looked up
                    // again on the next tick.
                    return;
                }
            }

        }else if (currentState == ConnectState.TurningOnBluetooth) {
            // The adapter is polled every 10 ticks. start() enters here directly, while later
            // cycles reach this state only after the adapter had to be enabled.
            if (stateMillis % 500 == 0)// 周期是500ms
            {
                BluetoothAdapter adapter = manager.adapter;
                if (adapter != null && adapter.isEnabled() == true) {
                    Log.d("DalbenorLog", "bluetooth is ... ON ...");
                    changeState(ConnectState.AddingServiceToMobileGatt);
                    tickCount++;
                    return;
                }
            }
        } else if (currentState == ConnectState.AddingServiceToMobileGatt) {
            if (stateMillis == 0) {
                // Runs once on the state's first tick; Scanning follows whether or not setup
                // succeeded.
                boolean added = manager.setupGattServer();
                if(added){
                    Log.d("DalbenorLog", "\u624b\u673a\u6dfb\u52a0\u670d\u52a1\u5230gatt\u3002\u3002\u3002\u6210\u529f\u3002\u3002\u3002");
                } else {
                    Log.d("DalbenorLog", "\u624b\u673a\u6dfb\u52a0\u670d\u52a1\u5230gatt\u3002\u3002\u3002\u5931\u8d25 \uff01\uff01\uff01");
                }
                changeState(ConnectState.Scanning);
                tickCount++;
                return;
            }
        } else if (currentState == ConnectState.Scanning) {
            // At the initial value of 0, each pass moves straight to Connecting without scanning.
            if (scanRemaining <= 0 && scanRemaining != -1) {
                // 剩余扫描时间为0，不再扫描，立刻进入connect环节
                if(manager.isScanning()) {
                    manager.stopScan();
                    Log.d("DalbenorLog", "<======\u4e0a\u5c42\u6ca1\u8981\u626b\u63cf\uff0c\u505c\u6b62\u626b\u63cf");
                }
                changeState(ConnectState.Connecting);
                tickCount++;
                return;
            }

            if (!manager.isScanning()) {
                manager.startScan();
                Log.d("DalbenorLog", "\u542f\u52a8\u626b\u63cf=====>");
            }
            // The budget shrinks by 50 ms per scanning tick and clamps at 0: 120 becomes 70, then
            // 20, then 0, and the next tick leaves for Connecting.
            if(scanRemaining > 0){
                scanRemaining -= 50;

                if(scanRemaining < 0){
                    scanRemaining = 0;// 外层timeout时间到
                }
            }


            // With defaults, a pass scans for 3000 ms and is stopped on the tick at stateElapsed
            // 60. If intervalMillis is zero or below, only scanRemaining ends the scan.
            if (intervalMillis > 0 && stateMillis >= scanDuration) {
                if(manager.isScanning()) {
                    manager.stopScan();
                    Log.d("DalbenorLog", "<======\u505c\u6b62\u626b\u63cf");
                }
                changeState(ConnectState.Connecting);// 进入连接tag状态
                tickCount++;
                return;
            }
        } else if (currentState == ConnectState.Connecting) {
            // Connecting lasts one tick but blocks the timer thread for 200 ms per connectable
            // device. A fixed-rate Timer then runs the delayed ticks back to back.
            suppressed = true;
            Log.d("DalbenorLog", "\u5728\u6267\u884c\u8fde\u63a5\u591a\u4e2atag\u7684\u8fc7\u7a0b\u4e2d\uff0c\u4e0d\u9700\u8981timerEvent\u6765\u6253\u6270\n");
            for (BleDevice d : manager.registry.getConnectable() ) {
                manager.connectTag(d.address);
                Log.d("DalbenorLog", "\u8fde\u63a5Tag\uff1a" + d.address);
                //连接完一个tag，休眠200ms
                try {
                    Log.d("DalbenorLog", "\u8fde\u63a5Tag\u65f6\u4f11\u7720200ms\uff1a");
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            suppressed = false;
            Log.d("DalbenorLog", "\u73b0\u5728\u5df2\u7ecf\u8fde\u63a5\u5b8c\u591a\u4e2atag\u4e86\uff0c\u9000\u51fa\u514d\u6253\u6270\u6a21\u5f0f\n");
            changeState(ConnectState.SendingData);// 进入发送消息状态
            tickCount++;
            return;
        } else if (currentState == ConnectState.SendingData) {
            // Sending lasts at most 500 ms, then the cycle returns to Scanning, skipping the pause
            // and the adapter check.
            if (stateMillis >= 500) {
                // 一个周期结束，跳到下一个状态
                changeState(ConnectState.Scanning);
                tickCount++;
                Log.d("DalbenorLog", "\u53d1\u9001\u5468\u671f\u7ed3\u675f\uff0c\u5207\u6362\u5230\u4e0b\u4e00\u4e2a\u72b6\u6001\n");
                return;
            }
            // totalMillis is always a multiple of 50, so this holds on every counted tick and at
            // most one message goes out per tick.
            if (totalMillis % 50 == 0) {
                // 每个50ms，有个send task就发送
                TagMessage msg = MessageQueue.getInstance().current();
                if (msg != null) {
                    boolean isConnected = BleFacade.isConnected(msg.name);
                    // Only a sent message is removed; otherwise current() is asked again on the
                    // next tick.
                    if (isConnected) {
                        manager.sendBytesToTag(msg.name, msg.data);

                        MessageQueue.getInstance().removeCurrent();
                        Log.d("DalbenorLog", "\u53d1\u9001\u6570\u636e\uff1a" + msg.toString() );
                    }
                }
            }

            // 这个if,一旦发完所有要发的数据，直接跳出接着下一个状态
            if (MessageQueue.getInstance().size() == 0)
                if(scanRemaining != -1
                        && scanRemaining <= 0) {
                    //如果剩余扫描时间为0，在SendState结束时，就不再扫描，直接跳到"CheckingBluetoothStatus" state
                    changeState(ConnectState.CheckingBluetoothStatus);
                    tickCount++;
                    return;
                }else {
                    // When the queue empties and scan budget remains or is unlimited (-1), the
                    // cycle pauses for intervalMillis before the next adapter check.
                    changeState(ConnectState.ScanningInterval);
                    tickCount++;
                    Log.d("DalbenorLog", "\u6ca1\u6709\u53d1\u9001\u4efb\u52a1\uff0c\u76f4\u63a5\u8df3\u5230\u4e0b\u4e00\u4e2a\u72b6\u6001: \u626b\u63cf\u95f4\u9694");
                    return;
                }
        } else if (currentState == ConnectState.ScanningInterval) {
            if (stateMillis >= intervalMillis) {
                changeState(ConnectState.CheckingBluetoothStatus);
                tickCount++;
                return;
            }
        }

        // Only ticks that stay in the same state reach here; transitions count a tick but restart
        // stateElapsed at 0.
        ++stateElapsed;
        ++tickCount;
        return;
    }
}
