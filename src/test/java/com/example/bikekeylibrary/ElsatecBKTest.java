/*
 * Unit tests for ElsatecBK's key checks, status read, timer and key-change rules, run against a
 * Bike under Robolectric. Each test starts from the link made in connect. Responses collects the
 * codes ElsatecBK reports, keeping connection codes and operation codes in separate lists.
 * assertReports clears the operation list after checking, so each step sees only its own codes.
 */
package com.example.bikekeylibrary;

import static com.elsatec.bikekey.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.elsatec.bikekey.Responses;
import com.elsatec.bikekey.standin.Bike;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ElsatecBKTest {
    private Bike bike;
    private Responses responses;
    private ElsatecBK bikeKey;

    @Before
    public void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bike = new Bike("00:11:22:33:44:55", "1234", "5678");
        responses = new Responses();
        bikeKey = new ElsatecBK(responses);
        bikeKey.ConnectWithBK(bike.device, false);
        idle();
        assertEquals(Arrays.asList(1), responses.connection);
    }

    /**
     * Idles first so queued GATT callbacks have run; called with no codes, it asserts that nothing
     * was reported.
     */
    private void assertReports(Integer... codes) {
        idle();
        assertEquals(Arrays.asList(codes), responses.operations);
        responses.operations.clear();
    }

    @Test
    public void masterKeyCheckForConnection() {
        // The master key 5678 is checked in halves, 56 and 78; a wrong second half gives a
        // different code.
        bikeKey.MKCheckMasterKeyForConnection("5678");
        assertReports(3);

        bikeKey.MKCheckMasterKeyForConnection("5679");
        assertReports(2);
    }

    @Test
    public void eachRefusedKeyHalfIsReported() {
        // 9934 fails on the first half and 1299 on the second; a key with a letter returns false
        // without any report.
        bikeKey.CheckRegularKey("9934");
        assertReports(0);
        bikeKey.CheckRegularKey("1299");
        assertReports(0);
        assertTrue(bikeKey.CheckRegularKey("1234"));
        assertReports(1);
        assertFalse(bikeKey.CheckRegularKey("12a4"));
        assertReports();

        // 9978 and 5699 each miss one half of the master key 5678.
        bikeKey.MKCheckMasterKeyForKeyChange("9978", "1");
        assertReports(2);
        bikeKey.MKCheckMasterKeyForKeyChange("5699", "2");
        assertReports(2);
    }

    @Test
    public void statusReadsFillTheDeviceInfoAndReportTheState() {
        bike.engineKill = true;
        // 0x31 sets the security bit, clears the mode bit and holds timer digit 3, which reads
        // back as 30.
        bike.modeByte = 0x31;
        assertFalse(bikeKey.getSecurityValue());
        assertFalse(bikeKey.getModeValue());
        bikeKey.BKStatus();
        idle();

        assertEquals(Arrays.asList(1, 2), responses.connection);
        assertEquals(Arrays.asList(8, 11), responses.operations);
        assertEquals(bike.model, bikeKey.getDeviceInfo().getModel());
        assertEquals(bike.deviceCode, bikeKey.getDeviceInfo().getDeviceCode());
        assertEquals(bike.firmware, bikeKey.getDeviceInfo().getFirmware());
        assertEquals("30", bikeKey.MKGetTimer(1));
        assertTrue(bikeKey.getSecurityValue());
    }

    @Test
    public void aDeviceWithNoNameIsNotConnected() {
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        assertFalse(new ElsatecBK(responses).ConnectWithBK(unnamed, false));
        // The device is never given a name, so both a new ElsatecBK and one that is already linked
        // refuse it.
        assertFalse(bikeKey.ConnectWithBK(unnamed, false));
    }

    @Test
    public void timerIsSentAndReadBackInTensOfMinutes() {
        // 19 becomes timer digit A, which is ten and reads back as 100; writing 20 leaves the same
        // byte.
        bikeKey.MKEngineDeadTimer(19);
        idle();
        assertEquals(0xA0, bike.modeByte);
        assertEquals("100", bikeKey.MKGetTimer(1));

        bikeKey.MKEngineDeadTimer(20);
        idle();
        assertEquals(0xA0, bike.modeByte);
    }

    @Test
    public void keyChangeNeedsAPassedMasterKeyCheck() {
        // No master key check has passed, so both changes are refused and the bike keeps its keys.
        assertFalse(bikeKey.ChangeRegularKey("4321"));
        assertFalse(bikeKey.ChangeMasterKey("4321"));
        idle();
        assertEquals("1234", bike.regularKey);
        assertEquals("5678", bike.masterKey);
    }
}
