/*
 * Starts a BLE scan as soon as it is built and, for each scan result, takes the manufacturer data
 * under the APPLE company id and checks its length and two-byte prefix. It then reads a UUID, a
 * major and a minor from that data and looks the triple up in the current BEConfig graph. Each
 * match is posted as a BEACON_DETECTED event on Path.BEACON. onDestroy stops the scan with the
 * same callback object that the constructor started it with.
 */
package com.belsatra.sdk.beacon;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.belsatra.sdk.config.BEConfig;
import com.belsatra.sdk.event.Event;
import com.belsatra.sdk.event.Path;
import com.belsatra.sdk.event.Status;
import com.belsatra.sdk.event.Type;
import com.belsatra.sdk.model.BEBeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Scans for BLE beacons and posts each iBeacon of the site graph on {@link Path#BEACON}.
 */
public class BEBeaconManger {

    private static final int APPLE = 0x004C;
    /**
     * Bytes needed: 2 of prefix, 16 of UUID, 2 of major and 2 of minor; shorter data is dropped,
     * and longer data is read only up to here.
     */
    private static final int IBEACON_LENGTH = 22;

    private final BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE);
            if (data == null || data.length < IBEACON_LENGTH || data[0] != 0x02 || data[1] != 0x15) {
                return;
            }
            ByteBuffer frame = ByteBuffer.wrap(data, 2, IBEACON_LENGTH - 2);
            String uuid = new UUID(frame.getLong(), frame.getLong()).toString();
            // ByteBuffer is big-endian by default, and the & 0xFFFF turns each signed short into
            // 0..65535, so bytes FF FE give 65534 rather than -2.
            BEBeacon beacon = BEConfig.getInstance().getGraph().getBeacon(uuid, frame.getShort() & 0xFFFF, frame.getShort() & 0xFFFF);
            if (beacon != null) {
                BEConfig.getInstance().getEventBus().post(Path.BEACON, new Event(Status.SUCCESS, Type.BEACON_DETECTED, beacon));
            }
        }
    };

    public BEBeaconManger(Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = manager.getAdapter().getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    public void onDestroy() {
        scanner.stopScan(scanCallback);
    }
}
