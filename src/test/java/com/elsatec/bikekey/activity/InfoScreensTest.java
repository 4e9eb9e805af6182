/*
 * Opens the two info screens from the main screen's drawer and checks what they show.
 * DeviceSettings must print the connected bike's firmware, device code and model with their
 * labels, and AboutUs must show its toolbar title and text.
 */
package com.elsatec.bikekey.activity;

import static com.elsatec.bikekey.Screens.drawer;
import static com.elsatec.bikekey.Screens.launchMain;
import static com.elsatec.bikekey.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elsatec.bikekey.R;
import com.elsatec.bikekey.standin.Bike;
import com.elsatec.bikekey.standin.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceSettingsShowWhatWasReadFromTheBike() {
        Bike bike = Start.knownBike("00:11:22:33:44:55", "1234", "5678");
        MainActivity main = launchMain().get();
        drawer(main, R.id.nav_settings);
        // next checks that the drawer started DeviceSettings and launches it with that same
        // intent, so its extras come from the main screen.
        DeviceSettings screen = next(main, DeviceSettings.class);

        assertEquals("Firmware: " + bike.firmware, text(screen, R.id.tv_firmware));
        assertEquals("Device Code: " + bike.deviceCode, text(screen, R.id.tv_deviceCode));
        assertEquals("Model: " + bike.model, text(screen, R.id.tv_model));
    }

    @Test
    public void aboutShowsItsText() {
        MainActivity main = launchMain().get();
        drawer(main, R.id.nav_about);
        AboutUs screen = next(main, AboutUs.class);

        assertEquals("About Us", text(screen, R.id.toolbar_title));
        // Only the start of the about text is pinned.
        assertTrue(text(screen, R.id.tv_about).startsWith("Bike Key pairs"));
    }
}
