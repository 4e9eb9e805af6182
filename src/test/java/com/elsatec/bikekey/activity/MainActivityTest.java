/*
 * Drives MainActivity through launch, connection, key entry, the engine kill and security buttons,
 * RSSI bars, disconnects and bike switching. Most tests start from Start.knownBike, which leaves a
 * saved record with regular key "1234" and master key "5678". The status text, snackbar, button
 * drawables and the bike's own fields are then compared with the expected state. launchMain runs
 * the main looper until it is idle, so checks right after launch see the finished connection.
 */
package com.elsatec.bikekey.activity;

import static com.elsatec.bikekey.Screens.answerKeyDialog;
import static com.elsatec.bikekey.Screens.drawableOf;
import static com.elsatec.bikekey.Screens.idle;
import static com.elsatec.bikekey.Screens.started;
import static com.elsatec.bikekey.Screens.launchMain;
import static com.elsatec.bikekey.Screens.snackbar;
import static com.elsatec.bikekey.Screens.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elsatec.bikekey.BikeDTO;
import com.elsatec.bikekey.R;
import com.elsatec.bikekey.SharedPref;
import com.elsatec.bikekey.standin.Bike;
import com.elsatec.bikekey.standin.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void firstStartShowsTheAgreementAndOkStoresIt() {
        launchMain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The agreement dialog cannot be dismissed with back; only its OK button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.ok_btn).performClick();
        idle();

        assertFalse(dialog.isShowing());
        // OK stores "true" under "agreement"; "false" is only the default passed to readValue.
        assertEquals("true", new SharedPref(RuntimeEnvironment.getApplication()).readValue("agreement", "false"));
    }

    @Test
    public void startWithAKnownBikeConnects() {
        Bike bike = Start.knownBike(ADDRESS, "1234", "5678");
        Activity activity = launchMain().get();

        assertEquals("Connected", status(activity));
        assertEquals(1, bike.links);
        assertEquals(ADDRESS, MainActivity.connectedWith.getMac());
    }

    @Test
    public void startWithoutAKnownBikeOpensSelectBike() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The agreement is marked as accepted beforehand so no dialog appears. With no saved bike
        // the screen opens SelectBike, and started passes over the permission requests.
        new SharedPref(RuntimeEnvironment.getApplication()).writeValue("agreement", "true");
        Activity activity = launchMain().get();

        assertEquals(SelectBike.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void rejectedKeyIsAskedForSavedAndRetried() {
        Bike bike = Start.knownBike(ADDRESS, "1234", "5678");
        // The bike now expects a regular key different from the saved "1234", so the connection is
        // refused, the status reads "Regular Key Invalid" and a key dialog opens.
        bike.regularKey = "4321";
        Activity activity = launchMain().get();
        assertEquals("Regular Key Invalid", status(activity));

        answerKeyDialog("4321", R.id.btnDone_singleKeyInput);

        assertEquals("Connected", status(activity));
        List<BikeDTO> saved = BikeDTO.listAll(BikeDTO.class);
        // The key that worked is written to the saved record.
        assertEquals("4321", saved.get(0).getRK());
    }

    @Test
    public void shortOrCancelledKeyIsRefused() {
        Bike bike = Start.knownBike(ADDRESS, "1234", "5678");
        bike.regularKey = "4321";
        MainActivity activity = launchMain().get();

        // Two digits fail the length check: a snackbar appears and the saved key stays "1234".
        answerKeyDialog("43", R.id.btnDone_singleKeyInput);
        assertEquals("Error: Wrong Key Input!", snackbar(activity));
        assertEquals("1234", BikeDTO.listAll(BikeDTO.class).get(0).getRK());

        // The failed entry closed the dialog, so the test reopens it directly. Cancelling gives a
        // different message and leaves the status unchanged.
        activity.dialogRegularKey();
        idle();
        answerKeyDialog("", R.id.btnCancle_singleKeyInput);
        assertEquals("Error: Key not inserted", snackbar(activity));
        assertEquals("Regular Key Invalid", status(activity));
    }

    @Test
    public void engineKillButtonFollowsTheBike() {
        Bike bike = Start.knownBike(ADDRESS, "1234", "5678");
        Activity activity = launchMain().get();

        // The engine kill button reacts to a touch-down event, so the test dispatches one instead
        // of a click. Each touch flips bike.engineKill and the button background.
        touch(activity.findViewById(R.id.btn_engineKill));
        assertTrue(bike.engineKill);
        assertEquals(R.drawable.engine_deactive, drawableOf(activity.findViewById(R.id.btn_engineKill).getBackground()));

        touch(activity.findViewById(R.id.btn_engineKill));
        assertFalse(bike.engineKill);
        assertEquals(R.drawable.engine_active, drawableOf(activity.findViewById(R.id.btn_engineKill).getBackground()));
    }

    private static void touch(android.view.View view) {
        // downTime and eventTime are both now, and the event sits at (1, 1) with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    @Test
    public void securityButtonFollowsTheBike() {
        Bike bike = Start.knownBike(ADDRESS, "1234", "5678");
        Activity activity = launchMain().get();

        activity.findViewById(R.id.btn_Secure).performClick();
        idle();
        // Bit 0 of modeByte follows the security button: the first click sets it and the second
        // clears it.
        assertEquals(1, bike.modeByte & 1);
        assertEquals(R.drawable.ic_security_press, drawableOf(activity.findViewById(R.id.btn_Secure).getBackground()));

        activity.findViewById(R.id.btn_Secure).performClick();
        idle();
        assertEquals(0, bike.modeByte & 1);
        assertEquals(R.drawable.ic_security_unpress, drawableOf(activity.findViewById(R.id.btn_Secure).getBackground()));
    }

    @Test
    public void signalBarsFollowTheBikesRssi() throws InterruptedException {
        Bike bike = Start.knownBike(ADDRESS, "1234", "5678");
        bike.rssi = -60;
        Activity activity = launchMain().get();
        ImageView signals = activity.findViewById(R.id.signals);

        // The app polls the RSSI itself and averages 170 readings.
        for (int i = 0; i < 200 && drawableOf(signals.getDrawable()) != R.drawable.btn_indicators_five; i++) {
            // Up to 200 rounds of 25 ms, about 5 seconds, give the app's own polling time to fill
            // a window of -60 readings and show five bars.
            Thread.sleep(25);
            idle();
        }
        assertEquals(R.drawable.btn_indicators_five, drawableOf(signals.getDrawable()));
    }

    @Test
    public void rssiWindowsAreAveragedDampedAndMappedToBars() {
        new SharedPref(RuntimeEnvironment.getApplication()).writeValue("agreement", "true");
        MainActivity activity = launchMain().get();
        // No bike is set up here, so the test sets connectedWith itself and feeds readings
        // straight into RssiResponse.
        MainActivity.connectedWith = new BikeDTO(ADDRESS, "bike", "1234", "5678", "true");
        ImageView signals = activity.findViewById(R.id.signals);

        // 170 readings of -60 fill the first window, which maps to five bars; the 171st reading
        // opens the next window.
        for (int i = 0; i < 171; i++) {
            activity.RssiResponse(-60);
        }
        assertEquals(R.drawable.btn_indicators_five, drawableOf(signals.getDrawable()));
        // A window averaging -79 after one of -60 is a drop of 19, damped to -70.
        for (int i = 0; i < 170; i++) {
            // That second window holds one -60 and 169 readings of -80. They sum to -13580, and
            // -13580 / 170 is -79 in integer division.
            activity.RssiResponse(-80);
        }
        assertEquals(R.drawable.btn_indicators_four, drawableOf(signals.getDrawable()));

        // setRssi maps a value straight to bars: -62 gives five, -90 the disconnect icon, and both
        // -89 and -91 one bar.
        activity.setRssi(-62);
        assertEquals(R.drawable.btn_indicators_five, drawableOf(signals.getDrawable()));
        activity.setRssi(-90);
        assertEquals(R.drawable.btn_indicators_disconnect, drawableOf(signals.getDrawable()));
        activity.setRssi(-89);
        assertEquals(R.drawable.btn_indicators_one, drawableOf(signals.getDrawable()));
        activity.setRssi(-91);
        assertEquals(R.drawable.btn_indicators_one, drawableOf(signals.getDrawable()));
    }

    @Test
    public void weakSignalDisconnectsAndReconnectsOnce() {
        Bike bike = Start.knownBike(ADDRESS, "1234", "5678");
        Activity activity = launchMain().get();
        BluetoothGatt gatt = shadowOf(bike.device).getBluetoothGatts().get(0);

        bike.rssi = -95;
        // Each read reports -95. The loop idles the looper after every 170 reads and stops as soon
        // as links leaves 1, with at most 302 × 170 reads.
        for (int i = 0; i < 302 * 170 && bike.links == 1; i++) {
            gatt.readRemoteRssi();
            if (i % 170 == 0) {
                idle();
            }
        }
        idle();
        // The weak signal caused exactly one reconnect, and the screen is connected again.
        assertEquals(2, bike.links);
        assertEquals("Connected", status(activity));

        // The signal stays weak after the reconnect.
        for (int i = 0; i < 3 * 170; i++) {
            // Three more full windows of -95 must not end the connection again.
            gatt.readRemoteRssi();
        }
        idle();
        assertEquals("Connected", status(activity));
    }

    @Test
    public void outOfRangeShowsDisconnectedAndATapRetries() {
        Bike bike = Start.knownBike(ADDRESS, "1234", "5678");
        Activity activity = launchMain().get();

        bike.setInRange(false);
        idle();
        // Taking the bike out of range leaves a status that invites a tap.
        assertEquals("Disconnected! Tap to try again.", status(activity));

        activity.findViewById(R.id.tv_Status).performClick();
        idle();
        // The tap starts a retry at once, and the connection completes once the bike is back in
        // range.
        assertEquals("Re-Trying", status(activity));
        bike.setInRange(true);
        idle();
        assertEquals("Connected", status(activity));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        Start.knownBike(ADDRESS, "1234", "5678");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity activity = launchMain().get();
        assertEquals("Bluetooth is Off. Tap to turn it On", status(activity));

        activity.findViewById(R.id.tv_Status).performClick();
        // The tap asks the system to enable Bluetooth and waits for the result. The test then
        // turns the adapter on and returns RESULT_OK, after which the screen goes on to connect.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Connected", status(activity));
    }

    @Test
    public void anotherBikePickedWhileConnectedIsSwitchedTo() {
        Bike first = Start.knownBike(ADDRESS, "1234", "5678");
        Bike second = new Bike("66:77:88:99:AA:BB", "1010", "1010");
        ActivityController<MainActivity> controller = launchMain();

        // A device placed in deviceHolder is picked up when the screen resumes.
        MainActivity.deviceHolder = second.device;
        controller.pause().resume();
        idle();

        assertEquals("Connected", status(controller.get()));
        assertEquals("66:77:88:99:AA:BB", MainActivity.connectedWith.getMac());
        assertEquals(1, first.links);
        // The switch takes one connection to each bike: the first keeps its single link and the
        // second gets one.
        assertEquals(1, second.links);
    }
}
