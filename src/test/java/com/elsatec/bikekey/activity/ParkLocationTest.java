/*
 * Robolectric tests for ParkLocation: navigation to the saved parking spot, the no-internet
 * dialog, and which networks isConnected accepts. Spots are written to shared preferences under
 * latitude and longitude before the screen opens, and networks are set through the shadow
 * ConnectivityManager. The navigation tests reach the screen through the main screen's park
 * button, while the connectivity tests build ParkLocation directly.
 */
package com.elsatec.bikekey.activity;

import static com.elsatec.bikekey.Screens.launchMain;
import static com.elsatec.bikekey.Screens.next;
import static com.elsatec.bikekey.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elsatec.bikekey.R;
import com.elsatec.bikekey.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ParkLocationTest {

    /**
     * next returns the ParkLocation started by the park click, so each test reaches the screen the
     * way a user does.
     */
    private static ParkLocation open() {
        MainActivity main = launchMain().get();
        main.findViewById(R.id.btn_park).performClick();
        return next(main, ParkLocation.class);
    }

    @Test
    public void navigateHandsTheSavedSpotToGoogleMaps() {
        SharedPref sharedPref = new SharedPref(RuntimeEnvironment.getApplication());
        sharedPref.writeValue("latitude", "24.86");
        sharedPref.writeValue("longitude", "67.01");
        ParkLocation screen = open();

        screen.findViewById(R.id.btnNavigate).performClick();
        Intent navigation = started(screen);
        // The saved strings go into the URI as written, joined as q=lat,lng.
        assertEquals("google.navigation:q=24.86,67.01", navigation.getData().toString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void navigateWithNothingSavedStartsNothing() {
        ParkLocation screen = open();

        screen.findViewById(R.id.btnNavigate).performClick();
        assertNull(started(screen));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void noInternetShowsTheErrorAndOkClosesTheScreen() {
        // The active network is removed before the screen is built, so the check made while it
        // starts sees no connection; idle then lets the dialog show.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        ParkLocation screen = Robolectric.buildActivity(ParkLocation.class).setup().get();
        com.elsatec.bikekey.Screens.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internet Error", ((android.widget.TextView) dialog.findViewById(R.id.title_alert)).getText().toString());
        dialog.findViewById(R.id.btn_oki).performClick();
        // OK must finish the whole screen, not only close the dialog.
        assertTrue(screen.isFinishing());
    }

    private static NetworkInfo network(int type, NetworkInfo.DetailedState state) {
        // Each network built here is available, and it counts as connected only when its detailed
        // state is CONNECTED.
        return ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED);
    }

    @Test
    public void connectedMeansWifiOrMobileData() {
        ParkLocation screen = Robolectric.buildActivity(ParkLocation.class).setup().get();
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED);
        NetworkInfo ethernet = network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.DetailedState.CONNECTED);
        NetworkInfo mobileOff = network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.DISCONNECTED);

        // When Wi-Fi is connected and active, the result is true even with mobile data
        // disconnected.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
        shadowOf(connectivity()).setActiveNetworkInfo(wifi);
        assertTrue(screen.isConnected(screen));

        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // With the Wi-Fi entry gone, connected mobile data alone is enough.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity()).setActiveNetworkInfo(mobile);
        assertTrue(screen.isConnected(screen));

        // Ethernet is connected and active, but the Wi-Fi entry was cleared above and mobile data
        // is disconnected, so the answer is false; only Wi-Fi or mobile data count.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
        shadowOf(connectivity()).setActiveNetworkInfo(ethernet);
        assertFalse(screen.isConnected(screen));

        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertFalse(screen.isConnected(screen));
    }
}
