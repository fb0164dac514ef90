/*
 * Wraps one BLE GATT link to a named device on behalf of UartServices. connect opens or reuses a
 * GATT client, and discoverServices, enableTXNotification and writeRXCharacteristic each start one
 * asynchronous GATT operation. The callback object ends each operation by calling
 * uartServices.notifyResponse(), which the owning service's worker thread waits on. Connection
 * changes and incoming notifications go out as local broadcast intents, with TX bytes under
 * EXTRA_DATA. initialize must run before connect, and connect before the other operations, because
 * they dereference the adapter and GATT object those calls set.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

public class SingleUart {

    /**
     * Action names for the local broadcasts; only ACTION_DATA_AVAILABLE can carry bytes, under
     * EXTRA_DATA.
     */
    public final static String ACTION_CONNECTED = "CONNECTED";
    public final static String ACTION_DISCONNECTED = "DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "SINGLE_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "EXTRA_DATA";
    public final static String TAG = "SingleUart";

    /**
     * The peripheral sends notifications on TX_CHAR_UUID and receives writes on RX_CHAR_UUID, both
     * inside RX_SERVICE_UUID; CCCD is the descriptor written to switch notifications on.
     */
    public static final UUID RX_SERVICE_UUID  = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID        = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID        = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The owning service: the Context for system services, broadcasts and connectGatt, and the
     * receiver of notifyResponse after each GATT callback.
     */
    private UartServices uartServices;
    private String deviceName;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set together in connect and cleared together in close; a matching address with a live GATT
     * object lets connect reuse that object.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds one of the STATE_ constants below; isConnected is true only for STATE_CONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public SingleUart(UartServices uartServices, String deviceName) {
        this.uartServices = uartServices;
        this.deviceName = deviceName;
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(uartServices).sendBroadcast(intent);
    }

    /**
     * The extra is attached only for the TX characteristic, so a notification from any other
     * characteristic is broadcast without data.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }

        LocalBroadcastManager.getInstance(uartServices).sendBroadcast(intent);
    }

    /**
     * Stores the adapter that connect uses; calling connect before this dereferences a null
     * adapter.
     */
    public void initialize() {
        mBluetoothManager = (BluetoothManager) uartServices.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    /**
     * If the same address was used before and its GATT object has not been closed, that object is
     * reconnected; otherwise a new GATT client is created. Either way the state becomes CONNECTED
     * only later, in onConnectionStateChange.
     */
    public void connect(String  address) {
        // For example, after disconnect() without close() the GATT object and address survive, so
        // reconnecting to the same address takes this path; after close() the address is null and
        // a new client is built.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection." + address);
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
            }
            return;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect." + address);
        } else {
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            mBluetoothGatt = device.connectGatt(uartServices, false, mGattCallback);
            Log.i(TAG, "Trying to create a new connection." + address);
            // Recorded so the reuse check at the top matches the next connect to this address.
            mBluetoothDeviceAddress = address;
            mConnectionState = STATE_CONNECTING;
        }
    }

    /**
     * discoverServices only reports whether discovery started, and that result is just logged;
     * completion arrives in onServicesDiscovered.
     */
    public void discoverServices() {
        Log.i(TAG, "Attempting to start service discovery:" +
                mBluetoothGatt.discoverServices() + deviceName);
    }

    /**
     * Enable TXNotification
     */
    public void enableTXNotification() {
        // Two steps are needed: the local flag routes notifications to onCharacteristicChanged,
        // and the descriptor write asks the peripheral to send them. If either early return is
        // taken, no GATT operation starts and no callback will call notifyResponse.
        Log.i(TAG, "enable TX Notification" + deviceName);
        // first call setCharacteristicNotification to enable notification
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            Log.e(TAG, "Rx service not found!" + deviceName);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            Log.e(TAG, "Tx charateristic not found!");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(TxChar,true);
        // Next update the 0x2902 descriptor
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The write completes asynchronously. The worker waits for onDescriptorWrite.
        mBluetoothGatt.writeDescriptor(descriptor);

    }

    /**
     * Sets the bytes and queues the write; the returned status is only logged, and
     * onCharacteristicWrite ends the worker's wait.
     */
    public void writeRXCharacteristic(byte[] value)
    {
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            Log.e(TAG, "Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }
        RxChar.setValue(value);
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

        Log.i(TAG, "write TXchar - status=" + status);
    }

    /**
     * Requests the link to drop but keeps the GATT object, so connect can still reuse it; the
     * state change arrives through the callback.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Broadcasts ACTION_DISCONNECTED even when no GATT exists, and clears the address so the next
     * connect creates a new client.
     */
    public void close() {
        mConnectionState = STATE_DISCONNECTED;
        broadcastUpdate(ACTION_DISCONNECTED);
        if (mBluetoothGatt != null) {
            Log.w(TAG, "mBluetoothGatt closed");
            mBluetoothDeviceAddress = null;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Locks UartServices.singleton, the object whose monitor stopScanning holds while it reads
        // isConnected, so the state cannot change halfway through queuing requests.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (UartServices.singleton) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = STATE_CONNECTED;
                    Log.i(TAG, "Connected to GATT server." + deviceName);
                    broadcastUpdate(ACTION_CONNECTED);
        
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectionState = STATE_DISCONNECTED;
                    Log.w(TAG, "Disconnected from GATT server." + deviceName);
                    broadcastUpdate(ACTION_DISCONNECTED);
                }
                // Called for every new state, so a CONNECT wait ends on a failed connection as
                // well as a successful one, and a disconnect wait ends when the link drops.
                uartServices.notifyResponse();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status only changes the log message; notifyResponse runs either way, so a failed
            // discovery does not hold the worker until its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "services discovered:" + deviceName);
            }
            else {
                Log.w(TAG, "onServicesDiscovered received: " + status + deviceName);
            }
            uartServices.notifyResponse();
        }

        // No read is ever issued here, so nothing waits on this callback.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Ends the wait of a SEND_INFO request.
            uartServices.notifyResponse();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // Ends the wait of a TX_NOTIFICATION request.
            uartServices.notifyResponse();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, characteristic.toString());
            // Notifications arrive independently of the request queue, so they are broadcast
            // without calling notifyResponse.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };
}
