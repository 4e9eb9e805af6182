/*
 * Tests the battery broadcast handling and the foreground service around the main screen. Battery
 * intents are handed directly to the receivers the main screen registered, and the test reads back
 * posted notification titles and the bike's modeByte. The service test binds a ForegroundService
 * built by Robolectric and checks the binding, its notification and its self-stop across the
 * activity lifecycle.
 */
package com.elsatec.bikekey.activity;

import static com.elsatec.bikekey.Screens.idle;
import static com.elsatec.bikekey.Screens.launchMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.elsatec.bikekey.BatteryLevelbroadcast;
import com.elsatec.bikekey.ForegroundService;
import com.elsatec.bikekey.Responses;
import com.elsatec.bikekey.standin.Bike;
import com.elsatec.bikekey.standin.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryAndServiceTest {

    private static Intent battery(int level) {
        // Only the "level" extra is set; no scale or other battery extras are included.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level);
    }

    private static List<String> notifications() {
        // Collects the EXTRA_TITLE of every notification held by Robolectric's NotificationManager
        // shadow, so titles compare as plain strings.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private MainActivity main;

    private Bike connected(int modeByte) {
        Bike bike = Start.knownBike("00:11:22:33:44:55", "1234", "5678");
        // The mode byte is set before launch. Bit 0 is the one the low-battery path clears, so
        // 0x11 becomes 0x10.
        bike.modeByte = modeByte;
        main = launchMain().get();
        return bike;
    }

    /** As the system delivers it: to the receivers that the main screen registered, with the screen as their context. */
    private void batteryAt(int level) {
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery(level))) {
            receiver.onReceive(main, battery(level));
        }
        idle();
    }

    @Test
    public void lowBatteryWarnsAndTurnsAutoEngineKillOff() {
        Bike bike = connected(0x11);

        batteryAt(15);
        // At 15 only the warning is posted, and modeByte keeps 0x11.
        assertEquals(Arrays.asList("Battery level is less then 20%. And auto Engine Deactive on Disconnect is on."), notifications());
        assertEquals(0x11, bike.modeByte);

        batteryAt(5);
        // At 5 the setting is switched off: 0x11 loses bit 0 and becomes 0x10.
        assertEquals("Turning Engine Deactive on Disconnect OFF, to avoid trouble.", notifications().get(0));
        assertEquals(0x10, bike.modeByte);
    }

    @Test
    public void lowBatteryWithSecurityOffDoesNothing() {
        Bike bike = connected(0x10);

        batteryAt(5);
        // With bit 0 already clear (0x10), even level 5 posts nothing and leaves modeByte as it
        // was.
        assertTrue(notifications().isEmpty());
        assertEquals(0x10, bike.modeByte);
    }

    @Test
    public void eachBatteryAlertOnceAndNoneAtTenOrTwenty() {
        Responses listener = new Responses();
        BatteryLevelbroadcast receiver = new BatteryLevelbroadcast();
        // The receiver is called directly with Responses as its context, so its alerts land in
        // listener.battery.
        for (int level : new int[] {20, 10, 15, 12, 9, 3}) {
            receiver.onReceive(listener, battery(level));
        }
        // Six readings give only two alerts, 0 then 1: levels 20 and 10 raise none, and neither
        // alert repeats.
        assertEquals(Arrays.asList(0, 1), listener.battery);
    }

    @Test
    public void stoppedWhileConnectedBindsTheServiceAndResumingUnbindsIt() {
        Start.knownBike("00:11:22:33:44:55", "1234", "5678");
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class);
        // Makes bindService for ForegroundService return the binder of the service created here,
        // so the test can inspect that instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ForegroundService.class),
                service.create().get().onBind(null));
        ActivityController<MainActivity> main = launchMain();

        main.pause().stop();
        idle();
        // Stopping the screen while a bike is connected binds the service once, and the service
        // shows a foreground notification titled "Bike is connected".
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Bike is connected", notification.extras.getString(Notification.EXTRA_TITLE));

        main.restart().start().resume();
        idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // Coming back unbinds that connection, and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The system's restart of the sticky service hands it no intent.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, Service.START_FLAG_RETRY, 2));
    }
}
