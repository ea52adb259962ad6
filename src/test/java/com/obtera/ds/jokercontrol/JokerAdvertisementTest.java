/*
 * Checks, under Robolectric, how BluetoothLeService classifies raw advertisement records, which
 * tests build AD structure by AD structure with record(). isAdvertisingJokerBond must see both the
 * bond UUID and maker data, in either order, and passes the unit's serialization to the scan
 * listener's onScanPeripheralBond, which the test collects in bonds.
 * isAdvertisingForConnectToPhone accepts only known peer UUIDs, records the peer's kind in a
 * static, and turns requests down while a connect attempt is pending.
 */
package com.obtera.ds.jokercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtera.ds.ble.BlePeripheral;
import com.obtera.ds.tytanbt.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import blecallbacks.BleScanListener;
import p0.BleUuids;

/** How the central service reads the advertisements of joker units. */
@RunWith(RobolectricTestRunner.class)
public class JokerAdvertisementTest {

    // cab34fa3-41dc-12b3-0945-28a614b76ccc, over the air
    static final int[] BOND_UUID = {0xCC, 0x6C, 0xB7, 0x14, 0xA6, 0x28, 0x45, 0x09, 0xB3, 0x12, 0xDC, 0x41, 0xA3, 0x4F, 0xB3, 0xCA};
    /**
     * Eight bytes of maker data; the bond case expects its trailing 01 02 03 04 05 to come back as
     * the serialization 05 04 03 02 01.
     */
    static final int[] MAKER = {0x59, 0x00, 0x33, 0x01, 0x02, 0x03, 0x04, 0x05};

    BluetoothLeService service;
    final List<String> bonds = new ArrayList<String>();

    @Before
    public void setUp() {
        // These statics outlive a test case, so each case starts from no pending connect, no peer
        // kind, no connected peripherals and no open screens.
        BluetoothLeService.connectAttemptPending = false;
        BluetoothLeService.connectedPeerKind = -1;
        BlePeripheral.connectedCount = 0;
        MainActivity.instance = null;
        JokerControlActivity.instance = null;
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Only bond callbacks are recorded; the other two are ignored here.
        service.bleScanListener = new BleScanListener() {
            public void onScanResult(byte[] scanRecord, int rssi, String address) { }
            public void onScanPeripheralBond(String dsSerialization) { bonds.add(dsSerialization); }
            public void onPeripheralConnected(int peerKind) { }
        };
    }

    @Test
    public void bondModeNeedsTheBondUuidAndMakerData() {
        // maker data may come before the UUID; the serialization is its last five bytes, reversed
        assertTrue(service.isAdvertisingJokerBond(record(0xFF, MAKER, 0x07, BOND_UUID)));
        assertEquals("[05 04 03 02 01]", bonds.toString());

        // Each variant differs from the bond UUID in one byte, so only that byte decides the
        // rejection.
        int[] control = BOND_UUID.clone();
        control[13] = 0x3F;  // cab33fa3-...: a joker in control mode
        int[] other = BOND_UUID.clone();
        other[0] = 0xCB;
        assertFalse(service.isAdvertisingJokerBond(record(0x07, control, 0xFF, MAKER)));
        assertFalse(service.isAdvertisingJokerBond(record(0x07, other, 0xFF, MAKER)));
        // Bond UUID without the maker-data structure (type FF) fails; bonds still holds only the
        // first serialization.
        assertFalse(service.isAdvertisingJokerBond(record(0x07, BOND_UUID, 0x09, new int[]{'J', 'O', 'K'})));
        assertEquals(1, bonds.size());
    }

    @Test
    public void connectRequestsAreTheKnownPeerUuidsAndWaitForThePendingConnect() {
        // The control screen stays up for the whole case and is torn down at its end.
        ActivityController<JokerControlActivity> screen = Robolectric.buildActivity(JokerControlActivity.class).setup();
        assertTrue(service.isAdvertisingForConnectToPhone(record(0x07, BleUuids.UUID_BYTES_JOKER_CONTROL)));
        assertEquals(2, BluetoothLeService.connectedPeerKind);
        assertTrue(service.isAdvertisingForConnectToPhone(record(0x07, BleUuids.UUID_BYTES_SIREN)));
        assertEquals(4, BluetoothLeService.connectedPeerKind);

        // The bond UUID is not a connect request, and the joker-control UUID with maker data is
        // not a bond advertisement.
        assertFalse(service.isAdvertisingForConnectToPhone(record(0x07, BOND_UUID)));
        assertFalse(service.isAdvertisingJokerBond(record(0x07, BleUuids.UUID_BYTES_JOKER_CONTROL, 0xFF, MAKER)));
        // With an attempt already pending, even the joker-control advertisement that passed above
        // is turned down.
        BluetoothLeService.connectAttemptPending = true;
        assertFalse(service.isAdvertisingForConnectToPhone(record(0x07, BleUuids.UUID_BYTES_JOKER_CONTROL)));
        screen.pause().stop().destroy();
    }

    /** AD structures (type, bytes, type, bytes...) in a 31-byte record padded with zeros. */
    static byte[] record(Object... fields) {
        // Each structure takes data.length + 2 bytes, so all of them together must fit in 31 (a
        // 16-byte UUID and 8 bytes of maker data use 28); more overflows the array.
        byte[] r = new byte[31];
        int at = 0;
        for (int f = 0; f < fields.length; f += 2) {
            int[] data = (int[]) fields[f + 1];
            // The length byte counts the type byte too: 16 UUID bytes give 0x11.
            r[at++] = (byte) (data.length + 1);
            // Arguments must alternate Integer type and int[] data, or the casts throw
            // ClassCastException.
            r[at++] = (byte) (int) (Integer) fields[f];
            for (int b : data) r[at++] = (byte) b;
        }
        return r;
    }
}
