/*
 * Checks the codes that ConnectionHelper reports from decideForConnection, as Responses records
 * them in order. Each decide call builds a new helper, runs dataCollector first, then decides with
 * a device or with null. Saved bikes persist between calls within the test, so the order of the
 * steps matters.
 */
package com.elsatec.bikekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.elsatec.bikekey.standin.Bike;
import com.elsatec.bikekey.standin.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    private static Responses decide(Bike device) {
        Responses responses = new Responses();
        ConnectionHelper helper = new ConnectionHelper(responses);
        helper.dataCollector();
        helper.decideForConnection(true, true, device == null ? null : device.device);
        return responses;
    }

    @Test
    public void choosesByTheSavedBikeAndItsRecord() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertNull(new ConnectionHelper(new Responses()).getMakingConnectionWith("00:11:22:33:44:55"));
        // With nothing saved and no device the helper reports 3 then 0; a device that was never
        // saved gives 3 then 1.
        assertEquals(Arrays.asList(3, 0), decide(null).helper);

        Bike unknown = new Bike("66:77:88:99:AA:BB", "1010", "1010");
        assertEquals(Arrays.asList(3, 1), decide(unknown).helper);

        // After knownBike saves a record, the helper reports 3 then 2, both for that bike's device
        // and for no device at all.
        Bike known = Start.knownBike("00:11:22:33:44:55", "1234", "5678");
        assertEquals(Arrays.asList(3, 2), decide(known).helper);
        assertEquals(Arrays.asList(3, 2), decide(null).helper);
    }
}
