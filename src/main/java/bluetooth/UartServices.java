/*
 * Bound service that drives several named BLE UART devices, one SingleUart each, and runs their
 * GATT operations one at a time. initialize builds the SingleUart objects and starts a worker
 * thread; reconnect scans to map device names to addresses, and stopScanning then queues CONNECT,
 * DISCOVER and TX_NOTIFICATION requests for unconnected devices, while sendInfo queues writes. The
 * worker clears the shared volatile response flag, starts an operation and polls until a GATT
 * callback sets the flag again through notifyResponse. If no callback arrives in time, it closes
 * that device. onUnbind stops the worker and starts a thread that disconnects and closes every
 * device.
 */
package bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class UartServices extends Service {
    public final static String TAG = "UartServices";
    /**
     * Request kinds the worker thread understands; any other string starts nothing and just waits.
     */
    public final static String CONNECT = "UART_CONNECT";
    public final static String DISCOVER = "UART_SERVICES_DISCOVERY";
    public final static String TX_NOTIFICATION = "UART_TX_NOTIFICATION";
    public final static String SEND_INFO = "UART_SEND_INFO";
    /**
     * Milliseconds before the scheduled stopScanning ends a scan that has not found every device.
     */
    private static final long SCAN_PERIOD = 5000;

    /**
     * Set in the constructor; SingleUart's connection callback locks on it.
     */
    public static UartServices singleton;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Wanted names in the order passed to initialize; sendInfo uses positions in this list.
     */
    private List<String> deviceNames;
    private Map<String, SingleUart> serviceMap = new HashMap<>();
    /**
     * Maps name to address. The scan callback writes it while stopScanning and the worker read it.
     * Entries are never removed, so once every name is present startScanning stops at once without
     * scanning.
     */
    private Map<String, String> addressMap = new ConcurrentHashMap<>();
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructed
     * the service.
     */
    Handler mHandler = new Handler();
    private List<ServiceConnection> connList = new ArrayList<>();

    // Records the address of every wanted device and stops scanning once all are found
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            // Only the first sighting of each wanted name is recorded. For example, with names A
            // and B, finding B after A makes the size 2 == 2 and ends the scan early.
            if (deviceNames.contains(name) && !addressMap.keySet().contains(name)) {
                Log.i(TAG, "find " + name + " address:" + device.getAddress());
                addressMap.put(name, device.getAddress());
                if (addressMap.size() == deviceNames.size()) {
                    Log.i(TAG, "found all the devices");
                    // stopScanning is posted to mHandler rather than called from the scan
                    // callback's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopScanning();
                        }
                    });
                }
            }
        }
    };

    /**
     * FIFO queue filled by stopScanning and sendInfo and drained only by the worker.
     */
    Queue<UartRequest> uartRequestQueue = new LinkedBlockingDeque<>();
    // false while a request is waiting for a GATT callback
    private volatile boolean response = true;

    // Executes queued requests one after another, waiting for each to be answered
    private Thread workerThread = new Thread() {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // poll does not block; on an empty queue it returns null and the loop goes
                    // round again.
                    UartRequest request = uartRequestQueue.poll();
                    if (request != null) {
                        synchronized (this) {
                            String deviceName = request.getDeviceName();
                            try {
                                String requestString = request.getRequest();
                                // Each request clears response and waits for its GATT callback,
                                // as a GATT runs one operation at a time. A SEND_INFO to a
                                // disconnected device does not wait.
                                if (requestString.equals(CONNECT)) {
                                    if (addressMap.containsKey(deviceName)) {
                                        response = false;
                                        serviceMap.get(deviceName).connect(addressMap.get(deviceName));
                                    } else {
                                        Log.e(TAG, "Cannot connect to device " + deviceName + ": no address");
                                    }
                                } else if (requestString.equals(DISCOVER)) {
                                    response = false;
                                    serviceMap.get(deviceName).discoverServices();
                                } else if (requestString.equals(TX_NOTIFICATION)) {
                                    response = false;
                                    serviceMap.get(deviceName).enableTXNotification();
                                } else if (requestString.equals(SEND_INFO)) {
                                    // Starts true so that a write to a disconnected device is
                                    // skipped and waitForResponse returns at once.
                                    response = true;
                                    if (serviceMap.get(deviceName).isConnected()) {
                                        response = false;
                                        serviceMap.get(deviceName).writeRXCharacteristic(request.getInfo());
                                    } else {
                                        Log.w(TAG, "device is disconnected, cannot send info");
                                    }
                                }
                                // On timeout the device is closed, which broadcasts
                                // ACTION_DISCONNECTED and drops its GATT object, and the flag is
                                // reset so the next request starts its own wait.
                                if (!waitForResponse()) {
                                    Log.w(TAG, "no response, trying to close");
                                    serviceMap.get(deviceName).close();
                                    response = true;
                                }
                            } catch (InterruptedException ex) {
                                // onUnbind interrupts the wait: stop the worker
                                throw ex;
                            } catch (Exception ex) {
                                // Any other failure skips the request and closes that device.
                                Log.e(TAG, "skip request because of exception", ex);
                                serviceMap.get(deviceName).close();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Leaving the loop ends the worker for good; nothing restarts it.
                Log.e(TAG, "worker thread stop", ex);
            }
        }
    };

    /**
     * Disconnects each device in turn, waits for the state callback of a connected one, then closes
     * it.
     */
    private Thread terminateThread = new Thread() {
        @Override
        public void run() {
            Log.i(TAG, "close all connections");
            try {
                for (SingleUart service : serviceMap.values()) {
                    // An unconnected device starts with response true and is closed without
                    // waiting. A connected one waits for the state callback that its disconnect
                    // triggers, or for the timeout.
                    response = !service.isConnected();
                    service.disconnect();
                    waitForResponse();
                    service.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public UartServices() {
        singleton = this;
    }

    public class LocalBinder extends Binder {
        public UartServices getServices() {
            return UartServices.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The interrupt either ends the worker's loop check or breaks its sleep in waitForResponse
        // with InterruptedException, which is rethrown to the outer catch.
        workerThread.interrupt();
        terminateThread.start();
        return super.onUnbind(intent);
    }

    // Polls once a second, giving up after about 20 seconds
    private boolean waitForResponse() throws InterruptedException {
        // The flag is checked only after each one-second sleep, and the break comes on the 21st
        // sleep, when count was 20. A wait with no callback therefore lasts about 21 s, and the
        // result is false.
        int count = 0;
        while (!response) {
            Thread.sleep(1000);
            if (count++ == 20) {
                break;
            }
        }
        return response;
    }

    public void notifyResponse() {
        // Every SingleUart shares this single flag, so a callback from any device ends the current
        // wait.
        response = true;
    }

    /**
     * Must precede reconnect and sendInfo, which read deviceNames; it starts the worker, so
     * calling it a second time starts an already started Thread.
     */
    public void initialize(String[] deviceNames) {
        this.deviceNames = Arrays.asList(deviceNames);
        for (String deviceName : deviceNames) {
            SingleUart uart = new SingleUart(this, deviceName);
            serviceMap.put(deviceName, uart);
            uart.initialize();
        }
        workerThread.start();
    }

    public void reconnect() {
        // A scan already running is left alone.
        if (!mScanning) {
            startScanning();
        }
    }

    private void startScanning() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // mScanning is set before the check because stopScanning does nothing unless it is true;
        // with all addresses known, it then runs at once and queues the pending connections.
        mScanning = true;
        if (addressMap.size() == deviceNames.size()) {
            stopScanning();
        } else {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanning();
                }
            }, SCAN_PERIOD);
        }
    }

    private void stopScanning() {
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // add waiting connection request to queue
            synchronized (this) {
                for (String deviceName : addressMap.keySet()) {
                    if (!serviceMap.get(deviceName).isConnected()) {
                        uartRequestQueue.offer(new UartRequest(CONNECT, deviceName, null));
                    }
                }
                for (String deviceName : addressMap.keySet()) {
                    if (!serviceMap.get(deviceName).isConnected()) {
                        uartRequestQueue.offer(new UartRequest(DISCOVER, deviceName, null));
                    }
                }
                for (String deviceName : addressMap.keySet()) {
                    if (!serviceMap.get(deviceName).isConnected()) {
                        uartRequestQueue.offer(new UartRequest(TX_NOTIFICATION, deviceName, null));
                    }
                }
            }
        }
    }

    public void sendInfo(int index, byte[] info) {
        // Indexes at or above the number of names are dropped without a message.
        if (index < deviceNames.size()) {
            uartRequestQueue.offer(new UartRequest(SEND_INFO, deviceNames.get(index), info));
        }
    }

    public void disconnect() {
        // Runs on the caller's thread outside the queue and does not wait for callbacks; close
        // broadcasts ACTION_DISCONNECTED for each device.
        for (SingleUart uart : serviceMap.values()) {
            uart.disconnect();
            uart.close();
        }
    }

    /**
     * One queued operation; info is used only by SEND_INFO and is null for the other kinds.
     */
    class UartRequest {
        String request;
        String deviceName;
        byte[] info;

        public UartRequest(String request, String deviceName, byte[] info) {
            this.request = request;
            this.deviceName = deviceName;
            this.info = info;
        }

        public String getRequest() {
            return request;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public byte[] getInfo() {
            return info;
        }
    }
}
