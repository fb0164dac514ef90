/*
 * Tests UartServices under Robolectric by binding it, listening for its connect, disconnect and
 * data broadcasts, and then driving initialize, reconnect, sendInfo and disconnect while shadow
 * devices play the robots. Most tests follow one path: scan feeds fake devices to the adapter's LE
 * scan callback, each device's interceptor adds the UART service and may report the connection
 * from a background thread, and await idles the main looper until the expected broadcasts or GATT
 * states appear. The received list is shared state that only the receiver fills, so it is read
 * after idling. Teardown unregisters the receiver and stops the service's worker thread through
 * reflection.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the service as an app does. Robolectric's Bluetooth shadows play the robots: each answers
 * connectGatt a moment later on a thread of its own, as a phone's stack does.
 */
@RunWith(RobolectricTestRunner.class)
public class UartServicesTest {
    /**
     * NAMES and ADDRESSES are parallel: robot(i) pairs the name and address at index i, and
     * sendInfo's index picks the robot at that position.
     */
    private static final String[] NAMES = {"robotA", "robotB"};
    private static final String[] ADDRESSES = {"00:11:22:33:44:01", "00:11:22:33:44:02"};
    private static final byte[] BYTES = {1, 2, 3};

    /**
     * The receiver adds to this list on the main looper, so a test must idle that looper before
     * counting. Await does this.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<UartServices> controller;
    private UartServices service;
    private BluetoothAdapter adapter;

    @Before
    public void bind() {
        // Only create() runs here. Calling onBind directly hands back the LocalBinder, and
        // controller.unbind() later drives the unbind path that Job 1 tests.
        controller = Robolectric.buildService(UartServices.class).create();
        service = ((UartServices.LocalBinder) controller.get().onBind(new Intent())).getServices();
        adapter = ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Only the three SingleUart actions are registered, so count() and broadcasts() can filter
        // on the action string alone.
        IntentFilter filter = new IntentFilter(SingleUart.ACTION_CONNECTED);
        filter.addAction(SingleUart.ACTION_DISCONNECTED);
        filter.addAction(SingleUart.ACTION_DATA_AVAILABLE);
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
    }

    @After
    public void stopWorker() throws Exception {
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        // The worker is private and read by reflection, so this name must match the field in
        // UartServices or every teardown fails. If the worker ignores the interrupt, the join
        // gives up after 5 s without failing the test.
        Field field = UartServices.class.getDeclaredField("workerThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(service);
        worker.interrupt();
        worker.join(5000);
    }

    // Job 1
    @Test
    public void unbindDisconnectsAndClosesEachRobot() throws Exception {
        assertSame(controller.get(), service);
        ShadowBluetoothGatt gatt = gatt(connect(NAMES[0])[0]);

        controller.unbind();

        // Unbind must drop the link within 5 s and close the GATT within 30 s. One robot yields
        // two DISCONNECTED broadcasts, one for the drop and one for the close.
        await(() -> !gatt.isConnected(), 5);
        await(gatt::isClosed, 30);
        await(() -> count(SingleUart.ACTION_DISCONNECTED) == 2, 5);
    }

    // Job 1: the worker also stops while it waits for an answer
    @Test
    public void unbindStopsTheWorkerWhileARequestWaits() throws Exception {
        service.initialize(new String[] {NAMES[0]});
        // This robot never reports its connection, so the two requests queued behind the connect
        // stay waiting.
        BluetoothDevice robot = robot(0, false);
        scan(robot);
        await(() -> gattCount(robot) == 1 && service.uartRequestQueue.size() == 2, 5);

        controller.unbind();

        // The queue still holds 2 after 1.5 s, which shows the stopped worker takes nothing more.
        Thread.sleep(1500);
        assertEquals("DISCOVER and TX_NOTIFICATION stay queued", 2, service.uartRequestQueue.size());
        ShadowBluetoothGatt gatt = gatt(robot);
        // the robot answers the teardown's disconnect
        await(() -> {
            // Each round stands in for the robot's answer until teardown has closed the GATT.
            service.notifyResponse();
            return gatt.isClosed();
        }, 10);
    }

    // Job 2
    @Test
    public void initializeMakesOneLinkPerNameAndStartsTheWorker() throws Exception {
        service.initialize(NAMES);
        // No robot is scanned here, yet the queue must still drain, so the worker runs from
        // initialize alone.
        service.sendInfo(0, BYTES);
        await(() -> service.uartRequestQueue.isEmpty(), 5);

        service.disconnect();
        // Even without a connection, disconnect sends one DISCONNECTED per name.
        await(() -> count(SingleUart.ACTION_DISCONNECTED) == NAMES.length, 5);
    }

    // Job 3, and the scan stopping as soon as all names are found
    @Test
    public void reconnectConnectsDiscoversAndEnablesTxNotification() throws Exception {
        for (BluetoothDevice robot : connect(NAMES)) {
            ShadowBluetoothGatt gatt = gatt(robot);
            // The last write is the CCCD value that enables notifications, so connect, discovery
            // and the descriptor write all ran, in that order.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
        }
        assertEquals(NAMES.length, count(SingleUart.ACTION_CONNECTED));
    }

    // Job 4
    @Test
    public void sendInfoWritesToTheRxOfTheRobotAtThatIndex() throws Exception {
        BluetoothDevice[] robots = connect(NAMES);
        service.sendInfo(1, BYTES);
        await(() -> Arrays.equals(BYTES, gatt(robots[1]).getLatestWrittenBytes()), 5);
        // Robot 0's last write is still the notification value, so index 1 reached only the second
        // robot.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                gatt(robots[0]).getLatestWrittenBytes());
    }

    // Job 4: a GATT runs one write at a time, so the next waits for the robot to answer the last
    @Test
    public void sendInfoWaitsForTheRobotToAnswerEachWrite() throws Exception {
        BluetoothGatt gatt = shadowOf(connect(NAMES[0])[0]).getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // An empty callback keeps the shadow's write completion from reaching the service, so the
        // first write stays unanswered.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        byte[] next = {4, 5};
        service.sendInfo(0, BYTES);
        service.sendInfo(0, next);
        await(() -> Arrays.equals(BYTES, shadowOf(gatt).getLatestWrittenBytes()), 5);
        // BYTES is still the latest write after 1.5 s, which shows the second write is held back.
        Thread.sleep(1500);
        assertArrayEquals(BYTES, shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(gatt).setGattCallback(callback);
        // Status 0 is BluetoothGatt.GATT_SUCCESS. Replaying the answer on the saved callback
        // releases the queued write.
        callback.onCharacteristicWrite(gatt,
                gatt.getService(SingleUart.RX_SERVICE_UUID).getCharacteristic(SingleUart.RX_CHAR_UUID), 0);
        await(() -> Arrays.equals(next, shadowOf(gatt).getLatestWrittenBytes()), 5);
    }

    // Job 5, and only the TX value being attached
    @Test
    public void notificationsBecomeDataAvailableBroadcasts() throws Exception {
        BluetoothGatt gatt = shadowOf(connect(NAMES)[0]).getBluetoothGatts().get(0);
        BluetoothGattService uart = gatt.getService(SingleUart.RX_SERVICE_UUID);
        BluetoothGattCharacteristic tx = uart.getCharacteristic(SingleUart.TX_CHAR_UUID);
        BluetoothGattCharacteristic rx = uart.getCharacteristic(SingleUart.RX_CHAR_UUID);
        // Both characteristics get equal values, so any difference in EXTRA_DATA comes only from
        // which characteristic changed.
        tx.setValue(BYTES);
        rx.setValue(BYTES);

        // These callbacks run on the test thread, and their broadcasts arrive through the main
        // looper, so the test waits with await.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, BYTES);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, BYTES);

        await(() -> count(SingleUart.ACTION_DATA_AVAILABLE) == 2, 5);
        List<Intent> data = broadcasts(SingleUart.ACTION_DATA_AVAILABLE);
        assertArrayEquals(BYTES, data.get(0).getByteArrayExtra(SingleUart.EXTRA_DATA));
        // An RX change still broadcasts DATA_AVAILABLE, but without data attached.
        assertNull(data.get(1).getByteArrayExtra(SingleUart.EXTRA_DATA));
    }

    // Job 6
    @Test
    public void disconnectClosesEveryRobot() throws Exception {
        BluetoothDevice[] robots = connect(NAMES);
        // Clearing first leaves only the broadcasts from disconnect in the count.
        received.clear();

        service.disconnect();

        for (BluetoothDevice robot : robots) {
            // This is checked with no waiting, so every GATT must be closed by the time disconnect
            // returns.
            assertTrue(gatt(robot).isClosed());
        }
        // each robot drops the link, then is closed
        await(() -> count(SingleUart.ACTION_DISCONNECTED) == 2 * NAMES.length, 5);
    }

    // The scan keeps the first address of each wanted name, ignores the rest, and stops after 5 s
    @Test
    public void scanKeepsTheFirstAddressOfEachWantedName() throws Exception {
        service.initialize(NAMES);
        // The devices are an unnamed one, one with an unwanted name, and a second device carrying
        // NAMES[0]. The second is scanned after robot, so robot's address is the first seen for
        // that name.
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:10");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:11");
        shadowOf(other).setName("other");
        BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:12");
        shadowOf(second).setName(NAMES[0]);
        BluetoothDevice robot = robot(0, true);
        scan(unnamed, other, robot, second);

        assertFalse("still scanning for " + NAMES[1], shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Moving the main looper's clock ahead 5 s runs the scan's timeout, which ends the scan
        // even though NAMES[1] was never seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        await(() -> count(SingleUart.ACTION_CONNECTED) == 1, 10);
        assertEquals(1, gattCount(robot));
        // No GATT is ever opened on the ignored devices.
        assertEquals(0, gattCount(unnamed) + gattCount(other) + gattCount(second));
    }

    // sendInfo ignores an index past the names, and a robot that dropped the link gets nothing
    // until reconnect() brings it back on its open GATT
    @Test
    public void aDroppedRobotGetsNothingAndReconnectsOnItsOpenGatt() throws Exception {
        BluetoothDevice[] robots = connect(NAMES);
        // Only robot 1 drops its link. Robot 0 stays connected.
        gatt(robots[1]).notifyDisconnection(ADDRESSES[1]);
        await(() -> count(SingleUart.ACTION_DISCONNECTED) == 1, 5);

        // Index 2 is one past the last name, so nothing is queued, and this is checked at once.
        service.sendInfo(NAMES.length, BYTES);
        assertTrue(service.uartRequestQueue.isEmpty());
        service.sendInfo(1, BYTES);
        await(() -> service.uartRequestQueue.isEmpty(), 5);
        // The 100 ms pause lets the worker finish with the request it took. The last write staying
        // the notification value shows the dropped robot got nothing.
        Thread.sleep(100);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                gatt(robots[1]).getLatestWrittenBytes());

        service.reconnect();

        // The count reaches 3: two first connections plus robot 1's return. One GATT for robot 1
        // shows the open one was reused.
        await(() -> count(SingleUart.ACTION_CONNECTED) == NAMES.length + 1, 10);
        assertEquals(1, gattCount(robots[1]));
    }

    // A CONNECT with no answer closes its robot; once every address is known, reconnect queues
    // without scanning, and a new GATT is built
    @Test
    public void aConnectWithNoAnswerClosesTheRobotAndTheNextReconnectBuildsANewGatt() throws Exception {
        service.initialize(new String[] {NAMES[0]});
        BluetoothDevice robot = robot(0, false);
        scan(robot);
        // The test allows 30 s for the unanswered CONNECT to end in a closed GATT.
        await(() -> gatt(robot) != null && gatt(robot).isClosed(), 30);
        assertTrue(count(SingleUart.ACTION_DISCONNECTED) >= 1);

        // The same device gets an interceptor that answers, so the next connectGatt succeeds. The
        // return value is the same device, so it is not kept.
        robot(0, true);
        service.reconnect();
        // The address is already known, so reconnect registers no scan callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        await(() -> count(SingleUart.ACTION_CONNECTED) == 1, 10);
        // The device now holds 2 GATTs: the closed one and the new one.
        assertEquals(2, gattCount(robot));
    }

    /** Initializes the service with the names, scans their robots and waits for their TX notification. */
    private BluetoothDevice[] connect(String... names) throws Exception {
        service.initialize(names);
        BluetoothDevice[] robots = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            robots[i] = robot(i, true);
        }
        scan(robots);
        // This is checked without waiting, so the scan must stop as soon as the last name is seen.
        assertTrue("the scan stops once all are found", shadowOf(adapter).getLeScanCallbacks().isEmpty());
        await(() -> {
            for (BluetoothDevice robot : robots) {
                // A non-null latest write means the TX notification descriptor was written. A null
                // gatt means connectGatt has not yet run.
                if (gatt(robot) == null || gatt(robot).getLatestWrittenBytes() == null) {
                    return false;
                }
            }
            return true;
        }, 15);
        return robots;
    }

    /** A robot with the UART service; when it answers, it reports the connection a moment later. */
    private BluetoothDevice robot(int index, boolean answers) {
        BluetoothDevice robot = adapter.getRemoteDevice(ADDRESSES[index]);
        shadowOf(robot).setName(NAMES[index]);
        // The interceptor builds the UART service on the GATT it is given: RX can be written, and
        // TX notifies and carries the CCCD that the service writes.
        shadowOf(robot).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService uart = new BluetoothGattService(SingleUart.RX_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uart.addCharacteristic(new BluetoothGattCharacteristic(SingleUart.RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(SingleUart.TX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(SingleUart.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(tx);
            shadowOf(gatt).addDiscoverableService(uart);
            shadowOf(gatt).allowCharacteristicNotification(tx);
            if (answers) {
                // Reporting the connection 200 ms later on its own thread lets connectGatt return
                // first. An interrupt ends the thread without any report.
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    shadowOf(gatt).notifyConnection(ADDRESSES[index]);
                }).start();
            }
        });
        return robot;
    }

    private int gattCount(BluetoothDevice robot) {
        return shadowOf(robot).getBluetoothGatts().size();
    }

    /** The robot's first GATT, or null before connectGatt. */
    private ShadowBluetoothGatt gatt(BluetoothDevice robot) {
        List<BluetoothGatt> gatts = shadowOf(robot).getBluetoothGatts();
        // Only the first GATT is returned, so after a rebuild it is the old, closed one.
        return gatts.isEmpty() ? null : shadowOf(gatts.get(0));
    }

    private void scan(BluetoothDevice... seen) {
        // Reconnect starts the scan, and the scan's single callback then receives every device.
        service.reconnect();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        for (BluetoothDevice device : seen) {
            // The scan record is empty, so matching must rest on the device's name and address.
            callback.onLeScan(device, -60, new byte[0]);
        }
        // Idling runs whatever the scan results posted to the main looper before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                broadcasts.add(intent);
            }
        }
        return broadcasts;
    }

    private int count(String action) {
        return broadcasts(action).size();
    }

    /** Idles the main looper, where local broadcasts arrive, until done or the seconds run out. */
    private void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // Wall-clock time is used, not looper time, because robots answer on real threads.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Done is checked before the deadline, so a condition met on the last round still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
