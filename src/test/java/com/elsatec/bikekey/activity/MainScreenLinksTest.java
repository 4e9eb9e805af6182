/*
 * Robolectric tests for the main screen's outward links: the share-key text, the drawer entries
 * with no bike connected, and the contact buttons. Each test launches MainActivity through the
 * Screens helpers, clicks a view or drawer item, and inspects the last intent the activity
 * started. The share test changes preferences and the bike's range between shares, so its checks
 * must run in that order.
 */
package com.elsatec.bikekey.activity;

import static com.elsatec.bikekey.Screens.drawer;
import static com.elsatec.bikekey.Screens.idle;
import static com.elsatec.bikekey.Screens.started;
import static com.elsatec.bikekey.Screens.launchMain;
import static com.elsatec.bikekey.Screens.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elsatec.bikekey.R;
import com.elsatec.bikekey.SharedPref;
import com.elsatec.bikekey.standin.Bike;
import com.elsatec.bikekey.standin.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenLinksTest {

    /**
     * Requires the started intent to be a chooser and returns the EXTRA_TEXT of the intent wrapped
     * inside it, not of the chooser itself.
     */
    private static String shared(MainActivity main) {
        main.findViewById(R.id.btn_Sharekey).performClick();
        idle();
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareKeySendsThePinTheKeyAndTheParkedSpot() {
        Bike bike = Start.knownBike("00:11:22:33:44:55", "1234", "5678");
        MainActivity main = launchMain().get();
        // With no parked spot saved, only the pairing pin is shared, without the regular key.
        assertEquals("Pairing Pin: 123456", shared(main));

        SharedPref sharedPref = new SharedPref(RuntimeEnvironment.getApplication());
        sharedPref.writeValue("latitude", "24.86");
        sharedPref.writeValue("longitude", "67.01");
        // Once both coordinates are saved, two things are added: the regular key 1234 given to
        // knownBike, and a maps link with q=24.86,67.01.
        String withSpot = "Pairing Pin: 123456 \nRegular Key: 1234\nParked Location: https://maps.google.com/maps?q=24.86,67.01";
        assertEquals(withSpot, shared(main));

        // Out of range the link drops, so connectedWith is null, yet the shared text is unchanged,
        // key included.
        bike.setInRange(false);
        idle();
        assertNull(MainActivity.connectedWith);
        assertEquals(withSpot, shared(main));
    }

    @Test
    public void drawerWithoutAConnection() {
        MainActivity main = launchMain().get();
        // No Bike exists in this test, so each of these three entries must show the snackbar and
        // start nothing.
        for (int item : new int[] {R.id.nav_keys, R.id.nav_scurity, R.id.nav_settings}) {
            drawer(main, item);
            assertEquals("You're not connected with any device!", snackbar(main));
            assertNull(started(main));
        }
        drawer(main, R.id.nav_selectBike);
        assertEquals(SelectBike.class.getName(), started(main).getComponent().getClassName());
        drawer(main, R.id.nav_buy);
        assertEquals(Uri.parse("http://vendor.example/#Order%20Now"), started(main).getData());
        drawer(main, R.id.nav_website);
        assertEquals(Uri.parse("http://vendor.example/"), started(main).getData());
    }

    @Test
    public void contactStartsEmailCallWhatsAppAndSms() {
        // Registers an activity for a SENDTO mailto intent before launch, so a package manager
        // query for an email app finds one.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        MainActivity main = launchMain().get();
        drawer(main, R.id.nav_contact);
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();

        contact.findViewById(R.id.btnEmail).performClick();
        assertEquals("info@vendor.example", started(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        contact.findViewById(R.id.btnCall).performClick();
        Intent call = started(main);
        // ACTION_DIAL opens the dialer with the number instead of calling it; the number uses the
        // +92 form, while the SMS address below starts with a zero.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("+925550100100", call.getData().getSchemeSpecificPart());
        contact.findViewById(R.id.btnWhatsapp).performClick();
        assertEquals("com.whatsapp", started(main).getPackage());
        contact.findViewById(R.id.btnMsg).performClick();
        assertEquals("05550100100", started(main).getStringExtra("address"));
    }
}
