/*
 * Robolectric tests for SelectBike: how Bluetooth LE scan results become list rows, what shows
 * when nothing is found or Bluetooth is off, and how picking a row connects and stores a bike.
 * Each Bike adds its own scan result and bonded device as it is constructed, so bikes are built
 * before the screens. Picking uses a list click, then pauses and resumes main as a return to it
 * would, and reads the stored bike back through Sugar ORM.
 */
package com.elsatec.bikekey.activity;

import static com.elsatec.bikekey.Screens.idle;
import static com.elsatec.bikekey.Screens.launchMain;
import static com.elsatec.bikekey.Screens.next;
import static com.elsatec.bikekey.Screens.snackbar;
import static com.elsatec.bikekey.Screens.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.elsatec.bikekey.BikeDTO;
import com.elsatec.bikekey.R;
import com.elsatec.bikekey.SharedPref;
import com.elsatec.bikekey.standin.Bike;
import com.elsatec.bikekey.standin.Start;
import com.orm.SugarContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectBikeTest {

    @Before
    public void agreed() {
        new SharedPref(RuntimeEnvironment.getApplication()).writeValue("agreement", "true");
    }

    private static SelectBike scanned(ActivityController<SelectBike> controller) {
        // Moves the main looper's clock ahead, so work posted with a delay of up to 2.5 s runs
        // before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        return controller.get();
    }

    private static List<String> rows(SelectBike screen, int list) {
        ListView view = screen.findViewById(list);
        List<String> rows = new ArrayList<>();
        // The adapter is checked on each pass, so a list without one gives no rows instead of
        // failing.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            rows.add((String) view.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void listsEachBikeKeyFoundOnceAndTheConnectedBike() {
        Bike connected = Start.knownBike("00:11:22:33:44:55", "1234", "5678");
        Bike other = new Bike("66:77:88:99:AA:BB", "1010", "1010");
        new SharedPref(RuntimeEnvironment.getApplication()).writeValue("66:77:88:99:AA:BB_Name", "Red bike");
        BluetoothDevice headphones = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9A:BC");
        shadowOf(headphones).setName("Headphones");
        // The headphones carry only flags in their record and must get no row, which is why
        // exactly two rows are expected.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(headphones, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -70, 0));
        // Bike's constructor already added a result for this device, so this second one checks
        // that a bike heard twice still gets one row, named from the preference keyed by its MAC
        // plus _Name.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(other.device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -75, 1));
        launchMain();

        SelectBike screen = scanned(Robolectric.buildActivity(SelectBike.class).setup());

        assertEquals(2, rows(screen, R.id.devicesList).size());
        assertTrue(rows(screen, R.id.devicesList).contains("BikeChabi S   " + connected.device.getAddress()));
        assertTrue(rows(screen, R.id.devicesList).contains("Red bike   66:77:88:99:AA:BB"));
        // Rows are a name, three spaces and the MAC; the connected bike has a different label here
        // than in the found list.
        assertEquals("BikeKey   00:11:22:33:44:55", rows(screen, R.id.connectedList).get(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutConnected).getVisibility());
    }

    @Test
    public void noBikeFoundLeavesTheButtonUsable() {
        // Bluetooth is on but no Bike is built, so the scan finds nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SelectBike screen = scanned(Robolectric.buildActivity(SelectBike.class).setup());

        assertEquals("No Bike Found!", snackbar(screen));
        Button refresh = screen.findViewById(R.id.refresh_list);
        assertEquals("Scan Bikes", refresh.getText().toString());
        assertTrue(refresh.isClickable());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutScan).getVisibility());
    }

    @Test
    public void bluetoothOffTheButtonTurnsItOn() {
        // The adapter stays as Robolectric starts it, which the button text shows as off.
        SelectBike screen = Robolectric.buildActivity(SelectBike.class).setup().get();
        Button refresh = screen.findViewById(R.id.refresh_list);
        assertEquals("Bluetooth is off. Tap here to turn On", refresh.getText().toString());

        refresh.performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /**
     * Rows are matched by the MAC at their end, and every matching row is clicked. Pausing and
     * resuming main then imitates returning to it, and idle lets its reaction run.
     */
    private static void pick(ActivityController<MainActivity> main, String address) {
        SelectBike screen = scanned(Robolectric.buildActivity(SelectBike.class).setup());
        ListView list = screen.findViewById(R.id.devicesList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((String) list.getAdapter().getItem(i)).endsWith(address)) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(screen.isFinishing());
        main.pause().resume();
        idle();
    }

    @Test
    public void aPickedBikeIsConnectedNewOnesSavedWithKeys1010() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Bike fresh = new Bike("66:77:88:99:AA:BB", "1010", "1010");
        Bike known = new Bike("00:11:22:33:44:55", "4321", "8765");
        SugarContext.init(RuntimeEnvironment.getApplication());
        // Sugar must be initialised before save; only the known bike starts with a record, holding
        // its own keys.
        new BikeDTO("00:11:22:33:44:55", "BikeKey", "4321", "8765", "true").save();
        ActivityController<MainActivity> main = launchMain();
        // This is called right after launch with no click, so the launch itself must have started
        // SelectBike.
        next(main.get(), SelectBike.class);

        pick(main, "66:77:88:99:AA:BB");
        assertEquals("Connected", status(main.get()));
        // links counts the connections made to that bike; the unsaved bike is stored with both
        // keys set to 1010.
        assertEquals(1, fresh.links);
        BikeDTO saved = BikeDTO.find(BikeDTO.class, "mac = ?", "66:77:88:99:AA:BB").get(0);
        assertEquals("1010", saved.getRK());
        assertEquals("1010", saved.getMK());

        pick(main, "00:11:22:33:44:55");
        assertEquals("Connected", status(main.get()));
        assertEquals(1, known.links);
        assertEquals("00:11:22:33:44:55", MainActivity.connectedWith.getMac());
        // The saved bike's record is reused, so the table still holds two rows.
        assertEquals(2, BikeDTO.count(BikeDTO.class));
    }
}
